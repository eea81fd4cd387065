/*
 * Turns one NumberPicker, found in the given frame, into an integer counter with optional lower
 * and upper limits, and reports to a PickNumbersObserver when one is given. In wrapping mode the
 * picker spans the whole counter range: entries beyond a limit show blank, onValueChanged snaps
 * the value back to the limit, and a move between the two ends is reported as a wrap. Otherwise
 * the picker range itself is narrowed to the limits. The constructor only wires the formatter,
 * listener and title, so setValueMinMax sets the range and value.
 */
package symeto.planner.counters;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

import symeto.planner.R;
import symeto.planner.common.Debug;

/**
 * Décompteur d'entiers, minimalement configuré.
 * Il existe dans deux déclinaisons :
 *      circulaire : si l'incrément dépasse le maximum, le compteur reprend au minimum, et vice-versa
 *      linéaire : si l'incrément dépasse le maximum, le compteur reste au maximum, et vice-versa
 */
public class BasicCounter implements BasicCounterInterface {

    /**
     * May be null; each callback checks it, and without it entries show as plain numbers.
     */
    private final PickNumbersObserver caller;

	private BasicCounterData data;

	private boolean    hasMin, hasMax; // true if counter is limited
	/**
	 * Limits in counter units, applied only where the matching has flag is true.
	 */
	private int minValue, maxValue;

	private NumberPicker picker1;

