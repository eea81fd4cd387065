package symeto.planner.mspmpp;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import symeto.planner.mspcommon.Logger;
import symeto.planner.msppoi.DirectoryEntry;

/** Fonctions de lecture et de décodage de données suivant un schéma particulier
 * La classe finale hérite de BaseReader et implémente les callbacks pour le stockage des informations dérivées
 * des données lues
 */
abstract class BaseReader
    {
    private final Logger LOG = new Logger ( this );

    /** Lecture de données variables (VarMeta et Var2Data)
    Appelle processVarData(int,int,byte[]) pour chaque entrée retenue par keysServer (toutes si null)
    @throws IOException bloc de données de méta informations mal formé
	@throws IndexOutOfBoundsException par ReaderUtils.getInt()
     */
    void processVarData ( DirectoryEntry dir,KeysServer keysServer ) throws IOException, IndexOutOfBoundsException
        {
		// VarMeta has a 24-byte header and 12-byte records. Each record holds the unique id at 0,
		// the data offset at 4 and the type at 8.
		final MetaReader varMetaReader = new MetaReader ( dir, "VarMeta", 12, 24 );
        final VarDataReader varDataReader = new VarDataReader ( dir
			,"Var2Data",varMetaReader.itemInfos,keysServer );
        // Items come in increasing data offset, so each seek in Var2Data moves forward and the
        // stream seldom has to rewind.
        for ( ItemInfo itemInfo : varDataReader.filtredItems )
			{
			final byte [] varData = varDataReader.getItemData ( itemInfo );
			processVarData ( itemInfo.getUniqueId ()
				,itemInfo.getType (),varData );
			}
        varDataReader.closeStream ();
        }

	/**
	Lecture de données fixes (FixedMeta et FixedData)
	@param dir sous-répertoire dérivé de DirectoryEntry
	@param itemSize longueur nominale d'un objet de données (tâche, ressource, etc)
	@param metaSize longueur nominale du sous enregistrement de méta données
	 Appelle processItem() pour chaque objet
	@throws EOFException si anomalie
	@throws IOException bloc de données de méta informations mal formé
	@throws IndexOutOfBoundsException par ReaderUtils.getInt()
     */
    void processFixedData ( DirectoryEntry dir , int itemSize , int metaSize ) throws IOException
        , IndexOutOfBoundsException
        {
        processFixedData ( dir,itemSize,metaSize,0,0 );
        }

    /** Lecture de données fixes avec, si metaSize2MinSize>0, les méta données complémentaires de Fixed2Meta */
	void processFixedData ( DirectoryEntry dir , int itemSize , int metaSize1, int metaSize2MinSize,int metaSize2MaxSize ) throws IOException
		, IndexOutOfBoundsException
		{
		// FixedMeta uses a 16-byte header.
		final MetaReader fixedMetaReader = new MetaReader ( dir, "FixedMeta", metaSize1, 16 );
		final FixedDataReader dataReader = new FixedDataReader ( dir, "FixedData", fixedMetaReader.itemInfos );
		final MetaReader fixedMetaReader2 =
			metaSize2MinSize>0
			?new MetaReader ( dir, "Fixed2Meta", metaSize2MinSize,metaSize2MaxSize,16, fixedMetaReader.itemInfos.length )
			:null;
		for ( ItemInfo itemInfo : dataReader.sortedItems )
			{
			// Only items with more than itemSize-8 available bytes are passed on. With itemSize 12
			// at least 5 bytes are needed; shorter items are skipped without a log.
			if ( itemInfo.availableLength>itemSize -8 )
				{
				final byte[] data = dataReader.getItemData ( itemInfo, itemSize );
				final int itemIndex =  itemInfo.itemIndex;
				// Items past the end of Fixed2Meta get null as their second meta data.
				final byte []meta2Data=fixedMetaReader2!=null&&itemIndex<fixedMetaReader2.itemInfos.length
					?fixedMetaReader2.itemInfos [ itemIndex ].meta
					: null ;
				processItem ( itemInfo.itemIndex,data,itemInfo.meta,meta2Data);
				}
			}
		}


    /** Entier sur 4 octets à l'offset de la clé id, -1 si la clé est absente ou hors des données */
    int processInt ( byte [ ] data, int id,KeysServer keysServer ) throws IndexOutOfBoundsException
        {
        // The maximum offset leaves room for 4 bytes. With 12 bytes of data a key may sit at
        // offset 8 at most.
        int offset = keysServer.getOffsetForFixed ( id, data.length -4 );

        return offset>=0?ReaderUtils.getInt ( data, offset ) : -1;
        }

	/** Entier sur 2 octets à l'offset de la clé id, -1 si la clé est absente ou hors des données */
    int processShort ( byte [ ] data, int id,KeysServer keysServer ) throws IndexOutOfBoundsException
        {
        int offset = keysServer.getOffsetForFixed ( id, data.length -2 );
        return offset>=0?ReaderUtils.getShort ( data, offset ) : -1;
        }

    /** Travail en minutes, stocké en double en millièmes de minute, -1 si la clé est absente ou hors des données */
    int processWork ( String taskName,byte [ ] data,int id, KeysServer keysServer ) throws IndexOutOfBoundsException
        {
        final int workOffset = keysServer.getOffsetForFixed ( id, data.length -8 );
        if ( workOffset>=0 )
			{
			// The stored double is divided by 1000 and truncated toward zero, so 90500.0 gives 90
			// minutes.
			int workMinutes=(int)(ReaderUtils.getDouble ( data,workOffset )/1000);
			if ( taskName!=null ) LOG.log ( "processWork "+taskName+" workMn "+workMinutes );
			return workMinutes;
			}
		return -1;
        }

	/** Durée en minutes à partir de l'unité (clé unitsOffset) et du nombre d'unités (clé id, -222 si absente) */
	int processDuration ( String taskName,byte [ ] data, int unitsOffset,int id, KeysServer keysServer ) throws IndexOutOfBoundsException
        {
        // This is -1 when the unit key is missing. It and the -222 count are passed unchanged to
        // getDurationMn.
        int unit=processShort ( data, unitsOffset,keysServer );
        int offset = keysServer.getOffsetForFixed ( id, data.length -4 );
        int durUnits = offset>=0?ReaderUtils.getInt ( data, offset ) : -222 ;
        int durationMinutes= ReaderUtils.getDurationMn ( unit,durUnits ) ;
		if(taskName!=null)LOG.info ( "processDuration "+taskName+" unit "+unit+" durUnits "+durUnits+" durationMn "+durationMinutes );
        return durationMinutes;
		}

    /** Date en minutes à l'offset de la clé id, -222 si la clé est absente ou hors des données */
    int processDate ( String taskName,byte [ ] data, int id, KeysServer keysServer ) throws IndexOutOfBoundsException
        {
        int offset = keysServer.getOffsetForFixed ( id, data.length -4 );
        // -222 marks a missing date and is still formatted and returned.
        int dateMinutes= offset>=0?ReaderUtils.getTimeMn ( data, offset ) : -222 ;
		String dateString=Logger.timeString ( dateMinutes );
		if ( taskName!=null )LOG.info ( "processTasks "+taskName+" dateMn "+dateMinutes +" "+dateString);
        return dateMinutes;
        }


    abstract void processVarData ( int itemUid, int varDataType, byte [ ] data ) throws IndexOutOfBoundsException ;

	abstract void processItem ( int itemIndex , byte [ ] data , byte [ ] meta1 , byte [ ] meta2 ) throws IndexOutOfBoundsException;


	/** Holds basic information about an item in a Meta block
	 */
	static class ItemInfo implements Comparable<ItemInfo>
		{
		/** Constructor
		@param itemIndex index of this item within the meta block
	   @throws IndexOutOfBoundsException par ReaderUtils.getInt()
		 */
		ItemInfo ( int itemIndex , byte [ ] meta ) throws IndexOutOfBoundsException
			{
			this.itemIndex=itemIndex;
			this.meta=meta;
			// The data offset is read once here and drives ordering. meta needs at least 8 bytes,
			// or 10 if getType is called.
			offset=ReaderUtils.getInt ( meta, 4 );
			}

		int getUniqueId () throws IndexOutOfBoundsException
			{
			return ReaderUtils.getInt ( meta, 0 );
			}

		int getType () throws IndexOutOfBoundsException
			{
			return ReaderUtils.getShort ( meta, 8 );
			}

		@Override
		public int compareTo ( ItemInfo o )
			{
			// Equal offsets are told apart by their index, so the TreeSets keep every item.
			return offset!=o.offset ? offset
				-o.offset : itemIndex -o.itemIndex;
			}

		/**
		offset within the data block
		 */
		final int offset;

		/**
		item index within the meta block
		 */
		final int itemIndex;
		/**
		Length of available data in the fixed data block
		 */
		int availableLength;
		/** Metadata for this item
		 */
		final byte [ ] meta;
		}


	/** Reader pour données variables
	 */
    private class VarDataReader extends DocumentReader
        {

        /**
         * Constructor.
         *@param  dir   parent directory
         *@param  name  data file name
         *@param  itemInfos méta données
         *@param  keysServer filtre des types retenus, tous si null
         * @throws EOFException si anomalie
         * @throws IOException autres problèmes
         */
        public VarDataReader ( DirectoryEntry dir, String name,ItemInfo [ ] itemInfos,KeysServer keysServer  ) throws  IOException, IndexOutOfBoundsException
            {
            super ( dir, name );
			for ( ItemInfo itemInfo : itemInfos )
				{
				// A null keysServer keeps every type.
				if(keysServer==null||keysServer.containVarKey ( itemInfo.getType () ))
				filtredItems.add ( itemInfo );
				}
			// This is read before any seek, so it is the whole size of the document.
			dataFileSize = available ();
            }

        private void closeStream () throws IOException
            {
            close ();
            }


        /**     Taille du bloc de données variables   */
		private final int dataFileSize;
		private final TreeSet<ItemInfo> filtredItems=new TreeSet<> ();






        /**
         * Retrieve a single item of variable length data.
         *@param  itemInfo  item details, including the location of the data item
         *@return         item data
         * @throws IOException si file corrompu
         * @throws IndexOutOfBoundsException si offset non admis
         */
        private byte[] getItemData ( ItemInfo itemInfo) throws  IOException, IndexOutOfBoundsException
        	{
			final int offset=itemInfo.offset;
            try {
				goToOffset ( offset );
				// The first 4 bytes at the offset hold the length, capped by what remains from the
				// offset to the end of the block. A zero or negative length gives an empty array.
				final int size = Math.min(readInt(), dataFileSize -offset );
				if ( size > 0 )
					{
					return readByteArray ( size );
					}
				}
			catch ( IOException e )
				{
				LOG.warning ( "VarDataReader IOException "+e.getLocalizedMessage() );
				}
            return new byte[ 0 ];
            }


        }          //Classe VarDataReader



    private class FixedDataReader extends DocumentReader
	{

	/** Constructor. Wraps the provided fixed data block and meta data
	 @param  itemInfos meta data
	 @throws  IOException si file corrompu
	 @throws IndexOutOfBoundsException si offset non admis
	 Items stockés par ordre d'offset
	 */

	public FixedDataReader ( DirectoryEntry dir, String name,ItemInfo [ ]itemInfos ) throws IOException, IndexOutOfBoundsException
		{
		super ( dir,name );
		final int dataLength=available ();
		final int itemCount=itemInfos.length;
		sortedItems=new TreeSet <> ();
		int i;
		for ( i=0; i<itemCount; i++ )
			{
			sortedItems.add ( itemInfos [ i ] );
			}
		// Each available length is the gap up to the next offset, and the last runs to the end of
		// the block. Offsets 0, 12 and 24 in 30 bytes give 12, 12 and 6.
		final Iterator <ItemInfo> it=sortedItems.iterator ();
		ItemInfo prev=null;
		while ( it.hasNext () )
			{
			final ItemInfo itemInfo= it.next ();
			if ( prev!=null ) prev.availableLength=itemInfo.offset -prev.offset;

			prev=itemInfo;
			}

		if ( prev!=null ) prev.availableLength=dataLength -prev.offset;
		}


	private final TreeSet <ItemInfo> sortedItems;





	/** Retrieve the raw data for a specific item.
	 @param   itemInfo item details
	 @param   itemSize nominal bloc size
	 @return  item data
	 @throws IOException si file corrompu
	 @throws IndexOutOfBoundsException si offset non admis
	 */
	private byte [ ] getItemData ( ItemInfo itemInfo,int itemSize) throws IOException, IndexOutOfBoundsException
		{
		// Never reads past the next item's offset, even when itemSize is larger.
		final int size=Math.min ( itemSize,itemInfo.availableLength );
		if ( size>0 )
			{
			final int offset=itemInfo.offset;
			try {
				goToOffset ( offset );


				return readByteArray ( size );
				}
			catch (
				IOException
					e )
				{
				LOG.warning ( "FixedDataReader getItemData IOException "+e.getLocalizedMessage () );
				}
			}
		return new byte[ 0 ];
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// Reader for meta data blocks







	private class MetaReader extends DocumentReader {

        /** Lit l'en-tête puis les enregistrements de méta données.
         Si metaRecordSize1!=metaRecordSize2, la taille d'enregistrement est choisie dans cet intervalle par adjustSize()
         */
        public MetaReader ( DirectoryEntry dir, String name, int metaRecordSize1,int metaRecordSize2,int headerRecordSize,int itemInfosSize) throws IOException, IndexOutOfBoundsException {
			super(dir,name);
			// The header is headerRecordSize bytes: magic number, 4 skipped bytes, item count,
			// then the rest skipped.
			int size=available()-headerRecordSize;
			if(size>0)
				{
				checkMagic () ;
				skip ( 4 ) ;
				final int itemCount=  readInt ( ) ;
				skip ( headerRecordSize-12 ) ;
				int metaRecordSize=metaRecordSize1;
				if ( metaRecordSize2!=metaRecordSize1 )
					{
					metaRecordSize = adjustSize(size, metaRecordSize1,metaRecordSize2,itemCount,itemInfosSize);
					}
				// A remainder smaller than one record is ignored. The header item count only
				// steers adjustSize.
				final int recordCount = size/metaRecordSize;
				int i;

				itemInfos=new ItemInfo [ recordCount ];
				for ( i=0; i<recordCount; i++ )
					{
					final byte [ ] curBuffer=readByteArray ( metaRecordSize );
					itemInfos [ i ]=new ItemInfo ( i,curBuffer );
					}
				}
			else
				{
				LOG.warning ( "MetaReader available <=0 "+ size  );
				itemInfos=new ItemInfo [ 0 ];
				}



        }

		/** Taille d'enregistrement qui divise size : celle donnant itemInfosSize enregistrements si elle existe,
		 sinon celle pour laquelle itemCount enregistrements approchent size par défaut au plus près */
		private int adjustSize(int size, int minRecordSize, int maxRecordSize, int itemCount,int itemInfosSize)
			{
			// If no size in the range divides size, minRecordSize is returned unchanged.
			int currentValue = minRecordSize;
			int correction = Integer.MIN_VALUE;
			// Example with size 240, sizes 10 to 16, itemCount 15 and no itemInfosSize match:
			// divisors 10, 12, 15 and 16 give 150-240, 180-240, 225-240 and 240-240, so 16 wins
			// with 0. If itemInfosSize were 20, 12 would be taken at once.
			for (int i = minRecordSize; i <= maxRecordSize; i++) {
				if (size % i == 0) {
					if (size / i == itemInfosSize) {
						currentValue = i;
						break;
					} else {
						int difference=itemCount*i - size;
						if (difference<= 0 && difference> correction) {
							correction = difference;
							currentValue = i;
						}
					}
				}
			}
			return currentValue;
		}


		/** Constructeur pour une taille d'enregistrement fixe */
        public MetaReader ( DirectoryEntry dir, String name, int metaRecordSize,int headerRecordSize) throws IOException, IndexOutOfBoundsException {
        	// The -1 never reaches adjustSize, because it is skipped when both sizes are equal.
        	this(dir,name,metaRecordSize,metaRecordSize,headerRecordSize,-1);
        	}


	final ItemInfo [ ] itemInfos;

	}   //Reader pour méta données

    } //Classe BaseReader
