/*
 * Edits which weekdays are rest days in a calendar. calArray, built from the rest set, holds one
 * item per day 1..7 plus slot 0. The menu lists each day under either add or remove, with the day
 * number as the entry order. executeAction passes command 1 or 2 and that order to
 * actions.onCommandOk. onAllCalsOk handles commands 1 and 2 with the day as retour, updating
 * calArray and the calendar.
 */
package symeto.planner.controls;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.central.AllCalsInterface;
import symeto.planner.central.CalActivity;
import symeto.planner.central.ControlsActivity;
import symeto.planner.common.BaseCalItem;
import symeto.planner.common.CalUtil;
import symeto.planner.common.MyDateFormat;
import symeto.planner.model.CalendarItem;

public class RestWeekDaysControl extends BaseControl implements AllCalsInterface {
  private final CalendarItem[] calArray;
  
  public RestWeekDaysControl(TreeSet<CalendarItem> restSet) {
    super(true, 106, R.string.rest_weekdays);
    calArray = CalUtil.getWeekDaysArray(restSet);
  }
  
  @Override
  protected CharSequence getText(Context ctx, boolean expanded) {
    return CalUtil.getWeekDaysText(calArray);
  }

  @Override
  public void onPrepareActionMenu(ControlsActivity actions, Menu menu) {
    MenuItem add = menu.findItem(R.id.item_add_restay);
    MenuItem remove = menu.findItem(R.id.item_remove_restay);
    Menu addMenu = add.getSubMenu();
    Menu removeMenu = remove.getSubMenu();
    // If either submenu is missing, nothing is rebuilt.
    if (addMenu==null || removeMenu==null) 
      return;
    // Both submenus are cleared and refilled on each preparation. Each day lands in remove when
    // present, otherwise in add.
    addMenu.clear();
    removeMenu.clear();
    for (int i = 1; i < 8; i++) {
      String sNomDay = MyDateFormat.getLongDay(i);
      if (CalUtil.hasWeekDay(calArray, i))
        removeMenu.add(0, R.id.item_remove_sunday, i, sNomDay);
      else
        addMenu.add(0, R.id.item_add_sunday, i, sNomDay);
    }

    // The shortcut tells executeAction whether the day is added or removed
    for (int i = 0; i < addMenu.size(); i++)
      addMenu.getItem(i).setNumericShortcut('A');
    for (int i = 0; i < removeMenu.size(); i++)
      removeMenu.getItem(i).setNumericShortcut('Z');
    // A parent entry is hidden when its submenu is empty. Example: with all seven days rest days,
    // add is hidden.
    add.setVisible(addMenu.hasVisibleItems());
    remove.setVisible(removeMenu.hasVisibleItems());
  }
  
  @Override
  public int getMenuId() {
    return R.menu.cal_restday_menu;
  }
  
  @Override
  public void executeAction(ControlsActivity actions, MenuItem menuItem) {
    int order = menuItem.getOrder();
    char shortcut = menuItem.getNumericShortcut();
    switch (shortcut) {
    case 'A' :
      actions.onCommandOk(1, order, null);
      break;
    case 'Z' :
      actions.onCommandOk(2, order, null);
      break;
    default :
    }
  }

  @Override
  public void onAllCalsOk(CalActivity calActions, int commandId, Object retour) {
    int day;
    switch (commandId) {
    case 1 :
      day = (Integer)retour;
      CalendarItem calItem = BaseCalItem.createWeekDayItem(day);
      // The new item takes the slot of its day number.
      calArray[day] = calItem;
      calActions.finishActionReplacing(null, calItem, true);
      break;
    case 2 :
      day = (Integer)retour;
      CalendarItem removeItem = calArray[day];
      CalendarItem addItem = null;
      // Removing day 1 or 7 while slot 0 is set removes slot 0's item and adds the other end day
      // as its own item. Example: removing day 7 clears slot 0, then creates day 1 and passes it
      // as the replacement.
      if ((day==1 || day==7) && calArray[0]!=null) {
        calActions.simpleRemoveCalItem(calArray[0]);
        calArray[0] = null;
        int otherDay = day==1? 7 : 1;
        addItem = BaseCalItem.createWeekDayItem(otherDay);
        calArray[otherDay] = addItem;
      }
      calActions.finishActionReplacing(removeItem, addItem, true);
      // The slot is cleared only after finishActionReplacing has received the removed item.
      calArray[day] = null;
      break;
    }
  }
}
