/*
 * Holds the editing controls of a screen in a map keyed by uid, feeds them into the selectable
 * tree list and routes list events and control callbacks back to them. The mustBeDisplayed set
 * records which uids are shown; it is saved and restored with the instance state, so a recreated
 * screen re-creates those controls. Controls report the end of an action through the finishAction
 * family, which picks between a recompute, a full list rebuild, an expanding rebuild or a line
 * refresh. Subclasses supply isModified and cancelChanges, which the OK button and back handling
 * rely on.
 */
package symeto.planner.central;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.adapters.TreeBase;
import symeto.planner.adapters.TreeSelectable;
import symeto.planner.common.Debug;
import symeto.planner.controls.BaseControl;

public abstract class ControlsActivity extends SelectablesListActivity {
    protected abstract void cancelChanges();			// invoked by onBackPressed
    protected abstract boolean isModified();

    //--------------------------------- Gestion des contrôles --------------------------------------

    private TreeMap<Integer, BaseControl> mapControls;
    /**
     * Uids of the controls to show, kept across recreation of the activity under the key "Uid
     * shown".
     */
    private TreeSet<Integer> mustBeDisplayed;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        mapControls = new TreeMap<>();
        // On a fresh start nothing is marked as shown; otherwise the uids shown before recreation
        // are reloaded.
        if(savedState==null)
            mustBeDisplayed = new TreeSet<>();
        else
            mustBeDisplayed = new TreeSet<>(
                    savedState.getIntegerArrayList("Uid shown"));
    }

    @Override
    protected void startActivity(Bundle savedState)
    {
        // The list is filled before the base start so the tree is already populated when the
        // superclass shows it.
        fillNewList();
        super.startActivity(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        savedState.putIntegerArrayList("Uid shown", new ArrayList<>(mustBeDisplayed));
    }

    BaseControl getControl(int uid)
    {
        return mapControls.get(uid);
    }

    public boolean hasControl(int uid) { return mapControls.containsKey(uid); }

    /**
     * A null control is ignored. A control with an existing uid replaces the old one, and
     * mustBeVisible only ever adds to the shown set here and never removes from it.
     */
    public void putControl(BaseControl control, boolean mustBeVisible)
    {
        if(control!=null)
        {
            int uid = control.getUid();
            mapControls.put(uid, control);
            if(mustBeVisible)
                mustBeDisplayed.add(uid);
        }
    }

    /**
     * The control is stored only if its uid was shown before or mustBeVisible is true. Otherwise
     * it is not put in the map at all.
     */
    public void putControlChecking(BaseControl control, boolean mustBeVisible)
    {
        if(control==null) return;

        int uid = control.getUid();
        // A stored control is always marked as shown, so it is restored again after the next
        // recreation.
        if(mustBeDisplayed.contains(uid) || mustBeVisible)
            putControl(control, true);
    }

    public void putNewControl(BaseControl control)
    {
        putControl(control, true);
    }

    /**
     * Removes the uid from both the map and the shown set, so a later putControlChecking for it is
     * skipped unless mustBeVisible is set.
     */
    void removeControl(int uid)
    {
        mapControls.remove(uid);
        mustBeDisplayed.remove(uid);
    }

    protected void removeControl(TreeSelectable selectable)
    {
        if(selectable!=null)
            removeControl(selectable.getUid());
        else
            Debug.error("ItemsSeqActivity removeControl control null");
    }

    protected void removeControlClearing(TreeSelectable cc)
    {
        removeControl(cc);
        clearSelection(false);
    }

    /**
     * The range is half-open: debut is included and fin is excluded, so 3000..3999 yields uids
     * 3000 to 3998. The result is a live view of the map's keys, so callers that remove controls
     * while looping must copy it first.
     */
    protected Set<Integer> sortedKeySet(int debut, int fin)
    {
        return mapControls.subMap(debut, fin).keySet();
    }

    /**
     * Unlike the key view, this is a copy, sorted by BaseControl's own ordering rather than by
     * uid.
     */
    protected TreeSet<BaseControl> sortedValuesSet(int debut, int fin)
    {
        SortedMap<Integer, BaseControl> subMap = mapControls.subMap(debut, fin);
        return new TreeSet<>(subMap.values());
    }

    protected void clearMapControls()
    {
        mapControls.clear();
    }

    /**
     * Uids with no stored control are skipped, so callers can list every possible row and get only
     * the controls that exist.
     */
    protected void addToList(int uid)
    {
        TreeSelectable tcc = mapControls.get(uid);
        if(tcc!=null)
            addObject(tcc);
    }

    /**
     * A null tree node casts to null without an exception. A node that is not a BaseControl is
     * logged and also yields null, which each of the four dispatchers below reports through
     * showRequestFailure.
     */
    private BaseControl getControlObject(TreeBase tb)
    {
        try
        {
            return (BaseControl) tb;
        }
        catch (ClassCastException e)
        {
            Debug.error("ControlActivity getControlObject ClassCastExcerption "+e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    protected void onObjectCommandOk(TreeBase object, final int code, final Object value)
    {
        BaseControl control = getControlObject(object);
        if(control!=null)
            control.onCommandOk(this, code, value);
        else
            showRequestFailure("ControlsActivity onObjectCommandOk control null");
    }

    @Override
    protected void executeObjectAction(TreeBase object, MenuItem item)
    {
        BaseControl control =  getControlObject(object);
        if(control!=null)
            control.executeAction(this, item);
        else
            showRequestFailure("ControlsActivity executeObjectAction control null");
    }

    @Override
    protected void onObjectPrepareActionMenu(TreeBase object, Menu menu)
    {
        BaseControl control =  getControlObject(object);
        if(control!=null)
            control.onPrepareActionMenu(this, menu);
        else
            showRequestFailure("ControlsActivity onObjectPrepareActionMenu control null");
    }

    @Override
    protected void executeObjectMainCommand(TreeBase object)
    {
        BaseControl control =  getControlObject(object);
        if(control!=null)
            control.executeMainCommand(this);
        else
            showRequestFailure("ControlsActivity executeMainCommand control null");
    }

    //-------------------- Appels venant des contrôles ------------------------------------------

    public void finishAction(int command, BaseControl control, boolean changedControlsEnabling
                             , boolean processCompute)
    {
        // The enabling is refreshed directly only when no compute is requested.
        if(changedControlsEnabling && !processCompute)
            callUpdateControlsEnabling(true);
        // Command 4 removes the control and falls into 3, a full list rebuild. Command 6 refreshes
        // the action menu and then refreshes the lines like 2. Any other command does nothing
        // beyond the enabling update above.
        switch (command)
        {
            case 4: removeControlClearing(control);
            case 3:
                if(processCompute)
                    processCompute(1, 0);
                else
                    replaceList();
                break;
            case 6:
                invalidateActionMenu();
                // falls through: the lines are refreshed after the menu update
            case 2:
                if(processCompute)
                    processCompute(4, 0);
                else
                    refreshLines();
                break;
        }
    }

    public void finishActionExpanding(BaseControl control, boolean removeControl, boolean checkChangedEnabling
                                      , boolean processCompute, int uidToExpand)
    {
        if(removeControl)
            removeControlClearing(control);
        if(processCompute)
            processCompute(2, uidToExpand);
        else
            replaceListExpanding(uidToExpand);
    }

    public void finishActionInvertingExpansion(int uidToExpand)
    {
        callUpdateControlsEnabling(true);
        replaceListInvertingExpansion(uidToExpand);
        invalidateActionMenu();
    }

    /**
     * The control is stored and marked as shown first, so the rebuild that follows includes it.
     */
    public void finishActionAddingNew(BaseControl control, boolean processCompute, int uidToExpand)
    {
        putNewControl(control);
        // A uidToExpand of zero or less means nothing to expand, so the full rebuild of command 3
        // is used.
        if(uidToExpand<=0)
            finishAction(3, control, false, processCompute);
        else
            finishActionExpanding(control, false, false, processCompute, uidToExpand);
    }

    //-------------------- Initialisation des controles ---------------------------------

    public int[] fillExistings(int type)
    {
        return null;
    }

    @Override
    protected boolean canClickOk()
    {
        // OK is enabled only while the edited data differs from its starting state.
        return isModified();
    }

    protected boolean checkForCancelOnBack()
    { return true; }

    @Override
    protected int getMenuId()
    { return R.menu.help_menu; }

    //---------------------------- Annulation ----------------------------------------------

    @Override
    public void onBackPressed()
    {
        // The confirmation is asked only when back handling is enabled, no command overlay is open
        // and there are changes. Its OK returns through onDialogOk with code 1030.
        if(checkForCancelOnBack() && !hasCommandOverlay())
        {
            if (!isModified())
                super.onBackPressed();
            else
                showConfirm(R.string.cancel_modifs, 1030);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onDialogOk(int code, Object value)
    {
        // Only the cancel confirmation is handled here; other dialog codes are ignored.
        if(code==1030) cancelChanges();
    }

}
