package symeto.planner.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.Util;

import org.w3c.dom.Element;

/**
 * 
 * Projet avec :
 * - nom
 * - debut
 * - edition,
 * - nombre de semaines de la feuille,
 * - dernier index UID
 */

public class ProjetItem extends BaseItem 
{
	/**
	 * Key k is written from intPars[k], so this order must stay Weeks 0, Edition 1, LastModif 2.
	 * projetItemFromElement reads them back into the same slots.
	 */
	private static final String[] IP_KEYS = { "Weeks", "Edition", "LastModif" };
	
	protected TreeSet<CalendarItem> calSet; // calendrier du projet
	
	protected boolean modified=false; // si projet vient d'etre cree ou modifie
	int nextUid = 0;
	String savedFileName = null;
	private ArrayList<Item> savedSortedList = new ArrayList<Item>();
	
	/**
	 * ProjetItem avec debut, nombre de semaines et type de fichier
	 * @param calSet etat du calendrier pour cette edition du projet
	 */
	public ProjetItem(String nom, int beginDate1970, int nbWeeks, TreeSet<CalendarItem> calSet, int projectFileType )
	{
		super(nom);				
		setFixedBegin(beginDate1970);
		intPars[0] = nbWeeks; // Set nb semaines de la presentation
		this.calSet = calSet;
		setProjectFileType(projectFileType);
	}
	
	
	/**
	 * ProjetItem minimum pour projet vide
	 * @param calSet etat du calendrier original pour le projet vide en edition
	 */
	public ProjetItem(String nom, TreeSet<CalendarItem> calSet )
	{
		super(nom);
		setFixedBegin(LocalCalendar.getDateNow());
		this.calSet = calSet;
	}


	public TreeSet<CalendarItem> getCalSet() { return calSet; }


	public void setCalSet(TreeSet<CalendarItem> calSet) { this.calSet = calSet; }

	
	/**
	 * clone profond de ProjetItem, le calendrier est copié
	 * @return clone profond
	 */
	public ProjetItem cloneProjetItem()
	{
		try
		{
			// clone() is shallow and would share calSet and the item list with the original, so
			// both are rebuilt below.
			ProjetItem cloned = (ProjetItem) this.clone();
			cloned.cloneObjects( this );
			// Copies the set; the CalendarItem elements themselves are shared.
			cloned.calSet = new TreeSet<CalendarItem>(calSet); // clone du calendrier original
			cloned.savedSortedList = new ArrayList<Item>(); // clone of saved list of Items
			for ( Item item : savedSortedList ) cloned.savedSortedList.add( item.cloneItem() ); // deep clone of each item saved in the project
			return cloned;
		}
		catch (CloneNotSupportedException e)
		{
			Debug.error("ProjetItem CloneNot...");
			return null;
		}
	}


	@Override
	public boolean equals( Object obj )
	{
		if ( ! ( obj instanceof ProjetItem ) ) return false;
		return isClone( (ProjetItem) obj );
	}
	
	public boolean isClone( ProjetItem par )
	{
		if ( par == null ) 									 	   return false;
		if ( par.intPars[1] 	!= intPars[1] )      				   return false;
		if ( par.intPars[0]     != intPars[0] ) 			 		   return false;
		if ( par.intPars[2]     != intPars[2] ) 			 		   return false;
		if ( this.getProjectFileType() != par.getProjectFileType() )   return false;
		
		if ( par.nextUid   	    != this.nextUid     ) 			       return false;
		if ( ! this.isCalEqual( par.calSet )                )          return false;
		// List equality uses Item.equals pairwise, so display order matters.
		if ( ! this.getItemsSortedArray().equals( par.getItemsSortedArray() )) return false;
		
		return super.isBaseClone(par);
	}
	
