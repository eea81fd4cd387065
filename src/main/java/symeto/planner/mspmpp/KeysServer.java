package symeto.planner.mspmpp;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import symeto.planner.mspcommon.Logger;

/**
 * Suivant le type de bloc, table des clés des données fixes avec leur offset,
 * et types de données variables retenus
 */
public class KeysServer {
	private final Logger LOG=new Logger(this);

	private final int keysType;
	KeysServer(final int keyType) {
		final TreeMap<Integer, Integer> keysMap = new TreeMap<>();

		this.keysType=keyType;
		// Keys are found by binary search, so ids must be ascending. Copying from the TreeMap in
		// the loop below keeps that order.
		switch(keyType) {
			case 2:
				keysMap.put(27,0);
				keysMap.put(0,4);
				keysMap.put(13,52);
				keysMap.put(272,14);
				// varIds is also searched with binarySearch, so every list here must stay in
				// ascending order.
				varIds=new int[]{1};
				typeBase=205520896;
				break;
			case 3:
				keysMap.put(1,4);
				keysMap.put(2,8);
				keysMap.put(8,54);
				varIds=new int[0];
				typeBase=255852544;
				break;
			default:
				keysMap.put(86,0);
				keysMap.put(23,4);
				keysMap.put(160,36);
				keysMap.put(35,64);
				keysMap.put(36,68);
				keysMap.put(29,42);
				keysMap.put(181,46);
				keysMap.put(0,126);
				keysMap.put(33,92);
				keysMap.put(17,56);
				keysMap.put(18,80);
				keysMap.put(249,40);
				keysMap.put(39,12);
				keysMap.put(37,106);
				varIds=new int[]{14,15,94,112,1285};
				typeBase=188743680;
				break;
		}
		ids = new int[keysMap.size()];
		fixedOffsets = new int[keysMap.size()];
	
		int i=0;
		for(Map.Entry<Integer,Integer> e:keysMap.entrySet())
			{
			ids[ i ] =e.getKey();
			fixedOffsets[ i ] =e.getValue();
			i++;
			}
	
		}
	

	
	private final int[] varIds;
	
	private final int [ ] ids;
	final private
	int [ ] fixedOffsets;
	
	/** Met à jour l'offset dans les données fixes d'une clé connue
	@param key clé de la donnée
	@param category catégorie de la donnée
	@param dataOffset nouvel offset de la donnée
	*/
	void updateFixedOffset(final int key, final int category, final int dataOffset  )
		{
		// Only keys already in the table can be moved. Unknown keys are just logged, and category
		// is only logged.
		final  int index=Arrays.binarySearch ( ids, key );
		if(index>=0)
			{
			fixedOffsets [ index ]  =dataOffset;
			LOG.log ( "updateFixedOffset keysType "+keysType+ " OK index "+index  + " key "+key+" category "+category +" dataOffset "+dataOffset  );
			}
		else
			LOG.log ( "processFixedOffset keysType "+keysType+ " NON key "+key  + " category "+category +" dataOffset "+dataOffset  );
		}

	final private
	int typeBase;
	int getTypeBase ( )
		{
		return this.typeBase ;
		}


	/**
	* Offset de la clé dans les données fixes, -1 si la clé est absente ou si l'offset dépasse maxOffset
	@param key clé 
	@param maxOffset offset  maximum admis
	 */
	public int getOffsetForFixed ( int key, int maxOffset )
		{

		final int index = Arrays.binarySearch ( ids, key );
		if (index<0) return -1;
		final int offset = fixedOffsets[index] ;
		// Offsets beyond maxOffset count as missing, so callers never read past the end of their
		// data.
		if(offset>maxOffset) return -1;
		return offset;
		}
	

	
	
	public int getUsefullLength()
		{
		int max=0;
		for ( int j : fixedOffsets )
			{
			max=Math.max ( j,max );
			}
		// This is 8 bytes beyond the largest offset. For type 3 the largest is 54, giving 62.
		return 8+max;
		}
	
	
	public boolean containVarKey ( final int type )
		{
		return Arrays.binarySearch(varIds,type )>=0;
		}

	}
