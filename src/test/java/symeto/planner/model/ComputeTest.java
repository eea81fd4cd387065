/*
 * Checks the scheduler against hand-traced dates on a calendar with weekends off. Each test
 * appends items to the project's sorted list, links them by predecessor type and delay, runs
 * Compute's synchronous pass, and compares days in the count getBeginDate1970 returns. setUp
 * rebuilds the project before every test, so no items or links carry over from one test to the
 * next.
 */
package symeto.planner.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import symeto.planner.common.BaseCalItem;
import symeto.planner.root.Global;

/** The scheduling rules: a project over a calendar with weekends off, begun on Monday 2024-03-04. */
@RunWith(RobolectricTestRunner.class)
public class ComputeTest {
    /**
     * The project's begin day, a Monday; every expected date is an offset from it, so MON + 5 and
     * MON + 6 are the weekend.
     */
    private static final int MON = 19786;
    /**
     * setUp puts the weekly rule here; calendarDaysOff adds more rules to this same set before
     * rebuilding the calendar.
     */
    private final TreeSet<CalendarItem> cal = new TreeSet<>();

    @Before
    public void setUp() {
        cal.add(BaseCalItem.createWeekDayItem(0));
        Global.cleanProject();
        Projet.create(new ProjetItem("P", MON, 12, cal, 2), cal);
    }

    /**
     * Appends the item after the last sorted item, or first when the list is empty, then sets its
     * group flag. Items added with true right after a Groupe count as that group's members, as
     * groupSpansItsMembersAndOrdersItsNeighbours expects.
     */
    private static <T extends Item> T add(T item, boolean member) {
        ArrayList<Item> items = Projet.getSortedItems();
        Projet.addItemAfter(item, items.isEmpty() ? null : items.get(items.size() - 1));
        item.setHasGroup(member);
        return item;
    }

    private static Tache task(String name, boolean essential, int days) {
        return add(new Tache(name, essential, days), false);
    }

    /**
     * Runs on the calling thread with no listener; true means the pass succeeded.
     */
    private static boolean compute() {
        return new Compute(null, 0, 0).compute2();
    }

    private static void assertDates(Item item, int begin, int end) {
        assertEquals(item.getNom() + " begin", begin, item.getBeginDate1970());
        assertEquals(item.getNom() + " end", end, item.getEndDate1970());
    }

    @Test
    public void linksOfEachTypeWithTheirDelaysOverWorkedDays() {
        Tache a = task("A", true, 3);
        Tache b = task("B", true, 2);
        Tache c = task("C", true, 2);
        Tache d = task("D", true, 1);
        Tache e = task("E", true, 2);
        Item f = add(new Evenement("F", true), false);
        Tache g = task("G", true, 2);
        b.addPredecessor(a.getUid(), 0, 1);           // begin after A's end, one day later
        c.addPredecessor(a.getUid(), 1, 1);           // begin one day after A's begin
        d.addPredecessor(a.getUid(), 2, 0);           // end with A's end
        e.addPredecessor(b.getUid(), 3, 2);           // end two days after B's begin
        f.addPredecessor(b.getUid(), 0, 0);
        g.addPredecessor(a.getUid(), 0, 0);
        g.setFixedBegin(MON + 1);                     // a fixed begin is not pushed
        // A ends Wednesday. B's next day is Thursday, and the one-day delay moves it to Friday. C
        // starts the day after A's Monday. D ends with A, so its one day is Wednesday. E's two
        // days end on Monday, MON + 7. The event F takes Tuesday, the first worked day after B. G
        // keeps its fixed Tuesday although A ends later.
        assertTrue(compute());
        assertDates(a, MON, MON + 2);
        assertDates(b, MON + 4, MON + 7);             // Friday, then Monday over the weekend
        assertDates(c, MON + 1, MON + 2);
        assertDates(d, MON + 2, MON + 2);
        assertDates(e, MON + 4, MON + 7);
        assertEquals(MON + 8, f.getBeginDate1970());
        assertDates(g, MON + 1, MON + 2);
    }

