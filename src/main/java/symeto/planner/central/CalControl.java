/*
 * Shows one calendar item as a single-line control, edits it through dialogs and reports each
 * change to the calendar activity. It caches the item's type, value and an extra value, builds the
 * action menu from them and starts a dialog for each menu action; the dialog's command id and
 * result come back through onAllCalsOk, which derives a replacement item and passes the old and
 * new items to the activity. A private second constructor builds item-less key controls whose
 * ordering and equality come from type and new-item flag alone.
 */
package symeto.planner.central;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import symeto.planner.R;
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
import symeto.planner.controls.BaseControl;
import symeto.planner.model.CalendarItem;

//--------------CalControl-----------------------------------
//----------single line controls for calendarItems-----------
public class CalControl extends BaseControl implements AllCalsInterface
{
  /**
   * Type 6 is treated as a range (isRange) and type 1 as the only type with report options.
   */
  private int calType;
  private int calValue;
  /**
   * Holds the range length in days for type 6 and the report type otherwise; in key-only controls
   * 0 marks a new item and 1 an existing one.
   */
  private int extraValue;
  /**
   * The item last handed to the activity; each replace passes it as the old item and then sets it
   * to newCalItem.
   */
  private CalendarItem oldCalItem;
  private CalendarItem newCalItem;

CalControl(int aType, CalendarItem calItem)
 {
   super(false, aType, 0);
   oldCalItem = calItem;
   // Both start as the same item, so an edit before any change replaces the item this control was
   // built from.
   newCalItem = oldCalItem;
   fillData();
   Debug.trace("CalControl calType %d calValue %d extraValue %d", calType, calValue, extraValue);
 }
 private void fillData()
 {
   calType = newCalItem.getItemType();
   calValue = newCalItem.getCalValue();
   if (isRange()) extraValue = newCalItem.getRange();
      else extraValue = newCalItem.getReportType();
 }
 int getCalValue() {return calValue; }

 private void setNewLabel(String label)
 {
   newCalItem = newCalItem.newItemWithLabel(label);
 }

 private void setNewCalValue(int newValue)
 {
   calValue = newValue;
   // withNewValues always takes both cached fields, so changing the value keeps the extra value
   // and the reverse.
   newCalItem = newCalItem.withNewValues(calValue, extraValue);
 }
 private void setNewExtraValue(int newValue)
 {
   extraValue = newValue;
   newCalItem = newCalItem.withNewValues(calValue, extraValue);
 }

 private boolean isRange(){ return calType == 6; }

 @Override
 protected int getHeaderId(){ return CalUtil.getCalTypeLabelId(calType); }

 @Override
 protected CharSequence getText(Context ctx, boolean checked)
 {
    return CalUtil.calItemString(calType, calValue, extraValue, newCalItem.label);
 }
 @Override
 //here item visibility is rather to be updated
 public void onPrepareActionMenu(ControlsActivity activity, Menu menu)
 {
  updateItemVisibility(menu, R.id.item_label, true);
  // Each report option is hidden when it is already the current one, e.g. report type 1 hides the
  // Sunday option and shows the none and Saturday-Sunday options.
  boolean hasReport = calType == 1;
  updateItemVisibility(menu, R.id.item_report, hasReport);
  if (hasReport)
  {
   int reportType = newCalItem.getReportType();
   updateItemVisibility(menu, R.id.item_report_none, reportType != 0);
   updateItemVisibility(menu, R.id.item_report_sunday, reportType != 1);
   updateItemVisibility(menu, R.id.item_report_sat_sun, reportType != 2);
  }

  updateItemVisibility(menu, R.id.item_range_days, isRange());
  super.onPrepareActionMenu(activity, menu);
 }

 @Override
 public void executeAction(ControlsActivity activity, int itemId)
 {
  switch(itemId)
  {
   case R.id.item_delete:
    // The command ids sent here (11 delete, 12 report, 10 value, 13 range days, 2 label) match the
    // cases handled in onAllCalsOk.
    activity.onCommandOk(11, null, null);
    break;
   case R.id.item_label:
    // The edited label is expected back as a String under command id 2.
    SimpleEditCommand.showEditBox(activity, 2, 2, newCalItem.label, R.string.label);
    break;
   case R.id.item_modify_count:
    updateCount(activity);
    break;
   case R.id.item_report_none:
     activity.onCommandOk(12, 0, null);
     break;
   case R.id.item_report_sunday:
     activity.onCommandOk(12, 1, null);
     break;
   case R.id.item_report_sat_sun:
     activity.onCommandOk(12, 2, null);
     break;
   case R.id.item_range_days:
    updateDaysCount(activity);
    break;
 }
}

