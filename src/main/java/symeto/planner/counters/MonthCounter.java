/*
 * A 1 to 12 month counter showing short month names from MyDateFormat; MonthDayCounter uses it for
 * its month wheel.
 */
package symeto.planner.counters;

import android.view.View;

import symeto.planner.R;
import symeto.planner.common.MyDateFormat;

class MonthCounter extends IncrementableCounter {

    MonthCounter(PickNumbersObserver caller, View rootFrame, int idLayoutFrame, boolean overWheel) {
        super(caller, rootFrame, idLayoutFrame, new BasicCounterData(1, 12, R.string.month, overWheel));
    }

    @Override
    String reportDisplayedValue(int value) {
        return MyDateFormat.getShortMonth(value);
    }
}
