package symeto.planner.controls;

import android.view.Menu;
import android.view.MenuItem;

import symeto.planner.R;
import symeto.planner.adapters.TreeSelectable;
import symeto.planner.central.ControlsActivity;

/**
 * Implémentation de base des contrôles d'items
 * semblable à TreeSelectable
 * différence notable : actionTitle = headerId
 * Implémente Comparable BaseControl
 */
public abstract class BaseControl  extends TreeSelectable implements Comparable<BaseControl> {
    /**
     * This id serves both as the header shown on the line and as the menu action title.
     */
    private final int headerId;

    public BaseControl(boolean isLevel1, int uid, int headerId) {
        super(isLevel1, uid);
        this.headerId = headerId;
    }

    /**
     * @return true si le contrôle n'est pas de niveau 1
     */
    boolean canDelete(){
        // Level-1 controls cannot be deleted, so onPrepareActionMenu hides their delete item.
        return !isLevel1();
    }

    /**
     * Id du champ à afficher en titre
     * @return headerId
     */
    @Override
    protected int getHeaderId() {
        return headerId;
    }

    /**
     * Id du titre à afficher dans le menu
     * @return headerId
     */
    @Override
    public int getActionTitle() {
        return headerId;
    }

    /**
     * @param activity controls activity
     * @return true si l'activité ne connaît pas encore ce contrôle
     */
    protected boolean isNewControl(ControlsActivity activity){
        // A control counts as new while the activity has no control under this uid.
        return !activity.hasControl(getUid());
    }

    /**
     *
     * @param activity le parent controlsActivity
     * @return true si le groupe est déployé
     */
    protected boolean isExpanded(ControlsActivity activity){
        return activity.isExpanded(getUid());
    }

    /**
     * @return R.menu.mod_del_menu;
     */
    @Override
    public int getMenuId() {
        return R.menu.mod_del_menu;
    }

    /**
     * Prépare le menu d'action : modification toujours visible,
     * suppression selon canDelete
     * @param menu à modifier
     * @param activity parent
     */
    public void onPrepareActionMenu(ControlsActivity activity, Menu menu) {
        // Modify is always shown; delete depends on canDelete, so level-1 controls never show it.
        updateItemVisibility(menu, R.id.item_modify_count, true);
        updateItemVisibility(menu, R.id.item_delete, canDelete());
    }

    /**
     * Affiche l'item inverser et met à jour son icône et son titre selon newState
     */
    protected void updateInvertItem(Menu menu, boolean newState, int trueDrawable,
                                    int falseDrawable, int trueTitle, int falseTitle) {
        MenuItem invertItem = menu.findItem(R.id.item_invert);
        if (invertItem != null) {
            invertItem.setVisible(true);
            int drawableId = newState ? trueDrawable : falseDrawable;
            // Only a positive drawable id replaces the icon; with 0 the current icon stays, while
            // the title is always set.
            if (drawableId > 0) invertItem.setIcon(drawableId);
            int title = newState ? trueTitle : falseTitle;
            invertItem.setTitle(title);
        }
    }

    @Override
    protected int getLineIconId(boolean expanded){
        // No line icon for any control unless a subclass overrides this.
        return 0;
    }

    /**
     * L'action est transmise comme shortcut action selon le raccourci numérique de l'item
     */

    public void executeAction(ControlsActivity activity, MenuItem item) {
        // The menu item's numeric shortcut is a letter, so it must match a key handled by
        // executeShortcutAction.
        executeShortcutAction(activity, item.getNumericShortcut());
    }

    public void executeMainCommand(ControlsActivity activity) {
        // The main command is the 'M' shortcut, so a subclass handles 'M' once for both paths.
        executeShortcutAction(activity, 'M');
    }

    /**
     * Does nothing by default, so unhandled keys are ignored.
     */
    void executeShortcutAction(ControlsActivity activity, int key){
    }

    public void onCommandOk(ControlsActivity activity, int id, Object data) {
        // By default every command result closes the action with code 2, whatever the id and data.
        activity.finishAction(2, this, false, false);
    }


    @Override
    public int compareTo (BaseControl other){
        // Controls sort by ascending uid.
        return getUid() - other.getUid();
     }


}
