/*
 * Shows one possible predecessor of the current item. It is either an existing link (isLink true)
 * or a selectable item that can be linked. Shortcut keys set linkType and open a number box for
 * the delay. The box's result returns through onCommandOk. Command 1 changes the delay of an
 * existing link, and command 2 creates the link through addLink. addLink turns the control into a
 * link line: it sets isLink, recomputes the uid from the stored link type, and puts the control
 * back into the activity. linkType must be set before showCounter or addLink read it.
 */
package symeto.planner.controls;

import android.content.Context;
import android.view.Menu;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.commands.EditNumberCommand;
import symeto.planner.common.Cids;
import symeto.planner.common.Debug;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.LinkDesc;
import symeto.planner.model.Selectable;

/**
 * Un selectable prédécesseur
 */

public class LinkSelectableControl extends BaseControl {
  private final Item curItem;
  private final Item predItem;
  private final Selectable predSel;
  /**
   * Link type chosen by the last shortcut, read by getDelayTitle and addLink. It starts at 0,
   * which getDelayTitle handles in its default branch.
   */
  private int linkType;
  /**
   * Chooses menu, title, text, deletability and the delay command code. addLink sets it to true
   * once the link exists.
   */
  private boolean isLink;

  @Override
  public int getMenuId() {
    return isLink? R.menu.mod_del_menu : R.menu.selectables_menu;
  }

  @Override
  public int getActionTitle() {
    return isLink? R.string.link : R.string.sel_for_links;
  }

  public LinkSelectableControl(Item ncurItem, Selectable npredSel) {
    // The uid is computed by a static helper because super must run before any field is set.
    super(false, getUid(ncurItem, npredSel, npredSel.isForLink()), 0);
    curItem = ncurItem;
    predSel = npredSel;
    predItem = npredSel.item;
    isLink = npredSel.isForLink();
  }

  /**
   * For a link, the cid combines the link type stored on the current item with the predecessor
   * uid. Otherwise it is the selectable cid of that uid alone.
   */
  private static int getUid(Item item, Selectable pred, boolean linked) {
    int predUid = pred.getUid();
    return linked? Cids.getLinkCid(item.getPredecessorLinkType(predUid), predUid) : Cids.getSelectableCidForUid(predUid);
  }

  @Override
  boolean canDelete() {
    return isLink;
  }

  @Override
  protected CharSequence getText(Context ctx, boolean expanded) {
    // expanded ignoré
    return isLink? linkText() : ItemUtil.getLimitedName(predItem, 55);
  }

  /**
   * The delay is read from the current item's link to this predecessor, then trailed onto the
   * predecessor name, limited to 55 characters.
   */
  private String linkText() {
    int delay = curItem.getPredecessorDelay(predItem.getUid());
    String sName = predItem.getNom();
    return LinkDesc.getTrailedName(sName, delay, 55);
  }

  @Override
  protected int getLineIconId(boolean expanded) {
    return ItemUtil.getItemTypeIconId(predItem);
  }

  /**
   * Pairs with the maximum of 999 in showCounter. Allowed delays are 0..999 when predSel only
   * takes positive delays, otherwise -999..999.
   */
  private int getMinDelayLink() {
    return predSel.isOnlyPositiveDelay()? 0 : -999;
  }

  @Override
  public void onPrepareActionMenu(ControlsActivity actions, Menu menu) {
    if (isLink) {
      super.onPrepareActionMenu(actions, menu);
    }
    else {
      // For an unlinked selectable, each link-type entry depends on which ends are events and on
      // what predSel allows. Example: a predecessor event and a current task leave only
      // item_link_etod among the type entries.
      updateItemVisibility(menu, R.id.item_wkd_link, true);
      updateItemVisibility(menu, R.id.item_link_delay, true);
      boolean predItemIsEvent = predItem.isEvent();
      boolean curItemIsEvent = curItem.isEvent();
      updateItemVisibility(menu, R.id.item_link_btob, !predItemIsEvent && !curItemIsEvent && predSel.canLinkBB());
      updateItemVisibility(menu, R.id.item_link_dtob, !predItemIsEvent && curItemIsEvent && predSel.canLinkBB());
      updateItemVisibility(menu, R.id.item_link_etob, !predItemIsEvent && !curItemIsEvent && predSel.isNoLimited());
      updateItemVisibility(menu, R.id.item_link_etoe, !predItemIsEvent && !curItemIsEvent && predSel.canLinkEE());
      updateItemVisibility(menu, R.id.item_link_etod, predItemIsEvent && !curItemIsEvent && predSel.isNoLimited());
    }
  }

