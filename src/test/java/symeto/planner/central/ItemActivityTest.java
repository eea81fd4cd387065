/*
 * Drives ItemActivity through Robolectric the way a user reaches it. Each test builds items with
 * CentralActivityTest's helpers, taps an item's line in CentralActivity, and builds the editor
 * from the intent that tap started. Edits go through the editor's controls, command boxes and
 * menus. The assertions read the model objects directly, so dates the planner recomputes are
 * checked at once. Where the list matters, handBack returns the editor's result to
 * CentralActivity, and the central lines are read after the looper has run.
 */
package symeto.planner.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static symeto.planner.central.CentralActivityTest.MONDAY;
import static symeto.planner.central.CentralActivityTest.action;
import static symeto.planner.central.CentralActivityTest.add;
import static symeto.planner.central.CentralActivityTest.idle;
import static symeto.planner.central.CentralActivityTest.lines;
import static symeto.planner.central.CentralActivityTest.ok;
import static symeto.planner.central.CentralActivityTest.option;
import static symeto.planner.central.CentralActivityTest.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import symeto.planner.R;
import symeto.planner.common.Cids;
import symeto.planner.common.MyDateFormat;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;

/** The line editor, opened as a user opens it: a tap on the item's line in CentralActivity. */
@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {
    /**
     * The central screen the editor was opened from. edit sets it and handBack needs it.
     */
    private CentralActivity central;
    /**
     * The intent that the tap on the line started. handBack gives receiveResult this same intent,
     * so the result arrives as the answer to that start.
     */
    private Intent editIntent;

    @Before
    public void setUp() { CentralActivityTest.newProject(); }

    /**
     * Opens the editor for item. It builds a CentralActivity, taps the item's line by uid, then
     * builds and sets up ItemActivity from the intent the tap started. The idle lets posted work
     * finish before the test touches the screen.
     */
    private ItemActivity edit(Item item) {
        central = CentralActivityTest.openCentral();
        tap(central, item.getUid(), true);
        editIntent = shadowOf(central).getNextStartedActivity();
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, editIntent).setup().get();
        idle();
        return activity;
    }

    /**
     * Plays the editor's return into CentralActivity with the editor's recorded result code and
     * intent, then idles so the work posted by the result runs before lines are read. Call it only
     * after edit, which sets central and editIntent.
     */
    private void handBack(ItemActivity activity) {
        shadowOf(central).receiveResult(editIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }

    @Test
    public void nameEditedAndHandedBackByTheButton() {
        Item a = add(new Tache("A", true, 2), false);
        add(new Tache("B", true, 2), false);
        ItemActivity activity = edit(a);
        tap(activity, 71, true);
        ok(activity, R.id.edit1, "Alpha");
        assertEquals("Alpha", a.getNom());
        // After the edit the fab is enabled. Its click finishes the editor with RESULT_OK, which
        // handBack then delivers, so the first central line shows the new name.
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        handBack(activity);
        assertEquals("Alpha", lines(central).get(0));
    }

    @Test
    public void typeTurnsAncillary() {
        Item a = add(new Tache("A", true, 2), false);
        ItemActivity activity = edit(a);
        // A 2-day essential task starting on MONDAY ends on MONDAY + 1, and the project end
        // follows it before the change.
        assertEquals(MONDAY + 1, Projet.getEndDate(true));
        tap(activity, 6, false);
        action(activity, 'I');
        assertFalse(a.isEssential());
        // The editor's second list line now ends with the ancillary label.
        assertTrue(lines(activity).get(1).endsWith(activity.getString(R.string.ancillary)));
        assertEquals(MONDAY, Projet.getEndDate(true));            // recomputed: no essential task left
    }

    @Test
    public void beginAndEndFixedChangedAndUnfixed() {
        Tache a = (Tache) add(new Tache("A", true, 3), false);
        ItemActivity activity = edit(a);
        tap(activity, 4, false);
        action(activity, 'F');
        assertTrue(a.isFixedBeginDate());
        // Once the begin is fixed, moving its day wheel on by 7 shifts the 3-day task to MONDAY +
        // 7 through MONDAY + 9. The end keeps the duration and counts both the first and the last
        // day.
        action(activity, 'M');
        NumberPicker day = activity.findViewById(R.id.picker_frame2).findViewById(R.id.numberPicker1);
        day.setValue(day.getValue() + 7);
        ok(activity, 0, null);
        assertEquals(MONDAY + 7, a.getBeginDate1970());
        assertEquals(MONDAY + 9, a.getEndDate1970());
        tap(activity, 13, false);
        action(activity, 'F');
        assertTrue(a.isFixedEndDate());
        action(activity, 'U');
        assertFalse(a.isFixedEndDate());
        // Unfixing the begin date lets the task go back to the project start, MONDAY.
        tap(activity, 4, false);
        action(activity, 'U');
        assertFalse(a.isFixedBeginDate());
        assertEquals(MONDAY, a.getBeginDate1970());
    }

    @Test
    public void durationEditedMovesTheEnd() {
        Item a = add(new Tache("A", true, 2), false);
        ItemActivity activity = edit(a);
        tap(activity, 60, true);
        ok(activity, R.id.edit_number, "4");
        // A duration of 4 from MONDAY gives an end of MONDAY + 3, since the first day counts.
        assertEquals(4, a.getIntPar(0));
        assertEquals(MONDAY + 3, a.getEndDate1970());
    }

    @Test
    public void workloadAndRatioAddedEditedCleared() {
        Item a = add(new Tache("A", true, 2), false);
        ItemActivity activity = edit(a);
        option(activity, 'W');
        ok(activity, R.id.edit_number, "12");
        option(activity, 'Y');
        ok(activity, R.id.edit_number, "50");
        // Workload and ratio are stored as integer parameters 1 and 2. Deleting the workload sets
        // parameter 1 back to 0 and removes control 61 from the editor.
        assertEquals(12, a.getIntPar(1));
        assertEquals(50, a.getIntPar(2));
        tap(activity, 62, true);
        ok(activity, R.id.edit_number, "60");
        assertEquals(60, a.getIntPar(2));
        tap(activity, 61, false);
        action(activity, 'D');
        assertEquals(0, a.getIntPar(1));
        assertFalse(activity.hasControl(61));
        // The workload option is picked again after its deletion.
        option(activity, 'W');
    }

    @Test
    public void textFieldAddedEditedDeleted() {
        Item a = add(new Tache("A", true, 2), false);
        ItemActivity activity = edit(a);
        option(activity, 'C');
        ok(activity, R.id.edit1, "Scope");
        // Text parameter 1 holds the added text. After deletion it reads null and control 51 is
        // gone.
        assertEquals("Scope", a.getTextPar(1));
        tap(activity, 51, true);
        ok(activity, R.id.edit1, "Scope 2");
        assertEquals("Scope 2", a.getTextPar(1));
        tap(activity, 51, false);
        action(activity, 'D');
        assertNull(a.getTextPar(1));
        assertFalse(activity.hasControl(51));
    }

    @Test
    public void linkAddedByTypeDelayEditedAndDeleted() {
        Item a = add(new Tache("A", true, 3), false);
        Item b = add(new Tache("B", true, 2), false);
        ItemActivity activity = edit(b);
        tap(activity, 103, true);                                  // expands the link candidates
        tap(activity, Cids.getSelectableCidForUid(a.getUid()), false);
        action(activity, 'E');                                     // end to end
        ok(activity, R.id.edit_number, "1");
        // Type 2 is the end-to-end link picked with 'E'. A runs from MONDAY to MONDAY + 2, so with
        // a delay of 1, the 2-day task B ends on MONDAY + 3. A delay of 2 pushes it to MONDAY + 4.
        assertEquals(2, b.getPredecessorLinkType(a.getUid()));
        assertEquals(MONDAY + 3, b.getEndDate1970());
        // The link's own control id is built from the link type and the predecessor's uid.
        tap(activity, Cids.getLinkCid(2, a.getUid()), true);
        ok(activity, R.id.edit_number, "2");
        assertEquals(2, b.getPredecessorDelay(a.getUid()));
        assertEquals(MONDAY + 4, b.getEndDate1970());
        tap(activity, Cids.getLinkCid(2, a.getUid()), false);
        action(activity, 'D');
        // With the link deleted, B has no explicit predecessor and starts on MONDAY again.
        assertFalse(b.hasExplicitPredecessor(a));
        assertEquals(MONDAY, b.getBeginDate1970());
    }

    @Test
    public void attachedToTheGroupAbove() {
        // G is added before T, so T has a group above it to attach to. Once attached, T shows
        // control 17 and its end matches G's.
        Groupe g = (Groupe) add(new Groupe("G", true), false);
        Item t = add(new Tache("T", true, 2), false);
        ItemActivity activity = edit(t);
        option(activity, 'A');
        assertTrue(t.hasGroup());
        assertTrue(activity.hasControl(17));
        assertEquals(g.getEndDate1970(), t.getEndDate1970());
    }

    @Test
    public void backWithChangesRestoresTheItem() {
        Item a = add(new Tache("A", true, 2), false);
        ItemActivity activity = edit(a);
        tap(activity, 60, true);
        ok(activity, R.id.edit_number, "4");
        // With an unsaved change, back does not finish the editor but opens a dialog. Its positive
        // button discards the change, so the editor ends with RESULT_CANCELED and the task is back
        // to 2 days, ending on MONDAY + 1.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(2, Projet.getItemByUid(a.getUid()).getIntPar(0));
        assertEquals(MONDAY + 1, Projet.getItemByUid(a.getUid()).getEndDate1970());
        handBack(activity);                                        // the line shows the restored item
        // The end date is read from the third text view of the first central row, built fresh from
        // the adapter.
        ListView list = central.findViewById(R.id.listView1);
        TextView end = list.getAdapter().getView(0, null, list).findViewById(R.id.textView_third);
        assertEquals(MyDateFormat.shortStringDate(MONDAY + 1), end.getText().toString());
    }
}
