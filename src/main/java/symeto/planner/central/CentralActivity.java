/*
 * Main project screen: it shows every project item as a row under a header of begin and end dates,
 * and handles saving and navigation. onCreate snapshots the global project as initialProjetItem,
 * and the modified state always comes from comparing the live project with that snapshot. The OK
 * button either saves directly or opens a popup offering save or save-as-new. Back with unsaved
 * changes asks for confirmation. Two result launchers reopen the project or item editors and
 * refresh the list when they return. Other menu entries start display and export screens, and each
 * receives the project bundle.
 */
package symeto.planner.central;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import java.io.FileOutputStream;
import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.commands.CmdPars;
import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.Shared;
import symeto.planner.display.GraphActivity;
import symeto.planner.display.MarginsActivity;
import symeto.planner.display.ResponsActivity;
import symeto.planner.display.WorkloadActivity;
import symeto.planner.files.ExportActivity;
import symeto.planner.files.FilesUtil;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.ppxml.Save;
import symeto.planner.root.Global;

public class CentralActivity extends ControlsActivity {

    /**
     * Header labels for the begin date, the essential end date and the total end date.
     */
    private TextView tvBegin, tvEssEnd, tvTotEnd;

    /**
     * Clone of the project taken at load or at the last successful save. It is compared against
     * the live project to detect changes.
     */
    private ProjetItem initialProjetItem;
    /**
     * Popup anchored on the OK button that offers save or save-as-new.
     */
    private PopupMenu popup;

    private ActivityResultLauncher<Intent> projectLauncher;
    private ActivityResultLauncher<Intent> itemLauncher;

    @Override
    protected String getActionBarTitle() {
        return Projet.getProjetNom();
    }

