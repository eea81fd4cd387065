/*
 * Draws a paged dependency chart in which each item is a label box placed one column right and one
 * row down from the previous item, and each link is a horizontal run, a quarter arc and a vertical
 * line ending in an arrow. Positions are computed in one tall virtual space, and PagedPoint maps
 * them to a page number and an on-page point. startGraph must run before any PagedPoint is built,
 * because that mapping divides by graphHeight. The link and group-border methods take a page
 * number and draw only the part that lies on that page.
 */
package symeto.planner.pdflib;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import symeto.planner.model.DepLinks;

public class PdfDepsBase extends PdfBase {
	private final float widthPoints, vStep, labelWidth, arrowSize;
	/**
	 * Set by startGraph; hStep is the width of one item column, and radius is the corner arc of
	 * links.
	 */
	private float hStep, hRatioStep, graphTop, graphBottom, graphHeight, radius;
	private final float groupDp;
	private int nbItems;

	/**
	 * Divides nbItems by the whole rows per page, rounding up, with at least one page; e.g. height
	 * 700 and vStep 28 give 25 rows, so 60 items need (60+24)/25 = 3 pages.
	 */
	protected static int computeNbPages (float height, int nbItems, float vStep) {
		int HItemsByPage = (int) (height / vStep);
		return Math.max ( (nbItems + HItemsByPage - 1) / HItemsByPage , 1 );
	}
	
	public PdfDepsBase (UserDocument doc, float vStep, float labelWidth, float groupBorderWidth) {
		super (doc);
		this.vStep = vStep;
		this.labelWidth = labelWidth;
		widthPoints = dataRect.width();
		arrowSize = vStep / 3;
		// Half the border stroke width minus .25, by which group border lines are inset.
		groupDp = groupBorderWidth / 2 - .25f;
	}

	protected void startGraph (int nbItems, float radius) {
		this.nbItems = nbItems;
		graphTop = dataRect.top;
		// Only whole rows fit, so graphHeight can be shorter than dataRect; PagedPoint uses it as
		// the page height.
		graphHeight = getNbItemsByPage() * vStep;
		graphBottom = graphTop + graphHeight;
		// The width left after one label is split into nbItems+1 columns; e.g. width 500, label
		// 100 and 7 items give hStep 50. A radius of 30 is then capped to 25, the negated test
		// also replaces NaN, and hRatioStep is min(25, 100) = 25.
		hStep = (widthPoints - labelWidth) / (nbItems + 1);
		if (!(radius < hStep / 2)) radius = hStep / 2;
		this.radius = radius;
		hRatioStep = Math.min (hStep - radius, labelWidth);
	}
	
	protected void finishGraph() {
	}
	
	protected int getPagesCount() { 
		return computeNbPages (dataRect.height(), nbItems, vStep);
	}
	
	protected int getNbItemsByPage() { return (int) (dataRect.height() / vStep); }

	protected void fillItemRectangle (int itemIndex, Paint painter, String str, Paint textPainter) {
		// Item i starts half a column past column i on row i, so items form a diagonal; the box
		// fills the middle three quarters of the row height.
		PagedPoint point = new PagedPoint ( hStep * (itemIndex + .5f), vStep * itemIndex );
		RectF r = new RectF (
			point.x,
			point.y + vStep *  .125f,
			point.x + labelWidth,
			point.y + vStep *  .875f
		);
		curPage.drawRectangle ( r, painter );
		drawCenteredText ( str, point, vStep, labelWidth, textPainter );
	}
	
	private void drawCenteredText (String str, PagedPoint refPoint, float height, float width, Paint textPainter) {
		// The baseline sits at 65% of the row height, and the text is bounded 7 units inside each
		// side of the label.
		float y = refPoint.y + height * .65f;
		float margin = 7f;
		float xLeft = refPoint.x + margin;
		float xRight = refPoint.x + width - margin;
		curPage.drawText (str, 1, xLeft, xRight, y, textPainter);
	}

	/**
	 * Outlines a group from the first member's label across labelWidth plus nbMembers columns. The
	 * top and bottom edges are drawn only on their own pages, while the sides can span pages.
	 */
	protected void drawGroupBorder ( int pageNb, int firstItemIndex, int nbMembers, Paint painter) {
		PagedPoint pLeftRef = new PagedPoint ( hStep * (firstItemIndex + .5f), vStep * firstItemIndex);
		PagedPoint pLeftHigh = new PagedPoint (pLeftRef     ,        0 ,       vStep * .125f + groupDp);
		PagedPoint pRightHigh = new PagedPoint (pLeftHigh   ,  labelWidth + hStep * nbMembers , 0);
		// The lower edge lands at vStep*(nbMembers+.875) - groupDp below the first row's top,
		// matching the groupDp inset of the upper edge.
		PagedPoint pLeftLow = new PagedPoint (pLeftHigh     ,        0 , vStep * (nbMembers + .75f) - 2f * groupDp);
		PagedPoint pRightLow = new PagedPoint (pRightHigh   ,        0 , vStep * (nbMembers + .75f) - 2f * groupDp);
		if (pLeftHigh.pageNumber == pageNb) drawLine (pLeftHigh, pRightHigh, painter);
		// Vertical sides are inset by groupDp from the corners
		drawVertLine (pageNb, new PagedPoint (pLeftHigh, groupDp, 0), new PagedPoint (pLeftLow, groupDp, 0), 0, painter);
		drawVertLine (pageNb, new PagedPoint (pRightHigh, -groupDp, 0), new PagedPoint (pRightLow, -groupDp, 0), 0, painter);
		if (pLeftLow.pageNumber == pageNb) drawLine (pLeftLow, pRightLow, painter);
	}
	
