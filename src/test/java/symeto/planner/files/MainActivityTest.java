/*
 * Robolectric tests of MainActivity's home list. They cover its sections and counts, creating a
 * new project, and opening saves and MS-Project files into CentralActivity. Further cases are
 * damaged files, saves that restore with errors, internal files moved out, and an older edition
 * next to a newer one. Each test writes its files before calling start(), so the first listing
 * sees them. Opening is judged by the intent started for CentralActivity, its "Project names"
 * list, and Projet's static state.
 */
package symeto.planner.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static symeto.planner.files.Ui.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import symeto.planner.R;
import symeto.planner.central.CentralActivity;
import symeto.planner.common.LocalCalendar;
import symeto.planner.model.Projet;
import symeto.planner.root.Global;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start() and read by assertEditor.
     */
    private MainActivity main;

    @Rule
    public final TestRule device = device();

    /**
     * Builds a fresh activity on each call, replacing main.
     */
    private MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    @Test
    public void listShowsItsSections() throws Exception {
        // With no files at all, the list shows a single placeholder row.
        assertEquals(Collections.singletonList("*** No files ***"), rows(start()));

        byte[] save = projectSave(1);
        // openFileOutput puts int.xml in the app's internal files, the source of the internal
        // section.
        try (OutputStream out = app().openFileOutput("int.xml", 0)) { out.write(save); }
        write(privateFile("priv.xml"), save);
        write(publicFile("pub.xml"), save);
        write(privateFile("private.mpp"), mpp());
        write(publicFile("public.mpp"), mpp());
        start();
        // A section header shows its label, then " : " and its file count.
        String internal = main.getString(R.string.internal_data_files) + " : 1";
        String priv = main.getString(R.string.private_msp_projects) + " : 1";
        String pub = main.getString(R.string.public_msp_projects) + " : 1";
        // Before any tap, the internal and MS-Project sections show only their headers, while the
        // two project file sections show their rows.
        assertEquals(Arrays.asList(internal,
                main.getString(R.string.private_project_files) + " : 1", "Demo Plan-Ed1 (priv.xml)",
                main.getString(R.string.public_project_files) + " : 1", "Demo Plan-Ed1 (pub.xml)", priv, pub), rows(main));
        // Tapping a header on its name expands it. The internal row then sits at index 1, and the
        // MS-Project rows fill indexes 6 to 9 (header, row, header, row). Each of those rows uses
        // its file name as the project name.
        tap(main, internal, true);
        tap(main, priv, true);
        tap(main, pub, true);
        assertEquals(Arrays.asList(internal, "Demo Plan-Ed1 (int.xml)"), rows(main).subList(0, 2));
        assertEquals(Arrays.asList(priv, "private.mpp-Ed1 (private.mpp)", pub, "public.mpp-Ed1 (public.mpp)"),
                rows(main).subList(6, 10));
    }

    @Test
    public void newProjectOpensTheEditor() throws Exception {
        // An existing project, so that its name can be reused as a bad new name.
        write(privateFile("demo.xml"), projectSave(1));
        // The floating button opens a name box with the default name Project1.
        start().findViewById(R.id.fab).performClick();
        assertEquals("Project1", text(main, R.id.edit1));
        EditText name = box(main).getView().findViewById(R.id.edit1);
        // A name containing a slash, and one equal to the listed Demo Plan except for case, both
        // keep OK disabled.
        for (String bad : new String[] {"a/b", "demo PLAN"}) {
            name.setText(bad);
            assertFalse(bad, box(main).getView().findViewById(R.id.btn_ok).isEnabled());
        }
        // The last bad name leaves name_error as the field's error.
        assertEquals(main.getString(R.string.name_error), name.getError().toString());
        name.setText("Plan");
        // The name box is followed by a second box, and both are confirmed before the editor
        // starts.
        click(main, R.id.btn_ok);
        click(main, R.id.btn_ok);
        // The editor receives the listed project's name in lower case; the new name is not in the
        // list.
        assertEditor(Arrays.asList("demo plan"));
        assertEquals("Plan", Projet.getProjetNom());
        // The new project begins on the day after today.
        assertEquals(LocalCalendar.getDateNow() + 1, Projet.getProjetBegin());
    }

    /**
     * Consumes the next started intent, checks that it targets CentralActivity with the given name
     * list, and returns it so that a result can be delivered back.
     */
    private Intent assertEditor(List<String> names) {
        Intent editor = started(main);
        assertEquals(CentralActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(names, editor.getStringArrayListExtra("Project names"));
        return editor;
    }

    @Test
    public void openingAListedSaveBringsItBackEqual() throws Exception {
        byte[] save = projectSave(1);
        write(privateFile("plan.xml"), save);
        // A tap on the name opens the outline box, whose OK button reads Open.
        tap(start(), "Demo Plan-Ed1 (plan.xml)", true);
        assertEquals(main.getString(R.string.outline_project) + " Demo Plan", text(main, R.id.textView_hdr));
        assertEquals(main.getString(R.string.open), text(main, R.id.btn_ok));
        click(main, R.id.btn_ok);
        Intent editor = assertEditor(Arrays.asList("demo plan"));
        // The loaded project, saved again, gives the same text as the file, so loading loses
        // nothing.
        assertEquals(new String(save, "UTF-8"), new String(saved(), "UTF-8"));
        // Once the editor returns RESULT_OK, Global holds no project item.
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, null);
        assertEquals(null, Global.getProjetItem());
    }

    @Test
    public void msProjectFilesOpen() throws Exception {
        // An MSPDI file with an .xml suffix is listed under the private MS-Project section, named
        // after its Title.
        write(privateFile("site.xml"), MSPDI.getBytes("UTF-8"));
        write(publicFile("plan.mpp"), mpp());
        tap(start(), main.getString(R.string.private_msp_projects) + " : 1", true);
        tap(main, "Site works-Ed1 (site.xml)", true);
        assertTrue(outline(main).toString(), String.join("|", outline(main)).matches(".*Dig\\|.*Pour"));
        click(main, R.id.btn_ok);
        // Both MS-Project files now appear in the name list, in lower case.
        Intent editor = assertEditor(Arrays.asList("plan.mpp", "site works"));
        assertEquals(Arrays.asList("Dig", "Pour"), items());
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, null);

        tap(main, main.getString(R.string.public_msp_projects) + " : 1", true);
        // After returning from the editor, the public .mpp is opened through its 'O' row action
        // instead of a tap.
        act(main, "plan.mpp-Ed1 (plan.mpp)", 'O');
        click(main, R.id.btn_ok);
        assertEditor(Arrays.asList("plan.mpp", "site works"));
        assertEquals("Demo Plan", Projet.getProjetNom());
    }

    @Test
    public void damagedFileShowsTheReadMessageAndStays() throws Exception {
        // Cutting the .mpp to its first 3000 bytes leaves it unreadable.
        write(privateFile("bad.mpp"), Arrays.copyOf(mpp(), 3000));
        tap(start(), main.getString(R.string.private_msp_projects) + " : 1", true);
        tap(main, "bad.mpp-Ed1 (bad.mpp)", true);
        // The outline's first row ends with read_failure, the button reads Close, and closing
        // starts nothing and keeps the row in the list.
        assertTrue(outline(main).toString(), outline(main).get(0).endsWith(main.getString(R.string.read_failure)));
        assertEquals(main.getString(R.string.close), text(main, R.id.btn_ok));
        click(main, R.id.btn_ok);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(rows(main).contains("bad.mpp-Ed1 (bad.mpp)"));
    }

    @Test
    public void saveWithErrorsOpensAfterANotice() throws Exception {
        // A newline between every pair of adjacent tags makes this save restore with errors. A
        // restore_errors notice naming the file comes before the editor starts.
        String save = new String(projectSave(1), "UTF-8").replace("><", ">\n<");
        write(privateFile("plan.xml"), save.getBytes("UTF-8"));
        tap(start(), "Demo Plan-Ed1 (plan.xml)", true);
        click(main, R.id.btn_ok);
        assertEquals(main.getString(R.string.restore_errors), text(main, R.id.textView_hdr));
        assertEquals("plan.xml", text(main, R.id.textView_text));
        click(main, R.id.btn_ok);
        assertEditor(Arrays.asList("demo plan"));
    }

    @Test
    public void internalProjectOpensAndMoves() throws Exception {
        byte[] save = projectSave(1);
        try (OutputStream out = app().openFileOutput("int.xml", 0)) { out.write(save); }
        write(privateFile("plan.xml"), save);
        tap(start(), main.getString(R.string.internal_data_files), true);
        // Opened with the 'O' action, then moved with 'P' once the editor returns.
        act(main, "Demo Plan-Ed1 (int.xml)", 'O');
        click(main, R.id.btn_ok);
        shadowOf(main).receiveResult(assertEditor(Arrays.asList("demo plan")), Activity.RESULT_OK, null);
        act(main, "Demo Plan-Ed1 (int.xml)", 'P');
        // After the move the app's internal files are empty, and the private section counts 2.
        assertTrue(privateFile("int.xml").exists() && main.fileList().length == 0);
        assertEquals(Arrays.asList(main.getString(R.string.private_project_files) + " : 2", "Demo Plan-Ed1 (int.xml)",
                "Demo Plan-Ed1 (plan.xml)"), rows(main));
    }

    @Test
    public void olderEditionIsWarned() throws Exception {
        write(privateFile("plan.xml"), projectSave(1));
        // The same project at edition 2, beside edition 1, so that opening edition 1 shows the
        // upper_edition warning.
        write(privateFile("plan(2).xml"), projectSave(2));
        tap(start(), "Demo Plan-Ed1 (plan.xml)", true);
        assertTrue(outline(main).toString(), outline(main).get(0).endsWith(main.getString(R.string.upper_edition)));
    }
}
