/*
 * Drives ExportActivity from the editor and from the home screen, checking the CSV it writes, the
 * results list it shows and what its row actions open. Editor.open() supplies a computed project,
 * and rows() reads each list row as a header followed by its text. Files are checked in the app's
 * private ProjectPlanning directory and in a ProjectPlanningReserved directory under Downloads.
 * privateFile() and write() create files there before a list is opened. Storage state is set
 * through ShadowEnvironment, and one test removes storage after open() so that the export fails.
 */
package symeto.planner.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import symeto.planner.R;
import symeto.planner.central.CentralActivity;
import symeto.planner.commands.CsvCommand;
import symeto.planner.commands.CsvContainer;
import symeto.planner.display.Editor;

/** ExportActivity: the editor's CSV export ('X') and the results list ('Z', home option 'R'). */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Test
    public void csvExportHeadsTheResultsAndShowsAsATable() throws Exception {
        // Opening the export from the editor writes the CSV straight away; the file is read below
        // with no further action.
        ExportActivity export = Editor.pick(Editor.open(), 'X', ExportActivity.class).get();
        File csv = new File(export.getExternalFilesDir("ProjectPlanning"), "Demo Plan-Ed1.csv");
        // Read as ISO-8859-1 and split on CRLF, so the "»" in the member lines decodes as one
        // character.
        List<String> lines = Arrays.asList(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.ISO_8859_1).split("\r\n"));
        assertTrue(lines.get(1).startsWith("Edition 1 of "));
        // The second line is compared with itself, since only its start is fixed. The serial
        // columns count days, so Jan 8 gives 45299 and Jan 16, eight days later, gives 45307.
        assertEquals(Arrays.asList("Project Demo Plan", lines.get(1), "Begin date;Jan 8, 2024;45299",
                "Ess. end;Jan 16, 2024;45307", "Total end;Jan 16, 2024;45307", "Number of items;4", "",
                "Name;Begin;Begin (serial);End;End (serial);Total margin;Free margin;Type",
                "Phase A;Jan 8, 2024;45299;Jan 16, 2024;45307;;;AG",  // ancillary: no margins
                "» Design;Jan 8, 2024;45299;Jan 9, 2024;45300;0;0;CT", "» Build;Jan 15, 2024;45306;Jan 16, 2024;45307;0;0;CT",
                "Release;Jan 8, 2024;45299;;;5;5;EE"), lines);
        // A single row: the new file's header and its name with its size.
        assertEquals(Arrays.asList("New private result : Demo Plan-Ed1.csv (1 kb)"), rows(export));
        rowAction(export, 0, 'V');
        Fragment shown = export.getSupportFragmentManager().findFragmentByTag("Command tag");
        assertTrue(shown instanceof CsvCommand);
        // The table fragment's header names the file through a string resource.
        assertEquals(export.getString(R.string.display_result_file, csv.getName()),
                ((TextView) shown.getView().findViewById(R.id.textView_header)).getText().toString());
        ListView table = shown.getView().findViewById(R.id.listView1);
        // There is one table row per CSV line, and row 11 is the Release line.
        assertEquals(lines.size(), table.getAdapter().getCount());
        assertEquals(lines.get(11), table.getAdapter().getItem(11));
    }

    @Test
    public void unreadableCsvGoesThroughAParcelWithoutMovingWhatFollows() {
        Parcel parcel = Parcel.obtain();
        // A container for a file that doesn't exist, followed by a string that must still read
        // back after it.
        parcel.writeParcelable(new CsvContainer(new File("missing.csv")), 0);
        parcel.writeString("next");
        // Rewound so that reading starts at the parcelable.
        parcel.setDataPosition(0);
        assertTrue(((CsvContainer) parcel.readParcelable(CsvContainer.class.getClassLoader())).isErroneous());
        // Reading "next" here shows that the erroneous container read back exactly what it wrote.
        assertEquals("next", parcel.readString());
    }

    @Test
    public void afterRotationTheNewResultStaysOnTopAndIsNotMadeAgain() throws Exception {
        ActivityController<ExportActivity> controller = Editor.pick(Editor.open(), 'X', ExportActivity.class);
        // Recreating after the export must not write a second file and must keep the new result at
        // the top.
        controller.recreate();
        Editor.idle();
        assertArrayEquals(new String[]{"Demo Plan-Ed1.csv"}, controller.get().getExternalFilesDir("ProjectPlanning").list());
        assertEquals(Arrays.asList("New private result : Demo Plan-Ed1.csv (1 kb)"), rows(controller.get()));
    }

    @Test
    public void withoutStorageTheCsvExportReportsAFailure() throws Exception {
        CentralActivity central = Editor.open();
        // Storage is removed only after open() has imported the project, so only the export finds
        // it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ExportActivity export = Editor.pick(central, 'X', ExportActivity.class).get();
        assertEquals(export.getString(R.string.request_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeResultsListShowsPrivateAndPublicResults() throws Exception {
        // Set here because this test starts at MainActivity rather than going through
        // Editor.open().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "ProjectPlanningReserved");
        for (File file : new File[]{new File(publicDir, "site.pdf"), new File(publicDir, "site.xml"),
                privateFile(main, "plan.csv"), privateFile(main, "plan.pdf"), privateFile(main, "plan.mpp")})
            write(file, 1500);
        ExportActivity results = Editor.pick(main, 'R', ExportActivity.class).get();
        assertEquals("Export", results.getSupportActionBar().getTitle());
        // Only the .csv and .pdf files appear; plan.mpp and site.xml are left out, and each
        // section header gives its count.
        assertEquals(Arrays.asList("Private result files : 2", "plan.csv (2 kb)", "plan.pdf (2 kb)",
                "Public result files : 1", "site.pdf (2 kb)"), rows(results));
        assertEquals(View.GONE, results.findViewById(R.id.fab).getVisibility());  // nothing to create
    }

    @Test
    public void viewingAPdfResultOpensAPdfViewer() throws Exception {
        CentralActivity central = Editor.open();
        // Written before the list opens so that it is among the private results; 100 bytes show as
        // 1 kb.
        write(privateFile(central, "Demo Plan-Ed1.pdf"), 100);
        ExportActivity results = Editor.pick(central, 'Z', ExportActivity.class).get();
        assertEquals(Arrays.asList("Private result files : 1", "Demo Plan-Ed1.pdf (1 kb)"), rows(results));
        // Row 1, since row 0 is the section header.
        rowAction(results, 1, 'V');
        Intent chooser = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual view intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file provider's URI encodes the space in the file name as %20.
        assertEquals("content://symeto.planner.fileprovider/private_area/Demo%20Plan-Ed1.pdf", view.getData().toString());
        // The viewer can read the file only through this grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Selects a row as a touch on its icon does, then picks its action-mode item of that letter. */
    private static void rowAction(ExportActivity activity, int row, char key) {
        ListView list = activity.findViewById(R.id.listView1);
        // A click that uses the row's position as both position and id selects the row and starts
        // the action mode.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Editor.idle();
        // The action mode is read from the AppCompat delegate's mActionMode field to reach its
        // menu.
        Menu menu = ((ActionMode) ReflectionHelpers.getField(activity.getDelegate(), "mActionMode")).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getNumericShortcut() == key && menu.getItem(i).isVisible())
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        Editor.idle();
    }

    private static List<String> rows(Activity activity) {
        List<String> rows = Editor.rows(activity.findViewById(R.id.listView1), R.id.textView_hdr, R.id.textView_text);
        // The header and text are joined without a separator.
        rows.replaceAll(row -> row.replace("|", ""));  // a header and its text
        return rows;
    }

    private static File privateFile(Activity activity, String name) {
        return new File(activity.getExternalFilesDir("ProjectPlanning"), name);
    }

    private static void write(File file, int size) throws Exception {
        // Creates the directory, which may not exist yet, notably the public one.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the size matters; the content is zeros.
            out.write(new byte[size]);
        }
    }
}
