/*
 * Edits one project item, found by the "Uid" intent extra, by building a set of controls for it
 * and showing them as tree rows. A clone of the item is taken at start and kept across recreation.
 * It is used to detect changes and, on cancel, is put back into the project followed by a
 * recompute. Link-selectable controls in uids 3000 to 3998 are kept in step with the item's
 * selectables whenever the list is rebuilt. The result intent always carries the item's uid, so
 * the caller can tell which item was edited.
 */
package symeto.planner.central;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.TreeBaseTitle;
import symeto.planner.adapters.TreeSimpleText;
import symeto.planner.common.Cids;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.controls.BaseControl;
import symeto.planner.controls.DateControl;
import symeto.planner.controls.LinkSelectableControl;
import symeto.planner.controls.MemberControl;
import symeto.planner.controls.MiscInvertControl;
import symeto.planner.controls.SingleEditControl;
import symeto.planner.model.BaseItem;
import symeto.planner.model.Evenement;
import symeto.planner.model.Groupe;
import symeto.planner.model.IntStringPair;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.LinkDesc;
import symeto.planner.model.Projet;
import symeto.planner.model.Selectable;
import symeto.planner.model.Tache;
import symeto.planner.root.Global;

public class ItemActivity extends ControlsActivity
{
    @Override protected int getMenuId() { return R.menu.item_tree_menu; }

    private Item curItem;
    private Item oldItem;
    private CommonControls commonControls;