	public BasicCounter(PickNumbersObserver caller, View view, final int idLayoutFrame, BasicCounterData data) {
		this.data = data;
		this.caller = caller;

		View frame = view.findViewById(idLayoutFrame);
		picker1 = ((NumberPicker) frame.findViewById(R.id.numberPicker1));
		picker1.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return displayedValue(value);
			}
		});
        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onValueChanged(oldVal, newVal);
            }
        });
		correctPickerBug(picker1);
        ((TextView) frame.findViewById(R.id.textView_picker1)).setText(data.titleId);
    }

    /**
     * Formatter for each wheel entry; in wrapping mode an entry past a limit, judged against the
     * current value, shows as an empty string.
     */
    private String displayedValue(int value) {
        int curCounterValue = getCurCounterValue();
        if (isUnderMin(curCounterValue, value) || isOverMax(curCounterValue, value))
            return "";
        else
            return reportDisplayedValue(value);
    }

    String reportDisplayedValue(int value) {
        return (caller != null) ? caller.displayedValue(getCounterId(), value) : String.valueOf(value);
    }

    /**
     * Reports the wrap first, then the value the picker now holds.
     */
    final void onWrapWheel(boolean isOverMax) {
        if (caller != null) {
            caller.onWrapWheel(getCounterId(), isOverMax);
        }
        reportValueChanged(getCurCounterValue());
    }

    private void reportValueChanged(int value) {
        if (caller != null)
            caller.onValueChanged(getCounterId(), value);
    }

    private boolean isUnderMin(int oldValue, int value) {
        return hasMin && data.overWheel && notOverWheeledValue(oldValue, value) < minValue;
    }

    private boolean isOverMax(int oldValue, int value) {
        return hasMax && data.overWheel && notOverWheeledValue(oldValue, value) > maxValue;
    }

    /**
     * On a wrap, places the new value just past the end it crossed so the limit checks see it:
     * with a 1 to 12 counter and an upper limit of 12, going from 12 to 1 yields 13, over the
     * limit.
     */
    private int notOverWheeledValue(int oldValue, int value) {  // exclure limites temporelles
        if ((oldValue == getMaxCounterValue()) && (value == getMinCounterValue()))
            return oldValue+1;
        else
        if ((oldValue == getMinCounterValue()) && (value == getMaxCounterValue()))
            return oldValue-1;
        else
            return value;
    }

    /**
     * An out-of-limit value is pushed back to that limit without being reported here; going from
     * min to max is a downward wrap.
     */
    private void onValueChanged(int oldValue, int value) {
        if (data.overWheel) {
            if (isUnderMin(oldValue, value))
                setNewValue(minValue);
            else
            if (isOverMax(oldValue, value))
                setNewValue(maxValue);
            else if ((oldValue == getMinCounterValue()) && (value == getMaxCounterValue()))
                onWrapWheel(false);
                else if ((oldValue == getMaxCounterValue()) && (value == getMinCounterValue()))
                    onWrapWheel(true);
                else
                    reportValueChanged(value);
        } else {
            reportValueChanged(value);
        }
    }

    private void updateMinMaxValues(boolean pLimitInf, int pInf, boolean pLimitSup, int pSup) {
        hasMin = pLimitInf;
        hasMax = pLimitSup;
        minValue = pInf;
        maxValue = pSup;
        // In wrapping mode, or on an unlimited side, the picker keeps the full counter range from
        // the overridable getters; otherwise it stops at the limit.
        int minCounter = (data.overWheel || !pLimitInf) ? getMinCounterValue() : pInf;
        int maxCounter = (data.overWheel || !pLimitSup) ? getMaxCounterValue() : pSup;
        picker1.setMinValue(minCounter);
        picker1.setMaxValue(maxCounter);
		Debug.trace("BasicCounter " + getCounterId() + " updateMinMaxValues  minCounter " + minCounter + "  maxCounter " + maxCounter + " overWheel", data.overWheel);
		picker1.setWrapSelectorWheel(data.overWheel);
    }

    void refreshMinMax() {
        updateMinMaxValues(hasMin, minValue, hasMax, maxValue);
    }

    public int getCounterId() {
		return data.getCounterId();
	}

	int getMinCounterValue() { return data.minCounterValue; }
	int getMaxCounterValue() {  return data.maxCounterValue; }

    /**
     * NumberPicker.setValue ignores the value it already holds, so a neighbour is set first to
     * force a real change.
     */
    void setNewValue(int newValue) {
        if (newValue == getCurCounterValue())
            picker1.setValue(nextValue(newValue));
        picker1.setValue(newValue);
    }

    /**
     * One above, or one below at the top: with a top of 12, 12 gives 11 and 5 gives 6.
     */
    private int nextValue(int newValue) {
        int max = hasMax ? maxValue : data.maxCounterValue;
        return (newValue >= max) ? (max-1) : newValue+1;
    }

    /**
     * Limits go first so the picker range already admits the value.
     */
    @Override
    public void setValueMinMax(int newValue, boolean pLimitInf, int pInf, boolean pLimitSup, int pSup) {
        updateMinMaxValues(pLimitInf, pInf, pLimitSup, pSup);
        setNewValue(newValue);
    }

    private int getCurCounterValue() {
        return picker1.getValue();
    }
    @Override
    public int getCurValue() { return getCurCounterValue(); }

    /**
     * retourner l'entier en entrée lorsqu'il est limité,
     * la borne min ou max dépassée si l'entrée ne rentre pas dans les limites
     * @param newValue : entier à borner éventuellement
     * @return newValue borné ou non selon que les limites sont posées ou pas
     */
    final int checkMinMax(int newValue) {
        // With limits 3 and 9, 1 becomes 3 and 12 becomes 9.
        if (hasMin)
            newValue = Math.max(newValue, minValue);
        if (hasMax)
            newValue = Math.min(newValue, maxValue);
        return newValue;
    }

    /**
     * Clears, by reflection, the input filters of NumberPicker's private mInputText field;
     * failures are only logged and leave the picker as it was.
     */
    private void correctPickerBug(NumberPicker picker)
    {
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = ((EditText) f.get(picker));
            if (inputText != null)
                inputText.setFilters(new InputFilter[0]);
            else
                Debug.error("PickSingleNumber correctPickerBug inputText null");
        } catch (NoSuchFieldException e) {
            Debug.error("PickSingleNumber correctPickerBug NoSuchFieldException");
        } catch (IllegalAccessException e) {
            Debug.error("PickSingleNumber correctPickerBug IllegalAccessException");
        }
    }
}
