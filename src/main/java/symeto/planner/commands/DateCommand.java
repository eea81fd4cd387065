/*
 * Date box built from a year picker and a day-of-year MonthDayCounter, joined by the inner
 * DateCounter into one date value through LocalCalendar. setValueMinMax clamps the start date,
 * sets the year range and then the day range. On a year change, updateRange keeps the day of the
 * year, adjusts it for leap years, clamps the date and limits the day picker in the first or last
 * year. Each picker change refreshes the full-date title and the duplicate check, and a wrap of
 * the day wheel steps the year.
 */
package symeto.planner.commands;

import android.os.Bundle;

import androidx.annotation.StringRes;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.MyDateFormat;
import symeto.planner.counters.BasicCounterInterface;
import symeto.planner.counters.IncrementableCounter;
import symeto.planner.counters.MonthDayCounter;

/**
 * Box for date selection
 */
public class DateCommand extends BaseCountCommand
{
    /**
     * Date bounds as date values, set by DateCounter.setValueMinMax.
     */
    private int minValue;
    private int maxValue;
    private IncrementableCounter yearCounter;
    private MonthDayCounter monthDayCounter;
    /**
     * Years of minValue and maxValue; the day range is only limited in these two years.
     */
    private int minYear;
    private int maxYear;

    @Override
    BasicCounterInterface createCounter(int initVal)
    {
        yearCounter = new IncrementableCounter(this, frame, R.id.picker_frame0, getYearData());
        monthDayCounter = new MonthDayCounter(this, frame, true, false);
        return new DateCounter();
    }


   /**
    * firstYear and lastYear tell the day counter whether minRange or maxRange applies in this
    * year.
    */
   private void setMonthDayMinMax(int newYear, int curRange)
   {
      int minRange = LocalCalendar.getDayOfYearForDate(minValue);
      int maxRange = LocalCalendar.getDayOfYearForDate(maxValue);
      Debug.trace("DateCommand setMonthDayMinMax year %d range %d minRange %d maxRange %d",
              newYear, curRange, minRange, maxRange);
      boolean firstYear = newYear == minYear;
      boolean lastYear = newYear == maxYear;
      boolean leapYear = LocalCalendar.isThisYearLeap(newYear);
      monthDayCounter.setValuesForNewYear(leapYear, curRange, firstYear, minRange, lastYear, maxRange);
   }

   private void updateRange(int newYear)
   {
      int curRange = monthDayCounter.getCurValue();
      boolean isNewYearLeap = LocalCalendar.isThisYearLeap(newYear);
      // When leap status differs, ranges above 58 move by one day: range 100 in a leap year
      // becomes 99 in a non-leap year, and the reverse. Ranges up to 58 are kept.
      if(isNewYearLeap != monthDayCounter.isCurLeapYear() && curRange > 58)
      {
         if(isNewYearLeap) curRange++;
         else curRange--;
      }
      // Sécuriser à cause des limites min max à revoir
      int curValue = LocalCalendar.getDateForYearAndAnnualRange(newYear, curRange);
      // The rebuilt date can be clamped to a bound, so the range is recomputed from the clamped
      // date before the day counter is set.
      curValue = Math.max(Math.min(curValue, maxValue), minValue);

      // Evaluer newYear newRange
      int newRange = LocalCalendar.getDayOfYearForDate(curValue);
      Debug.trace("DateCommand updateRange newYear %d curRage %d curValue %d newRange %d",
              newYear, curRange, curValue, newRange);
      setMonthDayMinMax(newYear, newRange);
   }

   @Override
   public void onValueChanged(int numPickerId, int newVal)
   {
      // Only a year change needs the day range rebuilt; the date is then read back from both
      // pickers.
      if(numPickerId == yearCounter.getCounterId())
         updateRange(newVal);
      int cur = getCurValue();
      setTitle(MyDateFormat.fullShortStringDate(cur));
      checkExisting(cur);
   }

    @Override
    public void onWrapWheel(int numPickerId, boolean up)
    {
        // A wrap of the day wheel moves the year one step in the wrap direction, then takes the
        // year-change path so the day range follows.
        yearCounter.singleIncrement(up);
        int newYear = yearCounter.getCurValue();
        Debug.trace("DateCommand onWrapWheel newYear " + newYear, up);
        onValueChanged(yearCounter.getCounterId(), newYear);
    }

    /*
    * Compteur combinant l'année et le jour de l'année
    */
    private class DateCounter implements BasicCounterInterface
    {
        // Mettre à jour les composantes
        @Override
        public void setValueMinMax(int date, boolean hasMinVal, int minVal, boolean hasMaxVal, int maxVal)
        {
            int resMsg = getIntArg("Key title", R.string.date);
            setTvTitleHeader(resMsg);

            // Missing bounds default to 0 and 47481.
            if(!hasMinVal)
                minVal = 0;
            if(!hasMaxVal)
                maxVal = 47481;

            // Sécuriser la valeur initiale
            minValue = minVal;
            maxValue = maxVal;
            // A start date outside the bounds starts at the nearest bound.
            int curVal = Math.max(Math.min(date, maxValue), minValue);
            Debug.trace("DateCommand DateCounter setValueMinMax value %d minValue %d maxValue %d", curVal, minValue, maxValue);

            int initYear = LocalCalendar.getYearForDate(curVal);

            minYear = LocalCalendar.getYearForDate(minVal);
            maxYear = LocalCalendar.getYearForDate(maxVal);
            // The year picker gets both bounds first, so the day picker can be set for the start
            // year.
            yearCounter.setValueMinMax(initYear, true, minYear, true, maxYear);

            int initRange = LocalCalendar.getDayOfYearForDate(curVal);
            setMonthDayMinMax(initYear, initRange);
            // Refreshes the title and the duplicate check for the start date.
            onValueChanged(0, curVal);
        }

        @Override
        public int getCurValue()
        {
            int year = yearCounter.getCurValue();
            int range = monthDayCounter.getCurValue();
            // The date is built from the current year and day-of-year, so both pickers must
            // already be set.
            return LocalCalendar.getDateForYearAndAnnualRange(year, range);
        }
    }

    /*
     * Appel d'une boîte pour choisir une date
     */
    public static void showDateBox(SelectablesListActivity root, int code, final int value,
                                   final int minValue, final int maxValue, @StringRes int title, Bundle pars, boolean forNew)
    {
        // Uses the same argument keys that BaseCountCommand reads, with bounds chosen by the
        // caller; "Key new" makes an unchanged OK still report as OK.
        if(pars == null)
            pars = new Bundle();
        pars.putInt("Value", value);
        pars.putInt("Key min", minValue);
        pars.putInt("Key max", maxValue);
        pars.putInt("Key title", title);
        if(forNew)
            pars.putBoolean("Key new", true);
        BaseCommand cmd = new DateCommand();
        root.showCommandFragment(cmd, code, pars);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.command_three_pickers;
    }
}
