/*
 * Draws a scrollable Gantt chart across three frames of a host layout: the chart body (this view),
 * a date header (GanttHdr) and a column of item names (GanttNames). The constructor reads the
 * project's first and last day, then precomputes per-row begin/end days and link paths at zoom 1.
 * Each setNewZooms call recomputes the day width, the visible day count, the row height and the
 * scaled link paths before the next draw. The horizontal scroll is polled by processLoop, which
 * copies the offset into widthOffset so the header redraws its dates in step. Items, beginsEnds
 * and the names list are all read by the same row index.
 */
package symeto.planner.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.CalUtil;
import symeto.planner.common.Debug;
import symeto.planner.model.GanttLinks2;
import symeto.planner.model.Item;
import symeto.planner.model.TypedName;
import symeto.planner.root.Global;

public class GanttView2  extends GraphView {

/**
 * firstDate is the project's first day number, and column d shows day firstDate + d. projetDays is
 * the inclusive span to the last day. nbDays is at least projetDays, and setNewZooms widens it to
 * fill the screen.
 */
private int firstDate,projetDays,nbDays;
private int vStep;
/**
 * Row height at vertical zoom 1. vStep is recomputed from it on each zoom, while the header text
 * keeps using vStep0.
 */
private final float vStep0;
/**
 * Pixels per day column. At construction it is truncated to whole pixels; after each setNewZooms
 * it is 8 * widthUnity * hZoom, unrounded.
 */
private float widthByDay;
/**
 * Current horizontal scroll position of the chart. GanttHdr subtracts it so the dates line up with
 * the scrolled columns.
 */
private int widthOffset;

/**
 * Built once at zoom 1; scaleLinkPaths rebuilds linkPaths from it on every zoom change, and onDraw
 * strokes linkPaths.
 */
private ArrayList<PointF[]> unscaledPaths;
private ArrayList<PointF[]> linkPaths;
/**
 * Per row, the begin (x) and end (y) day relative to firstDate.
 */
private Point[] beginsEnds;

/**
 * Arrowhead size for links, 0.2 of a day width, set in setNewZooms.
 */
private float delta;

private final Paint greenPaint = new Paint(),bluePaint = new Paint(),
	blackPaint = new Paint(),redPaint, grayPaint;
private final int backColor = Color.rgb(240, 255, 240); // vert clair
private final Rect r = new Rect();
private final Paint 
	linkPaint = new Paint();

private final HorizontalScrollView horizontalScrollView;
/**
 * Last scroll offset seen. -1 differs from any real scroll position, so it forces the next poll to
 * treat the offset as changed.
 */
private  int oldScrollX;
/**
 * True while a delayed processLoop is pending, so touch moves do not start a second polling chain.
 */
private boolean scrollLooping;

private final Paint hdrTextPaint;
private final GanttHdr hdr;

private final Paint textPaint;
private final float textSize;

private final int labelsWidth;

    //----------------------------------------------------------------------------------
    public GanttView2(Context context, ViewGroup top)
    //----------------------------------------------------------------------------------
    {
        super(context);
        // Sizes derive from widthUnity. For example, with widthUnity 3 rows are 72 px, a day is 24
        // px and the names column is 288 px.
        textSize = getSmallTextSize(1);
        vStep0 = 24 * widthUnity;
        vStep = (int) (24 * widthUnity + 0.5F);
        widthByDay = (int) (8 * widthUnity);
        labelsWidth = getLabelsWidth(1);

        int grey = Color.rgb(85, 85, 85);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        // Copied before GanttNames changes textPaint's colour and typeface per row, so header
        // dates keep plain black text.
        hdrTextPaint = new Paint(textPaint);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        greenPaint.setColor(Color.GREEN);
        bluePaint.setColor(Color.BLUE);
        grayPaint = new Paint();
        grayPaint.setColor(Color.LTGRAY);
        blackPaint.setColor(Color.BLACK);
        setBackgroundColor(backColor);

        linkPaint.setColor(grey);
        linkPaint.setStyle(Paint.Style.STROKE);
        linkPaint.setStrokeWidth(widthUnity);

        Debug.trace("création GanttView2 text12 %1$d widthUnity "+widthUnity, (int) textSize) ;

        // GanttNames reads textPaint, labelsWidth and the inherited items in its constructor, so
        // it must be built after they are set above.
        hdr = new GanttHdr(context);
        GanttNames ganttNames = new GanttNames(context);
        FrameLayout frameGraph = top.findViewById(R.id.frame_graph),
                frameCal = top.findViewById(R.id.frame_cal),
                        frameNames = top.findViewById(R.id.frame_names);

  		frameGraph.addView(this);
  		frameCal.addView(hdr);
  		frameNames.addView(ganttNames);

        horizontalScrollView = top.findViewById(R.id.horizontal_scroll);

        oldScrollX = -1;
        scrollLooping = false;
        // Returning false lets the scroll view still handle the move; the listener only starts or
        // refreshes the scroll polling.
        @SuppressLint("ClickableViewAccessibility") OnTouchListener onTouchListener = (v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_MOVE) processScrolling();
            return false;
        };
        horizontalScrollView.setOnTouchListener(onTouchListener);

