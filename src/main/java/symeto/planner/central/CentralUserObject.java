package symeto.planner.central;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.adapters.LineIcons;
import symeto.planner.commands.CmdPars;
import symeto.planner.commands.ConfirmCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.N;
import symeto.planner.controls.BaseControl;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.Projet;
import symeto.planner.model.Selectable;
import symeto.planner.root.Global;

/**
 * One line of the central item list, wrapping a project Item. Items attached to a group sit one
 * level below top-level items. A group with members can be expanded.
 */
public class CentralUserObject extends BaseControl
{
    private Item item;
    private final LineIcons lineIcons;

    /**
     * The level flag passed up is true only for items outside any group.
     */
    CentralUserObject(Item item)
    {
        super(!item.hasGroup(), item.getUid(), 0);
        this.item = item;
        lineIcons = new LineIcons(R.dimen.small_text);
    }

    /**
     * Re-reads the item from the project by uid so the line shows the current object. If the uid
     * is no longer found, the old item is kept and only an error is logged.
     */
    void updateObject()
    {
        Item newItem = Projet.getItemByUid(item.getUid());

        if (newItem != null)
        {
            item = newItem;
            // Le niveau dépend du rattachement à un groupe et doit être recalculé
            updateLevel(!newItem.hasGroup());
        }
        else
            Debug.error("CentralUserObject updateObject newItem null pour uid", item.getUid());
    }

    @Override
    protected boolean isExpandable()
    {
        return isGroupWithMembers();
    }

    private boolean isGroupWithMembers()
    {
        return item.isGroupe() && ((Groupe) item).hasMembers();
    }

    @Override
    public int getLayoutLine(Context context, int listWidth, boolean expanded)
    {
        // Group members get their own line layout; listWidth and expanded play no part in the
        // choice.
        return item.hasGroup() ? R.layout.central_member_line : R.layout.central_item_line;
    }

    @Override
    protected void fillView(View v, boolean isExpanded, boolean isSelected)
    {
        fillLineIcon(v, isExpanded, isSelected);
        fillText(v, isExpanded);
        String date = MyDateFormat.shortStringDate(item.getBeginDate1970());
        TextView beginDateText = v.findViewById(R.id.textView_two);
        beginDateText.setText(date);
        beginDateText.setTypeface(N.getTypeface(3));
        beginDateText.setCompoundDrawables
                (item.isFixedBeginDate() ? lineIcons.getScaledIcon(R.mipmap.pin21)
                        : lineIcons.getScaledIcon(R.mipmap.nopin_14_21), null, null, null);
        TextView endDateText = v.findViewById(R.id.textView_third);

        // Events have no end date: the text is emptied and its icon is left as it is.
        if (item.isEvent())
            endDateText.setText("");
        else
        {
            endDateText.setText(MyDateFormat.shortStringDate(ItemUtil.getEndForDisplay(item))); // Date Fin
            endDateText.setTypeface(N.getTypeface(3));
            endDateText.setCompoundDrawables
                    (item.isFixedEndDate() ? lineIcons.getScaledIcon(R.mipmap.pin21)
                            : lineIcons.getScaledIcon(R.mipmap.nopin_14_21), null, null, null);
        }
        if (isSelected) v.setBackgroundResource(R.drawable.selection_back);
    }

    private void fillText(View v, boolean isExpanded)
    {
        TextView nameText = v.findViewById(R.id.textView_text);

        if (nameText != null)
        {
            nameText.setText(getText(v.getContext(), isExpanded));
            Typeface tf = N.getTypeface(N.getTypefaceIndex(item));

            if (tf != null)
                nameText.setTypeface(tf);
        }
    }

    @Override
    protected int getLineIconId(boolean isExpanded)
    {
        return ItemUtil.getItemTypeIconId(item);
    }

    @Override
    protected CharSequence getText(Context context, boolean expanded)
    {
        return item.getNom();
    }

