/*
 * Base for one line of a two-level collapsible list. Subclasses supply the layout, the text, an
 * optional header string resource and an icon, and fillView writes them into an inflated line
 * view. fillView sets the icon and frame background first. It then fills either the expanded form
 * (header in its own TextView, text built with expanded=true) or the collapsed form (header and
 * text joined into one spanned string), and finally applies the selection background. The tree
 * manager reads the level and uid to decide which lines are listed and which expand together.
 */
package symeto.planner.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import symeto.planner.R;
import symeto.planner.common.Shared;

public abstract class TreeBase {
	//lines having the same uid will be expanded at the same time
	private int branchUid;
	/**
	 * True for a top-level line; a level-2 line is only listed after another level-2 line or after
	 * an expanded level-1 line.
	 */
	private boolean isLevel1;
	
	protected TreeBase(boolean isLevel1, int uid) {
		this.isLevel1 = isLevel1;
		branchUid = uid;
	}
	
	protected void updateLevel(boolean level1) {
		isLevel1 = level1;
	}
	
	protected boolean isLevel1() {
		return isLevel1;
	}
	
	public int getUid() {
		return branchUid;
	}
	
	protected void setNewUid(int uid) {
		branchUid = uid;
	}

	protected boolean isExpandable() {
		return false;
	}
	
	public boolean isSelectable() {
		return false;
	}
	
	protected abstract int getLayoutLine(Context context, int listWidth, boolean isExpanded);

	/**
	 * Only selectable lines get the icon frame background; 0 means none, and fillLineIcon skips
	 * it.
	 */
	protected int getBackDrawable() {
		return isSelectable() ? R.drawable.line_icon_back : 0;
    }
	   
	protected int getLineIconId(boolean isExpanded) {
		return 0;
	}
	
	protected int getHeaderId() {
		return 0;
	}

	protected abstract CharSequence getText(Context context, boolean expanded);
	    
    /**
     * Returns null when no header resource is set (id 0 or below), so both fill paths then show
     * the text alone.
     */
    private String getHeader(Context context) {
    	String s1 = null;
    	int id = getHeaderId();
    	if (id > 0) s1 = context.getString(id);
    	return s1;
    }
    
    protected void fillView(View view, boolean isExpanded, boolean isSelected) {
    	fillLineIcon(view, isExpanded, isSelected);
    	if (isExpanded) {
    		fillExtendedLine(view);
    	}
    	else {
    		TextView tw1 = view.findViewById(R.id.textView_text);
    		if (tw1 != null) {
    			fillSpannedText(tw1);
    		}
    	}
	   	if (isSelected) {
	   		view.setBackgroundResource(R.drawable.selection_back);
	   	}
    }
    
    protected void fillLineIcon(View view, boolean isExpanded, boolean isSelected) {
    	
    	ImageView iw1 = view.findViewById(R.id.imageView_line_icon);
		if (iw1 !=  null) {
			int id = getLineIconId(isExpanded);
			if (id != 0) {
				iw1.setImageResource(id);
			}
			int drawable = getBackDrawable();
			// The frame background is applied only when the layout has a line icon view and a
			// positive drawable id is given.
			if (drawable > 0) {
				View v1 = view.findViewById(R.id.line_icon_frame);
		    	v1.setBackgroundResource(drawable);
			}
		}
    }
    
    private void fillExtendedLine(View lineView) {
		TextView tw1 = lineView.findViewById(R.id.textView_text);
    	fillHeader(lineView);
		if (tw1 != null) {
			fillExtendedText(tw1);
		}
    }

    protected void fillExtendedText(TextView tw1) {
		// expanded is true here and false in the collapsed view.
		tw1.setText(getText(tw1.getContext(), true));
    }
    
    private void fillSpannedText(TextView tw1) {
    	final Context context = tw1.getContext();
    	final CharSequence text;
    	final String header = getHeader(context);
		final CharSequence appText = getText(context, false);
		if (header != null) {
			// For example, header "Date" and text "Mon" give a "Date : " prefix styled by Shared,
			// followed by "Mon", in a single TextView.
			final String header1 = header + " : ";
			text = Shared.spanHeaderedText(context, header1, appText);
		}
		else {
			text = appText;
		}
		tw1.setText(text);
    }
    
    private void fillHeader(View lineView) {
    	final TextView tw1;
    	final String hdr;
    	final String header = getHeader(lineView.getContext());
 		// In the expanded form the header, with its " : " suffix, goes into its own TextView; with
 		// no header that view is left unchanged.
 		if (header != null) {
 			hdr = header + " : ";
 		}
 		else {
 			hdr = null;
 		}
 		if (hdr != null) {
 			tw1 = lineView.findViewById(R.id.textView_hdr);
 			if (tw1 != null) {
 				tw1.setText(hdr);
 			}
 		}
    }

}
