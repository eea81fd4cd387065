/*
 * Keeps link records in a sorted set and looks them up by integer key: a probe record with the key
 * and minValue1-1 is passed to ceiling, and the result counts only if its key matches. Adding
 * through add(key, value1, value2) refuses a key already present, and replace deletes before
 * re-adding. getLinksSet turns records into LinkDesc objects for the items Projet finds by uid.
 */
package symeto.planner.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.common.N;

public class LinksTable extends TreeSet<LinkSimpleData> implements Serializable 
//===========================
{
	/**
	 * Floor for value1; minValue1-1 is both the lookup probe value and the not-found result of
	 * getValue1.
	 */
	private final int minValue1;
	
	LinksTable( int valueMin )  { minValue1 = valueMin; }
	
	/**
	 * Sizes are compared first, so iter2 cannot run out while iter1 still has elements.
	 */
	boolean isClone(LinksTable arg )
	{
		int size = size();
		if ( size != arg.size() ) return false;
		Iterator<LinkSimpleData> iter1 = iterator();
		Iterator<LinkSimpleData> iter2 = arg.iterator();
		while ( iter1.hasNext() )
		{
			LinkSimpleData link1 = iter1.next();
			LinkSimpleData link2 = iter2.next();
			if ( ! link1.equals(link2) )  return false;
		}
		return true;
	}
	
	public boolean containsKey (int key )
	{
		LinkSimpleData data = new LinkSimpleData (key, minValue1-1 , 0 );
		data = ceiling (data );
		return ( data != null) && (data.key == key );
	}
	
	private LinkSimpleData getfromKey(int key )
	{
		LinkSimpleData data = new LinkSimpleData ( key, minValue1-1 , 0 );
		data = ceiling (data );
		if ( ( data != null) && (data.key != key) ) data = null;
		return data;
	}
	
	int getValue1(int key )
	{
		final LinkSimpleData data = getfromKey (key );
		// Not found gives minValue1-1, for example -1 when minValue1 is 0.
		if ( data == null ) return minValue1 - 1;
		return data.value1;
	}
	
	int getValue2(int key )
	{
		final LinkSimpleData data = getfromKey (key );
		if ( data == null ) return 0;
		return data.value2;
	}
	
	public boolean add(int key, int value1, int value2 )
	{
		if ( containsKey ( key ) ) return false;
		add ( new LinkSimpleData ( key, value1, value2 ) );
		return true;
	}

	boolean replace(int key, int value1, int value2 )
	{
		// Fails without adding anything when the key is absent.
		if ( ! delete ( key ) ) return false;
		add ( new LinkSimpleData ( key, value1, value2 ) );
		return true;
	}

	/**
 * 
 * @param key of the record to be deleted from set. If key not found, no change
 * @return true if record found and deleted
 */
	public boolean delete ( int key )
	{
		final LinkSimpleData data = getfromKey ( key );
		if ( data != null ) remove ( data );
		return ( data != null );
	}
	
	public TreeSet<LinkDesc> getLinksSet(boolean allSuccs)
	{
		final TreeSet<LinkDesc> predecessors = new TreeSet<LinkDesc>();
		for ( LinkSimpleData data : this )
		{
			if ( ! allSuccs && !N.isSuccBeginLink(data.value1) ) continue; // sinon seulement les liens vers le debut du successeur
			final int predUid = data.key;
			final Item predItem = Projet.getItemByUid(predUid);
			// A uid with no matching item is logged and skipped.
			if ( predItem != null )
				predecessors.add( new LinkDesc(data.value1, data.value2, predItem ) );
				else Debug.error("Item getLinkSet predItem null pour uid",predUid);
		}
		return predecessors;
	}
}
