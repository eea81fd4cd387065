/*
 * Splits a file name into a base and a suffix, lets TextListener edit only the base, and shows the
 * suffix in its own label; getFileName joins the two back together. Instead of flagging a
 * duplicate name, it replaces the suffix with one FilesUtil chooses from the set of taken names.
 */
package symeto.planner.commands;

import android.widget.EditText;
import android.widget.TextView;

import java.util.TreeSet;

import symeto.planner.files.FilesUtil;

public class FileNameListener extends TextListener{
	private String suffix;
	private final String initialFileName;
	private final TextView suffixTv; 
	
	FileNameListener(BaseCommand command, EditText editText, TextView suffixTV, String initialFileName, String fullName, TreeSet<String> nameMap) {
		super(command, editText, 0, null, getName(fullName), nameMap);
		this.initialFileName = initialFileName;
		// The suffix is whatever follows the base; for example, a base of "plan" taken from
		// "plan.txt" leaves ".txt".
		suffix = fullName.substring(getName(fullName).length());
		this.suffixTv = suffixTV;
		suffixTV.setText(suffix);		
	}
	private static String getName(String fullName){
		return FilesUtil.getFileNameWithoutSuffix(fullName);
	}

	// Instead of reporting a duplicate, picks a free suffix for the name
	@Override
	boolean hasNameDuplicate(String name, TreeSet<String> nameMap){
		// suffix stays null until the constructor assigns it, so any call before then reports no
		// duplicate.
		if (suffix == null)
			return false;
		// Keeping the initial name, as compared by FilesUtil.lowerEquals, never changes the
		// suffix.
		if (nameMap == null || FilesUtil.lowerEquals(name + suffix, initialFileName))
			return false;
		String newSuffix = FilesUtil.getSuffixForFileName(name, suffix, nameMap);
		suffixTv.setText(newSuffix);
		suffix = newSuffix;
		// Always reports no duplicate, so the name field never shows a duplicate error.
		return false;
	}
	
	public String getFileName(){
		return getEditText() + suffix;
	}
}