    @Override
    protected String getActionBarSubTitle() {
        return ProjectUtil.getProjectEditionTitle(areDataModified(), true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both launchers are registered in onCreate, because androidx requires registration before
        // the activity is started.
        projectLauncher=createProjectLauncher();
        itemLauncher=createItemLauncher();

        tvBegin = findViewById(R.id.textView_begin);
        tvEssEnd = findViewById(R.id.textView_ess_end);
        tvTotEnd = findViewById(R.id.textView_tot_end);

        View v = findViewById(getBtnOkId()); // utilise par popup
        popup = new PopupMenu(this, v);
        popup.inflate(R.menu.save_menu);
        // Choosing the save-new entry saves under a new name, and any other entry saves in place.
        popup.setOnMenuItemClickListener(menuItem -> {
            save(menuItem.getItemId() == R.id.item_save_new);
            return false;
        });

        // Without a global project there is nothing to show, so the activity reports cancel and
        // closes.
        if (Global.getProjetItem() != null) {

            // On a first start the live project is cloned. After a restore the saved snapshot is
            // reused, so edits made before the rotation still count as changes.
            if (savedInstanceState == null) {
                fillInitialProjetItem();
            } else { // do not clone in case of rotation !
                initialProjetItem = (ProjetItem) savedInstanceState.getSerializable("Initial proj");
            }

            fillControls();
            loadAdsWithConsent(false);
            startActivity(savedInstanceState);

        } else {
            Debug.error("CentralTreeActivity onCreate echec restauration projetItem");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void fillInitialProjetItem() {
        initialProjetItem = Global.getProjetItem().cloneProjetItem();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Initial proj", initialProjetItem);
    }


    private boolean areDataModified() {
        ProjetItem projetItem = Global.getProjetItem();
        // A missing project counts as unmodified.
        return projetItem != null && !projetItem.isClone(initialProjetItem);
    }

    @Override
    protected boolean isModified() {
        // The comparison result is also written to Projet. A project that was never saved still
        // counts as modified even if it matches the snapshot.
        boolean modified = areDataModified();
        Projet.setModified(modified);
        return modified || Projet.isSavedProject() == false;
    }

    @Override
    protected void okClicked() {
        clearSelection(false);
        // An already saved project offers the popup choice. An unsaved one goes straight to
        // save-as-new.
        if (Projet.isSavedProject()) {
            popup.show();
        }
        else save(true);

    }

    @Override
    public void onDialogOk(int requestCode, Object okObject) {
        switch (requestCode) {
            // Code 3 saves as new, code 4 saves in place, and 1031, the back-confirmation, saves
            // in place and then closes.
            case 3:
                save(true);
                break;
            case 4:
                save(false);
                break;
            case 1031:
                save(false);
                finish();
        }
    }

    @Override
    public void onDialogsCanceled(int requestCode) {

        Debug.trace("CentralActivity onCommandCanceled code", requestCode);
        // Declining the back-confirmation closes the screen without saving.
        if (requestCode == 1031)
            cancelChanges();
        super.onDialogsCanceled(requestCode);
    }

    @Override
    public void onBackPressed() {
        // Confirmation is asked only when no command overlay is open and there are changes.
        // Otherwise back behaves normally.
        if (!hasCommandOverlay() && isModified())
            showConfirm(R.string.save_ending, 1031);
        else
            super.onBackPressed();
    }


    @Override
    protected void cancelChanges() {
        finish(); // from superclass
    }


    private void fillControls() {
        ArrayList<Item> sortedItems = Projet.getSortedItems();
        // One CentralUserObject is built per item in sorted order. populateTree later lists them
        // by item uid.
        for (Item item : sortedItems) {
            CentralUserObject userObject = new CentralUserObject(item);
            putControl(userObject, false);
        }
    }


    @Override
    protected void populateTree() {
        ArrayList<Item> sortedItems = Projet.getSortedItems();

        // The header is refreshed before the rows so the dates match the current project.
        fillHeader();

        for (Item item : sortedItems)
            addToList(item.getUid());
    }

    @Override
    public void refreshLines() {
        fillHeader();
        super.refreshLines();
    }


    private void fillHeader() {
        setActionBarSubTitle();
        Resources res = getResources();
        // The begin date uses the full short format. Both end dates use the short format and come
        // from Projet.getEndDate with true for the essential end and false for the total end.
        String beginString = res.getString(R.string.begin) + "  "
                + MyDateFormat.fullShortStringDate(Projet.getProjetBegin());
        tvBegin.setText(beginString);
        String essEndString = res.getString(R.string.ess_end) + "  "
                + MyDateFormat.shortStringDate(Projet.getEndDate(true));
        tvEssEnd.setText(essEndString);
        String totEndString = res.getString(R.string.total_end) + "  "
                + MyDateFormat.shortStringDate(Projet.getEndDate(false));
        tvTotEnd.setText(totEndString);
    }

    private int getNextEdition() {
        int edition = Projet.getProjetEdition();
        // A never-numbered project starts at edition 1. Otherwise the edition goes up only if
        // changes exist: for example, edition 3 becomes 4 when modified and stays 3 when not.
        if (edition== 0)
            return 1;
        else
            return Projet.isModified() ? edition + 1 : edition;
    }

    /**
     * Saves the project to file, then updates the header and the buttons.
     *
     * @param saveAsNew indicates saving under a new file name
     */
    private void save(boolean saveAsNew) {
        ProjetItem projetItem = Global.getProjetItem();
        // The failure message is the default and is replaced only after a successful write, so the
        // toast always reports the outcome.
        String msg=getString(R.string.save_failure);
        if (projetItem != null) {
            // copy in case edition change is wrong
            int initialEdition=Projet.getProjetEdition();
            // The old edition and time are kept so they can be put back if the file cannot be
            // opened.
            int initialMinsNow=projetItem.getIntPar(2);
            // The edition and the current minutes are stored in int parameters 1 and 2 before
            // writing, so the saved file contains them.
            projetItem.setIntPar(1,getNextEdition());
            projetItem.setIntPar(2, LocalCalendar.getMinutesNow());
            String saveName=Projet.getSavedFileName();
            int saveFileType= projetItem.getProjectFileType(); // default, same
            // Saving as new, or having no file name yet, picks a fresh non-clashing name and
            // forces file type 2. Otherwise the existing name and type are reused.
            if (saveAsNew || Shared.isNullOrEmpty(saveName)) {
                // inits or overrides file name to save with new name
                saveName = getSaveName(saveName);
                saveFileType=2;
            }
            Debug.trace("CentralTreeActivity save  nom fichier " + saveName+" saveFileType "+saveFileType);
            FileOutputStream out = FilesUtil.getOutputStream(this, saveFileType, saveName);
            if (out != null) {
                Save save = new Save();
                save.save(out);
                // After a successful write the modified flag and file name are reset and a new
                // snapshot is taken, so isModified reports false until the next edit. The menu is
                // rebuilt so the export entries reappear.
                Projet.resetModified(saveFileType,saveName);
                fillInitialProjetItem();
                invalidateMenu();
                fillHeader();
                msg = getResources().getString(R.string.save_ok, saveName);
                Debug.trace("CenttralActivity save done text "+msg);
            }
            else {
                Debug.trace("CentralTreeActivity save Echec ouverture fichier sauvegarde nom "+ saveName);
                // The write was abandoned, so the project gets back its previous edition and time.
                projetItem.setIntPar(1, initialEdition);
                projetItem.setIntPar(2, initialMinsNow);
            }
        }
        else Debug.error("CentralActivity save projetItem null");
        showToast(msg);
        callUpdateControlsEnabling( true);
        fillHeader();
    }

    // returns a privateStorage decorated file name with no duplicate
    private String getSaveName(String saveName) {
        // Without an existing name, the project name plus ".xml" is used. A suffix is then added
        // if needed so the name differs from the private file names already present.
        if (Shared.isNullOrEmpty(saveName)) { // prend le nom du projet
            saveName = Projet.getProjetNom() + ".xml";
        }
        return FilesUtil.getSuffixedFileName(saveName, false,
                FilesUtil.getLoweredPrivateFileNames(this));
    }

    //////////////////////////////////////// menu ////////////////////////////////////

    @Override
    protected int getMenuId() {
        return R.menu.central_menu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!super.onPrepareOptionsMenu(menu)) {
            return false;
        }

        // Results and export entries are hidden while the project has unsaved changes.
        menu.findItem(R.id.item_results_csv).setVisible(!Projet.isModified());
        menu.findItem(R.id.item_results_pdf).setVisible(!Projet.isModified());
        menu.findItem(R.id.item_export).setVisible(!Projet.isModified());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first. The numeric shortcut then chooses the action, and
        // true is returned for any key.
        super.onOptionsItemSelected(item);

        char key = item.getNumericShortcut();
        switch (key) {
            case 'A':
                // A, B and C open the new-item command for item types 0, 1 and 2, answering with
                // request code 9.
                createNewItem(0);
                break;
            case 'B':
                createNewItem(1);
                break;
            case 'C':
                createNewItem(2);
                break;
            case 'D': // graph display
                startGraphActivity(false);
                break;
            case 'G': // gantt display
                startGraphActivity(true);
                break;
            case 'P': // project edition
                editProject();
                break;
            case 'W': // workload display
                startNewActivity(new Intent(this, WorkloadActivity.class));
                break;
            case 'M': // margins display
                startNewActivity(new Intent(this, MarginsActivity.class));
                break;
            case 'R': // display responsabilities
                startNewActivity(new Intent(this, ResponsActivity.class));
                break;
            case 'X':
                // X, Z and Y pass export types 1016, 1019 and 1021 to ExportActivity.
                export(1016);
                break;
            case 'Z':
                export(1019);
                break;
            case 'Y':
                export(1021);
                break;
        }
        return true;
    }


    private void createNewItem(int itemType) {
        CentralUtil.callNewItemCommand(this, 9, itemType);
    }


    @Override
    protected void processCommandOk(int requestCode, Object okResult, Bundle extra) {
        // Only request 9 with a valid global project creates an item, numbered from the last item
        // uid. Any other request code, or a missing project, reports a failure.
        if (requestCode == 9
                && Global.checkProjetItem()) { // controller from global

            int lastUid = Projet.getLastItemUid();
            CmdPars cmdPars = (CmdPars) okResult;
            Item newItem = CentralUtil.createItem(cmdPars, lastUid);
            CentralUtil.finishAddingNewItem(this, newItem);
        } else showRequestFailure("CentralActivity processCommandOk projetItem null");
    }


    private void export(int exportType) {
        Intent exportIntent = new Intent(this, ExportActivity.class);
        exportIntent.putExtra("Export extra", exportType);
        startNewActivity(exportIntent);
    }

    //////////////////////////////////////////// activities
    /////////////////////////////////////////////////////////////////


    private void editProject() {
        Intent editIntent = new Intent(this, ProjectActivity.class);
        // The project-names list received by this activity is passed on unchanged, together with
        // the project bundle.
        editIntent.putStringArrayListExtra("Project names", getIntent().getStringArrayListExtra("Project names"));
        editIntent.putExtra("Proj bundle", Global.getProjetBundle());
        projectLauncher.launch(editIntent);
    }

    private ActivityResultLauncher<Intent> createProjectLauncher() {
        // On return, whatever the result code, the project is checked again. The title and list
        // are then rebuilt, or the screen closes if the project is gone.
        return createIntentLauncher(result -> {
            if (Global.checkProjetItem()) { // controller from global
                setActionBarTitle();
                replaceList();
            } else failureFinish("Projet - projetItem null");
        });
    }

    void editItem(int callerUid) {
        Intent editIntent = new Intent(this, ItemActivity.class);
        // The editor is told which item uid to open. Its result sends the uid back so the matching
        // row can be refreshed.
        editIntent.putExtra("Uid", callerUid);
        editIntent.putExtra("Proj bundle", Global.getProjetBundle());
        itemLauncher.launch(editIntent);
    }

    private ActivityResultLauncher<Intent>  createItemLauncher() {
        return createIntentLauncher(result -> {
            if (Global.checkProjetItem()) { // controller from global
                Intent data = result.getData();
                if (data != null) {
                    // A missing Uid reads as 0, which finds no control and is only logged. The
                    // list is still rebuilt.
                    int callerUid = data.getIntExtra("Uid", 0);
                    CentralUserObject item = (CentralUserObject) getControl(callerUid);
                    if (item != null)
                        item.updateObject();
                    else
                        Debug.error("CentralActivity onActivityReturn ok control null uid", callerUid);
                }
                replaceList();
            } else failureFinish("Item - projetItem null");
        });
    }

    private void failureFinish(String fromText) {
        Debug.error("CentralActivity failureFinish " + fromText);
        setResult(Activity.RESULT_CANCELED);
        finish(); // from superclass
    }


    private void startNewActivity(Intent newIntent) {
        // Every child screen receives the current project bundle.
        newIntent.putExtra("Proj bundle", Global.getProjetBundle());
        startActivity(newIntent);
    }

    private void startGraphActivity(boolean forGantt) {
        Intent gIntent = new Intent(CentralActivity.this, GraphActivity.class);
        gIntent.putExtra("Is gantt", forGantt);
        startNewActivity(gIntent);
    }

    /////////////////////////////////// overriding buttons
    /////////////////////////////////////////////////////////////////

    @Override
    protected boolean checkForCancelOnBack() {
        return false;
    }

    @Override
    protected int getBtnOkId() {
        return R.id.fab_central;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_central;
    }


    @Override
    protected boolean isForProject() {
        return true;
    }


}
