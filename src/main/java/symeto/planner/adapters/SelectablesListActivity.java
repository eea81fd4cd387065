/*
 * Base activity for tree lists whose rows can be selected, acted on through a contextual action
 * mode, and edited by command fragments shown over the list. A tap routed by OnListTouch selects
 * the row in the TreeMngr and starts the action mode, whose menu comes from the selected object.
 * Ending the mode clears the selection and cancels any active command. A command fragment added
 * under a fixed tag counts as an overlay while it is active: it hides the action items, blocks the
 * options menu and disables the list. Background Compute runs show the sablier view and disable
 * controls until onComputeDone rebuilds the list according to the compute code.
 */
package symeto.planner.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import symeto.planner.R;
import symeto.planner.commands.BaseCommand;
import symeto.planner.common.Debug;
import symeto.planner.model.Compute;

public abstract class SelectablesListActivity
        extends TreeListActivity
        implements OnListTouch.TouchLineProcess, ActionMode.Callback, Compute.ComputeInterface {

    private FloatingActionButton btnOk;
    private ActionMode nMode;
    /**
     * Vertical position of the last selecting tap. It survives recreation through the saved state
     * and is passed to command fragments; 0 after the action mode ends.
     */
    private float yClicked;
    private View sablier;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_actions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( savedInstanceState == null ) {
            yClicked = 0;
        } else {
            yClicked = savedInstanceState.getFloat("Y clicked");
        }
        nMode = null;

        btnOk = findViewById(getBtnOkId());
        if ( btnOk != null ) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okClicked();
                }
            });
            // The image is only set for a positive resource id and the description only for a
            // nonzero one, so the defaults of 0 keep the layout's values.
            if (getBtnOkImage() > 0) btnOk.setImageResource(getBtnOkImage());
            if (getBtnOkDescriptor() != 0) btnOk.setContentDescription(getString(getBtnOkDescriptor()));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        boolean hasToolbar = (toolbar != null);
        if (hasToolbar) setSupportActionBar(toolbar);

        sablier = findViewById(R.id.sablier);

        // Selection is enabled only when the layout has a toolbar; without one, taps only toggle
        // expansion. The instance is not kept because the list holds it as its listener.
        new OnListTouch(getMngr(), getList(), this, hasToolbar);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putFloat("Y clicked", this.yClicked);
    }

    /**
     * Only after a recreation: if the manager still holds a selection, the action mode is started
     * again so the menu matches the restored selection.
     */
    protected void startActivity(Bundle savedInstanceState) {
        if ( savedInstanceState != null) {
            Debug.trace("SelectablesListActivity onPostCreate selection", getMngr().getSavedSelection());
            if ( getMngr().hasSelection() ) startTheActionMode();
        }
    }

    @Override
    protected void onResume() {
        // Controls and action bar texts are refreshed before super.onResume().
        callUpdateControlsEnabling(true);
        setActionBarTitle();
        setActionBarSubTitle();
        super.onResume();
    }

    @SuppressWarnings("SameParameterValue")
    protected void setActionBarIcon(int icone) {
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null) {
            actionBar.setIcon(icone);
        }
    }

    protected void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        String title = getActionBarTitle();
        // A null title from the overridable getter leaves the action bar's current title
        // unchanged, and the same holds for the subtitle below.
        if ( actionBar != null && title != null) {
            actionBar.setTitle(title);
        }
    }

    protected void setActionBarSubTitle() {
        ActionBar actionBar = getSupportActionBar();
        String subTitle = getActionBarSubTitle();
        if ( actionBar != null && subTitle != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    protected String getActionBarTitle() {
        return null;
    }

    protected String getActionBarSubTitle() {
        return null;
    }

    protected int getBtnOkId() {
        return R.id.fab;
    }

    private void updateOkButtonEnabling(boolean active) {
        // Enabling needs both the active flag and canClickOk, while visibility is decided
        // separately from canViewOkButton.
        if ( btnOk != null) btnOk.setEnabled(active && canClickOk() );
        updateOkButtonVisibility(active);
    }

    private void updateOkButtonVisibility(boolean active) {
        if ( btnOk != null) {
            if (active && canViewOkButton()) {
                btnOk.show();
            } else {
                btnOk.hide();
            }
        }
    }

    protected boolean canClickOk() {
        return true;
    }

    protected boolean canViewOkButton() {
        return true;
    }

    protected int getBtnOkDescriptor() {
        return 0;
    }

    protected int getBtnOkImage() {
        return 0;
    }

    protected void updateControlsEnabling(boolean active, boolean hasOverlay) {
        invalidateActionMenu();
        updateOkButtonEnabling(active);
        invalidateOptionsMenu();
        // The list accepts taps only when controls are active and no command fragment is active on
        // top.
        enableList(active && ! hasOverlay);
    }

    protected void callUpdateControlsEnabling(boolean active) {
        updateControlsEnabling(active, hasCommandOverlay());
    }

    protected void okClicked() {}

    private boolean hasMngrSelection() {
        return getMngr().hasSelection();
    }

    @Override
    public void clearSelection(boolean refresh) {
        // Finishing the mode leads to onDestroyActionMode, which calls this method again with
        // refresh true. nMode is nulled there first, so the nested call does not finish twice.
        finishActionMode();
        if ( hasMngrSelection() ) {
            getMngr().clearSelection();
            if ( refresh ) refreshLines();
        }
    }

    protected TreeSelectable getTreeSelectable(TreeBase object) {
        try {
            // A null object casts to null without an exception, and callers treat both cases the
            // same.
            return (TreeSelectable) object;
        } catch (ClassCastException cce) {
            Debug.error("SelectablesListActivity getTreeSelectable ClassCastException " + cce.getLocalizedMessage());
            return null;
        }
    }

    protected void replaceListSelecting(TreeBase object) {
        replaceList();
        // The object is selected without running its main command (onSelectable false), and
        // yClicked is kept unchanged (-1).
        onSelectableTouch(false, -1f, object);
    }

    @Override
    public void onSelectableTouch(boolean onSelectable, float yClicked, TreeBase object) {
        TreeBase retObject = getTreeSelectable(object);
        if ( retObject != null ) {
            // Tapping an already selected object does not restart the mode; only yClicked may
            // change and the main command may run.
            if ( !getMngr().isSelectedObject(object) ) {
                if ( hasMngrSelection() ) this.clearSelection(false);
                getMngr().setSelected(retObject);
                startTheActionMode();
                refreshLines();
            }
            if ( yClicked >= 0 ) this.yClicked = yClicked;
            // The main command runs when the tap was beyond the icon zone, or when the object is
            // expandable and a mode is open. Because a first selection has just set nMode, a first
            // tap on an expandable object also runs it when the mode started.
            if ( onSelectable || (retObject.isExpandable() && nMode != null) ) {
                executeObjectMainCommand(object);
            }
        } else {
            Debug.error("SelectablesListActivity onSelectableTouch object null");
        }
    }

    private void startTheActionMode() {

        TreeSelectable currentActionObject = getCurrentObject();
        if ( currentActionObject != null ) {
            int title = currentActionObject.getActionTitle();
            // startSupportActionMode may return null, in which case nMode stays null and no title
            // is set.
            nMode = this.startSupportActionMode(this);
            if ( title > 0 && nMode != null ) {
                nMode.setTitle(getString(title) + " ...");
            }
        } else {
            Debug.error("SelectablesListActivity startActionMode currentActionObject null");
        }
    }

    protected abstract void executeObjectMainCommand(TreeBase object);

    public void finishActionMode() {
        if ( nMode != null ) {
            nMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        TreeSelectable currentObject = getCurrentObject();
        if ( currentObject != null ) {
            MenuInflater inflater = getMenuInflater();
            // The action menu resource is chosen by the selected object, so each object type
            // brings its own actions.
            inflater.inflate(currentObject.getMenuId(), menu);
            return true;
        } else {
            Debug.error("SelectablesListActivity onCreateActionMode currentActionObject null");
            finishActionMode();
            return false;
        }
    }

    public void invalidateActionMenu() {
        if ( nMode != null ) {
            nMode.invalidate();
        }
    }

    public TreeSelectable getCurrentObject() {
        try {
            return (TreeSelectable) getMngr().getSelectedObject();
        } catch (ClassCastException cce) {
            Debug.error("SelectablesListActivity getCurrentObject ClassCastException " + cce.getLocalizedMessage());
            return null;
        }
    }

    protected abstract void onObjectPrepareActionMenu(TreeBase object, Menu menu);

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        TreeSelectable currentObject = getCurrentObject();
        if ( currentObject != null ) {
            // While a command overlay is active, every item is hidden and the object-specific
            // preparation is skipped.
            if ( maskActions(menu) ) return true;
            onObjectPrepareActionMenu(currentObject, menu);
        } else {
            Debug.error("SelectablesListActivity onPrepareActionMode currentObject null");
            return false;
        }
        return true;
    }

    protected boolean maskActions(Menu menu) {
        if ( ! hasCommandOverlay() ) return false;
        for ( int i = 0; i < menu.size(); i++ ) {
            MenuItem menuItem = menu.getItem(i);
            if ( menuItem != null ) menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // nMode is nulled before clearSelection so its finishActionMode call does nothing. Any
        // active command is then cancelled, the list is re-enabled and yClicked is reset.
        nMode = null;
        clearSelection(true);
        requestCommandCancel();
        this.enableList(true);

        yClicked = 0f;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        // While a command is active, action clicks are consumed and ignored.
        if ( hasCommandOverlay() ) return true;

        TreeSelectable currentObject = getCurrentObject();
        if ( currentObject != null ) {

            executeObjectAction(currentObject, menuItem);
            return true;
        } else {
            Debug.error("SelectableActivity onActionItemClicked currentActionobject null");
            return false;
        }
    }

    protected abstract void executeObjectAction(TreeBase object, MenuItem menuItem);

    protected abstract void onObjectCommandOk(TreeBase object, int code, Object data);


    /**
     * A command result goes to the selected object if there is one, otherwise to processCommandOk,
     * whose default only logs. Controls are re-enabled in both cases.
     */
    public void onCommandOk(int code, Object data, Bundle savedData) {
        TreeSelectable currentObject = getCurrentObject();
        if ( currentObject != null ) {
            onObjectCommandOk(currentObject, code, data);
        } else {
            processCommandOk(code, data, savedData);
        }
        callUpdateControlsEnabling(true);
    }

    protected void processCommandOk(int code, Object data, Bundle savedData) {
        Debug.error("SelectableListActivity procerssCommandOk appelé non redéfini code", code);
    }

    public void showCommandFragment(BaseCommand fragment, int code, Bundle b) {
        b.putInt("Code", code);
        // The command receives its code and the last tap position under the same keys used for
        // saved state.
        b.putFloat("Y clicked", yClicked);
        addCommandFragment(fragment, b);
    }

    protected void addCommandFragment(Fragment fragment, Bundle b) {
        fragment.setArguments(b);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fixed tag is the only way getCurrentCommandFragment and hasCommandOverlay find the
        // command later.
        transaction.add(R.id.command_frame, fragment, "Command tag").commit();

        // update the controls in a later post, after the fragment is added
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callUpdateControlsEnabling(false);
            }
        });
    }

    private BaseCommand getCurrentCommandFragment() {
        BaseCommand command;
        try {
            // No fragment with the tag yields null; a fragment of another type is logged and also
            // treated as null.
            command = (BaseCommand) getSupportFragmentManager().findFragmentByTag("Command tag");
        } catch ( ClassCastException cce ) {
            Debug.error("SelectablesListActivity getCurrentCommandFragment ClassCastException " + cce.getLocalizedMessage());
            command = null;
        }
        return command;
    }

    private boolean requestCommandCancel() {
        BaseCommand command = getCurrentCommandFragment();
        // Returns true only when an active command was asked to cancel, which lets onBackPressed
        // consume the back press.
        if ( command != null && command.isActive() ) {
            command.requestCancel();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first cancels an active command; only when none is active is the list re-enabled
        // and the default back handling run.
        if ( ! requestCommandCancel() ) {
            this.enableList(true);
            super.onBackPressed();
        }
    }

    public void onCommandCanceled(int code) {
        callUpdateControlsEnabling(true);
    }

    protected boolean hasCommandOverlay() {
        BaseCommand currentCommandFragment = getCurrentCommandFragment();
        return currentCommandFragment != null && currentCommandFragment.isActive();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu is shown only while no command overlay is active.
        return !hasCommandOverlay() && super.onPrepareOptionsMenu(menu);
    }

    protected void processCompute(int computeCode, int param) {
        callUpdateControlsEnabling(false);
        showSablier(true);
        // This activity is the Compute callback, and onComputeDone undoes this disabling and the
        // sablier when the work finishes.
        new Compute(this, computeCode, param).execute();
    }

    @Override
    public void onComputeDone(boolean isCompleted, int computeCode, int param) {
        // An incomplete compute only shows a warning; the list is still rebuilt according to its
        // code.
        if ( ! isCompleted ) showToast(R.string.compute_warning);
        afterCompute(computeCode, param);
        callUpdateControlsEnabling(true);
        showSablier(false);
    }

    protected void afterCompute(int computeCode, int param) {
        // Codes 0, 1, 2, 4 and 5 map to the calls below, with param only used by code 2. Any other
        // code, including 3, is only logged.
        switch (computeCode) {
            case 0:
                fillNewList();
                break;
            case 1:
                replaceList();
                break;
            case 2:
                replaceListExpanding(param);
                break;
            case 4:
                refreshLines();
                break;
            case 5:
                finish();
                break;
            default:
                Debug.error("SelectableListActivity onComputeDone afterCode inattendu", computeCode);
        }
    }

    protected void showSablier(boolean active) {
        if ( sablier != null ) {
            sablier.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
        // Controls are set to the opposite of the sablier state, so showing it disables them and
        // hiding it re-enables them.
        callUpdateControlsEnabling(!active);
    }

}
