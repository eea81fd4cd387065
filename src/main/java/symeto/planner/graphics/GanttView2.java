package symeto.planner.graphics;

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

// GanttView with horizontal scroll

public class GanttView2 extends GraphView {

// constantes
private static float HSTEP			= 0.5f;		// facteur pour 'crochet' de groupe
private static int UPDATE_DELAY		= 200;      // scroll loop msec
/**
 * Group bars are at least half a day long, so the closing diamond does not hide the opening hook
 * when a group fits in one day.
 */
private static float GROUP_MIN_BAR	= HSTEP;	// décalage pour éviter de masquer le crochet en fin de barre de groupe quand ds une case


// les colonnes ou lignes ne sont pas redessinées sauf si modification du zoom (récupèrent ds la cache)
private Paint greenPaint	= new Paint();
private Paint bluePaint		= new Paint();			  
private Paint blackPaint	= new Paint();			
private int backColor		= Color.rgb(240, 255, 240);
private Rect r				= new Rect();

private Paint linkPaint	= new Paint();
private Paint grayPaint;	

// données
private ArrayList<PointF[]> linkPaths;	// liens coordonnées calculées
private ArrayList<PointF[]> unscaledPaths;	// liens coordonnées calculées idem dans valeur dates calendaires
private Point[] beginsEnds;				// liste ordonnée des cooord XY (de ...à) des bâtons ou groupes (en date calendaire FromD-ToDate)
private int widthOffset;				// décalage pour hdr en fonction du scroll

// params pour dessin (heuristiques)
private Paint textPaint;
private Paint hdrTextPaint;
private Paint redPaint;
private float vStep0;			// avant zoom
private int vStep;				// espacement en pixel des lignes
private float textSize;			// hauteur des labels
private float widthByDay;
private int labelsWidth;
private float delta;			// epaisseur bordure de case
private GanttHdr hdr;
private int nbDays;
private int projetDays;

private HorizontalScrollView horizontalScrollView;	// éviter de redessiner le hdr à chaque scroll
private int oldScrollX;
private boolean scrollLooping;						// idem

private int firstDate;

	public GanttView2(Context context, ViewGroup root) {
		super(context);
		vStep0 = widthUnity * 24f;
		// vStep0 keeps the unrounded row height as the base for zooming; vStep is rounded again
		// from it on each zoom.
		vStep = (int)(widthUnity * 24f + 0.5f);
		textSize = getSmallTextSize(1f);
		// Truncated to whole pixels here. For example, widthUnity 2.5 gives 20 px per day.
		// setNewZooms later recomputes it without truncation.
		widthByDay = (int)(widthUnity * 8f);			
		labelsWidth = getLabelsWidth(1f);
		delta = widthUnity * 3f; 
		int darkGray = Color.rgb(85, 85, 85);
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		hdrTextPaint = new Paint(textPaint);
		redPaint =	new Paint();	// nb pas de mode mut ni 2x
		redPaint.setColor(Color.RED);
		greenPaint.setColor(Color.GREEN);
		bluePaint.setColor(Color.BLUE);
		grayPaint = new Paint();
		grayPaint.setColor(Color.LTGRAY);
		blackPaint.setColor(Color.BLACK);
		setBackgroundColor(backColor);
		
		linkPaint.setColor(darkGray);
		linkPaint.setStyle(Paint.Style.STROKE);
		linkPaint.setStrokeWidth(widthUnity);
		Debug.trace("création GanttView2 text12 %1$d widthUnity "+widthUnity, (int)textSize);
		
		// vues et leur mise en place
		hdr = new GanttHdr(context);
		GanttNames layoutColonnes = new GanttNames(context);
		FrameLayout frameGraph = root.findViewById(R.id.frame_graph);
		FrameLayout frameCal = root.findViewById(R.id.frame_cal);
		FrameLayout frameNames = root.findViewById(R.id.frame_names);
		
		frameGraph.addView(this);
		frameCal.addView(hdr);
		frameNames.addView(layoutColonnes);
		
		// construction des données des liaisons  (à faire après invalidate en cas de rotation vers grand...)	
		horizontalScrollView = root.findViewById(R.id.horizontal_scroll);
		// -1 is never a scroll position, so the first processLoop always sees a change and redraws
		// the header.
		oldScrollX = -1;							
		scrollLooping = false;						 
		horizontalScrollView.setOnTouchListener(
				new View.OnTouchListener() {			// méthode qui n'appelle pas performClick() 
					@Override						// ni invalidate_() mais ainsi suffisante ?
					public boolean onTouch(View view, MotionEvent event) {
				        if (event.getAction() == MotionEvent.ACTION_MOVE) {  
				        	processScrolling();				
				        }
				        // Returning false leaves the move to the HorizontalScrollView, which still
				        // scrolls itself.
				        return false;	// sinon fausse les commandes de scroll appelées par code
				       }
				 }
		);
		
		Point beginEnd = GanttLinks2.getGanttBegEnd();
		firstDate = beginEnd.x;
		// Both ends are included: begin 100 and end 109 give 10 days.
		projetDays = beginEnd.y - firstDate + 1;
		// nbDays is set inside the trace call and starts equal to projetDays.
		Debug.trace("GanttView2 onCreate  projetDays", nbDays = projetDays);
		
		// The paths are computed once at the initial day width and row height. scaleLinkPaths
		// rescales them on each zoom.
		fillUnscaledLinkPaths();
	}
	

	
	private void fillUnscaledLinkPaths() {
		GanttLinks2 ganttLinks = new GanttLinks2(firstDate);		// les coordonnées ordonnées des cases/barres de gantt
		beginsEnds = ganttLinks.getBeginsEnds();
		float hDelta = HSTEP*widthByDay;
		unscaledPaths = ganttLinks.getUnscaledLinkPaths(hDelta, widthByDay, vStep);
	}
	
