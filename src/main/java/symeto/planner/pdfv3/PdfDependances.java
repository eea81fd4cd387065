/*
 * Draws a dependency graph for a list of items on pages laid out by PdfDepsBase with a 32-point
 * item spacing. On each page it fills the rectangles of the items that fall on that page. It then
 * draws a border for every group and every dependency link, passing the page index so the base can
 * place them, and finishes the page; finishGraph runs after the last page. Colors mark critical,
 * essential and other items, and link types.
 */
package symeto.planner.pdfv3;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.model.DepLinks;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.pdflib.DataPage;
import symeto.planner.pdflib.PdfDepsBase;
import symeto.planner.pdflib.PdfUtil;
import symeto.planner.pdflib.UserDocument;

class PdfDependances extends PdfDepsBase {
	PdfDependances(UserDocument doc) {
		super(doc, ItemsSpacing, FirstRowLen, GroupBorderWidth);
	}
	/**
	 * Items are cut into consecutive slices of getNbItemsByPage entries: with 25 per page and 60
	 * items, the third page (itemsPage 2) fills indices 50 to 59.
	 */
	void addGraph(ArrayList<Item> items) {
		int itemsCount = items.size();
		startGraph(itemsCount, 4F);
		int nbPages =getPagesCount();
		int itemsNb = getNbItemsByPage();
		String title = res.getString(R.string.dependences);
		for (int itemsPage = 0; itemsPage<nbPages; itemsPage++) {
			addDocPage(title, itemsPage+1);
			int begItemsIndex =itemsPage * itemsNb;
			int endItemsIndex =Math.min(itemsCount, begItemsIndex+itemsNb);
			for (int i=begItemsIndex; i < endItemsIndex; i++) {
				drawItemRect(items.get(i), i);
			}
			// Group borders are requested for every group in the whole list on each page, not only
			// for the slice drawn above, together with that page index.
			for (int i=0; i<itemsCount; i++) {
				Item item = items.get(i);
				if (item.isGroupe()) {
					int membersNb = ((Groupe) item).getMembersCount();
					drawGroupBorder(itemsPage, i, membersNb, getGroupBorderStrokePainter(item));
				}
			}
			// Link data is rebuilt from the full item list on every page.
			DepLinks links = new DepLinks();
			ArrayList<DepLinks.LinkData> linkDatas = links.getLinkDatas(items);
			for (DepLinks.LinkData linkData: linkDatas) {
				drawLink(linkData, itemsPage);
			}
			finishCurPage();
		}
		finishGraph();
	}
	/**
	 * Counts pages from the data area height, the item count and the spacing, without needing a
	 * document.
	 */
	static int getDepsPagesCount(DataPage dataPainter, int itemsCount) {
		return computeNbPages(dataPainter.getDataRect().height(), itemsCount, ItemsSpacing);
	}
	private void drawItemRect(Item item, int index) {
		String wholeName = ItemUtil.getCheckedName(item);
		// Tasks use 14-point plain text; other items use 13-point italic text.
		Paint textPainter = ! item.isTache() ? PdfUtil.getBlackTextPainter(13F, Typeface.ITALIC):
				PdfUtil.getBlackTextPainter(14F, Typeface.NORMAL);
		// Critical is tested before essential, so an item that is both gets the critical fill.
		Paint fillPainter = PdfUtil.getFillPainter(item.isCritical() ? 0xFFFF9696: item.isEssential() ? 0xFF31FF6B: 0xFF5096FF);
		fillItemRectangle(index, fillPainter, wholeName, textPainter);
	}
	private Paint getGroupBorderStrokePainter(Item group) {
		if (group.isCritical()) {
			return PdfUtil.getStrokePainter(Color.RED, GroupBorderWidth);
		}
		if (group.isEssential()) {
			return PdfUtil.getStrokePainter(Color.GREEN, GroupBorderWidth);
		}
		return PdfUtil.getStrokePainter(Color.BLUE, GroupBorderWidth);
	}
	private void drawLink(DepLinks.LinkData linkData, int itemsPage) {
		drawLink(linkData, itemsPage, getStrokePainter(linkData.linkType, 1));
	}
	/**
	 * Link types 2 and 0 get their own colors, and every other type is drawn black.
	 */
	private Paint getStrokePainter(int linkType, float width) {
		if (linkType== 2)
			return PdfUtil.getStrokePainter(0xFF7F00FF, width);
		else if (linkType== 0)
			return PdfUtil.getStrokePainter(Color.RED, width);
		return PdfUtil.getStrokePainter(Color.BLACK, width);
	}
	private static final float ItemsSpacing = 32;
	private static final float FirstRowLen = 144;
	private static final float GroupBorderWidth = 3;
}
