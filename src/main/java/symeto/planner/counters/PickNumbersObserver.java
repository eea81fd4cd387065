/*
 * Per counter id: value changes, wraps past an end, and entry text.
 */
package symeto.planner.counters;

public interface PickNumbersObserver {
    void onValueChanged(int counterId, int value);
    void onWrapWheel(int counterId, boolean isOverMax);
    String displayedValue(int counterId, int value);
}
