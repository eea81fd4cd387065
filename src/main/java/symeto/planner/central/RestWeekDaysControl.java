/*
 * Shows the set of weekly rest days as one expandable line and edits it through add and remove
 * submenus. calArray comes from CalUtil.getWeekDaysArray and is indexed by weekday 1 to 7, with
 * slot 0 holding a weekend item that removing Sunday or Saturday splits. Each menu entry carries
 * its weekday in its order; executeAction sends it as command 1 (add) or 2 (remove), and
 * onAllCalsOk updates calArray and reports the change to the activity.
 */
package symeto.planner.central;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.BaseCalItem;
import symeto.planner.common.CalUtil;
import symeto.planner.common.MyDateFormat;
import symeto.planner.controls.BaseControl;
import symeto.planner.model.CalendarItem;

class RestWeekDaysControl extends BaseControl implements AllCalsInterface
{
 private CalendarItem[] calArray;

  RestWeekDaysControl(TreeSet<CalendarItem> calSet)
  {
   super(true, 106, R.string.rest_weekdays);
   calArray = CalUtil.getWeekDaysArray(calSet);
  }

 @Override
 protected CharSequence getText(Context ctx, boolean expanded)
 {
   return CalUtil.getWeekDaysText(calArray);
 }

 @Override //here item visibility is to be updated
 public void onPrepareActionMenu(ControlsActivity activity, Menu menu)
 {
  MenuItem addMenuItem = menu.findItem(R.id.item_add_restay);
  MenuItem removeMenuItem = menu.findItem(R.id.item_remove_restay);
  Menu addMenu = addMenuItem.getSubMenu();
  Menu removeMenu = removeMenuItem.getSubMenu();
  // The submenus are rebuilt on every prepare, so clearing first keeps entries from piling up.
  addMenu.clear();
  removeMenu.clear();
  // Each day 1 to 7 lands in exactly one submenu: remove when it is already a rest day, add
  // otherwise; all entries share one id and the day number goes into the order.
  for (int i = 1; i < 8; i++)
  {
    String day = MyDateFormat.getLongDay(i);
    if (CalUtil.hasWeekDay(calArray, i))
        removeMenu.add(0, R.id.item_remove_sunday, i, day);
   else
      addMenu.add(0, R.id.item_add_sunday, i, day);
  }
  // A submenu with no entries is hidden, e.g. with all seven days resting the add entry
  // disappears.
  addMenuItem.setVisible(addMenu.hasVisibleItems());
  removeMenuItem.setVisible(removeMenu.hasVisibleItems());
 }

 @Override
 public void executeAction(ControlsActivity activity, MenuItem menuItem)
 {
  int itemValue = menuItem.getOrder();
  switch (menuItem.getItemId())
  {
   case R.id.item_add_sunday:
    activity.onCommandOk(1, itemValue, null);
    break;
   case R.id.item_remove_sunday:
     activity.onCommandOk(2, itemValue, null);
    break;
  }
 }

 @Override
 public void onAllCalsOk(CalActivity activity, int cmdId, Object result)
 {
  switch (cmdId)
  {
   case 1:
     int newValue = (Integer)result;
     CalendarItem newItem = BaseCalItem.createWeekDayItem(newValue);
     // The new item is stored at its weekday index, and null is passed as the old item so the
     // activity only adds.
     calArray[newValue] = newItem;
     activity.finishActionReplacing(null, newItem, true);
     break;
   case 2:
    newValue = (Integer)result;
    int otherDay = 0;
    CalendarItem otherDayItem = null;
    // removing Sunday or Saturday splits a weekend item into the remaining day
    if ( (newValue == 1 || newValue == 7) && (calArray[0] != null))
    {
      activity.simpleRemoveCalItem(calArray[0]);
      calArray[0] = null;
      // Example: removing Sunday (1) while a weekend item exists removes slot 0 and creates a
      // Saturday (7) item.
      otherDay = newValue == 1 ? 7 : 1;
      otherDayItem = BaseCalItem.createWeekDayItem(otherDay);
      calArray[otherDay] = otherDayItem;
     }
    // After a split, the removed day's slot may be null and otherDayItem is the remaining day.
    // Otherwise otherDayItem is null and the day's item is simply removed.
    activity.finishActionReplacing(calArray[newValue], otherDayItem, true);
    // The slot is cleared only after the report, because finishActionReplacing needs the removed
    // item.
    calArray[newValue] = null;
    break;
   }
 }

 @Override
 public int getMenuId() { return R.menu.cal_restday_menu;}
}
