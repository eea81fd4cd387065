/*
 * Draws a Gantt chart turned on its side onto PDF pages: items are columns laid out leftward from
 * graphRight, time runs down the page from topItems, and the top labelsWidth band holds item
 * labels written vertically. The constructor fixes the column layout, startGraph sets the time
 * scale for one chart, and newPage draws each page frame and resets graphLeft, which gray bands
 * and horizontal and oblique link pieces then use. drawLinks replays every scaled link path on
 * each page, and each piece is drawn only where it falls on that page, cut at the page edges when
 * it crosses pages. startGraph must run before fillLinkPaths, newPage or any drawing method.
 */
package symeto.planner.pdflib;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import symeto.planner.model.GanttLinks2;

public abstract class PdfGanttBase extends PdfBase {
    /**
     * graphWidth is a whole number of hStep columns, so each page holds exactly itemsByPage
     * columns.
     */
    private final float labelsWidth, headerWidth, hStep, diamondDY, arrowSize, labelOffset, topGrid, graphRight, graphWidth;
    private final int itemsByPage;
    /**
     * Left edge of the current page's graph; newPage moves it when a page holds fewer columns.
     */
    private float graphLeft;

    private final Paint blackThinStroke;
    private String pageTitle;
    private int nbTimeUnits;
    /**
     * Set by startGraph: widthByTimeUnit is the height of one time unit, and topItems and
     * bottomItems bound where time marks and links are drawn.
     */
    private float widthByTimeUnit, topItems, bottomItems;

    private ArrayList<PointF[]> linkPaths;

    protected static int computeNbPages(int nbItems, float gWidth, float hStep) {
        // Ceiling division with at least one page: gWidth 500 and hStep 20 give 25 items per page,
        // so 60 items need (60 + 24) / 25 = 3 pages, and 0 items still give 1.
        int iByPage = (int)(gWidth/hStep);
        return Math.max(((nbItems + iByPage-1)/iByPage), 1);
    }

    public PdfGanttBase(UserDocument doc, float labelsWidth, float headerWidth, float hStep, float diamondDY) {
        super(doc);
        // labelsWidth denotes the top part of the page on which item labels are written vertically
        // headerWidth is the right part of the page, outside the graph
        this.labelsWidth = labelsWidth;
        this.headerWidth = headerWidth;
        this.hStep = hStep;
        this.diamondDY = diamondDY;
        arrowSize = hStep/3;
        labelOffset = labelsWidth * 0.03f;
        topGrid = dataRect.top + labelsWidth;
        graphRight = dataRect.right - headerWidth;
        // Columns fit the width left after the header, rounded down: width 530, header 30 and
        // hStep 20 give 25 columns and a 500-wide graph.
        itemsByPage = (int)((dataRect.width()-headerWidth)/hStep);
        graphWidth = itemsByPage * hStep;
        graphLeft = graphRight - graphWidth;

        blackThinStroke = PdfUtil.getBlackStrokePainter(1);
    }

    protected int getItemsByPage() {
        return itemsByPage;
    }

    protected int getPagesCount(int nbItems) {
        return computeNbPages(nbItems, graphWidth, hStep);
    }

    protected void startGraph(String pageTitle, int nbTimeUnits, float writeDw) {
        this.pageTitle = pageTitle;
        this.nbTimeUnits = nbTimeUnits;
        // The height below the label band is shared equally among the time units: height 800,
        // labelsWidth 100 and 35 units give 20 per unit, and writeDw 2 then puts topItems 40 below
        // topGrid.
        widthByTimeUnit = (dataRect.height()-labelsWidth)/nbTimeUnits;
        float writeHt = writeDw * widthByTimeUnit;
        topItems = topGrid + writeHt;
        bottomItems = dataRect.bottom;
    }

    protected void fillLinkPaths(ArrayList<PointF[]> pointsList) {
        // Uses topItems and widthByTimeUnit, so it must follow startGraph for the same chart.
        linkPaths = GanttLinks2.getScaledPaths(pointsList, topItems, widthByTimeUnit,1);
    }

    protected float getTopItems() {
        return topItems;
    }

