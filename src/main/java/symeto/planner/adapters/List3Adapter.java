/*
 * Adapts a list of three-text rows, each with an integer indicator code, to a ListView. getView
 * inflates the row layout given at construction when no view is recycled, and fillLine writes the
 * texts through fillOneLine. Unless indicators are ignored, fillLine also gives the first text a
 * leading type icon and typeface derived from the code. fillTotalLine reuses the same text filling
 * on any view with the three text ids and makes the first text bold, without any icon. Icons come
 * from a LineIcons cache sized on the normal text dimension.
 */
package symeto.planner.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.N;

/**
 * Adaptateur pour la liste triple (trois textes et un indicatif par ligne)
 */
public class List3Adapter extends ArrayAdapter<List3Adapter.List3Object> {
    private final Context ctx;
    private final boolean ignoreIndic;
    private final LineIcons lineIndic;
    private final int layoutLine;

    public static class List3Object {
        int indic;
        String text1;
        String text2;
        String text3;

        public List3Object(int indic, String text1, String text2, String text3) {
            this.indic = indic;

            this.text1 = text1;
            this.text2 = text2;
            this.text3 = text3;
        }
    }

    private static TextView fillOneLine(View v, String text1, String text2, String text3) {
        TextView tv1 = v.findViewById(R.id.textView_first);
        TextView tv2 = v.findViewById(R.id.textView_two);
        TextView tv3 = v.findViewById(R.id.textView_third);

        tv1.setText(text1);
        // Middle truncation keeps both the start and end of long first and second texts, while the
        // third uses the layout's own setting.
        tv1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tv2.setText(text2);
        tv2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tv3.setText(text3);

        // Returns the first TextView so callers can style it further.
        return tv1;
    }

    public static void fillTotalLine(View v, String text1, String text2, String text3) {
        final TextView tv1 = fillOneLine(v, text1, text2, text3);

        tv1.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public List3Adapter(final ListView list, int layoutLine, ArrayList<List3Object> items, boolean ignoreIndic) {
        super(list.getContext(), 0, items);
        this.layoutLine = layoutLine;
        ctx = list.getContext();
        this.ignoreIndic = ignoreIndic;
        // Icons are sized from the normal text dimension and cached per icon id, so rows showing
        // the same type share one drawable.
        lineIndic = new LineIcons(R.dimen.normal_text);
        // The invalidation is posted rather than run directly, so it happens after the constructor
        // returns and the caller has had the chance to attach the adapter.
        list.post(new Runnable() {

            @Override
            public void run() {
                list.invalidateViews();

            }
        });
    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        // A recycled row view is reused as it is, and its texts are overwritten by fillLine.
        if (v == null) {
            v = View.inflate(ctx, layoutLine, null);
        }

        List3Object item = getItem(position);
        if (item != null) {
            fillLine(v, item, ignoreIndic);
        }

        return v;
    }

    private void fillLine(View v, List3Object item, boolean ignoreIndic) {

        final TextView tv1 = fillOneLine(v, item.text1, item.text2, item.text3);

        // With indicators enabled, the code is mapped once to an icon resource and once to a
        // typeface.
        if (!ignoreIndic) {
            tv1.setCompoundDrawables(lineIndic.getScaledIcon(N.getTypeIcon(item.indic)), null, null, null);
            tv1.setTypeface(N.getTypefaceForExtCode(item.indic));
        }
    }

}
