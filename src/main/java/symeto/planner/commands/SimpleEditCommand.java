/*
 * Opens a dialog for editing one piece of text, whose panel and validation depend on a data type.
 * processCreateView sets the title, then processStart builds the set of excluded names and a
 * TextListener. The listener checks each change and enables or disables OK. The current text is
 * saved under "Key name" across recreation and is returned as the result through getCurData. The
 * showEditBox overloads pack the arguments and open the command.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.Util;

public class SimpleEditCommand extends BaseCommand {
	
	private TextListener listener;

	@Override
	protected int getChildLayout() {
		// Type 3 uses the free-text panel and type 4 the mail panel; every other type uses the
		// name panel. processStart expects each of these layouts to hold an edit1 field.
		int dataType = getArguments().getInt("Key data type");
		switch(dataType) {
			case 3: return R.layout.command_free_text_panel;
			case 4: return R.layout.command_mail_panel;
			default : return R.layout.command_name_panel;
		}
	}

	@Override
	protected void processCreateView(Bundle savedInstanceState, Bundle args) {
		String sourceName = getStringArg("Value", "").trim();
		// After recreation the saved text replaces the initial value, so the user's edits survive.
		// sourceName stays the original trimmed value that duplicate checks compare against.
		String currentName = savedInstanceState == null ? sourceName : savedInstanceState.getString("Key name");
		int hdrId = getIntArg("Key title", 0);
		if (hdrId != 0) {
			TextView tv = frame.findViewById(R.id.textView_title_header);
			if (tv != null) {
				// "Key single" shows the header as given. Otherwise it is prefixed with add or
				// modify, depending on "Key new".
				if (argsContainsKey("Key single"))
					tv.setText(hdrId);
				else {
					boolean addition = argsContainsKey("Key new");
					tv.setText(Util.trSp(addition ? R.string.add : R.string.modify) + Util.trMin(hdrId)) ;
				}
			}
		}
		// Without a "Key data type" argument the data type falls back to code.
		processStart(args, getIntArg("Key data type", code), sourceName, currentName);
	}
	
	@Override
	protected Object getCurData() {
		return getCurrentText();
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putString("Key name", getCurrentText());
	}

	private void processStart(Bundle args, int dataType, String sourceName, String currentName) {
		EditText editField = frame.findViewById(R.id.edit1);
		ArrayList<String> excluArray = args != null ? args.getStringArrayList("Key map")  : null;
		// A missing "Key map" gives an empty set, so no name is ever reported as a duplicate.
		TreeSet<String> excluded =  excluArray != null  ? new TreeSet<String>(excluArray) : new TreeSet<String>();
		listener = new TextListener(this, editField, dataType, sourceName, currentName, excluded) ;
	}
	
	private String getCurrentText() {
		// listener is created in processStart, so this must not be called before the view is
		// created.
		return listener.getEditText() ;
	}
	
	public static void showEditBox(SelectablesListActivity activity, int requestCode, int dataType, String initText,
			int hdr, ArrayList<String> excluAr, Bundle args, boolean editNew) {
		// The caller's bundle is modified in place and then handed to the fragment.
		if (args == null) args = new Bundle();
		args.putInt("Key data type", dataType);
		args.putString("Value", initText);	
		args.putInt("Key title", hdr);
		if (excluAr != null)
			args.putStringArrayList("Key map", excluAr);
		if (editNew) args.putBoolean("Key new", true);
		
		activity.showCommandFragment(new SimpleEditCommand(), requestCode, args);
	}
	
	public static void showEditBox(SelectablesListActivity activity, int requestCode, int dataType, String initText,
			int hdr, ArrayList<String> excluAr, boolean editNew) {
		showEditBox(activity, requestCode, dataType, initText, hdr, excluAr, null, editNew);
	}

	public static void showEditBox(SelectablesListActivity activity, int requestCode, int dataType, String initText,
			int hdr) {
		showEditBox(activity, requestCode, dataType, initText, hdr, null, null, false);
	}

	public static void showEditBoxNoModTitle(SelectablesListActivity activity, int requestCode, int dataType, String name,
			int hdr, TreeSet<String> excluded, Bundle args, boolean editNew) {
		if (args == null) args = new Bundle();

		// The TreeSet is copied to an ArrayList because the bundle stores string lists;
		// processStart builds a TreeSet from it again.
		args.putBoolean("Key single", true);
		showEditBox(activity, requestCode, dataType, name, hdr, 
				excluded == null ? null : new ArrayList<String>(excluded), args, editNew);
	}
}
