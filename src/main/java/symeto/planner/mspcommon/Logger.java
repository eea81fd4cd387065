package symeto.planner.mspcommon;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;

import symeto.planner.common.Debug;

/**
 * Single-class implementatio of logging.
 *
 */
public class Logger
{
	// Log levels

	/** Additional information that may be useful but is not necessary for diagnostics. */
	public static final int LEVEL_FINE = Level.FINE.intValue();

	/** Useful information that does not represent a problem. */
	public static final int LEVEL_INFO = Level.INFO.intValue();

	/** Something unexpected happened from which the app can recover, but that should
	 *  be further investigated at a later time. */
	public static final int LEVEL_WARNING = Level.WARNING.intValue();

	/** Something severe happened. If the application continues, its stability or 
	 *  correctness might be in danger. */
	public static final int LEVEL_SEVERE = Level.SEVERE.intValue();


	// The level that determines whether or not to log. Messages with lower level are not traced.
	private static final int LEVEL = LEVEL_WARNING;

	// Usually the class name, shows the origin of the message.
	private final String className;

	// The level to log at. Messages with lower level are not traced.
	private int curLevel;

	/**
	 * Simplest constructor saves the class name to display which class traced the 
	 * current message.
	 *
	 * @param className The name of the class whose objects use this logger.
	 */
	public Logger(String className)
	{
		this.className = className;
		this.curLevel = LEVEL;
	}

	/**
	 * Secondary constructor from an object.
	 *
	 * @param obj The object whose class is named in the logger for tracing purposes.
	 */
	public Logger(Object obj)
	{
		this(obj.getClass().getSimpleName());
	}

	/**
	 * Secondary constructor from an object class.
	 *
	 * @param cls  The class whose name is displayed in the logger tracer.
	 */
	public Logger(Class<?> cls)
	{
		this(cls.getSimpleName());
	}

	/**
	 * Traces a message at fine level.
	 *
	 * @param msg  The message to be traced.
	 */
	public void log(String msg)   { trace(LEVEL_FINE, msg); }

	/**
	 * Traces a message at info level.
	 *
	 * @param msg  The message to be traced.
	 */
	public void info(String msg)
	{
		trace(LEVEL_INFO, msg);
	}

	/**
	 * Traces a message at warning level.
	 *
	 * @param msg  The message to be traced.
	 */
	public void warning(String msg)
	{
		trace(LEVEL_WARNING, msg);
	}

	/**
	 * Traces a message at error (severe) level.
	 *
	 * @param msg  The message to be traced.
	 */
	public void error(String msg)
	{
		trace(LEVEL_SEVERE, msg);
	}

	/**
	 * Traces a message at the given level. The message is ignored if the given level is lower
	 * than the current logging level.
	 *
	 * @param level The level to log at.
	 * @param msg The message to log. 
	 */
	public void trace(int level, String msg)
	{
		if (level < curLevel)
			return;

		String fullMsg = className + " " + msg;
		if (level == LEVEL_SEVERE)
			Debug.error(fullMsg);
		else if (level == LEVEL_WARNING)
			Debug.warning(fullMsg);
		else
			Debug.trace(fullMsg);
	}

	/**
	 * Returns the full date/time to display for the given time info.
	 *
	 * @param timeMn  The date to describe, in minutes since start of year 1970.
	 * @return The corresponding date/time String.
	 */
	public static String timeString(int timeMn)
	{
		Date date = new Date(timeMn * 60000L);
		return "(" + timeMn + ") " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/**
	 * Returns the date string (without time) for the given day.
	 *
	 * @param timeDays  The date to describe, in days since start of 1970.
	 * @return The corresponding date String.
	 */
	public static String dateString(int timeDays)
	{
		Date date = new Date(timeDays * 1440 * 60000L);
		return "(" + timeDays + ") " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Returns an hexadecimal string describing the given byte array part.
	 *
	 * @param buf  The buffer containing the part to show.
	 * @param startIdx  The start index in buf of the first byte to show. 
	 * @param nb  The number of bytes to represent.
	 * @return The relevant String representation of the array.
	 */
	public static String hexString(byte[] buf, int startIdx, int nb)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		if (buf != null && startIdx >= 0 && startIdx + nb <= buf.length)
		{
			for (int i = 0; i < nb; ++i)
			{
				if (i > 0)
					sb.append(",");
				sb.append(hexString(buf[startIdx+i]));
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns an hexadecimal string describing the given byte.
	 *
	 * @param b The byte to show.
	 * @return The relevant String representation as "##".
	 */
	private static String hexString(byte b)
	{
		return "" + hexChar((b & 0xF0) / 16) + hexChar(b & 0x0F);
	}

	/**
	 * Returns the hexadecimal representation of the given integer.
	 *
	 * @param val The integer to represent.
	 * @return The relevant String representation.
	 */
	public static String hexString(int val)
	{
		byte b0 = (byte)((val & 0xFF000000) / 0x1000000);
		byte b1 = (byte)((val & 0x00FF0000) / 0x10000);
		byte b2 = (byte)((val & 0x0000FF00) / 0x100);
		byte b3 = (byte)(val & 0xFF);
		return hexString(b0) + hexString(b1) + hexString(b2) + hexString(b3);
	}

	/**
	 * Internal method returning the hexadecimal char representation of the given 4-bits value.
	 *
	 * @param val The value to be represented, expected between 0 and 15.
	 * @return The corresponding hexadecimal char.
	 */
	private static char hexChar(int val)
	{
		int ret = val + ((val < 10) ? '0' :  'A' - 10); 
		return (char)ret;
	}
}
