/*
 * Abstract screen that edits a sorted set of calendar items, where each item is shown as one
 * CalControl grouped under a title per calendar type. Subclasses supply the data, the reset
 * options and the recompute step. startActivity loads the data and builds the controls, and
 * populateTree then lists them by type. Adding an item is a two-dialog chain through
 * processCommandOk. The first dialog picks a date or value, the second picks a label or a day
 * count, and addNewCalControl then creates the item. Every add, replace or delete updates both
 * currentCalData and sortedCalControls, then calls startCompute.
 */
package symeto.planner.central;

import android.os.Bundle;
import android.view.MenuItem;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.TreeBase;
import symeto.planner.adapters.TreeBaseTitle;
import symeto.planner.commands.AnnualCommand;
import symeto.planner.commands.DateCommand;
import symeto.planner.commands.EasterDayCommand;
import symeto.planner.commands.EditNumberCommand;
import symeto.planner.commands.RankedDayCommand;
import symeto.planner.commands.SimpleEditCommand;
import symeto.planner.common.BaseCalItem;
import symeto.planner.common.CalUtil;
import symeto.planner.common.Cids;
import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.Preferences;
import symeto.planner.controls.BaseControl;
import symeto.planner.controls.CalControl;
import symeto.planner.controls.RestWeekDaysControl;
import symeto.planner.model.CalendarItem;

public abstract class CalActivity extends ControlsActivity {

    /**
     * Live set of calendar items this screen edits. Add, replace and delete all change it
     * directly.
     */
    private TreeSet<CalendarItem> currentCalData;
    /**
     * CalControls sorted for grouping by type. It is rebuilt from the control map by
     * resortControls and never updated incrementally.
     */
    private TreeSet<CalControl> sortedCalControls;
    /**
     * Uid counter for CalControls. It starts at 10000, the low end of the range resortControls
     * reads back.
     */
    private int nextUId = 10000;

    /**
     * sortedCalControls must exist before fillControls runs, because fillControls ends in
     * resortControls, which clears it.
     */
    @Override
    protected void startActivity(Bundle savedInstanceState) {
        currentCalData = getCurrentCalData(); // abstract
        sortedCalControls = new TreeSet<>();
        fillControls();
        super.startActivity(savedInstanceState);
    }

    /**
     * A node that implements AllCalsInterface gets the result together with this activity. Any
     * other node is handed to the superclass handler.
     */
    @Override
    protected void onObjectCommandOk(TreeBase node, int code, Object data) {
        // just relay for cals
        if (node instanceof AllCalsInterface) {
            ((AllCalsInterface) node).onAllCalsOk(this, code, data);
        } else { // repercuter jusqu'a proprietaire non affecte
            super.onObjectCommandOk(node, code, data);
        }
    }

    /**
     * Removes a calendar item from the current data.
     *
     * @param calItem: calitem to remove
     */
    public void simpleRemoveCalItem(CalendarItem calItem) {
        // A null item is ignored, so callers can pass an absent initial item.
        if (calItem != null) {
            currentCalData.remove(calItem);
        }
    }

    /**
     * Called after an edition
     *
     * @param initialItem initial value replaced
     * @param newItem     new value to replace control and data
     */
    public void finishActionReplacing(CalendarItem initialItem, CalendarItem newItem, boolean calChanged) {
        // The old item is removed before the new one is added, so a replacement never leaves both
        // in the set.
        simpleRemoveCalItem(initialItem);
        if (newItem != null) {
            currentCalData.add(newItem);
        }
        resortControls();
        startCompute(1, 0);
    }

    /**
     * Removes a control and its item, then recomputes
     *
     * @param purgedCalControl cal control removed and to be cleared
     * @param initialItem      corresponding initial item
     */
    public void finishActionDeleting(CalControl purgedCalControl, CalendarItem initialItem) {
        // The control is cleared first. The shared replace path then drops the item, rebuilds the
        // sorted view and recomputes with code 1.
        removeControlClearing(purgedCalControl);
        finishActionReplacing(initialItem, null, true);
    }

    /**
     * Called after new edition
     *
     * @param newCalControl The new control added which has already its calItem
     */
    void finishActionAddingNew(CalControl newCalControl, CalendarItem newItem, int calTypeCid) {
        // The control is registered before resortControls runs, so the new item already appears in
        // its type group. The recompute uses code 2 with the type's cid.
        putNewControl(newCalControl);
        if (newItem != null) {
            currentCalData.add(newItem);
        }
        resortControls();
        startCompute(2, calTypeCid);
    }

