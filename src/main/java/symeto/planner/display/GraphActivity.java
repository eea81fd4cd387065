/*
 * Shows either the Gantt chart or the dependency graph, chosen by the boolean extra "Is gantt",
 * and drives zoom for both. Zoom steps come from the zoom buttons or from a two-finger pinch,
 * which dispatchTouchEvent hands to OnMultiTouch before normal dispatch. Both paths go through
 * onZoomsCommand, which clamps the factors and passes them to the view. The check box decides
 * whether vertical zoom follows horizontal zoom, and both the factors and the check state survive
 * recreation through the instance bundle.
 */
package symeto.planner.display;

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

public class GraphActivity extends ProjectRootActivity {

	/**
	 * Zoom factors are kept within 0.25 to 4, and each step multiplies or divides by 1.2.
	 */
	private static final float DEFAUT_HZOOM_MIN = 0.25F;
	private static final float DEFAUT_HZOOM_MAX = 4.0F;
	private static final float COEF = 1.2F;

	private GraphView graph;
	private PointF zoomFactors;
	private boolean vZoomOn;
	private OnMultiTouch toucher;

    //----------------------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState)
    //----------------------------------------------------------------------------------
    {
    	super.onCreate(savedInstanceState);
     	Intent intent = getIntent();
     	boolean isGantt = intent.getBooleanExtra("Is gantt", false);
		int ganttId = R.layout.gantt_2;
		ViewGroup graphsView = (ViewGroup) View.inflate(this,
				(isGantt ? ganttId : R.layout.dependences), null);
		setContentView(graphsView);

		// GanttView2 inserts itself, its header and its names view into the inflated layout; the
		// dependency view is added to frame_graph here.
		if(isGantt) graph = new GanttView2(this,graphsView);
   		else {
        	FrameLayout frame = findViewById(R.id.frame_graph);
        	DependencesView dependencesView = new DependencesView(this);
        	frame.addView(graph = dependencesView);

   		}

		// zoom par pincement à deux doigts
		toucher = new OnMultiTouch();

		ZoomControls zoomButtons = findViewById(R.id.zoomControls1);

		zoomButtons.setOnZoomInClickListener(view -> onZoomsCommand(true));
		zoomButtons.setOnZoomOutClickListener(view -> onZoomsCommand(false));
   		
		CheckBox check1 = findViewById(R.id.check1);
   		check1.setOnClickListener(view -> vZoomOn = check1.isChecked());
   		
   		// Saved zoom factors are reapplied as they are. A fresh start asks the view for a fitting
   		// default, clamped to the zoom range.
   		if(savedInstanceState != null){
   			vZoomOn = savedInstanceState.getBoolean("Zoom cked");
   			zoomFactors = new PointF(savedInstanceState.getFloat("H Zoom"),
							savedInstanceState.getFloat("V Zoom")) ;
   			graph.setNewZooms(zoomFactors.x, zoomFactors.y);
   		} else {
   			zoomFactors = graph.setDefaultZooms(DEFAUT_HZOOM_MIN ,DEFAUT_HZOOM_MAX);
   			// Vertical zoom starts off for the Gantt chart and on for the dependency graph.
   			vZoomOn =  !isGantt;
   		}
		check1.setChecked(vZoomOn);

    } //----------------------------------------------------------------------------------
    
