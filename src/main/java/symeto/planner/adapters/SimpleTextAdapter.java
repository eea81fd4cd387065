package symeto.planner.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.Preferences;

/**
 * List adapter whose row count, row objects and row views all come from a TreeMngr. For each
 * position, the row object picks its layout from the list width and its expansion state, then
 * fills the inflated view with its expansion and selection state. Every row gets a minimum height
 * computed from the preferred line height in density-independent units.
 */
public class SimpleTextAdapter
    extends BaseAdapter
    implements TreeAdapterInterface {

    private int lineHeight;
    protected View list;
    private final Context ctx;
    private final TreeMngr mngr;

    public SimpleTextAdapter(View list, TreeMngr mngr) {
        this.mngr = mngr;
        this.list = list;
        this.ctx = list.getContext();
        setLineHeight();
    }
    @Override
    public void notifyChange() {
        notifyDataSetChanged();
    }


    @Override
    public void setLineHeight() {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // The preference is scaled by display density, so 48 at density 2.0 gives a 96-pixel
        // minimum row height. This runs again whenever setLineHeight is called.
        lineHeight = (int) (Preferences.getPrefs(ctx).getLineHeight() * scale);
    }
    
    @Override
    public int getCount () {
        return mngr.getLinesCount();
    }

    @Override
    public Object getItem(int i) {
        return mngr.getObjectForLine(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change when lines are inserted above.
        return i;
    }
    
	@Override
	public View getView(int position, View v, ViewGroup parent) {
        if ( position == 0 ) {
            Debug.trace("TreeListAdapter réécriture position", position);
        }
        TreeBase object = mngr.getObjectForLine(position);
        boolean isExpanded = object != null && mngr.isUidExpanded(object.getUid());

        // A missing object falls back to the simple_view layout.
        int layoutId = object != null ? object.getLayoutLine(ctx, list.getWidth(), isExpanded) : R.layout.simple_view;

        // A new view is always inflated and the recycled one ignored, since the layout can differ
        // from row to row.
        v = View.inflate(ctx, layoutId, null);

        v.setMinimumHeight(getLineHeight(object, isExpanded));

        // Selection is looked up even for a null object, before the null check below.
        boolean isSelected = mngr.isSelectedObject(object);

        if (object != null ) {
            object.fillView(v, isExpanded, isSelected);
        } else {
            Debug.error("SimpleTextAdapter getView objet null position", position);
        }

		return v;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
	private int getLineHeight(TreeBase object, boolean isExpanded) {
        return lineHeight;
    }

}
