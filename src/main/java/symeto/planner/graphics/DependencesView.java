/*
 * Draws a dependency diagram. Each item gets a label box in its own row, vStep high, shifted right
 * by hStep per index. Boxes are coloured for a critical task, an essential item or any other item,
 * and group borders grow to take in their members. Links from DepLinks are drawn as arrows that
 * turn a rounded corner. setNewZooms must run before onDraw, because it sets vStep, hStep,
 * labelsWidth, radius and typedNames. onMeasure sizes the view from those steps, and
 * getDefaultZoom picks one zoom for both axes.
 */
package symeto.planner.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.model.DepLinks;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.TypedName;

public class DependencesView extends GraphView {
    private int labelsWidth;
    private int vStep;
    private int hStep = 0;
    private Paint textPaint = new Paint();
    private Paint rectPaint = new Paint();
    private Paint groupBorderPaint = new Paint();
    private ArrayList<DepLinks.LinkData> linksList = new ArrayList<> ();
    private RectF rectF = new RectF();
    private RectF nameRect = new RectF();
    private Paint linePaint = new Paint();
    private int heightPixels;
    private int extra;
    private float radius;
    private ArrayList<TypedName> typedNames;

    public DependencesView(Context context) {
        super(context);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        heightPixels = dm.heightPixels;
        // The dimension is rounded to the nearest pixel; getDefaultZoom subtracts it from the
        // screen height.
        extra = (int) (res.getDimension(R.dimen.size140)+0.5f);

        textPaint.setColor(Color.BLACK);
        groupBorderPaint.setStyle(Paint.Style.STROKE);

        // With no items, linksList stays empty, so drawLinks draws nothing.
        if (nbItems > 0) {
            DepLinks depLinks = new DepLinks();
            linksList = depLinks.getLinkDatas(items);
        }
    }

    public void setNewZooms(float newXZoom, float newYZoom) {
        vStep = getVstep(newYZoom);

        if (nbItems > 0) {
            labelsWidth = getLabelsWidth(newXZoom);
            // The items share the width left after the labels, and a column is never narrower than
            // a row; for example, width 1080, labels 480 and 10 items give 60, which rises to 72
            // if vStep is 72.
            hStep = (widthPixels - labelsWidth) / nbItems;

            if (hStep < vStep) {
                hStep = vStep;
            }
            // vStep/4 is integer division; the radius is capped at half a column so the corner arc
            // fits. For vStep 72 it is 18.
            radius = vStep / 4;

            if (radius > 0.5f * hStep) {
                radius = 0.5f * hStep;
            }
            final float smallestZoom = Math.min(newXZoom, newYZoom);
            textPaint.setTextSize(getSmallTextSize(smallestZoom));
            groupBorderPaint.setStrokeWidth(2*widthUnity);
            linePaint.setStrokeWidth(widthUnity);
            linePaint.setStyle(Paint.Style.STROKE);
            // Names are fitted to 94% of the label width, because onDraw starts the text 3% in
            // from the left.
            typedNames = TypedName.getTypedNames(items, 0.94f * labelsWidth, textPaint);
        }
        super.setNewZooms(newXZoom, newYZoom);
    }

    private int getVstep(float newYZoom) {
        // 24 width units per row, scaled by zoom and rounded; for example, widthUnity 3 at zoom 1
        // gives 72.
        return (int) (24 * widthUnity * newYZoom + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < nbItems; i++) {
            Item item = items.get(i);
            TypedName t = typedNames.get(i);
            textPaint.setTypeface(t.getTypeface());

            // A critical task is checked first, then an essential item; everything else is blue.
            // The border colour is used only for groups.
            if (item.isTache() && t.isCritical()) {
                groupBorderPaint.setColor(Color.RED);
                rectPaint.setColor (Color.rgb(0xff, 0x96, 0x96));
            }
            else if (item.isEssential()) {
                groupBorderPaint.setColor(Color.GREEN);
                rectPaint.setColor (Color.rgb (0x31, 0xff, 0x6b));
            } else {
                groupBorderPaint.setColor(Color.BLUE);
                rectPaint.setColor(Color.rgb(0x50, 0x96, 0xff));
            }
            setNameRect(i);
            canvas.drawRect(nameRect, rectPaint);
            canvas.drawText (t.getName(), nameRect.left + 0.03f * labelsWidth, nameRect.bottom - 0.075f * vStep, textPaint);

            if (item.isGroupe()) {
                Groupe group = (Groupe) item;
                // The border grows by one row and one column per group member.
                setGroupBorderNameRect(i, group.getGroupMembers().size());
                canvas.drawRect(nameRect, groupBorderPaint);
            }
        }
        drawLinks(canvas);
    }