	@Override
	protected PointF getDefaultZooms() {
		  // Also sets the hZoom field. This is the zoom that fits the whole project beside the
		  // labels: (1080-240)/20/42 = 1.0. setDefaultZooms then clamps it.
		  hZoom = (widthPixels - labelsWidth)/widthByDay/projetDays;
		  return new PointF(hZoom, 1.0f); 
	}

	// Appelé par le listener et zooms dans Gantt
	
	@Override
	public void setNewZooms(float hZoom, float vZoom) {	
		super.setNewZooms(hZoom, vZoom);
		hdr.requestLayout();
		widthByDay = getWidthUnity(hZoom)*8f;
		// recalcul de nbDays
		int maxDays = (int)((widthPixels - labelsWidth)/widthByDay);
		// There are at least enough days to fill the visible width, even for short projects.
		nbDays = Math.max(projetDays, maxDays);
		vStep = Math.round(vStep0*vZoom);
		// Forces processLoop to redraw the header even if the scroll position has not moved.
		oldScrollX = -1;								// sinon refuse de réafficher
		processScrolling();
		scaleLinkPaths();
	} 
	
	protected void scaleLinkPaths() {
		// modification des coordonnées des liens barres
		float dx= 0f;
		// linkPaths is only assigned here, so setNewZooms must run before the first onDraw.
		linkPaths = GanttLinks2.getScaledPaths(unscaledPaths, dx, widthByDay, vZoom);
		Debug.trace("GanttView2 scaleLinkPaths nb scaled link paths", linkPaths.size());
	} 

	
/*
 * gestion du hdr calendaire
 */

	// blocage de rafraichissement en cas de multi-scroll consécutifs
	
	public void processScrolling() {
		// Only one delayed loop runs at a time. Moves made during it update the offset and header
		// directly.
		if (!scrollLooping) { 
			processLoop();
		} else {
		horizontalScrollView.computeScroll();
		widthOffset = horizontalScrollView.getScrollX();
		hdr.invalidate();
		oldScrollX = widthOffset;
		}
	}
	
	
	/**
	 * Polls scrollX every UPDATE_DELAY ms while it keeps changing, so a fling that goes on after
	 * the touch still updates the header. It stops when two samples match.
	 */
	private void processLoop() {
		// détecte le 'stoppage' en fin de scroll (seules modification exacte pour reset scrollPos)
		horizontalScrollView.computeScroll();
		widthOffset = horizontalScrollView.getScrollX();
		if (widthOffset != oldScrollX) {
			hdr.invalidate();

			oldScrollX = widthOffset;
			scrollLooping = true;
			postDelayed(new Runnable() {
			      public void run() {
			        processLoop();
			      }
			    } , UPDATE_DELAY);
		} else scrollLooping = false;
	}
	
	
	
	public class GanttHdr extends View {

