/*
 * Tests SettingsActivity through ProjectActivityTest's Screen. Each test edits a setting, saves
 * with the fab, reloads the preferences and checks the stored value. Two tests then check where it
 * is used: the rules a new project's calendar gets and the name the home screen proposes.
 */
package symeto.planner.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import symeto.planner.R;
import symeto.planner.central.ProjectActivityTest.Screen;
import symeto.planner.common.Preferences;
import symeto.planner.files.ProjectUtil;
import symeto.planner.root.Global;

/** SettingsActivity as the home screen's option 'S' starts it; OK saves, the next screens use. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private Screen s;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Preferences.newPrefs(null);
        Global.cleanAll();
        s = new Screen(Robolectric.buildActivity(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)).setup().get());
    }

    /**
     * Saves through the enabled fab, then drops and reloads the preferences, so the values are
     * read back from the app's preferences rather than from the edited object.
     */
    private Preferences saveAndReload() {
        assertTrue(s.fab().isEnabled());
        s.fab().performClick();
        Preferences.newPrefs(null);
        return Preferences.getPrefs(ctx);
    }

    @Test
    public void lineHeightIsZoomedInAndSaved() {
        int height = Preferences.getPrefs(ctx).getLineHeight();
        s.action(2, 'M');
        s.command().findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android")).performClick();
        s.ok();
        // A height of 40 gives 46 / 4 = 11, then 44. Row 2 shows that value divided by 160 with
        // three decimals, ' 0.275 '.
        int zoomed = (height + 6) / 4 * 4;  // the next multiple of the 4 steps
        assertTrue(s.text(s.row(2)).contains(String.format(" %.3f ", zoomed / 160f)));
        assertEquals(zoomed, saveAndReload().getLineHeight());
    }

    @Test
    public void reportRuleIsGivenToNewAnnualDays() {
        s.action(107, 'T');
        // The saved report type reaches a project made afterwards: its new 'J' rule gets key
        // 16302, not the 16301 it gets in ProjectActivityTest.
        assertEquals(2, saveAndReload().getNewCalsReportType());
        ProjectUtil.createProject(ctx, "Alpha", ProjectActivityTest.BEGIN);
        Screen project = ProjectActivityTest.start();
        project.menu('J');
        project.ok();
        project.type(R.id.edit1, "Summer");
        project.ok();
        assertEquals("Summer", ProjectActivityTest.rule("16302").label);  // June 30, weekend to Monday
    }

    @Test
    public void namePrefixesAreSavedAndProposed() {
        s.tap(55);  // opens the default names
        s.action(70, 'M');
        s.type(R.id.edit1, "Plan");
        s.ok();
        s.action(71, 'M');
        s.type(R.id.edit1, "Step");
        s.ok();
        Preferences prefs = saveAndReload();
        assertEquals("Step", prefs.getNameStart(3));
        // The prefix set on control 70 is proposed with an index, Plan1 when no names are taken.
        // The prefix set on control 71 reads back as name start 3.
        assertEquals("Plan1", ProjectUtil.getNewName(ctx, new TreeSet<>()));  // the home screen's proposal
    }
}
