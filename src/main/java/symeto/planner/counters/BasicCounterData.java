/*
 * Fixed settings of a counter: full range, title resource, which also serves as its counter id,
 * and whether the wheel wraps.
 */
package symeto.planner.counters;

public class BasicCounterData {

    public final int titleId;

    final int minCounterValue; // minimum counter value when counter not limited
    final int maxCounterValue;
    final boolean overWheel;

    public BasicCounterData(int minCounterValue, int maxCounterValue, int titleId, boolean overWheel) {
        this.minCounterValue = minCounterValue;
        this.maxCounterValue = maxCounterValue;
        this.titleId = titleId;
        this.overWheel = overWheel;
    }

    int getCounterId() { return titleId; }

}
