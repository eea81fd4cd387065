/*
 * Counts the days of the year as one index from 0 to 364, or 365 in a leap year, on a wrapping
 * wheel, and shows each index as its day of the month from LocalCalendar. setValuesForNewYear
 * changes the year length before it applies the new value and limits.
 */
package symeto.planner.counters;

import android.view.View;

import symeto.planner.R;
import symeto.planner.common.LocalCalendar;

/**
 *      Décompte des jours de l'année sous la forme d'un nombre
 *      allant de 0 à 364 ou 365
 */
class AnnualRangeCounter extends IncrementableCounter {
    private boolean isLeapYear;

    AnnualRangeCounter(PickNumbersObserver caller, View rootFrame, int idLayoutFrame, boolean isLeapYear) {
        super(caller, rootFrame, idLayoutFrame, getCounterData(isLeapYear));
        this.isLeapYear = isLeapYear;
    }

    /**
     * Static so the data exists before the super call; the leap flag sets the top index.
     */
    private static BasicCounterData getCounterData(boolean isLeapYear) {
        return new BasicCounterData(   0,
                isLeapYear ? 365 : 364,     // maxValue
                R.string.day, true);
    }

    @Override
    String reportDisplayedValue(int value) {
        return String.valueOf(LocalCalendar.getDayOfMonthForAnnualRange(value, isLeapYear));
    }

    void setValuesForNewYear(boolean isLeapYear, int curValue, boolean pLimitInf, int pInf, boolean pLimitSup, int pSup) {
        this.isLeapYear = isLeapYear;
        setMaxCounterValue(isLeapYear ? 365 : 364, false);
        setValueMinMax(curValue, pLimitInf, pInf, pLimitSup, pSup);
    }
}
