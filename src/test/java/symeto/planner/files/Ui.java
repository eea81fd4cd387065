/*
 * Static test helpers for the file-list tests. They place files where the app looks (a public
 * folder under Downloads, a private one under the app's external files) and build project saves
 * and MS-Project fixtures. They also drive activities as a user would: reading list rows, tapping
 * them, firing row and toolbar items by numeric-shortcut letter, and reading or clicking inside
 * the fragment tagged "Command tag". Most helpers run the main looper before or after they act, so
 * queued work lands before the next read. projectSave loads the fixture into the static project of
 * Global and Projet, then clears it.
 */
package symeto.planner.files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.commands.BaseCommand;
import symeto.planner.common.LocalCalendar;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.mspmpp.MppFixture;
import symeto.planner.ppxml.Save;
import symeto.planner.root.Global;

/** Drives the file lists the way a user does: rows, row and option menus, command boxes. */
final class Ui {
    static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * The public folder, a fixed subfolder of Downloads.
     */
    static File publicFile(String name) { return new File(downloads("ProjectPlanningReserved"), name); }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * The private folder, a subfolder of the app's external files.
     */
    static File privateFile(String name) { return new File(app().getExternalFilesDir("ProjectPlanning"), name); }

    /**
     * Each test on a device with its storage mounted, where a compute ends as soon as the main looper
     * runs. Robolectric gives every test new storage folders, but FileProvider keeps the roots it
     * first found in a static cache, which no API clears: it is emptied before and after each test.
     */
    static TestRule device() {
        return new ExternalResource() {
            @Override protected void before() {
                forgetRoots();
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                // AsyncTask work runs on the calling thread.
                ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            }

            @Override protected void after() { forgetRoots(); }

            // sCache is a private static field, so it is reached by reflection and emptied in
            // place.
            private void forgetRoots() {
                ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            }
        };
    }

