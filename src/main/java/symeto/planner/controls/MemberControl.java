/*
 * Shows the name of the item's group, or "?" when getGroup returns null. Its one action, shortcut
 * 85, clears the item's group flag and finishes with code 4.
 */
package symeto.planner.controls;

import android.content.Context;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.model.BaseItem;
import symeto.planner.model.Item;

public class MemberControl extends BaseControl {
  private final Item curItem;

  public MemberControl(Item ncurItem) {
    super(true, 17, R.string.member_group);
    curItem = ncurItem;
  }

  @Override
  public String getText(Context ctx, boolean expanded) {
    BaseItem grp = curItem.getGroup();
    return grp==null? "?" : grp.getNom();
  }

  @Override
  public boolean isSelectable() {
    // The line can be selected, and so detached, only when the item is its group's last member.
    return curItem.isLastMember();
  }


  @Override
  void executeShortcutAction(ControlsActivity actions, int shortcut) {
    switch (shortcut) {
    case 85 :
      curItem.setHasGroup(false);
      actions.finishAction(4, this, true, true);
      break;
    default :
    }
  }

  @Override
  public int getMenuId() {
    return R.menu.detach_menu;
  }

}
