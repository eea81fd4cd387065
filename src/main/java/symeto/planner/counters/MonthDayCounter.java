/*
 * Pairs a month wheel with an annual day-index wheel and keeps them in step as one date picker,
 * acting as the observer of both. The day index is the value it reads and reports. A change on the
 * day wheel steps the month wheel when the month changes; a change on the month wheel moves the
 * day index by a month's days. Value changes and day-wheel wraps go on to the outer caller, if
 * any.
 */
package symeto.planner.counters;

import android.view.View;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;

/**
 *      Décompteur de jours de l'année sous la forme new Date(Year, Month, DayOfMonth)
 *      avec limites correspondant à des bornes temporelles, d'où l'obligation d'y adjoindre un décompteur de jours
 *
 */
public class MonthDayCounter implements BasicCounterInterface, PickNumbersObserver {

    /**
     * Every conversion between day index and month uses it.
     */
    private boolean isLeapYear;

    private PickNumbersObserver caller; // pour contexte, lorsque décompteur utilisé comme sous-ensemble

    private MonthCounter monthCounter;
    private AnnualRangeCounter rangeCounter;

    private int curMonth;

    public MonthDayCounter(PickNumbersObserver caller,
                           View rootFrame,
                           boolean overWheel,
                           boolean pIsLeapYear) {

        this.caller = caller;
        isLeapYear = pIsLeapYear;
        monthCounter = new MonthCounter(this, rootFrame, R.id.picker_frame1, overWheel);
        rangeCounter = new AnnualRangeCounter(this, rootFrame, R.id.picker_frame2, isLeapYear);
    }

    /**
     * Counter ids are title resources, which tells the two wheels apart.
     */
    private boolean isRangeCounter(int counterId) { return counterId == rangeCounter.getCounterId(); }

    /**
     * @return : valeur en cours correspondant à la date
     */
    @Override
    public int getCurValue() { return rangeCounter.getCurValue(); }

    public boolean isCurLeapYear() { return isLeapYear; }

    /**
     * Set first, since setValueMinMax converts with it.
     */
    public void setValuesForNewYear(boolean isLeap, int newValue, boolean pOkMin, int newMin, boolean pOkMax, int newMax) {
        isLeapYear = isLeap;
        setValueMinMax(newValue, pOkMin, newMin, pOkMax, newMax);
    }

    @Override
    public void setValueMinMax(int newValue, boolean pLimitInf, int pInf, boolean pLimitSup, int pSup) {
        // curMonth is stored before the month wheel moves, so a report for that month matches it
        // and is dropped; the limits become the months holding the limit days.
        curMonth = LocalCalendar.getMonthForAnnualRange(newValue, isLeapYear);
        int inf = LocalCalendar.getMonthForAnnualRange(pInf, isLeapYear);
        int sup = LocalCalendar.getMonthForAnnualRange(pSup, isLeapYear);
        monthCounter.setValueMinMax(curMonth, pLimitInf, inf, pLimitSup, sup);
        rangeCounter.setValuesForNewYear(isLeapYear, newValue, pLimitInf, pInf, pLimitSup, pSup);
    }

    public int getCounterId() {return rangeCounter.getCounterId(); }

    @Override
    public String displayedValue(int counterId, int value) {
        return String.valueOf(LocalCalendar.getDayOfMonthForAnnualRange(value, isLeapYear));
    }

    @Override
    public void onValueChanged(int counterId, int newVal) {
        int oldMonth = this.curMonth;
        // The month wheel is stepped only to an adjacent month; curMonth is already updated so its
        // echo is ignored, and any wider gap is only logged.
        if (isRangeCounter(counterId)) {
            curMonth = LocalCalendar.getMonthForAnnualRange(newVal, isLeapYear);
            if (curMonth != oldMonth) {
                if (getNextMonth(oldMonth) == curMonth)
                    monthCounter.increment(+1);
                else if (getPrecedingMonth(oldMonth) == curMonth)
                    monthCounter.increment(-1);
                else
                    Debug.error("MonthDayCounter onValueChanged " +
                            "écart chgmt mois par range inattendu " +
                            "oldMonth %d curMonth %d", oldMonth, curMonth);
            }
            if (caller != null)
                caller.onValueChanged(counterId, newVal);
        } else {
            // After moving the day index, the caller gets the day index, not the month.
            if (newVal != oldMonth) {  // séquence inévitable lorsqu'un décompteur est utilisé par un autre
                curMonth = newVal;
                if (getNextMonth(oldMonth) == curMonth)
                    processChangeMonth(true, oldMonth, curMonth);
                else if (getPrecedingMonth(oldMonth) == curMonth)
                    processChangeMonth(false, oldMonth, curMonth);
                else
                    Debug.error("MonthDayCounter onValueChanged " +
                            "écart chgmt mois par opérateur inattendu " +
                            "oldMonth %d curMonth %d", oldMonth, curMonth);
                if (caller != null)
                    caller.onValueChanged(getCounterId(), getCurValue());
            } // else si éxaequo, on ne propage pas le changement à rangeCounter à cause du risque de boucle infinie
        }
    }

    /**
     * Moves the day index by a month's length from getMonthDaysNumber, ending on the new month's
     * last day when the current day is missing there. With 31 for the old month and 30 for the
     * new, day 31 forward gives 31 + 30 - 31 = 30; going back from day 31 into a 30-day month
     * gives -31.
     */
    private void processChangeMonth(boolean isNext, int old, int cur) {
        int curDay = LocalCalendar.getDayOfMonthForAnnualRange(rangeCounter.getCurValue(), isLeapYear);
        int incr;
        if (isNext) {
            incr = LocalCalendar.getMonthDaysNumber(old, isLeapYear);
            if (curDay > LocalCalendar.getMonthDaysNumber(cur, isLeapYear))
                incr += LocalCalendar.getMonthDaysNumber(cur, isLeapYear) - curDay;
        } else {
            incr = -(LocalCalendar.getMonthDaysNumber(cur, isLeapYear));
            if (curDay > LocalCalendar.getMonthDaysNumber(cur, isLeapYear))
                incr = -curDay;
        }
        Debug.trace("MonthDayCounter processChangeMonth old " + old + " cur " + cur + " incr " + incr + " isNext", isNext);
        // Passing the year end with no limit in the way makes rangeCounter report a wrap.
        rangeCounter.increment(incr);
    }

    @Override
    public void onWrapWheel(int counterId, boolean isOverMax) {
        if (isRangeCounter(counterId)) {
            if (caller != null)
                caller.onWrapWheel(counterId, isOverMax);
        }
    }

    private int getNextMonth(int month) { return (month == 12) ? 1 : (month+1); }
    private int getPrecedingMonth(int month) { return (month == 1) ? 12 : (month-1); }
}
