/*
 * Lists the project's essential items in the project's sorted order. Each row holds the item's
 * type, its name and two integer item parameters, held here in variables named timeLag and margin.
 * Items that are not essential are left out, so the list may be empty.
 */
package symeto.planner.display;

import android.os.Bundle;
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

public class MarginsActivity extends ProjectRootActivity {

	//----------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState)
	//----------------------------------------------------------------------------------
	{
		super.onCreate(savedInstanceState);
     	setContentView(R.layout.margins_list);

     	ListView listView = findViewById(R.id.listView1);
     	
     	ArrayList<List3Object> list3data = new ArrayList<List3Object>();
     	ArrayList<Item> items = Projet.getSortedItems();
     	String timeLag,margin,name;
     	int type;
     	
     	for(Item item:items){
     		if(!item.isEssential())continue;
     		
     		// Parameters 4 and 5 are shown as plain integers.
     		timeLag = Integer.toString(item.getIntPar(4));
			margin = Integer.toString(item.getIntPar(5));
			type = item.getExtType();
		    // The name goes through ItemUtil.getToppedName, then Shared.setInsecable, before
		    // display.
		    name = ItemUtil.getToppedName(item);
		    name = Shared.setInsecable(name);
			
			list3data.add(new List3Object(type,name,timeLag,margin));
     	}
     	
		// The adapter builds rows with the two_int_line layout from list3data.
		ListAdapter adapter = new List3Adapter(listView,
			R.layout.two_int_line, list3data,false);
		listView.setAdapter(adapter);
 	}
	
	//----------------------------------------------------------------------------------
	protected int getLayoutId(){
		return 0;
	}
	
	//----------------------------------------------------------------------------------
	protected boolean isForProject()
	//----------------------------------------------------------------------------------
	{
		return true;
	}
	
	//----------------------------------------------------------------------------------
	protected int getMenuId()
	//----------------------------------------------------------------------------------
	{
		return R.menu.help_menu;
	}

}
