package symeto.planner.model;

import symeto.planner.common.Debug;
import symeto.planner.common.Shared;
import symeto.planner.root.Global;

import org.w3c.dom.Element;

/**
 * Tache avec :
 * - nom
 * - duree estimee
 *
 */



public class Tache extends Item
{
	private static final String[] IX_KEYS = { "EstimDuration", "WorkLoad", "Ratio" };
	private int fixedEndDate = 0;
	private boolean isFixedEnd = false;
	
	public Tache( int itemUid, String nom, boolean essential, int estdur ) 
	{
		super( itemUid, nom, essential );
	    intPars[0] = estdur ; 			// duree estimee arrondie a l'unité
	}
	
	public Tache( String nom, boolean essential, int estdur ) 
	{
		super( nom, essential );
	    intPars[0] = estdur ; 			// duree estimee arrondie a l'unité
	}

	
	@Override public Item cloneItem()
	{
		try
		{
			Item clone = (Tache) this.clone();
			clone.cloneObjects(this); // clones speciaux
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			Debug.error("Tache CloneNotSupported !");
			return null;
		}
	}
	
	@Override
	public int getFixedDuration()
	{
		// With a fixed end, the duration is the calendar's worked days between the fixed dates;
		// otherwise it is the estimate.
		return isFixedEnd ?
		Global.getCalendar().getWorkedDays(fixedBeginDate, fixedEndDate) 
		: getIntPar(0);
	}

	
	@Override
	public boolean isClone( Item item )
	{
		if ( ! ( item instanceof Tache ) ) return false;
		Tache par = (Tache) item;
		if ( par.intPars[0]   != intPars[0] ) return false; // duree prevue
		if ( par.intPars[1] 	   != intPars[1] ) return false; // workload
		if ( par.isFixedEnd != this.isFixedEnd )return false;
		if ( par.intPars[2]  != intPars[2] ) return false; // ratio
		// fixedEndDate is compared only while the end is fixed, so a leftover value is ignored.
		if ( this.isFixedEnd && (par.fixedEndDate != this.fixedEndDate ) ) return false;
		return super.isClone(item);
	}
	

	@Override public boolean clearFixedBegin()
	{
		// Refused while a fixed end exists, since setFixedEnd requires a fixed begin.
		if ( isFixedEnd ) return false; // si tache a une fixed end il FAUT qu'elle ait un begin
		return super.clearFixedBegin();
	}

	@Override
	public int getRelativeEnd()
	{
		// The begin day counts as worked. Example: begin 10 and duration 3 end on 12; duration 1
		// ends on the begin day.
		if ( ! isFixedEnd ) return getRelativeBegin() + intPars[0] - 1;
		Calendrier cal = Global.getCalendar();
		return cal != null ? cal.relativeEndDate( fixedEndDate ) : 0;
	}
	
	/**
	 * date de fin : fin fixee, sinon debut plus duree estimee en jours ouvres
	 */
	@Override
	public int getEndDate1970()
	{
		if ( isFixedEnd ) return fixedEndDate;
		Calendrier cal = Global.getCalendar();
		// Subtracting 1 makes the begin day the first worked day. Example: duration 1 ends on the
		// begin date itself.
		return cal != null ? cal.addWorkedDays( getBeginDate1970(), intPars[0] - 1 ) : 0; // compenser le jour de quitter le travail !
	}

	@Override
	public boolean isFixedEndDate()
	{
		return isFixedEnd;
	}
	
	public boolean setFixedEnd(int fixedEnd )
	{
		// A fixed end needs a fixed begin and may not precede it. Equal dates, a one-day task, are
		// allowed.
		if ( ( fixedEnd < fixedBeginDate ) || ( ! isFixedBegin) ) return false;
		fixedEndDate = fixedEnd;
		isFixedEnd = true;
		return true;
	}
	
	public void clearFixedEnd( ) { isFixedEnd = false; }

	@Override public void fillElement ( Element tacheEl ) // remplir element XML avec les attributs
	{
		super.fillElement( tacheEl );
		for ( int k=0 ; k < IX_KEYS.length ; k++ )
		{
			int val = intPars[k];
			// Zero values are not written; reading falls back to its defaults.
			if ( val != 0 ) tacheEl.setAttribute( IX_KEYS[k], java.lang.Integer.toString( val ) );
		}
		if ( isFixedEnd ) tacheEl.setAttribute( "FixedEnd", java.lang.Integer.toString( fixedEndDate ) );
	}

	public static Tache tacheFromElement ( Element tacheEl )
	{
		// The 5 is a placeholder that the duration read below overwrites. A failed fill or a
		// duration of 0 or less returns null.
		Tache ti = (Tache) Item.fillItemFromElement( tacheEl, new Tache( null, true, 5 ) ); // 5 valeur par defaut si erreur
		int duree   = Shared.positiveNumber( tacheEl.getAttribute( "EstimDuration" ) );
		if ( ti == null || ( duree <= 0 ) )
		{
			Debug.error("Tache tacheFromElement Echec restauration " + "Tache de nom " + tacheEl.getAttribute( "Name" ) +   " durée " + duree );
			return null;
		}
		ti.intPars[0] = duree; // duree estimee
		String tname = ti.getNom();
		// Each invalid attribute adds one to the error counter in intPars[5]; a missing one is
		// accepted.
		if ( ! ti.putIntAttribute( tacheEl, "Ratio", 2, 100 ) ) ti.intPars[5]++; // default ratio = 100%
		if ( ! ti.putIntAttribute( tacheEl, "WorkLoad", 1, 0 ) ) ti.intPars[5]++; // default workload = 0
		if ( tacheEl.hasAttribute( "FixedEnd" ) )
		{
			int fixedEnd   = Shared.positiveNumber( tacheEl.getAttribute( "FixedEnd" ) );
			if ( ( ti.isFixedBegin ) && ( fixedEnd >= ti.fixedBeginDate ) ) ti.setFixedEnd( fixedEnd );
			else
			{
				Debug.error("Tache tacheFromElement " + tname + " error fixed end begin " + ti.fixedBeginDate + " end " + fixedEnd  );
				ti.intPars[5]++;
			}
		}
		Debug.trace("Tache tacheFRomElementrestauration tache " + tname + " nb erreurs " + ti.intPars[5] );
		return ti;
	}

	@Override
	public boolean isTache()
	{
		return true;
	}

}
