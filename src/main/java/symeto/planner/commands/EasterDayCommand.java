/*
 * Lets the user pick a day relative to Easter using two pickers, one for the week and one for the
 * weekday, which CalendarItem combines into a single value. createCounter builds both pickers and
 * returns an inner counter, so the base command sees them as one counter. Setting a value splits
 * it into week and day, clamps the week and narrows the allowed days. onValueChanged narrows the
 * days again when the week picker moves, then refreshes the title and checks for an existing item.
 */
package symeto.planner.commands;

import android.os.Bundle;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.CalUtil;
import symeto.planner.counters.BasicCounter;
import symeto.planner.counters.BasicCounterData;
import symeto.planner.counters.BasicCounterInterface;
import symeto.planner.counters.IncrementableCounter;
import symeto.planner.model.CalendarItem;

public class EasterDayCommand extends BaseCountCommand{
	private BasicCounter weeksCounter;
	private BasicCounter daysCounter;
	/**
	 * The bounds come from splitting the combined values 0 and 99, so the two pickers together
	 * span exactly that range.
	 */
	private static final int FIRST_WEEK = CalendarItem.getEasterWeek(0);
	private static final int LAST_WEEK = CalendarItem.getEasterWeek(99);
	private static final int FIRST_WEEK_MIN_DAY = CalendarItem.getEasterDay(0);
	private static final int LAST_WEEK_MAX_DAY = CalendarItem.getEasterDay(99);

	@Override
	BasicCounterInterface createCounter(int initVal) {	
		this.setTvTitleHeader(R.string.day);
		// The week picker takes its range and label from getPickerData; the second frame holds a
		// weekday counter.
		weeksCounter = new BasicCounter(this, frame, R.id.picker_frame1, getPickerData());
		daysCounter = new IncrementableCounter.WeekDayCounter(this, frame, R.id.picker_frame2, false);
		return new EasterDayCounter();
	}

	protected BasicCounterData getPickerData(){
		return new BasicCounterData(FIRST_WEEK, LAST_WEEK, R.string.week, false);
	}
	private class EasterDayCounter implements BasicCounterInterface{

		@Override
		public int getCurValue() {
			// Joins the two picker positions back into one Easter value.
			return CalendarItem.getEasterValue(weeksCounter.getCurValue(), daysCounter.getCurValue());
		}

		@Override
		public void setValueMinMax(int newValue, boolean hasMin, int minValue,
				boolean hasMax, int maxValue) {
			//newValue as figured Easter Day values
			int week = CalendarItem.getEasterWeek(newValue);
			int day = CalendarItem.getEasterDay(newValue);
			// The week is clamped to the full week range before the days are narrowed for that
			// week.
			weeksCounter.setValueMinMax(week, true, FIRST_WEEK, true, LAST_WEEK);	

			// This must follow the week update, because the allowed days depend on which week is
			// selected.
			setWeekDayMinMax(week, day);
			// Refreshes the title and the existing-item check for the value just set.
			onValueChanged(0, 0);
		}		
	}

	private void setWeekDayMinMax(int week, int day){
		// Only the first week raises the lowest day and only the last week lowers the highest day;
		// any other week allows days 1 to 7.
		boolean firstWeek = week == FIRST_WEEK;
		boolean lastWeek = week == LAST_WEEK;
		int minDay = firstWeek ? FIRST_WEEK_MIN_DAY : 1;
		int maxDay = lastWeek ? LAST_WEEK_MAX_DAY : 7;
		daysCounter.setValueMinMax(day, true, minDay, true, maxDay);
	}

	@Override
	public void onValueChanged(int id, int value){
		// Only a change of the week picker re-narrows the day range, keeping the current day as
		// the value.
		if (id == weeksCounter.getCounterId())
			setWeekDayMinMax(value, daysCounter.getCurValue());
		int curValue = getCurValue();
		updateTitle(curValue);
		checkExisting(curValue);
	}

	private void updateTitle(int value){
		setTitle(CalUtil.getEasterString(value));
	}

	@Override
	public String displayedValue(int id, int value){
		// Both pickers are labelled through CalUtil.getEasterWeek, whichever id asks.
		return CalUtil.getEasterWeek(value);
	}
	
	@Override
	protected int getLayoutId() {return R.layout.command_two_pickers;}

	/**
	 * Reuses the caller's bundle when one is given, adding the value, the title and, for new
	 * items, the "Key new" flag.
	 */
	public static void showCounter(SelectablesListActivity act, int commandId, int value, int title, Bundle data, boolean isNew){
		if (data == null)
			data = new Bundle();
		data.putInt("Value", value);
		data.putInt("Key title", title);	
		if (isNew)
			data.putBoolean("Key new", true);
		act.showCommandFragment(new EasterDayCommand(), commandId, data);
	}
}
