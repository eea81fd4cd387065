/*
 * Activity that shows a tree of lines in a ListView, backed by a TreeMngr for expansion and
 * selection. The first fillNewList call either resets the manager with the initial expansions or,
 * after recreation, keeps the state restored in onCreate and the saved list scroll state. Every
 * fill calls the subclass populateTree, which feeds lines through addObject. Full fills create a
 * new adapter. replaceList and its variants rebuild the lines in place and notify the existing
 * adapter, so they need a fill to have run first.
 */
package symeto.planner.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.root.ProjectRootActivity;

public abstract class TreeListActivity extends ProjectRootActivity {
	private boolean isInitialFill;
	private ListView list1;
	/**
	 * Created by each full fill; replaceList, refreshLines and setNewLineHeight use it, so it must
	 * not be null when they run.
	 */
	private TreeAdapterInterface treeAdapter = null;
	private TreeMngr mngr;
		
	
	protected TreeAdapterInterface getAdapter(TreeMngr mngr) {
		return new SimpleTextAdapter(list1, mngr);
	}
	
	protected ListView getList() {
		return list1;
	}
	
	protected TreeMngr getMngr() {
		return mngr;
	}
	
	protected int[] getInitialExpanded() {
		return null;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
       	list1 = activityFrame.findViewById(R.id.listView1);
		isInitialFill = true;
    	if (savedInstanceState != null) {
    		// A missing "Sel pos" key reads as 0, which the manager treats as no selection.
    		int[] expanded = savedInstanceState.getIntArray("Exp arr");
    		int selectedUid = savedInstanceState.getInt("Sel pos");
    		mngr = new TreeMngr(expanded, selectedUid);
    		Debug.trace("TreeListActivity onCreate savedSelection", selectedUid); 
   		}
    	else mngr = new TreeMngr();
    }
 
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// The selection is stored by uid and the expansions as uids, so they survive even though
    	// line objects are rebuilt.
    	savedInstanceState.putInt("Sel pos", mngr.getSavedSelection());
		savedInstanceState.putIntArray("Exp arr", mngr.saveExpanded());
		savedInstanceState.putParcelable("List state", list1.onSaveInstanceState());
    }

	private void initialFillList() {
		if (savedState == null) {
			newPopulate(true, false);
		}
		else {//reentrant
			newPopulate(false, true);
			Parcelable pp = savedState.getParcelable("List state");
			if (pp != null) {
				list1.onRestoreInstanceState(pp);
			}
		}
		isInitialFill = false;
	}
	
	protected void fillNewList() {
    	Debug.trace("TreeListActivity fillNewList isInitialFill", isInitialFill);
		//when reentrant : restore last selection and InstanceState
		if (isInitialFill) {
			initialFillList();
		}
		else newPopulate(false, false);
	}
	
	private void newPopulate(boolean first, boolean isReentrant) {
		if (!isReentrant) {
			// Initial expansions apply only to the first fill; later full fills keep the current
			// expansions and add none.
			final int[] expanded = (isInitialFill)? getInitialExpanded() : null; 
			mngr.reset(first, expanded);
		}
		populateTree();
		treeAdapter = getAdapter(mngr);
		list1.setAdapter(treeAdapter);
	}

	protected abstract void populateTree();
	
	private void repopulateList(int[] expanded) {
		// Without clearing, the reset keeps the expanded uids of lines still in the tree and adds
		// the given ones before populateTree lists the lines again.
		mngr.reset(false, expanded);
		populateTree();
	}
	
	protected void replaceList() {
		repopulateList(null);
		treeAdapter.notifyChange();
	}
	
	public void replaceListExpanding(int uidToExpand) {
		int[] toExpand = new int[1];
		toExpand[0] = uidToExpand;
		 repopulateList(toExpand);
		treeAdapter.notifyChange();
	}
	
	public void replaceListInvertingExpansion(int uidToExpand) {
		Debug.trace("TreeListActivity replaceListInvertingExpansion expandUid", uidToExpand);
		// For example, if uid 7 is expanded it is removed and the tree is rebuilt with its
		// children hidden; otherwise 7 is added and the rebuild lists them.
		if (isExpanded(uidToExpand)) {
			mngr.clearUidExpanded(uidToExpand);
			replaceList();
		}
		else {
			replaceListExpanding(uidToExpand);
		}
	}
	
	public void refreshLines() {
		treeAdapter.notifyChange();
	}
	
	protected void addObject(TreeBase dbo) {
		if (dbo != null) {
			mngr.add(dbo);
		}
	}
	
	protected void enableList(boolean enable) {
		list1.setEnabled(enable);
	}
	
	public boolean isExpanded(int uid) {
		return mngr.isUidExpanded(uid);
	}

	public void setNewLineHeight() {
		treeAdapter.setLineHeight();
	}
	

}
