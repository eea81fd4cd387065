/*
 * Wraps one PdfDocument page of 595 by 841 points and draws text, bitmaps, rectangles, polygons,
 * lines, quarter arcs and rotated text on its canvas. Every drawing call takes coordinates in a
 * user area and shifts them by 48 points on both axes, so callers work inside a margin-inset
 * region whose size getUserWidth and getUserHeight report. The constructor starts the page, and
 * finishPage must close it before the document can start another.
 */
package symeto.planner.pdflib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import symeto.planner.common.Shared;

public class UserPage {
	private PdfDocument.Page page;
	private Canvas canvas;
	private Path path;
	public UserPage(UserDocument doc, int pageNum) {
		page =doc.startPage(new PdfDocument.PageInfo.Builder(595, 
				841, pageNum).create());
		canvas = page.getCanvas();
	}
	public int getPageNumber() {
		return page.getInfo().getPageNumber();
	}
	public void drawText(String text, float x, float y, Paint textPainter) {
		if (text != null) {
			canvas.drawText(text, x + 48F, y + 48F, textPainter);
		}
	}
	/**
	 * Fits text between xmin and xmax at baseline y and returns the width actually drawn. Text
	 * wider than the span is ellipsized, with "??" used if that gives null. horAlign 1 centers, 2
	 * right-aligns and any other value left-aligns: a 40-point text in a 100-point span, centered,
	 * starts at xmin + 30.
	 */
	public float drawText(String text, int horAlign, float xmin, float xmax, float y, Paint textPainter) {
		float textLength = Shared.getTextLength(text, textPainter);
		float available = xmax-xmin;
		if (textLength>available) {
			text = Shared.ellipsizeTooLong(text, available, textPainter);
			if (text == null)
				text = "??";
			textLength = Shared.getTextLength(text, textPainter);
		}
		float xNorm =xmin;
		// 1: centered, 2: right aligned
		if (horAlign ==1) {
			xNorm += (available-textLength)/2;
		}
		else if (horAlign ==2) {
			xNorm += available-textLength;
		}
		// xNorm is still in user coordinates, because the other overload adds the 48-point margin.
		drawText(text, xNorm, y, textPainter);
		return textLength;
	}
	public void drawBitmap(Bitmap bitmap, RectF rect) {
		canvas.drawBitmap(bitmap, null, offset(rect), null);
	}
	public void drawRectangle(RectF rect, Paint painter) {
		canvas.drawRect(offset(rect), painter);
	}
	/**
	 * One Path is reused per page and reset on each call; the vertices are joined in order from
	 * the first, and an empty or null array draws nothing.
	 */
	public void drawPolygon(PointF[] vertices, Paint painter) {
		if ((vertices==null)||(vertices.length<=0))
			return;
		if (path == null)
			path = new Path();
		else
			path.reset();
		PointF firstPoint = vertices[0];
		path.moveTo(firstPoint.x + 48F, firstPoint.y + 48F);
		for (int i=1; i<vertices.length; i++) {
			PointF cur = vertices[i];
			path.lineTo(cur.x + 48F, cur.y + 48F);
		}
		canvas.drawPath(path, painter);
	}
	public void drawLine(float x1, float y1, float x2, float y2, Paint painter) {
		canvas.drawLine(x1 + 48F, y1 + 48F, x2 + 48F, y2 + 48F, painter);
	}
	/**
	 * Draws a 90-degree arc as a quarter of an ellipse centered on the corner (xbeg, yend) when
	 * upArc, else (xend, ybeg); the bounding box extends the horizontal and vertical distances on
	 * each side of that center. A zero distance on either axis draws a straight line instead.
	 */
	public void drawQuarter(float xbeg, float ybeg, float xend, float yend, boolean upArc, Paint painter) {
		float width = Math.abs(xbeg - xend);
		float high = Math.abs(ybeg - yend);
		if ((width==0)||(high==0)) {
			drawLine(xbeg, ybeg, xend, yend, painter);
			return;
		}
		PointF commonPart;
		if (upArc)
			commonPart = new PointF(xbeg + 48F, yend + 48F);
		else
			commonPart = new PointF(xend + 48F, ybeg + 48F);
		RectF area = new RectF(commonPart.x - width, commonPart.y-high,
				commonPart.x + width, commonPart.y + high);
		// Angles follow Canvas, clockwise from the positive x axis with y growing downward.
		// Example: with upArc, xend > xbeg and ybeg > yend, the center is (xbeg, yend), the end
		// point lies right of it at 0 degrees and the begin point below it at 90, so the sweep
		// runs from 0 to 90.
		int begAngle;
		if (upArc) {
			if (xend>xbeg) {
				if (ybeg > yend) {
					begAngle = 0;
				} else
					begAngle = -90;
			}
			else {
				if (ybeg > yend) {
					begAngle = 90;
				} else
					begAngle = 180;
			}
		}
		else {
			if (xend>xbeg) {
				if (ybeg > yend) {
					begAngle = 180;
				} else
					begAngle = 90;
			}
			else {
				if (ybeg > yend) {
					begAngle = -90;
				} else
					begAngle = 0;
			}
		}
		canvas.drawArc(area, begAngle, 90, false, painter);
	}
	/**
	 * Rotates 90 degrees clockwise about the margin-shifted start point, so the text runs down the
	 * page; drawText adds the same margin to that point, which stays fixed under the rotation.
	 * save and restore keep later drawing unrotated.
	 */
	public void drawVerticalText(String text, float xbeg, float ybeg, float width, int horAlign, Paint painter) {
		canvas.save();
		canvas.rotate(90, xbeg + 48F, ybeg + 48F);
		drawText(text, horAlign, xbeg, xbeg+width, ybeg, painter);
		canvas.restore();
	}

	/**
	 * Builds a new rectangle, so the caller's RectF keeps its user coordinates.
	 */
	private RectF offset(RectF rect) {
		return new RectF(rect.left+48F, rect.top+48F,
				rect.right+48F, rect.bottom+48F);
	}
	public void finishPage(PdfDocument document) {
		document.finishPage(page);
	}
	/**
	 * The page height less the margin at top and bottom: 841 - 96 = 745 points, and the width
	 * gives 499.
	 */
	public static int getUserHeight(){return 841-48*2;}
	public static int getUserWidth(){return 595-48*2;}
}
