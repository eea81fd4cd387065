/*
 * Tests ProjectActivity on a project made by ProjectUtil.createProject, starting the screen from
 * an intent that carries two other project names and the global project bundle. Screen drives each
 * test: it taps list rows, picks toolbar and action-mode items by their numeric shortcut, fills
 * and confirms the command-box fragment, and idles the main looper between steps. The assertions
 * read the project back through Projet and Global. The calendar helpers find rules by external key
 * or ask whether a date is worked. The preferences and settings tests reuse Screen and start.
 */
package symeto.planner.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.appcompat.widget.Toolbar;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.adapters.TreeBase;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.Preferences;
import symeto.planner.files.FileSwitcher;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Projet;
import symeto.planner.mspmpp.MppFixture;
import symeto.planner.root.Global;

/** ProjectActivity as CentralActivity.editProject starts it, on a project made as MainActivity makes one. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {
    static final int BEGIN = new LocalCalendar(2023, 1, 2).getDate();  // a Monday
    private final Context ctx = RuntimeEnvironment.getApplication();
    private Screen s;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // Compute runs at once, its result on the looper
        Preferences.newPrefs(null);
        Global.cleanAll();
        ProjectUtil.createProject(ctx, "Alpha", BEGIN);  // as MainActivity does; calendar: the US defaults
        s = start();
    }

    /**
     * Builds a new ProjectActivity from the global project as it stands now, so tests call it
     * again after replacing the project. The two names are the other projects that the name edit
     * is checked against.
     */
    static Screen start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class);
        intent.putStringArrayListExtra("Project names", new ArrayList<>(Arrays.asList("alpha", "beta")));
        intent.putExtra("Proj bundle", Global.getProjetBundle());
        return new Screen(Robolectric.buildActivity(ProjectActivity.class, intent).setup().get());
    }

    /**
     * Turns a month-and-day number into a date: 1226 gives month 12, day 26.
     */
    static int day(int year, int monthDay) { return new LocalCalendar(year, monthDay / 100, monthDay % 100).getDate(); }

    /**
     * Asks the global project's calendar whether that date is a working day.
     */
    static boolean worked(int year, int monthDay) { return Global.getCalendar().isWorked(day(year, monthDay)); }

    static TreeSet<CalendarItem> cal() { return Global.getProjetItem().getCalSet(); }

    /**
     * Linear search of the project's calendar for the rule with that external key. It returns null
     * when none matches, which tests use to show that a rule is gone.
     */
    static CalendarItem rule(String extKey) {
        for (CalendarItem item : cal()) if (item.toExtKey().equals(extKey)) return item;
        return null;
    }

    @Test
    public void nameIsEditedButNotToAnotherProjects() {
        s.action(71, 'M');
        s.type(R.id.edit1, "BETA");
        // 'BETA' differs from the listed name 'beta' only in case, and OK stays disabled. 'Gamma'
        // is accepted and enables the fab.
        assertFalse(s.command().findViewById(R.id.btn_ok).isEnabled());
        s.type(R.id.edit1, "Gamma");
        s.ok();
        assertEquals("Gamma", Projet.getProjetNom());
        assertTrue(s.fab().isEnabled());
    }

    @Test
    public void beginDateMovesOneYear() {
        s.action(4, 'M');
        s.turn(R.id.picker_frame0, 1);
        s.ok();
        // BEGIN + 365 lands on the same date in 2024, since 2023 has 365 days.
        assertEquals(BEGIN + 365, Projet.getProjetBegin());
    }

    @Test
    public void estimatedWeeksAreSetWithinBounds() {
        s.action(12, 'M');
        s.type(R.id.edit_number, "0");
        assertFalse(s.command().findViewById(R.id.btn_ok).isEnabled());
        s.type(R.id.edit_number, "20");
        s.ok();
        assertEquals(20, Global.getProjetItem().getIntPar(0));
        // 0 weeks is refused. 20 is stored as integer parameter 0 and shown on the row of control
        // 12.
        assertTrue(s.text(s.row(12)).contains(" 20 "));
    }

    @Test
    public void descriptionIsAddedFromTheMenu() {
        s.menu('C');
        s.type(R.id.edit1, "Scope");
        s.ok();
        assertEquals("Scope", Global.getProjetItem().getTextPar(1));
        assertTrue(s.text(s.row(51)).endsWith(" Scope"));
    }

    @Test
    public void calendarResetsToEachCountryDefaults() {
        char[] keys = {'F', 'U', 'G', 'O'};
        String[] labels = {"Bastille Day", "Thanksgiving Day", "Boxing Day", "Good Friday"};
        int[] groups = {201, 205, 201, 203};  // their group titles: annual, ranked, Easter days
        int[][] off = {{714}, {1123, 102}, {1226}, {407, 1101}};  // 2023: Jan 1 a Sunday, Nov 30 the last Thursday
        int[][] on = {{1226, 407, 102}, {1130, 714}, {1123, 1101}, {1226, 102}};
        for (int i = 0; i < keys.length; i++) {
            s.menu(keys[i]);
            // A tap toggles a group, so it is tapped only when still closed. A group left open by
            // an earlier reset would otherwise close.
            if (!s.act.isExpanded(groups[i])) s.tap(groups[i]);
            assertTrue(labels[i], s.hasRow("<" + labels[i] + ">"));
            // Good Friday 2023 falls on 7 April, which is why 407 is off under 'O' and worked
            // under 'F'.
            for (int md : off[i]) assertFalse(keys[i] + " " + md, worked(2023, md));
            for (int md : on[i]) assertTrue(keys[i] + " " + md, worked(2023, md));
        }
        s.menu('M');  // a rule added after a reset goes to the new calendar
        s.ok();
        s.type(R.id.edit1, "Audit");
        s.ok();
        assertEquals("Audit", rule("4" + (LocalCalendar.getDateNow() + 1)).label);
    }

    @Test
    public void calendarResetFromPreferencesCopiesTheirs() {
        TreeSet<CalendarItem> prefsCal = Preferences.getPrefs(ctx).getCalSet();
        int size = prefsCal.size();
        s.menu('F');
        s.menu('P');
        // After 'P', the project's rules equal the preferences' in iteration order. Deleting
        // Thanksgiving Day then shrinks only the project's set, so the two sets are separate
        // objects.
        assertEquals(new ArrayList<>(prefsCal), new ArrayList<>(cal()));
        s.tap(205);
        s.action("<Thanksgiving Day>", 'D');
        assertEquals(size - 1, cal().size());
        assertEquals(size, prefsCal.size());  // the preferences keep their calendar
    }

    @Test
    public void eachRuleIsAddedFromTheMenu() {
        int tomorrow = LocalCalendar.getDateNow() + 1;
        // Each key is the menu shortcut followed by the external key the new rule should get. For
        // 'N' the date number is multiplied by 100 and the default length 5 added, so a date
        // number of 20000 gives 2000005.
        String[] keys = {"J16301", "L350", "K5711", "M4" + tomorrow, "X2" + tomorrow, "N6" + (tomorrow * 100 + 5)};
        for (String key : keys) {
            s.menu(key.charAt(0));
            s.ok();      // the default day: June 30, Easter + 4, first Sunday of July, tomorrow
            // The 'N' rule takes a second OK for its length and has no label, so there is no
            // labelled row to look for.
            if (key.charAt(0) == 'N') {
                s.ok();  // 5 days
            } else {
                s.type(R.id.edit1, "New " + key.charAt(0));
                s.ok();
                assertTrue(key, s.hasRow("<New " + key.charAt(0) + ">"));
            }
            assertTrue(key, cal().contains(rule(key.substring(1))));
        }
    }

    @Test
    public void ruleValueAndPeriodLengthAreChanged() {
        // Group 201 is opened first so that its rule rows exist to be found.
        s.tap(201);
        s.action("<Christmas Day>", 'M');
        assertFalse(s.command().findViewById(R.id.btn_ok).isEnabled());  // Dec 25 is taken: by itself
        // One step on picker_frame2 keeps the label under key 112261, key 112251 goes, and the day
        // off moves from 25 to 26 December 2023.
        s.turn(R.id.picker_frame2, 1);
        s.ok();
        assertEquals("Christmas Day", rule("112261").label);
        assertEquals(null, rule("112251"));
        assertFalse(worked(2023, 1226));
        assertTrue(worked(2023, 1225));
        s.menu('N');
        s.ok();
        s.ok();
        s.action(" / 5 ", 'R');
        s.type(R.id.edit_number, "9");
        s.ok();
        // The 'N' rule accepted with both defaults shows ' / 5 ' in its row. Setting its range to
        // 9 changes the last two digits of its key from 05 to 09.
        assertEquals(9, rule("6" + ((LocalCalendar.getDateNow() + 1) * 100 + 9)).getRange());
    }

    @Test
    public void ruleIsLabelled() {
        s.tap(201);
        s.action("<Veterans Day>", 'L');
        s.type(R.id.edit1, "Armistice");
        s.ok();
        // Relabelling keeps the key 111111 and replaces the label shown in the row.
        assertEquals("Armistice", rule("111111").label);
        assertTrue(s.hasRow("<Armistice>") && !s.hasRow("<Veterans Day>"));
    }

    @Test
    public void annualDayIsReportedFromSaturday() {
        assertTrue(worked(2026, 706));  // July 4 2026 is a Saturday, only Sundays are reported
        s.tap(201);
        s.action("<Independence Day>", 'T');
        assertEquals("Independence Day", rule("17042").label);
        // After 'T' the rule's key becomes 17042, and Monday 6 July 2026 is now off.
        assertFalse(worked(2026, 706));
    }

    @Test
    public void ruleIsDeleted() {
        // Memorial Day, the last Monday of May, falls on 29 May 2023. It is off before the
        // deletion and worked after it.
        assertFalse(worked(2023, 529));
        s.tap(205);
        s.action("<Memorial Day>", 'D');
        assertFalse(s.hasRow("<Memorial Day>"));
        assertEquals(null, rule("5552"));
        assertTrue(worked(2023, 529));
    }

    @Test
    public void restWeekdaysAreAddedAndRemoved() {
        // The day name chooses which 'A' or 'Z' item is clicked. getLongDay(1) is Sunday, so 6 and
        // 7 name Friday and Saturday, and 6 and 7 January 2023 are a Friday and a Saturday.
        s.action(106, 'A', MyDateFormat.getLongDay(6));
        s.action(106, 'Z', MyDateFormat.getLongDay(1));  // Sunday leaves the Saturday-and-Sunday rule
        assertTrue(s.text(s.row(106)).endsWith(" " + MyDateFormat.getLongDay(6) + ", " + MyDateFormat.getLongDay(7)));
        assertTrue(rule("06") != null && rule("07") != null && rule("00") == null && rule("01") == null);
        assertTrue(worked(2023, 108));  // a Sunday
        assertFalse(worked(2023, 106) || worked(2023, 107));
    }

    @Test
    public void editionIsResetAfterConfirming() throws Exception {
        // The screen is started again after the import, so its intent carries the project bundle
        // as it stands then.
        FileSwitcher.importStream(ctx, new ByteArrayInputStream(MppFixture.build(16)), "demo.mpp", "dflt");
        s = start();
        int edition = Projet.getProjetEdition();
        assertTrue(edition > 0);
        // 'Q' only opens a dialog. The edition drops to 0 once the positive button is pressed, and
        // the first row then shows the initing_edition text.
        s.menu('Q');
        assertEquals(edition, Projet.getProjetEdition());
        s.confirm();
        assertEquals(0, Projet.getProjetEdition());
        assertTrue(s.text(s.row(0)).contains(ctx.getString(R.string.initing_edition)));
    }

    /** The screen as a user drives it: rows of its list, toolbar and action-mode menus, command boxes. */
    static class Screen {
        /**
         * The activity under test. Every helper reads its views, menus and fragments.
         */
        final SelectablesListActivity act;

        /**
         * Idles once on construction, so work posted during setup is done before the first lookup.
         */
        Screen(SelectablesListActivity act) { this.act = act; idle(); }

        /**
         * Runs the tasks queued on the paused main looper. Helpers call it so that each step's
         * posted work lands before the next step reads the screen.
         */
        static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

        ListView list() { return act.findViewById(R.id.listView1); }

        /**
         * Builds a fresh view for row i from the adapter rather than reading the list's children.
         * A row without textView_text reads as empty.
         */
        String text(int i) {
            View v = list().getAdapter().getView(i, null, list());
            TextView text = v.findViewById(R.id.textView_text);
            return text == null ? "" : text.getText().toString();
        }

        /** The row of a control uid, or the first row whose text holds a string. */
        int row(Object key) {
            // A numeric key matches a row's uid by equals. A String key also matches a row whose
            // text contains it. The first matching row wins.
            for (int i = 0; i < list().getAdapter().getCount(); i++) {
                if (key.equals(((TreeBase) list().getAdapter().getItem(i)).getUid())
                        || key instanceof String && text(i).contains((String) key)) return i;
            }
            throw new AssertionError("no row " + key);
        }

        boolean hasRow(Object key) {
            // Turns row's failure into false, so a test can assert that a row is absent.
            try { row(key); return true; } catch (AssertionError e) { return false; }
        }

        /** Taps a row on its icon: selects it, or opens/closes a title's group. */
        void tap(Object rowKey) {
            // Passes a freshly built row view, with position and id both i, to the list's item
            // click.
            int i = row(rowKey);
            list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
        }

        /** Selects a row and picks an item of the action mode it opens. */
        void action(Object rowKey, char key, String title) {
            // The action mode is driven by hand. A PopupMenu gives an empty menu,
            // onCreateActionMode fills it and onPrepareActionMode adjusts it, all with no
            // ActionMode object. Then the matching item is clicked.
            tap(rowKey);
            Menu menu = new PopupMenu(act, list()).getMenu();
            assertTrue(act.onCreateActionMode(null, menu));
            act.onPrepareActionMode(null, menu);
            act.onActionItemClicked(null, notNull(find(menu, key, title)));
            idle();
        }

        void action(Object rowKey, char key) { action(rowKey, key, null); }

        void menu(char key) {
            // Idles first so earlier posted work, which may change the toolbar menu, has run
            // before the search.
            idle();
            act.onOptionsItemSelected(notNull(find(((Toolbar) act.findViewById(R.id.toolbar)).getMenu(), key, null)));
            idle();
        }

        static MenuItem find(Menu menu, char key, String title) {
            // Searches depth first through the menu and its submenus. Hidden items, and any
            // submenu under them, are skipped. An item matches when its numeric shortcut equals
            // key and, if a title is given, its title has the same text. The result is null when
            // nothing matches.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                MenuItem found = !item.isVisible() ? null : item.hasSubMenu() ? find(item.getSubMenu(), key, title)
                        : item.getNumericShortcut() == key && (title == null || title.contentEquals(item.getTitle())) ? item : null;
                if (found != null) return found;
            }
            return null;
        }

        static MenuItem notNull(MenuItem item) {
            // Fails with a plain message instead of passing null on to the activity.
            if (item == null) throw new AssertionError("no such visible menu item");
            return item;
        }

        View command() {
            // Idles so that a pending fragment transaction showing the command box has been
            // applied before the fragment is looked up by its tag.
            idle();
            return act.getSupportFragmentManager().findFragmentByTag("Command tag").getView();
        }

        void type(int id, String text) { ((EditText) command().findViewById(id)).setText(text); }

        /** Turns a picker of the command box by some steps, as the wheel reports it. */
        void turn(int frameId, int steps) {
            // NumberPicker.setValue does not call the change listener, so the listener is called
            // by hand with the old and new values, as a wheel turn reports them. From 5, one step
            // reports 5 to 6.
            NumberPicker picker = command().findViewById(frameId).findViewById(R.id.numberPicker1);
            int old = picker.getValue();
            picker.setValue(old + steps);
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, old + steps);
        }

        void ok() {
            View ok = command().findViewById(R.id.btn_ok);
            // Fails if OK is disabled, so a test cannot confirm a box the screen would refuse.
            assertTrue("OK enabled", ok.isEnabled());
            ok.performClick();
            idle();
        }

        View fab() { return act.findViewById(R.id.fab); }

        void confirm() {
            // Presses the positive button of the latest dialog. The idle before lets the dialog be
            // shown, and the idle after lets the work its click posts complete.
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }
}