    @Override
    public void onPrepareActionMenu(ControlsActivity controlsActivity, Menu menu)
    {
        ArrayList<Item> items = Projet.getSortedItems();
        int curLine = getCurLine(items);

        updateItemVisibility(menu, R.id.item_edit, true);

        if (isGroupWithMembers())
            updateInvertItem(menu, isExpanded(controlsActivity), R.mipmap.compact, R.mipmap.expand, R.string.compact, R.string.expand);

        // Delete is offered only when successor links are valid and no successor other than a
        // member depends on the item.
        final boolean succsValid = item.areSuccsValid();

        updateItemVisibility(menu, R.id.item_delete, succsValid && !item.hasNotMemberSuccessor());

        updateItemVisibility(menu, R.id.item_insert, true);
        updateItemVisibility(menu, R.id.item_add, !isGroupWithMembers());
        // Up and down appear only when a sibling exists at the same level; see getPrecedingSibling
        // and getNextSibling.
        updateItemVisibility(menu, R.id.item_up, getPrecedingSibling(items, curLine) >= 0);
        updateItemVisibility(menu, R.id.item_down, getNextSibling(items, curLine) >= 0);
        updateItemVisibility(menu, R.id.item_attach, !item.hasGroup() && item.canEnterPreviousGroup());
        updateItemVisibility(menu, R.id.item_detach, canDetach());

        // Link entries are rebuilt on every preparation. Each entry's order is its index in the
        // selectables list. onLink recomputes that list and indexes it by order, so both calls
        // must yield the same list in the same order.
        ArrayList<Selectable> selectables = Selectable.getSelectables(item);

        MenuItem menuLink = menu.findItem(R.id.item_link_delay);
        menuLink.setVisible(!selectables.isEmpty());

        if (!selectables.isEmpty())
        {
            Menu subMenu = menuLink.getSubMenu();

            if (subMenu != null)
            {
                subMenu.clear();
                int i = 0;

                for (Selectable selectable : selectables)
                {
                    subMenu.add(0, R.id.item_link_to_selec, i, lineIcons.getIconedLimitedName(selectable.item, 20));
                    i++;
                }
                // Every link entry carries shortcut 'L', which executeAction uses to route the
                // selection to onLink instead of the shortcut switch.
                for (i = 0; i < subMenu.size(); i++)
                    subMenu.getItem(i).setNumericShortcut('L');
            }
        }
    }

    /**
     * In the test project an item named "TestDetach" can always be detached; otherwise detaching
     * depends on isLastMember().
     */
    private boolean canDetach()
    {
        if (Projet.isTestProjet() && item.getNom().equals("TestDetach"))
            return true;

        return item.isLastMember();
    }

    /**
     * Returns the item's index in the sorted list, or -1 when the list is null or the item is
     * absent (the latter is also logged).
     */
    private int getCurLine(ArrayList<Item> items)
    {
        int curLine = -1;

        if (items != null)
        {
            curLine = items.indexOf(item);
            if (curLine < 0) Debug.error("CentralUserObject getCurline index non trouv\u00e9");
        }
        return curLine;
    }

    /**
     * Returns the index of the next line at the same level, or -1. A member's only candidate is
     * the line right after it, and only if that line is also a member, so a member never leaves
     * its group block. A top-level item skips the members that follow it: with [G, m1, m2, T],
     * from G (0) the result is T (3).
     */
    private int getNextSibling(ArrayList<Item> items, int curLine)
    {
        int nextLine;

        if (items == null || curLine < 0)
            return -1;

        if (item.hasGroupFlag())
        {
            nextLine = curLine + 1;

            if (nextLine < items.size() && items.get(nextLine).hasGroupFlag())
                return nextLine;
            else
                return -1;
        }
        else // Item hors groupe : on saute les membres qui suivent
        {
            nextLine = curLine + 1;

            while (nextLine < items.size() && items.get(nextLine).hasGroupFlag())
                nextLine++;

            if (nextLine < items.size())
                return nextLine;
            else
                return -1;
        }
    }

    /**
     * Mirror of getNextSibling. With [T, G, m1, m2, U], from U (4) both members are skipped and
     * the result is G (1). A member with no member right above it gets -1.
     */
    private int getPrecedingSibling(ArrayList<Item> items, int curLine)
    {
        int prevLine;

        if (items == null || curLine < 0)
            return -1;

        if  (item.hasGroupFlag()) // Membre
        {
            prevLine = curLine - 1;

            if ((prevLine >= 0) && items.get(prevLine).hasGroupFlag())
                return prevLine;
            else return -1;
        }
        else // Hors groupe : on saute les membres qui précèdent
        {
            prevLine = curLine - 1;

            while ((prevLine >= 0) && items.get(prevLine).hasGroupFlag())
                    prevLine--;

            if (prevLine >= 0)
                return prevLine;
            else
                return -1; // On atteint le début
        }
     }

