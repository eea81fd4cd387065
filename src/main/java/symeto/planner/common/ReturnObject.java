/*
 * Immutable outcome of a project file operation: fatal flag, message resource id (0 for none) and
 * extra text.
 */
package symeto.planner.common;

public class ReturnObject
{
  public final int msgId;
  public final String extraMsg;
  public final boolean isFatal;
  public ReturnObject(boolean isFatal, int msgId, String msg)
  {
   this.isFatal = isFatal;
   this.msgId = msgId;
   this.extraMsg = msg;
  }
}
