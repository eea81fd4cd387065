/*
 * Edits the application preferences with the same control and tree machinery, using calendar
 * support from CalActivity. A working Preferences object is edited, while a second one read at
 * start serves as the reference for change detection and is put back on cancel. Computes finish at
 * once, since startCompute calls afterCompute directly.
 */
package symeto.planner.central;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.TreeSimpleText;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Preferences;
import symeto.planner.controls.SingleEditControl;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.CalendarItem;

public class PrefsActivity extends CalActivity
{
    @Override protected int getMenuId() { return R.menu.prefs_menu; }
    @Override protected boolean isForProject() { return false; }

    private boolean isModified;
    private Preferences prefs;
    private Preferences initialPrefs;
    private CommonControls commonControls;

    @Override public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // prefs is read before createPrefs and initialPrefs after it; isModified compares the two.
        prefs = Preferences.getPrefs(this);						// existants ?
        Preferences.createPrefs(this);							// demi-remplis
        initialPrefs = Preferences.getPrefs(this);
        if (savedState!=null)
        {
            // After recreation the saved working copy replaces the one just read, so edits survive
            // rotation.
            prefs = (Preferences) savedState.getSerializable("Prefs");
            Debug.trace("PrefsActivity onCreate rrestauration savedInstanceState");
        }
        else
            Debug.trace("PrefsActivity onCreate savedState null");
        // The working object is passed to Preferences.newPrefs; cancelChanges passes initialPrefs
        // there instead.
        Preferences.newPrefs(prefs);
        commonControls = new CommonControls(this, prefs, 2);
        startActivity(savedState);
    }

    @Override protected String getActionBarTitle()
    {
        return getString(R.string.preferences);
    }

    @Override public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        savedState.putSerializable("Prefs", prefs);
    }

    @Override
    protected void startCompute(int computeCode, int param) { afterCompute(computeCode, param); }

    @Override protected boolean isModified()
    {
        // The result is also cached in the field, which the edition title in getShortEditionTitle
        // uses.
        isModified = !prefs.isClone(initialPrefs);
        return isModified;
    }

    @Override protected void okClicked()
    {
        prefs.setModified();
        prefs.savePrefs(this, true);
        setResult(RESULT_OK);
        finish();
    }

    @Override protected void cancelChanges()
    {
        Preferences.newPrefs(initialPrefs);
        setResult(RESULT_CANCELED);
        finish();
    }

    // ------------------------------Init contrôles -------------------------------------

    @Override protected TreeSet<CalendarItem> getCurrentCalData()
    {
        return prefs.getCalSet();
    }

    @Override
    protected void execResetCalItems(String calName)
    {
        // The name "other" is replaced by its translated text before the title is built.
        if(calName.equals("other")) calName = N.tr(R.string.other_countries);
        String initTitle = N.trSp(R.string.def_for)+calName;
        Preferences prefs = Preferences.getPrefs(this);
        prefs.resetFromDefault(this, calName, initTitle);
        // Controls are rebuilt before the list, since the list is built from the stored controls.
        fillControls();
        fillNewList();
        callUpdateControlsEnabling(true);
    }

    @Override protected void fillControls()
    {
        super.fillControls();
        putControl(new SingleEditControl.NameControl(1, R.string.name, prefs, null), false);
        commonControls.putCommonControls();
    }

    //----------------------------- Affichage principal ----------------------------------

    @Override protected void populateTree()
    {
        // The base rows are appended after the name, edition and 51 rows.
        addToList(71);
        addObject(new TreeSimpleText(true, 0, R.string.edition, getShortEditionTitle()));
        addToList(51);
        super.populateTree();
    }

    public String getShortEditionTitle()
    {
        return ProjectUtil.getEditionTitle(prefs.getIntPar(1)
                , prefs.getIntPar(2), isModified, false, true);
    }

    //--------------------------------- Menus et commandes -----------------------------------

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        commonControls.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Common commands are tried only when the base reports that it handled the item.
        if(!super.onOptionsItemSelected(item)) return false;
        char sc = item.getNumericShortcut();
        return commonControls.onOptionsItemSelected(sc);
    }

    @Override protected void processCommandOk(int code, Object value, Bundle bundle)
    {
        // The common controls see the result before the calendar handling in the base.
        commonControls.processCommandOK(code, value, bundle);
        super.processCommandOk(code, value, bundle);
    }

}
