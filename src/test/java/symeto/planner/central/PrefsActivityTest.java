/*
 * Checks that preferences edited in PrefsActivity are saved and reach the next project. Through
 * ProjectActivityTest's Screen, the test resets the calendar with 'G', adds a dated rule labelled
 * Audit, renames, adds a text, then saves with the fab. It then reloads the preferences and
 * creates a project as the home screen does. Finally it checks that the project's calendar equals
 * the saved one, holds Boxing Day and the Audit rule, and leaves 26 December 2023 off.
 */
package symeto.planner.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import symeto.planner.R;
import symeto.planner.central.ProjectActivityTest.Screen;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.Preferences;
import symeto.planner.files.ProjectUtil;
import symeto.planner.root.Global;

/** PrefsActivity as the home screen's option 'P' starts it. */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreKeptAndGiveTheNextProjectItsCalendar() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Preferences.newPrefs(null);
        Global.cleanAll();
        Screen s = new Screen(Robolectric.buildActivity(PrefsActivity.class, new Intent(ctx, PrefsActivity.class)).setup().get());
        s.menu('G');
        s.menu('M');  // a date off, added after the reset
        s.ok();
        s.type(R.id.edit1, "Audit");
        s.ok();
        s.action(71, 'M');
        s.type(R.id.edit1, "Office");
        s.ok();
        s.menu('C');
        s.type(R.id.edit1, "Our rules");
        s.ok();
        assertTrue(s.fab().isEnabled());
        s.fab().performClick();
        assertTrue(s.act.isFinishing());

        Preferences.newPrefs(null);  // read back from the app's preferences
        Preferences prefs = Preferences.getPrefs(ctx);
        assertEquals("Office", prefs.getNom());
        assertEquals("Our rules", prefs.getTextPar(1));
        ProjectUtil.createProject(ctx, "Next", ProjectActivityTest.BEGIN);  // as MainActivity does
        // Comparing as lists checks that both calendars hold equal rules in the same iteration
        // order.
        assertEquals(new ArrayList<>(prefs.getCalSet()), new ArrayList<>(ProjectActivityTest.cal()));
        assertEquals("Boxing Day", ProjectActivityTest.rule("112262").label);
        assertEquals("Audit", ProjectActivityTest.rule("4" + (LocalCalendar.getDateNow() + 1)).label);
        assertFalse(ProjectActivityTest.worked(2023, 1226));
    }
}
