/*
 * Lets the user edit the project item held in Global and, for test projects, import a copy of a
 * picked document. The live item is edited in place while a clone taken at first creation is kept
 * as a snapshot. That snapshot is compared to the live item to detect changes and put back into
 * Global on cancel. It survives activity recreation through the saved-state bundle. Menu commands
 * are dispatched by each item's numeric shortcut character. An import goes through a document
 * picker and then copies the picked content into the app's private external directory.
 */
package symeto.planner.central;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.TreeSimpleText;
import symeto.planner.common.Debug;
import symeto.planner.common.Preferences;
import symeto.planner.common.TextFile;
import symeto.planner.controls.BilineControl;
import symeto.planner.controls.DateControl;
import symeto.planner.controls.SingleEditControl;
import symeto.planner.files.FilesUtil;
import symeto.planner.files.PickFileActivity;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.root.Global;
import symeto.planner.root.RootActivity;

public class ProjectActivity extends CalActivity {
/**
 * curItem is the shared item that the controls modify directly; oldItem is the unmodified snapshot
 * used by isModified and cancelChanges.
 */
private ProjetItem curItem,oldItem;

	/**
	 * Caches the last result of isModified(), which getShortEditionTitle also reads.
	 */
	private boolean isModified;
	private CommonControls commonControls;
	/**
	 * Created in onCreate, then launched from startImportCopy.
	 */
	private ActivityResultLauncher<Intent> importLauncher;


    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        importLauncher = createImportLauncher();
        curItem = Global.getProjetItem();

