package symeto.planner.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import symeto.planner.R;
import symeto.planner.adapters.LineIcons;
import symeto.planner.central.ControlsActivity;
import symeto.planner.commands.DateCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.MyDateFormat;
import symeto.planner.model.BaseItem;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;
import symeto.planner.root.Global;

/**
 * Contrôle de la date de début ou de fin d'un item,
 * ou du début du projet si l'item est null
 */

public class DateControl extends BaseControl {
    private final boolean isBegin;
    private final boolean isForProject;
    private final Item curItem;
    private int curDate;
    private boolean isFixedTime;
    private final LineIcons lineIcons;

    public DateControl(Item item, boolean isBegin) {
        // Uid 4 for a begin date, 13 for an end date.
        super(true, isBegin ? 4 : 13, getHdrId(item, isBegin));
        this.curItem = item;
        this.isBegin = isBegin;
        // A null item means the project begin. Every path that reads curItem must check
        // isForProject, or isBegin, first.
        isForProject = item == null;
        updateFixedTime();
        lineIcons = new LineIcons(R.dimen.normal_text);
    }

    /**
     * Les headers diffèrent selon item et isBegin
     */
    private static int getHdrId(Item item, boolean isBegin){
        // An end always shows "end"; an event's begin shows "date".
        if (!isBegin) return R.string.end;
        else return item != null && item.isEvent() ? R.string.date : R.string.begin;
    }

    /**
     * Met à jour l'état puis remplit la vue en la forçant déployée
     * @param itemView vue à ajuster
     * @param isExpanded ignoré
     * @param isSelected état sélectionné
     */
    @Override
    public void fillView(View itemView, boolean isExpanded, boolean isSelected){
        // Dates are re-read before each fill so the line follows the item; the line is always
        // drawn expanded.
        updateFixedTime();
        super.fillView(itemView, true, isSelected);
    }

    private void updateFixedTime(){
        if (isForProject) {
            // The project begin is always treated as fixed, so modify is always offered for it.
            isFixedTime = true;
            curDate = Projet.getProjetBegin();
        } else {
            if (isBegin)
                isFixedTime = curItem.isFixedBeginDate();
            else isFixedTime = curItem.isFixedEndDate();

            if (isBegin) curDate = curItem.getBeginDate1970();
            else curDate = ItemUtil.getEndForDisplay(curItem);
        }
    }

    /**
     * sélectionnable si la date est fixée ou peut être fixée ou défixée
     * @return statut
     */
    @Override
    public boolean isSelectable() {
        return isFixedTime || canUnfix() ||  canFix();
    }

    /**
     * @param expanded non utilisé
     * @return la date précédée d'un espace
     */
    @Override
    public CharSequence getText(Context context, boolean expanded) {
        return " " + MyDateFormat.fullShortStringDate(curDate);
    }

    /**
     * Ajoute l'icône d'épingle devant la date fixée
     * @param textView vue à ajuster
     */
    @Override
    protected void fillExtendedText(TextView textView){
        super.fillExtendedText(textView);
        if (isFixedTime) {
            Drawable drawableStart = lineIcons.getScaledIcon(R.mipmap.pin21);
            textView.setCompoundDrawables(drawableStart, null, null, null);
        }
    }

    private int getMinDate(){
        // An end date cannot be set before the item's begin.
        return isBegin ? getMinBeginDate() : curItem.getBeginDate1970();
    }

    private int getMaxDate(){
        return isBegin ? getMaxBeginDate() : 47481;
    }

    private int getMaxBeginDate(){
        if (isForProject) return getProjectMaxDate();
        // A task with a fixed end cannot begin after it, and a group cannot begin after its
        // earliest fixed member.
        if (curItem.isTache() && curItem.isFixedEndDate()) return curItem.getEndDate1970();
        if (curItem.isGroupe()) return ((Groupe)curItem).getMinMembersFixedDate();
        return 47481;
    }

    // plus petite date de début fixée parmi les items du projet hors événements
    private int getProjectMaxDate(){
        // The project cannot begin after the earliest fixed begin of a non-event item. For
        // example, fixed begins 100 and 80 give 80; events are not counted.
        int maxDate = 47481;
        for (BaseItem sub : Projet.getSortedItems()) {
            boolean fixedBegin = sub.isFixedBeginDate();
            if (fixedBegin && !sub.isEvent()) maxDate = Math.min(maxDate, sub.getBeginDate1970());
        }
        return  maxDate;
    }

    /*
    Hors projet : la limite inférieure est le début du groupe éventuel
    */

    private int getMinBeginDate(){
        if (isForProject) return 0;
        BaseItem group;
        int minDate = 0;
        // The group begin is the lower bound. A flagged item with no group logs an error and keeps
        // 0.
        if (curItem.hasGroupFlag() && (group = curItem.getGroup())!= null) minDate = group.getBeginDate1970();
        else if (curItem.hasGroupFlag()) Debug.error("DateControl  hasGroup et groupe null uid", curItem.getUid());
        // Non-events also cannot start before the project; events are bounded only by their group.
        // For example, group 50 and project 60 give 60 for a task and 50 for an event.
        if (!curItem.isEvent()) minDate = Math.max(minDate, Projet.getProjetBegin());
        return minDate;
    }