    /**
     * Moving up is done by moving the preceding sibling down past this item, so both directions
     * share moveDown. Returns false when the item is not in the list or has no sibling in that
     * direction.
     */
    private boolean move(boolean up)
    {
        boolean validMove = false;
        ArrayList<Item> items = Projet.getSortedItems();
        int curLine = getCurLine(items);

        if (curLine >= 0)
        {
            if (up)
            {
                int prevItemPos = getPrecedingSibling(items, curLine);

                if (prevItemPos < 0) return false;

                moveDown(items, prevItemPos, curLine);
            }
            else
            {
                int nextItemPos = getNextSibling(items, curLine);

                if (nextItemPos < 0) return false;

                moveDown(items, curLine, nextItemPos);
            }
            validMove = true;
        }
        return validMove;
    }

    /**
     * Moves the item at position to just after the item at insertPosition. When that target is a
     * group with members, it goes after the last member instead, so it never lands inside the
     * group's block.
     */
    private void moveDown(ArrayList<Item> items, int position, int insertPosition)
    {
        Item prevItem = items.get(position);
        Item nextItem = items.get(insertPosition);

        if (nextItem.isGroupe()) // Insérer après le dernier membre du groupe
        {
            Groupe groupe = (Groupe) nextItem;

            if (groupe.hasMembers())
                nextItem = groupe.getLastMember();
        }
        Projet.moveItemAfter(prevItem, nextItem);
    }

    @Override
    public void executeAction(ControlsActivity controlsActivity, MenuItem menuItem)
    {
        // 'L' marks a link entry built in onPrepareActionMenu; its order is the index into the
        // selectables.
        char actionChar = menuItem.getNumericShortcut();

        if (actionChar == 'L') // Selectable : lien à créer
            onLink(controlsActivity, menuItem.getOrder());
        else
            executeShortcutAction(controlsActivity, actionChar);
    }

    private void executeShortcutAction(ControlsActivity controlsActivity, int actionChar)
    {
        boolean forward = false;

        switch (actionChar)
        {
            case 'B' : editItem(controlsActivity, item.getUid()); break;
            case 'C' : ConfirmCommand.showConfirm(controlsActivity, 101, R.string.confirm_del_hdr, ItemUtil.getDeleteText(controlsActivity, item)); break;
            case 'A' : controlsActivity.finishActionInvertingExpansion(getUid()); break;
            // Codes 102 and 103 insert the new item before or after this one (see onCommandOk).
            // The type argument is 0 for a task, 1 for an event and 2 for a group.
            case 'E' : createNewItem(controlsActivity, 0, true); break;
            case 'F' : createNewItem(controlsActivity, 1, true); break;
            case 'G' : createNewItem(controlsActivity, 2, true); break;
            case 'I' : createNewItem(controlsActivity, 0, false); break;
            case 'J' : createNewItem(controlsActivity, 1, false); break;
            case 'K' : createNewItem(controlsActivity, 2, false); break;
            case 'M' :
            case 'N' :
            {
                // 'M' moves up, 'N' moves down.
                if (move((actionChar == 'M')))
                    controlsActivity.finishAction(3, this, true, true);
                else
                {
                    controlsActivity.showRequestFailure("CentralUserObject executeAction echec move");
                    controlsActivity.finishAction(2, this, true, false);
                }
                break;
            }
            // 'O' falls through into 'P' with forward set: 'O' attaches the item to a group, 'P'
            // detaches it. The level is recomputed afterwards. When a group is found, its uid is
            // passed on for expansion.
            case 'O' : forward = true;
            case 'P' :
            {
                item.setHasGroup(forward);
                Item group = item.getGroup();

                updateLevel(group == null);
                if (group != null)
                    controlsActivity.finishActionExpanding(this, false, true, true, group.getUid());
                else
                    controlsActivity.finishAction(3, this, true, true);
                break;
            }
        }
    }

