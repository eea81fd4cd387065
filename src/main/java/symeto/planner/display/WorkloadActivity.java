/*
 * Lists the workload of the project's sorted items, one row per Wkld with its short date and
 * rounded ess and tot values, and a totals line under the list. onCreate builds each row through
 * fillObject while summing the raw float values. The totals are therefore rounded once from the
 * unrounded sums, not added up from the rounded rows.
 */
package symeto.planner.display;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.adapters.List3Adapter;
import symeto.planner.adapters.List3Adapter.List3Object;
import symeto.planner.common.MyDateFormat;
import symeto.planner.model.Projet;
import symeto.planner.model.Wkld;
import symeto.planner.root.ProjectRootActivity;

public class WorkloadActivity extends ProjectRootActivity {

    @Override
    protected int getMenuId() {
        return R.menu.help_menu;
    }

    @Override
    protected int getLayoutId() {
        // The layout is set directly in onCreate through setContentView.
        return 0;
    }

    // Spécifique aux activités d'édition de projet

    @Override
    protected boolean isForProject() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workload_list);
        ListView lv = findViewById(R.id.listView1);
        View totalLine = findViewById(R.id.line_totals);
        ArrayList<Wkld> wklds = Wkld.fillWorkloads(Projet.getSortedItems());
        ArrayList<List3Object> objects = new ArrayList<>();
        // Sums keep the raw floats, so two rows of 1.4 each show 1 and 1, but the total shows
        // Math.round(2.8) = 3.
        float essTotal = 0;
        float totTotal = 0;
        for (Wkld wkld : wklds) {
            essTotal += wkld.ess;
            totTotal += wkld.tot;
            objects.add(fillObject(MyDateFormat.shortStringDate(wkld.date), wkld.ess, wkld.tot));
        }
        lv.setAdapter(new List3Adapter(lv, R.layout.two_int_line, objects, true));
        List3Adapter.fillTotalLine(totalLine, getString(R.string.totals),
                String.valueOf(Math.round(essTotal)),
                String.valueOf(Math.round(totTotal)));
    }

    private List3Object fillObject(String date, float essValue, float totValue) {
        // Adding 0.5 and then truncating rounds non-negative values to the nearest integer: 2.5
        // gives 3 and 2.4 gives 2.
        String essText = Integer.toString((int) (essValue + 0.5F));
        String totText = Integer.toString((int) (totValue + 0.5F));
        return new List3Object(0, date, essText, totText);
    }

}
