/*
 * Shows the lines of a CsvContainer given under "Key map" in a list, with the file name in the
 * header.
 */
package symeto.planner.commands;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import symeto.planner.R;

public class CsvCommand extends BaseCommand
{
    @Override
    protected void processCreateView(Bundle savedInstanceState, Bundle pars)
    {
        // Initialiser les view
        CsvContainer csv = null;
        if(pars != null)
            csv = pars.getParcelable("Key map");
        TextView header =  frame.findViewById(R.id.textView_header);
        // Without a container the header shows a program error; a container whose file could not
        // be read shows its name over an empty list.
        if(csv != null)
        {
            header.setText(ctx.getString(R.string.display_result_file, csv.csvFileName));
            if(csv.csvLines != null)
            {
                ListView list = frame.findViewById(R.id.listView1);
                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ctx, R.layout.control_textview, csv.csvLines);
                list.setAdapter(listAdapter);
            }
        }
        else
        {
            header.setText(R.string.program_error);
        }
    }


    @Override
    protected Object getCurData() {
        // Nothing is returned to the activity, so OK and cancel carry no value.
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.display_list_panel;
    }
}
