/*
 * Base for level-1 lines that show a subclass-chosen string resource and whose menu, invert_menu,
 * flips a two-state setting. Subclasses supply the text id and how the invert entry is drawn. The
 * main command does nothing, so changes only go through shortcut actions. TypeControl flips the
 * current item between essential and ancillary.
 */
package symeto.planner.controls;

import android.content.Context;
import android.view.Menu;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.common.Preferences;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;

public abstract class MiscInvertControl extends BaseControl {
  protected Preferences prefs;
  /**
   * String id returned as the action title; it is separate from the name id passed to the base.
   */
  private final int actionTitleId;
  
  @Override
  public int getActionTitle() {
    return actionTitleId;
  }

  MiscInvertControl(Context ctx, int cid, int nameId, int actionTitleId)
  {
    super(true, cid, nameId);
    this.prefs = Preferences.getPrefs(ctx);
    this.actionTitleId = actionTitleId;
  }

  @Override
  protected CharSequence getText(Context ctx, boolean expanded) {
    return ctx.getString(getTextId());
  }

  abstract int getTextId();
  abstract void updateInvertItem(Menu menu);

  @Override
  public void onPrepareActionMenu(ControlsActivity actions, Menu menu) {
    updateInvertItem(menu);
  }

  @Override
  public void executeMainCommand(ControlsActivity actions) {
  }
  
  @Override
  public int getMenuId() {
    return R.menu.invert_menu;
  }

  public static class TypeControl extends MiscInvertControl {
    private final Item curItem;

    public TypeControl(Context ctx, Item curItem) {
      super(ctx, 6, R.string.type, R.string.type);
      this.curItem = curItem;
    }

    @Override
    public boolean isSelectable() {
      return canChangeType();
    }
    
    private boolean isGroupWithMembers() {
      return curItem.isGroupe() && ((Groupe)curItem).hasMembers();
    }
    
    /**
     * A group with members or a group member can't change type. An essential item also needs valid
     * successors and no essential successor. An ancillary item needs no ancillary predecessor.
     */
    private boolean canChangeType() {
      return (!isGroupWithMembers()) && (!curItem.hasGroup()) && (curItem.isEssential()? curItem.areSuccsValid() && !curItem.hasEssentialSuccessor() : ! curItem.hasAncilaryPredecessor());
    }

    @Override
    int getTextId() {
      return getEssCritId();
    }
    
    private int getEssCritId() {
      boolean est = curItem.isEssential();
      boolean critical = est && curItem.isTache() && curItem.isCritical();
      // ess_crit only for an essential task that is also critical. Other essential items show
      // essential, the rest ancillary.
      return est? critical? R.string.ess_crit : R.string.essential : R.string.ancillary;
    }

    @Override
    void updateInvertItem(Menu menu) {
      updateInvertItem(menu, curItem.isEssential(), 0, 0, R.string.ancillary, R.string.essential);
    }

    @Override
    void executeShortcutAction(ControlsActivity actions, int key) {
      // Every key flips the flag, since the key is not checked, and the action finishes with code
      // 3.
      curItem.setEssentiel(!curItem.isEssential());
      actions.finishAction(3, this, true, true);
    }
  }
}
