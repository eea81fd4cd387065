package symeto.planner.model;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.root.Global;

public class Projet extends Global
//=================================
{
	/**
	 * creer le projet
	 * @param projetItem Item decrivant le projet lors de sa creation
	 * @param calSet ensemble des elements du calendrier
	 */
	public static void create(ProjetItem projetItem, TreeSet<CalendarItem> calSet )
	{

		projetItem.calSet = calSet;
		// Starts at 1 so that 0 stays free as the error result of getNextUid.
		projetItem.nextUid = 1; // index of first Item
		projetItem.modified = false;
		setNewProjetItem(projetItem);
	}
 
	/**
	 * creer Projet avec le calendrier deja present dans projetItem
	 * @param projetItem de creation du projet
	 */
	public static void create(ProjetItem projetItem )
	{
		projetItem.nextUid = 1; // index of first Item
		projetItem.modified = true;
		setNewProjetItem(projetItem);
	}


	/**
	 * Returns the current counter and then increments it, so the first call after create gives 1.
	 * With no project it returns 0, a uid create never hands out.
	 */
	static Integer getNextUid()
	{
		// Like every accessor here, falls back to a neutral value when no project is loaded.
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		if ( projetItem != null )
			return projetItem.nextUid++;
		Debug.error("Projet nextUid projetItem null");
		return 0;
	}
	
	public static Item getItemByUid(Integer uid ) { return Global.getItem(uid); }
	
	static boolean hasItemWithName(String name )
	{
		return ( getItemByName(name ) != null );
	}
	
	/**
	 * first found item with supplied name
	 * @param name of item we search
	 * @return found item, null if no item with this name
	 */
	private static Item getItemByName( String name )
	{
		if ( name != null )
		{
			// Linear scan in display order; the first match wins.
			for ( Item item : getSortedItems() )
				if ( name.equals(  item.getNom() ) ) return item;
		}
		return null;
	}
	
	public static void setModified(boolean modified ) 
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;  
		if ( projetItem != null ) projetItem.modified = modified; 
	}

	public static void resetEdition() 
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;  
		if ( projetItem != null ) projetItem.setIntPar(1, 0);
	}
	
	
	public static void resetModified( int projectFileType, String savedFileName ) 
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;  
		if ( projetItem != null )
		{
			projetItem.setProjectFileType(projectFileType);
			projetItem.savedFileName = savedFileName;
			projetItem.modified = false;
		}
	}
	
	public static boolean isModified()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		return ( projetItem != null ) ? projetItem.modified : false; 
	}
	
	public static boolean isSavedProject()
	{
		return getSavedFileName() != null;
	}
	
	public static String getSavedFileName()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		return ( projetItem != null ) ?  
				projetItem.savedFileName : null;
	}

	
	public static String getProjetNom() 
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		return ( projetItem != null )  ? projetItem.getNom() : "???";
	}
	
	public static int getProjetEdition()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
	    return ( projetItem != null ) ? projetItem.getIntPar(1) : 0; // Indicateur d'edition
	}
	
	public static String getExtendedName()
	{
		return getProjetNom() + "-Ed" + getProjetEdition();
	}
	
	public static int getProjetBegin()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		return ( projetItem != null ) ? projetItem.getBeginDate1970() : 0;
	}

	public static int getEndDate( boolean essential )
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		return ( projetItem != null ) ? projetItem.getIntPar(essential ? 4 : 5) : 0;
	}

	public static int getMaxEndDate()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		// Adds 7 days per week of the sheet (intPar 0). Example: begin 1000 and 12 weeks give
		// 1084.
		return ( projetItem != null ) ? getProjetBegin() + 7*projetItem.getIntPar(0) : 0;
	}





	
	/**
	 * @return ordered set of item names
	 */
	public static TreeSet<String> getItemNames()
	{
		TreeSet<String> names = new TreeSet<String>();
		for ( Item item : getSortedItems() )
			names.add( item.getNom() );
		return names;
	}
	
	
	/**
	 * @return edition order ordered list of all items of this projet
	 */
	public static ArrayList<Item> getSortedItems()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		return ( projetItem != null ) ? projetItem.getItemsSortedArray() : new ArrayList<Item>();
	}
	
	private static void invalidateSortedItems()
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		if ( projetItem != null )	projetItem.resortItems();
		else Debug.error("Projet invalidateSortedItems projetItem null");
	}
	
	/**
	 * ajouter un Item dans le projet
	 * @param itemNew
	 */
	private static void addItem( Item itemNew )
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		if ( projetItem != null )
		{
			projetItem.addItem( itemNew );  
		    putItem( itemNew );
			if ( itemNew.getUid() >= projetItem.nextUid ) projetItem.nextUid = itemNew.getUid() + 1; // uid given, as by an import
		}
		else Debug.error( "Projet addItem projetItem null" );
	}
	
	public static void deleteItem( Item item )
	{
		ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
		if ( projetItem != null )
		{
			projetItem.deleteItem( item );
			removeItem(item);
		}
		else Debug.error( "Projet addItem projetItem null" );
	}

	/**
	 * remplacer un Item par un autre (mise a jour de l'image)
	 * @param itemNew item de l'image
	 */
	public static void replaceItem( Item itemNew )
	{
		if ( itemNew != null )
		{
			ProjetItem projetItem = checkProjetItem() ? getProjetItem() : null;
			if ( projetItem != null )
			{
				// The old item is found by uid and taken out of the list. The new item is appended
				// and then moved back into place by the re-sort on its display index.
				Item itemOld = Global.getItem(itemNew.getUid());
				projetItem.deleteItem(itemOld); 
				addItem( itemNew );
				invalidateSortedItems();
				return;
			}
		}
		Debug.error("Projet replaceItem erreur");
	}
	
	/**
	 * ajouter un item après celui spécifié
	 * @param itemNew
	 * @param previous item immédiatement avant cette position, null si item à mettre en premier
	 */
	public static void addItemAfter( Item itemNew, Item previous )
	{
		// Indexes are shifted before the item joins the list, so the loop never bumps the new item
		// itself.
		moveSingleItemAfter( itemNew, previous ); // previous item (can be none)
		addItem( itemNew );
		invalidateSortedItems();
	}
	
	/**
	 * bouger un item après celui spécifié. Si le déplacé est groupe, déplacer les membres
	 * @param item à déplacer
	 * @param previous null si item à mettre en premier
	 */
	public static void moveItemAfter( Item item, Item previous )
	{
		// Members go first, from last to first, each right after previous. Each one pushes the
		// members already moved down by one, so they keep their order. The group is then placed
		// after previous, ahead of them. The list is re-sorted after every move because the next
		// move reads positions from it.
		if ( item.isGroupe() ) // deplacer membres en premier
		{
			ArrayList<Item> members = ((Groupe)item).getGroupMembers();
			// reverse order to conserve member order after (they are all after the previous one
			for ( int k = members.size()-1 ; k >= 0 ; k-- ) 
			{
				Item member = members.get(k);
				Projet.moveSingleItemAfter(member, previous );
				invalidateSortedItems();
			}
		}
		moveSingleItemAfter( item, previous ); // previous item (can be none)
		invalidateSortedItems();
	}

	/**
	 * bouger un item après celui spécifié (pas gérer les groupes)
	 * @param item à déplacer
	 * @param previous null si item à mettre en premier
	 */
	private static void moveSingleItemAfter( Item item, Item previous )
	{
		// Gives item previous's index + 1 and adds one to every other item listed after previous. It
		// does not re-sort, so callers must call invalidateSortedItems afterwards.
		ArrayList<Item> sListe = getSortedItems();
		int oldPos;
		if ( previous == null )
		{
			oldPos = -1; // start after at beginning of project
			item.setDisplayIndex(1);
		}
		else
		{
			oldPos = sListe.indexOf(previous); // start after previous item in project
			item.setDisplayIndex( 1+ previous.getDisplayIndex() );
		}
		// increment index of following items
		for ( int k = oldPos+1 ; k < sListe.size() ; k++ ) 
		{
			Item curItem = sListe.get(k);
			if ( curItem != item ) curItem.setDisplayIndex( 1+curItem.getDisplayIndex() );
		}
	}



    /**
     * si un item appartient à un groupe, trouver son groupe
     * @param member
     * @return le Groupe dont l'item est membre, null si item pas membre de groupe
     */
    static Groupe groupOf( Item member )
	{
    	// Members follow their group directly in display order and carry the group flag. The
    	// backward search stops at the first item without the flag.
    	if ( ! member.hasGroupFlag() ) return null;
    	ArrayList<Item> sListe = getSortedItems();
    	int curIndex = sListe.indexOf(member);
    	while ( --curIndex >= 0 )
    	{
    		Item candidat = sListe.get(curIndex);
    		if ( candidat.isGroupe() ) return (Groupe) candidat;  // trouve !!
    		if ( ! candidat.hasGroupFlag() ) break;               // membre non trouve
    	}
    	return null;
	}
	
    
    /**
     * si un item est un groupe, trouver ses membres
     * @param groupe
     * @return liste des membres
     */
    static ArrayList<Item> getMembers( Groupe groupe )
    {
    	ArrayList<Item> members = new ArrayList<Item>();
    	
    	ArrayList<Item> sListe = getSortedItems();
    	int curIndex = sListe.indexOf(groupe);
    	if ( curIndex < 0 )
    	{
    		Debug.error( "Projet getMembers groupe non trouvé uid", groupe.getUid());
    		return members;
    	}
    	// Members are the unbroken run of flagged items right after the group.
    	while ( ++curIndex < sListe.size() )
    	{
    		Item candidat = sListe.get(curIndex);
    		if ( candidat.hasGroupFlag() ) members.add(candidat);   // membre trouve
    		else break;                                             // fin des membres
    	}
    	return members;
    }
	

	/**
	 * de la liste des items chercher l'item précédent dans l'ordre d'édition du projet
	 * @return l'item précédent si trouvé, null si début d'item
	 */
	static Item precedingItem( Item itemRef )
	{
		ArrayList<Item> sListe = getSortedItems();
		int curIndex = sListe.indexOf(itemRef);
		// An index below 1 covers both the first item and an item not in the list (-1).
		if ( curIndex < 1 ) return null;
		return sListe.get(curIndex-1); 
	}
	
	/**
	 * trouver uid de l'item précédent l'item spécifié
	 * @param item item pour lequel on demande le précédent
	 * @return uid de l'item précédent, -1 si pas d'item avant
	 */
    public static int precedingItemUid( Item item )
    {
    	ArrayList<Item> sListe = getSortedItems();
        int curIndex = sListe.indexOf(item);
        if ( curIndex < 1 ) return -1; // pas d'item avant 
        return sListe.get(curIndex-1).getUid();
    }
    
    
    /**
     * @return uid du dernier item, -1 si aucun item
     */
    public static int getLastItemUid()
    {
    	ArrayList<Item> sListe = getSortedItems();
    	return sListe.isEmpty() ? -1 : sListe.get(sListe.size()-1).getUid();
    }
    
	
	public static boolean isTestProjet()
	{
		return getProjetNom().equals("!TestPick");
	}
}
