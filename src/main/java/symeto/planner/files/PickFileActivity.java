/*
 * File picker screen listing external data files and result files, with the OK button hidden. Data
 * file types become MainFileObject entries and all others ResultFileObject entries; the result
 * defaults to cancelled.
 */
package symeto.planner.files;

import android.os.Bundle;

import java.io.File;

import symeto.planner.R;

public class PickFileActivity extends FilesListActivity {

    @Override
    protected String getActionBarTitle() { return getString(R.string.selecting_file);}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        loadAdsWithConsent(savedInstanceState == null);
        startActivity(savedInstanceState);
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_main; }

    @Override
    protected FileTreeObject getFileObject(File file, int areaType) {
        FileDesc fileDesc = FilesUtil.checkForRetain(file, 9);
        if (fileDesc == null) return null;
        int fileType = fileDesc.getFileType(areaType);
        // Data file types get project entries; every other retained file is treated as a result
        // file.
        if (FileDesc.isDataFile(fileType)) {
            return new MainFileObject(nextFileObjectUid(fileType), file, fileType,fileDesc);
        } else {
            return new ResultFileObject(nextFileObjectUid(fileType), file,fileType);
        }
    }

    @Override
    protected int populateForFiles() {
        return addExtDataFiles() + addResultFiles();
    }
    @Override
    protected boolean canViewOkButton() { return false;}
}
