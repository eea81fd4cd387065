/*
 * Callback for a calendar node that receives a confirmed command result.
 */
package symeto.planner.central;

public interface AllCalsInterface {

    public void onAllCalsOk(CalActivity from, int code, Object data);

}
