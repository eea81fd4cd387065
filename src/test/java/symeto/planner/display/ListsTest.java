package symeto.planner.display;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import symeto.planner.R;

/** The editor's lists: margins ('M'), responsibilities ('R') and workloads by week ('W'). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private static final int[] COLUMNS = {R.id.textView_first, R.id.textView_two, R.id.textView_third};

    @Test
    public void marginsListTheEssentialItemsOnly() throws Exception {
        Activity margins = Editor.pick(Editor.open(), 'M', MarginsActivity.class).get();
        // ancillary Phase A is left out; Release may move by 5 worked days
        assertEquals(Arrays.asList(" » Design|0|0", " » Build|0|0", "Release|5|5"), rows(margins));
    }

    @Test
    public void responsibilitiesShowTaskWorkloadsAndTheirTotal() throws Exception {
        Activity respons = Editor.pick(Editor.open(), 'R', ResponsActivity.class).get();
        assertEquals(Arrays.asList("Phase A||", " » Design|Ann|4", " » Build||0", "Release||"), rows(respons));
        assertEquals("Totals||4", Editor.texts(respons.findViewById(R.id.line_totals), COLUMNS));
    }

    @Test
    public void workloadsByWeekWithTheirTotals() throws Exception {
        Activity workload = Editor.pick(Editor.open(), 'W', WorkloadActivity.class).get();
        // Design's 4 fall in the week of Sunday Jan 7, the week the project begins
        assertEquals(Arrays.asList("Jan 7, 2024|4|4", "Jan 14, 2024|0|0"), rows(workload));
        assertEquals("Totals|4|4", Editor.texts(workload.findViewById(R.id.line_totals), COLUMNS));
    }

    private static List<String> rows(Activity activity) {
        return Editor.rows(activity.findViewById(R.id.listView1), COLUMNS);
    }
}
