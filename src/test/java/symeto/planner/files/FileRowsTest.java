/*
 * Robolectric tests of the per-row actions on the home list, each one driven through Ui helpers
 * that select a row by its leading text and fire an action-mode item by its numeric-shortcut
 * letter. Before each test, setUp writes the same project save twice into the private folder, as
 * plan.xml and as other.xml. The list therefore starts with one private section of two rows, and
 * the rename test has a taken name to collide with. Each check then reads back the files on disk,
 * the rows the list shows, the command box the action opened, or the intents the activity started.
 */
package symeto.planner.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static symeto.planner.files.Ui.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import symeto.planner.R;

/** The row menu of the home list (files_menu), on the file the row shows. */
@RunWith(RobolectricTestRunner.class)
public class FileRowsTest {
    /**
     * Row text of plan.xml: project name, edition (Ed1 because setUp saves with projectSave(1)),
     * then the file name in brackets. The other row, ending in (other.xml), does not start with
     * this text, so prefix matching picks plan.xml only.
     */
    private static final String PLAN = "Demo Plan-Ed1 (plan.xml)";
    private MainActivity main;
    /**
     * Kept from setUp so that the export test can compare the exported copy byte for byte.
     */
    private byte[] save;

    /**
     * Mounts storage, runs async work inline and clears FileProvider's cached roots around each
     * test.
     */
    @Rule
    public final TestRule device = device();

    @Before
    public void setUp() throws Exception {
        save = projectSave(1);
        write(privateFile("plan.xml"), save);
        write(privateFile("other.xml"), save);
        // Built after both files are written, so the first listing already shows them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void viewMoveAndDelete() {
        // 'V' shows the outline box of the save; that box offers OK only, with its cancel button
        // hidden.
        act(main, PLAN, 'V');
        assertEquals(main.getString(R.string.outline_project) + " Demo Plan", text(main, R.id.textView_hdr));
        assertFalse(box(main).getView().findViewById(R.id.btn_cancel).isShown());
        click(main, R.id.btn_ok);

        // 'Q' moves the file to the public folder, so the list then has two sections of one row
        // each, the private one first.
        act(main, PLAN, 'Q');
        assertTrue(publicFile("plan.xml").exists() && !privateFile("plan.xml").exists());
        assertEquals(Arrays.asList(main.getString(R.string.private_project_files) + " : 1", "Demo Plan-Ed1 (other.xml)",
                main.getString(R.string.public_project_files) + " : 1", PLAN), rows(main));
        // 'P' moves it back to the private folder.
        act(main, PLAN, 'P');
        assertTrue(privateFile("plan.xml").exists() && !publicFile("plan.xml").exists());

        // 'D' first asks for confirmation, showing the row text. Only after OK is the file gone;
        // the public section does not appear because it is empty.
        act(main, PLAN, 'D');
        assertEquals(main.getString(R.string.conf_del_project), text(main, R.id.textView_hdr));
        assertEquals(PLAN, text(main, R.id.textView_text));
        click(main, R.id.btn_ok);
        assertFalse(privateFile("plan.xml").exists());
        assertEquals(Arrays.asList(main.getString(R.string.private_project_files) + " : 1", "Demo Plan-Ed1 (other.xml)"), rows(main));
    }

    @Test
    public void renameTakesAFreeName() {
        // 'R' opens the rename box, whose title carries the project name and edition 1.
        act(main, PLAN, 'R');
        assertEquals(main.getString(R.string.rename_project_file, "Demo Plan", 1), text(main, R.id.textView_title_header));
        assertEquals(".xml", text(main, R.id.textView_suffix));
        ((EditText) box(main).getView().findViewById(R.id.edit1)).setText("other");
        assertEquals("(2).xml", text(main, R.id.textView_suffix));
        click(main, R.id.btn_ok);
        assertTrue(privateFile("other(2).xml").exists() && !privateFile("plan.xml").exists());
        assertTrue(rows(main).contains("Demo Plan-Ed1 (other(2).xml)"));
    }

    @Test
    public void exportMailAndShare() throws Exception {
        // 'F' asks the system to create an XML document titled with the project name, edition and
        // .xml.
        act(main, PLAN, 'F');
        IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("application/xml", create.intent.getType());
        assertEquals("Demo Plan-Ed1.xml", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri copy = Uri.parse("content://documents/copy.xml");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Routes writes to this URI into out, so the exported bytes can be compared with save.
        shadowOf(main.getContentResolver()).registerOutputStream(copy, out);
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(copy));
        assertArrayEquals(save, out.toByteArray());
        // A second export that comes back cancelled writes nothing and only shows the
        // request_failure toast.
        act(main, PLAN, 'F');
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.request_failure), ShadowToast.getTextOfLatestToast());

        // FileProvider URI of plan.xml: the app's authority, the private_area root, then the file
        // name.
        Uri stream = Uri.parse("content://symeto.planner.fileprovider/private_area/plan.xml");
        act(main, PLAN, 'M');
        // 'M' opens the mail box, whose OK stays disabled until an address is typed.
        View ok = box(main).getView().findViewById(R.id.btn_ok);
        assertFalse(ok.isEnabled());
        ((EditText) box(main).getView().findViewById(R.id.edit1)).setText("me@example.org");
        click(main, R.id.btn_ok);
        Intent send = sent(main, R.string.send_mail, stream);
        assertArrayEquals(new String[] {"me@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.mail_data_file, "plan.xml"), send.getStringExtra(Intent.EXTRA_SUBJECT));

        // 'E' shares the same stream through a chooser, but the SEND intent carries no address
        // list.
        act(main, PLAN, 'E');
        assertNull(sent(main, R.string.send_file, stream).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * Takes the next started intent and checks that it is a chooser with the given title, wrapping
     * a SEND intent that carries the stream and grants read permission. It returns the inner
     * intent for further checks of its extras.
     */
    private static Intent sent(Activity a, int title, Uri stream) {
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(a.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }
}