    /**
     * Called at creation to set items displayed
     */
    protected void fillControls() {
        // The control map is emptied so that a refill does not keep stale controls.
        clearMapControls();  // reset map of controls

        // calData from calActivity children
        TreeSet<CalendarItem> calData = currentCalData = getCurrentCalData();
        // One rest-week-days control goes in first, over the whole data set, ahead of the per-item
        // CalControls.
        putControl(new RestWeekDaysControl(calData), false);

        for (CalendarItem calItem : calData) {
            CalControl calControl = new CalControl(nextUid(), calItem);
            putControl(calControl, false);
        }

        resortControls();
    }

    private int nextUid() {
        return nextUId++;
    }

    private void resortControls() {
        // Only CalControl instances whose uids lie between 10000 and 19999 are kept, which is the
        // range nextUid hands out.
        sortedCalControls.clear();
        for (BaseControl control : sortedValuesSet(10000, 19999)) {
            if (control instanceof CalControl)
                sortedCalControls.add((CalControl) control);
        }
    }

    /**
     * Called after a cal change to rebuild totally the list
     */
    @Override
    protected void populateTree() {
        // Entry 106 is listed first, then one group per type in BaseCalItem.calOrder. Type 0 is
        // skipped.
        addToList(106);
        for (int calType : BaseCalItem.calOrder)
            if (calType != 0) {
                populateForCalType(calType);
            }
    }

    private SortedSet<CalControl> getCalSubset(int calType) {
        // The two keys from getCalKey bound one type. TreeSet.subSet includes firstCal and
        // excludes lastCal, and the returned view is backed by sortedCalControls.
        CalControl firstCal = CalControl.getCalKey(calType, true);
        CalControl lastCal = CalControl.getCalKey(calType, false);
        return sortedCalControls.subSet(firstCal, lastCal);
    }

    private void populateForCalType(int calType) {
        Set<CalControl> calSubset = getCalSubset(calType);
        // Empty types produce neither a title nor any rows. For example, a type with three
        // controls gives a title showing "3", followed by those three controls.
        if (calSubset.size() > 0) {
            int cid = Cids.getCalTypeCid(calType);
            // first a title with type and number of items
            TreeBaseTitle calTypeTitle = new TreeBaseTitle(cid, 0, CalUtil.getCalPluralTitleId(calType),
                    Integer.toString(calSubset.size()));
            addObject(calTypeTitle);
            // then all items of this type
            for (BaseControl calControl : calSubset)
                addObject(calControl);
        }
    }

    private int getDefaultReportType() {
        Preferences pref = Preferences.getPrefs(this);
        return pref.getNewCalsReportType();
    }

    /**
     * Starting value for dated types: one more than LocalCalendar.getDateNow.
     */
    private int getDefaultDate() {
        return LocalCalendar.getDateNow() + 1;
    }

    private void addCalItem(int calType, int firstDateValue) {

        Bundle calExtra = new Bundle(); // avec les valeurs num
        // The type travels in the extras so processCommandOk can recover it when the dialog
        // returns.
        calExtra.putInt("Key exytra type", calType);

        int labelId = CalUtil.getCalTypeLabelId(calType);
        int[] existingValues = null;
        // Type 6 sends no list of existing values. Every other type sends the values its current
        // controls already use.
        if (calType != 6) {
            existingValues = fillExistings(calType); // values already used by this type
        }
        if (existingValues != null) {
            calExtra.putIntArray("Key map", existingValues);
        }

        // Types 1, 3 and 5 each open their own counter dialog. Every other type opens a date box.
        // All of them answer with request code 301.
        switch (calType) {
            case 1:
                AnnualCommand.showCounter(this, 301, firstDateValue, labelId, calExtra, true);
                break;
            case 3:
                EasterDayCommand.showCounter(this, 301, firstDateValue, labelId, calExtra, true);
                break;
            case 5:
                RankedDayCommand.showCounter(this, 301, firstDateValue, labelId, calExtra, true);
                break;
            default:
                DateCommand.showDateBox(this, 301, firstDateValue, 0,
                        47481, labelId, calExtra, true);
                break;
        }
    }