 private void updateCount(ControlsActivity activity)
 {
   int titleId = CalUtil.getCalTypeLabelId(calType);
   Bundle retParms = new Bundle();
   int[] existings = null;
   // Range items skip the existing-values lookup; the bundle built here is passed only to the
   // annual counter, the other dialogs get null.
   if (calType != 6)
      existings = activity.fillExistings(calType);
   if (existings != null) retParms.putIntArray("Key map", existings);
   switch (calType)
   {
    case 1:
     AnnualCommand.showCounter(activity, 10, calValue, titleId, retParms, false);
     break;
    case 3:
     EasterDayCommand.showCounter(activity, 10, calValue, titleId, null,false);
     break;
    case 2:
    case 4:
    case 6:
     // Types 2, 4 and 6 all edit their value through the same date box, bounded by 0 and 47481.
     DateCommand.showDateBox(activity, 10, calValue, 0, 47481, titleId,
              null, false);
     break;
    case 5:
     RankedDayCommand.showCounter(activity, 10, calValue, titleId, null,false);
     break;
   }
 }

 private void updateDaysCount(ControlsActivity activity)
 {
  // The day count is limited to 1 to 99 and comes back under command id 13.
  EditNumberCommand.showNumberBox(activity, 13, extraValue,
                                       1, 99,
                                       R.string.duration, R.string.days, false);
 }

 @Override
 public void onAllCalsOk(CalActivity activity, int cmdId, Object result)
 {
    Debug.trace("calControl onAllCalsOk code " + cmdId + " isNewControl",
       isNewControl(activity));
   switch (cmdId)
    {
     case 11:
       activity.finishActionDeleting(this, newCalItem);
       break;
     case 10:
       // The result must be a non-null Integer here, as in cases 12 and 13, or the unboxing cast
       // throws.
       int newValue = (Integer)result;
       setNewCalValue(newValue);
       activity.finishActionReplacing(oldCalItem, newCalItem, true);
       // Keeps oldCalItem in step so a later edit replaces this version rather than the item the
       // control started with.
       oldCalItem = newCalItem;
       break;
     case 12:
        newValue = (Integer)result;
        setNewExtraValue(newValue);
        activity.finishActionReplacing(oldCalItem, newCalItem, true);
        oldCalItem = newCalItem;
        break;
     case 13:
        newValue = (Integer)result;
        setNewExtraValue(newValue);
        activity.finishActionReplacing(oldCalItem, newCalItem, true);
        oldCalItem = newCalItem;
        Debug.trace("CalControl onAllOk rangeDays extraValue", newValue);
        break;
     case 2:
        String newLabel = (String)result;
        setNewLabel(newLabel);
        // Unlike the value edits, a label change passes false as the third argument.
        activity.finishActionReplacing(oldCalItem, newCalItem, false);
        oldCalItem = newCalItem;
        break;
    }
 }

 @Override
 public int compareTo(BaseControl oc)
 {
   // Any other kind of control compares as smaller, so calendar controls sort after them.
   if (!(oc instanceof CalControl)) return 1;
   CalControl comparedItem = (CalControl)oc;
   // Orders first by the item's compare key, then by label; key-only controls have a null label.
   int comp = getCompareKey() - comparedItem.getCompareKey();
   if (comp != 0) return comp;
   return Shared.compare(getCompareLabel(), comparedItem.getCompareLabel());
 }

 @Override
 public boolean equals(Object oc)
 {
   if (!(oc instanceof CalControl)) return false;
   CalControl comparedItem = (CalControl)oc;
   if (getCompareKey() != comparedItem.getCompareKey()) return false;
   return Shared.equals(getCompareLabel(), comparedItem.getCompareLabel());
 }


  static CalControl getCalKey(int aType, boolean newItem)
  {
   return new CalControl(aType, newItem);
  }

  private CalControl(int aType, boolean newItem)
  {
   super(false, 0, 0);
   calType = aType;
   newCalItem = null;
   extraValue = (newItem ? 0 : 1);
  }

  private int getCompareKey()
  {
   // Key-only controls have no item, so the key comes from the type and whether extraValue marks a
   // new item.
   return (newCalItem != null ? newCalItem.getCompareKey() : BaseCalItem.getCompareKeyForKey(calType, extraValue == 0));
  }

  private String getCompareLabel()
  {
   return (newCalItem != null ? newCalItem.label : null);
  }

 @Override
 public int getMenuId() { return R.menu.cal_menu;}

}
