/*
 * Confirmation box with a title, a message and an optional icon. showConfirm puts the message and
 * title in the arguments and opens the box through the activity. The box carries no data, and an
 * OK is always reported as an OK.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;

/**
* Box for confirm order
*/
public class ConfirmCommand extends BaseCommand
{
    @Override
    protected void processCreateView(Bundle savedInstanceState, Bundle pars)
    {
        int titleId = getIntArg("Key title",0);
        // A title of 0 keeps the header text from the layout.
        if(titleId > 0)
           ((TextView)frame.findViewById(R.id.textView_hdr)).setText(titleId);

        String msg = getStringArg("Msg","");
        ((TextView)frame.findViewById(R.id.textView_text)).setText(msg);

        int icon = getIntArg("Key icon", 0);
        if(icon > 0)
            ((ImageView)frame.findViewById(R.id.imageView_line_icon)).setImageResource(icon);
        // The presence of "Key single", whatever its value, hides Cancel and leaves only OK.
        if(argsContainsKey("Key single"))
           maskCancel();
    }

    /*
    * Composantes du message
    */
    public static void showConfirm(SelectablesListActivity root, int code, int title, String msg)
    {
        Bundle pars = new Bundle();
        pars.putString("Msg", msg);
        pars.putInt("Key title", title);
        ConfirmCommand cmd = new ConfirmCommand();
        root.showCommandFragment(cmd, code, pars);
    }

    @Override
    protected Object getCurData()
    {
        return null;
    }

    @Override
    protected boolean cancelOnOk(Object cur)
    {
        // OK is never turned into a cancel, whatever the arguments hold.
        return false;
    }

    protected int getLayoutId()
    {
        return R.layout.command_confirm;
    }
}
