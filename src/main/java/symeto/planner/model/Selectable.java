package symeto.planner.model;

import java.util.ArrayList;

public class Selectable 
//======================
{
	public final Item item;
	private final int   selType;
	
	/**
	 * FOR_LINK is negative and never comes out of getSelectable.
	 */
	private static final int 
		NO_LIMITED   =  0,
		BB           =  1,
		EE_POS       =  2,
		EE_NULL      =  3, 
	    FOR_LINK     = -1
		;
	public static Selectable getSelectableForLink( Item item )
	{
		return new Selectable( item, FOR_LINK );
	}
	
	public static ArrayList<Selectable> getSelectables(Item ito )
	{
		ArrayList<Selectable> selectables = new ArrayList<Selectable>();

		// Empty while ito's successors are not valid. Candidates come in display order, skipping
		// explicit predecessors.
		if ( ! ito.areSuccsValid() ) return selectables;

		for ( Item itemf : Projet.getSortedItems() )
		{
			if ( ! ito.hasExplicitPredecessor(itemf) ) // add item only if not predecessor of ito
			{
				Selectable sel = getSelectable(ito, itemf );
				if ( sel != null ) selectables.add(sel);
			}
		}
		return selectables;
	}

	public static Selectable getSelectable( Item ito, Item itemf )
	{
		// Never offers ito itself, nor a non-essential item to an essential one.
		if ( ( ito == itemf ) || ( ito.isEssential() && ! itemf.isEssential() ) ) return null; // not self nor non essential for essential task
		int uidf = itemf.getUid();
		// BB is tried first, when ito has no successor link to itemf yet. Otherwise EE is tried,
		// only for a group without an end link to itemf. Anything else gives null.
		if ( ! ito.hasSuccessor(uidf) )
		{
			// BB type possible
			if ( ito.isMemberOfGroup(uidf) ) return new Selectable( itemf, BB ); // only positive delay from beginning of group member in to begin of other group member
			return new Selectable( itemf, NO_LIMITED );
		}
		else if ( ito.isGroupe() && ! ((Groupe)ito).hasEndSuccessor(uidf) )
		{
			// EE type possible
			if ( itemf.isMemberOfGroup(ito.getUid() ) ) return new Selectable( itemf, EE_POS ); // only positive delay from end of group member to end of other group member 
			return new Selectable( itemf, EE_NULL );
		}
		return null; // not possible selectable
	}

	private Selectable( Item itemArg, int selType )
	{
		item = itemArg;
		this.selType = selType;
	}
	
	public int getUid()
	{
		return item.getUid();
	}
	
	public boolean isForLink(){ return selType == FOR_LINK; } 
	
	public boolean isNoLimited(){ return selType == NO_LIMITED; } 

	public boolean canLinkBB(){
		return selType == NO_LIMITED || selType == BB;
	}
	
	public boolean canLinkEE(){
		return selType == NO_LIMITED || selType == EE_POS || selType == EE_NULL;
	}
	
	public boolean isOnlyPositiveDelay(){
		return selType == BB || selType == EE_POS;
	}

	/**
	 * BB gives 1, both EE kinds give 2, and NO_LIMITED and FOR_LINK give 0.
	 */
	public int getDefaultLinkType()
	{
		switch ( selType )
		{
			case BB:     return 1;
			case EE_POS:
			case EE_NULL:return 2;
			default:     return 0;
		}
	}
	
	public String getVSelType()
	{
		switch (selType )
		{
			case NO_LIMITED: return "XXX";
			case BB:       return "BBP";
			case EE_POS:   return "EEP";
			case EE_NULL:  return "EXX";
			default: return "XXX";
		}
	}
}
