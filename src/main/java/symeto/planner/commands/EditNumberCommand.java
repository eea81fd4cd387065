/*
 * Shows a number edit box bounded by a minimum and a maximum. showNumberBox packs these with the
 * value, title and units into the arguments. processCreateView puts them into the header, the
 * units label and the bounds labels, and a NumberListener validates the field. The current number
 * is returned by getCurData and saved under "Value"; on recreation the saved value takes
 * precedence over the argument.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.widget.TextView;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.common.Util;

public class EditNumberCommand extends BaseCommand {
	private NumberListener listener;

		@Override
		protected void processCreateView(Bundle data, Bundle args) {		
				// The presence of "Key new" selects the add prefix over the modify prefix.
				int prefixId = argsContainsKey("Key new") ? R.string.add_short : R.string.modify_short;
	
			int min = getIntArg("Key min", 0);
			int max = getIntArg("Key max", 0);
			int value = getIntArg("Value", 0);
			int title = getIntArg("Key title", 0);
			
			TextView tv = frame.findViewById(R.id.textView_title_header);
			tv.setText(Util.trSp(prefixId) + Util.trMin(title));

			// The units label is only set for a positive id; otherwise it keeps the layout's text.
			int unitsId = getIntArg("Unities", 0);
			tv = frame.findViewById(R.id.textView_title);

			if (unitsId > 0)
				tv.setText(unitsId);

			((TextView)frame.findViewById(R.id.textView_min)).setText(String.valueOf(min));
			((TextView)frame.findViewById(R.id.textView_max)).setText(String.valueOf(max));

			// When the view is recreated, the saved number replaces the argument value.
			if (data != null)
				value = data.getInt("Value");

			listener = new NumberListener(this, frame.findViewById(R.id.edit_number), value, min, max);
		}

	@Override
	protected Object getCurData(){
		return getNumber();	
	}

	
	@Override
	protected int getChildLayout() {
		return R.layout.command_number_panel;
	}

	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
		data.putInt("Value", getNumber());
	}
	private int getNumber(){
		// Gives 0 before the listener exists or when the text does not parse as a number.
		if (listener != null)
			return listener.getEditNumber(0);
		return 0;
	}	

	public static void showNumberBox(ControlsActivity act, int commandId, int value, int min, int max, int title, int units, Bundle data, boolean isNew){
		if (data == null)
			data = new Bundle();
		data.putInt("Value", value);
		data.putInt("Key min", min);
		data.putInt("Key max", max);
		data.putInt("Key title", title);
		data.putInt("Unities", units);

		if (isNew)
			data.putBoolean("Key new", true);

		act.showCommandFragment(new EditNumberCommand(), commandId, data);
	}

	/**
	 * Convenience overload that starts with a fresh bundle.
	 */
	public static void showNumberBox(ControlsActivity act, int commandId, int value, int min, int max, int title, int units, boolean isNew){
		showNumberBox(act, commandId, value, min, max, title, units, null, isNew);
	}
}
