/*
 * Adds stepping by a count to BasicCounter and lets the top of the range change later. The nested
 * counters cover weekdays 1 to 7 and months 1 to 12, shown by long names.
 */
package symeto.planner.counters;

import android.view.View;

import symeto.planner.R;
import symeto.planner.common.MyDateFormat;

public class IncrementableCounter extends BasicCounter {  // overWheel par indirection

    private boolean isOverWheel;
	/**
	 * Replaces the data's top, read through getMaxCounterValue.
	 */
	private int maxCounterValue;

	public IncrementableCounter(PickNumbersObserver caller, View rootFrame, final int idLayoutFrame, BasicCounterData data) {
		super(caller, rootFrame, idLayoutFrame, data);
		this.isOverWheel = data.overWheel;
		maxCounterValue = data.maxCounterValue;
	}

	/**
	 * In wrapping mode the target is clamped to the limits and dropped if that leaves the value
	 * unchanged; a jump of more than one landing outside the range is reported as a wrap. With 0
	 * to 364 and no limits, 360 plus 10 reports a wrap over the max; 364 plus 1 reports none.
	 */
	void increment(int step) {
		int value = super.getCurValue();
		int newValue = value + step;
		if (isOverWheel) {
			int checked = checkMinMax(newValue);
			if (checked != value) {
				super.setNewValue(checked);
				if (Math.abs(checked - value) > 1) {
					if (checked < getMinCounterValue())
						onWrapWheel(false);
					if (checked > getMaxCounterValue())
						onWrapWheel(true);
				}
			}
		}
		else super.setNewValue(newValue);
	}

    public void singleIncrement(boolean isNext) {
        if (isNext)
            increment(1);
            else increment(-1);
    }

    /**
     * The value is read before refreshMinMax may narrow the picker; with updateCurVal, 31 against
     * a new top of 30 becomes 30.
     */
    void setMaxCounterValue(int nDays, boolean updateCurVal) {
        maxCounterValue = nDays;
        int curValue = getCurValue();
        refreshMinMax();
        if (updateCurVal && curValue > nDays)
            setNewValue(nDays);
    }

    @Override
	int getMaxCounterValue() { return maxCounterValue; }

    /**
     * Décompte du numéro du jour de la semaine
     */
    public static class WeekDayCounter extends IncrementableCounter {

        public WeekDayCounter(PickNumbersObserver caller, View rootFrame, int idLayoutFrame, boolean overWheel) {
            super(caller, rootFrame, idLayoutFrame, new BasicCounterData(1, 7, R.string.day, overWheel));
        }

        @Override
        String reportDisplayedValue(int value) {
            return MyDateFormat.getLongDay(value);
        }
    }

    /**
     * Décompte du numéro de mois
     */
    public static class MonthCounter extends IncrementableCounter {

        public MonthCounter(PickNumbersObserver caller, View rootFrame, int idLayoutFrame, boolean overWheel) {
            super(caller, rootFrame, idLayoutFrame, new BasicCounterData(1, 12, R.string.month, overWheel));
        }

        @Override
        String reportDisplayedValue(int value) {
            return MyDateFormat.getLongMonth(value);
        }
    }
}