    protected void newPage(int pageNumber, int nbGraphItems) {
        // pageNumber is zero-based here; the document page gets the one-based number.
        addDocPage(pageTitle, pageNumber + 1);

        // Since graphRight is dataRect.right - headerWidth, graphLeft ends up nbGraphItems columns
        // left of graphRight, so a last page with 10 of 25 columns is drawn narrower.
        float gWidth = headerWidth + nbGraphItems*hStep;
        graphLeft = dataRect.right - gWidth;
        float bottom = dataRect.bottom;
        RectF graphRect = new RectF(graphLeft, dataRect.top, graphLeft + gWidth, bottom);
        curPage.drawRectangle(graphRect, blackThinStroke);
        curPage.drawLine(graphRight, bottom, graphRight, dataRect.top, blackThinStroke);
        curPage.drawLine(graphLeft, topGrid, graphRight + headerWidth, topGrid, blackThinStroke);
    }

    protected void fillGrayed(ArrayList<Point> grayRanges, Paint grayPainter) {
        for(Point pt : grayRanges) {
            // Each Point is a range of time units from x to y: ranges starting at or past the
            // chart end are skipped and ends are clamped, so (28, 35) with 30 units is shaded from
            // unit 28 to 30 across the current page width.
            if(pt.x >= nbTimeUnits) continue;
            float y2 = Math.min(pt.y, nbTimeUnits);
            float y1 = topItems + pt.x * widthByTimeUnit;
            float y2a = topItems + y2 * widthByTimeUnit;
            RectF grayRect = new RectF(graphLeft, y1, graphRight, y2a);
            curPage.drawRectangle(grayRect, grayPainter);
        }
    }

    protected void addTaskColumn(int colNum, float fromDw, float toDw, Paint painter) {
        // Column colNum spans hStep counted leftward from graphRight, and the bar takes its middle
        // 0.75: hStep 20 and colNum 2 give a bar from graphRight - 57.5 to graphRight - 42.5. A
        // start before 0 is drawn from topGrid, and an end at or past nbTimeUnits runs to
        // bottomItems.
        float colBottom = toDw < nbTimeUnits ? topItems + toDw * widthByTimeUnit : bottomItems;
        float colTop = fromDw >= 0 ? topItems + fromDw * widthByTimeUnit : topGrid;
        float barLeft = graphRight - colNum*hStep - hStep*0.875f;
        RectF rect = new RectF(barLeft, colTop, barLeft +hStep*0.75f, colBottom);
        curPage.drawRectangle(rect, painter);
    }

    protected void addEventColumn(int colNum, float ydw, Paint painter) {
        // Events outside the chart's time range are not drawn at all.
        if (ydw >= 0 && ydw <= nbTimeUnits) {
            float centerX = graphRight - colNum * hStep - hStep * 0.5f;
            float centerY = topItems + widthByTimeUnit * ydw;
            fillDiamond(centerX, centerY, painter);
        }
    }

    private void fillDiamond(float centerX, float centerY, Paint painter) {
        // Half-width 0.375 hStep makes the diamond as wide as a task bar; half-height is the fixed
        // diamondDY.
        fillDiamond(centerX, centerY, hStep * 0.375f, diamondDY, painter);
    }

    private void fillDiamond(float centerX, float centerY, float dx, float dy, Paint painter) {
        PointF[] pts = new PointF[4];
        pts[0] = new PointF(centerX, centerY+dy);
        pts[1] = new PointF(centerX-dx, centerY);
        pts[2] = new PointF(centerX, centerY-dy);
        pts[3] = new PointF(centerX+dx, centerY);
        curPage.drawPolygon(pts, painter);
    }