  private void showCounter(ControlsActivity actions) {
    // An existing link starts the box at its current delay; a new link starts at 0.
    int value = isLink ? curItem.getPredecessorDelay(predItem.getUid()) : 0;
    // 1: edit an existing link delay, 2: delay of a new link
    int cmdCode = isLink ? 1 : 2;
    Debug.trace("LinkSelectableControl showCounter code ( special 2) " + cmdCode + " linkType " + predSel.getVSelType());
    // The command code comes back as commandId in onCommandOk with the entered number.
    EditNumberCommand.showNumberBox(actions, cmdCode, value, getMinDelayLink(), 999, getDelayTitle(), R.string.worked_days, !isLink);
  }

  private int getDelayTitle() {
    // The title follows linkType and which ends are events. Example: linkType 2 with an event
    // predecessor gives delay_dtoe, and linkType 0 with two tasks gives delay_btoe.
    switch (linkType) {
      case 1 : return curItem.isEvent()? R.string.delay_dtob : R.string.delay_btob;
      case 2 : return predItem.isEvent()? R.string.delay_dtoe : R.string.delay_etoe;
      case 3 : return predItem.isEvent()? R.string.delay_etod : R.string.delay_etob;
      default :
        if (curItem.isEvent())
          return predItem.isEvent()? R.string.delay_dtod : R.string.delay_dtoe;
        return predItem.isEvent()? R.string.delay_btod : R.string.delay_btoe;
    }
  }

  @Override
  public void executeShortcutAction(ControlsActivity actions, int key) {
    // Keys 66, 69 and 90 pick types 1, 2 and 3, and 85 picks predSel's default type; all four then
    // open the delay box. Key 83 adds a default-type link at delay 0 with no box. Key 68 removes
    // the link and key 77 edits the delay.
    switch (key) {
      case 66 :
        setTypeAndShow(actions, 1);
        break;
      case 69 :
        setTypeAndShow(actions, 2);
        break;
      case 90 :
        setTypeAndShow(actions, 3);
        break;
      case 85 :
        setTypeAndShow(actions, predSel.getDefaultLinkType());
        break;
      case 83 :
        linkType = predSel.getDefaultLinkType();
        addLink(actions, 0, true);
        break;
      case 68 :
        curItem.deletePredecesseur(predItem.getUid());
        actions.finishAction(4, this, true, true);
        break;
      case 77 :
        showCounter(actions);
        break;
      default:
        break;
    }
  }

  private void setTypeAndShow(ControlsActivity actions, int linkType) {
    this.linkType = linkType;
    showCounter(actions);
  }

  @Override
  public void executeMainCommand(ControlsActivity actions) {
    // A link opens its delay for editing; a selectable starts a link of the default type.
    executeShortcutAction(actions, isLink? 77 : 85);
  }

  /**
   * Order matters here. The model gets the predecessor first, and isLink is set before getUid so
   * the link cid is produced. The control then takes the new uid before being put back and
   * finished with the links group cid.
   */
  private void addLink(ControlsActivity actions, int delay, boolean addNext) {
    curItem.addPredecessor(predItem.getUid(), linkType, delay);
    int linksCid = Cids.getLinksCid(linkType);
    isLink = true;
    int newUid = getUid(curItem, predSel, true);
    setNewUid(newUid);
    actions.putControl(this, false);
    Debug.trace("LinkSelectableControl addLink linkType %d delai %d newUid %d", linkType, delay, newUid);
    actions.finishActionExpanding(this, false, addNext, true, linksCid);
  }

  @Override
  public void onCommandOk(final ControlsActivity actions, int commandId, Object retour) {
    switch(commandId) {
    case 1 :
      // commandId is the cmdCode chosen in showCounter, and retour is the Integer entered in the
      // box.
      curItem.modifyPredecessorDelay(predItem.getUid(), (Integer)retour);
      actions.finishAction(2, this, false, true);
      break;
    case 2 :
      addLink(actions, (Integer)retour, false);
      break;
    default :
      super.onCommandOk(actions, commandId, retour);
      break;
    }
  }
}
