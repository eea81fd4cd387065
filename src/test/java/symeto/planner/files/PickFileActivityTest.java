/*
 * Robolectric tests of PickFileActivity answering a GET_CONTENT request for any type. setUp writes
 * a project save and a PDF to the private folder, and a CSV and an .mpp to the public folder,
 * before building the activity. The listed sections therefore show the save and both result files,
 * while the .mpp gets no section. Choosing the save returns a FileProvider URI with read
 * permission. A result file is viewed either through a chooser or in a box that lists its lines.
 */
package symeto.planner.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static symeto.planner.files.Ui.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import symeto.planner.R;

/** Another app asks for a file (GET_CONTENT): project saves and result files are offered. */
@RunWith(RobolectricTestRunner.class)
public class PickFileActivityTest {
    private PickFileActivity pick;

    @Rule
    public final TestRule device = device();

    @Before
    public void setUp() throws Exception {
        write(privateFile("plan.xml"), projectSave(1));
        write(privateFile("chart.pdf"), "%PDF-1.4".getBytes("UTF-8"));
        write(publicFile("table.csv"), "Task;Begin\nDig;08/01\n".getBytes("UTF-8"));
        write(publicFile("plan.mpp"), mpp());
        pick = Robolectric.buildActivity(PickFileActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")).setup().get();
    }

    @Test
    public void givesTheChosenFileToTheCaller() {
        // The save's section shows its row; both result sections start as headers with their
        // counts.
        assertEquals(Arrays.asList(pick.getString(R.string.private_project_files) + " : 1", "Demo Plan-Ed1 (plan.xml)",
                pick.getString(R.string.private_result_files) + " : 1", pick.getString(R.string.public_result_files) + " : 1"), rows(pick));
        // A tap on the name opens a box whose OK reads Transmit.
        tap(pick, "Demo Plan-Ed1 (plan.xml)", true);
        assertEquals(pick.getString(R.string.transmit), text(pick, R.id.btn_ok));
        // OK finishes with RESULT_OK and the save's private_area URI, with read permission
        // granted.
        click(pick, R.id.btn_ok);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Uri.parse("content://symeto.planner.fileprovider/private_area/plan.xml"), result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void resultFilesAreDisplayed() {
        // Both result sections are expanded so that their rows can be selected.
        tap(pick, pick.getString(R.string.private_result_files), true);
        tap(pick, pick.getString(R.string.public_result_files), true);
        // A PDF is handed to other apps through a chooser that wraps a VIEW intent typed
        // application/pdf.
        act(pick, "chart.pdf", 'V');
        Intent chooser = started(pick);
        assertEquals(pick.getString(R.string.display_pdf), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://symeto.planner.fileprovider/private_area/chart.pdf"), view.getData());

        // A CSV is shown in the app instead, with one list row per line of the file.
        act(pick, "table.csv", 'V');
        assertEquals(pick.getString(R.string.display_result_file, "table.csv"), text(pick, R.id.textView_header));
        assertEquals(Arrays.asList("Task;Begin", "Dig;08/01"), texts(box(pick).getView().findViewById(R.id.listView1)));
    }
}
