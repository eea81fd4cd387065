/*
 * Edits a ranked calendar day with three pickers: month, week rank and weekday. RankedCounter
 * joins the three picker values into one value through CalendarItem.getRankCalValue and splits an
 * incoming value back into its parts. After each change the title is rebuilt with
 * CalUtil.rankString and checkExisting is run on the combined value. showCounter packs the
 * arguments and opens the command.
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

public class RankedDayCommand extends BaseCountCommand {
	
	private BasicCounter 	monthsCounter,
							weeksCounter,
							daysCounter;

	@Override
	BasicCounterInterface createCounter(int value) {
		setTvTitleHeader(R.string.day);
		
		// The three pickers fill frames 0, 1 and 2. The returned RankedCounter is the object
		// through which the base class reads and sets the combined value.
		monthsCounter = new IncrementableCounter.MonthCounter(this, frame, R.id.picker_frame0, true);
		weeksCounter = new BasicCounter(this, frame, R.id.picker_frame1, getPickerData());
		daysCounter = new IncrementableCounter.WeekDayCounter(this, frame, R.id.picker_frame2, true);
		
		return new RankedCounter();
	}
	
	protected BasicCounterData getPickerData() {
		// Week rank values run from 1 to 5 under the week label; displayedValue shows 5 as the
		// "last" string.
		return new BasicCounterData(1, 5, R.string.week, true);
	}

	@Override
	public String displayedValue(int picker, int value) {
		// For example, 3 shows "3", while 5 shows the last_min_long string.
		return value < 5 ? String.valueOf(value) : ctx.getString(R.string.last_min_long);
	}
	
	@Override
	public void onValueChanged(int picker, int newVal) {
		// Both arguments are ignored. The value is read again from all three pickers, which lets
		// setValueMinMax call this with zeros.
		int curval = getCurValue();
		setTitle(CalUtil.rankString(true, curval));
		checkExisting(curval);
	}

	/**
	 * The caller's bundle is filled in place. "Key new" is set only when editNew is true.
	 */
	public static void showCounter(SelectablesListActivity activity, int requestCode, int value, int hdr, Bundle args, boolean editNew) {
		if (args == null) args = new Bundle();
		args.putInt("Value", value);
		args.putInt("Key title", hdr);
		if (editNew) args.putBoolean("Key new", true);
		activity.showCommandFragment(new RankedDayCommand(), requestCode, args);
	}
	
	private class RankedCounter implements BasicCounterInterface {

		@Override
		public int getCurValue() {
			return CalendarItem.getRankCalValue(
					monthsCounter.getCurValue(), weeksCounter.getCurValue(), daysCounter.getCurValue());
		}

		@Override
		public void setValueMinMax(int value, boolean hasMin, int min, boolean hasMax, int max) {
			// The incoming value is split into month, week rank and weekday. Each picker is then
			// set without limits, so the min and max passed in are ignored.
			int m = CalendarItem.getMonthForRank(value);
			int w = CalendarItem.getWeekRankForRank(value);
			int d = CalendarItem.getDayOfWeekForRank(value);
			
			monthsCounter.setValueMinMax(m, false, 0, false, 0);
			weeksCounter.setValueMinMax(w, false, 0, false, 0);
			daysCounter.setValueMinMax(d, false, 0, false, 0);
			
			// Refreshes the title and the existing check once, after all three pickers hold their
			// new parts.
			onValueChanged(0, 0);
		}
	}
	@Override
	protected int getLayoutId() {
		return R.layout.command_three_pickers;
	}
}