        Point beginEnd = GanttLinks2.getGanttBegEnd();
        firstDate = beginEnd.x;
        // Inclusive count: a project from day 100 to day 129 gives 30 days.
        projetDays = beginEnd.y - firstDate + 1;
        nbDays = projetDays;

		Debug.trace("GanttView2 onCreate  projetDays", projetDays) ;

        // Paths are computed with the construction-time widthByDay and vStep, that is at zoom 1,
        // and are rescaled later.
        fillUnscaledLinkPaths();
		
    } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
    private void fillUnscaledLinkPaths()
    //----------------------------------------------------------------------------------
    {
    	GanttLinks2 ganttLinks = new GanttLinks2(firstDate);
    	
    	beginsEnds = ganttLinks.getBeginsEnds();

    	// Link points start half a day in, at the middle of the day column.
    	float xOrigin = 0.5F * widthByDay;
    	unscaledPaths = ganttLinks.getUnscaledLinkPaths(xOrigin, widthByDay, vStep);

    } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	protected PointF getDefaultZooms()
	//----------------------------------------------------------------------------------
	{
		// Horizontal zoom that fits the whole project into the screen width beside the names
		// column, for example (1080 - 288) / 24 / 30 = 1.1. The field hZoom is also set here, and
		// the vertical zoom defaults to 1.
		hZoom = (widthPixels - labelsWidth) / widthByDay / projetDays;
		return new PointF(hZoom,1);
	} //----------------------------------------------------------------------------------


     //----------------------------------------------------------------------------------
    public void setNewZooms(float hZoom1, float vZoom)
    //----------------------------------------------------------------------------------
    {
      	super.setNewZooms(hZoom1, vZoom);
      	hdr.requestLayout();

      	widthByDay = 8 * getWidthUnity(hZoom1);
      	// The chart is widened to fill the screen when the project is short. With widthUnity 3 and
      	// hZoom 0.5 a day is 12 px, and (1080 - 288) / 12 = 66, so nbDays = max(30, 66) = 66.
      	nbDays = Math.max(projetDays, (int) ((widthPixels - labelsWidth) / widthByDay));

        delta = widthByDay * 0.2F;

    	vStep = Math.round(vStep0 * vZoom);

        oldScrollX = -1; // provoque relecture de scrollX
        // Restarts polling so the header reads the scroll offset after the size change.
        processScrolling();
     	// linkPaths is only filled here, so setNewZooms must run once before the first onDraw,
     	// which iterates over it.
     	scaleLinkPaths();

    } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
     protected void scaleLinkPaths()
     //----------------------------------------------------------------------------------
     {
     	float xOrigin = 0;

        // Scaling uses vZoom from GraphView, which super.setNewZooms has just set.
        linkPaths = GanttLinks2.getScaledPaths(unscaledPaths, xOrigin, widthByDay, vZoom);
         Debug.trace("GanttView2 scaleLinkPaths nb scaled link paths", linkPaths.size()) ;
     } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	 public void processScrolling()
	//----------------------------------------------------------------------------------
	{
		// Only one polling chain runs at a time. While one is active, a move just refreshes the
		// offset and the header at once.
		if(!scrollLooping){
    		processLoop();
    	} else {

			horizontalScrollView.computeScroll();

			widthOffset = this.horizontalScrollView.getScrollX();
			hdr.invalidate();
			oldScrollX = widthOffset;
    	}
	} //----------------------------------------------------------------------------------
  	 
	 //----------------------------------------------------------------------------------
	 private void processLoop()
	 //----------------------------------------------------------------------------------
	{
		// Polls the scroll offset every 200 ms while it keeps changing, so a fling that continues
		// after the finger lifts still moves the header. The chain ends on the first poll that
		// finds the offset unchanged.
		horizontalScrollView.computeScroll();

		widthOffset = this.horizontalScrollView.getScrollX();
		if(widthOffset != oldScrollX){
			hdr.invalidate();
			oldScrollX = widthOffset;
			scrollLooping = true;
			postDelayed(new Runnable() { public void run() {
				processLoop();
			} }, 200);
		} else scrollLooping = false;
	} //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	private void drawBar(Canvas canvas, int rowBottom, float begin,
						 float end, boolean half, Paint fillPaint)
	//----------------------------------------------------------------------------------
	{
		// A full bar spans 7/8 to 1/8 of a row above rowBottom. A half bar spans 7/8 to 11/16.
		// With vStep 24 that is rowBottom-21 to rowBottom-3, or rowBottom-21 to rowBottom-16.
		int y1 = rowBottom - (int) (vStep * 0.875F), // 0.875 = 0.5 + 0.25 + 0.125
			y2 = rowBottom - (int) (vStep * (half ? 0.6875F : 0.125F));
		// begin and end are day offsets from firstDate and may be fractional.
		float day1, day2;
		// Bars wholly outside 0..nbDays are skipped; a bar starting before day 0 is clipped to the
		// left edge.
		if(begin > nbDays || end < 0)return; // hors limites qui ne sont pas visibles

		day1 = begin > 0 ? begin * widthByDay : 0F;
		// One pixel is dropped at the right so adjacent bars stay apart. For example, begin 2 and
		// end 5 with 24 px days fill x 48 to 119.
		day2 = end * widthByDay - 1;
		r.set((int) day1, y1, (int) day2, y2);
		canvas.drawRect(r, fillPaint);
	} ///----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	private void drawDiamond(Canvas canvas, int rowBottom, float day, Paint fillPaint)
	//----------------------------------------------------------------------------------
	{
		if(day > nbDays || day < 0)return; // hors limites qui ne sont pas visibles

		// hauteur du losange à 75%
		int x0 = (int) (day * widthByDay), delta = (int) (widthByDay * 0.5F);
		// The local delta is half a day width and hides the arrowhead field of the same name. The
		// diamond is one day wide and spans 1/8 to 7/8 of the row height above rowBottom.
		this.path.reset();
		this.path.moveTo(x0, rowBottom - vStep / 8.0F); // sommet inférieur
		this.path.rLineTo(-delta, vStep * -3 / 8.0F); // vers le sommet gauche
		this.path.rLineTo(delta, vStep * -3 / 8.0F);  // vers le sommet supérieur
		this.path.rLineTo(delta, vStep * 3 / 8.0F);  // vers le sommet droit
		this.path.rLineTo(-delta, vStep * 3 / 8.0F); // retour au sommet inférieur
		canvas.drawPath(this.path, fillPaint);
	} ///----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	private void drawDiamondQuarter(Canvas canvas, int rowBottom, float day,
									boolean leftBar, Paint fillPaint)
	//----------------------------------------------------------------------------------
	{
		if(day > nbDays || day < 0)return;
		// Fills the upper half of the diamond's height on the side facing the group's bar: to the
		// right for a group start (leftBar), to the left for a group end.
		int x0 = (int) (day * widthByDay), delta = (int) (widthByDay * 0.5F),
				y1 = (int) (rowBottom - vStep * 0.875F), // 0.875 = 0.5 + 0.25 + 0.125
				y2 = (int) (rowBottom - vStep * 0.5);

		if(leftBar)r.set(x0, y1, x0 + delta, y2);
		else r.set(x0 - delta, y1, x0, y2);
		canvas.drawRect(r, fillPaint);
	} ///----------------------------------------------------------------------------------
	
	
    //----------------------------------------------------------------------------------
	@Override
   	protected void onDraw(Canvas canvas) 
	//----------------------------------------------------------------------------------
	{
		Paint fillPaint;
		Point point;
		int  y0, x0, x1;
		float halfBar = 0.5F;
		// Nothing is drawn unless Global.checkProjetItem returns true.
		if(!Global.checkProjetItem()) return;

		int height = getHeight();
		boolean workday;

		// jours non travaillés en gris
		for(int day = 0; day < nbDays;day++){
		    // Every column up to nbDays is checked, including days added past the project end to
		    // fill the screen.
		    workday = Global.getCalendar().isWorked(day + firstDate);
		    if(!workday){
				// Both edges are rounded separately so neighbouring grey columns touch without
				// gaps.
				x0 = Math.round(day * widthByDay);
				x1 = Math.round((day + 1) * widthByDay);
				r.set(x0, 0, x1, height);
				canvas.drawRect(r, grayPaint);
			}
		}

		canvas.drawLine(0, 0, 0, height, blackPaint);

		Item item;
		boolean isTache,isGroup;
		
		// tracé des tâches et jalons
		for(int i = 0;i < nbItems;i++){
			// Row i has its bottom at vStep * (i + 1), so row 0 spans 0 to vStep.
			y0 = vStep * (i + 1);
				
			item = items.get(i);
			// Items without a valid begin get no shape, but their row stays reserved so rows keep
			// matching the names column.
			if(!item.isBeginValid())continue;
			fillPaint = getItemFillPainter(item);
			isTache = item.isTache();
			point = beginsEnds[i];
			
			// Tasks get a full bar; every other item gets a diamond at its begin day.
			if(isTache) drawBar(canvas,y0,point.x,point.y,false,fillPaint);
			else {

				drawDiamond(canvas,y0,point.x,fillPaint);
				isGroup = item.isGroupe();
				
				// Groups also get a half-height bar to their end, marked by a second diamond.
				if(isGroup){
					
					drawDiamondQuarter(canvas,y0, point.x,true,fillPaint);
					// fin du groupe, au moins une demi-journée après le début
					float end = Math.max(point.y, point.x + halfBar);
					// For example, point.x 10 and point.y 10 give an end of 10.5, so the two
					// diamonds do not coincide.
					drawBar(canvas,y0,point.x,end,true,fillPaint);
					drawDiamond(canvas,y0,end,fillPaint);
					drawDiamondQuarter(canvas,y0,end, false,fillPaint);
				}
			}
		}

		// Links are stroked last so they lie over the bars. Each one reuses the shared path, which
		// fillPathForLinkPath resets.
		for(PointF[] linkPath:linkPaths){
				fillPathForLinkPath(linkPath);
				canvas.drawPath(path,linkPaint);
		}
	} ///----------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------
	private Paint getItemFillPainter(Item item)
	//----------------------------------------------------------------------------------
	{
		// Critical takes precedence over essential; anything else is blue.
		return item.isCritical() ? redPaint : item.isEssential() ? greenPaint : bluePaint;
	} ///----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	private void fillPathForLinkPath(PointF[] pointfs)
	//----------------------------------------------------------------------------------
	{
		PointF point0, point1, point2, point3, point4, point5, pointA;
		// Needs at least four points. With six points the path is straight, rounded corner,
		// straight, rounded corner, straight. With eight, points 4 and 5 add two straight segments
		// before the second corner.
		int l = pointfs.length;
		point0 = pointfs[0];
		this.path.reset();
		this.path.moveTo(point0.x, point0.y);
		point1 = pointfs[1];
		this.path.lineTo(point1.x, point1.y);
		point2 = pointfs[2];
		// The control point sits at the corner (point2.x, point1.y), so the turn is a rounded
		// right angle rather than a diagonal.
		this.path.quadTo(point2.x, point1.y, point2.x, point2.y);
		point3 = pointfs[3];
		this.path.lineTo(point3.x, point3.y);
		point5 = point3;

		if(l > 6) {
			point4 = pointfs[4];
			this.path.lineTo(point4.x, point4.y);
			point5 = pointfs[5];
			this.path.lineTo(point5.x, point5.y);
		}
		pointA = pointfs[l - 2];
		this.path.quadTo(point5.x, pointA.y, pointA.x, pointA.y);
		point0 = pointfs[l - 1];
		this.path.lineTo(point0.x, point0.y);
		// flèche
		float sign = (point0.x > point5.x ? -1 : 1) * delta;
		this.path.moveTo(point0.x + 3 * sign, point0.y - sign);
		this.path.lineTo(point0.x, point0.y);
		this.path.lineTo(point0.x + 3 * sign, point0.y + sign);
	} ///----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	//----------------------------------------------------------------------------------
	{
		// Measure specs are ignored. Width is nbDays columns and height is one row per item plus
		// one spare row, so the horizontal scroll view pans over a chart wider than the screen.
		setMeasuredDimension(Math.round(nbDays * widthByDay), vStep * (nbItems + 1));		
	} ///----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	public class GanttHdr extends View
    //----------------------------------------------------------------------------------
	{
        //----------------------------------------------------------------------------------
		public GanttHdr (Context context) {
			super(context);
            setBackgroundColor(backColor);
		} //----------------------------------------------------------------------------------
		
		//----------------------------------------------------------------------------------
		@Override
		protected void onDraw(Canvas canvas) 
		//----------------------------------------------------------------------------------
		{
			// Label spacing follows the horizontal zoom: every 28 days below 0.375, every 14 below
			// 0.75, otherwise every 7.
			float hScale = hZoom;
			int step = (hScale < 0.375 ? 28 : hScale < 0.75 ? 14 : 7),x;

			for(int i = 0;i < nbDays;i += step){
				
				// widthOffset shifts the ticks to match the scrolled chart; ticks scrolled off to
				// the left are skipped.
				x = Math.round(i * widthByDay - widthOffset);
				if(x >= 0) {
					canvas.drawLine(x, 0, x, getHeight(), blackPaint);
					String date = CalUtil.dayMonth(firstDate + i);

					// The baseline sits at 4/5 of the unzoomed row height, so the header text does
					// not move with the vertical zoom.
					canvas.drawText(date, x, vStep0 - vStep0 / 5, hdrTextPaint);
				}
			}
		} //----------------------------------------------------------------------------------		
	}  ///----------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------
			public class GanttNames extends View
	//----------------------------------------------------------------------------------	
	{
		/**
		 * Row labels built once from items at construction; list position gives each label's row.
		 */
		private final ArrayList <TypedName> names ;

        //----------------------------------------------------------------------------------
		public  GanttNames(Context context) {
			super(context);
			setBackgroundColor(backColor);

			// Names are prepared to fit 94% of the names column, matching the 3% left indent used
			// in onDraw.
			names = TypedName.getGanttNames(items,labelsWidth * 0.94F, textPaint);
		} //----------------------------------------------------------------------------------
		
		//----------------------------------------------------------------------------------
		@Override
		protected void onDraw(Canvas canvas) 
		//----------------------------------------------------------------------------------
		{
			int y = 0;
			String name;
			Typeface typeface;
			for(TypedName typedName : names){

				name = typedName.ganttName;
				// Rows match the chart rows: name k ends at vStep * (k + 1).
				y += vStep;
				// textPaint is shared, so colour and typeface are set for every row rather than
				// carried over.
				textPaint.setColor((typedName.isCritical() ? Color.RED : Color.BLACK));
				typeface = typedName.getTypeface();
				textPaint.setTypeface(typeface);
				// Centres the text height in the row. With vStep 72 and textSize 36, the first
				// row's baseline is 72 - 18 = 54.
				float ybase = y - (vStep - textSize) * 0.5F ;
				canvas.drawText(name, labelsWidth * 0.03F, ybase, textPaint);

			}
		} //----------------------------------------------------------------------------------

	} ///----------------------------------------------------------------------------------

}
