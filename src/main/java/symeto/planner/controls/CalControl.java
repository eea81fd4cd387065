/*
 * Wraps one calendar item as a line in the controls list and lets the user change its value,
 * label, report type or range length through input boxes keyed by menu shortcuts. Each answer
 * reaches onAllCalsOk, which builds a new immutable item from newCalItem, asks the CalActivity to
 * replace oldCalItem with it, then moves oldCalItem forward so the next edit replaces the latest
 * item. A private constructor builds key-only controls with no item, whose ordering comes from
 * BaseCalItem, so compareTo and equals can place real controls against lower or upper bounds of a
 * calendar type.
 */
package symeto.planner.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import symeto.planner.R;
import symeto.planner.central.AllCalsInterface;
import symeto.planner.central.CalActivity;
import symeto.planner.central.ControlsActivity;
import symeto.planner.commands.AnnualCommand;
import symeto.planner.commands.DateCommand;
import symeto.planner.commands.EasterDayCommand;
import symeto.planner.commands.EditNumberCommand;
import symeto.planner.commands.RankedDayCommand;
import symeto.planner.commands.SimpleEditCommand;
import symeto.planner.common.BaseCalItem;
import symeto.planner.common.CalUtil;
import symeto.planner.common.Debug;
import symeto.planner.common.Shared;
import symeto.planner.model.CalendarItem;

/**
 * Contrôle d'un item de calendrier : valeur, libellé et report ou durée
 * Il n'est pas de niveau 1
 */
public class CalControl extends BaseControl implements AllCalsInterface{
    /**
     * The item the activity currently holds, given to finishActionReplacing as the one to remove.
     */
    private CalendarItem oldCalItem; // l'item d'origine
    /** L'item avec les nouvelles valeurs
     *  null pour les clés de tri
     */
    private CalendarItem newCalItem;
    private int calValue; // valeur du calendrier
    private int calType;     // type d'item de calendrier
    /**
     * Filled by fillData from getRange for type 6 and from getReportType for the other types.
     */
    private int extraValue;   // le report ou la durée selon le type

    /**
     * Construit un cal control à partir d'un cal item
     * hors niveau 1
     */
    public CalControl(int uid, CalendarItem calItem) {
        // Not level 1, so canDelete returns true; header 0 is never read because getHeaderId is
        // overridden.
        super(false, uid, 0);
        oldCalItem = calItem;
        // Both start on the same item; the setters derive every new item from newCalItem.
        newCalItem = oldCalItem;
        fillData();
        Debug.trace("CalControl calType %d calValue %d extraValue %d", calType, calValue, extraValue);
    }

    private void fillData(){
        calType = newCalItem.getItemType();
        calValue = newCalItem.getCalValue();
        if (isRange()){
            extraValue = newCalItem.getRange();
        } else extraValue = newCalItem.getReportType();

    }
    public int getCalValue(){
        return calValue;
    }
    private void setNewLabel(String label){
        newCalItem = newCalItem.newItemWithLabel(label);
    }
    /**
     * Each setter stores its field, then rebuilds the item from both current fields, so changing
     * the value keeps the extra value and the reverse.
     */
    private void setNewCalValue(int calValue){
        this.calValue = calValue;
        newCalItem = newCalItem.withNewValues(calValue, extraValue);
    }
    private void setNewExtraValue(int extraValue){
        this.extraValue = extraValue;
        newCalItem = newCalItem.withNewValues(calValue, extraValue);
    }

    private boolean isRange(){
        return calType==6;
    }

    /**
     * @return label du type de calendrier
     */
    @Override
    protected int getHeaderId() {
        return  CalUtil.getCalTypeLabelId(calType);
    }

    /**
     * Texte de l'item de calendrier fourni par CalUtil
     */
    @Override
    protected CharSequence getText(Context context, boolean expanded) {
        return CalUtil.calItemString(calType, calValue, extraValue, newCalItem.label);
    }

    @Override
    public int getMenuId() {
        return R.menu.cal_menu;
    }

    /**
     * Libellé toujours visible, report pour le type 1, durée pour les plages
     */
    @Override
    public void onPrepareActionMenu(ControlsActivity activity, Menu menu) {
        updateItemVisibility(menu, R.id.item_label, true);
        // For type 1 the report choice equal to the current one is hidden: with reportType 1, none
        // and saturday-sunday stay visible and sunday is hidden.
        boolean hasReport = calType == 1;
        updateItemVisibility(menu, R.id.item_report, hasReport);
        if (hasReport) {
            int reportType = newCalItem.getReportType();
            updateItemVisibility(menu, R.id.item_report_none, reportType != 0);
            updateItemVisibility(menu, R.id.item_report_sunday, reportType != 1);
            updateItemVisibility(menu, R.id.item_report_sat_sun, reportType != 2);
        }
        updateItemVisibility(menu, R.id.item_range_days, isRange());
        // Called last so the base adds the modify item and, as canDelete is true here, the delete
        // item.
        super.onPrepareActionMenu(activity, menu);
    }


    /*****************
     * Actions spécifiques au CalItem
     */

