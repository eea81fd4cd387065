/*
 * Brings the app to one computed project opened in CentralActivity, then lets tests drive its
 * toolbar and read its lists as text. open() imports the fixture's bytes, edits three items
 * through item(), computes, and starts CentralActivity with the project bundle from Global. pick()
 * then finds the activity that a menu choice started and builds it. Most steps end with idle(), so
 * work posted to the main looper has run before the next assertion.
 */
package symeto.planner.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import symeto.planner.central.CentralActivity;
import symeto.planner.files.FileSwitcher;
import symeto.planner.model.Compute;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.mspmpp.MppFixture;
import symeto.planner.root.Global;

/**
 * Test helper: MppFixture's project imported and computed as MainActivity does, then opened in
 * CentralActivity as MainActivity opens it. Before the compute, as a user would have edited it:
 * Design gets a workload of 4 and "Ann" as responsible, and group Phase A is made ancillary.
 */
public final class Editor {
    /**
     * Only static helpers; never instantiated.
     */
    private Editor() {}

    public static CentralActivity open() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so work the import hands to one has
        // finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileSwitcher.importStream(ctx, new ByteArrayInputStream(MppFixture.build(16)), "demo.mpp", "dflt");
        // The edits go in before the compute so the computed project reflects them.
        item("Design").setIntPar(1, 4);
        item("Design").setTextPar(2, "Ann");
        item("Phase A").setEssentiel(false);
        new Compute(null, 0, 0).compute2();
        Intent intent = new Intent(ctx, CentralActivity.class);
        intent.putStringArrayListExtra("Project names", new ArrayList<>());
        // The bundle is taken after the compute, so the activity opens on computed results.
        intent.putExtra("Proj bundle", Global.getProjetBundle());
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class, intent).setup().get();
        idle();
        return central;
    }

    /** Picks the toolbar option with this shortcut; returns the activity it starts, set up. */
    public static <T extends Activity> ActivityController<T> pick(Activity from, char key, Class<T> started) {
        Menu menu = ((Toolbar) from.findViewById(symeto.planner.R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every visible item with that shortcut is performed; if none is, nothing starts and
            // the check below fails.
            if (item.getNumericShortcut() == key && item.isVisible()) ((MenuBuilder) menu).performItemAction(item, 0);
        }
        // Removes and returns the next intent the shadow recorded as started, or null if there is
        // none.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(started.getName()))
            throw new AssertionError(key + " started " + next);
        // Built from the started intent, so the activity gets the same extras, then made visible.
        ActivityController<T> controller = Robolectric.buildActivity(started, next).setup().visible();
        idle();
        return controller;
    }

    public static Item item(String name) {
        // Returns the first item in sorted order whose name matches exactly.
        for (Item item : Projet.getSortedItems()) if (name.equals(item.getNom())) return item;
        throw new AssertionError("no item " + name);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a list, each the texts of these views joined by "|" (a missing view gives ""). */
    public static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // Each row is built anew from the adapter with no view to reuse, so rows that would be off
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list), ids));
        return rows;
    }

    public static String texts(View row, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            TextView text = row.findViewById(id);
            texts.add(text == null ? "" : String.valueOf(text.getText()));
        }
        return String.join("|", texts).replace('\u2011', '-').replace('\u00a0', ' ');
    }
}
