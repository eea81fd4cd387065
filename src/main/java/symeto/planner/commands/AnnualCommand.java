/*
 * Picks a day of the year as a range from 0 to 364 with one MonthDayCounter in the two-picker
 * layout, and shows that day as a day-and-month title. showCounter packs the value, the fixed
 * bounds, the title and the new flag into the argument Bundle. BaseCountCommand then creates the
 * counter, applies the bounds and reports each change back through onValueChanged.
 */
package symeto.planner.commands;

import android.os.Bundle;

import androidx.annotation.StringRes;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.CalUtil;
import symeto.planner.common.Debug;
import symeto.planner.counters.BasicCounterInterface;
import symeto.planner.counters.MonthDayCounter;

public class AnnualCommand extends BaseCountCommand
{
    private MonthDayCounter rangeCounter;

    public AnnualCommand()
    {
    }

    @Override
    BasicCounterInterface createCounter(int initVal)
    {
        rangeCounter = new MonthDayCounter(this, frame, false, false);
        Debug.trace("AnnualCommand createCounter startvalue ", initVal);
        return rangeCounter;
   }

    @Override
    void setInitialValues(int value, boolean hasMin, int minValue, boolean hasMax, int maxValue)
    {
        // The title and the duplicate check come from the start value directly, before the counter
        // receives its range with a non-leap year as the first argument.
        onValueChanged(0, value);
        rangeCounter.setValuesForNewYear(false, value, hasMin, minValue, hasMax, maxValue);
    }

    @Override
    int getCurValue()
    {
        return rangeCounter.getCurValue();
    }

    @Override
    public void onValueChanged(int numpicker, int value)
    {
        setTitle(CalUtil.dayMonth(value));
        checkExisting(value);
    }

    public static void showCounter(SelectablesListActivity root, int code, final int value, @StringRes int title,
                                   Bundle pars, boolean isNew)
    {
        if (pars == null) pars = new Bundle();
        pars.putInt("Value", value);
        // Both bound keys are always present, so BaseCountCommand passes hasMin and hasMax as true
        // with 0 and 364.
        pars.putInt("Key min", 0);
        pars.putInt("Key max", 364);
        pars.putInt("Key title", title);
        if (isNew) pars.putBoolean("Key new", true);
        BaseCommand cmd = new AnnualCommand();
        root.showCommandFragment(cmd, code, pars);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.command_two_pickers;
    }
}
