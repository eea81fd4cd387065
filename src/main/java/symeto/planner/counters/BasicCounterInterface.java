/*
 * Reads a counter's value or sets it with optional limits.
 */
package symeto.planner.counters;

public interface BasicCounterInterface {
	int getCurValue();
	void setValueMinMax(int newValue, boolean pLimitInf, int pInf, boolean pLimitSup, int pSup);
}