	private void drawLine ( PagedPoint leftPt, PagedPoint rightPt, Paint painter ) {
		curPage.drawLine ( leftPt.x, leftPt.y, rightPt.x, rightPt.y, painter );
	}
	
	/**
	 * Draws only the part on pageNumber. Pages strictly between the two ends get a full
	 * graphTop-to-graphBottom segment, and the arrow appears only on the page of the end point, to.
	 */
	private void drawVertLine (int pageNumber, PagedPoint from, PagedPoint to, float arrowSize, Paint painter) {
		// A zero arrowSize, as group borders pass, draws no arrow; this parameter hides the field
		// of the same name. The arrow points up when the end is above the start on its page.
		if (from.pageNumber <= to.pageNumber) {
			for (int page = from.pageNumber; page <= to.pageNumber; page++) {
				if (page == pageNumber) {
					float fromLineIntraPage = (page == from.pageNumber ? from.y : graphTop);
					float toLineIntraPage = (page == to.pageNumber ? to.y : graphBottom);
					curPage.drawLine ( from.x, fromLineIntraPage, from.x, toLineIntraPage, painter );
					if (arrowSize > 0 && page == to.pageNumber)
						drawVerticalArrow (to.getPoint(), arrowSize, toLineIntraPage < fromLineIntraPage, painter);
				}
			}
		} else {
			// Upward span: the start page's piece rises from from.y to graphTop, and the end
			// page's piece rises from graphBottom to to.y.
			for (int page = from.pageNumber; page >= to.pageNumber; page--) {
				if (page == pageNumber) {
					float fromLineIntraPage = (page == from.pageNumber ? from.y : graphBottom);
					float toLineIntraPage = (page == to.pageNumber ? to.y : graphTop);
					curPage.drawLine ( from.x, fromLineIntraPage, from.x, toLineIntraPage, painter );
					if (arrowSize > 0&& page == to.pageNumber)
						drawVerticalArrow (to.getPoint(), arrowSize, toLineIntraPage < fromLineIntraPage, painter);
				}
			}
		}
	}

	/**
	 * Maps a position measured from the top of the first page to a page and on-page coordinates;
	 * e.g. with graphHeight 700, a topY of 1500 lands on page 2 at dataRect.top + 100.
	 */
	protected class PagedPoint {
		public final int pageNumber;
		public final float x, y;
		private final float topY;
		public PagedPoint (float x, float topY) {
			this.x = dataRect.left + x;
			this.topY = topY;
			pageNumber = (int) (topY / graphHeight);
			this.y = dataRect.top + topY - graphHeight * pageNumber;
		}
		/**
		 * The vertical offset applies to the virtual topY, so the derived point can fall on
		 * another page than basePoint.
		 */
		public PagedPoint (PagedPoint basePoint, float xOffset, float yOffset) {
			this (basePoint.x + xOffset, basePoint.topY + yOffset);
		}
		public PointF getPoint() { return new PointF (x, y); }
	}

	protected void drawLink (DepLinks.LinkData linkData, int pageNumber, Paint painter) {
		// A link to an earlier item goes up and starts at the left edge of its source label,
		// otherwise at the right edge. startRatio sets the start height from the label bottom (0)
		// to its top (1).
		boolean upLink = linkData.startIndex > linkData.endIndex;
		PagedPoint beginPoint = new PagedPoint (
			(hStep * (0.5f + linkData.startIndex)) + (upLink ? 0 : labelWidth),
			vStep * (linkData.startIndex + .875f - .75f * linkData.startRatio)
		);
		// endRatio 1 puts the vertical at the end label's left edge for an upward link or its
		// right edge for a downward one, and lower ratios move it inward by up to hRatioStep. An
		// upward link ends stepsCount rows below the end label's lower edge, and a downward one
		// ends at its top.
		PagedPoint endPoint = new PagedPoint (
			(hStep * (0.5f + linkData.endIndex)) + (upLink ? (hRatioStep * (1-linkData.endRatio)) : (labelWidth - hRatioStep * (1-linkData.endRatio))),
			vStep * (linkData.endIndex + .875f) + (upLink ? vStep * linkData.stepsCount : - .75f * vStep)
		);
		drawLink ( pageNumber, beginPoint, endPoint, painter );
	}
	
	private void drawLink ( int pageNumber, PagedPoint beginPoint, PagedPoint endPoint, Paint painter ) {
		// sign is +radius for an upward link and -radius otherwise. The horizontal run stops one
		// radius short of the end column, and the arc turns from there to a point one radius
		// toward the end, where the vertical starts.
		float sign = (endPoint.topY < beginPoint.topY ? radius : -radius);
		PagedPoint baseVertLine = new PagedPoint ( beginPoint, endPoint.x - beginPoint.x, -sign );
		// The run and the arc exist only on the start page; drawVertLine splits the vertical
		// across pages and adds the arrow.
		if (pageNumber == beginPoint.pageNumber) {
			curPage.drawLine (beginPoint.x, beginPoint.y, endPoint.x + sign, beginPoint.y, painter);
			curPage.drawQuarter ( endPoint.x + sign, beginPoint.y, baseVertLine.x, baseVertLine.y, true, painter );
		}
		drawVertLine (pageNumber, baseVertLine, endPoint, arrowSize, painter);
	}
}
