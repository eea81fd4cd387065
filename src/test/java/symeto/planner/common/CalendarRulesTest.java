/*
 * Builds calendar rules from their external keys and checks that each one survives a round trip
 * through its key, its edited values and an XML element. It also checks that each rule stays
 * inside its type's compare-key bounds and adds up into week-day summaries. The later tests load
 * rules into a fresh project through calendar(), which clears Global first, and then ask the
 * project's calendar which days are worked through worked(). worked() reads Global, so it only
 * means something after calendar() has run. The Easter test changes the default locale and puts it
 * back in a finally block.
 */
package symeto.planner.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import symeto.planner.model.CalendarItem;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.root.Global;

/** The calendar rules that CalActivity edits, the preferences store and Calendrier applies. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    /**
     * Gives the integer date LocalCalendar uses, so dates here can be compared with what rules
     * return and packed into keys.
     */
    private static int day(int year, int month, int dayOfMonth) {
        return new LocalCalendar(year, month, dayOfMonth).getDate();
    }

    /**
     * Packed into the date-bearing keys below, so those keys hold whatever integer LocalCalendar
     * gives for that day.
     */
    private static final int D = day(2023, 3, 15);
    /** One rule of each type, at the ends of their ranges where there are some. */
    private static final String[] KEYS = {"00", "06", "112251", "112312", "2" + D, "247481", "399", "30",
            "4" + D, "5552", "51257", "6" + (D * 100 + 14), "6" + (47481 * 100 + 99)};

    private static List<CalendarItem> items() {
        List<CalendarItem> items = new ArrayList<>();
        // Rules keyed with a leading 0 get an empty label and the rest get "L" plus their key, so
        // each round trip must also keep a distinct label.
        for (String key : KEYS) items.add(BaseCalItem.fromExtKey(true, key, key.startsWith("0") ? "" : "L" + key));
        return items;
    }

    @Test
    public void easterPickersGiveBackTheirDayWhateverTheWeekStart() {
        // Saved first, since Locale.setDefault changes the whole JVM and would otherwise carry
        // over into later tests.
        Locale locale = Locale.getDefault();
        try {
            for (Locale weekStart : new Locale[]{Locale.US, Locale.FRANCE, new Locale("ar", "EG")}) {
                Locale.setDefault(weekStart);  // weeks begin on Sunday, Monday, Saturday
                // Each value from 0 to 99 is split into an Easter week and day and joined again,
                // and it must come back unchanged under all three week starts.
                for (int value = 0; value <= 99; value++)
                    assertEquals(weekStart + " " + value, value, CalendarItem.getEasterValue(
                            CalendarItem.getEasterWeek(value), CalendarItem.getEasterDay(value)));
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void extKeysAndEditedValuesKeepEachRule() {
        List<CalendarItem> items = items();
        for (int i = 0; i < KEYS.length; i++) {
            CalendarItem item = items.get(i);
            assertEquals(KEYS[i], item.toExtKey());
            if (item.getItemType() > 0)  // what CalControl's boxes edit and rebuild
                assertEquals(KEYS[i], item, CalendarItem.fromValues(item.getItemType(), item.getCalValue(),
                        item.getExtraValue(), item.label));
        }
        // Picks "112251", "5552" and the first "6" key by their place in KEYS.
        CalendarItem christmas = items.get(2), ranked = items.get(9), range = items.get(11);
        assertEquals(List.of(12, 25, 1), List.of(christmas.getMonth(), christmas.getRange(), christmas.getReportType()));
        assertEquals(List.of(5, 5, 2), List.of(ranked.getMonth(), ranked.getRank(), ranked.getDay()));
        // A "6" key packs a date times 100 plus a range, so D * 100 + 14 reads back as date D and
        // range 14.
        assertEquals(List.of(D, 14), List.of(range.getDate(), range.getRange()));
        assertEquals(47, BaseCalItem.fromExtKey(false, "340", "").getRange());  // old keys counted 7 less
        // Each of these must be refused with null; "6" + D * 100, for one, packs a range of 0.
        for (String bad : new String[]{"102290", "6" + D * 100, "5605", "08", "9123", "1"})
            assertNull(bad, BaseCalItem.fromExtKey(true, bad, ""));
    }

    @Test
    public void xmlElementsKeepEachRule() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        for (CalendarItem item : items()) {
            Element element = doc.createElement("Calendar");
            item.fillElement(element);
            // fillElement writes the rule and fromElement must rebuild an equal one, label
            // included.
            assertEquals(item.toExtKey(), item, BaseCalItem.fromElement(element));
        }
    }

    @Test
    public void compareKeysKeepEachTypeInsideItsBounds() {
        for (CalendarItem item : items()) {
            for (int type = 0; type <= 6; type++) {
                int key = item.getCompareKey();
                // For every item and every type from 0 to 6, the key lies strictly between that
                // type's two bounds exactly when the item has that type, so no item falls inside
                // another type's bounds.
                boolean inside = BaseCalItem.getCompareKeyForKey(type, true) < key
                        && key < BaseCalItem.getCompareKeyForKey(type, false);
                assertEquals(item.toExtKey() + " in " + type, item.getItemType() == type, inside);
            }
        }
    }

    @Test
    public void weekendSlotCountsForSundayAndSaturday() {
        TreeSet<CalendarItem> set = new TreeSet<>(items().subList(0, 3));  // weekend, Friday, Christmas
        CalendarItem[] days = CalUtil.getWeekDaysArray(set);
        // With 1 as Sunday, "00" sets days 1 and 7 and "06" sets day 6, while Christmas sets none.
        for (int d = 1; d <= 7; d++) assertEquals(d == 1 || d >= 6, CalUtil.hasWeekDay(days, d));
        // The summary joins the long names of the set days in day order, separated by ", ".
        assertEquals(CalUtil.getLongDay(1) + ", " + CalUtil.getLongDay(6) + ", " + CalUtil.getLongDay(7),
                CalUtil.getWeekDaysText(set));
    }

    private static void calendar(String... keys) {
        // Cleared first so that no project or calendar from an earlier test remains.
        Global.cleanAll();
        TreeSet<CalendarItem> set = new TreeSet<>();
        for (String key : keys) set.add(BaseCalItem.fromExtKey(true, key, ""));
        Projet.create(new ProjetItem("Rules", day(2023, 1, 2), 12, set, 2));
    }

    private static boolean worked(int year, int month, int dayOfMonth) {
        return Global.getCalendar().isWorked(day(year, month, dayOfMonth));
    }

    @Test
    public void annualDaysMoveOffWeekendsByTheirReport() {
        // Read as month, day and report like Christmas's key, these are Jan 1, Jul 4 and Dec 25
        // with reports 0, 1 and 2. The asserts show that 0 moves nothing, 1 moves only a Sunday to
        // Monday, and 2 moves a Saturday to Monday too.
        calendar("00", "11010", "17041", "112252");
        assertFalse(worked(2023, 1, 1));
        assertTrue(worked(2023, 1, 2));   // Sunday, no report
        assertFalse(worked(2027, 7, 5));  // Sunday to Monday
        assertTrue(worked(2026, 7, 3) && worked(2026, 7, 6));  // a Saturday stays
        assertFalse(worked(2027, 12, 27));  // Saturday to Monday
        // Dec 25, 2028 falls on a Monday, so it stays where it is and Dec 26 is worked.
        assertFalse(worked(2028, 12, 25));
        assertTrue(worked(2028, 12, 26));
    }

    @Test
    public void easterRanksDatesPeriodsAndExtraDaysApply() {
        // "5552", "51145" and "5912" read as month, rank and day, with day 2 a Monday. They give
        // the last Monday of May, the fourth Thursday of November and the first Monday of
        // September. The "6" key covers 3 days from Aug 7, 2023, so Aug 7 to 9.
        calendar("00", "344", "347", "5552", "51145", "5912", "4" + D,
                "6" + (day(2023, 8, 7) * 100 + 3), "2" + day(2023, 9, 9));
        assertFalse(worked(2024, 3, 29) || worked(2024, 4, 1) || worked(2025, 4, 21));  // Easter: Mar 31, Apr 20
        assertTrue(worked(2024, 3, 28) && worked(2024, 4, 2));
        assertFalse(worked(2023, 5, 29) || worked(2024, 5, 27));  // the last Monday, 5th or 4th
        assertFalse(worked(2023, 11, 23) || worked(2023, 9, 4));
        assertTrue(worked(2023, 11, 30) && worked(2024, 6, 3));
        assertFalse(worked(2023, 3, 15));
        assertFalse(worked(2023, 8, 7) || worked(2023, 8, 9));
        assertTrue(worked(2023, 8, 4) && worked(2023, 8, 10));
        assertTrue(worked(2023, 9, 9));   // an extra working Saturday
        assertFalse(worked(2023, 9, 10));
        // Mar 13 to 19, 2023 runs Monday to Sunday: five weekdays less the holiday of Wednesday
        // Mar 15 leaves 4.
        assertEquals(4, Global.getCalendar().getWorkedDays(day(2023, 3, 13), day(2023, 3, 19)));
    }
}
