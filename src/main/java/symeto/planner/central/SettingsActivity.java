/*
 * Edits the application preferences through a tree of controls. A working Preferences object is
 * installed globally so the controls act on it, while a baseline read after createPrefs lets the
 * activity detect changes. OK saves the working object; cancel reinstalls the baseline. After
 * recreation, the working object comes back from the saved-state bundle.
 */
package symeto.planner.central;

import android.os.Bundle;

import symeto.planner.R;
import symeto.planner.adapters.TreeBaseTitle;
import symeto.planner.common.Cids;
import symeto.planner.common.Debug;
import symeto.planner.common.Preferences;
import symeto.planner.controls.NumberControl;
import symeto.planner.controls.ReportControl;
import symeto.planner.controls.SingleEditControl;

public class SettingsActivity extends ControlsActivity {
	/**
	 * prefs is the working object being edited; initialPrefs is the baseline used by isModified
	 * and cancelChanges.
	 */
	private Preferences initialPrefs,prefs;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs is read before createPrefs and initialPrefs after it, so the two may be different
		// objects.
		prefs = Preferences.getPrefs(this);
		Preferences.createPrefs(this);
		initialPrefs = Preferences.getPrefs(this);

		if (savedInstanceState != null){
			prefs = (Preferences)savedInstanceState.getSerializable("Prefs");
		}
		// Installing the working object globally makes it the one the controls read and write.
		Preferences.newPrefs(prefs);
		fillControlsMap();
		startActivity(savedInstanceState);
	}
	protected String getActionBarTitle(){
		return getString(R.string.settings);
	}
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("Prefs", prefs);
	}
    protected boolean isModified(){
		return !prefs.equalsSettings(initialPrefs);
    }
	protected void okClicked(){
		Debug.trace("SettingsActivity ok ckicked");
		prefs.saveSettings(this);
		setResult(RESULT_OK);
		finish();
	}
	protected void cancelChanges(){
		// The baseline is reinstalled globally, so the edits in prefs are dropped without being
		// saved.
		Preferences.newPrefs(initialPrefs);
		setResult(RESULT_CANCELED);
		finish();
	}	
	protected void fillControlsMap(){
		putControl(new NumberControl(),false);
		putControl(new SingleEditControl.StartNameControl(this,-1),false);
		putControl(new SingleEditControl.StartNameControl(this,0),false);
		putControl(new SingleEditControl.StartNameControl(this,1),false);
		putControl(new SingleEditControl.StartNameControl(this,2),false);
		putControl(new ReportControl(),false);
	 }
    protected void populateTree(){
		addToList(2);	
		addToList(107);
		addObject(new TreeBaseTitle(55, 0, R.string.start_names, ""));
		// The four start-name rows for cids -1 to 2 line up with the StartNameControl entries
		// added in fillControlsMap.
		addToList(Cids.getCidName(-1));	
		addToList(Cids.getCidName(0));
		addToList(Cids.getCidName(1));	
		addToList(Cids.getCidName(2));
	}

	protected int getBtnOkDescriptor(){
		return R.string.ok;
	}
	protected int getBtnOkImage(){
		return R.drawable.ok_selector;
	}
	protected boolean isForProject() {
		return false;
	}

}