    @Test
    public void groupSpansItsMembersAndOrdersItsNeighbours() {
        Tache p = task("P", true, 2);
        Groupe g = add(new Groupe("G", true), false);
        Tache m1 = add(new Tache("M1", true, 2), true);
        Tache m2 = add(new Tache("M2", true, 3), true);
        Tache s = task("S", true, 1);
        g.addPredecessor(p.getUid(), 0, 0);
        m2.addPredecessor(m1.getUid(), 0, 0);
        s.addPredecessor(g.getUid(), 0, 0);
        assertTrue(compute());
        // P fills Monday and Tuesday, so the group starts Wednesday, and M1 starts with it. M2's
        // three days are Friday, Monday and Tuesday, and the group ends with them. S follows the
        // group, not a member, on Wednesday.
        assertDates(g, MON + 2, MON + 8);
        assertDates(m1, MON + 2, MON + 3);
        assertDates(m2, MON + 4, MON + 8);
        assertDates(s, MON + 9, MON + 9);
    }

    @Test
    public void marginsCriticalTasksAndProjectEnds() {
        Tache a = task("A", true, 3);
        Tache b = task("B", true, 2);
        Tache c = task("C", true, 1);
        Tache d = task("D", true, 1);
        Tache f = task("F", true, 1);
        task("X", false, 10);
        b.addPredecessor(a.getUid(), 0, 1);
        f.addPredecessor(d.getUid(), 0, 0);
        assertTrue(compute());
        assertEquals(MON + 7, Projet.getEndDate(true));       // B, the last essential task
        assertEquals(MON + 11, Projet.getEndDate(false));     // X, ancillary
        // Margins are counted in worked days up to the essential end, MON + 7. C on Monday can
        // slip Tuesday to Friday and Monday, five days, free and total. D is held by F on Tuesday,
        // so it has no free margin, but both can slip four days.
        int[][] margins = new int[5][];
        Tache[] tasks = {a, b, c, d, f};
        for (int i = 0; i < 5; i++) margins[i] = new int[]{tasks[i].getIntPar(4), tasks[i].getIntPar(5)};
        assertArrayEquals(new int[][]{{0, 0}, {0, 0}, {5, 5}, {0, 4}, {4, 4}}, margins);   // free, total
        // Only A and B, the tasks with no total margin, come out critical.
        assertTrue(a.isCritical() && b.isCritical());
        assertFalse(c.isCritical() || d.isCritical() || f.isCritical());
        assertEquals(new TreeSet<>(Arrays.asList(b.getUid())), a.getAllSuccsMap().navigableKeySet());
    }

    @Test
    public void weeklyWorkloadsShareEachTaskOverItsWorkedDays() {
        Tache w = task("W", true, 10);
        w.setIntPar(1, 20);
        Tache y = task("Y", false, 2);
        y.setIntPar(1, 4);
        assertTrue(compute());
        // W's 20 over ten worked days is 2 a day, 10 in each of its weeks. Y is not essential, so
        // its 4 goes only into the first week's total: 10 + 4 = 14.
        ArrayList<Wkld> weeks = Wkld.fillWorkloads(Projet.getSortedItems());
        assertEquals(2, weeks.size());
        assertEquals(10f, weeks.get(0).ess, 0.001f);
        assertEquals(14f, weeks.get(0).tot, 0.001f);
        assertEquals(10f, weeks.get(1).ess, 0.001f);
        assertEquals(10f, weeks.get(1).tot, 0.001f);
    }

