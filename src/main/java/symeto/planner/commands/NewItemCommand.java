/*
 * Adds a new task, event or group. showNewItemBox packs a CmdPars holding the type, a duration of
 * 5 and the name, together with optional taken names. processCreateView sets the header by type
 * and builds a TextListener for the name. For tasks it also builds a NumberListener for a duration
 * from 1 to 999; for other types it removes the number panel. While initing is set, getCurData
 * returns null and enableOk skips the combined check, because the listeners call back into the
 * command as they are built. State is saved as a CmdPars under "Value".
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;

public class NewItemCommand extends BaseCommand {
	private int itemType;//0 task 1 event 2 group
	private NumberListener durationListener;
	private TextListener nameListener;
	private boolean isForTask;
	private boolean initing;

	@Override
	protected void processCreateView(Bundle data, Bundle args){
		initing = true;
		
		// The argument parameters fix the item type and the initial name; the type falls back to 0
		// (task) when they are missing.
		CmdPars argPars = args != null ? args.getParcelable("Value") : null;
		itemType = argPars != null ? argPars.index : 0;
		isForTask = itemType == 0;
		int textId = itemType == 2 ? R.string.add_new_group : itemType == 1 ? R.string.add_new_event : R.string.add_new_task;
		((TextView)frame.findViewById(R.id.textView_title_header)).setText(textId);
		// The current name and duration come from saved state when the view is recreated, and from
		// the arguments otherwise.
		CmdPars pars = data == null ? argPars : data.getParcelable("Value");
		ArrayList<String> nameMap = args != null ? args.getStringArrayList("Key map") : null;
		TreeSet<String> excluded = nameMap != null ? new TreeSet<>(nameMap) : null;
		// Falls back to "?" when there are no parameters.
		String currentName = pars != null ? pars.text : "?";

		EditText editName = frame.findViewById(R.id.edit_name);
		String initialName = argPars != null ? argPars.text : "?";
		nameListener = new TextListener(this, editName, 1, initialName, currentName, excluded);

		if (isForTask) {
			EditText editNumber = frame.findViewById(R.id.edit_number);
			// The duration defaults to 1 only when there are no parameters; a new box passes 5.
			int val = pars != null ? pars.number : 1;
			durationListener = new NumberListener(this, editNumber, val, 1, 999);
		} else {
			View numPanel = frame.findViewById(R.id.number_panel);
			ViewGroup vg = (ViewGroup) numPanel.getParent();
			// Events and groups have no duration, so the number panel is removed from its parent.
			vg.removeView(numPanel);
		}
		initing = false;
		// The listeners' own calls ran while initing, so the OK state of a task is set once here.
		if (isForTask)
			enableOk(true);
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
		// The current name, duration and type are kept as one parcelable under "Value", the same
		// key the arguments use.
		CmdPars pars = (CmdPars)getCurData();
		data.putParcelable("Value", pars);
	}	

	@Override
	protected Object getCurData(){
		if (initing)
			return null;
		String name = nameListener.getEditText();
		// Events and groups always report a duration of 0.
		int duration = isForTask ? durationListener.getEditNumber(0) : 0;
		return new CmdPars(itemType, duration, name);
	}

	@Override
	protected void enableOk(boolean enable) {
		// After initialisation, a task's OK state comes from both listeners' error flags and
		// ignores the requested value. During initialisation the check is skipped, since
		// durationListener may not exist yet.
		if (!initing && isForTask)
			enable = !nameListener.hasError() && !durationListener.hasError();
		super.enableOk(enable);
	}

	public static void showNewItemBox(ControlsActivity act, int requestCode, int itemType, String originalName, ArrayList<String> map){
		NewItemCommand command  = new NewItemCommand();
		Bundle data = new Bundle();
		data.putParcelable("Value", new CmdPars(itemType, 5, originalName));
		if (map != null)
			data.putStringArrayList("Key map", map);
		data.putBoolean("Key new", true);
		act.showCommandFragment(command, requestCode, data);
	}
	
	@Override
	protected int getChildLayout() {
		return R.layout.command_new_item_panel;
	}
}
