/*
 * Reads a project XML stream that is either in the application's own format, handled by Restore,
 * or an MSP XML export, handled by XmlReader then BuildProject. commonRead parses the stream into
 * a DOM, stores the root element and the isPpFile flag in fields, and returns 0 or a negative
 * code. readProject and readForOutline call commonRead first and then branch on that flag, so they
 * rely on state set in the same instance. The static checkForDataFile variants probe a file or a
 * stream with Restore, then fall back to the MSP check. A non-zero code becomes an Outline
 * carrying a localized message.
 */
package symeto.planner.ppxml;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import symeto.planner.common.Outline;
import symeto.planner.files.FileDesc;
import symeto.planner.mspcommon.BuildProject;
import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.mspcommon.ReadCodes;
import symeto.planner.mspcommon.ReaderInterface;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlSwitcher implements ReaderInterface {

    private final Logger LOG = new Logger(this);

    /**
     * Set by commonRead and read right after it by both public read methods; not cleared when a
     * later read fails.
     */
    private Element root;
    /**
     * True when Restore recognises the root; false means the root passed XmlReader's check
     * instead.
     */
    private boolean isPpFile;

    /**
     * Vérifie si fichier XML concerne PP ou MSP
     * @param fileIn
     * @return
     */
    public static FileDesc checkForDataFile(File fileIn,  boolean isSupport) {
        // The provider is closed in the finally block on every exit path, including exceptions.
        XmlProvider provider = new XmlProvider(fileIn);
        try {
            FileDesc fileDesc = Restore.checkForDataFile(provider);
            // With isSupport true, Restore's result is returned even when it is null, so the MSP
            // check is skipped. Example: isSupport false and Restore returns null, so
            // checkForMspXmlFile decides.
            if (isSupport || (fileDesc != null))
                return fileDesc;
            return XmlReader.checkForMspXmlFile(provider);
        } finally {
            provider.close();
        }
    }

    /**
     * Vérifie si fichier XML concerne PP ou MSP
     * @param inputStream
     * @return
     */
    public static FileDesc checkForDataFile(InputStream inputStream, boolean isSupport) {
        // Unlike the File variant, this one never closes the provider.
        XmlProvider provider = new XmlProvider(inputStream);
        FileDesc fileDesc = Restore.checkForDataFile(provider);
        if (isSupport || (fileDesc != null))
            return fileDesc;
        return XmlReader.checkForMspXmlFile(provider);
    }

    @Override
    public int readProject(Context context, InputStream inputStream, String fileName, String projectName) {
        // Codes from commonRead: -1 null stream, -2 parse failure or no root element, -3 neither
        // format recognised, 0 success.
        int rc = commonRead(inputStream);
        if (rc == 0) {
            if (isPpFile) {
                // For the application's own format, the returned code is the one Restore gives.
                rc = new Restore().restore(root, fileName, projectName);
                LOG.info("readProject XML PP FILE terminé rc " + rc);
            }
            else {
                XmlReader reader = new XmlReader();
                reader.processProjectRoot(root);
                ProjectData builder = reader.getProjectData();
                BuildProject buildProject = new BuildProject();
                // In the MSP branch, the returned code stays 0 and the error count is only logged.
                int errNbr = buildProject.buildProject(context, builder, projectName);
                LOG.info("readProject XML MSP FILE terminé errorCount " + errNbr);
            }
        }
        return rc;
    }

    @Override
    public Outline readForOutline(Context context, InputStream inputStream, String fileName) {
        Outline outline;
        int rc = commonRead(inputStream);
        if (rc == 0) {
            if (isPpFile)
                outline = Restore.getOutline(context, root, fileName);
            else {
                XmlReader reader = new XmlReader();
                outline = reader.processForOutline(root);
            }
        }
        else
            outline = getErrorOutline(context, rc, fileName);
        return outline;
    }

    /** intialisation communes
     *  ouverture du fichier et lecture du Document XML
     *  découverte du type - projet MSP ou PP
     * @param inputStream
     * @return
     */
    private int commonRead(InputStream inputStream){
        if (inputStream == null)
            return -1;
        Document document = getDocument(inputStream);
        if (document == null)
            return -2;
        root = document.getDocumentElement();
        if (root == null)
            return -2;
        // Restore's check runs first, and XmlReader's check runs only when that one fails, so a
        // root accepted by both is read in the application's own format.
        isPpFile = Restore.checkRoot(root);
        if (!isPpFile) {
            if (!XmlReader.checkRoot(root)) {
                LOG.error("commonRead fichierXML mal configuré echec lecture projet");
                return -3;
            }
        }
        return 0;
    }

    /**
     * retourne le Document lu, null en cas d'échec
     * @param inputStream
     * @return
     */
    private Document getDocument(InputStream inputStream) {
        Document document = null;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // les entités externes ne sont pas chargées
            documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            document = documentBuilder.parse(bufferedInputStream);
            // Closing the buffered wrapper also closes the wrapped input stream.
            bufferedInputStream.close();
        }
        catch (SAXException saxException) {
            LOG.error("getDocument SAXException " + saxException.getLocalizedMessage());
        }
        catch (ParserConfigurationException parseException) {
            LOG.error("getDocument ParserConfigException " + parseException.getLocalizedMessage());
        }
        catch (DOMException domException) {
            LOG.error("getDocument DomException " + domException.getLocalizedMessage());
        }
        catch (Exception e) {
            LOG.error("getDocument Exception " + e.getLocalizedMessage());
        }
        return document;
    }

    /**
     * Outline d'erreur
     * @param context
     * @param err
     * @param fileName
     * @return
     */
    public static Outline getErrorOutline(Context context, int err, String fileName) {
        // ReadCodes maps the numeric code to a string resource id, which is resolved through the
        // given context.
        String errMsg = context.getString(ReadCodes.getErrorMsgId(err));
        return new Outline(fileName, errMsg);
    }
}
