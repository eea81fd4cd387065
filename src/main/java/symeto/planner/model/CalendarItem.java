/*
 * Describes one entry of the project's working calendar, typed by getItemType as Calendrier reads
 * it. Type 0 is a weekday off, 1 an annual day, 2 a worked exception date, 3 a day relative to
 * Easter, 4 a single day off, 5 a ranked weekday in a month and 6 a range of days. fromValues and
 * withNewValues build items from two editing values, and getCalValue and getExtraValue return
 * those values. The static helpers pack month, week rank and weekday into one rank of 35 slots per
 * month, and convert Easter offsets into week and day using the default locale's first day of the
 * week.
 */
package symeto.planner.model;

import java.util.GregorianCalendar;

import symeto.planner.common.BaseCalItem;
import symeto.planner.common.LocalCalendar;

public class CalendarItem extends BaseCalItem {

    /**
     * Decodes rank = (month-1)*35 + (week-1)*7 + (day-1); rank 47 gives month 2, week 2 and day 6.
     */
    public static int getMonthForRank( int value) {
        return 1 + value / 35;
    }

    public static int getWeekRankForRank( int value) {
        return 1 + (value % 35) / 7;
    }

    public static int getDayOfWeekForRank( int value) {
        return 1 + (value % 7);
    }

    // fonction inverse
    public static int getEasterDay(int value) {
        // Maps an Easter offset to a weekday from 1 to 7; value 0 gives 4.
        return (value + 3) % 7 + 1;
    }

    public static int getEasterWeek(int value) {
        GregorianCalendar e = new GregorianCalendar();
        int first = e.getFirstDayOfWeek();
        // For locales whose week starts on day 1 to 3, the offset is 4-first, otherwise 11-first;
        // with Monday first (2), value 5 gives (5+2)/7 = week 1.
        if( first < 4) {
            return (value + 4 - first) / 7;
        }
        return (value + 11 - first) / 7;
    }

    public CalendarItem( int itemType, int field1, int field2, int field3, String label)
    {
        super( itemType, field1, field2, field3, label);
    }

    private CalendarItem( int key, String label)
    {
        super( key, label);
    }

    public CalendarItem newItemWithLabel(String label) {
        return new CalendarItem( getCalKey(), label);
    }

    public CalendarItem withNewValues( int par1, int par2) {
        // Type and label are kept, and the item is rebuilt from the new values.
        return fromValues( getItemType(), par1, par2, label);
    }

    public static CalendarItem fromValues( int type, int par1, int par2, String label) {
        // Unknown types, including 0, give null; type 4 shares the date path with 2 and is told
        // apart by the flag.
        switch( type) {
            case 1:
                return createAnnualDayItem(  LocalCalendar.getMonthForDate( par1), LocalCalendar.getDayOfMonthForDate( par1), par2, label);
            case 2:
            case 4:
                return createDateItem( par1, label, type == 4);
            case 3:
                return createEasternRelItem( par1, label);
            case 5:
                return createRankedDay( getMonthForRank( par1), getWeekRankForRank( par1), getDayOfWeekForRank( par1), label);
            case 6:
                return createRangeItem( par1, par2, label);
        }
        return null;
    }

    public int getCalValue() {
        switch( getItemType()) {
            case 1:
                // An annual day is encoded as its month and day in 1970, which fromValues case 1
                // decodes again.
                return new LocalCalendar( 1970, getField1(), getField2()).getDate();
            case 2:
            case 4:
            case 6:
                return getField1();
            case 3:
                return getField2();
            case 5:
                return getRankCalValue( getField1(), getField2(), getField3());
        }
        // Any type not listed falls back to the third field.
        return getField3();
    }

    public int getExtraValue() {
        switch( getItemType()) {
            case 1:
                return getReportType();
            case 6:
                return getField2();
            default:
                return 0;
        }
    }

    public int getNWWeekDay() {
        return getField3();
    }

    // fonction inverse de getEasterWeek et getEasterDay
    public static int getEasterValue( int week, int dayOfWeek) {
        int first = new GregorianCalendar().getFirstDayOfWeek();
        // Inverse of getEasterWeek and getEasterDay; with Monday first, week 1 and day 2 give 7 +
        // 0 - 2 = 5.
        return week * 7 + (dayOfWeek - first + 7) % 7 + (first < 4 ? first - 4 : first - 11);
    }

    public static int getRankCalValue( int month, int week, int day) {
        // Inverse of the three rank getters above; month 2, week 2, day 6 gives 47.
        return (month - 1) * 35 + (week - 1) * 7 + day - 1;
    }
}