		// With no current item, the activity ends with RESULT_CANCELED and builds no controls.
		if (curItem != null) {
			commonControls = new CommonControls(this,curItem,1);
            // The clone is taken only on first creation, because cloning after recreation would
            // capture edits already made. If the key is absent after recreation, oldItem stays
            // null and cancelChanges skips the restore.
            if (savedInstanceState == null){
                oldItem = curItem.cloneProjetItem();
            }
			else{
			    if (savedInstanceState.containsKey("Old Item")){
                    oldItem = (ProjetItem)savedInstanceState.getSerializable("Old Item");
                }
			}
			// This is the single-Bundle overload from the class hierarchy, not Android's
			// startActivity(Intent).
			startActivity(savedInstanceState);
		} else {
			finish(RESULT_CANCELED);
		}
	}
	private void finish(int resultCode) {
		setResult(resultCode, null);
		finish();
	}
	protected String getActionBarTitle() {
		return getString(R.string.project);
	}
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("Old Item", oldItem);
	}
	protected void fillControls() {
		super.fillControls();

        // getStringArrayListExtra returns null when the launching intent has no "Project names"
        // extra.
        ArrayList<String> projectNames = getIntent().getStringArrayListExtra("Project names");
		putControl(new SingleEditControl.NameControl(0,R.string.project_name,curItem,projectNames),false);
		putControl(new DateControl(null,true),false);
		
		putControl(new BilineControl.EstDur( ),false);
		putControl(new BilineControl.ProjectEnds(),false);
		commonControls.putCommonControls();
	}
	protected void populateTree() {
		addToList(71);
		addObject(new TreeSimpleText(true,0, R.string.edition,getShortEditionTitle()));
		
		addToList(4);
		addToList(13);
		addToList(12);	
		
		addToList(52);
		addToList(51);

		super.populateTree();
		commonControls.addLastControls();		
	}
	public String getShortEditionTitle(){
		// Reports modified if either this item differs from its snapshot or Projet reports
		// changes. The field is only as fresh as the last isModified() call.
		return ProjectUtil.getProjectEditionTitle(isModified || Projet.isModified(), false,true);
	}
	protected boolean isModified(){
		isModified=!curItem.isClone(oldItem);
		return isModified;
	}

    /**
     * Each compute started from this activity first invalidates the global calendar.
     */
    protected void startCompute(int computeCode,int param){
        Global.invalidateCalendar();
        processCompute(computeCode,param);
    }


    protected void okClicked(){
	    finish(RESULT_OK);
	}
	/**
	 * Puts the snapshot back into Global and starts compute code 5. Unlike okClicked, it does not
	 * call finish itself.
	 */
	protected void cancelChanges(){
	    if (oldItem != null){
            Global.setNewProjetItem(oldItem);
        }
	    setResult(RESULT_CANCELED);
		startCompute(5, 0);
	}
	public void onDialogOk(int dialogId, Object data){
		switch (dialogId ){
		// Id 1 matches the showConfirm call in the 'Q' menu case.
		case 1 : // confirm_reset_edition

            Projet.resetEdition();
            callUpdateControlsEnabling(true);
            replaceList();
            Debug.trace("ProjetActivity onDialogOk reset edition to 1");
			return;
		}
		super.onDialogOk(dialogId, data);			
	}
    protected int getMenuId(){
        return R.menu.project_tree_menu;
    }
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!super.onPrepareOptionsMenu(menu))
			return false;
		
		commonControls.onPrepareOptionsMenu(menu);
		// The reset-edition item is visible only while the item's integer parameter 1 is positive.
		RootActivity.updateItemVisibility(menu,R.id.item_reset_edition,curItem.getIntPar(1)>0);
		RootActivity.updateItemVisibility(menu, R.id.item_from_prefs, true);

		// The test-pick, build-code and import-copy items appear only for the test project; debug
		// helps is always hidden.
		boolean isDebug = Projet.isTestProjet();
		RootActivity.updateItemVisibility(menu,R.id.item_test_pick,isDebug);
		RootActivity.updateItemVisibility(menu,R.id.item_build_code,isDebug);
		RootActivity.updateItemVisibility(menu,R.id.item_import_copy,isDebug);
		RootActivity.updateItemVisibility(menu,R.id.item_debug_helps,false);

		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (!super.onOptionsItemSelected(item))
			return false;
		// commonControls gets the first chance at each shortcut character; any code it does not
		// consume falls into the switch below.
		char code = item.getNumericShortcut();
		if (commonControls.onOptionsItemSelected(code)){
			return true;
		}
		// Only 'Q' returns straight away; every other branch, including unknown codes, reaches
		// return true.
		switch (code) {
		case 'P':
			execResetCalItems(null);
			break;

        case 'Q':
            showConfirm(R.string.confirm_reset_edition,1);
            return true;

        case 'T':
 		   startActivity(new Intent(this, PickFileActivity.class));
 		   break;
		// Cases '1' and '2' set integer parameter 3 to 0 or 5, then refresh which controls are
		// enabled.
		case '1' : 
			curItem.setIntPar(3, 0);
			Debug.trace("ProjectActivity onOptionsdItemSelected test_internal");
			callUpdateControlsEnabling(true);
			break;
		case '2': 
            curItem.setIntPar(3, 5);
			Debug.trace("ProjectActivity onOptionsdItemSelected test_old");
			callUpdateControlsEnabling(true);
			break;
		case '3': 
			Debug.trace("ProjectActivity CREATE_OLD create ok ?" + (TextFile.getOldExtPublicDirectory(this,false)!=null));			
			break;
		case 'V': 
			showToast("8.0.3.002");
			break;
		case '4':
		    startImportCopy();
		    break;
		default:
			break;
		}			
		return true;
	}
	protected void processCommandOk(int command,Object value,Bundle valuesBundle){
		commonControls.processCommandOK(command, value,valuesBundle);
		super.processCommandOk(command, value,valuesBundle);
	}
	protected TreeSet<CalendarItem> getCurrentCalData(){
		return curItem.getCalSet();
	}
    /**
     * A null name resets the calendar from the preferences set; otherwise the default set for that
     * name is loaded from resources. The new calendar is installed, controls are rebuilt and
     * compute code 0 starts.
     */
    protected void execResetCalItems(String paysName){
        TreeSet<CalendarItem> calSet;
	    if (paysName != null)
	        calSet = Preferences.getDefaultCalSet(getResources(),paysName);
	    else    // prendre le calcSet des Prefs
	        calSet = new TreeSet<>(Preferences.getPrefs(this).getCalSet());
	    Debug.trace("ProjectActivity reserCalSet pays : " + paysName + " nb de cal ",calSet.size());
	    Global.newCalendar(calSet);
        fillControls();
        startCompute(0,0);
    }
    private void startImportCopy(){
		Intent intent =new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
        importLauncher.launch(intent);
    }
    private ActivityResultLauncher<Intent> createImportLauncher(){
        return createIntentLauncher(result -> {
            Intent data = result.getData();
            int resultCode = result.getResultCode();
            // The copy proceeds only when the result is RESULT_OK and a data intent is present;
            // any other outcome is just traced.
            if (resultCode == RESULT_OK && data != null) {
                   processImportCopy(data.getData());
            } else
                Debug.trace("ProjectActivity importLauncher  echec return OK ? "
                        + (resultCode == RESULT_OK) + " data null ? " + (data == null));
        });
    }
    private void processImportCopy(Uri uri){
		Cursor cursor  = getContentResolver().query(uri, null, null, null, null);
 	    String name = null;
 	    // A null or empty cursor or a null display name falls back to "no_name.xml".
 	    if (cursor != null) {
 	    	int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
 	    	if (cursor.moveToFirst())
 	     		name = cursor.getString(nameIndex);
 	    	cursor.close();
 	    }
 	    if (name == null)
 	    	name = "no_name.xml";
        // The display name is adjusted by FilesUtil against the lowercased names of the existing
        // private files.
        name = getSaveName(name);
        File file = new File(TextFile.getExtPrivateDirectory(this),name);
        InputStream inStream = getInputStreamFromUri(uri);

        // A failure to open or to copy is logged as an error and shows no toast.
        if (inStream != null && copyToFile(inStream,file)) {
            showToast("copy "+name);
        } else
            Debug.error("MainProjectActivity importCopy echec name "+name);

    }
    private String getSaveName(String name){
        return FilesUtil.getSuffixedFileName(name,false,FilesUtil.getLoweredPrivateFileNames(this));
    }
    /**
     * Any exception from openInputStream is logged and turned into a null return.
     */
    private InputStream getInputStreamFromUri(Uri uri){
        InputStream inputStream = null;
        try{
            inputStream = getContentResolver().openInputStream(uri);
        }
        catch (Exception e){
            Debug.error("MainActivity getInputStreamFromUri Exception "+ e.getLocalizedMessage());
            inputStream = null;
        }
        return inputStream;
    }
    /**
     * Copies in 2048-byte chunks until read returns -1; try-with-resources closes the output. The
     * input is closed on both paths, and on the error path a close failure is attached as
     * suppressed. Returns true only if both the copy and the input close succeed.
     */
    private boolean copyToFile(InputStream inStream,File outputFile){
        try (OutputStream outStream = new FileOutputStream(outputFile)){
            byte[] buffer = new byte[2048];
            int nbRead;
            while ((nbRead = inStream.read(buffer)) >= 0){
                outStream.write(buffer, 0, nbRead);
            }
            outStream.flush();
        }
        catch (Exception e){
            try {
                inStream.close();
            }
            catch (Exception closeException){
                e.addSuppressed(closeException);
            }
            Debug.error("ProjectActivity copyToStream outFile " + outputFile.getName()
            + " Exception " + e.getLocalizedMessage());
            return false;
        }
        try {
            inStream.close();
            return true;
        }
        catch (Exception e){
            Debug.error("ProjectActivity copyToStream outFile " + outputFile.getName()
            + " Exception " + e.getLocalizedMessage());
            return false;
        }
    }
	protected boolean isForProject() {
		return true;
	}

}
