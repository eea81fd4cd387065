/*
 * Base of the number-picking boxes. processCreateView finds the title and error views, lets the
 * subclass build its counter through createCounter, then passes the start value and optional
 * bounds from the arguments to setInitialValues. The counter calls back through
 * PickNumbersObserver, and subclasses call checkExisting to block OK when the value is already in
 * the "Key map" array. The current value survives recreation through onSaveInstanceState.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Arrays;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.counters.BasicCounterData;
import symeto.planner.counters.BasicCounterInterface;
import symeto.planner.counters.PickNumbersObserver;

/**
 * Basic class command to choose a number
 */
public abstract class BaseCountCommand extends BaseCommand implements PickNumbersObserver
{
    private TextView tvTitle;
    private TextView tvError;
    private TextView tvTitleHeader;
    private BasicCounterInterface pickNumber;
    // Tableau des valeurs déjà utilisées, si null on ne le compare pas
    private int[] existings;


   @Override
    protected void processCreateView(Bundle savedInstanceState, final Bundle pars)
    {
        // After recreation, the value saved in onSaveInstanceState takes priority over the
        // original "Value" argument.
        int curVal = (savedInstanceState == null) ? getIntArg("Value", 0) :
                savedInstanceState.getInt("Key cur value");
        tvTitle = frame.findViewById(R.id.textView_title);
        tvTitleHeader =  frame.findViewById(R.id.textView_title_header);
        tvError =  frame.findViewById(R.id.textView_error);
        // Arrays.binarySearch in checkExisting needs this array sorted in ascending order.
        existings = pars != null?pars.getIntArray("Key map"): null;

        pickNumber = createCounter(curVal);
        Debug.trace("BaseCountCommand processCreareView startValue", curVal);
        // The defaults 0 and 100 only fill the parameters when a key is absent, and the matching
        // flag is then false.
        boolean hasMin = argsContainsKey("Key min");
        boolean hasMax = argsContainsKey("Key max");
        int valMin = getIntArg("Key min", 0);
        int valMax = getIntArg("Key max", 100);
        setInitialValues(curVal, hasMin, valMin, hasMax, valMax);
    }

    abstract BasicCounterInterface createCounter(int initVal);

    void setInitialValues(int value, boolean hasMin, int minValue, boolean hasMax, int maxValue)
    {
        if(pickNumber != null)
            pickNumber.setValueMinMax(value, hasMin, minValue, hasMax, maxValue);
    }

    @Override
   protected Object getCurData()
   {
      return getCurValue();
   }

   int getCurValue()
   {
      // 0 before createCounter has run.
      return pickNumber == null ? 0 : pickNumber.getCurValue();
   }

   void setTitle(CharSequence title)
   {
     if(tvTitle != null) tvTitle.setText(title);
   }

   void setTvTitleHeader(int resTitle)
   {
      // A value of 0 or less leaves the header text as set by the layout.
      if(tvTitleHeader != null && resTitle > 0)
         tvTitleHeader.setText(resTitle);
   }

   private void setErrorVisible(boolean yes)
   {
      if(tvError != null) tvError.setVisibility(yes?View.VISIBLE:View.INVISIBLE);
   }

    void checkExisting(int value)
    {
        if(existings != null)
        {
           // A value already in the array shows the error text and disables OK; any other value
           // hides it and enables OK.
           boolean exists = Arrays.binarySearch(existings, value) >= 0;
           setErrorVisible(exists);
           enableOk(!exists);
        }
    }

   @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if(pickNumber != null)
         outState.putInt("Key cur value", pickNumber.getCurValue());
   }

    BasicCounterData getYearData()
    {
        return new BasicCounterData(1970, 2099, R.string.year, false);
    }

    @Override
    public void onValueChanged(int numPickerId, int newVal)
    {}

    @Override
    public String displayedValue(int numPickerId, int value)
    {
        return String.valueOf(value);
    }

   @Override
   public void onWrapWheel(int numPickerId, boolean up)
   {}
}