    /**
     * The array follows the sort order of the type's subset. A type with no controls gives an
     * empty array, not null.
     */
    @Override
    public int[] fillExistings(int calType) {
        Set<CalControl> calSubset = getCalSubset(calType);
        int[] existings = new int[calSubset.size()];
        int index = 0;
        for (CalControl calControl : calSubset) {
            existings[index] = calControl.getCalValue();
            index++;
        }
        return existings;
    }

    protected abstract TreeSet<CalendarItem> getCurrentCalData();

    @Override
    protected void processCommandOk(int requestCode, Object okResult, Bundle bundle) {
        int date, calType;

        switch (requestCode) {
            // First step: okResult is the chosen date or value. A fresh extras bundle carries both
            // the type and that value into the second dialog.
            case 301:
                date = (Integer) okResult;
                calType = bundle.getInt("Key exytra type");
                Bundle calExtra = new Bundle(); // avec les valeurs num
                calExtra.putInt("Key exytra type", calType);
                calExtra.putInt("Key extra", date);
                if (calType == 6) { // reports for rest items
                    // Type 6 asks for a number using 5, 1 and 99 with the range and days labels.
                    // The answer returns as 302.
                    EditNumberCommand.showNumberBox(this, 302, 5,
                            1, 99, R.string.range, R.string.days, calExtra, true);
                } else {
                    // Every other type asks for a text label, answering as 303.
                    SimpleEditCommand.showEditBox(this, 303, 2, null,
                            R.string.label, null, calExtra, true);
                }
                break;
            case 302:
                // The number becomes the report type and the label stays null.
                addNewCalControl(bundle, null, (Integer) okResult);
                break;
            case 303:
                // The text becomes the label and the report type starts at 0.
                addNewCalControl(bundle, (String) okResult, 0);
                break;
        }
    }

    private void addNewCalControl(Bundle bundle, String label, int reportType) {
        int calType = bundle.getInt("Key exytra type");
        int date = bundle.getInt("Key extra");
        // For type 1, the report type from the dialog is replaced by the user preference for new
        // calendars.
        if (calType == 1) {
            reportType = getDefaultReportType();
        }
        CalendarItem newCalItem = CalendarItem.fromValues(calType, date, reportType, label);
        // If fromValues rejects the values and returns null, nothing is added and a failure is
        // shown instead.
        if (newCalItem != null) {
            CalControl newCalControl = new CalControl(nextUid(), newCalItem);
            int calTypeCid = Cids.getCalTypeCid(calType);
            Debug.trace("CalActivity addNewControl caltype %d firstDate %d uid %d expanUid %d",
                    calType, date, newCalControl.getUid(), calTypeCid);
            finishActionAddingNew(newCalControl, newCalItem, calTypeCid);
        } else {
            showRequestFailure("CalActivity addNewControl");
        }
    }

    //////////////////////////////// gestion menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees the item first. The numeric shortcut then selects the action here,
        // and true is returned whatever the key.
        super.onOptionsItemSelected(item);

        char key = item.getNumericShortcut();
        clearSelection(false);
        switch (key) {
            case 'F':
                // F, U, G and O reset the items with the option strings "FR", "US", "GB" or
                // "other", which the subclass interprets.
                execResetCalItems("FR");
                break;
            case 'U':
                execResetCalItems("US");
                break;
            case 'G':
                execResetCalItems("GB");
                break;
            case 'O':
                execResetCalItems("other");
                break;
            case 'J':
                // Types 1, 3 and 5 start from fixed values. Types 6, 4 and 2 start from
                // getDefaultDate.
                addCalItem(1, 180);
                break;
            case 'L':
                addCalItem(3, 50);
                break;
            case 'N':
                addCalItem(6, getDefaultDate());
                break;
            case 'K':
                addCalItem(5, 210);
                break;
            case 'M':
                addCalItem(4, getDefaultDate());
                break;
            case 'X':
                addCalItem(2, getDefaultDate());
                break;
        }

        return true;
    }

    protected abstract void execResetCalItems(String option);

    protected abstract void startCompute(int computeCode, int param);

    @Override
    protected int getBtnOkDescriptor() {
        return R.string.ok;
    }

    @Override
    protected int getBtnOkImage() {
        return R.drawable.ok_selector;
    }

}
