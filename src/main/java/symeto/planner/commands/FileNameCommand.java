/*
 * Edits a file name in a command fragment. showEditBox passes the initial name, a title and an
 * optional list of names already in use. processCreateView sets the header and hands these to a
 * FileNameListener, which owns the edit field and the suffix label. The full name is returned by
 * getCurData and saved under "Key name", so a recreated view restores the text being edited.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;

public class FileNameCommand extends BaseCommand {
	private FileNameListener listener;

	@Override
	protected void processCreateView(Bundle data, Bundle args) {
		// The initial name is trimmed; when the view is being recreated, the saved name becomes
		// the current text instead.
		String name = getStringArg("Value", "").trim();
		String curName = data == null ? name : data.getString("Key name");
		String title = getStringArg("Key title", "");
		
		if (title != null){
			TextView tvTitle = frame.findViewById(R.id.textView_title_header);
			if (tvTitle != null)
				tvTitle.setText(title);
		}
	
		processStart(args, name, curName);
	}
	
	@Override
	protected Object getCurData(){
		return this.getCurrentText();	
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
		data.putString("Key name", getCurrentText());
	}

	private void processStart(Bundle args, String strName, String strFullName){
		EditText editName = frame.findViewById(R.id.edit1);
		TextView suffixTv = frame.findViewById(R.id.textView_suffix);
		ArrayList<String> names = args != null ? args.getStringArrayList("Key map") : null;
		// The taken names go into a TreeSet for lookups; with no list, the set is null.
		TreeSet<String> nameMap = names != null ? new TreeSet<>(names) : null;
		listener = new FileNameListener(this, editName, suffixTv, strName, strFullName, nameMap);
	}
	
	private String getCurrentText(){
		// Requires processCreateView to have created the listener first.
		return listener.getFileName();
	}
	
	public static void showEditBox(SelectablesListActivity activity, int commandId, String value, String title, ArrayList<String> map){
		FileNameCommand command  = new FileNameCommand();
		Bundle data = new Bundle();
		data.putString("Value", value);
		data.putString("Key title", title);
		if (map != null)
			data.putStringArrayList("Key map", map);
		activity.showCommandFragment(command, commandId, data);
	}
		
	@Override
	protected int getChildLayout() {return R.layout.command_name_panel;}
}
