/*
 * A PdfDocument whose pages are UserPage objects prepared by a shared DataPage, written out to a
 * file at the end. addUserPage numbers each new page from the pages already in the document, and
 * terminateDocument writes, closes and reports success as a boolean instead of throwing.
 */
package symeto.planner.pdflib;

import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import symeto.planner.common.Debug;

public class UserDocument extends PdfDocument {

    private DataPage dataPage;

    public UserDocument(DataPage dataPage) {
        this.dataPage = dataPage;
    }

    public DataPage getDataPage() {
        return dataPage;
    }

    UserPage addUserPage(String pageTitle) {
        // Counted from the pages the document already holds, so the first page is 1.
        int pageNumber = getPages().size() + 1;
        UserPage u = new UserPage(this, pageNumber);
        dataPage.preparePage(u, pageTitle);
        return u;
    }

    /**
     * Errors are logged, not thrown, and give false. close runs in any case.
     */
    private boolean terminateDocument(OutputStream os) {
        try {
            writeTo(os);
            return true;
        }
        catch (Exception e) {
            Debug.error("UserDocument terminateDocument (OS) Exception " + e.getLocalizedMessage());
            //no throw
            return false;
        }
        finally {
            // The document is closed even after a failed write, so it can't be written again.
            close();
        }
    }

    public boolean terminateDocument(File dest) {
        try {
            // false overwrites any existing file. The result is true only if the document was
            // written and the stream closed.
            OutputStream os = new FileOutputStream(dest, false);
            boolean written = terminateDocument(os);
            // Reached also when writing failed, since the inner method returns false rather than
            // throwing; an exception from close itself gives false.
            os.close();
            return written;
        }
        catch (FileNotFoundException e) {
            Debug.error("UserDocument terminateDocument FileNotFoundException " + e.getLocalizedMessage());
            return false;
        }
        catch (Exception e) {
            Debug.error("UserDocument terminateDocument (File) Exception " + e.getLocalizedMessage());
            return false;
        }
    }
}
