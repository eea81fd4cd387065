/*
 * Shows either the Gantt view or the dependencies view, chosen by the "Is gantt" intent extra, and
 * applies zoom to it from the zoom buttons or a two-finger pinch. The zoom factors live in
 * zoomFactors, survive rotation through the saved instance state, and reach the view only through
 * setNewZooms. The pinch listener gets every touch event in dispatchTouchEvent before any child
 * view does.
 */
package symeto.planner.graphics;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import symeto.planner.R;
import symeto.planner.root.ProjectRootActivity;

// affiche le Gantt ou les dépendances, avec zooms (boutons ou deux doigts)

public class GraphActivity extends ProjectRootActivity {
	
private boolean vZoomOn;			// zoom vertical appliqué aussi si coché

private GraphView graph;
private PointF zoomFactors; 
private OnMultiTouch toucher;

private class OnMultiTouch implements View.OnTouchListener {
	
	/**
	 * Squared distances, in pixels, 20 px either side of the reference finger gap; for example,
	 * fingers 100 px apart give dMax2 = 120² = 14400 and dMin2 = 80² = 6400.
	 */
	private float dMin2, dMax2;		// seuils minimum et maximum² -modifiés du facteur de zooming in PIXELS
	private boolean zooming = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
	    switch (e.getActionMasked()) {
	    case MotionEvent.ACTION_POINTER_DOWN:
            // When a second finger lands, its current distance becomes the reference for later
            // moves.
            float d2 = d2(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
			setupPoints0(d2);
	        return true;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	zooming = false;
	        break;
	    case MotionEvent.ACTION_MOVE:
	        final int pointerCount = e.getPointerCount();
	        if (pointerCount > 1) {
				float d2new = d2(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
				// Each time a threshold is crossed, one zoom step runs and the reference resets to
				// the current gap, so a continuous pinch gives one 1.2x step about every 20 px.
				if (zooming) {
					if (checkZoom(d2new)) {	
	        			setupPoints0(d2new);		
					}
					return true;
				} else {
					setupPoints0(d2new);
					return true;
				}
	        } else {
	        	// A single finger ends pinch mode, so the event falls through to normal scrolling.
	        	zooming = false;
	        }
	    }
		return false;
	}
	
	private void setupPoints0(float d2) {
		float delta = (float)Math.sqrt(d2) + 20f; 
		dMax2 = delta*delta;
		delta = (float)Math.sqrt(d2) - 20f;
		// Below 20 px of separation, -1 makes zoom-out impossible, since a squared distance is
		// never negative.
		dMin2 = (delta >= 0)? delta*delta : -1f;
		zooming = true;
	}
	
	private boolean checkZoom(float d2left) {
		boolean done = true;
		// The comparison stays in squared units, so no square root is taken on each move.
		if (d2left >= dMax2) 
			onZoomsCommand(true);
		else if (d2left <= dMin2) 
			onZoomsCommand(false);
		else
			done = false;
		return done;
	}
	
    private float d2(float x1, float y1, float x2, float y2) {
    	float dx = (x2 - x1);
    	float dy = (y2 - y1);
    	return dx*dx + dy*dy;
    }
}


	
/*
 * Cycles de vie
 */

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean isGanttView = intent.getBooleanExtra("Is gantt", false);
		int mainLayout = isGanttView ?  R.layout.gantt_2 : R.layout.dependences;
		ViewGroup root = (ViewGroup)View.inflate(this, mainLayout, null);	
		setContentView(root);
		
		if (isGanttView) {
			graph =  new GanttView2(this, root);
		} else {		// DependencesView
			FrameLayout frame = this.findViewById(R.id.frame_graph);
			graph = new DependencesView(this);
			frame.addView(graph);
		}
		toucher = new OnMultiTouch();
		
		ZoomControls zoomControls = this.findViewById(R.id.zoomControls1);
		zoomControls.setOnZoomInClickListener(v -> onZoomsCommand(true));   
		zoomControls.setOnZoomOutClickListener(v -> onZoomsCommand(false)); 
		CheckBox checkBox = findViewById(R.id.check1);
		checkBox.setOnClickListener(v -> vZoomOn = checkBox.isChecked());
		// On rotation, the saved factors are reapplied directly and skip the default fit.
		if (savedInstanceState != null) {	
			vZoomOn = savedInstanceState.getBoolean("Zoom cked");
			zoomFactors = new PointF(savedInstanceState.getFloat("H Zoom"), savedInstanceState.getFloat("V Zoom"));
			graph.setNewZooms(zoomFactors.x, zoomFactors.y);
		} else {
			// The default fit is clamped to the same .25–4 range that onZoomsCommand enforces.
			zoomFactors = graph.setDefaultZooms(.25f, 4f);
			vZoomOn = !isGanttView;				// vZoom par défaut hors Gantt
		}
		checkBox.setChecked(vZoomOn);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle p) {    
		super.onSaveInstanceState(p);  
		p.putBoolean("Zoom cked", vZoomOn);
		p.putFloat("H Zoom", zoomFactors.x); 
		p.putFloat("V Zoom", zoomFactors.y);  
	}
	
	
	
	/*
	 * les cmdes de zoom
	 */
	
	private void onZoomsCommand(boolean inZoom) {
		// With the box unchecked, a ratio of 1 keeps the vertical zoom as it is.
		float vRatio = vZoomOn? 1.2f : 1f;					// vZoom si demandé
		if (inZoom) {
			// For example, 3.5 × 1.2 = 4.2 is capped to 4.
			zoomFactors.x =  Math.min(zoomFactors.x * 1.2f, 4f);	// ~ 16x max
			zoomFactors.y =  Math.min(zoomFactors.y * vRatio, 4f);
		} else {
			zoomFactors.x =  Math.max(zoomFactors.x / 1.2f, .25f);
			zoomFactors.y =  Math.max(zoomFactors.y / vRatio, .25f);
		}
		graph.setNewZooms(zoomFactors.x, zoomFactors.y);
	}
	
	
	/*
	 * intercepteur de dispatchTouchEvent() appelé au 1er temps du dispatcher
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Consumed pinch events never reach the scroll views, so the graph does not pan while
		// zooming.
		if (toucher.onTouch(activityFrame, e)) {
			return true;
		} else
			return super.dispatchTouchEvent(e);
	}
	

	
	@Override
	protected boolean isForProject() {
		return true;
	}

	@Override
	protected int getMenuId() { 
		return R.menu.help_menu;
	}

	@Override
	protected int getLayoutId() {
		 // 0 because the content view is set from the inflated root in onCreate.
		 return 0;	// mis en setContentView(root) au create
	}

}
