/*
 * Abstract page layout holding the data area, a lazily loaded pin icon and an optional document
 * icon, with subclasses supplying page preparation and per-type icons. The data area spans the
 * user page's width, between the top margin and the height minus the bottom margin. Footer, title
 * and cartouche helpers position themselves from that area: the title sits above its top and the
 * footer below its bottom.
 */
package symeto.planner.pdflib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import symeto.planner.R;

public abstract class DataPage {
	private RectF dataRect;
	private Bitmap pinIcon;
	private Bitmap cartoucheIcon;
	private Resources res;
	private int nbPages;

	public DataPage(Resources res, int startygridmargin, int endygridmargin, int icon_id) {
		// An icon_id of 0 leaves the document icon null; drawCartouche then draws no icon.
		if (icon_id != 0) cartoucheIcon = PdfUtil.getBitmap(res, icon_id);
		this.res = res; dataRect = new RectF(0, startygridmargin, UserPage.getUserWidth(), UserPage.getUserHeight()-endygridmargin);
		nbPages = 0;
	}
	abstract public void preparePage(UserPage userPage, String text);
	abstract public Bitmap getTypeIcon(int itemType);

	public RectF getDataRect() { return dataRect; }
	public void setNbPages(int nb) { nbPages = nb; }
	public Resources getResources() { return res; }
	public Bitmap getDocIcon() { return cartoucheIcon; }
	/**
	 * Loaded on the first call and cached for later calls.
	 */
	public Bitmap getPinIcon() { if (pinIcon == null) pinIcon = PdfUtil.getBitmap(res, R.mipmap.pin21); return pinIcon; }

	protected void writeFooter(UserPage curPage, float y, Paint footerPainter) {
		int nbPage = curPage.getPageNumber();
		// A page count of 0 means the total is unknown: page 3 prints as "3" instead of "3 / 10",
		// so setNbPages must be called before footers are written.
		String sNbPage = (nbPages > 0) ? nbPage + " / " + nbPages : String.valueOf(nbPage);
		curPage.drawText(sNbPage, 1, dataRect.left, dataRect.right, dataRect.bottom + y, footerPainter);
	}
	protected void drawTitle(UserPage curPage, String sTitle, float titleHeight, Paint painter) {
		curPage.drawText(sTitle, 1, dataRect.left, dataRect.right, dataRect.top - titleHeight, painter);
	}
	protected RectF drawCartouche(UserPage curPage, float height, float iconDim, int fillColor) {
		// The band runs from the top of the page down to height-1, filled first and then framed
		// with a 2-unit black stroke.
		RectF cartoucheRect = new RectF(dataRect.left, 0, dataRect.right, height-1);
		curPage.drawRectangle(cartoucheRect, PdfUtil.getFillPainter(fillColor));
		curPage.drawRectangle(cartoucheRect, PdfUtil.getBlackStrokePainter(2));
		if (iconDim>0) {
			Bitmap icon = getDocIcon();
			// The icon sits in the upper-left, measured from the page origin: height 80 and
			// iconDim 30 give marge (40-30)/2 = 5 and an icon from 5 to 35.
			float marge = (height/2 - iconDim) /2, dim2 = iconDim + marge;
			RectF iconPos = new RectF(marge, marge, dim2, dim2);
			if (icon != null) curPage.drawBitmap(icon, iconPos);
		}
		return cartoucheRect;
	}
}
