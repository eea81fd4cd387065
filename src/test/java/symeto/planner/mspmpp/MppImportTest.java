package symeto.planner.mspmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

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
import symeto.planner.mspcommon.ReadCodes;
import symeto.planner.root.Global;

/** Imports MppFixture's .mpp the way MainActivity does: FileSwitcher -> MPPReader -> BuildProject. */
@RunWith(RobolectricTestRunner.class)
public class MppImportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void importsTasksGroupLinkAndCalendar() throws Exception {
        for (int version : new int[]{14, 16}) {  // 14 keeps the older link row layout
            int rc = FileSwitcher.importStream(ctx, new ByteArrayInputStream(MppFixture.build(version)), "demo.mpp", "dflt");
            assertEquals(0, rc);
            assertEquals("Demo Plan", Projet.getProjetNom());
            assertEquals("Caf\u00e9 plan", Global.getProjetItem().getTextPar(1));  // subject
            Item phase = item("Phase A"), design = item("Design"), build = item("Build");
            assertEquals(Arrays.asList(design, build), ((Groupe) phase).getGroupMembers());
            assertTrue(design.isTache() && item("Release").isEvent());
            assertEquals("Caf\u00e9\nok", design.getTextPar(5));
            assertTrue("v" + version, build.hasExplicitPredecessor(design));
            assertEquals(1, build.getPredecessorDelay(design.getUid()));  // 480 mn of lag = 1 day
            boolean fridayOff = false, holiday = false;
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
        byte[] half = Arrays.copyOf(mpp, mpp.length / 2);
        int rc = FileSwitcher.importStream(ctx, new ByteArrayInputStream(half), "bad.mpp", "dflt");
        assertEquals(-2, rc);
        String msg = ReadCodes.getErrorMsg(rc, "bad.mpp");
        assertTrue(msg, msg.startsWith(ctx.getString(R.string.read_failure)) && msg.endsWith("bad.mpp"));
        assertEquals(ctx.getString(R.string.read_failure),
                new MPPReader().readForOutline(ctx, new ByteArrayInputStream(half), "bad.mpp").errorMsg);
    }

    private static Item item(String name) {
        for (Item item : Projet.getSortedItems()) {
            if (name.equals(item.getNom())) return item;
        }
        throw new AssertionError("no item " + name);
    }
}
