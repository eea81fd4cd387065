package symeto.planner.files;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.SaveRestore;
import symeto.planner.model.IntStringPair;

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
    protected FileTreeObject getFileObject (File file, int fileType)
    {
        // Files that checkForDataFile rejects get no object and are left out of the list.
        IntStringPair intStringPair = SaveRestore.checkForDataFile (file);

        if (intStringPair == null)
            return null;

        int dataFileType = BaseFileObject.getDataFileType (fileType);
        int objectUid = nextFileObjectUid (fileType);

        // The pair's second value is passed as the project name and its first as the edition.
        return new DataFilesObject (objectUid, file, dataFileType, intStringPair.two, intStringPair.one);
    }

    @Override
    protected void fillFilesMaps (boolean init) {
        super.fillFilesMaps (init);
        InternalFileObject.fillForInternalFiles (this,false);
        if (hasPublicAccess ()) {
            ArrayList<File> others = FilesUtil.getDownloadsOtherFiles ();

            // Type 7 entries are listed only with public access and a non-empty downloads scan.
            if (others != null && others.size () > 0) {
                File[] othersArray = others.toArray (new File[0]);
                addFiles (othersArray, 7);
            }
        }
    }
    protected int populateForFiles () {
        // Adds the type 7 count to the count from the base class.
        return super.populateForFiles () + populate (R.string.other_xml_files, 7);
    }

    @Override
    protected boolean canViewOkButton () {
        return false;
    }

}
