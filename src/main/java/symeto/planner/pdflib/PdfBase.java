/*
 * Draws text lines, pin and type icons, and arrows onto the current UserPage within the DataPage's
 * data area. With a document, addDocPage creates each page and finishCurPage closes it, so drawing
 * calls belong between the two. Without a document, addDocPage adds no page and leaves curPage
 * unchanged. drawTypedLine and drawPin fetch icons through the document, so they need one.
 */
package symeto.planner.pdflib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

public class PdfBase {
	protected RectF dataRect;
	protected UserPage curPage;
	protected Resources res;
	Paint normalPainter;

	private UserDocument doc;

	private PdfBase(UserDocument doc, DataPage dataPage) {
		this.doc = doc;
		this.dataRect = dataPage.getDataRect();
		this.normalPainter = PdfUtil.getBlackTextPainter(14, Typeface.NORMAL);
		this.res = dataPage.getResources();
	}
	// use when creating documents
	PdfBase(UserDocument doc) {
		this(doc, doc.getDataPage());
	}

	// use without a document: no pages are added
	PdfBase(DataPage dataPage) {
		this(null, dataPage);
	}

	protected void addDocPage(String title, int pageNumber) {
		// The section's page number is appended unless it is the first page: "Tasks" on page 3
		// gives "Tasks (3)".
		String extTitle = title + ((pageNumber == 1) ? "" : " (" + pageNumber + ")");
		if (doc != null) this.curPage = doc.addUserPage(extTitle);
	}

	protected void finishCurPage() {
		if (curPage != null) curPage.finishPage(doc);
	}

	void drawHeaderedLine(float y, String title, String desc, boolean havePin) {
		// 19.6 equals 28 * 0.7, the same baseline offset drawTypedLine uses for a main row.
		y += 19.6f;
		// A pin takes a 21-unit slot before the text; the pin is then drawn at the x where
		// drawTextWithHeader stopped.
		float textOffset = havePin ? 21f : 0f;
		float headerEnd = PdfUtil.drawTextWithHeader(curPage, dataRect.left, dataRect.right, y, 14, title, desc, textOffset);

		if (havePin) {
			drawPin(headerEnd, y);
		}
	}

	void drawTypedLine(float y, float left, float right, boolean mainRow, int itemType, String title, Paint painter_ptr) {
		Bitmap typeIcon = doc.getDataPage().getTypeIcon(itemType);

		int align_state = 0;
		// The baseline sits 19.6 below y for a main row and 13.3 below y otherwise.
		float h = (mainRow ? 28 : 19) * 0.7f + y;

		// Text starts 7 in without an icon, or 28 in with one: the icon spans 7 to 21, followed by
		// a 7-unit gap.
		float text_left = left + (typeIcon == null ? 7 : 28);
		curPage.drawText(title, align_state, text_left, right - 7, h, painter_ptr);
		if (typeIcon != null) {
			RectF iconRect = new RectF(7 + left, h - 14, 21 + left, h);
			curPage.drawBitmap(typeIcon, iconRect);
		}
	}

	void drawPinnableLine(float yPosition, float left, float right, String title, boolean center, boolean havePin, Paint painter_ptr) {
		yPosition += 19.6f;
		// drawText's alignment code is 1 when centered, 2 otherwise.
		int align_state = center ? 1 : 2;

		float text_offset = havePin ? 21 : 7;
		float text_left = left + text_offset;
		float text_right = right - 7;
		float width_shown = curPage.drawText(title, align_state, text_left, text_right, yPosition, painter_ptr);
		if (havePin)
			drawPin(center ? (left + text_right - width_shown - text_offset) / 2 : text_right - width_shown - 21, yPosition);
	}

	private void drawPin(float startx, float h) {
		int ofs = 21;
		Bitmap iconPtr = doc.getDataPage().getPinIcon();
		// A 14-wide icon, inset 3.5 on each side of the 21-unit slot, with its bottom on the
		// baseline h.
		RectF pinRect = new RectF(startx + 3.5f, h - 14, startx + ofs - 3.5f, h);
		curPage.drawBitmap(iconPtr, pinRect);
	}

	void drawVerticalArrow(PointF start, float dim, boolean pointsUp, Paint painter_ptr) {
		float width = dim / 3;
		// A negative dim draws the arrow head pointing down; each side spreads dim/3 sideways.
		dim = (pointsUp) ? dim : -dim;

		curPage.drawLine(start.x, start.y, start.x + width, start.y + dim, painter_ptr);
		curPage.drawLine(start.x, start.y, start.x - width, start.y + dim, painter_ptr);
	}

	float inRange(float y, float basey, float topy) {
		if (y < basey) y = basey;
		// Clamps y to basey..topy; if basey exceeds topy, topy wins.
		return (y > topy) ? topy : y;
	}
}
