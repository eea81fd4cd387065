/*
 * Lists the data files shown on the data-files screen. The base class fills the file maps first,
 * then internal files are added, and, when public access is granted, files from the public
 * Downloads directory are added under area 7. getFileObject turns each candidate into a
 * DataFilesObject only when it reads as a data file.
 */
package symeto.planner.files;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import symeto.planner.R;
import symeto.planner.ppxml.XmlSwitcher;

public class DataFilesActivity extends FilesListActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        startActivity (savedInstanceState);
    }

    @Override
    protected String getActionBarTitle ()
    {
        return getString (R.string.data_files);
    }

    @Override
    protected FileTreeObject getFileObject (File file, int areaType)
    {
        // Only names that pass isXmlFile are read, and a file that checkForDataFile rejects yields
        // null, so it is left out of the list.
        FileDesc fileDesc = FilesUtil.isXmlFile (file.getName ()) ? XmlSwitcher.checkForDataFile (file, true) : null;

        if (fileDesc == null)
            return null;

        // Area 7 files keep type 7 so DataFilesObject can tell them apart; every other area takes
        // its type from the FileDesc.
        int dataFileType = areaType == 7 ? 7 : fileDesc.getFileType (areaType);
        int objectUid = nextFileObjectUid (areaType);

        // The FileDesc name is passed as the project name and its edition as the edition.
        return new DataFilesObject (objectUid, file, dataFileType, fileDesc.name, fileDesc.edition);
    }

    @Override
    protected void fillFilesMaps (boolean resetSelection) {
        super.fillFilesMaps (resetSelection);
        InternalFileObject.fillForInternalFiles (this,false);
        if (hasPublicAccess ()) {
            File[] othersArray = FilesUtil.listFiles (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS));

            // listFiles may give null, and an empty directory adds nothing.
            if (othersArray != null && othersArray.length > 0) {
                addFiles (othersArray, 7);
            }
        }
    }
    protected int populateForFiles () {
        // Adds the type 7 count to the counts of the internal and external data files.
        return populate (R.string.internal_data_files, 0) + addExtDataFiles () + populate (R.string.other_xml_files, 7);
    }

    @Override
    protected boolean canViewOkButton () {
        return false;
    }

}
