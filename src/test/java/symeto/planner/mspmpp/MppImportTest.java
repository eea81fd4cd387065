/*
 * Imports MppFixture's .mpp bytes, and one inline Project XML document, through
 * FileSwitcher.importStream, then checks the model left in Global and Projet. A return code of 0
 * marks a good import and -2 the damaged file. Items are found by name through item(), which
 * returns the first match.
 */
package symeto.planner.mspmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import symeto.planner.R;
import symeto.planner.files.FileSwitcher;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;
import symeto.planner.mspcommon.ReadCodes;
import symeto.planner.root.Global;

/** Imports MppFixture's .mpp the way MainActivity does: FileSwitcher -> MPPReader -> BuildProject. */
@RunWith(RobolectricTestRunner.class)
public class MppImportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void importsTasksGroupLinkAndCalendar() throws Exception {
        // The two versions store lag and lag units in opposite order in the link row, so both
        // layouts get read.
        for (int version : new int[]{14, 16}) {  // 14 keeps the older link row layout
            int rc = FileSwitcher.importStream(ctx, new ByteArrayInputStream(MppFixture.build(version)), "demo.mpp", "dflt");
            assertEquals(0, rc);
            assertEquals("Demo Plan", Projet.getProjetNom());
            // The project item's text 1 holds the summary subject, which was written as UTF-16 in
            // the fixture.
            assertEquals("Caf\u00e9 plan", Global.getProjetItem().getTextPar(1));  // subject
            Item phase = item("Phase A"), design = item("Design"), build = item("Build");
            assertEquals(Arrays.asList(design, build), ((Groupe) phase).getGroupMembers());
            assertTrue(design.isTache() && item("Release").isEvent());
            // Design's RTF notes come out as plain text: the \'e9 escape becomes é and \par a line
            // break.
            assertEquals("Caf\u00e9\nok", design.getTextPar(5));
            assertTrue("v" + version, build.hasExplicitPredecessor(design));
            assertEquals(1, build.getPredecessorDelay(design.getUid()));  // 480 mn of lag = 1 day
            boolean fridayOff = false, holiday = false;
            // The fixture works Monday to Thursday, so a type-0 weekday item for day 6 is
            // expected. The holiday is expected as a labelled date shifted by 5112.
            for (CalendarItem c : Global.getProjetItem().getCalSet()) {
                fridayOff |= c.getItemType() == 0 && c.getDay() == 6;
                holiday |= "Holiday".equals(c.label) && c.getDate() == MppFixture.HOLIDAY + 5112;
            }
            assertTrue(fridayOff && holiday);
        }
    }

    @Test
    public void damagedFileGivesReadCodeMessage() throws Exception {
        Global.setResources(ctx.getResources());
        byte[] mpp = MppFixture.build(16);
        // Keeping only the first half of the bytes cuts the compound file short, so reading fails.
        byte[] half = Arrays.copyOf(mpp, mpp.length / 2);
        int rc = FileSwitcher.importStream(ctx, new ByteArrayInputStream(half), "bad.mpp", "dflt");
        assertEquals(-2, rc);
        // The full message is the read-failure text followed by the file name; readForOutline's
        // errorMsg holds the text alone.
        String msg = ReadCodes.getErrorMsg(rc, "bad.mpp");
        assertTrue(msg, msg.startsWith(ctx.getString(R.string.read_failure)) && msg.endsWith("bad.mpp"));
        assertEquals(ctx.getString(R.string.read_failure),
                new MPPReader().readForOutline(ctx, new ByteArrayInputStream(half), "bad.mpp").errorMsg);
    }

    @Test
    public void everyOccurrenceAndEveryBlockOfASharedOffsetIsRead() throws Exception {
        // With more set, Build's notes record points at Design's notes block, and the Review
        // exception repeats every 7 days.
        assertEquals(0, FileSwitcher.importStream(ctx, new ByteArrayInputStream(MppFixture.build(16, true)), "demo.mpp", "dflt"));
        assertEquals("Caf\u00e9\nok", item("Build").getTextPar(5));  // Design's notes block
        // The TreeSet sorts the dates and merges duplicates, so exactly the two occurrences must
        // be found.
        TreeSet<Integer> review = new TreeSet<>();
        for (CalendarItem c : Global.getProjetItem().getCalSet()) if ("Review".equals(c.label)) review.add(c.getDate());
        assertEquals(Arrays.asList(MppFixture.REVIEW + 5112, MppFixture.REVIEW + 7 + 5112), new ArrayList<>(review));
    }

    @Test
    public void xmlTaskWithoutDurationAndWorkingTimesAwayFromGmt() throws Exception {
        // The default zone is restored in finally so that other tests keep it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));  // 08:00 there is 20:00 in GMT
        try {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Project xmlns=\"http://schemas.microsoft.com/project\">"
                    + "<Name>site.xml</Name><StartDate>2024-01-08T08:00:00</StartDate><CalendarUID>1</CalendarUID>"
                    + "<Calendars><Calendar><UID>1</UID><Name>Standard</Name><WeekDays><WeekDay><DayType>2</DayType>"
                    + "<WorkingTimes><WorkingTime><FromTime>08:00:00</FromTime><ToTime>12:00:00</ToTime></WorkingTime>"
                    + "</WorkingTimes></WeekDay></WeekDays></Calendar></Calendars><Tasks><Task><UID>1</UID><ID>1</ID>"
                    + "<Name>Dig</Name><OutlineLevel>1</OutlineLevel><Start>2024-01-08T08:00:00</Start>"
                    + "<Finish>2024-01-19T17:00:00</Finish></Task></Tasks><Resources/><Assignments/></Project>";
            assertEquals(0, FileSwitcher.importStream(ctx, new ByteArrayInputStream(xml.getBytes("UTF-8")), "site.xml", "dflt"));
            assertEquals(9, ((Tache) item("Dig")).getFixedDuration());  // 11 days 9 h, five sevenths of them worked
            // The 08:00 to 12:00 working time of day type 2 must keep that day worked twelve hours
            // away from GMT, so no day-off item for day 2 may appear.
            for (CalendarItem c : Global.getProjetItem().getCalSet()) assertFalse(c.getItemType() == 0 && c.getDay() == 2);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Item item(String name) {
        // Fails the test when no item has the name.
        for (Item item : Projet.getSortedItems()) {
            if (name.equals(item.getNom())) return item;
        }
        throw new AssertionError("no item " + name);
    }
}