    /**
     * Runs every task due on the main looper now.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static List<String> rows(Activity a) {
        // Idles first, so pending list updates are drawn before reading.
        idle();
        ListView list = a.findViewById(R.id.listView1);
        return texts(list);
    }

    /**
     * Inflates each row anew from the adapter. A row with a header view yields header text
     * followed by body text; a row lacking textView_text is itself a TextView. Each result is
     * trimmed, for example "Demo Plan-Ed1 (plan.xml)".
     */
    static List<String> texts(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView hdr = row.findViewById(R.id.textView_hdr), text = row.findViewById(R.id.textView_text);
            if (text == null) text = (TextView) row;
            rows.add(((hdr == null ? "" : hdr.getText()) + "" + text.getText()).trim());
        }
        return rows;
    }

    /** Touches the first row starting with text: on its name (open or display), or on its icon (select only). */
    static void tap(Activity a, String text, boolean onName) {
        List<String> rows = rows(a);
        // Finds the first row whose text starts with the given text; if none does, the failure
        // lists all rows.
        int pos = 0;
        while (pos < rows.size() && !rows.get(pos).startsWith(text)) pos++;
        assertTrue(text + " in " + rows, pos < rows.size());
        ListView list = a.findViewById(R.id.listView1);
        // The click below carries no position, so a touch-down at x 1000 (on the name) or x 0 (on
        // the icon) goes first.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, onName ? 1000 : 0, 0, 0));
        // Position and id are both passed as pos.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    /** Selects the row, then runs its action-mode item of that letter through the activity's own callbacks. */
    static void act(SelectablesListActivity a, String text, char key) {
        // A tap on the icon only selects the row.
        tap(a, text, false);
        // A bare MenuBuilder stands in for the action mode's menu, and each callback gets null as
        // its mode.
        Menu menu = new MenuBuilder(a);
        a.onCreateActionMode(null, menu);
        a.onPrepareActionMode(null, menu);
        a.onActionItemClicked(null, visible(menu, key));
        idle();
    }

    static void option(Activity a, char key) {
        idle();
        // The letter must match a visible item of the toolbar menu, found in submenus too.
        a.onOptionsItemSelected(visible(((Toolbar) a.findViewById(R.id.toolbar)).getMenu(), key));
        idle();
    }

    /**
     * Searches depth first, each submenu before the next item, for the item whose numeric shortcut
     * is key; returns null when none matches.
     */
    static MenuItem item(Menu menu, char key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getNumericShortcut() == key) return item;
            MenuItem sub = item.hasSubMenu() ? item(item.getSubMenu(), key) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    private static MenuItem visible(Menu menu, char key) {
        MenuItem item = item(menu, key);
        assertTrue("item " + key, item != null && item.isVisible());
        return item;
    }

    static BaseCommand box(FragmentActivity a) {
        idle();
        // The open command box is the fragment under this tag; a missing box fails the test.
        BaseCommand box = (BaseCommand) a.getSupportFragmentManager().findFragmentByTag("Command tag");
        assertNotNull("no command box", box);
        return box;
    }

    /**
     * Reads a TextView inside the current command box.
     */
    static String text(FragmentActivity a, int id) { return ((TextView) box(a).getView().findViewById(id)).getText().toString(); }

    static void click(FragmentActivity a, int button) {
        View view = box(a).getView().findViewById(button);
        // A disabled or hidden button fails the test instead of being clicked.
        assertTrue(view.isEnabled() && view.isShown());
        view.performClick();
        idle();
    }

    static Intent started(Activity a) {
        // Each call takes one intent off the shadow's queue of started activities.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    static File write(File file, byte[] bytes) throws Exception {
        // Creates missing folders, overwrites any existing file, and returns the file so calls can
        // be chained.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A small MS-Project XML (MSPDI) file: two tasks, the second after the first. */
    static final String MSPDI = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
            + "<Project xmlns=\"http://schemas.microsoft.com/project\"><Name>site.xml</Name><Title>Site works</Title>"
            + "<StartDate>2024-01-08T08:00:00</StartDate><FinishDate>2024-01-10T17:00:00</FinishDate><CalendarUID>1</CalendarUID>"
            + "<Calendars><Calendar><UID>1</UID><Name>Standard</Name><IsBaseCalendar>1</IsBaseCalendar><WeekDays>"
            + "<WeekDay><DayType>1</DayType><DayWorking>0</DayWorking></WeekDay></WeekDays></Calendar></Calendars><Tasks>"
            + "<Task><UID>0</UID><ID>0</ID><Name>Site works</Name><OutlineLevel>0</OutlineLevel></Task>"
            + "<Task><UID>1</UID><ID>1</ID><Name>Dig</Name><OutlineLevel>1</OutlineLevel><Start>2024-01-08T08:00:00</Start>"
            + "<Finish>2024-01-09T17:00:00</Finish><Duration>PT16H0M0S</Duration></Task>"
            + "<Task><UID>2</UID><ID>2</ID><Name>Pour</Name><OutlineLevel>1</OutlineLevel><Start>2024-01-10T08:00:00</Start>"
            + "<Finish>2024-01-10T17:00:00</Finish><Duration>PT8H0M0S</Duration>"
            + "<PredecessorLink><PredecessorUID>1</PredecessorUID><Type>1</Type></PredecessorLink></Task>"
            + "</Tasks><Resources/><Assignments/></Project>";

    /**
     * Rows of the list inside the current command box.
     */
    static List<String> outline(FragmentActivity a) { return texts(box(a).getView().findViewById(R.id.listView1)); }

    /**
     * Item names in the order of Projet.getSortedItems.
     */
    static List<String> items() {
        List<String> names = new ArrayList<>();
        for (Item item : Projet.getSortedItems()) names.add(item.getNom());
        return names;
    }

    static byte[] mpp() throws Exception { return MppFixture.build(16); }

    /** The fixture's project, saved as the editor saves it (CentralActivity.save): next edition, time, Save. */
    static byte[] projectSave(int edition) throws Exception {
        // Resources are set before the import reads the fixture.
        Global.setResources(app().getResources());
        // Loads the fixture bytes into the static project under the name demo.mpp.
        FileSwitcher.importStream(app(), new ByteArrayInputStream(mpp()), "demo.mpp", "dflt");
        Global.getProjetItem().setIntPar(1, edition);
        Global.getProjetItem().setIntPar(2, LocalCalendar.getMinutesNow());
        byte[] save = saved();
        // Clears the static project, so the test starts with nothing loaded.
        Global.cleanProject();
        return save;
    }

    static byte[] saved() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes the project currently loaded; a false return from save fails the test.
        assertTrue(new Save().save(out));
        return out.toByteArray();
    }

    private Ui() {}
}
