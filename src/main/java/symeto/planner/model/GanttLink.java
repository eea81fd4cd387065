/*
 * Models one dependency line between an item's row and its predecessor's row and turns it into a
 * polyline. The owner builds each link with the rows and the day positions from getAdaptedStart
 * and getAdaptedStop. It must then call resolveBreaked, updateStartIndex/updateStopIndex and
 * setStartDIndex/setStopDIndex before computeUnscaledPathLink, because that method reads the break
 * flag, the row fractions and the horizontal spreads they set. computeScaledPathLink then maps the
 * path's day-based x into pixels.
 */
package symeto.planner.model;

import android.graphics.PointF;

import java.util.ArrayList;

class GanttLink {
	
	/**
	 * Values 0 and 1 leave from the item's begin and any other value from its end; values 0 and 2
	 * arrive at the predecessor's end and any other value at its begin.
	 */
	private final int linkType;
	/**
	 * The integer part is the item's row; the fraction, set by updateStartIndex, places the line
	 * inside that row.
	 */
	private float startIndex;
	private float stopIndex;
	private final float xStart;
	private final float xStop;
	/**
	 * Multiplies itemDemiWide to push the turn further out, so lines sharing one bar side are
	 * drawn side by side.
	 */
	private int startDIndex=0;
	private int stopDIndex=0;
	/**
	 * Starts true, so a path built before resolveBreaked runs takes the double-break route.
	 */
	private boolean isBreaked=true;
	
	GanttLink(int linkType_, int startIndex_,int stopIndex_, float xStart_, float xStop_) {
		linkType=linkType_;
		startIndex=startIndex_;
		stopIndex=stopIndex_;
		xStart=xStart_;
		xStop=xStop_;

	}

	private static boolean isStartBeginLink(int link) {
		return (link==0 || link==1);
	}

	private static boolean isStopEndLink(int link) {
		return (link==0 || link==2);
	}

	/**
	 * With startIndex = row + fraction this is row + 0.125 + 0.75*fraction: row 3 with fraction
	 * 0.5 gives 3.5, so lines stay between 1/8 and 7/8 of a row.
	 */
	private float getRationedStart() { return (int) startIndex*0.25f + 0.125f + startIndex*0.75f; }//rational less than 3/4
	private float getRationedStop() { return (int) stopIndex*0.25f + 0.125f + stopIndex*0.75f; }

	int getIntStartIndex() {
		return (int) startIndex;
	}

	int getIntStopIndex() {
		return (int) stopIndex;
	}

	boolean isStartBegin() {
		return isStartBeginLink(linkType);
	}

	boolean isStopEnd() {
		return isStopEndLink(linkType);
	}

	float getStartIndex() {
		return startIndex;
	}

	float getStopIndex() {
		return stopIndex;
	}

	/**
	 * Gives the x in days where a line leaves the item: its begin or end moved outward by
	 * itemWide, or the raw date when isItemReduitTache is true. A group's end is first raised to
	 * at least begin+itemWide; for begin 10, end 10 and itemWide 0.5, an end link gives max(10,
	 * 10.5)+0.5 = 11.
	 */
	static float getAdaptedStart(int linkType, float itemBeginDate, float itemEndDate, boolean isItemReduitTache, boolean isItemGroup, float itemWide) {
		//ItemBegin or ItemEnd
		final boolean isBeginLink=isStartBeginLink(linkType);
		float date = isBeginLink ? itemBeginDate : itemEndDate;

		if(isItemReduitTache)
			return date;

		// Case Groupe without fixed badge
		if(isItemGroup && !isBeginLink)
			date = Math.max(date,itemBeginDate+itemWide);

		return isBeginLink ? date-itemWide : date + itemWide;
	}

	boolean isLinkUpping() {
		return startIndex>stopIndex;
	}

	boolean isBreaked() {
		return isBreaked;
	}

