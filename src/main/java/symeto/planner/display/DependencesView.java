/*
 * Draws a dependency chart: one row per item, with each item's name box shifted one column right
 * per row, and arrows between boxes for each link computed by DepLinks. Zoom changes go through
 * setNewZooms, which must run before drawing or measuring, because it derives vStep, hStep,
 * labelsWidth, radius, paint sizes and the fitted names used by onDraw, drawLinks and onMeasure.
 * getDefaultZoom picks a single zoom so all rows fit the screen.
 */
package symeto.planner.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.model.DepLinks;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.TypedName;

public class DependencesView extends GraphView {
    private final int heightPixels;
    /**
     * Screen height reserved for other UI, subtracted when fitting rows vertically.
     */
    private final int extra;
    private int labelsWidth;
    private int vStep;
    private int hStep = 0;
    private ArrayList<TypedName> typedNames;
    private final Paint textPaint = new Paint();
    private final Paint rectPaint = new Paint();
    private final Paint groupBorderPaint = new Paint();
    /**
     * Stays empty when there are no items.
     */
    private ArrayList<DepLinks.LinkData> linksList = new ArrayList<>();
    private final RectF rectF = new RectF();
    private final RectF nameRect = new RectF();
    private float radius;
    private final Paint linePaint = new Paint();

    public DependencesView(Context context) {
        super(context);
        Resources resources = context.getResources();
        heightPixels = resources.getDisplayMetrics().heightPixels;
        extra = (int) (resources.getDimension(R.dimen.size140) + 0.5f);
        textPaint.setColor(Color.BLACK);
        groupBorderPaint.setStyle(Paint.Style.STROKE);
        if (nbItems > 0)
            linksList = new DepLinks().getLinkDatas(items);
    }

    @Override
    public void setNewZooms(float hZoom, float vZoom) {
        // Example: with widthPixels 1080, labelsWidth 280 and 10 items, hStep is (1080-280)/10 =
        // 80, raised to vStep if vStep is larger, so columns are never narrower than rows are
        // tall.
        vStep = getVstep(vZoom);
        if (nbItems > 0) {
            labelsWidth = getLabelsWidth(hZoom);
            hStep = (widthPixels - labelsWidth) / nbItems;
            if (hStep < vStep) hStep = vStep;
            radius = vStep / 4.f;
            // Caps the arc radius at half a column so link curves stay inside their column.
            if (radius > hStep * 0.5f) radius = hStep * 0.5f;
            float minZoom = Math.min(hZoom, vZoom);
            textPaint.setTextSize(getSmallTextSize(minZoom));
            groupBorderPaint.setStrokeWidth(2f * widthUnity);
            linePaint.setStrokeWidth(widthUnity);
            linePaint.setStyle(Paint.Style.STROKE);
            // Names are fitted to 94% of the label width, leaving room for the 3% left inset used
            // when drawing.
            typedNames = TypedName.getTypedNames(items, 0.94f * labelsWidth, textPaint);
        }
        super.setNewZooms(hZoom, vZoom);
    }

    private int getVstep(float vZoom) {
        // Example: widthUnity 2 and vZoom 1.5 give 72 + 0.5, truncated to 72 pixels per row.
        return (int) (24 * widthUnity * vZoom + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < nbItems; i++) {
            Item item = items.get(i);
            TypedName typedName = typedNames.get(i);
            textPaint.setTypeface(typedName.getTypeface());
            // Red marks critical tasks, green marks essential items, and blue marks all others.
            // The first matching case wins.
            if (item.isTache() && typedName.isCritical()) {
                groupBorderPaint.setColor(Color.RED);
                rectPaint.setColor(Color.rgb(255, 150, 150));
            } else if (item.isEssential()) {
                groupBorderPaint.setColor(Color.GREEN);
                rectPaint.setColor(Color.rgb(49, 255, 107));
            } else {
                groupBorderPaint.setColor(Color.BLUE);
                rectPaint.setColor(Color.rgb(80, 150, 255));
            }
            setNameRect(i);
            canvas.drawRect(nameRect, rectPaint);
            canvas.drawText(typedName.getName(), nameRect.left + 0.03f * labelsWidth, nameRect.bottom - vStep * 0.075f, textPaint);
            if (item.isGroupe()) {
                // Enlarges the rectangle over the following member rows and columns, so the border
                // encloses the group's members.
                setGroupBorderNameRect(i, ((Groupe)item).getGroupMembers().size());
                canvas.drawRect(nameRect, groupBorderPaint);
            }
        }
        drawLinks(canvas);
    }

