/*
 * Shows a read-only summary of an Outline, passed in the "List" argument, as a scrolling list of
 * styled text lines. processCreateView sets the header and the buttons, then fillLists turns the
 * outline's fields into LineDesc entries in a fixed order. OutlineAdapter renders those entries,
 * colouring error lines red and keeping item lines to one line. The lines list is the shared
 * state: it must be filled before the adapter is attached, because getCount and getView read it
 * directly. getCurData yields null, so no edited value comes back from this command.
 */
package symeto.planner.commands;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.adapters.LineIcons;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.Outline;
import symeto.planner.common.Shared;
import symeto.planner.files.FileDesc;
import symeto.planner.files.ProjectUtil;

public class OutlineCommand extends BaseCommand {
	
	/**
	 * Filled once by fillLists and read by OutlineAdapter, in the order the rows appear.
	 */
	private ArrayList<LineDesc> lines;
	private LineIcons lineIcons;
	@Override
	protected void processCreateView(Bundle savedInstanceState, Bundle args) {
		// A missing bundle or a missing "List" entry leaves outline null, which fillLists turns
		// into a single program-error line.
		Outline outline = args == null ? null : args.getParcelable("List");
		lineIcons = new LineIcons(R.dimen.normal_text);
		
		TextView tvHdr = frame.findViewById(R.id.textView_hdr);
		tvHdr.setText(getStringArg("Msg", "?"));
		
		// A positive string id relabels the OK button; zero or a negative value calls maskCancel
		// instead.
		int buttonsId = getIntArg("Btn id", 0);
		if (buttonsId > 0) 
			setBtnOkText(buttonsId);
		else maskCancel();

		// This must run before the adapter is set below, since getCount reads lines.size() at
		// once.
		fillLists(outline);
		
		ListView lv = frame.findViewById(R.id.listView1) ;
		lv.setAdapter(new OutlineAdapter());
	}

	/**
	 * Lines are added in this order: error, warnings, category, name, edition, begin date,
	 * content, item count followed by one line per item, then comments. Empty strings, zero
	 * numbers and null arrays are skipped.
	 */
	private void fillLists(Outline outline) {
		lines = new ArrayList<OutlineCommand.LineDesc>();
		if (outline != null) {
			// A non-zero category means the edition line is shown even when no edition is known,
			// as the "unknown" string.
			boolean hasCat = outline.fileCategory != 0;
			if (!Shared.isNullOrEmpty(outline.errorMsg)) addErrorLine(outline.errorMsg);
			if (outline.warnings != null) {
				for(String warning : outline.warnings) addHeaderedLine(R.string.warning, warning);
			}
			if (hasCat) 
				addHeaderedLine(R.string.category, 
						ctx.getString(FileDesc.getCategoryName(outline.fileCategory)));
			if (!Shared.isNullOrEmpty(outline.name)) 
				addHeaderedLine(R.string.name, outline.name);
			if (outline.edition > 0) {
				// With a positive derModif the edition title comes from ProjectUtil; otherwise
				// only the number shows, so edition 3 reads "3".
				if (outline.derModif > 0) {
					addHeaderedLine(R.string.edition, ProjectUtil.getEditionTitle(outline.edition, outline.derModif, 
							false, false, true));
				} else addHeaderedLine(R.string.edition, String.valueOf(outline.edition));
			} else if (hasCat) 
				addHeaderedLine(R.string.edition, ctx.getString(R.string.unknown));
			
			if (outline.beginDate > 0) 
				addHeaderedLine(R.string.beginDate, MyDateFormat.longStringDate(outline.beginDate));
			if (!Shared.isNullOrEmpty(outline.content)) 
				addHeaderedLine(R.string.content, outline.content);
			if (outline.itemsNames != null) {
				// itemsHasGroups and itemsIcons are read with the same index, so they must be at
				// least as long as itemsNames or the loop throws ArrayIndexOutOfBoundsException.
				int n = outline.itemsNames.length;
				if (n > 0) {
					addHeaderedLine(R.string.tasks_groups_events, Integer.toString(n));
					for(int i = 0; i < n; i++) {
						addItemLine(outline.itemsNames[i], outline.itemsHasGroups[i], outline.itemsIcons[i]);
					}
				}
			}
			if (!Shared.isNullOrEmpty(outline.comments)) addHeaderedLine(R.string.comments, outline.comments);
		} else addErrorLine(ctx.getString(R.string.program_error));
	}
	
	private void addErrorLine(String err) {
		String hdr = ctx.getString(R.string.error) + " : ";
		CharSequence text = Shared.spanHeaderedText(ctx, hdr, err);
		// Type 0 marks an error line, which fillLine paints red.
		lines.add(new LineDesc(0, text));
	}
	
	private void addHeaderedLine(int hdr, String txt) {
		String hdr0 = ctx.getString(hdr) + " : ";
		CharSequence text = Shared.spanHeaderedText(ctx, hdr0, txt);
		// Type 1 lines keep the layout's default styling.
		lines.add(new LineDesc(1, text));
	}

	private void addItemLine(String name,  boolean hasGroup, int icon) {
		CharSequence text = lineIcons.getIconedToppedName("      ", name,  hasGroup, icon, false);
		// Type 2 lines are ellipsized in the middle on a single line by fillLine.
		lines.add(new LineDesc(2, text));
	}

	private class OutlineAdapter extends BaseAdapter {
		
		private final int layoutLine = R.layout.simple_headered_line;

		@Override
		public int getCount() {
			return lines.size();
		}
	
		@Override
		public Object getItem(int position) {
			// Rows are read straight from lines in getView, so no item object is exposed.
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every position and convertView is ignored. fillLine
			// changes only colour or line mode, so a reused red or single-line row would carry
			// that styling into other row types.
			convertView = View.inflate(ctx, layoutLine, null);
			LineDesc line = lines.get(position);
			fillLine(convertView, line.lineType, line.text);
			return convertView;
		}


		void fillLine(View line, int lineType, CharSequence text) {
			TextView tv = line.findViewById(R.id.textView_text);
			tv.setText(text);
			switch(lineType) {
				case 0 ://error
					tv.setTextColor(Color.RED);
					break;
				case 2://item
					tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					tv.setSingleLine();
					break;
			}
		}

	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.command_outline;
	}

	@Override
	protected boolean cancelOnOk(Object cur) {
		return false;
	}
	
	@Override
	protected Object getCurData() {
		return null;
	}

	/**
	 * Pairs a render type (0 error, 1 headered field, 2 item) with its already styled text.
	 */
	private static class LineDesc {
		LineDesc(int lineType, CharSequence text) {
			this.lineType = lineType; this.text = text;
		}
		int lineType;
		CharSequence text;
	}

}
