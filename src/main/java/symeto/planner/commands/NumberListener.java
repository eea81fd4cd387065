/*
 * Validates an EditText as an integer inside a closed range on every text change. It shows an
 * error on the field and tells the owning command whether OK may be enabled. The constructor fills
 * in the initial value, registers itself and validates once, so the OK state is correct from the
 * start.
 */
package symeto.planner.commands;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import symeto.planner.R;
import symeto.planner.common.Shared;

public class NumberListener implements TextWatcher{
	private int errorCode;
	private final EditText editText;
	private final BaseCommand command;
	private final int minValue;
	private final int maxValue;
	
	NumberListener(BaseCommand command, EditText editText, int initialValue, int minValue, int maxValue){
		this.command = command;
		this.editText = editText;
		this.minValue = minValue;
		this.maxValue = maxValue;
		editText.setText(String.valueOf(initialValue));
		editText.addTextChangedListener(this);
		textChange();
	}

	private Integer getEditNumber(){
		String text = editText.getText().toString();
		// checkValidity treats a null result as invalid characters.
		return Shared.number(text);		
	}
	
	int getEditNumber(int defaultValue){
		Integer value = getEditNumber();
		// Falls back to the default only for unparseable text; an out-of-range number is still
		// returned.
		return value != null ? value.intValue() : defaultValue;		
	}
	
	private void textChange(){
		Integer value = getEditNumber();
		errorCode = checkValidity(value);
		setError(errorCode != 0 ? editText.getContext().getString(errorCode) : null);
	}
	
	private void setError(String message){
		editText.setError(message);
		// OK is enabled exactly when there is no error message.
		command.enableOk(message == null);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		textChange();
	}
	
	private int checkValidity(Integer value){
		// For example, with a range of 1 to 999: "0" gives out_of_bounds, "12" gives 0 and
		// unparseable text gives inv_char.
		return value == null ? R.string.inv_char : (minValue > value || value > maxValue) ? R.string.out_of_bounds : 0;
	}

	public boolean hasError() {
		return errorCode != 0;
	}

	/**
	 * Only afterTextChanged does any work; the other two callbacks are required by TextWatcher.
	 */
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	
}