    /**
     * switch selon key
     * @param key raccourci de l'item de menu
     */
    @Override
    void executeShortcutAction(ControlsActivity activity, int key) {
        // L, M and R open boxes answered with codes 2, 10 and 13; D sends code 11 and N, S, T send
        // code 12 with report types 0, 1, 2 straight to the activity, with no box.
        switch (key) {
            case 'D' : activity.onCommandOk(11, null, null);
                break;
            case 'L' : SimpleEditCommand.showEditBox(activity, 2, 2, newCalItem.label, R.string.label);
                break;
            case 'M' : updateCount(activity);
                break;
            case 'N' : activity.onCommandOk(12, 0, null);
                break;
            case 'R' : updateDaysCount(activity);
                break;
            case 'S' : activity.onCommandOk(12, 1, null);
                break;
            case 'T' : activity.onCommandOk(12, 2, null);
                break;
        }
    }

    private void updateCount(ControlsActivity activity) {
        // boîte de saisie selon le type de calendrier
        int labelId = CalUtil.getCalTypeLabelId(calType);
        Bundle mapArgument = new Bundle();
        // Existing values are fetched for every type but 6, yet only the annual counter receives
        // them, under the "Key map" key.
        int[] existingValues = calType != 6 ? activity.fillExistings(calType) : null;
        if (existingValues != null) mapArgument.putIntArray("Key map", existingValues);
        switch (calType) {
            case 2:
            case 4:
            case 6:
                // Types 2, 4 and 6 all edit calValue as a date between the bounds 0 and 47481.
                DateCommand.showDateBox(activity, 10, calValue, 0, 47481, labelId, null, false);
                break;
            case 1:
                AnnualCommand.showCounter(activity, 10, calValue, labelId, mapArgument, false);
                break;
            case 5:
                RankedDayCommand.showCounter(activity, 10, calValue, labelId, null, false);
                break;
            case 3:
                EasterDayCommand.showCounter(activity, 10, calValue, labelId, null, false);
                break;
        }
    }


    private void updateDaysCount(ControlsActivity activity) {
        // The range length is bounded from 1 to 99 days and answered with code 13.
        EditNumberCommand.showNumberBox(activity, 13, extraValue, 1, 99, R.string.duration, R.string.days, false);
    }
    /**
     * Applique le résultat de la commande et remplace l'ancien item par le nouveau
     */
    @Override
    public void onAllCalsOk(CalActivity activity, int id, Object data) {
        // Only used for the trace below.
        boolean isNewControl = isNewControl(activity);
        Debug.trace("calControl onAllCalsOk code " +id + " isNewControl", isNewControl);
        switch (id) {
            case 2 : setNewLabel((String)data);
                // A label change passes false as the last argument, while value, report and range
                // changes pass true.
                activity.finishActionReplacing(oldCalItem, newCalItem, false);
                oldCalItem = newCalItem;
                break;
            case 10  : setNewCalValue((int)data);
                activity.finishActionReplacing(oldCalItem, newCalItem, true);
                oldCalItem = newCalItem;
                break;
            case 12  : setNewExtraValue((int)data);
                activity.finishActionReplacing(oldCalItem, newCalItem, true);
                oldCalItem = newCalItem;
                break;
            case 13  :
                // Unboxing a null result would throw here.
                Integer rangeDays = (Integer)data;
                setNewExtraValue(rangeDays);
                activity.finishActionReplacing(oldCalItem, newCalItem, true);
                oldCalItem = newCalItem;
                Debug.trace("CalControl onAllOk rangeDays extraValue",rangeDays.intValue());
                break;
            // Deletion hands over this control and newCalItem, leaving oldCalItem as it was.
            case 11 : activity.finishActionDeleting(this, newCalItem);
                break;

        }
    }

    /****************************************
     * Comparaison par clé puis par libellé
     ***************/
    @Override
    public int compareTo(BaseControl other) {
        // Any other kind of control sorts below a CalControl.
        if (!(other instanceof CalControl)) return 1;
        CalControl otherCal = (CalControl) other;
        // Ordered by compare key first, by label only on a tie, matching equals below.
        int keyDiff = getCompareKey()-otherCal.getCompareKey();
        if (keyDiff != 0) return keyDiff;
        return Shared.compare(getCompareLabel(), otherCal.getCompareLabel());
    }

    @Override
    public boolean equals(Object other){
        if (!(other instanceof CalControl)) return false;
         CalControl otherCal = (CalControl) other;
        if (getCompareKey() != otherCal.getCompareKey()) return false;
        return Shared.equals(getCompareLabel(), otherCal.getCompareLabel());
    }

    /**
     * Construit une clé de tri pour un type de calendrier
     */
    public static CalControl getCalKey(int calType, boolean  isLowerBound) {
        // Key-only control with uid 0 and no item, used as a bound when ordering controls of one
        // calendar type.
        return new CalControl(calType, isLowerBound);
    }


    private CalControl(int calType, boolean isLowerBound) {
        super(false, 0, 0);
        this.calType = calType;
        newCalItem = null;
        // extraValue is reused as a flag: 0 when getCalKey gets isLowerBound true, which
        // getCompareKey turns back into true.
        extraValue = isLowerBound ? 0 : 1;  // valeur utilisée pour la clé de tri
    }

    private int getCompareKey(){
        // Real controls take the key from their item; key-only controls rebuild it from calType
        // and the bound flag.
        if (newCalItem != null) return newCalItem.getCompareKey();

        // For getCalKey(3, true), extraValue is 0 and the key is getCompareKeyForKey(3, true).
        return  BaseCalItem.getCompareKeyForKey(calType, extraValue == 0);
    }

    private String getCompareLabel(){
        // Key-only controls have no label, so they carry null into the comparison.
        if (newCalItem != null) return newCalItem.label;
        else return null;
    }

}
