/*
 * Robolectric tests that drive CentralActivity as a user would and then check both the screen and
 * the static project model. Before each test, newProject resets the global model to an empty
 * project named "Plan". openCentral computes that project and launches the activity with its
 * bundle. The helpers pick toolbar options and action-mode entries by numeric shortcut, tap list
 * rows, confirm the command fragment, and read back either the visible rows or the model's item
 * names. AsyncTask work runs inline and every helper idles the main looper, so each assertion sees
 * the finished result of the step before it.
 */
package symeto.planner.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.adapters.TreeBase;
import symeto.planner.files.FileSwitcher;
import symeto.planner.files.MainActivity;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.Compute;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;
import symeto.planner.mspmpp.MppFixture;
import symeto.planner.root.Global;

@RunWith(RobolectricTestRunner.class)
public class CentralActivityTest {
    /**
     * Project begin as a day count since 1970; expected dates are offsets from it, so a 3-day task
     * starting here ends at MONDAY + 2 (days MONDAY, +1, +2).
     */
    static final int MONDAY = 19786; // 2024-03-04

    @Before
    public void setUp() { newProject(); }

    /** An empty project as MainActivity creates it, computes run at once, storage mounted. */
    static void newProject() {
        // Paused AsyncTasks now run on the calling thread at execute, so computes started by the
        // activity have finished before the next test line reads the model.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The model lives in static fields, so it is cleared before the new project is created,
        // and no items from an earlier test leak in.
        Global.cleanProject();
        ProjectUtil.createProject(RuntimeEnvironment.getApplication(), "Plan", MONDAY);
    }

    // ---- helpers shared with ItemActivityTest

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** As MainActivity.editCentral: the project computed, then its bundle and the names. */
    static CentralActivity openCentral() {
        // The activity receives the project as a bundle, so the project is computed first to make
        // the bundle carry computed dates.
        new Compute(null, 0, 0).compute2();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CentralActivity.class);
        intent.putStringArrayListExtra("Project names", new ArrayList<>());
        intent.putExtra("Proj bundle", Global.getProjetBundle());
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // work posted during startup run before the test continues.
        CentralActivity a = Robolectric.buildActivity(CentralActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The visible menu entry of that shortcut, as a user sees it (submenus of visible entries included). */
    static MenuItem find(Menu menu, char key) {
        // Depth-first search that skips hidden entries together with their submenus; null means no
        // visible match, which option and action report through assertNotNull with the key.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i), sub = null;
            if (!item.isVisible()) continue;
            if (item.getNumericShortcut() == key) return item;
            if (item.hasSubMenu() && (sub = find(item.getSubMenu(), key)) != null) return sub;
        }
        return null;
    }