    private void drawLinks(Canvas canvas) {
        float lineVstep = vStep / 20f;
        // Keeps the horizontal approach to a target within both the column (minus the arc) and the
        // label width.
        float lineHstep = Math.min(hStep - radius, labelsWidth);
        for (DepLinks.LinkData linkData : linksList) {
            // links going back to an earlier item are drawn on the left side
            boolean flecheAgauche = linkData.startIndex > linkData.endIndex;
            setNameRect(linkData.startIndex);
            // Backward links leave from the left edge and forward links from the right. startRatio
            // raises the start point within the box by up to 75% of a row.
            float x0 = flecheAgauche ? nameRect.left : nameRect.right,
                    y0 = nameRect.bottom - vStep * linkData.startRatio * 0.75f;
            setNameRect(linkData.endIndex);
            float xf = (flecheAgauche ?
                    nameRect.left + lineHstep * (1f - linkData.endRatio) :
                    nameRect.right - lineHstep * (1f - linkData.endRatio));
            // Forward arrows end on the target's top edge. Backward arrows end stepsCount rows
            // below the target's bottom, since the target lies above.
            float yf = flecheAgauche ?
                    nameRect.bottom + linkData.stepsCount * vStep :
                    nameRect.top;
            path.reset();
            path.moveTo(x0, y0);
            if (flecheAgauche) {
                // The arc goes from its bottom point (90°) to its leftmost point (180°), turning
                // the horizontal run upward. The arrowhead strokes point down from yf, so the
                // arrow points up.
                rectF.set(xf, y0 - radius * 2, xf + radius * 2, y0);
                path.arcTo(rectF, 90, 90);
                path.lineTo(xf, yf);
                path.lineTo(xf - lineVstep, yf + lineVstep * 3);
                path.moveTo(xf + lineVstep, yf + lineVstep * 3);
                path.lineTo(xf, yf);
            } else {
                // The arc goes from its top point (270°) to its rightmost point, turning the run
                // downward. The arrowhead opens upward from yf, so the arrow points down.
                rectF.set(xf - radius * 2, y0, xf, y0 + radius * 2);
                path.arcTo(rectF, 270, 90);
                path.lineTo(xf, yf);
                path.lineTo(xf - lineVstep, yf - lineVstep * 3);
                path.moveTo(xf + lineVstep, yf - lineVstep * 3);
                path.lineTo(xf, yf);
            }
            int linkColor = getLinkColor(linkData.linkType);
            linePaint.setColor(linkColor);
            canvas.drawPath(path, linePaint);
        }
    }

    private int getLinkColor(int linkType) {
        if (linkType == 2) return Color.rgb(127, 0, 255);
        if (linkType == 0) return Color.RED;
        return Color.BLACK;
    }

    /**
     * Example: vStep 24, hStep 30, labelsWidth 100 and i 2 give x = 60 + 15 = 75, top = 72 + 3 −
     * 24 = 51 and bottom = 72 − 3 = 69, so a box spans (75,51)–(175,69) with vStep/8 margins.
     */
    private void setNameRect(int i) {
        int y = (i + 1) * vStep;
        float x = i * hStep + hStep / 2;
        float right = x + labelsWidth;
        y += vStep / 8 - vStep;
        int bottom = (i + 1) * vStep - vStep / 8;
        nameRect.set(x, y, right, bottom);
    }

    private void setGroupBorderNameRect(int i, int nbMembers) {
        int y = (i + 1) * vStep;
        float x = i * hStep + hStep / 2;
        float right = x + labelsWidth + hStep*nbMembers;
        y += vStep / 8 - vStep;
        int bottom = (i + 1) * vStep - vStep / 8 + nbMembers*vStep;
        nameRect.set(x, y, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width covers the last box's label plus one column per item. Height adds one spare row.
        setMeasuredDimension(labelsWidth + hStep * nbItems, vStep * (nbItems + 1));
    }

    protected float getDefaultZoom() {
        if (nbItems == 0) return 1f;
        // vStep at zoom 1 also estimates column width, because hStep is never below vStep.
        int verticalPixels = nbItems * getVstep(1f);
        float hZoom1 = (float) widthPixels / (getLabelsWidth(1f) + verticalPixels);
        float vZoom1 = (float) (heightPixels - extra) / verticalPixels;
        Debug.trace("DependancesView getDefaultZoom nbItems %d hZoom %d vZoom %d", nbItems, (int) (hZoom1 * 100), (int) (vZoom1 * 100));
        // Example: 10 items at 48 pixels give 480. With width 1080 and labels 240, hZoom is
        // 1080/720 = 1.5. With height 2000 and extra 400, vZoom is 1600/480 ≈ 3.33. The smaller
        // value, 1.5, is returned.
        return Math.min(hZoom1, vZoom1);
    }

    @Override
    protected PointF getDefaultZooms() {
        float defaultZoom = getDefaultZoom();
        return new PointF(defaultZoom, defaultZoom);
    }

}
