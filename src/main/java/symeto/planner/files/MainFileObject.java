/*
 * List entry for a project data file, whose icon, display text, title and sort text come from its
 * FileDesc. Opening is an exchange with MainActivity: the open item or the main command asks
 * MainActivity to show the file's outline under code 204, and confirming it returns to
 * onCommandOk, which has MainActivity import the file. Code 205 confirms an import with errors and
 * leads to compute and the central editor. When the caller is not a MainActivity, the superclass
 * behaviour or a request failure applies.
 */
package symeto.planner.files;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;

public class MainFileObject extends FileTreeObject  implements DataFilesInterface {
    /**
     * Descriptor from checkForRetain; supplies the project name, edition and file category.
     */
    private final FileDesc fileDesc;

    MainFileObject(int uid, File file, int fileType, FileDesc fileDesc) {
        super(false,uid,file,fileType,fileDesc.fileCategory);
        this.fileDesc = fileDesc;
    }

    // return icon from file category
    @Override
    public int getLineIconId(boolean expanded) {
        // Category 2 gets the XML icon, MPP the MPP icon, any other the program icon.
        switch (fileDesc.fileCategory) {
            case 2: return R.mipmap.msxml;
            case FileDesc.MPP: return R.mipmap.mpp;
        }
        return R.mipmap.program;
    }
    private boolean isForMain(FilesListActivity caller) {
        return caller instanceof MainActivity;
    }

    /**
     * Returns null instead of throwing when the caller is not a MainActivity, so callers can
     * report a request failure.
     */
    private MainActivity getMainCaller(SelectablesListActivity caller) {
        try {
            return (MainActivity) caller;
        } catch (ClassCastException ex) {
            Debug.error("MainFileObject getMainCaller classCastException");
            return null;
        }
    }

    @Override
    public String getProjName() { return fileDesc.name; }
    @Override
    public int getProjEdition() { return fileDesc.edition; }

    @Override
    CharSequence getDisplayText(int fileLength) {
        return FilesUtil.getMainFileText(fileDesc.name,fileDesc.edition,getDisplayName());
    }

    @Override
    String getFileTitle() {
        return FilesUtil.getMainFileTitle(fileDesc);
    }

    @Override
    public void onPrepareActionMenu(FilesListActivity caller,Menu menu) {
        // The open item is always made visible before the superclass adjusts the rest.
        updateItemVisibility(menu,R.id.item_open,true);
        super.onPrepareActionMenu(caller,menu);
    }

    @Override
    void showConfirmDelete(FilesListActivity caller) {
        String message = getText(caller,true).toString();
        showConfirm(caller,R.string.conf_del_project,message,FilesListActivity.DELETE_CONFIRMATION_REQ);
    }

    @Override
    void getAndShowOutline(FilesListActivity caller,int requestId,int okStringId) {
        // The title comes from the project name read into the outline.
        Outline outline = FileSwitcher.getOutline(caller, file);
        String title = caller.getString(R.string.outline_project) + " " + outline.getProjectName() ;
        FilesHelpers.showOutline(caller, outline, requestId, title, okStringId);
    }

    @Override
    public void executeAction(FilesListActivity caller,MenuItem item) {
        // The open item is recognised by its numeric shortcut 'O'.
        if (item.getNumericShortcut() == 'O') prepareOpen(caller);
        else super.executeAction(caller,item);
    }

    @Override // retourne le msg de renommage
    protected String renameMsg(Context context) {
        return context.getString(R.string.rename_project_file, fileDesc.name,fileDesc.edition);
    }

    @Override
    void executeMainCommand(FilesListActivity caller) {
        // Only inside MainActivity does the main command open the project; other screens, such as
        // PickFileActivity, keep the superclass behaviour.
        if (isForMain(caller)) prepareOpen(caller);
        else super.executeMainCommand(caller);
    }

    private void prepareOpen(FilesListActivity caller) {
        MainActivity main = getMainCaller(caller);
        if (main != null) main.prepareOpen(file,getFileType(),this);
        else caller.showRequestFailure("MainFileObject mainCaller null");
    }
    private void openProject(MainActivity main) {
        main.openProject(file,fileDesc.fileCategory,getFileType());
    }

    @Override // FileTreeObject  suite de prepareOpen
    public void onCommandOk(FilesListActivity caller, int updateCode, Object value) {
        switch (updateCode) {
            // 204 confirms the outline and imports; 205 confirms the errors message and computes.
            case 204:
                MainActivity main = getMainCaller(caller);
                if (main != null) openProject(main);
                else caller.showRequestFailure("MainFileObject onCommanfdOk main null");
                break;
            case 205:
                main = getMainCaller(caller);
                if (main != null) main.computeAndEditCentral();
                else caller.showRequestFailure("MainFileObject onCommanfdOk main null");
                break;
            default:
                super.onCommandOk(caller, updateCode, value);
        }
    }
    @Override
    String getCompareText() { return FilesUtil.getMainCompareText(fileDesc.name,fileDesc.edition,getFileName()); }
}
