/*
 * Top-level line that toggles its group: it reuses the fixed icon, header and text of a simple
 * text line, but is expandable and shows the compact or expand icon depending on its state. It
 * uses the title layout and no icon frame background.
 */
package symeto.planner.adapters;

import android.content.Context;
import android.view.View;

import symeto.planner.R;

public class TreeBaseTitle extends TreeSimpleText {
	   
	public TreeBaseTitle(int uid, int lineIconId, int header, CharSequence text) {
		super(true, uid, lineIconId, header, text);
	}
	
	/**
	 * Calls only the base fill; the override makes fillView public for title lines.
	 */
	@Override
	public void fillView(View view, boolean isExpanded, boolean isSelected) {
		super.fillView(view, isExpanded, isSelected);
	}
	
	@Override
	protected boolean isExpandable() {
		return true;
	}
	
	@Override
	protected int getLineIconId(boolean isExpanded) {
		final int id;
		if (isExpanded) {
			// The icon shows the action a tap would take: compact while expanded, expand while
			// collapsed.
			id = R.mipmap.compact;
		}
		else {
			id = R.mipmap.expand;
		}
		return id;
	}
	
	@Override
	public int getLayoutLine(Context context, int listWidth, boolean isExpanded) {
		return R.layout.title_line;
	}

	@Override
	protected int getBackDrawable() {
		return 0;
	}

}
