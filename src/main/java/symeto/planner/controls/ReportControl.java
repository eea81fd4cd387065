/*
 * Line for the report type of new calendars, kept in preferences as 0, 1 or 2. The menu hides the
 * entry that matches the current value. Shortcuts 78, 83 and 84 store 0, 1 and 2 and finish with
 * code 2.
 */
package symeto.planner.controls;

import android.content.Context;
import android.view.Menu;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.common.CalUtil;
import symeto.planner.common.Preferences;

public class ReportControl extends BaseControl {
  public ReportControl() {
    super(true, 107, R.string.new_annual_days_report);
  }

  @Override
  public void onPrepareActionMenu(ControlsActivity actions, Menu menu) {
    int newCalsReportType = Preferences.getPrefs(actions).getNewCalsReportType();
    updateItemVisibility(menu, R.id.item_report_none, newCalsReportType!=0);
    updateItemVisibility(menu, R.id.item_report_sunday, newCalsReportType!=1);
    updateItemVisibility(menu, R.id.item_report_sat_sun, newCalsReportType!=2);
  }

  @Override
  void executeShortcutAction(ControlsActivity actions, int key) {
    switch (key) {
    case 78 :
      updateReport(actions, 0);
      break;
    case 83 :
      updateReport(actions, 1);
      break;
    case 84 :
      updateReport(actions, 2);
      break;
    default :
      break;
    }
  }
  
  /**
   * getText reads the preference on each call, so no field needs updating here.
   */
  private void updateReport(ControlsActivity actions, int newReport) {
    Preferences.getPrefs(actions).setNewCalsReportType(newReport);
    actions.finishAction(2, this, true, false);
  }

  @Override
  protected CharSequence getText(Context ctx, boolean expanded) {
    return CalUtil.getReportMenuText(Preferences.getPrefs(ctx).getNewCalsReportType());
  }

  @Override
  public int getActionTitle() {
    return R.string.report;
  }

  @Override
  public int getMenuId() {
    return R.menu.cal_report_menu;
  }

}
