package symeto.planner.mspmpp;

import java.io.IOException;
import java.util.TreeMap;

import symeto.planner.mspcommon.CalendarData;
import symeto.planner.mspcommon.CalendarException;
import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.msppoi.DirectoryEntry;

/**
 * Lecture des calendriers (répertoire TBkndCal) : identifiants en données fixes,
 * noms, horaires et exceptions en données variables
 */
public class CalendarReader extends BaseReader
    {
    private final Logger LOG = new Logger ( this );


	public CalendarReader (  )
		{
		}

	/** Lit les calendriers et les transmet à ProjectData, les erreurs de lecture sont journalisées */
	void processCalendarData ( DirectoryEntry mppDirectory, ProjectData pf)
		{
		try
			{
			// Fixed data must be read first. processVarData only attaches names and hours to
			// calendars that processItem already put in calMap.
			DirectoryEntry calDir = ( DirectoryEntry) mppDirectory.getEntry ( "TBkndCal" );
			processFixedData ( calDir,12,10);
			// null keeps every variable data type.
			processVarData ( calDir,null);
			LOG.log ( "processCalendarData nombre de calendriers "+calMap.size ());
           }
		catch (
			IOException
				e )
			{
			LOG.warning ( "processCamlendarData IOException "+e.getLocalizedMessage ());
			} catch ( IndexOutOfBoundsException e ) {
				LOG.warning ( "processCalendarData IndexOutOfBoundsException " + e.getLocalizedMessage() );
			}
		// This runs even after a read error, so ProjectData receives whatever calendars were read
		// before it.
		pf.setProjectCalendar ( calMap );
		}


	/** Processes a single item of fixed data.
	 @param   itemIndex index de l'objet
	 @param   data      item data
	 @param   meta1
	 @param   meta2
	 @throws IndexOutOfBoundsException
	 */
	@Override void processItem ( int itemIndex, byte [ ] data, byte [ ] meta1, byte [ ] meta2 ) throws IndexOutOfBoundsException
		{
		if(data.length>=12)
			{
		// The calendar id sits at offset 8 and the base calendar id at 0. Ids of zero or less are
		// dropped, and a repeated id replaces the earlier calendar.
		final int calID=ReaderUtils.getInt ( data,8 );
			final int base = ReaderUtils.getInt ( data,0 );
		LOG.info ( "processItem calendarID "+calID+" baseCalendarId "+base );
		if(calID>0)
			{
			calMap.put ( calID, new CalendarData ( calID, base ) );
			}
		}
		else
			{
			LOG.log ( "processCalendarData fixedData <12 itemIndex "+itemIndex +" actual size "+data.length );

			}
		}




	/** Données variables d'un calendrier : type 1 pour le nom, sinon horaires et exceptions
	 @param uniqueId unique identifier, to match the variable data with the corresponding fixed data
	 @param varDataType variable data type
	 @param data variable data
	 */
	@Override void processVarData ( int uniqueId, int varDataType, byte [ ] data) throws IndexOutOfBoundsException {


		final CalendarData calData = calMap.get ( uniqueId );
		if(calData!=null)
			{
			if ( varDataType==1 ) {
				final String calendarName = ReaderUtils.getUnicodeString ( data, 0 );
				LOG.info ( "processVarData uniqueId "+uniqueId+" ajout name "+calendarName ) ;
				calData.setCalendarName ( calendarName );
			}
			else if(data.length>=424)
				{
				LOG.info ( "processVarData  ajout exceptions et horaires uniqueId "+uniqueId ) ;
			processCalendarHours  (calData , data);

			processExceptions  (calData , data);
				}
			else
				{
				LOG.log ( "processVarDara  taille<424 pour uniqueId "+uniqueId +" type "+varDataType+" taille "+data.length);
				}
			}
    else {
			LOG.warning("processVarData uniqueID absent " + uniqueId+" type "+varDataType+" varData length "+data.length);
		}
		}






	/** Horaires des 7 jours de la semaine, 60 octets par jour */
	private void processCalendarHours (CalendarData calData , byte[] data) {
		for(int i=0; i<7; i++) {
			// Each day has a type at 0, a period count at 2, and period start times from 8 at 2
			// bytes each.
			final int offset=i*60+0;
			final int dayType=ReaderUtils.getShort (data, offset);
			final int periodCount= ReaderUtils.getShort (data, offset+2);
			// 2 : horaire par défaut, 1 : jour travaillé, 0 : jour chômé
			int dayWorking=1;
			int startTime=-1;
			if(dayType==1) {
				dayWorking=2;
				}
			else {
				// 1440 is one full day in minutes. If no period starts earlier, the day counts as
				// non-working.
				int curTime, minTime=1440;
				for(int j=0; j<periodCount; j++) {
					curTime=ReaderUtils.getTenthMnData (data, offset+8+j*2);
					minTime=Math.min ( minTime, curTime );
					}
				if(minTime==1440) {
					dayWorking=0;
					}
				else {
					startTime=minTime;
					}
				}
			// Days are passed as 1 to 7.
			calData.setWeekDay (i+1,dayWorking,startTime);
			LOG.info ( "processCalendarHours index jour  "+i+" defaultFlag "+dayType+" periodCount "+periodCount+" worked "+dayWorking+" minStart "+startTime   );
			}
		}


	/** Exceptions du calendrier : nombre à l'offset 420, puis à partir de 424 des blocs de 92 octets
	 suivis chacun du nom de l'exception arrondi à 4 octets */
	private void processExceptions (CalendarData calData , byte[] data) {
		final int exceptionCount = ReaderUtils.getShort (data, 420);
		LOG.log ( "procesExceptions exceptions count "+exceptionCount +" varData length "+data.length);
		if(exceptionCount<=0)return;
		int offset=424;
		for(int j=0; j<exceptionCount; j++) {
			// Stops at the first block that would not fit in full, even if more exceptions are
			// announced.
			if(offset+92>data.length) return;
				int fromDate = ReaderUtils.getDateInDays(data, offset);
				int toDate = ReaderUtils.getDateInDays(data, offset +2);
				int nameLength =0;
				nameLength = ReaderUtils.getInt ( data, offset+88 );
				// Rounds the name length up to a multiple of 4, so 10 becomes 12. The next block
				// starts 92 plus this many bytes further on.
				if(nameLength%4!=0) nameLength=(1+nameLength/4)*4;
				String exceptName =nameLength!=0? ReaderUtils.getUnicodeString ( data, offset +92 ):null;
				final int excepType=ReaderUtils.getShort (data,offset+72);
				final int occurences=ReaderUtils.getShort (data,offset+4);
				final int periodesCount=ReaderUtils.getShort (data,offset+14); //nombre de périodes
				// An exception with at least one period is working.
				final int excepWorking=periodesCount>0?1:0;
				final int noStartTime=1440;
				int excepStartTime=noStartTime;
				for(int k=0;k<periodesCount; k++)
					{
					final int startTime=ReaderUtils.getTenthMnData ( data,offset+20+k*2 );
					if(startTime>=0)
						{
						excepStartTime =
							Math.min ( excepStartTime,startTime )
							;
						}
					}
				// un début à 20h ou plus décale l'exception au jour suivant
				if(excepStartTime!=noStartTime&&excepStartTime>=1200)
					{
					fromDate++;
					toDate++;
					}
			LOG.info ( "processExceptions type"+excepType +" worked "+excepWorking
				+ " minStart "+excepStartTime+ " occurences "+occurences+ " periodCount "+periodesCount					+ " fromDate "+Logger.dateString ( fromDate )+" toDate "+Logger.dateString ( toDate )+" exceptName "+exceptName);
			final int freq=ReaderUtils.getShort (data,offset+76);
			CalendarException excep=null;
				switch (excepType) {
				case 1:
					// Frequency is fixed at 1 here, while type 7 reads it from offset 76.
					excep= CalendarException.createDaily ( exceptName, excepWorking,0,fromDate,toDate,occurences,1 );
					break;

				case 2:
				case 3:
					{
					// Only type 3 reads the flags byte at 78; type 2 passes -1.
					final int joursFlags=excepType==3?ReaderUtils.getByte ( data,offset+78 ):-1;
					excep= CalendarException.createYearly ( excepType==3,exceptName,excepWorking,0
						,fromDate,toDate,occurences,1,joursFlags, ReaderUtils.getByte ( data,offset+77 ),ReaderUtils.getByte ( data,offset+76 ) );
					break;
					}
				// These types add no exception.
				case 4:case 5:
				case 6:
					LOG.info ( "processExceptions type ignoré "+excepType );
					break;
				
				case 7:
					excep = CalendarException.createDaily ( exceptName,excepWorking,0,fromDate,toDate,occurences,freq);
					break;
					
				default:
			excep=CalendarException.createNoRecurrence ( exceptName, excepWorking, fromDate, toDate );
					break;
					}
			if ( excep!=null ) {
			calData.addException ( excep );
			}
			offset+=(nameLength+92); // en octets
			}
	  }



	private final TreeMap<Integer,CalendarData> calMap=new TreeMap <>();

}