	/**
	 * Mirrors getAdaptedStart on the predecessor side: a begin moves left and an end right by
	 * itemWide, with the same group and isPredeReduitTache rules.
	 */
	static float getAdaptedStop(int linkType, float itemBeginDate, float itemEndDate, boolean isPredeReduitTache, boolean isPredeGroup, float itemWide) {
		//PredeBegin or PredeEnd
		final boolean isStopEnd=isStopEndLink(linkType);
		float date = isStopEnd ? itemEndDate : itemBeginDate;

		if(isPredeReduitTache)
			return date;

		// Case Groupe without fixed badge
		if(isPredeGroup && isStopEnd)
			date = Math.max(date,itemBeginDate+itemWide);

		return isStopEnd ? date + itemWide : date - itemWide;
	}


	/**
	 * Keeps the integer row and replaces any earlier fraction, so ratio must be in [0,1) to stay
	 * on the row: 4.3 with 0.75 becomes 4.75.
	 */
	void updateStartIndex(float ratio) {
		startIndex =(int)startIndex+ratio;
	}

	void updateStopIndex(float ratio) {
		stopIndex =(int)stopIndex+ratio;
	}

	void setStartDIndex(int i) {
		startDIndex=i;
	}

	void setStopDIndex(int i) {
		stopDIndex=i;
	}

	/**
	 * A link whose two ends face different bar sides is never breaked. When both ends face the
	 * same way, it is breaked if the day gap between xStart and xStop cannot hold both outward
	 * stubs (2*itemWide) plus itemDemiWide for each link counted on those bar sides in the same
	 * direction. Counts 0/1 are begin-side and 2/3 end-side links, even indexes when isLinkUpping
	 * is true.
	 */
	void resolveBreaked(float itemWide, float itemDemiWide, int[] startCounts, int[] stopCounts) {
		final boolean isStartBe = isStartBegin();
		final boolean isStopEnd = isStopEnd();

		if (isStartBe != isStopEnd)
			isBreaked = false;

		else if (isStartBe == isStopEnd()) {
			float deltaX = xStart - xStop;
			if (isStartBe) {
				// With itemWide 0.5, itemDemiWide 0.25 and one counted link on each side the limit
				// is 1.5, so a gap xStart-xStop of 1 gives a double break.
				isBreaked= (deltaX < (2 * itemWide + itemDemiWide * ((isLinkUpping() ? startCounts[0] : startCounts[1]) + (isLinkUpping() ? stopCounts[2] : stopCounts[3]))));
			} else {
				isBreaked= (deltaX + (2 * itemWide + itemDemiWide * ((isLinkUpping() ? startCounts[2] : startCounts[3]) + (isLinkUpping() ? stopCounts[0] : stopCounts[1]))) > 0f);
			}
		} else
			isBreaked = (false);
	}

	/**
	 * Scales day x by pxlsPerDay and then shifts it by deltaX; y is only multiplied by pxlsPerRow.
	 * The result is a new array of new points.
	 */
	static PointF [] computeScaledPathLink(PointF[] unscaledPath, float deltaX, float pxlsPerDay, float pxlsPerRow) {
		final PointF[] scaledPath = new PointF[unscaledPath.length];
		for(int i=0;i<unscaledPath.length;i++) {
			final PointF point = unscaledPath[i];
			scaledPath[i]=new PointF(deltaX + pxlsPerDay*point.x,pxlsPerRow*point.y );
		}
		return scaledPath;
	}
	
