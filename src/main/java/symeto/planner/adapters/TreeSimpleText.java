/*
 * Line with a fixed icon, header resource and text given at construction. The same text is shown
 * collapsed and expanded. It is not selectable, so it gets no frame background.
 */
package symeto.planner.adapters;

import android.content.Context;

import symeto.planner.R;

public class TreeSimpleText extends TreeBase {
	
	private final int lineIconId;
	private final CharSequence text;
	private final int headerId;

	public TreeSimpleText(boolean isLevel1,  int imageId, int header, CharSequence text) {
		// Uid 0 means the line is never selected and is not kept by saveExpanded.
		super(isLevel1, 0);
		lineIconId = imageId;
		headerId = header;
		this.text = text;
	}

	 /**
	  * Package-private form that takes a uid, used by title lines so their group can be expanded
	  * by uid.
	  */
	 TreeSimpleText(boolean isLevel1, int uid, int imageId, int header, CharSequence text) {
		super(isLevel1, uid);
		 lineIconId = imageId;
		 headerId = header;
		 this.text = text;
	}
	 
	@Override
	protected int getLineIconId(boolean isExpanded) {
		return lineIconId;
	}

	@Override
	protected int getHeaderId() {
		return headerId;
	}

	@Override
	protected CharSequence getText(Context context, boolean isExpanded) {
		return text;
	}
	
	@Override
	protected int getLayoutLine(Context context, int listWidth, boolean isExpanded) {
		return R.layout.selectable_line;
	}
	
	}