    protected void addGroupColumn(int colNum, float fromDw, float toDw, Paint painter) {
        if(fromDw <= nbTimeUnits && toDw >= 0) {
            float colRight = graphRight - colNum*hStep;
            float fromDwDraw = topItems + fromDw * widthByTimeUnit;
            float toDwDraw = topItems + toDw * widthByTimeUnit;
            // Keeps at least diamondDY between the two ends, so a zero-length group still shows
            // separate start and end marks.
            toDwDraw = Math.max(toDwDraw, fromDwDraw + diamondDY);
            // Diamonds are centered on colCenter, the middle of the column. The bar and end
            // blocks use its right half.
            float colCenter = colRight - 0.5f * hStep;
            float diamondRight = colCenter + hStep*0.375f;

            float top;
            // A start before 0 gets no diamond and the bar runs from topGrid; an end at or past
            // nbTimeUnits likewise runs to bottomItems.
            if(fromDw >= 0) {
                top = fromDwDraw;
                fillDiamond(colCenter, fromDwDraw, painter);
                // Squares off the lower right quarter of the start diamond so it joins the bar.
                RectF topDiamond = new RectF(colCenter, fromDwDraw, diamondRight, fromDwDraw + diamondDY);
                curPage.drawRectangle(topDiamond, painter);
            }
            else top = topGrid;

            float bottom;
            if(toDw < nbTimeUnits) {
                bottom = toDwDraw;
                fillDiamond(colCenter, toDwDraw, painter);
                RectF bottomDiamond = new RectF(colCenter, toDwDraw, diamondRight, toDwDraw-diamondDY);
                curPage.drawRectangle(bottomDiamond, painter);
            }
            else bottom = bottomItems;
            RectF vColumn = new RectF(colCenter + hStep * 0.1875f, top, diamondRight, bottom);
            curPage.drawRectangle(vColumn, painter);
        }
    }

    protected void drawItemLabel(int colNum, String text, Paint painter) {
        // Text starts 0.7 hStep left of the column's right edge, and its length is the label band
        // less labelOffset at both ends.
        float colLeft = graphRight - colNum*hStep - hStep*0.7f;
        curPage.drawVerticalText(text, colLeft, dataRect.top + labelOffset,
                labelsWidth -labelOffset*2, 0, painter);
    }

    public class PagedPoint {
        public final float y;
        final float topX;
        public final int pageNumber;
        public final float x;
        PagedPoint(float y, float topX) {
            this.y = y;
            this.topX = topX;
            // Each page covers graphWidth of topX, drawn leftward from graphRight: with graphWidth
            // 500, topX 1230 falls on page 2 at x = graphRight - 230.
            pageNumber = (int)((topX)/graphWidth);
            x = graphRight - topX + pageNumber*graphWidth;
        }

        PagedPoint(PointF pt) {
            // Scaled path points hold time in x and item position in y, so the two are swapped
            // here.
            this(pt.x, pt.y);
        }

        PointF getPoint() {
            return new PointF(x,y);
        }
    }

    private void drawQuarter(int pageNum, PagedPoint pp1, PagedPoint pp2, boolean upArc, Paint painter) {
        // Drawn only on the page of its start and only when that start lies within the time band.
        if(pp1.pageNumber != pageNum || pp1.y < topItems || pp1.y >= bottomItems) return;
        curPage.drawQuarter(pp1.x, pp1.y, pp2.x, pp2.y, upArc, painter);
    }

    private void drawVertical(int pageNum, PagedPoint pp1, PagedPoint pp2, Paint painter) {
        if (pp1.pageNumber != pageNum) return;
        float y1 = inRange(pp1.y, topItems, bottomItems);
        float y2 = inRange(pp2.y, topItems, bottomItems);
        if(y1 == y2) return;
        curPage.drawLine(pp1.x, y1, pp1.x, y2, painter);
    }

    private void drawArrow(int pageNum, PagedPoint pp, boolean pointsUp, Paint painter) {
        if(pageNum != pp.pageNumber) return;
        drawVerticalArrow(pp.getPoint(), arrowSize, pointsUp, painter);
    }

    private void drawHorizontal(int pageNum, PagedPoint pp1, PagedPoint pp2, Paint painter) {
        float y = pp1.y;
        if(y < topItems || y >= bottomItems) return;
        if(pp1.pageNumber > pp2.pageNumber) {
            PagedPoint pp3 = pp1; pp1 = pp2; pp2 = pp3;
        }

        if (pageNum < pp1.pageNumber || pageNum > pp2.pageNumber) return;

        // On a page between the two ends the line runs edge to edge: ends on pages 0 and 2 give a
        // full-width line on page 1.
        float x1 = pageNum == pp1.pageNumber ? pp1.x : graphRight;
        float x2 = pageNum == pp2.pageNumber ? pp2.x : graphLeft;
        curPage.drawLine(x1, y, x2, y, painter);
    }

