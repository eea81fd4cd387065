/*
 * Holds the current flat list of visible tree lines, the set of expanded uids and the selection.
 * Each rebuild calls reset, then add for every candidate line. add drops level-2 lines under a
 * collapsed level-1 line, so the list holds only what is displayed. The selection is kept as a uid
 * and resolved lazily to a line object, which lets it survive rebuilds and recreation.
 */
package symeto.planner.adapters;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.common.Debug;

public class TreeMngr {
    private final ArrayList<TreeBase> treeList =  new ArrayList<>();
	private SortedIntList expanded;
	private int savedSelectedUid;
	private TreeBase selectedObject;

	TreeMngr() {
		expanded = new SortedIntList();
		savedSelectedUid = 0;
	}
	
	TreeMngr(int[]expandedUids, int selectedUid) {
		if (expandedUids != null) {
			expanded = new SortedIntList(expandedUids);
		}
		else {
			expanded = new SortedIntList();
		}
		savedSelectedUid = selectedUid;
	}
		
	public void reset(boolean clear, int[] expandedUids) {
		if (clear) {
			expanded = new SortedIntList();
			clearSelection();
		}
		else {
			selectedObject = null;
			// Must run before treeList.clear(): it keeps only the expanded uids of lines in the
			// current list, which drops the uids of lines that are gone.
			expanded = new SortedIntList(saveExpanded());
		}
		if (expandedUids != null) {
			for (int uid : expandedUids) {
				expanded.add(uid);
			}
		}
		treeList.clear();
	}
	
	/**
	 * Returns the uids in list order, skipping uid 0 and below; a uid shared by several lines can
	 * appear more than once, and SortedIntList merges the duplicates.
	 */
	int[] saveExpanded() {
		IntList exp = new IntList();
		int id;
		for (TreeBase dbo : treeList) {
			id = dbo.getUid();
			if (id > 0) {
				if (expanded.contains(id)) {
					exp.add(id);
				}
			}
		}
		return exp.toIntArray();
	}
	
	int getSavedSelection() {
		return savedSelectedUid;
	}
			
	public void add(TreeBase object) {
		final int listSize;
		if (object != null) {
			//enable to start with a line of level 2
			if (object.isLevel1() || treeList.isEmpty()) {	
				treeList.add(object);
			} else {
				listSize = treeList.size();
				TreeBase dbo1 = treeList.get(listSize - 1);
				// For example, a collapsed title with uid 5 is followed by children; the first
				// child is dropped, and the last line is still the title, so every following child
				// is dropped too.
				if (!dbo1.isLevel1() || isUidExpanded(dbo1.getUid())) {
					treeList.add(object);
				}
			}
		}
		else Debug.error("TreeMngr add object null");
	}
	
	TreeBase getObjectForLine(int position) {
		TreeBase dbo = null;
		if (position >= 0 && position < treeList.size()) {
			dbo = treeList.get(position);
		}
		return dbo;
	}
	
	int getLinesCount() {
		return treeList.size();
}

    boolean isUidExpanded(int uid) {
    	return expanded.contains(uid);
    }
    
    void clearUidExpanded(int uid) {
    	expanded.remove(uid);
    }
    
    void setSelected(TreeBase obj) {
		selectedObject = obj;
    	if (obj != null) {
    		savedSelectedUid = obj.getUid();
    	}
    	else savedSelectedUid = 0;
    }
	
    void clearSelection() {
    	setSelected(null);
    }
    
    private boolean isSelectedObject(int uid) {
    	// Uid 0 and below never count as selected, so lines built without a uid cannot be
    	// selected.
    	return (uid > 0) && (uid == savedSelectedUid);
    }

    boolean isSelectedObject(TreeBase obj) {
    	return (obj != null) && (isSelectedObject(obj.getUid()));
    }
    
    TreeBase getSelectedObject() {
    	// Resolved from the saved uid on first use after a reset, to the first line with that uid;
    	// null if no listed line has it.
    	if (selectedObject == null) {
    		if (savedSelectedUid > 0) {
    			selectedObject = getObjectForUid(savedSelectedUid);
    		}
    	}
    	return selectedObject;
    }
    
    boolean hasSelection() {
    	return savedSelectedUid > 0;
    }
    
    private TreeBase getObjectForUid(int uid) {
    	TreeBase foundItem = null; 
    	if (uid > 0) {
    		for (TreeBase dbo : treeList) {
    			if (dbo.getUid() == uid) {
    				foundItem = dbo;
    				break;
    			}
    		}
    	}
    	return foundItem;
    }
    
    /**
     * TreeSet, so uids are kept sorted and duplicates are ignored.
     */
    private static class SortedIntList extends TreeSet<Integer> {
		SortedIntList() {
			super();
		}
		
		SortedIntList(int[] ids) {
			super();
			for (int i : ids) {
				add(i);
			}
		}
	}
    
    private static class IntList extends ArrayList<Integer> {
		int[] toIntArray() {
			final int[] out = new int[size()];
			for (int index = 0; index < size(); index++) {
				out[index] = get(index);
			}
			return out;
		}
	}

}
