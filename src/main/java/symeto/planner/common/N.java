/*
 * Translates small integer codes used across the planner into Android resources and display
 * styles: field indices into string ids, item types into titles, and item flags into an extended
 * code that picks both an icon and a typeface. getExtType folds the item type and its essential,
 * critical and has-members flags into a code from 0 to 8. getTypeIcon uses that code as an array
 * index, and getTypefaceForExtCode maps it to a style. A lookup given an index outside its table
 * returns 0, and every lookup except getTypeIcon also logs through Debug.error. The link helpers
 * only range-check and classify link type and delay values.
 */
package symeto.planner.common;

import android.graphics.Typeface;

import symeto.planner.R;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;

public class N {

    /**
     * Indices 0 to 5 follow the order of the array below; any other value logs and yields 0, which
     * callers must treat as no resource.
     */
    public static int getFieldTitleId(int fieldType) {
        int[] fieldTitles = {R.string.name, R.string.content, R.string.respon,
                R.string.inputs, R.string.outputs, R.string.comments};
        if (fieldType >= 0 && fieldType < 6) {
            return fieldTitles[fieldType];
        } else {
            Debug.error("N getFieldTitleId mauvais index", fieldType);
            return 0;
        }
    }

    public static int getIxFieldTitleId(int fieldType) {
        int[] ixFieldTitles = {R.string.duration, R.string.workload, R.string.realiz_ratio};
        if (fieldType >= 0 && fieldType < 3) {
            return ixFieldTitles[fieldType];
        } else {
            Debug.error("N getIxFieldTitleId mauvais index", fieldType);
            return 0;
        }
    }

    public static int getIxFieldUnitiesId(int fieldType) {
        int[] ixFieldUnities = {R.string.worked_days, R.string.hours, R.string.percentage};
        if (fieldType >= 0 && fieldType < 3) {
            return ixFieldUnities[fieldType];
        } else {
            Debug.error("N getIxFieldTitleId mauvais index", fieldType);
            return 0;
        }
    }

    /**
     * Only groups are asked for members; for a task or event the cast is skipped and hasMembers is
     * false, so those items never reach codes 7 or 8.
     */
    public static int getExtType(Item item) {
        return getExtType(item.getItemType(), item.isEssential(), item.isCritical()
                , item.isGroupe() ? ((Groupe) item).hasMembers() : false);
    }

    /**
     * The index is the extended code from getExtType, so the array order must stay aligned with
     * it: an essential group with members gives 7, which selects group_ess_full. Out-of-range
     * codes return 0 without logging.
     */
    public static int getTypeIcon(int extType) {
        int[] icons = {R.mipmap.task_crit, R.mipmap.task_ess, R.mipmap.task_anc,
                R.mipmap.event_ess, R.mipmap.event_anc, R.mipmap.group_ess, R.mipmap.group_anc,
                R.mipmap.group_ess_full, R.mipmap.group_anc_full};
        if (extType >= 0 && extType < 9) {
            return icons[extType];
        }
        return 0;
    }

    public static int getItemTitleId(int itemType) {
        int[] titles = {R.string.task, R.string.event, R.string.group};
        if (itemType >= 0 && itemType < 3) {
            return titles[itemType];
        }
        Debug.error("N getItemTitleId mauvais index", itemType);
        return 0;
    }

    public static String tr(int resourceId) {
        return Util.tr(resourceId);
    }

    public static String trSp(int resourceId) {
        return Util.trSp(resourceId);
    }

    public static String trMin(int resourceId) {
        return Util.trMin(resourceId);
    }

    public static Typeface getTypeface(int typefaceIndex) {
        switch (typefaceIndex) {
            case 2:
                return Typeface.DEFAULT_BOLD;
            case 3:
                return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            case 4:
                return Typeface.create(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
            default:
                return Typeface.DEFAULT;
        }
    }

    /**
     * Returns an index understood by getTypeface: essential task 2 (bold), non-essential task 0
     * (plain), essential event or group 4 (bold italic), otherwise 3 (italic).
     */
    public static int getTypefaceIndex(Item item) {
        if (item.isEssential())
            return (item.isTache() ? 2 : 4);
        return (item.isTache() ? 0 : 3);
    }

    /**
     * Codes 0 and 1 (critical and essential tasks) are bold and 2 is plain. The essential event
     * and group codes 3, 5 and 7 are bold italic, and their non-essential counterparts 4, 6 and 8
     * are italic.
     */
    public static Typeface getTypefaceForExtCode( int extCode ){
        switch (extCode) {
            case 0:
            case 1:
                return Typeface.DEFAULT_BOLD;
            case 2:
                return Typeface.DEFAULT;
            case 3:
            case 5:
            case 7:
                return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            case 4:
            case 6:
            case 8:
                return Typeface.defaultFromStyle(Typeface.ITALIC);
            default:
                return Typeface.DEFAULT;
        }
    }

    /**
     * Any type other than 0 or 1 is treated as a group. For a task, critical only matters when
     * essential: essential and critical gives 0, essential only gives 1, and non-essential gives 2
     * whatever critical is.
     */
    public static int getExtType(int type, boolean essential, boolean critical, boolean hasMembers) {
        if (type == 0) {
            // task
            return essential ?
                    (!critical ? 1 : 0) :
                    2;
        } else if (type == 1) {
            // event
            return essential ? 3 : 4;
        } else {
            // group
            if (hasMembers)
                return essential ? 7 : 8;
            else
                return essential ? 5 : 6;
        }
    }

    /**
     * Shifts item types 0, 1 and 2 to 3, 4 and 5, the task, event and group name types accepted by
     * Preferences.getNameStart.
     */
    public static int getPrefsNameType(int itemType) {
        return itemType + 2 + 1;
    }

    /**
     * Accepts delays from -999 to 999 inclusive.
     */
    public static boolean isLinkDelayValid(int delay) {
        return delay >= -999 && delay <= 999;
    }

    public static boolean isLinkTypeValid(int linkType) {
        return linkType >= 0 && linkType <= 3;
    }

    /**
     * Of the valid link types 0 to 3, type 0 satisfies both this test and isSuccBeginLink, 1 only
     * isSuccBeginLink, 2 only this one, and 3 neither.
     */
    public static boolean isPredEndLink(int linkType) {
        return linkType == 0 || linkType == 2;
    }

    public static boolean isSuccBeginLink(int linkType) {
        return linkType == 0 || linkType == 1;
    }

}
