/*
 * Turns calendar items into display text: week-day sets become a comma-separated list of localized
 * day names, and every other type gets a one-line description from its stored values plus an
 * optional " <label>" suffix. It also maps item types to string resource ids for titles and field
 * labels, returning 0 for types without one. Month and day names and date strings come from the
 * inherited MyDateFormat helpers.
 */
package symeto.planner.common;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.model.CalendarItem;
import symeto.planner.root.Global;

public class CalUtil extends MyDateFormat {
    public static CalendarItem[] getWeekDaysArray(TreeSet<CalendarItem> calSet) {
        // Slots 0..7 by week-day number; a later item with the same number overwrites an earlier
        // one, and numbers outside 0..7 are dropped.
        CalendarItem[] array = new CalendarItem[8];
        for (CalendarItem item : calSet) {
            if (item.getItemType() != 0)
                continue;
            int wday = item.getNWWeekDay();
            if (wday >= 0 && wday < array.length)
                array[wday] = item;
        }
        return array;
    }

    public static String getWeekDaysText(CalendarItem[] array) {
        String res = "";
        // In getLongDay day 1 is Sunday and 7 is Saturday, so the list starts with Sunday.
        for (int i = 1; i <= 7; i++)
            if (hasWeekDay(array, i))
                res += getLongDay(i) + ", ";
        // Drops the trailing ", "; an empty set shows the localized none text. E.g. slots 2 and 4
        // give "Monday, Wednesday" in an English locale.
        return res.length() > 0 ? res.substring(0, res.length() - 2) : N.tr(R.string.none);
    }

    public static String getWeekDaysText(TreeSet<CalendarItem> calSet) {
        return getWeekDaysText(getWeekDaysArray(calSet));
    }

    public static boolean hasWeekDay(CalendarItem[] array, int nWeekDay) {
        // Slot 0 covers both Sunday (1) and Saturday (7); nWeekDay outside 0..7 makes the array
        // access throw.
        if (nWeekDay == 1)
            return array[1] != null || array[0] != null;
        if (nWeekDay == 7)
            return array[7] != null || array[0] != null;
        return array[nWeekDay] != null;
    }

    // ----------- Strings --------------------

    static public String calItemString(CalendarItem item) {
        return calItemString(item.getItemType(), item.getCalValue(), item.getExtraValue(), item.label);
    }

    static public String calItemString(int type, int calValue, int extraValue, String label) {
        String su = Shared.isNullOrEmpty(label) ? "" : " <" + label + ">";
        switch (type) {
        case 0:
            // Week-day items and unknown types have no one-line text.
            return "*****";
        case 1:
            return dayMonth(calValue) + " " + CalUtil.getReportType(extraValue) + su;
        case 3:
            return getEasterString(calValue) + su;
        case 4:
        case 2:
            return longStringDate(calValue) + su;
        case 5:
            return rankString(true, calValue) + su;
        case 6:
            return rangeString(calValue, extraValue) + su;
        }
        return "*****";
    }

    private static String getReportType(int type) {
        String s = getReportMenuText(type);
        // Keeps only the last word of the menu text with its leading space; text with no space
        // after the first character is kept whole.
        int p = s.lastIndexOf(' ');
        return (p > 0) ? s.substring(p) : s;
    }

    public static String getReportMenuText(int type) {
        return N.tr((type == 1) ? R.string.report_sunday
                : ((type == 2) ? R.string.report_sat_sun : R.string.report_none));
    }

    public static String getEasterWeek(int w) {
        ArrayList<String> array = Global.getEasterWeeksArray();
        // Out-of-range week indexes show "?????".
        return (w >= 0 && w < array.size()) ? array.get(w) : "?????";
    }

    public static String getEasterString(int i) {
        int day = CalendarItem.getEasterDay(i);
        int week = CalendarItem.getEasterWeek(i);
        return String.format("%s %s", getShortDay(day), getEasterWeek(week));
    }

    public static String rankString(boolean long_, int r) {
        int month = CalendarItem.getMonthForRank(r);
        int rank = CalendarItem.getWeekRankForRank(r);
        int day = CalendarItem.getDayOfWeekForRank(r);
        String s;
        // Rank 5 shows as the "last" word before the day, while smaller ranks show the day then N°
        // and the rank.
        s = (rank < 5) ? getShortDay(day) + " N° " + rank : N.tr(R.string.last_min) + " " + getShortDay(day);
        // The short form uses a two-digit month number, e.g. month 3, rank 2, day 2 gives "03 Mon
        // N° 2" in English.
        return long_ ? getShortMonth(month) + " " + s : String.format("%02d %s", month, s);
    }

    private static String rangeString(int d0, int l) {
        String s = Integer.toString(l) + " " + N.trMin(R.string.days);
        return shortStringDate(d0) + " / " + s;
    }

    public static String dayMonth(int date) {
        int month = LocalCalendar.getMonthForDate(date);
        int day = LocalCalendar.getDayOfMonthForDate(date);
        String smon = getShortMonth(month);
        if (isMonthBefore())
            return smon + "\u00a0" + Integer.toString(day);
        // The non-breaking space keeps day and month from wrapping apart.
        return Integer.toString(day) + "\u00a0" + smon;

    }

    private static boolean isMonthBefore() {
        // Formats day 0 in the locale's medium style; a leading letter means the locale writes the
        // month before the day.
        String s = shortStringDate(0);
        return Character.isLetter(s.charAt(0));
    }

    public static int getCalPluralTitleId(int type) {
        // Returns 0 for types with no plural title, including week days.
        switch (type) {
        case 3:
            return R.string.not_easters;
        case 6:
            return R.string.not_ranges;
        case 1:
            return R.string.annual_days;
        case 4:
            return R.string.not_dates;
        case 5:
            return R.string.not_ranks;
        case 2:
            return R.string.dates_exception;
        default:
            return 0;
        }
    }

    public static int getCalTypeLabelId(int type) {
        switch (type) {
        case 4:
        case 2:
            return R.string.date;
        case 3:
        case 1:
        case 5:
            return R.string.day;
        case 6:
            return R.string.date_days;
        default:
            return 0;
        }
    }

}
