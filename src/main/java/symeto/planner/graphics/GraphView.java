/*
 * Base view for the project graphs: it loads the sorted project items and derives a pixel unit
 * from a dimension resource. It stores the horizontal and vertical zoom factors, which subclasses
 * read in onMeasure and onDraw. setDefaultZooms asks the subclass for a fitting zoom, clamps it
 * and applies it.
 */
package symeto.planner.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;

public abstract class GraphView extends View {

// items unique à la vue 
protected int nbItems = 0;
/**
 * Shared by subclass draw helpers, so each of them must reset it before building a new shape.
 */
protected Path path	= new Path();		// générique pour les dessins de l'image (a priori)
protected float hZoom = 1f;				// choisi par le user
protected float vZoom = 1f;
protected float widthUnity;
protected int widthPixels;
protected ArrayList<Item> items;


	public GraphView(Context context) {
		super(context);
		Resources res = context.getResources();
		widthPixels = res.getDisplayMetrics().widthPixels;
		// Pixels per unit: the size96 dimension divided by 96, which the helpers below multiply by
		// a count and a zoom.
		widthUnity    = res.getDimension(R.dimen.size96)/96f;
		items = Projet.getSortedItems();
		nbItems   =  items.size();
	}
	
	protected  int getLabelsWidth(float zoom) {
		// For example, widthUnity 2 and zoom 1 give 192.5, truncated to 192 px.
		return (int)(widthUnity*96f*zoom + 0.5f);
	}
	
	protected float getSmallTextSize(float zoom) {
		return widthUnity*12f*zoom;
	}
	
	protected float getWidthUnity(float zoom) {
		return widthUnity*zoom;
	}
	
 

	public void setNewZooms(float xZoom, float yZoom) {	
		hZoom = xZoom;
		vZoom = yZoom;
		// The layout is requested before invalidating, so the new zoom also changes the measured
		// size, not just the drawing.
		requestLayout();
		invalidate();
	} 

	public PointF setDefaultZooms(float min, float max) {
		PointF actual = getDefaultZooms();
		// For example, a fitted 0.1 with min .25 becomes .25.
		float xZoom = Math.min(max, Math.max(min, actual.x));	// facteurs écrêtés entre min et max
		float yZoom = Math.min(max, Math.max(min, actual.y));
		setNewZooms(xZoom, yZoom);
		Debug.trace("GraphView setDefaultZooms hZoom "+xZoom+" vZoom "+yZoom);
		return new PointF(xZoom, yZoom);
	} 
	
	
	/*
	 * onDraw est propre à chaque sous-classe fille
	 */
	
	protected abstract PointF getDefaultZooms();

}
