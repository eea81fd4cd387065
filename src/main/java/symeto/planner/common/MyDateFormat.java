/*
 * Gives localized names and formatted strings for day numbers by formatting chosen 1970 dates
 * through LocalCalendar; dates at or below -99999 print as a placeholder.
 */
package symeto.planner.common;

import java.text.DateFormat;

public class MyDateFormat {
    public static String getShortMonth(int month) {
        // month*30-15 falls inside that month of 1970, e.g. month 2 gives day 45, 15 February.
        return LocalCalendar.patternStringDate(month * 30 - 15, "MMM");
    }

    public static String getLongMonth(int month) {
        return LocalCalendar.patternStringDate(month * 30 - 15, "MMMM");
    }

    public static String getShortDay(int d) {
        // Day 0 was a Thursday, so d+2 maps 1 to Sunday 4 January and 7 to Saturday.
        return LocalCalendar.patternStringDate(d + 2, "EEE");
    }

    public static String getLongDay(int d) {
        return LocalCalendar.patternStringDate(d + 2, "EEEE");
    }

    static public String shortStringDate(int date) {
        if (date <= -99999)
            return "** ** ****";
        return LocalCalendar.stringDate(date, DateFormat.MEDIUM);
    }

    static public String fullShortStringDate(int date) {
        if (date <= -99999)
            return "** ** ****";
        return LocalCalendar.patternStringDate(date, "EEE") + " " + shortStringDate(date);
    }

    public static String stringDate(int date) {
        return fullShortStringDate(date);
    }

    public static String longStringDate(int date) {
        return (date <= -99999) ? "** ** ****" : LocalCalendar
                .stringDate(date, DateFormat.FULL);
    }

}