    @Override protected String getActionBarTitle()
    {
        return curItem==null ? null : getString(N.getItemTitleId(curItem.getItemType()));
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // The uid defaults to -1 when the extra is missing.
        int uid = getIntent().getIntExtra("Uid", -1);
        curItem = Projet.getItemByUid(uid);
        // On failure the activity finishes with RESULT_CANCELED and startActivity is never
        // reached; curItem may then be null, which is why the title, isModified and menu code test
        // for it.
        if(!Global.checkProjetItem()||curItem==null)
        {
            showRequestFailure("ItemActivity onCreate item null");
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            commonControls = new CommonControls(this, curItem, 0);
            // The snapshot is cloned only on a fresh start. After recreation the earlier snapshot
            // is reused, so changes made before recreation still count as changes.
            if (savedState == null)
                oldItem = curItem.cloneItem();
            else
                oldItem = savedState.containsKey("OldItem")
                        ? (Item) savedState.getSerializable("OldItem")
                        : null;
            fillControlsMap();
            Debug.trace("ItemActivity onCreate nom "+curItem.getNom());
            startActivity(savedState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if(curItem!=null)
            savedState.putInt("Uid", curItem.getUid());
        if(oldItem!=null)
            savedState.putSerializable("OldItem", oldItem);
    }

    @Override
    public void finishAction(int command, BaseControl control, boolean changedControlsEnabling
                             , boolean processCompute)
    {
        // Command 4 is handled here and turned into 3. The selectables are then recomputed before
        // the base rebuild, and the base never removes the control a second time.
        if(command==4)
        {
            removeControlClearing(control);
            command = 3;
        }
        if(command==3)
            updateSelectables();
        super.finishAction(command, control, changedControlsEnabling, processCompute);
    }

    @Override
    public void finishActionExpanding(BaseControl control, boolean removeControl, boolean checkChangedEnabling
            , boolean processCompute, int uidToExpand)
    {
        if(removeControl)
            removeControlClearing(control);
        updateSelectables();
        // Removal has already been done above, so false is passed to keep the base from removing
        // the control again.
        super.finishActionExpanding(control, false, checkChangedEnabling, processCompute, uidToExpand);
    }

    @Override
    protected boolean isModified()
    {
        // Tasks and events are compared with their own isClone. Every item that is not a task is
        // treated as an Evenement.
        if(curItem==null)
            return false;
        else if(curItem.isTache())
            return !curItem.isClone((Tache) oldItem);
        else
            return !((Evenement) curItem).isClone((Evenement) oldItem);
    }

    @Override
    protected void okClicked()
    {
        setResultData(RESULT_OK);
        finish();
    }

    private void setResultData(int codeResult)
    {
        Intent intent = new Intent();
        intent.putExtra("Uid", curItem.getUid());
        setResult(codeResult, intent);
    }

    @Override protected void cancelChanges()
    {
        setResultData(RESULT_CANCELED);
        // With changes, the snapshot replaces the edited item in the project and a compute is
        // started instead of finishing here. Without changes the activity finishes at once. Either
        // way the result is RESULT_CANCELED with the uid.
        if(isModified())
        {
            Projet.replaceItem(oldItem);
            processCompute(5, 0);
        }
        else
            finish();
    }

    //-------------------- Initialisation des controles ---------------------------------

    private void fillControlsMap()
    {
        // The current item names of the project are given to the name control.
        ArrayList<String> itemNames = new ArrayList<>(Projet.getItemNames());
        // Every control is stored without being marked as shown; which rows appear is decided by
        // populateTree.
        putControl(new SingleEditControl.NameControl(1, R.string.name, curItem, itemNames), false);
        putControl(new MiscInvertControl.TypeControl(this, curItem), false);
        if(curItem.hasGroup())
            putMemberControl();
        putControl(new DateControl(curItem, true), false);
        if(!curItem.isEvent())
            putControl(new DateControl(curItem, false), false);
        commonControls.putCommonControls();
        // One link control per link of the item. A link whose predecessor has no selectable is
        // logged and skipped.
        for(LinkDesc linkDesc : curItem.getLinksSet())
        {
            Selectable sel = Selectable.getSelectableForLink(linkDesc.pred);
            if(sel!=null)
                putControl(new LinkSelectableControl(curItem, sel), false);
            else
                Debug.error("ItemActivity fillControlMap Selectable null pour link item "
                        +curItem.getUid()+" pred "+linkDesc.pred.getUid());
        }
        updateSelectables();
    }

    private void putMemberControl()
    {
        putControl(new MemberControl(curItem), false);
    }

    /**
     * Makes the link-selectable controls match Selectable.getSelectables for the current item. The
     * key view is copied first because removeControl changes the map while it is being looped
     * over. For example, with controls at cids {3001, 3002} and selectables mapping to {3002,
     * 3005}, 3001 is removed, 3002 is kept and a control is added for 3005.
     */
    private void updateSelectables()
    {
        TreeSet<Integer> controlUids = new TreeSet<>(sortedKeySet(3000, 3999));
        ArrayList<Selectable> selectables = Selectable.getSelectables(curItem);
        TreeSet<Integer> cids = new TreeSet<>();
        for(Selectable sel : selectables)
            cids.add(Cids.getSelectableCidForUid(sel.getUid()));
        for(int cid : controlUids)
            if(!cids.contains(cid))
                removeControl(cid);
        for(Selectable sel : selectables)
        {
            int cid = Cids.getSelectableCidForUid(sel.getUid());
            if(!hasControl(cid))
                    putControl(new LinkSelectableControl(curItem, sel), false);
        }
    }


    //--------------------------------- Gestion de l'affichage ----------------------------------

    @Override
    protected void populateTree()
    {
        // Rows appear in this fixed order. A uid with no stored control is skipped by addToList,
        // so optional controls that were not created leave no row.
        addToList(71);
        addToList(6);
        addToList(60);
        addToList(17);
        addToList(4);
        addToList(13);
        // The margins row is shown only for essential items.
        if(curItem.isEssential())
            addMargins();
        addToList(62);
        addToList(61);
        if(curItem.isGroupe())
            addMembers();
        addToList(52);
        addToList(51);
        addLinks();
        addSelectables();
        fillSuccs();
        commonControls.addLastControls();
    }

    private void addMargins()
    {
        String strMargins = ItemUtil.getMarginsString(this, curItem);
        addObject(new TreeSimpleText(true, 0, R.string.margins, strMargins));
    }

    private void addMembers()
    {
        // An empty group shows a single "none" row. Otherwise a title with the member count is
        // followed by one row per member with its type icon.
        ArrayList<Item> members = ((Groupe) curItem).getGroupMembers();
        if(members.isEmpty())
            addObject(new TreeSimpleText(true, 0, R.string.members_group, getString(R.string.none)));
        else
        {
            String scpt = Integer.toString(members.size());
            addObject(new TreeBaseTitle(102, 0, R.string.members_group, scpt));
            for (Item item : members)
            {
                int image = N.getTypeIcon(item.getExtType());
                addObject(new TreeSimpleText(false, image, 0, item.getNom()));
            }
        }
    }

    private void addLinks()
    {
        // Link types 0 to 3 each get their own block of cids. A type with no controls gets no
        // title.
        for(int typeLink=0; typeLink<=3; typeLink++)
        {
            Set<Integer> linksControls = sortedKeySet(Cids.getFirstLinkCid(typeLink)
                    , Cids.getLastLinkCid(typeLink));
            if (linksControls.size() > 0)
            {
                int titleId = ItemUtil.getLinksTitleId(typeLink);
                addLinks(linksControls, Cids.getLinksCid(typeLink), titleId);
            }
        }
    }

    private void addLinks(Set<Integer> linksUids, int uid, int titleId)
    {
        String scpt = Integer.toString(linksUids.size());
        addObject(new TreeBaseTitle(uid, 0, titleId, scpt));
        for(Integer linksUid : linksUids)
            addToList(linksUid);
    }

    private void addSelectables()
    {
        Set<Integer> selControls = sortedKeySet(3000, 3999);
        if (selControls.size() > 0)
        {
            addObject(new TreeBaseTitle(103, 0, R.string.sel_for_links
                    , Integer.toString(selControls.size())));
            for(Integer selectableUid : selControls)
                addToList(selectableUid);
        }
    }

    private void fillSuccs()
    {
        // When the successors are not valid, a warning title replaces the list. When they are
        // valid but there is no successor outside the group, nothing is shown.
        if(curItem.areSuccsValid())
        {
            if (curItem.hasNotMemberSuccessor())
            {
                ItemUtil sup = new ItemUtil(this);
                sup.setItem(curItem);
                ArrayList<IntStringPair> succs = sup.getSuccsStrings(55);
                String scpt = Integer.toString(succs.size());
                addObject(new TreeBaseTitle(101, 0, R.string.succs, scpt));
                for (IntStringPair pss : succs)
                    addObject(new TreeSimpleText(false, N.getTypeIcon(pss.one), 0, pss.two));
            }
        }
        else
            addObject(new TreeBaseTitle(101, 0, R.string.warning, getString(R.string.succs_failure)));
    }

    //---------------------------------- Menus et commandes ------------------------------------

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean superMenu = super.onPrepareOptionsMenu(menu);
        // No menu is shown when the base declines or no item was loaded.
        if(!superMenu || curItem==null) return false;
        commonControls.onPrepareOptionsMenu(menu);
        // Attaching to a group is offered only to an item that has no group yet and can enter the
        // previous group.
        boolean allowGroup = !curItem.hasGroup() && curItem.canEnterPreviousGroup();
        MenuItem mi = menu.findItem(R.id.item_attach);
        mi.setVisible(allowGroup);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base result is ignored; the shortcut is always dispatched below, with the common
        // commands tried first.
        super.onOptionsItemSelected(item);
        char sc = item.getNumericShortcut();
        if(commonControls.onOptionsItemSelected(sc))
            return true;
        else if(sc=='A')		// Options item : attach to a group
        {
            // Attaching adds a member control and then asks for a full recompute, so the new
            // control is placed through the normal rebuild.
            curItem.setHasGroup(true);
            putMemberControl();
            processCompute(1, 0);
            return true;
        }
        else
            return false;
    }

    @Override protected void processCommandOk(int code, Object value, Bundle bundle)
    {
        commonControls.processCommandOK(code, value, bundle);
    }

    @Override protected int getBtnOkDescriptor() { return R.string.ok; }
    @Override protected int getBtnOkImage() { return R.drawable.ok_selector; }

    @Override protected boolean isForProject() { return true; }
}
