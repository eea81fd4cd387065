/*
 * Dialog of eight checkboxes whose states are packed into one int of PDF option flags, restored on
 * rotation and returned as the result.
 */
package symeto.planner.dialogs;

import android.os.Bundle;
import android.widget.CheckBox;

import symeto.planner.R;
import symeto.planner.pdfv3.PdfMngr;

public class PdfSelector extends BaseFragment {
    /**
     * Parallel to pdfFlags: boxIds[i] controls the bit pdfFlags[i].
     */
    private final Integer[] boxIds = {
            R.id.checkBox_dates,
            R.id.checkBox_margins,
            R.id.checkBox_gantt,
            R.id.checkBox_dependences,
            R.id.checkBox_respon,
            R.id.checkBox_workloads,
            R.id.checkBox_items_detail,
            R.id.checkbox_project_detail,
    };
    /**
     * Powers of two, so each checkbox owns a distinct bit.
     */
    private final Integer[] pdfFlags = {
            1,
            2,
            4,
            8,
            16,
            32,
            64,
            128
    };
    private CheckBox[] checks;

    @Override
    protected Object getData() {
        return getSelection();
    }

    @Override
    protected void exec(Bundle savedInstanceState, Bundle args) {
        checks = new CheckBox[pdfFlags.length];
        for (int i = 0; i < checks.length; i++) {
            checks[i] = frame.findViewById(boxIds[i]);
        }
        // A saved "Sel" takes priority over the initial "Int data" argument, which keeps user
        // edits across recreation.
        int selection = savedInstanceState == null ? getIntArg("Int data", 0) : savedInstanceState.getInt("Sel");
        // Only sets checks. Boxes whose flag is clear keep the layout's default state.
        for (int i = 0; i < pdfFlags.length; i++) {
            if (PdfMngr.isFlagSetted(selection, pdfFlags[i]))
                checks[i].setChecked(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on checks having been filled in exec.
        outState.putInt("Sel", getSelection());
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts from 0 and adds the flag of each checked box through PdfMngr.setFlag. For example,
     * with only dates and gantt checked, flags 1 and 4 are set.
     */
    private int getSelection() {
        int res = 0;
        for (int i = 0; i < pdfFlags.length; i++) {
            if (checks[i].isChecked()) res = PdfMngr.setFlag(res, pdfFlags[i]);
        }
        return res;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pdf_selector;
    }

}
