/*
 * Validates an EditText on every change, shows any error on the field and enables or disables the
 * owning command's OK button. The constructor puts in the starting text, registers itself, then
 * runs one check right away so OK matches the starting text. The rules depend on the data type.
 * Duplicate checks against the excluded set skip the initial text, so an unchanged name stays
 * valid.
 */
package symeto.planner.commands;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.TreeSet;
import java.util.regex.Pattern;

import symeto.planner.R;
import symeto.planner.common.Util;
import symeto.planner.files.FilesUtil;

public class TextListener implements TextWatcher {
	
	private final BaseCommand command;
	private final EditText editField;
	private final int dataType;
	private final String initialText;
	/**
	 * A string resource id of the current error message; 0 means the text is valid.
	 */
	private int errorCode;
	private final TreeSet<String>   excluded;
	
	TextListener(BaseCommand command, EditText editField, int dataType, 
							String initText, String currentText,
							TreeSet<String>excludedNames) {
		this.command = command;
		this.editField = editField;
		this.dataType = dataType;
		initialText = initText;
		excluded = excludedNames;
		
		// The text is set before the listener is registered, so this assignment triggers no
		// callback; textChange is therefore called explicitly below.
		editField.setText(currentText) ;
		editField.addTextChangedListener(this);
		textChange();
	}

	String getEditText() {
		// Trimmed, so "  a " is validated and returned as "a".
		return editField.getText().toString().trim();
	}
	
	private void textChange() {
		String s =  getEditText();
		errorCode = checkValidity(dataType, s);
		setError(errorCode != 0 ? editField.getContext().getString(errorCode) : null);
	}
	
	private void setError(String error) {
		editField.setError(error);
		command.enableOk(error == null);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		textChange() ;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	private int checkValidity(int dataType, String name) {
		// Type 0 is a project name, 1 an item name, 2 a label, 4 a mail address, and any other
		// type accepts everything. Types 0, 1 and 4 reject empty text first; type 2 leaves that to
		// Util.checkLabel.
		switch (dataType) {
			case 0:
				if (!checkNotEmpty(name)) return R.string.empty_name;
				if (!Util.checkProjectName(name)) 
					return R.string.label_error;
				if (hasNameDuplicate(name, excluded)) return R.string.name_error;
				break;
			case 2:
				if (!Util.checkLabel(name)) 
					return R.string.label_error;
				break;
			case 1:
				if (!checkNotEmpty(name)) return R.string.empty_name;
				if (!Util.checkItemName(name)) 
					return R.string.label_error;
				if (hasItemDuplicate(name, excluded)) return R.string.name_error;
				break;
			case 4:
				if (!checkNotEmpty(name)) return R.string.empty_name;
				if (!checkMail(name)) return R.string.label_error;
				break;
		}
		return 0;
	}

	private static boolean checkMail(String name) {
		if (name == null) return false;
		// Matches any string without the control characters U+0000 to U+001F; empty text was
		// already rejected by the caller.
		Pattern pt = Pattern.compile("[^\\x00-\\x1F]*");			
		return pt.matcher(name).matches();
	}
	
	boolean hasNameDuplicate(String name, TreeSet<String> excluded) {
		// Project names are checked with FilesUtil.lowerContains. A name equal to initialText is
		// never a duplicate, so saving an unchanged name keeps OK enabled.
		return excluded != null && !name.equals(initialText) ? FilesUtil.lowerContains(name, excluded) : false;
	}
	
	private boolean hasItemDuplicate(String name, TreeSet<String> excluded) {
		// Item names need an exact match in the set, unlike project names.
		return excluded != null && !name.equals(initialText) ? excluded.contains(name) : false;
	}
	
	public boolean hasError() {
		return errorCode != 0;
	}
	
	private static boolean checkNotEmpty(String text)  {
		return text != null && text.trim().length() > 0;
	}
}