    @Test
    public void weeksBeginOnTheLocalesFirstDay() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "EG"));  // weeks begin on Saturday
        try {
            Global.cleanProject();
            // A project starting Wednesday makes the week start differ from the project start.
            Projet.create(new ProjetItem("P", MON + 2, 12, cal, 2), cal);  // a Wednesday
            task("W", true, 2).setIntPar(1, 2);
            assertTrue(compute());
            // The first week is dated from the Saturday before, MON - 2.
            assertEquals(MON - 2, Wkld.fillWorkloads(Projet.getSortedItems()).get(0).date);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void ganttLinkBreaksTwiceWhenItsGapCannotHoldBothEnds() {
        Tache a = task("A", true, 1);
        Tache b = task("B", true, 1);
        b.addPredecessor(a.getUid(), 0, 3);  // three days from A's end to B's begin
        assertTrue(compute());
        // ends 1.1 days wide: the gap holds two widths and a half-width for B's link (2.75), not
        // also one for A's (3.3), so the path takes a double break: 8 points, not 6
        assertEquals(8, new GanttLinks2(MON).getUnscaledLinkPaths(1.1f, 1, 1).get(0).length);
    }

    @Test
    public void itemMovedRightAfterAnEarlierOneTakesThatPlace() {
        Tache x = task("X", true, 1), y = task("Y", true, 1), z = task("Z", true, 1);
        // Z moves to second place, and Y, which followed X, moves down to third.
        Projet.moveItemAfter(z, x);
        assertEquals(Arrays.asList(x, z, y), Projet.getSortedItems());
    }

    @Test
    public void linkCycleIsReportedNotLoopedOn() {
        Tache a = task("A", true, 1);
        Tache b = task("B", true, 1);
        b.addPredecessor(a.getUid(), 0, 0);
        // Making A follow B is refused, since B already follows A.
        assertFalse(LinkItemWraper.canLink(Global.getItemsCount(), b, a, 0));   // refused when asked
        // Adding the link directly skips that check and closes the cycle A -> B -> A.
        a.addPredecessor(b.getUid(), 0, 0);
        // The background work runs on the calling thread, and idling the main looper then delivers
        // the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        boolean[] done = new boolean[2];
        new Compute((isOk, code, par) -> { done[0] = true; done[1] = isOk; }, 4, 0).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertFalse(done[1]);
        // After the failed pass, neither item in the cycle has a valid successor list.
        assertFalse(a.areSuccsValid() || b.areSuccsValid());
    }

    @Test
    public void calendarDaysOff() {
        cal.add(BaseCalItem.createAnnualDayItem(7, 4, 0, "Independence"));     // Thu 2024-07-04
        cal.add(BaseCalItem.createAnnualDayItem(12, 25, 2, "Christmas"));      // Sat 2027-12-25 -> Mon 27
        cal.add(BaseCalItem.createEasternRelItem(47, "Easter Monday"));        // Mon 2024-04-01
        cal.add(BaseCalItem.createRankedDay(5, 5, 2, "Last May Monday"));      // Mon 2024-05-27
        cal.add(BaseCalItem.createRangeItem(MON + 14, 3, "Break"));            // Mon 18 .. Wed 20 March
        cal.add(BaseCalItem.createDateItem(MON + 12, "Worked Saturday", false));
        cal.add(BaseCalItem.createDateItem(MON + 17, "Off", true));            // Thu 21 March
        Global.invalidateCalendar();
        Calendrier c = Global.getCalendar();
        int[] off = {19908, 21179, 19814, 19870, MON + 14, MON + 15, MON + 16, MON + 17, MON + 13};
        for (int day : off) assertFalse("day " + day, c.isWorked(day));
        int[] worked = {19907, 21177 - 1, 19815, 19866, MON + 12, MON + 18, 19871};
        for (int day : worked) assertTrue("day " + day, c.isWorked(day));
        assertEquals(4, c.getWorkedDays(MON + 11, MON + 21));                 // Fri, worked Sat, Fri, Mon
        // One worked day after the worked Saturday skips Sunday, the three-day break and the
        // Thursday off, landing on Friday MON + 18.
        assertEquals(MON + 18, c.addWorkedDays(MON + 12, 1));
        // Counting the project begin as 0, two weeks give 0..9, the worked Saturday is 10 and that
        // Friday is 11; date1970 maps 11 back.
        assertEquals(11, c.relativeBeginDate(MON + 18));
        assertEquals(MON + 18, c.date1970(11));
    }
}
