/*
 * Callback that receives a PdfMngr run's result, completion state, command code and selection.
 */
package symeto.planner.pdfv3;

public interface PdfMngrInterface {
    void onTaskDone(boolean isOk, boolean completeDocument, int commandCode, int selection);
}
