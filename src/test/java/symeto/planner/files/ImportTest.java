/*
 * Robolectric tests of documents reaching MainActivity from outside its own lists. One document is
 * picked through ACTION_OPEN_DOCUMENT from the import options; others arrive in a VIEW intent at
 * launch, one of them from a provider that reports no display name. Documents are written under
 * privateFile("picked/...") and exposed as content URIs, so the activity reads them as another
 * app's data. A readable project first shows an outline box; OK then starts CentralActivity, and
 * the loaded project is checked through Projet's static state. A last test sends an erroneous
 * Outline through a Parcel.
 */
package symeto.planner.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static symeto.planner.files.Ui.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import symeto.planner.R;
import symeto.planner.central.CentralActivity;
import symeto.planner.common.Outline;
import symeto.planner.model.Projet;

/** Documents from other apps: the document picker of the import options, and a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public final TestRule device = device();

    /**
     * Writes the bytes to picked/name in the private folder and returns its URI from the app's
     * FileProvider authority; the file name stays the URI's last segment.
     */
    private static Uri document(String name, byte[] bytes) throws Exception {
        return FileProvider.getUriForFile(app(), "symeto.planner.fileprovider", write(privateFile("picked/" + name), bytes));
    }

    /**
     * Consumes the next started intent and requires it to target CentralActivity.
     */
    private static void assertEditor(MainActivity main) {
        assertEquals(CentralActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void pickedDocumentIsOutlinedAndOpened() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One entry per option letter Y, X, N, M. A null entry means the picker intent carries no
        // EXTRA_MIME_TYPES at all; X asks for XML types, and M asks for MS-Project and generic
        // binary types.
        String[][] mimes = {null, {"application/xml", "text/xml"}, null, {"application/vnd.ms-project", "application/octet-stream"}};
        Intent pick = null;
        for (int i = 0; i < 4; i++) {
            // Each option starts its own picker; pick keeps the last one, the M picker, which the
            // final result answers.
            option(main, "YXNM".charAt(i));
            pick = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            assertArrayEquals(mimes[i], pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            // Cancelling the X picker leaves no command box behind.
            if (i == 1) {
                shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
                idle();
                assertNull(main.getSupportFragmentManager().findFragmentByTag("Command tag"));
            }
        }
        // An .mpp document returned to the M picker opens the outline box of its project.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document("plan.mpp", mpp())));
        assertEquals(main.getString(R.string.outline_project) + " Demo Plan", text(main, R.id.textView_hdr));
        click(main, R.id.btn_ok);
        assertEditor(main);
        assertEquals("Demo Plan", Projet.getProjetNom());
    }

    @Test
    public void viewedDocumentIsOutlinedAndOpened() throws Exception {
        // At launch, the MSPDI document is outlined with a Dig row followed later by a Pour row,
        // joined here with | for the regular expression.
        Intent view = new Intent(Intent.ACTION_VIEW, document("site.xml", MSPDI.getBytes("UTF-8")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertTrue(outline(main).toString(), String.join("|", outline(main)).matches(".*Dig\\|.*Pour"));
        click(main, R.id.btn_ok);
        assertEditor(main);
        assertEquals(Arrays.asList("Dig", "Pour"), items());

        // The same intent is reused with plain XML that holds no project. The first outline row
        // ends with not_project_file, and OK finishes the activity instead of opening the editor.
        view.setData(document("note.xml", "<?xml version=\"1.0\"?><note>hello</note>".getBytes("UTF-8")));
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertTrue(outline(main).get(0).endsWith(main.getString(R.string.not_project_file)));
        click(main, R.id.btn_ok);
        assertTrue(main.isFinishing());
    }

    /** A provider that serves its file but whose name query finds no row. */
    public static class NamelessProvider extends ContentProvider {
        /**
         * Always reports itself as created.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a cursor with a DISPLAY_NAME column but zero rows, so a name lookup for any URI
         * finds nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        }
        /**
         * Serves picked/<last path segment> from the private folder, read only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(privateFile("picked/" + uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Reports the MS-Project MIME type for every URI.
         */
        @Override public String getType(Uri uri) { return "application/vnd.ms-project"; }
        /**
         * Insert, delete and update do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void namelessDocumentIsOutlinedUnderTheExternalSourceName() throws Exception {
        // Stored without an extension, so neither a name row nor a suffix tells its kind.
        write(privateFile("picked/plan"), mpp());
        // Registers the provider under the authority nameless, which the VIEW intent below points
        // at.
        Robolectric.setupContentProvider(NamelessProvider.class, "nameless");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://nameless/plan"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // Even with no name and no suffix, the document is read and outlined as the Demo Plan
        // project.
        assertEquals(main.getString(R.string.outline_project) + " Demo Plan", text(main, R.id.textView_hdr));
        click(main, R.id.btn_ok);
        assertEquals("Demo Plan", Projet.getProjetNom());
    }

    @Test
    public void erroneousOutlineKeepsItsMessageThroughAParcel() {
        // After writing, the data position is rewound to 0; without that, the read would start
        // past the written Outline. The message given to the constructor must come back in
        // errorMsg.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new Outline(2, "no project"), 0);
        parcel.setDataPosition(0);
        assertEquals("no project", ((Outline) parcel.readParcelable(Outline.class.getClassLoader())).errorMsg);
    }
}
