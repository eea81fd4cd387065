/*
 * Reads the Calendars section of a project XML document into CalendarData objects and hands them
 * to the ProjectData builder given at construction. processCalendars walks each Calendar child,
 * creates its CalendarData, fills it through processWeekDays and processExceptions, and stores it
 * in a map keyed by UID. The whole map is passed to the builder once, after the loop. Values are
 * read through the tag helpers inherited from XmlBaseReader, and unexpected or missing children
 * are logged and skipped; they do not stop the read.
 */
package symeto.planner.ppxml;

import java.util.TreeMap;

import symeto.planner.mspcommon.CalendarData;
import symeto.planner.mspcommon.CalendarException;
import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlCalendarReader extends XmlBaseReader{

	private final Logger LOG = new Logger(this);

	private final ProjectData builder;

	XmlCalendarReader  ( ProjectData pBuilder ) {
		builder = pBuilder;
	}

	/**
	 * Only direct children named Calendar are processed. Other nodes, such as whitespace text
	 * between elements, reach the else branch and are only logged. The map is set on the builder
	 * even when it is empty.
	 */
	void processCalendars ( Element cals ) {
		NodeList childs = cals.getChildNodes();
		LOG.log("processCalendars nb de Childs " + childs.getLength());
		// TreeMap keeps calendars ordered by ascending UID. A second calendar with the same UID
		// replaces the first under that key.
		TreeMap<Integer,CalendarData> maps = new TreeMap<Integer,CalendarData>();
		for ( int n = 0; n < childs.getLength(); n++ ) {
			Element calendar = getChildWithTag(childs, n, "Calendar");  
			if ( calendar != null ) {
				String name = getDataForTag(calendar, "Name");
				int uid = getUNumberForTag(calendar, "UID"); 
				// isBase is only logged; the CalendarData is built from the name, the UID and the
				// base UID.
				int isBase = getUNumberForTag(calendar, "IsBaseCalendar"); 
				int baseUid = getUNumberForTag(calendar, "BaseCalendarUID"); 
				LOG.info("processCalendars name " + name + " uid " + uid + " isBaseCalendar " + isBase + " baseUid " + baseUid);
				CalendarData calData = new CalendarData(name, uid, baseUid); 
				maps.put(uid, calData);
				// getElementsByTagName searches all descendants, so the first WeekDays element
				// anywhere below this calendar is used.
				Element weekDaysElement = getFirstElement(calendar.getElementsByTagName("WeekDays"));
				if ( weekDaysElement != null)
					processWeekDays(calData, weekDaysElement);
				else
					LOG.log("processCalendars weekDays null");
				Element excepsElement = getFirstElement(calendar.getElementsByTagName("Exceptions"));
				if ( excepsElement != null)
					processExceptions(calData, excepsElement);
			} else {
				LOG.log("processCalendars index " + n + " item null " + childs.item(n).getNodeName());
			}
		}
		builder.setProjectCalendar(maps);
	}

	/**
	 * For each WeekDay child, derives whether the day is worked and its earliest start, then
	 * records both on the calendar under the day type.
	 */
	private void processWeekDays(CalendarData cal, Element days) {
		NodeList dayList = days.getChildNodes(); 
		for ( int n = 0; n < dayList.getLength(); n++ ) {
			Element day   = getChildWithTag (dayList, n, "WeekDay");
			if ( day != null ) {
				int dayType = getUNumberForTag(day, "DayType");
				int dayWorking = getUNumberForTag(day, "DayWorking");
				int firstStart = -1;
				Element workElement   = getFirstElement (day.getElementsByTagName("WorkingTimes"));
				if ( workElement != null ) {
					NodeList times = workElement.getChildNodes(); 
					// 24*60 is a sentinel meaning that no valid period has been seen yet; it stays
					// if every period is rejected.
					int min = 24*60;
					for ( int ii = 0; ii < times.getLength(); ii++ ) {
						Element time = getChildWithTag(times, ii, "WorkingTime");
						if ( time != null ) {
							int start = getTimeForTag(time, "FromTime");
							int end = getTimeForTag(time, "ToTime");
							// A period counts only when its start is not negative and its end is
							// positive and later than the start. For example, accepted starts of
							// 780 and 480 leave min at 480.
							if ( start >= 0 && end > 0 && end > start ) {
								min = Math.min(min, start);
							}
						} else {
							LOG.warning("processWeekDays times null pour tag "+ times.item(ii).getNodeName());
						}
					} // for les times
					// When WorkingTimes exists, the DayWorking value read from the XML is
					// replaced: it becomes 1 if at least one period was accepted, otherwise 0. In
					// the 0 case firstStart becomes -1.
					dayWorking = (min < 24*60) ? 1 : 0;
					firstStart =  (min == 24*60) ? -1 : min;
				} else {
					// Without WorkingTimes, DayWorking is kept as read and firstStart stays -1.
					if ( dayWorking == 1 )
						LOG.warning("processWeekDays no working times for worked dayType "+ dayType);
				}
				cal.setWeekDay(dayType, dayWorking, firstStart);
				LOG.info("processWeekDay dayType " + dayType + " dayWorkinhg " + dayWorking + " firstStart " + firstStart);
			} else {
				LOG.warning("processWeekDays pour index "+ n + " day null ");
			}

		} // for dayList
	}

	/**
	 * Turns each Exception child that has a TimePeriod into a CalendarException chosen by its
	 * Type. Exceptions with no TimePeriod, or with a Type outside 0 to 3, are not added.
	 */
	private void processExceptions(CalendarData cal, Element exceps) {

		NodeList excepts = exceps.getChildNodes(); 
		for ( int n = 0; n < excepts.getLength(); n++ ) {
			Element exception = getChildWithTag (excepts, n, "Exception");
			if ( exception != null ) {
				String name = getDataForTag(exception, "Name");
				int enteredByOccurences = getUNumberForTag(exception, "EnteredByOccurrences");
				int type = getUNumberForTag(exception, "Type");
				int occurences = getUNumberForTag(exception, "Occurrences");
				int dayWorking = getUNumberForTag(exception, "DayWorking");
				int period = getUNumberForTag(exception, "Period");
				LOG.info("processExceptions excepType " + type + " occurences " + occurences + " dayWorking " + dayWorking);

				Element timePeriods   = getFirstElement (exception.getElementsByTagName("TimePeriod"));   
				if (timePeriods!=null) {
					// Integer division by 24*60 truncates, so 2880 becomes 2 and 2879 becomes 1.
					int fromDate = getDateForTag(timePeriods, "FromDate") / (24 * 60);
					int toDate = getDateForTag(timePeriods, "ToDate") / (24 * 60);
					LOG.info("processExceptions fromDate " + Logger.dateString(fromDate) + " toDate " + Logger.dateString(toDate));
					CalendarException calExcep = null;
					switch ( type )  {
					case 0: 
						calExcep = CalendarException.createNoRecurrence(
								name, dayWorking, fromDate, toDate);
						break;
					// Type 1 goes to createDaily, with the last argument fixed at 1.
					case 1:
						calExcep = CalendarException.createDaily(
								name, dayWorking, enteredByOccurences, 
								fromDate, toDate, occurences,1);
						break;
					case 2:
						// Type 2 passes false and -1 in the slots where type 3 passes true and
						// MonthItem. Type 2 then reads MonthDay where type 3 reads MonthPosition,
						// and both read Month.
						calExcep = CalendarException.createYearly(
								false, name, dayWorking, enteredByOccurences, 
								fromDate, toDate, occurences,
								period, -1, getUNumberForTag(exception, "MonthDay"), 
								getUNumberForTag(exception, "Month"));
						LOG.info("processException ignor\u00e9 type " + type);
						break;

					case 3:
						calExcep = CalendarException.createYearly(
								true, name, dayWorking, enteredByOccurences, 
								fromDate, toDate, occurences,
								period, getUNumberForTag(exception, "MonthItem"), 
								getUNumberForTag(exception, "MonthPosition"), 
								getUNumberForTag(exception, "Month"));
						LOG.info("processException ignor\u00e9 type " + type);
						break;
					default:
						LOG.info("processException ignor\u00e9 type " + type);
					}

					if ( calExcep != null )
						cal.addException(calExcep);

				} else {
					LOG.warning("processExceptions ignor\u00e9 pas de timePeriod - type " + type);
				}
			} else {
				LOG.warning("processExceptions pour index "+ n + " excep null");
			}
		}

	}
	
	/**
	 * Reads the tag's text and converts it with parseTime from the base reader.
	 */
	private int getTimeForTag(Element ele, String tag) {
		String time = getDataForTag(ele, tag);
		return parseTime(time);
	}


}
