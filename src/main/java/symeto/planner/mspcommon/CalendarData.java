package symeto.planner.mspcommon;

import java.util.HashSet;

/** <p>Calendrier: jours travaillés de la semaine et exceptions, éventuellement hérités d'un calendrier de base.</p> */
public class CalendarData {
 	
	/**
	 * The day starts counting at 20:00. For example, 3 * 1440 + 1200 = 5520 gives 4, while 5519
	 * gives 3. A negative input gives -1.
	 */
	public static int getDaysDate(int dateMn) {
		if (dateMn < 0) return -1;
		int minutes = dateMn % 1440;
		int days = dateMn / 1440;
		if (minutes >= 1200) days++; // à partir de 20 h on passe au jour suivant
		return days;
	}
	public final int baseId;
	public final int calendarId;
	int[] weekdaysMap; // index 0 is sunday: 0 off, 1 worked, 2 inherited from base calendar
	HashSet<CalendarException> calExcepts;
	String name;
	private final Logger LOG = new Logger(this);

	/**
	 * The default calendar works Monday to Friday and has ids -1.
	 */
	public CalendarData() {
		name = "Standard";
		baseId = calendarId = -1;
		weekdaysMap = new int[] {0,1,1,1,1,1,0};
	}
	/**
	 * Every day is inherited, and the name stays null until set.
	 */
	public CalendarData(int id, int baseId) {
		this.calendarId = id;
		this.baseId = baseId;
		weekdaysMap = new int[] {2,2,2,2,2,2,2};
	}
	public CalendarData(String name, int id, int baseId) {
		this(id, baseId);
		this.name = name;
	}
	public void setCalendarName(String name) {
		this.name = name;
	}
	/** Set the status of a week day: 0 off, 1 worked, 2 inherited
	 * 
	 * @param dayIndex 1=sunday ... 7=saturday
	 * @param dayStatus
	 */
	public void setWeekDay(int dayIndex, int dayStatus, int startMn) {
		// dayIndex values outside 1..7 are ignored. startMn is in minutes, and 20 * 60 matches
		// the 20:00 cutoff of getDaysDate.
		if (dayIndex <= 0 || dayIndex > 7) return;
		// a day worked only from 20h is considered off
		if (dayStatus == 1 && startMn >= 20 * 60) {
			dayStatus = 0;
		}
		weekdaysMap[dayIndex - 1] = dayStatus;
	}
	public void addException(CalendarException exception) {
		if (calExcepts == null) {
			calExcepts = new HashSet<CalendarException>();
		}
		calExcepts.add(exception);
	}
	/**
	 * Ids of 0 or below mean the calendar has no base.
	 */
	public boolean isBaseCalendar() { return baseId <= 0; }
	public String getName(CalendarData baseCalendar) { 
		if (name != null) return name;
		if (baseCalendar != null && baseCalendar.name != null) return baseCalendar.name;
		return "Standard";
	}
	public int[] getWeekDaysMap() {
		return weekdaysMap;
	}
	public HashSet<CalendarException> getCalExcepts() {
		return calExcepts;
	}
	
	/**
	 * The base is first resolved against the standard calendar, so no inherited status (2) is left
	 * when this calendar copies from it.
	 */
	public void mergeWithBase(CalendarData baseCalData) {
		CalendarData standardCalendar = new CalendarData();
		if (baseCalData == null) {
			baseCalData = standardCalendar;
		} else {
			baseCalData.merge(standardCalendar, standardCalendar);
		}
		LOG.log("mergeWithBase calendarId "+calendarId+" baseId "+baseCalData.calendarId);
		merge(baseCalData, standardCalendar);
		LOG.log("mergeWithBase workedDays D to S "+weekdaysMap[0]+weekdaysMap[1]+weekdaysMap[2]+weekdaysMap[3]+weekdaysMap[4]+weekdaysMap[5]+weekdaysMap[6]);
		LOG.log("mergeWithBase nb d'exceptions "+(calExcepts==null?0:calExcepts.size()));
	}
	private void merge(CalendarData baseCalData, CalendarData standardCalendar) {
		if (name == null) {
			name = baseCalData.name;
		}
		if (weekdaysMap == null) {
			// The parent's array is shared, not copied.
			weekdaysMap = baseCalData.weekdaysMap!=null?baseCalData.weekdaysMap:standardCalendar.weekdaysMap; // Sucession de bases par exemple
		} else {
			int[] parentWeekdaysMap = (baseCalData.weekdaysMap!=null?baseCalData.weekdaysMap:standardCalendar.weekdaysMap);
			for (int dayidx = 0; dayidx < 7; dayidx++) {
				switch (weekdaysMap[dayidx]) {
				case 0:
				case 1:
					break;
				default: // inherited
					weekdaysMap[dayidx] = parentWeekdaysMap[dayidx];
				}
			}
		}
		if (calExcepts == null) {
			// The base's set is shared, so later additions through either calendar show in both.
			calExcepts = baseCalData.calExcepts;
		} else if (baseCalData.calExcepts != null) {
			calExcepts.addAll(baseCalData.calExcepts);
		}

	}

}
