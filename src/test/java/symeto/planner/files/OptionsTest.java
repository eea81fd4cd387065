/*
 * Robolectric tests of MainActivity's toolbar options and of HelpActivity. Options are chosen by
 * numeric-shortcut letter through Ui.option, and each test checks the intent started for the next
 * screen. HelpActivity is then built from that very intent. The help test drives the WebView
 * history through Robolectric's shadow and runs the main looper, so the back and forward buttons
 * catch up before they are checked.
 */
package symeto.planner.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static symeto.planner.files.Ui.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import symeto.planner.R;
import symeto.planner.central.PrefsActivity;
import symeto.planner.central.SettingsActivity;
import symeto.planner.root.HelpActivity;

/** The home screen's options (planner_menu), and the help pages they open. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private MainActivity main;

    @Rule
    public final TestRule device = device();

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void optionsStartTheirScreens() {
        // Screens follow the letters S, P, R, H, A. H and A both start HelpActivity and are told
        // apart by the "Is help" extra: true for H (i == 3), false for A (i == 4).
        Class<?>[] screens = {SettingsActivity.class, PrefsActivity.class, ExportActivity.class, HelpActivity.class, HelpActivity.class};
        for (int i = 0; i < 5; i++) {
            option(main, "SPRHA".charAt(i));
            Intent intent = started(main);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (i > 2) assertEquals(i == 3, intent.getBooleanExtra("Is help", false));
        }
        assertFalse(item(((Toolbar) main.findViewById(R.id.toolbar)).getMenu(), 'I').isVisible());
    }

    @Test
    public void helpFollowsItsHistoryAndAsksBeforeLeaving() throws Exception {
        option(main, 'H');
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(main)).setup().get();
        WebView web = help.findViewById(R.id.webView1);
        View back = help.findViewById(R.id.button_last), forward = help.findViewById(R.id.button_forward);
        String page = "file:///android_asset/help/objective.html";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Opening and closing the asset fails the test if the first help page is not packaged.
        help.getAssets().open("help/objective.html").close();
        // With a single page there is no history, so both buttons start disabled.
        assertFalse(back.isEnabled() || forward.isEnabled());
        shadowOf(web).pushEntryToHistory(page);  // the page shown, then a link followed from it
        shadowOf(web).pushEntryToHistory("file:///android_asset/help/about_project_planning.html");
        // Lets 500 ms of delayed main-looper work run before the buttons are read.
        poll();
        assertTrue(back.isEnabled() && !forward.isEnabled());
        // Going back to the first entry disables back and enables forward.
        back.performClick();
        poll();
        assertTrue(!back.isEnabled() && forward.isEnabled());
        forward.performClick();
        // Going forward and then pressing back steps back in the WebView history instead of
        // leaving.
        help.onBackPressed();
        assertEquals(page, web.getUrl());
        // At the first page, back opens a dialog, and the activity finishes only after its
        // positive button.
        help.onBackPressed();
        idle();
        assertFalse(help.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(help.isFinishing());

        option(main, 'A');
        // The about page starts without history, so back finishes at once with no dialog.
        HelpActivity about = Robolectric.buildActivity(HelpActivity.class, started(main)).setup().get();
        assertEquals("file:///android_asset/help/about_project_planning.html",
                shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl());
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    /**
     * Runs the main looper through the next 500 ms of posted work.
     */
    private static void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }
}
