/*
 * Drives the editor's PDF export end to end. Editor.open and Editor.pick start ExportActivity with
 * the 'Y' choice. choose() sets the selector dialog's section boxes and presses OK. The written
 * file is then checked as bytes and through the canvases ShadowPdfDocument recorded for each page.
 * The legacy graphics mode keeps those drawing calls, so texts(), icons() and oblique() can read
 * back what each page drew. withTasks grows the editor's project until tables and the Gantt chart
 * spill onto a second page.
 */
package symeto.planner.pdfv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.widget.CheckBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import symeto.planner.R;
import symeto.planner.central.CentralActivity;
import symeto.planner.display.Editor;
import symeto.planner.files.ExportActivity;
import symeto.planner.model.Compute;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;
import symeto.planner.shadows.ShadowPdfDocument;

/** The editor's PDF export ('Y'): the PdfSelector box, then PdfMngr's document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)  // its canvases record the drawing calls, on any machine
public class PdfExportTest {
    /**
     * Checkbox ids in the order of choose's strings: character i sets BOXES[i].
     */
    private static final int[] BOXES = {R.id.checkBox_dates, R.id.checkBox_margins, R.id.checkBox_gantt,
            R.id.checkBox_dependences, R.id.checkBox_respon, R.id.checkBox_workloads, R.id.checkBox_items_detail,
            R.id.checkbox_project_detail};

    @Test
    public void chosenSectionsMakeTheDocumentWithPageFooters() throws Exception {
        ExportActivity export = Editor.pick(Editor.open(), 'Y', ExportActivity.class).get();
        // choose returns the state before it changes anything, so this shows the first four
        // sections are checked when the selector opens.
        assertEquals("11110000", choose("11111111"));  // the first four are proposed
        File pdf = new File(export.getExternalFilesDir("ProjectPlanning"), "Demo Plan-Ed1.pdf");
        // The document has one page per checked section, then one per item and one for the
        // project.
        ShadowPdfDocument doc = assertPages(pdf, "Dates of the items", "Margins", "Gantt chart", "Dependencies",
                "Responsibilities and workloads", "Weekly workloads (h)", "Group Phase A", "Task Design", "Task Build",
                "Event Release", "Project Demo Plan");
        // the items table shows the icons the lists show for the same items (N.getTypeIcon)
        assertEquals(Arrays.asList("group_anc", "task_crit", "task_crit", "event_ess"), icons(doc.getPageCanvas(0)));
        assertTrue(texts(doc.getPageCanvas(1)).containsAll(Arrays.asList(" » Design", "Release", "5")));
        assertFalse(texts(doc.getPageCanvas(1)).contains("Phase A"));  // ancillary: no margins
        assertTrue(texts(doc.getPageCanvas(2)).containsAll(Arrays.asList("31 Dec", "14 Jan", " » Design", "Release")));
        assertEquals(Arrays.asList("Totals", "", "4"), tail(texts(doc.getPageCanvas(4)), 3));
        assertEquals(Arrays.asList("Jan 14, 2024", "0", "0", "Totals", "4", "4"), tail(texts(doc.getPageCanvas(5)), 6));
        // Page 7, Design's detail page, names its group and its hours.
        assertTrue(texts(doc.getPageCanvas(7)).containsAll(Arrays.asList("Phase A", "4 hours", "Ann")));
        // The project's last page lists the calendar's holiday with its label.
        assertTrue(texts(doc.getPageCanvas(10)).contains("Wednesday, January 10, 2024 <Holiday>"));
        // the new file heads the results list
        assertTrue(Editor.rows(export.findViewById(R.id.listView1), R.id.textView_hdr, R.id.textView_text).get(0)
                .matches("New private result : \\|Demo Plan-Ed1\\.pdf \\(\\d+ kb\\)"));
    }

    @Test
    public void emptyChoiceGivesTheMessageAndNoFile() throws Exception {
        ExportActivity export = Editor.pick(Editor.open(), 'Y', ExportActivity.class).get();
        // With nothing checked, OK shows the empty-selection toast and writes no file.
        choose("00000000");
        assertEquals(export.getString(R.string.pdf_empty_selection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, export.getExternalFilesDir("ProjectPlanning").list().length);
    }

    @Test
    public void choiceSurvivesRotationAndIsNotAskedAgain() throws Exception {
        ActivityController<ExportActivity> controller = Editor.pick(Editor.open(), 'Y', ExportActivity.class);
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks toggle: starting from 11110000, boxes 2 and 3 turn off and box 4 turns on.
        for (int i : new int[]{2, 3, 4}) ((CheckBox) selector.findViewById(BOXES[i])).performClick();
        // Recreating the activity, as a rotation does, must keep the dialog and its box states.
        controller.recreate();
        Editor.idle();
        // A single fragment shows the selector was restored, not added a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // The restored boxes already read 11001000, so choose clicks none, and only those three
        // sections are printed.
        assertEquals("11001000", choose("11001000"));
        assertPages(new File(controller.get().getExternalFilesDir("ProjectPlanning"), "Demo Plan-Ed1.pdf"),
                "Dates of the items", "Margins", "Responsibilities and workloads");
    }

    @Test
    public void tablePagesHoldTheRowsTheirCountTellsAndNoMore() throws Exception {
        ExportActivity export = Editor.pick(withTasks(17), 'Y', ExportActivity.class).get();  // 21 items: one page
        choose("10000000");
        File pdf = new File(export.getExternalFilesDir("ProjectPlanning"), "Demo Plan-Ed1.pdf");
        assertPages(pdf, "Dates of the items");
        // The first file is deleted, and the second export is expected under the same name.
        assertTrue(pdf.delete());
        Editor.pick(withTasks(18), 'Y', ExportActivity.class);  // 22 items: two pages
        choose("10000000");
        ShadowPdfDocument doc = assertPages(pdf, "Dates of the items", "Dates of the items (2)");
        // The 22nd row, T18, appears on the second page only.
        assertTrue(texts(doc.getPageCanvas(1)).contains("T18") && !texts(doc.getPageCanvas(0)).contains("T18"));
    }

    @Test
    public void ganttLinkCrossingThePageBreakIsDrawnOnBothPages() throws Exception {
        ExportActivity export = Editor.pick(withTasks(16), 'Y', ExportActivity.class).get();  // 20 items: 19 a page
        choose("00100000");
        ShadowPdfDocument doc = assertPages(new File(export.getExternalFilesDir("ProjectPlanning"), "Demo Plan-Ed1.pdf"),
                "Gantt chart", "Gantt chart (2)");
        // T16 (first on the second page) begins at the end of T15: its link's oblique crosses the break
        ShadowCanvas.LinePaintHistoryEvent left = oblique(doc.getPageCanvas(0)), right = oblique(doc.getPageCanvas(1));
        // The two pieces of the oblique meet: the first page's piece starts at the height where
        // the second page's ends, and neither is flat.
        assertEquals(left.startY, right.stopY, 0.01);
        assertTrue(left.startY != left.stopY && right.startY != right.stopY);
    }

    /** The editor's project with tasks T1..Tn added after its items, Tn after Tn-1, computed. */
    private static CentralActivity withTasks(int n) throws Exception {
        CentralActivity central = Editor.open();
        Item last = null;
        // Each Ti goes after the current last item, so the tasks follow in order.
        for (int i = 1; i <= n; i++) {
            ArrayList<Item> items = Projet.getSortedItems();
            Tache task = new Tache("T" + i, true, 1);
            Projet.addItemAfter(task, items.get(items.size() - 1));
            // Only Tn gets a link, from Tn-1, and only when n > 1.
            if (i == n && last != null) task.addPredecessor(last.getUid(), 0, 0);
            last = task;
        }
        // The schedule is computed synchronously, so dates and links exist before the export reads
        // them.
        new Compute(null, 0, 0).compute2();
        return central;
    }

    /** The one link line of the page along neither axis that is no arrowhead (a pair from one tip). */
    private static ShadowCanvas.LinePaintHistoryEvent oblique(Canvas page) {
        ShadowLegacyCanvas canvas = Shadow.extract(page);
        List<ShadowCanvas.LinePaintHistoryEvent> obliques = new ArrayList<>();
        List<String> starts = new ArrayList<>();
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
            // Link lines are the ones drawn in 0xFF555555 that are neither horizontal nor
            // vertical.
            if (line.paint.getColor() == 0xFF555555 && line.startX != line.stopX && line.startY != line.stopY) {
                obliques.add(line);
                starts.add(line.startX + "," + line.startY);
            }
        }
        // A start point seen more than once marks an arrowhead's strokes from one tip; all such
        // lines are dropped, keeping only lines with a unique start.
        obliques.removeIf(line -> starts.indexOf(line.startX + "," + line.startY) != starts.lastIndexOf(line.startX + "," + line.startY));
        assertEquals(1, obliques.size());
        return obliques.get(0);
    }

    /** Sets the boxes of the shown selector as given (1 checked), presses OK; returns them as shown. */
    private static String choose(String checks) {
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(selector.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = selector.findViewById(BOXES[i]);
            // Each box's state is recorded before it is changed, which is what choose returns.
            shown.append(box.isChecked() ? '1' : '0');
            // performClick toggles the box, so it is clicked only when its state differs from the
            // wanted one.
            if (box.isChecked() != (checks.charAt(i) == '1')) box.performClick();
        }
        selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the export finish before the caller checks its file.
        Editor.idle();
        return shown.toString();
    }

    /** The file is a PDF of these pages, each with its title and its "n / N" footer. */
    private static ShadowPdfDocument assertPages(File pdf, String... titles) throws Exception {
        // ISO-8859-1 maps each byte to one char, so text markers can be searched in binary
        // content.
        String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(file.startsWith("%PDF-") && file.endsWith("%%EOF\n"));
        // The trailing space leaves out "/Type /Pages". The -1 limit keeps a trailing empty part,
        // so the number of parts minus one is the number of page objects.
        assertEquals(titles.length, file.split("/Type /Page ", -1).length - 1);
        // Canvases come from the latest document written, and page i must show titles[i].
        ShadowPdfDocument doc = ShadowPdfDocument.getLatestWritten();
        for (int i = 0; i < titles.length; i++) {
            List<String> texts = texts(doc.getPageCanvas(i));
            assertTrue(i + ": " + texts, texts.contains(titles[i]) && texts.contains((i + 1) + " / " + titles.length));
        }
        return doc;
    }

    private static List<String> texts(Canvas page) {
        ShadowLegacyCanvas canvas = Shadow.extract(page);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            texts.add(canvas.getDrawnTextEvent(i).text.replace('\u00a0', ' '));
        return texts;
    }

    private static List<String> tail(List<String> list, int n) {
        // Returns the last n entries, or the whole list when it is shorter.
        return list.subList(Math.max(0, list.size() - n), list.size());
    }

    private static List<String> icons(Canvas page) {
        // Collects, in drawing order, the mipmap names that the canvas description lists at an x
        // position beginning with 55.
        Matcher icon = Pattern.compile("mipmap/(\\w+) at \\(55").matcher(((ShadowLegacyCanvas) Shadow.extract(page)).getDescription());
        List<String> icons = new ArrayList<>();
        while (icon.find()) icons.add(icon.group(1));
        return icons;
    }
}
