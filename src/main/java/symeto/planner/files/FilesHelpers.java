/*
 * Static helpers used by the file list screens to rename or move a file with name retries, share
 * or mail a file, open PDF and CSV files, and show outline fragments. Sending, mailing and viewing
 * all build their URI through getUriForFile and add the flags from getIntentFlags, so they share
 * the same URI form and read grant. Failures come back as null or false, and the calling activity
 * decides how to report them.
 */
package symeto.planner.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.commands.CsvCommand;
import symeto.planner.commands.CsvContainer;
import symeto.planner.commands.OutlineCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;

// Outils
class FilesHelpers
{
    // Retourne le fichier renommé, ou null sur échec
    static File processRename
    (FilesListActivity activity, File file, String fileName, int newType)
    {
        // Names already in the destination area, lowercased, so suffixing can avoid a clash that
        // differs only by case; the area comes from the new type, not the current one.
        TreeSet<String> lowerNames = activity.getAreaLoweredFileNames(FileDesc.getMemArea(newType));
        File directory = activity.getExtDirectory(newType);
        // A private target gets one attempt; any other gets up to 20, every attempt after the
        // first asking for a suffixed name.
        int maxIteration = FileDesc.isPrivateFile(newType) ? 1 : 20;
        // Nouvel essai avec suffixe si le renommage échoue
        String newName = fileName;

        try
        {
            for (int k = 0; k < maxIteration; k++)
            {
                boolean withSuffix = k > 0;
                // The name from one pass is fed back on the next, so each retry starts from the
                // previous attempt rather than from fileName.
                newName = FilesUtil.getSuffixedFileName(newName, withSuffix, lowerNames);
                File newFile = new File(directory, newName);
                // renameTo signals failure by returning false rather than throwing, which is what
                // moves the loop to the next attempt.
                if (file.renameTo(newFile))
                {
                    Debug.trace("FilesHelper processRename Ok newName " + newName + " newFileType " + newType);
                    return newFile;
                }
            }
            Debug.warning("FilesHelpers processRename echec iter " + maxIteration
                    + " newName " + newName + " newFileType " + newType);
        }
        catch (Exception e)
        {
            Debug.error("FileHelpers processRename Excreption " + e.getLocalizedMessage());
        }
        return null;
    }   // processRename

    // Retourne false si problème détecté
    static boolean sendOrMailTo(FilesListActivity
         activity, String email_adress, String title, File file)
    {
        Intent openIntent = new Intent(Intent.ACTION_SEND);
        openIntent.setType(FilesUtil.getMimeType(file.getName()));    // Mime type
        int msgId = R.string.send_file;
        // With an address the chooser gets the mail title plus recipient, subject and a short
        // body; without one it is a plain share.
        if(email_adress != null)
        {
            msgId = R.string.send_mail;
            openIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_adress});
            openIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            openIntent.putExtra(Intent.EXTRA_TEXT, " ...");
        }
        Uri uri = getUriForFile(activity, file);
        // Without a URI no chooser opens and false lets the caller report the failure.
        if(uri != null)
        {
            openIntent.putExtra(Intent.EXTRA_STREAM, uri);
            openIntent.addFlags(getIntentFlags());
            activity.startActivity(Intent.createChooser(openIntent, activity.getString(msgId)));
            return true;
        }
        return false;
    }   // sendOrMailTo

    static Uri getUriForFile(Context context, File file)
    {
        try
        {
            return
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? FileProvider.getUriForFile(context, "symeto.planner.fileprovider", file)
                    : Uri.fromFile(file);
        }
        catch (Exception e)
        {
            // For example a file outside the provider's configured paths; returning null lets
            // every caller treat it as a failed share, view or pick.
            Debug.error("FileHelpers getUriForFile Exception " + e.getLocalizedMessage());
            return null;
        }
    }   // getUriForFile

    // Outlines
    // --------

    static void showOutline
    (FilesListActivity activity, Outline outline, int requestId,
     String msg, int okStringId)
    {
        Bundle args = new Bundle();
        args.putString("Msg", msg);
        // Zero leaves the button label out of the arguments; onPickOk passes a real string id, the
        // plain display passes 0.
        if(okStringId > 0)
            args.putInt("Btn id", okStringId);
        args.putInt("Key panel weight",5);
        args.putParcelable("List",outline);
        activity.showCommandFragment(new OutlineCommand(),requestId,args);
    }   // showOutline

    // PDF
    // ---

    static void displayPdf(FilesListActivity activity, File file)
    {
        String title = activity.getString(R.string.display_pdf);
        if (file == null)
            activity.showRequestFailure("FileListActivity displayPdf");
        else if (!startOpenFile(activity, file, "application/pdf", title))
            activity.showRequestFailure("FileListActivity displayPdf");
    }   // displayPdf

    private static boolean startOpenFile
            (FilesListActivity activity, File file, String mime_type, String title)
    {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.addFlags(getIntentFlags());
        Uri uri =  getUriForFile(activity, file);
        if(uri != null)
        {
            openIntent.setDataAndType(uri,mime_type);
            activity.startActivity(Intent.createChooser(openIntent,title));
            Debug.trace("ExportActivity startSendFile uri " + uri.toString());
            return true;
        }
        return false;
    }   // startOpenFile

    /**
     * The read grant lets the receiving app open the content URI; sending and viewing both add
     * this same set.
     */
    private static int getIntentFlags() { return Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_FORWARD_RESULT; }

    // CSV
    // ---

    static void displayCsv(FilesListActivity activity, File file)
    {
        CsvContainer container = new CsvContainer(file);
        // An unreadable file only raises a toast and opens no fragment.
        if(!container.isErroneous())
        {
            Bundle args = new Bundle();
            args.putParcelable("Key map", container);
            activity.showCommandFragment(new CsvCommand(), FilesListActivity.OUTLINE_COMMAND_REQ, args);
        }
        else
            activity.showToast(R.string.file_open_failure);
        Debug.trace("FileHelper displayCsv isErroneous", container.isErroneous());
    }   // displayCsv
}
