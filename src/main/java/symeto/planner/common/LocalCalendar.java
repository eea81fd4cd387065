/*
 * Converts between whole-day numbers counted from 1 January 1970 and calendar fields, all in GMT
 * so the device's time zone never shifts a day. Each day number maps to noon of that day. Static
 * helpers build a throwaway instance per call to read year, month, day of month or day of year, or
 * to format the date. It also gives month lengths, the leap-year rule and today's day number from
 * the local clock.
 */
package symeto.planner.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LocalCalendar extends GregorianCalendar {

    public static int getYearForDate(int date) {
        return fromDate(date).getYear();
    }

    static public int getMonthForDate(int date) {
        return fromDate(date).getMonth();
    }

    static public int getDayOfMonthForDate(int date) {
        return fromDate(date).getDayOfMonth();
    }

    static public int getMonthForAnnualRange(int range, boolean isLeapYear) {
        // Annual ranges are day offsets into 1970 for common years, or into 1972, which starts at
        // day 730, for leap years; e.g. range 59 in a leap year is day 789, 29 February 1972.
        return getMonthForDate(isLeapYear ? range + 730 : range);
    }

    static public int getDayOfMonthForAnnualRange(int range, boolean isLeapYear) {
        return getDayOfMonthForDate(isLeapYear ? range + 730 : range);
    }

    static public int getDayOfYearForDate(int date) {
        return fromDate(date).getDayOfYear();
    }

    static public boolean isThisYearLeap(int year) {
        return (year % 4) == 0 && ((year % 100) != 0 || (year % 400) == 0);
    }

    public static int getDateForYearAndAnnualRange(int year, int annualRange) {
        LocalCalendar yearDebut = new LocalCalendar(year, 1, 1);
        return yearDebut.getDate() + annualRange;
    }

    public static int getMonthDaysNumber(int month, boolean isLeapYear) {
        if (month == 2)
            return isLeapYear ? 29 : 28;
        // Months after July shift parity: July 7 gives 31, August 8+1 gives 31, September 9+1
        // gives 30, April gives 30.
        return (month > 7 ? month + 1 : month) % 2 + 30;
    }

    private static TimeZone GMT() {
        return TimeZone.getTimeZone("GMT"); //$NON-NLS-1$
    }

    static String stringDate(int date, int style) {
        Date d = getDateForDays(date);
        DateFormat df = DateFormat.getDateInstance(style);
        // Formats in GMT to match the noon-GMT instant built from the day number.
        df.setTimeZone(GMT());
        return df.format(d);
    }

    private static Date getDateForDays(int date) {
        return fromDate(date).getTime();
    }

    static String patternStringDate(int date, String pattern) {
        Date d = getDateForDays(date);
        DateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(GMT());
        return df.format(d);
    }

    private static LocalCalendar fromDate(int date) {
        return new LocalCalendar(date);
    }

    // convenience dates conversions
    // return time in minutes from first january 1970
    public static int getMinutesNow() {
        GregorianCalendar calendar = new GregorianCalendar();
        long msec = calendar.getTimeInMillis();
        // Adding the zone offset makes the minutes count local wall-clock time, so getDateNow
        // returns the local date's day number.
        msec += calendar.getTimeZone().getOffset(msec);
        return (int) (msec / 60000l);
    }

    public static int getDateNow() {
        return getMinutesNow() / (24 * 60);
    }

    // ----------------------- constructors ---------------------

    private LocalCalendar(int date) { // private to prevent invalid days
        super(GMT());
        // The long cast keeps the product from overflowing int past about 24 days; noon leaves
        // twelve hours on each side, so getDate's division lands on the same day.
        setTimeInMillis((long) date * (24 * 60 * 60 * 1000) + (12 * 60 * 60 * 1000)); // midday
    }

    /**
     * set leaves the seconds and milliseconds of the current time, which the noon hour makes
     * harmless for getDate.
     */
    public LocalCalendar(int year, int month, int day) {
        super(GMT());
        set(year, month - 1, day, 12, 0);
    }

    public LocalCalendar() {
        super(GMT());
    }

    protected void setDate(int date) { // relative to 1 january 1970
        setTimeInMillis((long) date * (24 * 60 * 60 * 1000) + (12 * 60 * 60 * 1000)); // midday
    }

    protected void setDate(int year, int month/* starting at 1 */, int day) {
        set(year, month - 1, day, 12, 0);
    }

    public int getDate() { // relative to 1 january 1970
        long mtime = getTimeInMillis();
        return (int) (mtime / (24 * 60 * 60 * 1000));
    }

    private int getYear() {
        return get(Calendar.YEAR);
    }

    private int getMonth() {
        return get(Calendar.MONTH) + 1; // 0 being January
    }

    private int getDayOfMonth() {
        return get(Calendar.DAY_OF_MONTH);
    }

    private int getDayOfYear() {
        // Zero-based, so 1 January gives 0.
        return get(Calendar.DAY_OF_YEAR) - 1;
    }

}