    //----------------------------------------------------------------------------------
    public void onSaveInstanceState(Bundle bundle)
    //----------------------------------------------------------------------------------
    {
    	super.onSaveInstanceState(bundle);
    	// Keys must match those read in onCreate.
    	bundle.putBoolean("Zoom cked", vZoomOn);
    	bundle.putFloat("H Zoom", zoomFactors.x);
    	bundle.putFloat("V Zoom", zoomFactors.y);
	}
    
    
    //----------------------------------------------------------------------------------
	private class OnMultiTouch implements View.OnTouchListener
	//----------------------------------------------------------------------------------	
	{
		/**
		 * Squared finger distances that trigger the next zoom-in or zoom-out step. setupPoints
		 * sets them around the last recorded spread.
		 */
		private float maxDistSq, minDistSq;
		private boolean zooming = false;

	    //----------------------------------------------------------------------------------
		@Override
		public boolean onTouch(View v, MotionEvent event) 
	    //----------------------------------------------------------------------------------
		{
			boolean result = true;
			float x0,y0,x1,y1,distSq;
			
			switch(event.getActionMasked())
			{
				// End of gesture: the next two-finger touch starts a fresh baseline.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					zooming = false;
					result = false;
					break;
				// A second finger sets the baseline spread from pointers 0 and 1; returning true
				// keeps this event from the views.
				case MotionEvent.ACTION_POINTER_DOWN :
					x0 = event.getX(0);
					y0 = event.getY(0);
					x1 = event.getX(1);
					y1 = event.getY(1);
					distSq = distanceSquared(x0, y0, x1, y1);
					setupPoints(distSq);
					break;
				case MotionEvent.ACTION_MOVE:
					// Multi-finger moves are consumed so the chart does not scroll while pinching.
					// The first move after a reset only records a baseline.
					if(event.getPointerCount() > 1){
						x0 = event.getX(0);
						y0 = event.getY(0);
						x1 = event.getX(1);
						y1 = event.getY(1);
						distSq = distanceSquared(x0, y0, x1, y1);
						if(zooming){
							if(checkZoom(distSq))setupPoints(distSq);
						} else setupPoints(distSq);
					} else {
						zooming = false;
						result = false;
					}
					break;
				default:
					result = false;
			}
			return result;
		} //---------------------------------------------------------------------------------
		
		//---------------------------------------------------------------------------------
		private void setupPoints(float distSq)
		//---------------------------------------------------------------------------------
	    {
			// Thresholds lie 20 px either side of the current spread. At 100 px, zoom in triggers
			// at 120 px (14400) and zoom out at 80 px (6400). Below 20 px the lower bound is -1,
			// which no squared distance reaches, so only zooming in is possible.
			float dist = (float) Math.sqrt(distSq),dists20;
			dists20 = dist  + 20;
			maxDistSq = dists20 * dists20;
			dists20 = dist - 20;
			minDistSq = (dists20 >= 0 ? dists20 * dists20 : -1);
			zooming = true;
	    } //---------------------------------------------------------------------------------
		
	    //---------------------------------------------------------------------------------
	    private boolean checkZoom(float distSq)
	    //---------------------------------------------------------------------------------
	     {
	    	boolean result = false;
	    	// After each step the baseline is reset to the new spread, so every further 20 px of
	    	// movement gives one more 1.2 step.
	    	if(distSq >= maxDistSq){
	    		onZoomsCommand(true);
	    		result = true;
	    	} else if(distSq <= minDistSq){
	    		onZoomsCommand(false);
	    		result = true;
	    	}
	    	return result;
	    } //---------------------------------------------------------------------------------
	    
	    //----------------------------------------------------------------------------------
	    private float distanceSquared(float x0, float y0, float x1, float y1)
	    //----------------------------------------------------------------------------------
	    {
			// Returns the squared distance, matching the squared thresholds without a square root
			// on each move.
			float x = x1 - x0, y = y1 - y0;
			return (x * x + y * y);
	    } //----------------------------------------------------------------------------------
		
	} ///----------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------
	protected int getLayoutId()
	//----------------------------------------------------------------------------------
	{
		return 0;
	}
	
	//----------------------------------------------------------------------------------
	protected boolean isForProject()
	//----------------------------------------------------------------------------------
	{
		return true;
	}
	
	//----------------------------------------------------------------------------------
	protected int getMenuId()
	//----------------------------------------------------------------------------------
	{
		return R.menu.help_menu;
	}

	//----------------------------------------------------------------------------------
	private void onZoomsCommand(boolean plus)
	//----------------------------------------------------------------------------------
	{
		float hCoef = COEF, vCoef;
		// The vertical factor changes only when the check box is on.
		if(vZoomOn){
			vCoef = COEF;
		} else {
			vCoef = 1;
		}
			
		if(plus){
			// For example, 3.5 × 1.2 = 4.2 is clamped to 4. zoomFactors is changed in place, so
			// onSaveInstanceState stores the latest values.
			zoomFactors.x = Math.min(zoomFactors.x * hCoef, DEFAUT_HZOOM_MAX);
			zoomFactors.y = Math.min(zoomFactors.y * vCoef, DEFAUT_HZOOM_MAX);
		} else {
			zoomFactors.x = Math.max(zoomFactors.x / hCoef, DEFAUT_HZOOM_MIN);
			zoomFactors.y = Math.max(zoomFactors.y / vCoef, DEFAUT_HZOOM_MIN);
		}
		graph.setNewZooms(zoomFactors.x, zoomFactors.y);
	} //----------------------------------------------------------------------------------
	
	//----------------------------------------------------------------------------------
	public boolean dispatchTouchEvent(MotionEvent event)
	//----------------------------------------------------------------------------------
	{
		// A pinch event that onTouch consumes is not passed on to the activity's views.
		if(toucher.onTouch(activityFrame, event)) return true;
		return super.dispatchTouchEvent(event);
	} //----------------------------------------------------------------------------------

}
