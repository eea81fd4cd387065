/*
 * Shows a list of the project's essential items, one row each, and has no totals line. It walks
 * Projet's sorted items, skips those that are not essential, and builds each row from the item's
 * extended type, its topped name with Shared.setInsecable applied, and its integer parameters 4
 * and 5 as text. The rows are handed to a List3Adapter bound to the list view.
 */
package symeto.planner.lists;

import android.os.Bundle;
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

public class MarginsActivity extends ProjectRootActivity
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
      // The content view must be set after super.onCreate and before findViewById, or the list
      // view lookup finds nothing.
      setContentView(R.layout.margins_list);
   // Afficher les marges
      ListView lv = findViewById(R.id.listView1);
      ArrayList<List3Object> data = new ArrayList<>();
      // Rows keep Projet's sorted order, and a project with no essential items gives an empty
      // list.
      for (Item it : Projet.getSortedItems())
         if (it.isEssential())
         {
            String amf = Integer.toString(it.getIntPar(4));
            String acp = Integer.toString(it.getIntPar(5));
            String name = Shared.setInsecable(ItemUtil.getToppedName(it));
            List3Object line = new List3Object(it.getExtType(), name , amf, acp);
            data.add(line);
         }
      // The last argument is false here, while WorkloadActivity passes true with the same row
      // layout.
      List3Adapter la = new List3Adapter(lv, R.layout.two_int_line, data, false);
      lv.setAdapter(la);
   }

}