	private boolean isCalEqual( TreeSet<CalendarItem> par )
	{
		// A null calendar equals only null. Otherwise the sets are compared element by element in
		// set order.
		if ( calSet == null ) return ( par == null );
		if ( ( par  == null ) || (calSet.size() != par.size() ) ) return false;
		Iterator<CalendarItem> iter1 = calSet.iterator();
		Iterator<CalendarItem> iter2 = par.iterator();
		while ( iter1.hasNext() )
		{
			CalendarItem item1 = iter1.next();
			CalendarItem item2 = iter2.next();
			if ( ! item1.equals(item2) ) return false;
		}
		return true;
	}







	/**
	 * @return signature de fichier (live ou plan)
	 */
	public int getProjectFileType(){ return intPars[3]; }
	
	protected void setProjectFileType(int projectFileType){ intPars[3] = projectFileType; }
	
	public void fillProjectElement(Element projEl )
	{
		for ( int k=0 ; k < IP_KEYS.length  ; k++ )
			projEl.setAttribute( IP_KEYS[k], java.lang.Integer.toString( intPars[k] ) );
		super.fillElement( projEl );
	}
	
	/**
	 * construire objet avec attributs XML
	 * @param projetEl element XML
	 * @param logFileName nom utilise pour corriger un nom de projet invalide
	 * @return Projet
	 */
	public static ProjetItem projetItemFromElement( Element projetEl, String logFileName )
	{
		// Starts from an empty project. Every repaired or missing field below adds one to nbError.
		ProjetItem result = new ProjetItem( null, 0, 0, null, 0 );
		int nbError = result.fillBaseItemFromElement(projetEl) ? 0 : 1;
		result.putIntAttribute( projetEl,  "Edition", 1, 0 );
		String projName = result.getNom();
		int edition = result.intPars[1];
		Debug.trace("ProjetItem projetItemFromElement nom " + projName + " édition" + edition );
		if ( edition < 1 ) 
		{ 
			nbError++; 
			result.intPars[1] = 1; 
		}
		if ( ! Util.checkProjectName( projName ) )
		{
			nbError++;
			result.setTextPar(0, Util.correctProjectName( projName, logFileName ));
		}
		if ( ! result.isFixedBegin )
		{
				nbError++;
				Debug.warning("Restore ProjetItem  erreur pas fixedBegin");
				result.setFixedBegin(LocalCalendar.getDateNow()); // put today as begin date
		}
		// A missing or non-positive week count is forced to 12.
		if ( (! result.putIntAttribute( projetEl, "Weeks", 0, 0 )) || (result.intPars[0] <= 0 ))
			{ nbError++; result.intPars[0] = 12; } // si erreur ou vaut 0, forcer à 12 semaines
		if ( ! result.putIntAttribute( projetEl, "LastModif", 2, 0 ) )
			{ nbError++; } 
		// Errors are added to whatever intPars[5] already holds.
		result.intPars[5] += nbError; // compteur d'erreurs
		return result;
	}
	
	
	
	public static ProjetItem fromBundle ( Bundle bundle )
	{
		// Returns null when the bundle holds no projetItem.
		if (bundle.containsKey("projetItem") ) return (ProjetItem) bundle.getSerializable( "projetItem" );
		return null;
	}


	
	ArrayList<Item> getItemsSortedArray()
	{
		return savedSortedList;
	}
	
	
	void addItem (Item item )
	{
		savedSortedList.add(item);
	}
	
	/**
	 * supprimer item de la liste des items de ce projet
	 * @param item
	 * @return true si item était présent et que removed
	 */
	boolean deleteItem (Item item )
	{
		return savedSortedList.remove(item );
	}
	

	
	void resortItems()
	{
		// Orders items by display index. Indexes must be distinct, since the set keeps only one
		// item per index.
		TreeSet<Item> set = new TreeSet<Item>( new Comparator<Item>() 
		{
			@Override public int compare( Item item1, Item item2 )
			{
				return item1.getDisplayIndex() - item2.getDisplayIndex();
			}
		});
		set.addAll(savedSortedList);
		savedSortedList.clear();
		savedSortedList.addAll(set);
	}

}
