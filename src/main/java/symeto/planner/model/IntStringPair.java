/*
 * Holds an int and a String, both public, final and set once.
 */
package symeto.planner.model;

public class IntStringPair {
	
	final public int one;
	final public String two;
	public IntStringPair(int one,String two){
		this.one=one;
		this.two=two;
	}
}