    @Override
    public void executeMainCommand(ControlsActivity controlsActivity)
    {
        // A group with members toggles its expansion ('A'); anything else opens the editor ('B').
        final boolean edit = !(item.isGroupe() && ((Groupe) item).hasMembers());

        executeShortcutAction(controlsActivity, edit ? 'B' : 'A');
    }

    private static void createNewItem(final ControlsActivity controlsActivity, int itemType, boolean before)
    {
        CentralUtil.callNewItemCommand
                (controlsActivity, before ? 102 : 103, itemType);
    }

    /**
     * Returns null, after logging, when the activity is not a CentralActivity.
     */
    private CentralActivity getCentralCaller(ControlsActivity controlsActivity)
    {
        CentralActivity caller;

        try
        {
            caller = (CentralActivity) controlsActivity;
        }
        catch (ClassCastException e)
        {
            Debug.error("CentralUserObject getCentralCaller Exception " + e.getLocalizedMessage());
            caller = null;
        }
        return caller;
    }

    private void editItem(ControlsActivity controlsActivity, int itemUid)
    {
        CentralActivity caller = getCentralCaller(controlsActivity);

        if (caller != null)
            caller.editItem(itemUid);
        else
            controlsActivity.showRequestFailure("CentralUserObject editItem");
    }

    /**
     * Reached only through the delete confirmation, code 101.
     */
    private void deleteItem()
    {
        Debug.trace("CentralUserObject processDialogOk DELETING uid", item.getUid());

        if (item.isGroupe()) // Les membres sont aussi effacés, puis l'item
        {
            for (Item member : ((Groupe) item).getGroupMembers())
                Projet.deleteItem(member);
        }
        Projet.deleteItem(item);
    }

    @Override
    public void onCommandOk(ControlsActivity controlsActivity, int code, Object data)
    {
        Debug.trace("CentralUserObject onCommandOk code", code);

        // Codes match those set in executeShortcutAction. 101 confirms deletion. 102 creates
        // before this item by placing the new one after its predecessor. 103 creates after this
        // item.
        switch (code)
        {
            case 101 : deleteItem();
                               controlsActivity.finishAction(4, this, false, true);
                               break;
            case 102 : completeCreation(controlsActivity, (CmdPars) data, Projet.precedingItemUid(item)); break;
            case 103 : completeCreation(controlsActivity, (CmdPars) data, item.getUid()); break;
        }
    }

    /**
     * Nothing is created without the project item; a failure is shown instead. The new item goes
     * after precedingUid; 0 places it at the end.
     */
    private void completeCreation(ControlsActivity controlsActivity, CmdPars pars, int precedingUid)
    {
        if (Global.checkProjetItem())
            CentralUtil.finishAddingNewItem(controlsActivity, CentralUtil.createItem(pars, precedingUid));
        else
            controlsActivity.showRequestFailure("CentralUserObjectCom^pleteCreation projetItem null");
    }

    /**
     * order is the index chosen in the link submenu; out-of-range values are only logged.
     */
    private void onLink(ControlsActivity controlsActivity, int order)
    {
        ArrayList<Selectable> selectables = Selectable.getSelectables(item);

        Debug.trace("CentralUserObject onLink order", order);

        if ((order >= 0) && order < selectables.size())
        {
            final Selectable selectable = selectables.get(order);
            int linkType = selectable.getDefaultLinkType();

            item.addPredecessor(selectable.item.getUid(), linkType, 0);
            if (linkType == 1) // Lien vers le groupe parent
                controlsActivity.showToast(R.string.linked_to_parent_group);
            else
                controlsActivity.showToast(controlsActivity.getString(R.string.linked_to)+ " " + selectable.item.getNom());
            controlsActivity.finishAction(6, this, true, true);
            Debug.trace("CentralUserObject onLink ajout lien uid %d predUid %d", item.getUid(), selectable.item.getUid());
        }
        else
            Debug.error("CentralUserObject onLink order out", order);
    }

    @Override
    protected int getBackDrawable()
    {
        return R.drawable.line_icon_back;
    }

    @Override
    public int getMenuId()
    {
        return R.menu.central_action_menu;
    }
}
