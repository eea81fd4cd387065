/*
 * Turns a list of Items into display names, each paired with a typeface style code and a critical
 * flag, and optionally shortened to fit a column width. Both public builders feed the private
 * getTypedNames, which picks each item's style and name source. When the width is positive, it
 * ellipsizes the name against a copy of the given Paint set to that item's typeface. The stored
 * code is turned back into a Typeface by getTypeface, so measuring and drawing use the same style.
 */
package symeto.planner.model;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

import symeto.planner.common.Shared;

public class TypedName {

    private static Typeface getTypeface(int typefaceCode) {
        return Typeface.defaultFromStyle(typefaceCode);
    }


    /**
     * Gantt style: tasks are upright and other items italic, and an essential item adds bold on
     * top of that.
     */
    private static int getExtTypefaceCode(Item item) {
        if (item.isEssential()) {
            return item.isTache() ? Typeface.BOLD : Typeface.BOLD_ITALIC;
        } else {
            return item.isTache() ? Typeface.NORMAL : Typeface.ITALIC;
        }
    }

    private static int getTypefaceCode(Item item) {
        return item.isTache() ? Typeface.NORMAL : Typeface.ITALIC;
    }

    /**
     * The Gantt variant uses topped names and the essential-aware style, while getTypedNames below
     * keeps getNom with only upright or italic.
     */
    public static ArrayList<TypedName> getGanttNames(final ArrayList<Item> items, final float effColumnWidth, final Paint masterPaint) {
        return getTypedNames(true, true, items, effColumnWidth, masterPaint);
    }

    public static ArrayList<TypedName> getTypedNames(final ArrayList<Item> items, final float effColumnWidth, final Paint masterPaint) {
        return getTypedNames(false, false, items, effColumnWidth, masterPaint);
    }

    private static ArrayList<TypedName> getTypedNames(final boolean extTypeCode, final boolean topped,
                                                      final ArrayList<Item> items, final float effColumnWidth,
                                                      final Paint masterPaint) {
        ArrayList<TypedName> names = new ArrayList<>();
        Paint columnPaint = null;
        // A zero or negative width skips truncation. Working on a copy leaves masterPaint's own
        // typeface unchanged while each item's style is set for measuring.
        if (effColumnWidth > 0) {
            columnPaint = new Paint(masterPaint);
        }
        for (Item item : items) {
            String name;
            int typefaceCode = extTypeCode ? getExtTypefaceCode(item) : getTypefaceCode(item);
            name = topped ? ItemUtil.getToppedName(item) : item.getNom();
            if (effColumnWidth > 0) {
                columnPaint.setTypeface(getTypeface(typefaceCode));
                name = Shared.ellipsizeTooLong(name, effColumnWidth, columnPaint);
            }
            // Only task items can be flagged critical, whatever isCritical reports for other
            // items.
            boolean critical = item.isTache() && item.isCritical();
            names.add(new TypedName(name, critical, typefaceCode));
        }
        return names;
    }


    private final boolean isCritical;
    private final int fontCode;
    public final String ganttName;

    private TypedName(final String ganttName, final boolean isCritical, final int fontCode) {
        this.ganttName = ganttName;
        this.isCritical = isCritical;
        this.fontCode = fontCode;
    }

    public String getName() {
        return ganttName;
    }

    public boolean isCritical() {
        return isCritical;
    }

    public int getTypefaceCode() { return fontCode; }

    public Typeface getTypeface() {
        return getTypeface(fontCode);
    }
}