		public GanttHdr(Context context) {
			super(context);
			setBackgroundColor(backColor);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			// Spacing of header marks in days: every 4 weeks below zoom 3/8, every 2 weeks below
			// 3/4, otherwise weekly.
			int hStep = (hZoom < 3f/8f) ? 28 : (hZoom < 3f/4f) ? 14 : 7;	// valeur à moduler avec zoom
			for (int hDay = 0; hDay < nbDays; hDay += hStep) {		
				// Shifted by the scroll offset so the header follows the graph. Marks scrolled off
				// to the left are skipped.
				int left = Math.round(hDay * widthByDay - widthOffset);
				if (left >= 0) {
					int y = getHeight();
					canvas.drawLine(left, 0, left, y, blackPaint);
					String text = CalUtil.dayMonth(firstDate + hDay);
					float xText = left;
					// The label baseline sits at 4/5 of the unzoomed row height.
					canvas.drawText(text, xText, vStep0-vStep0/5f, hdrTextPaint);
				}
			}
		}
	}
	
	
/*
 * gestion des labels colonne, appelé seulement en cas de progression du scrolling
 * (pas de synchro avec GanttView pour gestion séparée et enrichie si besoin)
 */
	public class GanttNames extends View {

		private ArrayList<TypedName> names;

		public GanttNames(Context context) {
			super(context);
			setBackgroundColor(backColor);
			// Names take 94% of the label column and are drawn from a 3% margin, which leaves 3%
			// on each side.
			float namesWidth = labelsWidth*.94f;							
			names = TypedName.getGanttNames(items, namesWidth, textPaint);
			
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int y = 0;
			for (TypedName colonne : names) {
				// Row i has its baseline at vStep*(i+1), the same as the bars in
				// GanttView2.onDraw, so names must follow the item order.
				y += vStep;
				// This changes the shared textPaint. The header uses its own copy, hdrTextPaint.
				textPaint.setColor(colonne.isCritical() ? Color.RED : Color.BLACK);
				Typeface typeFace = colonne.getTypeface();
				textPaint.setTypeface(typeFace);
				// Centres the text in the row. With vStep 48 and textSize 24, it is drawn at y-12.
				float yPos = y-(vStep-textSize)*.5f;
				canvas.drawText(colonne.ganttName, labelsWidth*.03f, yPos, textPaint);	// 0.03 for 1:
			}
		}
	}

	
	/*
	 * méthodes draw pour gantt view
	 */
	// la Yposition est calculée depuis le début (x topLeft)	

	private void drawBar(Canvas canvas, int y, float hDay, float hDay2, boolean small, Paint paint) {	
		// A full bar spans 7/8 to 1/8 of the row above y. A small bar spans 7/8 to 11/16. With
		// vStep 48 that is y-42 to y-6, or y-42 to y-33.
		int yup = y-(int)(vStep*.875f);	
		int ybot = y-(int)(vStep*(small?.6875f:.125f));
		// Bars wholly outside day 0..nbDays are skipped.
		if (hDay <= nbDays && hDay2 >= 0) {			// nécessaire sinon marques dans NamesLayout 
			int xleft = (int)((hDay > 0)? hDay*widthByDay:0);	// à moins que nbDays soit compté en +1
			// The right edge is one pixel short, so adjacent bars keep a gap.
			int xright = (int)(hDay2*widthByDay - 1);
			r.set(xleft, yup, xright, ybot);
			canvas.drawRect(r, paint);
		}
	}
	
	


