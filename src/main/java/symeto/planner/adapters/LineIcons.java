/*
 * Builds list labels that carry a small drawable icon, sized from a text-size dimension chosen at
 * construction. Drawables are scaled to that size and cached by resource id for use as compound
 * drawables. Names are assembled as an optional prefix, a non-breaking space and the checked name,
 * and the space is then replaced by an image span. Empty or missing names are shown as a fixed
 * placeholder.
 */
package symeto.planner.adapters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import symeto.planner.common.N;
import symeto.planner.common.Shared;
import symeto.planner.model.BaseItem;
import symeto.planner.model.Item;
import symeto.planner.root.Global;

public class LineIcons {
    private final Resources res;
    private final SparseArray<Drawable> icons;
    private final int iconSize;

    public LineIcons(int textSizeId) {

        res = Global.getResources();
        // Icons are 1.2 times the text size, so a 20-pixel text dimension gives 24-pixel icons.
        iconSize = (int) (res.getDimension(textSizeId) * 1.2f);
        icons = new SparseArray<>();

    }
    @SuppressWarnings("deprecation")
    private Drawable getScaledDrawable(int resId) {
        Drawable icon = res.getDrawable(resId);
        // The left edge starts at a fifth of the size, so with iconSize 24 the bounds are (4, 0,
        // 24, 24).
        icon.setBounds(iconSize / 5, 0, iconSize, iconSize);
        return icon;
    }

    /**
     * The cache hands out the same Drawable instance for a given id, so every view showing that
     * icon shares its bounds and state.
     */
    public Drawable getScaledIcon(int resId) {
        Drawable icon = icons.get(resId);
        if ( icon == null ) {
            icon = getScaledDrawable(resId);
            icons.append(resId, icon);
        }
        return icon;
    }


    public CharSequence getIconedToppedName(String top, String nom, boolean isTop, int iconId, boolean unbreakable) {
        if ( top == null ) top = "";
        if ( isTop) top += getTop();
        // The non-breaking space sits at index top.length(), which is exactly where the image span
        // is placed below.
        String sNom = top + "\u00A0" + getCheckedName(nom);
        if ( unbreakable ) sNom = Shared.setInsecable(sNom);
        // An icon id of 0 means no icon, and the plain string is returned without spans.
        if ( iconId == 0 ) return sNom;
        SpannableString info = new SpannableString(sNom);

        int  start = top.length();
        int end = start + 1;
        // Spanned labels get a fresh drawable instead of the cached one, so the span does not
        // share state with compound drawables.
        Drawable icon = getScaledDrawable(iconId);
        ImageSpan span = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE);
        info.setSpan(span, start, end, 0);

        return info;
    }

    public CharSequence getIconedLimitedName (Item item, int size) {
        String sNom = Shared.ellipsize(getCheckedName(item), size - 2);
        return getIconedToppedName (null, sNom, false, N.getTypeIcon(item.getExtType()), false);
    }

    private static String getCheckedName(String nom) {
        // A null or empty name becomes "? ? ?".
        return Shared.isNullOrEmpty(nom) ? "? ? ?" : nom;
    }

    public static String getCheckedName (BaseItem item) {
        return getCheckedName(item.getNom());
    }

    private static String getTop() {
        return "\u00A0\u00BB\u00A0";
    }

}
