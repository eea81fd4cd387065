/*
 * Lists every sorted item of the project, not only essential ones, with its text parameter 2 and,
 * for tasks, its integer parameter 1. Integer parameter 1 is also summed over all items, and the
 * sum goes into a totals line under the list via List3Adapter.fillTotalLine.
 */
package symeto.planner.lists;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.adapters.List3Adapter;
import symeto.planner.adapters.List3Adapter.List3Object;
import symeto.planner.common.Shared;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.Projet;
import symeto.planner.root.ProjectRootActivity;

public class ResponsActivity extends ProjectRootActivity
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
      setContentView(R.layout.respons_list);
   // Afficher les responsables
      ListView lv = findViewById(R.id.listView1);
      ArrayList<List3Object> data = new ArrayList<>();
      int total = 0;
      for (Item it : Projet.getSortedItems())
      {
         String resp = it.getTextPar(2);
         // A null text parameter stays null and goes into the row as is; only non-null text gets
         // setInsecable.
         if (resp != null)
            resp = Shared.setInsecable(it.getTextPar(2));

         int respsj = it.getIntPar(1);
         // Non-task items show an empty days column, but their value is still added to the total
         // below. For example, a task with 3 and a non-task with 2 show "3" and "", and the total
         // reads 5.
         String jours = it.isTache() ? Integer.toString(respsj) : "";

         String name = Shared.setInsecable(ItemUtil.getToppedName(it));
         List3Object line = new List3Object(it.getExtType(), name, resp, jours);

         data.add(line);
         total += respsj;
      }
      List3Adapter la = new List3Adapter(lv, R.layout.string_int_line, data, false);
      lv.setAdapter(la);

   // Afficher le total
      String title = getResources().getString(R.string.totals);
      String resp_sj = Integer.toString(total);

      View lineTotal = findViewById(R.id.line_totals);
      // The middle column of the totals line is left empty, and only the day sum is shown.
      List3Adapter.fillTotalLine(lineTotal, title, "", resp_sj);
   }

}