    private void drawOblique(int pageNum, PagedPoint pp1, PagedPoint pp2, Paint painter) {
        // After the swap pp2 is the upper end, with the smaller y, unless the ends are level.
        if (!(pp2.y < pp1.y)) {PagedPoint pp3 = pp1; pp1 = pp2; pp2 = pp3;}
        if(pp1.y > topItems && pp2.y < bottomItems && pp2.y != pp1.y) {
            float slope = (pp2.topX - pp1.topX) / (pp2.y - pp1.y);
            // An end outside the band is moved along the line onto the band edge and its page
            // recomputed: ends at topItems - 10, topX 100 and topItems + 30, topX 140 give slope
            // 1, so the upper end becomes topItems, topX 110.
            if(pp2.y < topItems) {
                float y3 = topItems;
                float x3 = pp2.topX + (topItems - pp2.y) * slope;
                pp2 = new PagedPoint(y3, x3);
            }
            if(pp1.y > bottomItems) {
                float y3 = bottomItems;
                float x3 = pp1.topX + (bottomItems - pp1.y) * slope;
                pp1 = new PagedPoint(y3, x3);
            }
            drawObliqueOnPage(pageNum, pp2, pp1, painter);
        }
    }

    private void drawObliqueOnPage(int pageNum, PagedPoint pp1, PagedPoint pp2, Paint painter) {
        // Ordered so pp1 is the end further along the item axis, on the same or a later page.
        if(pp1.topX < pp2.topX) {
            PagedPoint pp3 = pp1; pp1 = pp2; pp2 = pp3;
        }

        if(pageNum > pp1.pageNumber || pageNum < pp2.pageNumber) return;
        float y1 = pp1.y, y2 = pp2.y;

        float x1 = pageNum == pp1.pageNumber ? pp1.x : graphLeft;
        float x2 = pageNum == pp2.pageNumber ? pp2.x : graphRight;
        // Ends sharing topX would divide by zero, so the slope is set to 0.
        float slope = (pp1.topX == pp2.topX) ? 0 : ((y2-y1)/(pp1.topX - pp2.topX));
        // With both ends on this page, x2 - x1 equals pp1.topX - pp2.topX, so dy is the full rise
        // y2 - y1.
        float dy = (x2 - x1) * slope;
        // An end on another page is cut at the page edge, on the line through the other end.
        if(pageNum != pp1.pageNumber) y1 = y2 - dy;
        if(pageNum != pp2.pageNumber) y2 = y1 + dy;
        curPage.drawLine(x1, y1, x2, y2, painter);
    }

    protected void drawLinks(int pageNum, Paint linkPainter) {
        // Each piece checks pageNum itself; linkPaths must have been set by fillLinkPaths first.
        for(PointF[] pts : linkPaths)
            drawLink(pageNum, pts, linkPainter);
    }

    private void drawLink(int pageNum, PointF[] pts, Paint linkPainter) {
        // Needs at least 6 points; more than 6 adds a second horizontal joined by an oblique, and
        // the last two points form the closing vertical.
        int len = pts.length;
        // 0, 1 is first vertical line
        PagedPoint pp1 = new PagedPoint(pts[0]);
        PagedPoint pp2 = new PagedPoint(pts[1]);
        drawVertical(pageNum, pp1, pp2, linkPainter);
        // 2, 3 is first horizontal line
        PagedPoint pp3 = new PagedPoint(pts[2]);
        PagedPoint pp4 = new PagedPoint(pts[3]);
        drawQuarter(pageNum, pp2, pp3, false, linkPainter);
        drawHorizontal(pageNum, pp3, pp4, linkPainter);
        if(len > 6) {
            // 4, 5 is next horizontal line, joined to the first one by an oblique
            PagedPoint pp5 = new PagedPoint(pts[4]);
            drawOblique(pageNum, pp4, pp5, linkPainter);
            PagedPoint pp6 = new PagedPoint(pts[5]);
            drawHorizontal(pageNum, pp5, pp6, linkPainter);
            pp4 = pp6;
        }
        // last len-2 / len-1
        PagedPoint ppm_2 = new PagedPoint(pts[len - 2]);
        drawQuarter(pageNum, pp4, ppm_2, true, linkPainter);
        PagedPoint ppm1 = new PagedPoint(pts[len-1]);
        drawVertical(pageNum, ppm_2, ppm1, linkPainter);

        // The arrow points up when its tip lies above the end of the last horizontal line.
        boolean pointsUp = ppm1.y < pp4.y;
        drawArrow(pageNum, ppm1, pointsUp, linkPainter);

    }
}
