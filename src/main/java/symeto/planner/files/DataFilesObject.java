/*
 * Wraps one data file in the file tree, with the project name and edition read from it, and
 * handles the import and pick actions for it. Files of type 7, from public Downloads, show their
 * path relative to that directory and, in a DataFilesActivity, can be imported into the private
 * area (type 1) or the public area (type 2). Import takes two steps: executeAction shows an
 * outline under command 210 or 211, then onCommandOk moves the file with renameTo. In any other
 * FilesListActivity the main command shows the outline under request 204, and confirming returns
 * the file's URI as the activity result. Sorting and equality go by file type, then project name
 * and edition, then the base class.
 */
package symeto.planner.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;
import symeto.planner.common.Util;

public class DataFilesObject extends FileTreeObject
                             implements DataFilesInterface
{
    private String projName;
    private int projEdition;
    private int pathSkip;

    DataFilesObject (int objectUid, File file, int fileType, String projName, int projEdition)
    {
        super (false, objectUid, file, fileType, FileDesc.DATA);
        this.projName = projName;
        this.projEdition = projEdition;
        // Downloads path length plus one for the separator, so substring(pathSkip) leaves the
        // relative path; for example "/sdcard/Download" is 16 characters, pathSkip is 17, and
        // "/sdcard/Download/x/p.xml" becomes "x/p.xml".
        pathSkip = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS).getPath ().length () + 1;
    }

    private boolean isOtherExtXml () {
        return getFileType () == 7;
    }

    @Override
    public String getProjName ()
    {
        return projName;
    }

    @Override
    public int getProjEdition ()
    {
        return projEdition;
    }

    @Override
    CharSequence getDisplayText (int fileLength)
    {
        String fileNameOrPath = isOtherExtXml () ? getPath ().substring (pathSkip) : getFileName ();
        return FilesUtil.getMainFileText (projName, projEdition, fileNameOrPath);
    }

    @Override
    String getDisplayName () {
        if (!isOtherExtXml ())
            return super.getDisplayName ();
        return getPath ().substring (pathSkip);
   }

    private boolean isForDataFiles (FilesListActivity parentActivity)
    {
        return parentActivity instanceof DataFilesActivity;
    }

    boolean canExport (FilesListActivity parentActivity)
    {
        return isForDataFiles (parentActivity);
    }

    protected String renameMsg (Context context)
    {
        return context.getString (R.string.rename_project_file, projName, projEdition);
    }

    public void onPrepareActionMenu (FilesListActivity parentActivity, Menu menu)
    {
        super.onPrepareActionMenu (parentActivity, menu);

        boolean is_for_data = isForDataFiles (parentActivity);
        // Import entries appear only for type 7 files listed in a DataFilesActivity, and the
        // public import also needs public access; the pick entry appears only outside
        // DataFilesActivity.
        boolean is_other_ext_xml_file = is_for_data && isOtherExtXml ();

        boolean hasPublicAccess = parentActivity.hasPublicAccess ();

        updateItemVisibility (menu, R.id.item_import, is_other_ext_xml_file);
        updateItemVisibility (menu, R.id.item_import_private, is_other_ext_xml_file);
        updateItemVisibility (menu, R.id.item_import_public, is_other_ext_xml_file && hasPublicAccess);
        updateItemVisibility (menu, R.id.item_pick_ok, !isForDataFiles (parentActivity));
    }

    private String getNewFileName (DataFilesActivity dataFilesActivity, boolean private_data)
    {
        // Names already held in area 1 (private) or 2 (public) are passed to getSuffixedFileName,
        // so the new name is derived against the target area.
        TreeSet<String> nameSet = dataFilesActivity.getAreaLoweredFileNames (private_data ? 1 : 2);
        return FilesUtil.getSuffixedFileName (getFileName (), false, nameSet);
    }

    void executeMainCommand (FilesListActivity parentActivity)
    {
        // Outside DataFilesActivity the main command is a pick; inside it, the base behaviour
        // runs.
        if (! isForDataFiles (parentActivity))
            onPickOk (parentActivity);
        else
            super.executeMainCommand (parentActivity);
    }

    public void executeAction (FilesListActivity fileListActivity, MenuItem menuItem)
    {
        int actionCode = menuItem.getItemId ();
        switch (actionCode)
        {
            case R.id.item_import_private:
            case R.id.item_import_public:
            {
                // Private import pairs command 210 with area 1, and public import pairs 211 with
                // area 2; onCommandOk and processImport test the same codes again.
                boolean private_data = actionCode == R.id.item_import_private;
                int commandCode = private_data ? 210 : 211;
                Outline outline = FileSwitcher.getOutline (fileListActivity, file);
                DataFilesActivity dataFilesActivity = getDataCaller (fileListActivity);

                // getDataCaller gives null when the list is not a DataFilesActivity.
                if (outline == null || dataFilesActivity == null)
                    fileListActivity.showRequestFailure ("DataFileObject executeAction import");
                else
                    prepareImport (dataFilesActivity, outline, commandCode);
            }
                break;

            case R.id.item_pick_ok:
                onPickOk (fileListActivity);
                break;

            default:
                super.executeAction (fileListActivity, menuItem);
        }
    }

    private void onPickOk (FilesListActivity fileListActivity)
    {
        // Request 204 comes back through onCommandOk, which calls onPickConfirmed.
        getAndShowOutline (fileListActivity, 204, R.string.transmit);
    }

    @Override
    void getAndShowOutline (FilesListActivity fileListActivity, int requestId, int okStringId)
    {
        showOutline (fileListActivity, FileSwitcher.getOutline (fileListActivity, file), requestId, okStringId);
    }

    private static void showOutline (FilesListActivity activity, Outline outline, int requestId, int okStringId)
    {
        FilesHelpers.showOutline (activity, outline, requestId,
                                  activity.getString (R.string.outline_project) + " " + outline.getProjectName (), okStringId);
    }

    public void onCommandOk (FilesListActivity fileListActivity, int commandCode, Object object)
    {
        switch (commandCode)
        {
            case 204:
                onPickConfirmed (fileListActivity);
                break;

            case 210:
            case 211:
                DataFilesActivity dataFilesActivity = getDataCaller (fileListActivity);
                if (dataFilesActivity != null)
                    processImport (dataFilesActivity, commandCode);
                else
                    fileListActivity.showRequestFailure ("DataFilesObject dataCaller null");
                break;

            default:
                super.onCommandOk (fileListActivity, commandCode, object);
        }
    }

    private void prepareImport (DataFilesActivity dataFilesActivity, Outline outline, int commandCode)
    {
        Debug.trace ("DataFileActivity prepareImport name "+getFileName ()+" fileType", getFileType ());

        // An erroneous outline is shown under OUTLINE_COMMAND_REQ with okStringId 0, not under the
        // import command code.
        if (! outline.isErroneous ())
        {
            // The name must pass checkProjectName and the edition must be at least 1, otherwise the
            // outline carries an error.
            if (! Util.checkProjectName (projName) || projEdition <= 0)
                outline.setError (dataFilesActivity.getString (R.string.invalid_name_ed));
            else
            {
                boolean private_data = commandCode == 210;
                int fileType = private_data ? 1 : 2;
                // When the target area already holds this project at the same or a higher edition,
                // the import still proceeds, but the outline carries a warning.
                if (dataFilesActivity.hasSameOrUpperEdition (fileType, projName, projEdition, this))
                    outline.setWarning (dataFilesActivity.getString (R.string.import_lower_edition));
            }
            showOutline (dataFilesActivity, outline, commandCode, R.string.import_file);
        }
        else
            showOutline (dataFilesActivity, outline, FilesListActivity.OUTLINE_COMMAND_REQ, 0);
    }

    private DataFilesActivity getDataCaller (FilesListActivity fileListActivity)
    {
        try {
            // The cast fails for any other activity; the exception is logged and null is returned.
            return (DataFilesActivity) fileListActivity;
        } catch (ClassCastException e) {
            Debug.error ("DataFilesObject getDataCaller classCastException");
            return null;
        }
    }

    private void processImport (DataFilesActivity dataFilesActivity, int commandCode)
    {
        boolean private_data = commandCode == 210;
        String newFileName = getNewFileName (dataFilesActivity, private_data);
        int fileType = private_data ? 1 : 2;
        File parentDir = dataFilesActivity.getExtDirectory (fileType);
        File destFile = new File (parentDir, newFileName);

        // renameTo moves the file. Only on success do the object's file, type and name switch to
        // the target, so a failure leaves it on the original file.
        if (file.renameTo (destFile))
        {
            file = destFile;
            setFileType (fileType);
            updateFileName (newFileName);

            dataFilesActivity.showToast (dataFilesActivity.getString (R.string.project_imported) + "\u00a0:" + newFileName);
            // The uid of the target area's type goes to finishActionExpanding together with
            // MODIFY_FILE_MOD.
            int newUid = FilesListActivity.getFileTypeUid (fileType);
            dataFilesActivity.finishActionExpanding (FilesListActivity.MODIFY_FILE_MOD, newUid);
            Debug.trace ("DataFilesActivity processImport ok fileName "+newFileName);
        }
        else
            dataFilesActivity.showRequestFailure ("DataFilesObject processImport rename failure");
    }

    private void onPickConfirmed (FilesListActivity fileListActivity)
    {
        Uri uri = FilesHelpers.getUriForFile (fileListActivity, file);
        Intent intent = new Intent ();
        intent.setData (uri);
        // Lets the receiving app read the URI.
        intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileListActivity.setResult (Activity.RESULT_OK, intent);
        fileListActivity.finish ();
    }

    public int compareTo (BaseFileObject otherObject)
    {
        // Lower file types sort first; for example, type 1 comes before type 7.
        int result = getFileType () - otherObject.getFileType ();

        if (result != 0)
            return result;

        // Name and edition are compared only when the other object also implements
        // DataFilesInterface; otherwise, and on a tie, the base comparison decides.
        if (otherObject instanceof DataFilesInterface)
        {
            DataFilesInterface otherDataFiles = (DataFilesInterface) otherObject;
            result = projName.compareTo (otherDataFiles.getProjName ());

            if (result != 0)
                return result;

            result = projEdition - otherDataFiles.getProjEdition ();

            if (result != 0)
                return result;
        }
        return super.compareTo (otherObject);
    }

    public boolean equals (Object otherObject)
    {
        // An object that does not implement DataFilesInterface is never equal; otherwise name,
        // edition and base equality must all match.
        if (! (otherObject instanceof DataFilesInterface))
            return false;
        DataFilesInterface otherDataFiles = (DataFilesInterface) otherObject;
        return projName.equals (otherDataFiles.getProjName ()) && projEdition == otherDataFiles.getProjEdition ()
               && super.equals (otherObject);
    }
}
