/*
 * Base for the chart views. The constructor reads the screen width, a pixel unit from resources
 * and the project's sorted items, and the helpers scale sizes from that unit and a zoom.
 * Subclasses supply getDefaultZooms; setDefaultZooms clamps that result and applies it through
 * setNewZooms, which subclasses extend after calling super.
 */
package symeto.planner.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;

public abstract class GraphView extends View {
	
/**
 * nbItems is the item count taken at construction.
 */
protected int widthPixels,nbItems = 0;
protected Path path = new Path();
protected float widthUnity;
/**
 * Initialised in declaration order, so vZoom also starts at 1.
 */
protected float hZoom = 1,vZoom = hZoom;
protected ArrayList <Item> items;

    //----------------------------------------------------------------------------------
    public GraphView(Context context)
    //----------------------------------------------------------------------------------
    {
        super(context);
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		widthPixels = metrics.widthPixels;

		// Pixels per unit, taken as a 96th of the size96 dimension; if that resolves to 288 px,
		// widthUnity is 3.
		widthUnity = resources.getDimension(R.dimen.size96) / 96;
		
        items = Projet.getSortedItems();
        nbItems = items.size();
    } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
    protected int getLabelsWidth(float zoom)
    //----------------------------------------------------------------------------------

    {
        // Rounded to whole pixels: 96 units at widthUnity 3 and zoom 1 give 288 px.
        return ((int) (96 * widthUnity * zoom + 0.5F));
    } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
    protected float getSmallTextSize(float zoom)
    //----------------------------------------------------------------------------------
    {
        return (12 * widthUnity * zoom);
    } //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
    protected float getWidthUnity(float zoom)
	//----------------------------------------------------------------------------------
	{ 
		return (widthUnity * zoom);
	} //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
	public void setNewZooms(float hZoom, float vZoom)
	//----------------------------------------------------------------------------------
	{
		this.hZoom = hZoom;
		this.vZoom = vZoom;
		// requestLayout lets onMeasure pick up the new size, and invalidate redraws at the new
		// scale.
		requestLayout();
		invalidate(); 
	} //----------------------------------------------------------------------------------
  
    //----------------------------------------------------------------------------------
    protected abstract PointF getDefaultZooms();
    //----------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------
    public PointF setDefaultZooms(float minZoom, float maxZoom)
    //----------------------------------------------------------------------------------
    {
   		PointF defaultZooms = getDefaultZooms();
		// Both factors are clamped into [minZoom, maxZoom]; with the activity's limits, a default
		// of 0.1 becomes 0.25.
		float 
			hDefautZoom = Math.max(minZoom, defaultZooms.x),
			vDefautZoom = Math.max(minZoom, defaultZooms.y);
		hDefautZoom = Math.min(maxZoom, hDefautZoom);
		vDefautZoom = Math.min(maxZoom, vDefautZoom);
		setNewZooms(hDefautZoom, vDefautZoom);
		Debug.trace("GraphView setDefaultZooms hZoom " + hDefautZoom
					+ " vZoom " + vDefautZoom);
 		// Returns the clamped values so the caller can keep and later save them.
 		return new PointF(hDefautZoom, vDefautZoom);
	}  //----------------------------------------------------------------------------------

}
