/*
 * Static helpers for the import: converting lags to 8-hour days, building unique names for
 * early-start events and items, cleaning labels and removing file extensions.
 */
package symeto.planner.mspcommon;

import android.content.Context;

import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.N;
import symeto.planner.common.Preferences;
import symeto.planner.common.Shared;
import symeto.planner.common.Util;

public class BuildUtil {
	public static Integer number(String value) {
		return Shared.number(value);
	}
	public static int positiveNumber(String value) {
		return Shared.positiveNumber(value);
	}

	/**
	 * Rounds away from zero to whole 8-hour days: 481 gives 2, 480 gives 1, 0 gives 0 and -481
	 * gives -2.
	 */
	public static int getLagDays(int delayMn) {
		/* journées de 8 h, arrondi vers la valeur absolue supérieure */
		return (delayMn >= 0?(delayMn + 479):(delayMn - 479)) / 480;
	}
	static int getReportType() {
		return Preferences.getDefaultCalReportType();
	}
	/**
	 * Tries the suffixes 1, 2, ... in turn and returns the first unused name; the caller must add
	 * it to existingNames.
	 */
	static String getEarlierName(Context ctx, TreeSet<String> existingNames) {
		String ret = ctx.getString(R.string.earlier)+"_";
		for (int earlierIdx = 1; ; earlierIdx++) {
			if (!existingNames.contains(ret+earlierIdx)) return ret+earlierIdx;
		}
	}
	/**
	 * Replaces each character that fails Util.checkLabel on its own with '*', keeping the length.
	 */
	static String correctLabel(String label) {
		if (Util.checkLabel(label)) return label;
		StringBuilder corrected = new StringBuilder(label);
		for (int idx=0; idx<label.length(); idx++) {
			if (!Util.checkLabel(label.substring(idx, idx+1))) {
				corrected.setCharAt(idx, '*');
			}
		}
		return corrected.toString();
	}
	static boolean checkItemName(String name, TreeSet<String> existingNames) {
		if (name == null || !Util.checkLabel(name)) return false;
		return !existingNames.contains(name);
	}
	/**
	 * A null name becomes the category's preference prefix plus -1; if that is taken, the -1 is
	 * dropped and -1, -2, ... are tried. A taken non-null name gets -1, -2, ... appended.
	 */
	static String correctItemName(Context ctx, String name, int taskCategory, TreeSet<String> existingNames) {
		int idx;
		boolean rawNameNull = (name == null);
		name = correctLabel(rawNameNull?Preferences.getPrefs(ctx).getNameStart(N.getPrefsNameType(taskCategory))+"-1":name);
		if (!existingNames.contains(name)) return name;
		if (rawNameNull)
			name = name.substring(0, name.length() - 2); // knowing that all auto names end -1, replace by -x for x = 1, 2, 3 ...
		for (idx = 1; ; idx++) {
			if (!existingNames.contains(name+"-"+idx)) break;
		}
		return name+"-"+idx;
	}
	/**
	 * Strips a .mpp or .xml ending in any letter case; names of four characters or fewer come back
	 * unchanged.
	 */
	static String suppressExtension(String name) {
		int dotIndex = name.length() - 4;
		if (dotIndex > 0) {
			String extension = name.substring(dotIndex).toLowerCase();
			if (extension.equals(".mpp") || extension.equals(".xml")) {
				name = name.substring(0,dotIndex);
			}
		}
		return name;
	}

}
