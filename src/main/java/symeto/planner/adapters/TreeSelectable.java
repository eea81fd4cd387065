/*
 * Base for lines that can be selected. It turns on the icon frame background through isSelectable,
 * uses the selectable layout, and gives subclasses defaults of 0 for a menu and action title, plus
 * helpers that change menu items by id.
 */
package symeto.planner.adapters;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import symeto.planner.R;

public abstract class TreeSelectable extends TreeBase {
	
	public TreeSelectable(boolean isLevel1, int uid) {
		super(isLevel1, uid);
	}
	
	@Override
	protected int getLayoutLine(Context context, int listWidth, boolean isExpanded) {
		return R.layout.selectable_line;
	}

	public int getMenuId() {
		return 0;
	}
	
	public int getActionTitle() {
		return 0;
	}
	
	@Override
	public boolean isSelectable() {
		return true;
	}
	
	/**
	 * Does nothing when the menu has no item with that id.
	 */
	protected void updateMenuItem(Menu menu, int menuItemId, boolean isVisible,  String title) {
		MenuItem mi;
		mi = menu.findItem(menuItemId);
		if (mi != null) {
			mi.setVisible(isVisible);
			mi.setTitle(title);
		}
	}
	
	/**
	 * Like updateMenuItem but leaves the title unchanged; also ignores ids the menu does not
	 * contain.
	 */
	protected void updateItemVisibility(Menu menu, int menuItemId, boolean isVisible) {
		MenuItem mi;
		mi = menu.findItem(menuItemId);
		if (mi != null) {
			mi.setVisible(isVisible);
		}
	}

}
