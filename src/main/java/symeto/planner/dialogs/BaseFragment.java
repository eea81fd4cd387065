/*
 * Base dialog that reads a "Code" int and a "Msg" string from its arguments and builds an
 * AlertDialog showing the message in a resized font, with an OK button. If a subclass supplies a
 * layout, it is inflated into frame before the subclass hook exec runs, so exec can look up views
 * there. OK reports the code and the subclass's getData() to the hosting RootActivity, and cancel
 * reports the code alone.
 */
package symeto.planner.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import symeto.planner.R;
import symeto.planner.root.RootActivity;

public abstract class BaseFragment extends DialogFragment {
    /**
     * Caller-chosen identifier echoed back to RootActivity, so the activity can tell which dialog
     * answered.
     */
    protected int code;
    protected Context ctx;
    protected String msg;
    protected View frame;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ctx must be set before any span() call below, because span reads resources through it.
        ctx = getActivity();
        Bundle args = getArguments();
        code = getIntArg("Code", 0);
        // Falls back to "?" when there are no arguments or no "Msg" entry.
        msg = getStringArg("Msg", "?");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getTitle(args);
        if (title != null)
            builder.setMessage(span(title));
        if (hasPositiveButton())
            builder.setPositiveButton(span("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int idx) {
                    onPositiveOk();
                }
            });

        // A layout id of 0 means no custom view, and frame then stays null.
        if (getLayoutId() > 0 && getActivity() != null) {
            frame = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
            builder.setView(frame);
        }

        Dialog res = builder.create();
        // Runs after the view is inflated and the dialog is created, so subclasses can query and
        // fill frame.
        exec(savedInstanceState, args);
        return res;
    }

    private String getTitle(Bundle args) {
        return msg;
    }

    /**
     * Returns dflt when the fragment was given no arguments, as well as when the key is absent.
     */
    int getIntArg(String key, int dflt) {
        Bundle args = getArguments();
        int res = dflt;
        if (args != null) {
            res = args.getInt(key, dflt);
        }
        return res;
    }

    String getStringArg(String key, String dflt) {
        Bundle args = getArguments();
        String res = dflt;
        if (args != null) {
            res = args.getString(key, dflt);
        }
        return res;
    }

    abstract protected void exec(Bundle savedInstanceState, Bundle args);

    protected abstract int getLayoutId();

    private boolean hasPositiveButton() {
        return true;
    }


    /**
     * Applies one absolute text size, taken from the edit_text dimension, over the whole text, so
     * the message and the OK label match the app's input fields.
     */
    private SpannableString span(CharSequence txt) {
        if (txt == null) return null;
        int sz = (int) ctx.getResources().getDimension(R.dimen.edit_text);
        SpannableString spannableString = new SpannableString(txt);
        spannableString.setSpan(new AbsoluteSizeSpan(sz), 0, spannableString.length(), 0);
        return spannableString;
    }

    private void onPositiveOk() {
        getRoot().onDialogOk(code, getData());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getRoot().onDialogsCanceled(code);
    }

    /**
     * The cast requires every host activity to be a RootActivity.
     */
    protected RootActivity getRoot() {
        return (RootActivity) getActivity();
    }

    protected abstract Object getData();
}