	/**
	 * Starts at the start point and makes a corner of itemWide by deltaY into a vertical at xTurn.
	 * From there it either turns once onto the stop row, or crosses near the row boundary closest
	 * to the middle onto a second vertical at xStop2; both routes end on the stop point. x stays
	 * in days, while y is rows times pxlsPerRow.
	 */
	PointF [] computeUnscaledPathLink(float pxlsPerRow, float deltaY, float itemWide, float itemDemiWide) {
		ArrayList<PointF> linkPath = new ArrayList<>();
		final int startRow = getIntStartIndex();
		final int stopRow=getIntStopIndex();

		final float yStart = getRationedStart() * pxlsPerRow; //decalage Y
		final float yStop = getRationedStop() * pxlsPerRow;
		final float deltaX = xStart - xStop;
		final PointF stopPoint = new PointF(xStop,yStop);
		final PointF startPoint = new PointF(xStart,yStart);
		final boolean isUpping = startRow > stopRow;

		final boolean isStartBeginLink = isStartBegin();
		final boolean isStopEndLink = isStopEnd();

		final float startShift = -itemWide - startDIndex * itemDemiWide;
		final float stopShift= itemWide + stopDIndex * itemDemiWide;

		// Begin-to-end links turn left of xStart and end-to-begin links right of it, spread by
		// startDIndex. Begin-to-begin links turn at whichever begin lies further left, and
		// end-to-end links at whichever end lies further right. Begin-to-begin with xStart 10,
		// xStop 8, itemWide 0.5, itemDemiWide 0.25 and stopDIndex 1 gives xTurn = 8-0.5-0.25 =
		// 7.25.
		float Dx=
			isStartBeginLink==isStopEndLink ? isStartBeginLink ? startShift : -startShift
			: isStartBeginLink ? xStop>xStart ? startShift : -deltaX-stopShift
			: xStop>xStart ? -deltaX+stopShift : -startShift;

		final float xTurn=xStart + Dx;
		final float x1 = isStartBeginLink ? xTurn+itemWide : xTurn-itemWide;

		final PointF stopPoint2 = new PointF(x1,yStart);
		final PointF stopPoint3 = new PointF(xTurn,yStart + (isUpping ? -deltaY : deltaY));

		linkPath.add(startPoint);
		linkPath.add(stopPoint2);
		linkPath.add(stopPoint3);
		
		if(isBreaked){ //double break
			final float xStop2 = xStop + (!isStopEndLink ? -stopShift : stopShift);
			// For example, yStart at 3.6 rows and yStop at 0.6 rows give a middle of 2.1, which
			// rounds to the boundary at 2 rows.
			float breakY=Math.round((yStart+yStop)/2f/pxlsPerRow)*pxlsPerRow; //Middle but modulo multiple of pxlsPerRow

			//Shift for overlapping nearest of break
			float D1 = pxlsPerRow/8f;
			float D = Math.abs(breakY - yStart);
			// When the start row is this close, break1 lands on the y of stopPoint3, so the
			// vertical run shrinks to zero instead of doubling back.
			if(D<deltaY+pxlsPerRow/8f)
				D1=D-deltaY;
			final PointF break1Point = new PointF(xTurn, breakY + (isUpping ? D1 : -D1));

			float D2 = pxlsPerRow/8f;
			D = Math.abs(breakY - yStop);
			if(D<deltaY+pxlsPerRow/8f)
				D2=D-deltaY;

			final PointF break2Point = new PointF(xStop2, breakY - (isUpping ? D2 : -D2));
			final PointF break3Point = new PointF(xStop2, yStop + (isUpping ? deltaY : -deltaY));
			// xShift points from the outer vertical back toward the bar: right for a begin side,
			// left for an end side.
			final float xShift = !isStopEndLink ? itemWide :-itemWide;
			final PointF stopPoint4 = new PointF(xStop2 + xShift,	yStop);

			linkPath.add(break1Point);
			linkPath.add(break2Point);
			linkPath.add(break3Point);
			linkPath.add(stopPoint4);
		}else { //single break
			final float xShift = !isStopEndLink ? itemWide : -itemWide;
			final PointF stopPoint4 = new PointF(xTurn + xShift,	yStop);
			// With a single break, the vertical at xTurn runs straight to deltaY short of the stop
			// row.
			linkPath.add(new PointF(xTurn, yStop + (isUpping ? deltaY : -deltaY)));
			linkPath.add(stopPoint4);
		}
		linkPath.add(stopPoint);

		return linkPath.toArray(new PointF[0]);
	}
}
