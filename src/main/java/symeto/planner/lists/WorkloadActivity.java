/*
 * Shows the project's workload per date, with a totals line under the list. Wkld.fillWorkloads
 * turns the sorted items into dated entries, and each entry becomes a row with its short date and
 * its two values, ess and tot, rounded to whole numbers. The same loop adds the raw float values
 * into two running sums, which are rounded only once at the end for the totals line.
 */
package symeto.planner.lists;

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

public class WorkloadActivity extends ProjectRootActivity
{
   @Override
   protected int getLayoutId() { return 0; }

   @Override
   protected boolean isForProject() { return true; }

   @Override
   protected int getMenuId() { return R.menu.help_menu; }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.workload_list);
   // Afficher la charge
      ListView lv = findViewById(R.id.listView1);
      View totalLine = findViewById(R.id.line_totals);
      ArrayList<Wkld> wkldList = Wkld.fillWorkloads(Projet.getSortedItems());
      ArrayList<List3Object> data = new ArrayList<>();
      // The sums add unrounded values, so a total can differ from the sum of the shown rows. For
      // example, two rows of 1.4 each show 1, but the total 2.8 shows 3.
      float totalEss = 0;
      float totalTot = 0;
      for (Wkld w : wkldList)
      {
         totalEss += w.ess;
         totalTot += w.tot;
         List3Object obj = fillObject(MyDateFormat.shortStringDate(w.date), w.ess, w.tot);
         data.add(obj);
      }
      // The final flag is true here, unlike the other list screens that use List3Adapter.
      List3Adapter la = new List3Adapter(lv, R.layout.two_int_line, data, true);
      lv.setAdapter(la);
   // Ligne des totaux
      String totals = getString(R.string.totals);
      int ai = Math.round(totalEss);
      int tf = Math.round(totalTot);
      String s1 = String.valueOf(ai);
      String s2 = String.valueOf(tf);
      List3Adapter.fillTotalLine(totalLine, totals, s1, s2);
   }

   private List3Object fillObject(String title, float ess, float tot)
   {
      // Adding 0.5 and then truncating rounds half up for non-negative values: 2.5 gives 3 and
      // 2.49 gives 2.
      String res1 = Integer.toString((int) (ess+0.5F));
      String res2 = Integer.toString((int) (tot+0.5F));
      // Rows are dates rather than items, so 0 is passed where the other screens pass an item
      // type.
      return new List3Object(0, title, res1, res2);
   }
}
