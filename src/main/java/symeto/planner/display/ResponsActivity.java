/*
 * Lists every project item in sorted order with its name, the text in parameter 2 and, for tasks,
 * the integer in parameter 1. It then writes a totals footer whose sum adds parameter 1 of every
 * item in the loop.
 */
package symeto.planner.display;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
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

public class ResponsActivity extends ProjectRootActivity {

	//----------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
	//----------------------------------------------------------------------------------
		super.onCreate(savedInstanceState);
     	setContentView(R.layout.respons_list);
     	

     	ListView listView = findViewById(R.id.listView1);
     	
     	ArrayList<List3Object> list3data = new ArrayList<List3Object>();
     	ArrayList<Item> items = Projet.getSortedItems();
     	
     	int total = 0,durat;
     	String name,respons,duree;
     	int type;

     	for(Item item:items){
  
			respons = item.getTextPar(2);
			// A null parameter 2 is passed on as null to the row.
			if(respons != null)respons = Shared.setInsecable(item.getTextPar(2));
			durat = item.getIntPar(1);
			duree = "";
			// Only tasks show a duration; other rows get an empty string.
			if(item.isTache())duree = Integer.toString(durat);
			type = item.getExtType();
		    name = ItemUtil.getToppedName(item);
		    name = Shared.setInsecable(name);
		    
			list3data.add(new List3Object(type, name, respons, duree));
			// Added for every item, whatever its type.
			total += durat;
     	}
     	ListAdapter adapter = new List3Adapter(listView,
		R.layout.string_int_line, list3data,false);
     	listView.setAdapter(adapter);
     	
     	// pied de liste :
     	String totaux = getResources().getString(R.string.totals);
     	// The footer uses the totals label, an empty middle column and this sum.
     	duree = Integer.toString(total);
    
     	View footer = findViewById(R.id.line_totals);
     	// The footer is the line_totals view of respons_list, filled outside the list adapter.
     	List3Adapter.fillTotalLine(footer, totaux,"", duree);
     	
	}
	
	//----------------------------------------------------------------------------------
	protected int getLayoutId(){
	//----------------------------------------------------------------------------------
		return 0;
	}
	
	//----------------------------------------------------------------------------------
	protected boolean isForProject() {
	//----------------------------------------------------------------------------------
		return true;
	}
	
	//----------------------------------------------------------------------------------
	protected int getMenuId() {
	//----------------------------------------------------------------------------------
		return R.menu.help_menu;
	}

}
