package symeto.planner.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static symeto.planner.files.Ui.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import symeto.planner.R;
import symeto.planner.central.CentralActivity;
import symeto.planner.model.Projet;

/** Documents from other apps: the document picker of the import options, and a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public final TestRule device = device();

    private static Uri document(String name, byte[] bytes) throws Exception {
        return FileProvider.getUriForFile(app(), "symeto.planner.fileprovider", write(privateFile("picked/" + name), bytes));
    }

    private static void assertEditor(MainActivity main) {
        assertEquals(CentralActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void pickedDocumentIsOutlinedAndOpened() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] mimes = {null, {"application/xml", "text/xml"}, null, {"application/vnd.ms-project", "application/octet-stream"}};
        Intent pick = null;
        for (int i = 0; i < 4; i++) {
            option(main, "YXNM".charAt(i));
            pick = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            assertArrayEquals(mimes[i], pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            if (i == 1) {
                shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
                idle();
                assertNull(main.getSupportFragmentManager().findFragmentByTag("Command tag"));
            }
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document("plan.mpp", mpp())));
        assertEquals(main.getString(R.string.outline_project) + " Demo Plan", text(main, R.id.textView_hdr));
        click(main, R.id.btn_ok);
        assertEditor(main);
        assertEquals("Demo Plan", Projet.getProjetNom());
    }

    @Test
    public void viewedDocumentIsOutlinedAndOpened() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, document("site.xml", MSPDI.getBytes("UTF-8")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertTrue(outline(main).toString(), String.join("|", outline(main)).matches(".*Dig\\|.*Pour"));
        click(main, R.id.btn_ok);
        assertEditor(main);
        assertEquals(Arrays.asList("Dig", "Pour"), items());

        view.setData(document("note.xml", "<?xml version=\"1.0\"?><note>hello</note>".getBytes("UTF-8")));
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertTrue(outline(main).get(0).endsWith(main.getString(R.string.not_project_file)));
        click(main, R.id.btn_ok);
        assertTrue(main.isFinishing());
    }
}