	private void drawDiamond(Canvas canvas, int y, float hDay, Paint paint) {  
		if (hDay <= nbDays && hDay >= 0) {
			hDay *= widthByDay;
			int hStep = (int)(HSTEP*widthByDay);
			path.reset();
			// The diamond is centred on hDay and is one day wide, running from y-vStep/8 up to
			// y-7/8 vStep. It reuses the shared path.
			path.moveTo((int)hDay, 		y-vStep/8f);
			path.rLineTo(-hStep, 		-vStep*3/8f);
			path.rLineTo(hStep, 		-vStep*3/8f);
			path.rLineTo(hStep, 		vStep*3/8f);
			path.rLineTo(-hStep, 		vStep*3/8f);
			canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * Fills a half-day rectangle from the diamond top down to its middle (y-vStep/2). The
	 * rectangle lies right of the point when beg is true and left of it otherwise, forming the
	 * group hook.
	 */
	private void drawDiamondQuarter(Canvas canvas, int y, float hDay, boolean beg, Paint paint) {
		// appelé éventuellement après drawDiamond() pour reboucher un bout (attention pas de concavités écrasées !)
		if (hDay <= nbDays && hDay >= 0) {
			int xleft = (int)(hDay*widthByDay);
			int wStep = (int)(HSTEP*widthByDay);
			int yup = (int)(y-vStep*.875f);
			int ybot = (int)(y-vStep*.5f);
			if (beg) {
				r.set(xleft, yup, xleft+wStep, ybot);
			} else {
				r.set(xleft-wStep, yup, xleft, ybot);
			}
			canvas.drawRect(r, paint);
		}
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn when there is no current project.
		if (Global.checkProjetItem()) {
			int heightPixels = getHeight();
			
			// fill gray nonWorked days
			for (int hDay = 0; hDay < nbDays; hDay++) {
				if (!Global.getCalendar().isWorked(firstDate + hDay)) {
					int xleft = Math.round(hDay * widthByDay);
					// Both edges are rounded from the day index, so adjacent gray days meet
					// without a gap or overlap.
					int xright = Math.round((hDay+1) * widthByDay);		// cale le rect sur pixel brut..
					r.set(xleft, 0, xright, heightPixels);
					canvas.drawRect(r, grayPaint);
				}
			}

			// trait de début d'axe X adapté à la hauteur du graphe
			canvas.drawLine(0f, 0f, 0f, heightPixels, blackPaint);  
			
			// dessin des bâtons ou losanges de groupe
			int y;							
			// beginsEnds[i] holds day offsets from firstDate for items.get(i). Both must keep the
			// same order and length.
			for (int i = 0; i < nbItems; i++) {
				y = vStep*(i+1);
				Item item = items.get(i);
				Paint paint = getItemFillPainter(item);
				Point foreBack = beginsEnds[i];
				if (item.isTache() )
					drawBar(canvas, y, foreBack.x, foreBack.y, false, paint);
				else {
					drawDiamond(canvas, y, foreBack.x, paint);	
					if (item.isGroupe()) {
						drawDiamondQuarter(canvas, y, foreBack.x, true,  paint);
						// Example: a group with x=5 and y=5 ends at 5.5.
						float hDay2 = Math.max(foreBack.y, foreBack.x+GROUP_MIN_BAR);// recalage si 1j
						drawBar       (canvas, y, foreBack.x, hDay2, true, paint);
						drawDiamond		 (canvas, y, hDay2, paint);
						drawDiamondQuarter(canvas, y, hDay2, false, paint);
					}
				}
			}
			
			// liens placés
			for (PointF[] linkPathPoints : linkPaths) {
				fillPathForLinkPath(linkPathPoints);
				canvas.drawPath(path, linkPaint);
			}
		}
	}   
	
	private Paint getItemFillPainter(Item item) {
		return item.isCritical()? redPaint
		      :item.isEssential()? greenPaint
		      :                    bluePaint;
	}
	
	// construction de la courbe complexe reliant deux cases (optimisé ?)
	
	private void fillPathForLinkPath(PointF[] linkPathPoints) {
		path.reset();	
		PointF refPointF=linkPathPoints[0];									
		path.moveTo(refPointF.x, refPointF.y);
		refPointF=linkPathPoints[1];												
		path.lineTo(refPointF.x, refPointF.y);																		
		PointF curPointF = linkPathPoints[2];												
		path.quadTo(curPointF.x, refPointF.y, curPointF.x, curPointF.y);
		refPointF = linkPathPoints[3]; 
		path.lineTo(refPointF.x, refPointF.y);
		int n = linkPathPoints.length;
		if (n > 6) {
			curPointF = linkPathPoints[4]; 
			path.lineTo(curPointF.x, curPointF.y);
			refPointF = linkPathPoints[5]; 
			path.lineTo(refPointF.x, refPointF.y);
		}
		curPointF = linkPathPoints[n-2]; 
		path.quadTo(refPointF.x, curPointF.y, curPointF.x, curPointF.y);
		PointF endPointF = linkPathPoints[n-1];  
		path.lineTo(endPointF.x, endPointF.y);
		// flèche orientée selon le sens d'arrivée
		float h = endPointF.x > refPointF.x ? -delta : delta;
		path.moveTo(endPointF.x+3f*h, endPointF.y-h); 
		path.lineTo(endPointF.x, endPointF.y);	       
		path.lineTo(endPointF.x+3f*h, endPointF.y+h);  

	}

/*
 * initialisation à la création du  GanttView2  (CLR et changements de GanttWidth)
 */
	@Override
	protected  void onMeasure(int widthSpec, int heightSpec) {
		// Ignores the specs: the width covers nbDays, and the height gives one row per item plus
		// one spare row.
		setMeasuredDimension(Math.round(nbDays*widthByDay), (nbItems+1)*vStep);
	}

}