    private void drawLinks(Canvas canvas) {
        // vStep/20 is integer division; shortLen sets the size of the arrowhead arms.
        final float shortLen = vStep / 20;
        final float labelSlop = 0.75f;
        final float slopWidth = Math.min(hStep - radius, labelsWidth);

        for (DepLinks.LinkData linkData : linksList) {
            // A link back to an earlier item leaves the left edge and rises to stepsCount rows
            // below the target's bottom; a forward link leaves the right edge and ends at the
            // target's top.
            final boolean goLeft = (linkData.startIndex > linkData.endIndex);

            setNameRect(linkData.startIndex);
            float startX = goLeft ? nameRect.left : nameRect.right;
            // startRatio lifts the start point up to 75% of a row above the label's bottom.
            final float startY = nameRect.bottom - linkData.startRatio * vStep * labelSlop;

            setNameRect(linkData.endIndex);
            // endRatio 1 ends the link at the label's edge, and endRatio 0 moves it inward by
            // slopWidth.
            float slop = (1 - linkData.endRatio) * slopWidth;
            final float endX = goLeft ? nameRect.left + slop : nameRect.right - slop;
            final float endY = goLeft ? nameRect.bottom + linkData.stepsCount * vStep : nameRect.top;

            path.reset();
            path.moveTo(startX, startY);

            // The path runs along the row to a quarter arc, then vertically to the end, then draws
            // two arms 3·shortLen back along the line; the moveTo keeps the arms apart.
            if (goLeft) {
                rectF.set(endX, startY - 2 * radius, endX + 2 * radius, startY);
                path.arcTo(rectF, 90, 90);
                path.lineTo(endX, endY);
                path.lineTo(endX - shortLen, endY + 3 * shortLen);
                path.moveTo(endX + shortLen, endY + 3 * shortLen);
                path.lineTo(endX, endY);
            } else {
                rectF.set(endX - 2 * radius, startY, endX, startY + 2 * radius);
                path.arcTo(rectF, 270, 90);
                path.lineTo(endX, endY);
                path.lineTo(endX - shortLen, endY - 3 * shortLen);
                path.moveTo(endX + shortLen, endY - 3 * shortLen);
                path.lineTo(endX, endY);
            }
            final int linkColor = getLinkColor(linkData.linkType);

            linePaint.setColor(linkColor);
            canvas.drawPath(path, linePaint);
        }
    }

    /**
     * Type 2 is violet, type 0 is red, and any other type is black.
     */
    private int getLinkColor(int linkType) {
        if (linkType == 2) {
           return Color.rgb(0x7f, 0, 0xff);
        }
        else if (linkType == 0) {
            return Color.RED;
        }
        return Color.BLACK;
    }

    private void setNameRect(int i) {
        // Row i spans i·vStep to (i+1)·vStep, and the box is inset by vStep/8 at top and bottom;
        // for example, vStep 72, hStep 72 and i 2 give y 153..207, with left at 180.
        final int bottom = (i + 1) * vStep;
        final int space = hStep / 2;

        float left = i * hStep + space;
        float right = left + labelsWidth;
        nameRect.set(left, bottom - vStep + vStep / 8,
                     right, bottom - vStep / 8);
    }

    private void setGroupBorderNameRect(int i, int membersNb) {
        final int bottom = (i + 1) * vStep;
        final int space = hStep / 2;

        float left = i * hStep + space;
        float right = left + labelsWidth + membersNb * hStep;
        nameRect.set(left, bottom - vStep + vStep / 8,
                     right, bottom - vStep / 8 + membersNb * vStep);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the labels plus one column per item; height is one row more than the item
        // count.
        setMeasuredDimension(labelsWidth + nbItems * hStep, (nbItems+1) * vStep);
    }

    protected float getDefaultZoom() {
        if (nbItems == 0) {
            return 1f;
        }
        float hZoom;
        float vZoom;
        // At zoom 1 every row is getVstep(1) high. hZoom fits the rows plus the labels into the
        // width, vZoom fits the rows into the height minus extra, and the smaller wins; for
        // example, 10 rows of 72, labels of 360, width 1080, height 2000 and extra 420 give 1 and
        // about 2.19, so the result is 1.
        final float hPixels = nbItems * getVstep(1f);
        hZoom = widthPixels / (hPixels + getLabelsWidth(1f));
        vZoom = (heightPixels - extra) / hPixels;

        Debug.trace ("DependancesView getDefaultZoom nbItems %d hZoom %d vZoom %d", nbItems, (int) (hZoom * 100), (int) (vZoom * 100));
        return Math.min(hZoom, vZoom);
    }

    @Override
    protected PointF getDefaultZooms() {
        float newZoom = getDefaultZoom();
        return new PointF(newZoom, newZoom);
    }
}