    static void option(SelectablesListActivity a, char key) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The search runs on the toolbar's own menu, since that is where these shortcuts are
        // looked up for a SelectablesListActivity.
        MenuItem item = find(toolbar.getMenu(), key);
        assertNotNull("option " + key, item);
        a.onOptionsItemSelected(item);
        idle();
    }

    /** Taps the line of the control (item line: the item's uid), on its text or on its icon. */
    static void tap(SelectablesListActivity a, int uid, boolean onText) {
        ListView list = a.findViewById(R.id.listView1);
        assertTrue(list.isEnabled());
        // Scans rows until one's TreeBase uid matches, so the item must be on a visible row (a
        // member of a collapsed group is not).
        int line = 0;
        while (((TreeBase) list.getAdapter().getItem(line)).getUid() != uid) line++;
        // The ACTION_DOWN comes before the click so the list has a touch position when the click
        // is handled: x 900 is the text side, x 1 the icon side.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, onText ? 900 : 1, 5, 0));
        list.performItemClick(list.getAdapter().getView(line, null, list), line, line);
        idle();
    }

    static void action(SelectablesListActivity a, char key) {
        // The action mode is read from the private field nMode. Invalidating it refreshes the
        // entries for the current selection before find checks their visibility.
        ActionMode mode = ReflectionHelpers.getField(a, "nMode");
        mode.invalidate();
        MenuItem item = find(mode.getMenu(), key);
        assertNotNull("action " + key, item);
        a.onActionItemClicked(mode, item);
        idle();
    }

    static void ok(SelectablesListActivity a, int editId, String text) {
        // The command panel is the fragment tagged "Command tag". An editId of 0 leaves every
        // field as shown, and checking that OK is enabled makes a refused input fail here rather
        // than silently doing nothing.
        Fragment command = a.getSupportFragmentManager().findFragmentByTag("Command tag");
        View frame = command.getView();
        if (editId != 0) ((EditText) frame.findViewById(editId)).setText(text);
        assertTrue(frame.findViewById(R.id.btn_ok).isEnabled());
        frame.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    /**
     * Builds each row through the adapter and reads its text view, so only rows currently shown
     * are returned: a collapsed group yields just its own name.
     */
    static ArrayList<String> lines(SelectablesListActivity a) {
        ListView list = a.findViewById(R.id.listView1);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_text)).getText().toString());
        return rows;
    }

    /**
     * Model order, including members of collapsed groups, which lines() would not show.
     */
    static ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (Item item : Projet.getSortedItems()) names.add(item.getNom());
        return names;
    }

    /** A project of items made through the model, as a restore would: name, type, duration, member. */
    static Item add(Item item, boolean member) {
        // Appends after the last sorted item, or as the first item when the project is empty.
        // Passing true for member puts the item in the group above it, as in the group tests here.
        ArrayList<Item> items = Projet.getSortedItems();
        Projet.addItemAfter(item, items.isEmpty() ? null : items.get(items.size() - 1));
        item.setHasGroup(member);
        return item;
    }

    // ---- jobs

    @Test
    public void optionsAddTaskEventAndGroup() {
        // Options A, B and C create a task, an event and a group in that order; only the task gets
        // a value (3 in edit_number), and the event gets the name "Go".
        CentralActivity central = openCentral();
        option(central, 'A');
        ok(central, R.id.edit_number, "3");
        option(central, 'B');
        ok(central, R.id.edit_name, "Go");
        option(central, 'C');
        ok(central, 0, null);
        assertEquals(Arrays.asList("Task1", "Go", "Group1"), lines(central));
        ArrayList<Item> items = Projet.getSortedItems();
        // Item types follow creation order: 0 for the task, 1 for the event, 2 for the group.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(items.get(0).getItemType(), items.get(1).getItemType(), items.get(2).getItemType()));
        assertEquals(MONDAY + 2, items.get(0).getEndDate1970());  // computed: 3 days from the project begin
    }

    @Test
    public void tapExpandsGroupAndEditsTask() {
        Item g = add(new Groupe("G", true), false);
        Item t = add(new Tache("T", true, 2), true);
        CentralActivity central = openCentral();
        // A group is shown collapsed when the activity opens; tapping its text expands it and
        // shows the member T.
        assertEquals(Arrays.asList("G"), lines(central));
        tap(central, g.getUid(), true);
        assertEquals(Arrays.asList("G", "T"), lines(central));
        tap(central, t.getUid(), true);
        // Tapping a task's text opens ItemActivity with that item's uid in the "Uid" extra.
        Intent edit = shadowOf(central).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(t.getUid(), edit.getIntExtra("Uid", 0));
    }

    @Test
    public void deleteAfterConfirming() {
        add(new Tache("A", true, 2), false);
        Item g = add(new Groupe("G", true), false);
        add(new Tache("M", true, 2), true);
        CentralActivity central = openCentral();
        // Tapping the icon rather than the text is what the following action() call relies on.
        tap(central, g.getUid(), false);
        action(central, 'C');
        // Nothing is removed until the command is confirmed; confirming then removes the group and
        // its member M together, leaving only A.
        assertEquals(3, Projet.getSortedItems().size());
        ok(central, 0, null);
        assertEquals(Arrays.asList("A"), names());
        assertEquals(Arrays.asList("A"), lines(central));
        assertEquals(1, Global.getItemsCount());
    }

    @Test
    public void insertBeforeAndAddAfter() {
        Item a = add(new Tache("A", true, 2), false);
        Item b = add(new Tache("B", true, 2), false);
        CentralActivity central = openCentral();
        // Action E on B inserts "Before" ahead of it, and action J on A adds "After" behind it.
        // The type checks show E made a task and J an event.
        tap(central, b.getUid(), false);
        action(central, 'E');
        ok(central, R.id.edit_name, "Before");
        tap(central, a.getUid(), false);
        action(central, 'J');
        ok(central, R.id.edit_name, "After");
        assertEquals(Arrays.asList("A", "After", "Before", "B"), lines(central));
        assertTrue(Projet.getSortedItems().get(1).isEvent() && Projet.getSortedItems().get(2).isTache());
    }

    @Test
    public void moveUpAndDownKeepsGroupBlocks() {
        Item a = add(new Tache("A", true, 2), false);
        add(new Groupe("G", true), false);
        add(new Tache("M", true, 2), true);
        Item b = add(new Tache("B", true, 2), false);
        CentralActivity central = openCentral();
        tap(central, b.getUid(), false);
        // One step up moves B over the whole G-and-M block. A then needs two steps down: one past
        // B and one past the whole block.
        action(central, 'M');
        assertEquals(Arrays.asList("A", "B", "G", "M"), names());
        tap(central, a.getUid(), false);
        action(central, 'N');
        action(central, 'N');
        assertEquals(Arrays.asList("B", "G", "M", "A"), names());
    }

    @Test
    public void attachToGroupAboveAndDetach() {
        Groupe g = (Groupe) add(new Groupe("G", true), false);
        Item t = add(new Tache("T", true, 2), false);
        CentralActivity central = openCentral();
        tap(central, t.getUid(), false);
        // Action O attaches T to the group above it, and action P detaches it again, emptying the
        // group's member list.
        action(central, 'O');
        assertTrue(t.hasGroup());
        assertEquals(Arrays.asList(t), g.getGroupMembers());
        assertEquals(Arrays.asList("G", "T"), lines(central));
        tap(central, t.getUid(), false);
        action(central, 'P');
        assertFalse(t.hasGroupFlag());
        assertTrue(g.getGroupMembers().isEmpty());
    }

    @Test
    public void linkEntryAddsPredecessor() {
        Item a = add(new Tache("A", true, 3), false);
        Item b = add(new Tache("B", true, 2), false);
        CentralActivity central = openCentral();
        // Without links B starts on the project begin. After linking, it is an explicit successor
        // of A and starts the day after A's 3 days (MONDAY, +1, +2).
        assertEquals(MONDAY, b.getBeginDate1970());
        tap(central, b.getUid(), false);
        action(central, 'L');
        assertTrue(b.hasExplicitPredecessor(a));
        assertEquals(MONDAY + 3, b.getBeginDate1970());
        assertEquals(central.getString(R.string.linked_to) + " A", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesXmlThatHomeListsAndReopensEqual() throws Exception {
        CentralActivity central = openCentral();
        View fab = central.findViewById(R.id.fab_central);
        option(central, 'A');
        ok(central, 0, null);
        assertTrue(fab.isEnabled());
        // The first save of a never-saved project goes straight to "Plan.xml" as edition 1 and
        // disables the button until the next change.
        fab.performClick();                        // never saved: saved at once under a new name
        idle();
        assertEquals("Plan.xml", Projet.getSavedFileName());
        assertEquals(1, Projet.getProjetEdition());
        assertFalse(fab.isEnabled());
        option(central, 'B');
        ok(central, 0, null);
        fab.performClick();
        idle();
        // Once a file name exists, a save opens a popup: its first entry writes over the same file
        // as edition 2, and item_save_new writes a new file as edition 3.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();
        assertEquals("Plan.xml", Projet.getSavedFileName());
        assertEquals(2, Projet.getProjetEdition());
        option(central, 'C');
        ok(central, 0, null);
        fab.performClick();
        idle();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_save_new));
        idle();
        String newName = Projet.getSavedFileName();
        assertNotEquals("Plan.xml", newName);
        assertEquals(3, Projet.getProjetEdition());
        ArrayList<Item> saved = new ArrayList<>(Projet.getSortedItems());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String rows = lines(main).toString();
        // The home list shows both saved files with their names in parentheses.
        assertTrue(rows, rows.contains("(Plan.xml)") && rows.contains("(" + newName + ")"));
        File file = new File(central.getExternalFilesDir("ProjectPlanning"), newName);
        // A return of 0 is taken as success; the reopened and recomputed items must equal the
        // items held before the reload.
        assertEquals(0, FileSwitcher.importStream(main, new FileInputStream(file), newName, "dflt"));
        new Compute(null, 0, 0).compute2();          // as MainActivity does after opening
        assertEquals(saved, Projet.getSortedItems());
        assertEquals(3, Projet.getProjetEdition());
        Projet.setModified(true);
        // After resetModified the project reports no unsaved changes, as it does after a save or
        // an open.
        Projet.resetModified(2, newName);  // as a save and an open do
        assertFalse(Projet.isModified());
    }

    @Test
    public void backWithChangesAsksBeforeSaving() {
        CentralActivity central = openCentral();
        option(central, 'A');
        ok(central, 0, null);
        // With unsaved changes, back opens a question instead of finishing; the positive button
        // saves to "Plan.xml" and then finishes the activity.
        central.onBackPressed();
        idle();
        assertFalse(central.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(central.isFinishing());
        assertEquals("Plan.xml", Projet.getSavedFileName());
        assertTrue(new File(central.getExternalFilesDir("ProjectPlanning"), "Plan.xml").exists());
    }

    @Test
    public void itemAddedAfterMppImportKeepsEveryItem() throws Exception {
        // Imports the fixture built by MppFixture.build(16) as "demo.mpp", then adds one task on
        // top.
        FileSwitcher.importStream(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(MppFixture.build(16)), "demo.mpp", "dflt");
        int count = Projet.getSortedItems().size();
        CentralActivity central = openCentral();
        option(central, 'A');
        ok(central, R.id.edit_name, "Extra");
        assertEquals(count + 1, Projet.getSortedItems().size());
        assertEquals(count + 1, Global.getItemsCount());
        // Both counts grow by exactly one, and a uid lookup returns the very same object for every
        // item, imported or added.
        for (Item item : Projet.getSortedItems()) assertSame(item, Projet.getItemByUid(item.getUid()));
    }
}
