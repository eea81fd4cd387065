/*
 * Draws a Gantt chart with time running down the page and one column per item across it, spreading
 * the items over as many pages as the data width needs. createGantt first fixes the date range and
 * the day scale from the data height, collects non-worked spans from the calendar, and scales the
 * link paths. Then, on each page, it draws date ticks, gray non-worked bands, bars with labels and
 * links before finishing the page. The fields widthByDay, firstGraphDate, nbDays and dateStep are
 * set in createGantt and read by the later helpers.
 */
package symeto.planner.pdfv3;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.MyDateFormat;
import symeto.planner.model.Calendrier;
import symeto.planner.model.GanttLinks2;
import symeto.planner.model.Item;
import symeto.planner.model.TypedName;
import symeto.planner.pdflib.DataPage;
import symeto.planner.pdflib.PdfGanttBase;
import symeto.planner.pdflib.PdfUtil;
import symeto.planner.pdflib.UserDocument;
import symeto.planner.root.Global;

class PdfGantt extends PdfGanttBase {
	/**
	 * Counts pages from the data width less one rowHeight, with rowHeight as the width per item.
	 */
	static int getPagesCount(DataPage dataPainter, int nbItems) {
		return computeNbPages(nbItems, dataPainter.getDataRect().width() - rowHeight, rowHeight);
	}
	PdfGantt(UserDocument doc) {
		super(doc, FirstRowLen, rowHeight, RowsSpacing, LineHeight);
	}
	void createGantt(ArrayList<Item> items) {
		int nbItems =items.size();
		Point begEndGantt = GanttLinks2.getGanttBegEnd();
		firstGraphDate = begEndGantt.x;
		int lastGraphDate = begEndGantt.y;
		float actualDataHeight = dataRect.height() - FirstRowLen;
		int nbDays = lastGraphDate-firstGraphDate+1;
		float GraphSlack = 0.5F;
		// The days plus half a day of slack share the height, capped at 10 points per day.
		// Example: 600 points for 99 days gives about 6.03, and nbDays stays near 99. For 20 days
		// the scale is capped to 10, so nbDays becomes (600 - 5) / 10 = 59 and the axis runs past
		// the last date.
		float widthByDay = actualDataHeight / (nbDays+GraphSlack);
		widthByDay =Math.min(widthByDay, 10);
		this.widthByDay =widthByDay;
		this.nbDays = (int)((actualDataHeight-GraphSlack*widthByDay)/widthByDay);
		fillNotWorkedPeriods();
		// The tick step is a whole number of weeks: at 6 points per day, 8/6 + 1 truncates to 2,
		// so dateStep is 14 days.
		int weekWidthInDays = (int)(8/widthByDay+1);
		dateStep = weekWidthInDays * 7; // one week step time axis
		startGraph(res.getString(R.string.gantt), this.nbDays, 0);
		GanttLinks2 ganttLinks = new GanttLinks2(firstGraphDate);
		Point[] itemSpans = ganttLinks.getBeginsEnds();
		// Link path margin is six tenths of a day's width.
		float margin =widthByDay/10*6;
		fillLinkPaths(ganttLinks.getUnscaledLinkPaths(margin, widthByDay, BarsHeight));
		ArrayList<TypedName> ganttNames = TypedName.getGanttNames(items, 0, null);
		int nbPages =getPagesCount(nbItems);
		int itemsNb = getItemsByPage();
		for (int itemsPage = 0; itemsPage<nbPages; itemsPage++) {
			int begItemsIndex =itemsPage*itemsNb;
			int endItemsIndex =Math.min(nbItems, begItemsIndex+itemsNb);
			newPage(itemsPage, endItemsIndex-begItemsIndex);
			fillTimes();
			fillGrayed(notWorkedPeriods, grayFillPainter);
			fillItems(items, itemSpans, ganttNames, begItemsIndex, endItemsIndex);
			drawLinks(itemsPage, linkPainter);
			finishCurPage();
		}
	}
	private void fillItems(ArrayList<Item> items, Point[] itemSpans,
						   ArrayList<TypedName> ganttNames, int begItemsIndex, int endItemsIndex) {
		for (int i=begItemsIndex; i<endItemsIndex; i++) {
			Item item =items.get(i);
			// Bars are drawn only for items with a valid begin, while labels are drawn for every
			// item. Tasks use their begin and end, events only the begin, and any other item gets
			// a group column.
			if (item.isBeginValid()) {
				Point span = itemSpans[i];
				Paint fillPainter = getFillPainter(item);
				if (item.isTache())
					addTaskColumn(i-begItemsIndex, span.x, span.y, fillPainter);
				else if (item.isEvent())
					addEventColumn(i-begItemsIndex, span.x, fillPainter);
				else
					addGroupColumn(i-begItemsIndex, span.x, span.y, fillPainter);
			}
			TypedName ganttName = ganttNames.get(i);
			boolean isCritical = ganttName.isCritical();
			Paint labelPainter = getLabelPainter(ganttName.getTypefaceCode(), isCritical);
			drawItemLabel(i-begItemsIndex,ganttName.ganttName, labelPainter);
		}
	}
	private Paint getFillPainter(Item item) {
		return isCritical(item) ? PdfUtil.getFillPainter(Color.RED): item.isEssential() ? PdfUtil.getFillPainter(Color.GREEN): PdfUtil.getFillPainter(Color.BLUE);
	}
	private boolean isCritical(Item item) {
		return item.isCritical();
	}
	private Paint getLabelPainter(int typefaceCode, boolean isCritical) {
		return PdfUtil.getTextPainter(isCritical ? Color.RED: Color.BLACK, 13F, typefaceCode);
	}
	private boolean isNotWorked(int day) {
		return !calendar.isWorked(day);
	}
	/**
	 * Records each maximal run of non-worked days among days 0 to nbDays-1 as a Point (first day,
	 * last day + 1) relative to firstGraphDate. The extra pass at i == nbDays closes a run that
	 * reaches the end. Example: if only days 3 and 4 are not worked, the result is (3, 5).
	 */
	private void fillNotWorkedPeriods() {
		int begPeriod = -1;
		int endPeriod = -1;
		notWorkedPeriods = new ArrayList<>();
		for (int i=0; i<=nbDays; i++) {
			if (i==nbDays)
				endPeriod =i-1;
			if ((i==nbDays) || (!isNotWorked(firstGraphDate+i))) {
				if (begPeriod>=0)
					notWorkedPeriods.add(new Point(begPeriod, endPeriod+1));
				begPeriod = -1;
			} else {
				if (begPeriod<0) {
					begPeriod = i;
				}
				endPeriod = i;
			}
		}
	}
	private String getDateString(int date) {
		int month = LocalCalendar.getMonthForDate(date);
		int day = LocalCalendar.getDayOfMonthForDate(date);
		return day + " " + MyDateFormat.getShortMonth(month);
	}
	/**
	 * Draws a tick every dateStep days at the right edge of the data area, extending Spacing
	 * leftward, then a rotated date label beside each tick. Labels stop 5/7 of a step before
	 * nbDays, which is 10 days for a 14-day step, and each label is limited to one step's height
	 * less 4 points.
	 */
	private void fillTimes() {
		float yoffs = getTopItems();
		float xbeg = dataRect.right;
		float xend = xbeg - Spacing;
		for (int i=0; i<nbDays; i+=dateStep) {
			float y =yoffs+i*widthByDay;
			curPage.drawLine(xbeg, y, xend, y, thinLinePainter);
		}
		float xtext = xend+4*1.8F;
		int limit = nbDays-dateStep*5/7;
		float dateMaxWidth = dateStep*widthByDay-4;
		for (int i=0; i<limit; i+=dateStep) {
			float ytext = i*widthByDay+yoffs+2;
			String dateName = getDateString(firstGraphDate+i);
			curPage.drawVerticalText(dateName, xtext, ytext, dateMaxWidth, 0, timePainter);
		}
	}

	private ArrayList<Point> notWorkedPeriods;
	private final Paint linkPainter = PdfUtil.getStrokePainter(0xFF555555, 1);
	private final Paint thinLinePainter = PdfUtil.getBlackStrokePainter(1F);
	private final Paint timePainter = PdfUtil.getBlackTextPainter(13F, Typeface.NORMAL);
	private final Paint grayFillPainter = PdfUtil.getFillPainter(Color.LTGRAY);
	private final Calendrier calendar = Global.getCalendar();
	private float widthByDay;
	private int firstGraphDate;
	private int nbDays;
	private int dateStep;

	private static final float FirstRowLen = 144F;
	private static final float BarsHeight = 24F;
	private static final float rowHeight = BarsHeight;
	private static final float RowsSpacing = BarsHeight;
	private static final float Spacing = 24F;
	private static final float LineHeight = 6;

}
