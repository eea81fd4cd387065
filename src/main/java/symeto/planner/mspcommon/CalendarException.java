/*
 * Immutable description of one calendar exception: a date range with a worked flag and an optional
 * recurrence. Instances are built only through three factory methods, which set the type and fill
 * unused fields with -1. The private constructor turns the integer flags into booleans, treating
 * nonzero as true. equals and hashCode use the same fields, so a HashSet such as the one
 * CalendarData merges keeps one copy of equal exceptions.
 */
package symeto.planner.mspcommon;

/** Instances of <code>CalendarException</code> correspond to calendar exceptions. 
 * Exception types: <ul>
 * <li> 0: no recurrence
 * <li> 1: daily
 * <li> 2: yearly
 * <li> 3: yearly relative
 * </ul>
 */
public class CalendarException {
	
	public final int exceptionType;
	public final int fromDate;
	public final int toDate;
	public final boolean isWorked;
	public final int occurences;
	public final int frequency;
	public final boolean enteredByOccurences;
	public final String name;
	public final int monthItem; // -1 except for relative yearly exceptions
	public final int dayOrPosition;
	public final int monthNumberOrBitmap;

	/**
	 * Every recurrence field is passed as -1.
	 */
	public static CalendarException createNoRecurrence(String name, int isWorked, int fromDate, int toDate) {
		return new CalendarException(0, name, isWorked, -1, fromDate, toDate, -1, -1, -1, -1, -1);
	}
	public static CalendarException createDaily(String name, int isWorked, int enteredByOccurences, int fromDate, int toDate, int occurences, int frequency) {
		return new CalendarException(1, name, isWorked, enteredByOccurences, fromDate, toDate, occurences, frequency, -1, -1, -1);
	}
	/**
	 * monthItem is kept only for relative yearly exceptions (type 3); for type 2 it is forced to
	 * -1.
	 */
	public static CalendarException createYearly(boolean isRelative, String name, int isWorked, int enteredByOccurences, int fromDate, int toDate, int occurences, int frequency, int monthItem, int dayOrPosition, int monthNumberOrBitmap) {
		int exceptionType = isRelative?3:2;
		monthItem = isRelative?monthItem:-1;
		return new CalendarException(exceptionType, name, isWorked, enteredByOccurences, fromDate, toDate, occurences, frequency, monthItem, dayOrPosition, monthNumberOrBitmap);
	}

	private CalendarException(int exceptionType, String name, int isWorked, int enteredByOccurences, int fromDate, int toDate, int occurences, int frequency, int monthItem, int dayOrPosition, int monthNumberOrBitmap) {
		this.exceptionType = exceptionType;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.name = name;
		this.isWorked = (isWorked != 0);
		this.enteredByOccurences = (enteredByOccurences != 0);
		this.occurences = occurences;
		this.frequency = frequency;
		this.monthItem = monthItem;
		this.dayOrPosition = dayOrPosition;
		this.monthNumberOrBitmap = monthNumberOrBitmap;
		LOG.info("constructeur type "+exceptionType+" from "+fromDate+" to "+toDate+" occurences "+occurences+" frequency "+frequency+
				" monthItem "+monthItem+" dayOrPosition "+dayOrPosition+" monthOrBitmap "+monthNumberOrBitmap);
	}
	
	/**
	 * isWorked and enteredByOccurences are not compared, so two exceptions that differ only in
	 * these are equal.
	 */
	@Override public boolean equals(Object obj) {
		if (!(obj instanceof CalendarException)) return false;
		CalendarException o = (CalendarException)obj;
		return exceptionType == o.exceptionType &&
				equalsName(name, o.name) &&
				fromDate == o.fromDate &&
				toDate == o.toDate &&
				occurences == o.occurences &&
				frequency == o.frequency &&
				monthItem == o.monthItem &&
				dayOrPosition == o.dayOrPosition &&
				monthNumberOrBitmap == o.monthNumberOrBitmap;
	}
	@Override public int hashCode() {
		return java.util.Objects.hash(exceptionType, name, fromDate, toDate, occurences, frequency,
				monthItem, dayOrPosition, monthNumberOrBitmap);
	}
	/**
	 * Two null names count as equal; a null name never equals a non-null one.
	 */
	private boolean equalsName(String name1, String name2) {
		if (name1 == null) {
			return name2 == null;
		}
		if (name2 == null) return false;
		return name1.equals(name2);
	}
	/**
	 * Instance initializers run before the constructor body, so LOG is already set when the
	 * constructor logs, even though it is declared last.
	 */
	private final Logger LOG = new Logger(this);

}