    /**
     * Le menu contextuel : modification si la date est fixée,
     * défixer et fixer selon ce qui est possible
     */

    @Override
    public void onPrepareActionMenu(ControlsActivity activity, Menu menu) {
        // Modify is offered only for a fixed date, because the date box is the only way to change
        // it.
        updateItemVisibility(menu, R.id.item_modify_count, isFixedTime);
        updateItemVisibility(menu, R.id.item_unfix, canUnfix());
        updateItemVisibility(menu, R.id.item_set_fixed, canFix());
    }

    private boolean canUnfix() {
        // An end can always be unfixed once fixed; a begin has conditions.
        return isBegin ? canUnfixBegin() : isFixedTime;
    }

    private boolean canFix() {
        return isBegin? canFixBegin() : canFixEnd();
    }
    /**
     * On peut défixer un événement, une tâche sans fin fixée
     * ou un groupe sans membre fixé
     * @return statut
     */
    private boolean canUnfixBegin() {
        // The project begin can never be unfixed. A task keeps its begin while its end is fixed,
        // and a group keeps it while a member is fixed.
        if (isForProject || !isFixedTime) return false;
        return curItem.isEvent() ||
                (curItem.isTache() && !curItem.isFixedEndDate()) ||
                (curItem.isGroupe() && (!((Groupe)curItem).hasFixedMember()));
    }

    /**
     * On ne peut fixer si
     * la date est déjà fixée
     * ou si le groupe éventuel n'a pas de début fixé
     * @return le statut
     */
    private boolean canFixBegin() {
        if (isFixedTime) return false;
        // A grouped item can be fixed only if its group begin is fixed; a missing group logs an
        // error and refuses.
        if (!curItem.hasGroup()) return true;
        BaseItem group = curItem.getGroup();
        if(group != null) return group.isFixedBeginDate();
        Debug.error("ItemCtrls canFixBegin hasgroup et groupe null", curItem.getUid());
        return false;
    }


    /**
     * On ne peut fixer que si
     * la fin n'est pas déjà fixée
     * et l'item est une tâche avec début fixé
     * @return le statut
     */
    private boolean canFixEnd() {
        // Fixing an end requires a task whose begin is already fixed.
        return !isFixedTime && curItem.isTache() && curItem.isFixedBeginDate();
    }

    /**
     * commande directe : modification de la date si elle est fixée
     */
    @Override
    public void executeMainCommand(ControlsActivity activity) {
        // Does nothing on a date that is not fixed.
        if (isFixedTime) executeShortcutAction(activity, 'M');
    }

    @Override
    public void executeShortcutAction(ControlsActivity activity, int  usedKey) {
        switch (usedKey) {
            case 'F':
                if (isBegin) {
                    // Fixes at the date shown. On failure the error is shown, but the state is
                    // refreshed and the action finishes anyway.
                    if (!curItem.setFixedBegin(curDate))   activity.showRequestFailure("DateTimeControl exec setFixedBegin" );
                } else if (!setFixedEnd()) activity.showRequestFailure("DateTimeControl exec setFixedEnd");
                updateFixedTime();
                activity.finishAction(6, this, true, true);
                break;
            case 'M':
                // Box id 2, answered by onCommandOk, bounded by getMinDate and getMaxDate.
                DateCommand.showDateBox(activity, 2, curDate, getMinDate(), getMaxDate(), R.string.date, null, false);
                break;
            case 'U':
                if (isBegin)  curItem.clearFixedBegin();
                else clearFixedEnd();
                updateFixedTime();
                activity.finishAction(6,  this, true, true);
                break;

        }
    }

    private Tache getTache(){
        try {
           // An item that is not a Tache gives null and logs an error; the callers then do nothing
           // or return false.
           return (Tache) curItem;
        } catch (ClassCastException ce) {
            Debug.error("Datecontrol getTache exception " + ce.getLocalizedMessage());
            return null;
        }
    }

    private void clearFixedEnd(){
        Tache tache = getTache();
        if (tache != null) tache.clearFixedEnd();
    }

    private boolean setFixedEnd() {
        Tache tache = getTache();
        if (tache == null) return false;
        return tache.setFixedEnd(curDate);
    }

    /**
     * réponse de la boîte de saisie de date
     */
    @Override
    public void onCommandOk(ControlsActivity activity, int id, Object data) {
        if (id == 2){
            curDate = (int) data;
            // On failure the action finishes with code 0 instead of 2.
            if (updateCurItem()) {
                activity.finishAction(2, this, false, true);
            }   else {
                activity.showRequestFailure("DzateCotrol; onCommandOk echec");
                activity.finishAction(0, this, false, false);
            }
        }
    }


    /**
     * Met à jour l'item source ou le début du projet
     */
    private boolean updateCurItem() {
        if (isForProject){
            if (Global.checkProjetItem()) {
                // Changing the project begin invalidates the calendar.
                Global.getProjetItem().setFixedBegin(curDate);
                Global.invalidateCalendar();
                return true;
            } else return false;

        } else {
            // The results of setFixedBegin and setFixedEnd are returned, so a refused date is
            // reported as a failure.
            if (isBegin)  return curItem.setFixedBegin(curDate);
            else {
                return setFixedEnd();
            }
        }
    }

    @Override
    public int getMenuId() {
        return R.menu.date_menu;
    }



}
