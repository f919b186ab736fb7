package calvito.extensions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats epoch values given in seconds as text, in GMT unless another zone is passed.
 */
public class DateTime {
	/**
	 * 
	 * @return formatted date of today
	 */
	public static String getDate() {
		// A null date means the current time.
		return getDate(null);
	}

	/**
	 * 
	 * @param date number of seconds elapsed from January 1, 1970 to the time that you need formatted
	 * @return formatted date
	 */
	public static String getDate(Object date) {
		return getDate(null, date);
	}

	/**
	 * 
	 * @param format the format
	 * @param date number of seconds elapsed from January 1, 1970 to the time that
	 *             you need formatted
	 * @return formatted date
	 */
	public static String getDate(Object format, Object date) {
		return getDate(format, date, "GMT");
	}

	/**
	 * 
	 * @param format the format
	 * @param date number of seconds elapsed from January 1, 1970 to the time that you need formatted
	 * @param tzs the timezone ("GMT","EST" ,"PST" or e.g. "Europe/Berlin" see timezones supported by Java)
	 * @return formatted date
	 */
	public static String getDate(Object format, Object date, Object tzs) {
		Calendar c = null;
		if (date != null) {
			c = Calendar.getInstance();
			// Seconds may be fractional, but the fraction is cut before scaling, e.g. "1.9"
			// becomes 1000 ms.
			c.setTimeInMillis(new Double(date.toString()).longValue() * 1000l);
		}

		// The default pattern does not pad the day, so day 5 prints as "5", not "05".
		SimpleDateFormat f = new SimpleDateFormat(format == null ? "d.MM.yyyy, HH:mm"
				: format.toString());

		// A null zone keeps the JVM default. An unknown zone ID makes TimeZone.getTimeZone return
		// GMT.
		if (tzs != null) {
			f.setTimeZone(TimeZone.getTimeZone(tzs.toString()));
		}

		return f.format(date == null ? new Date() : c.getTime());
	}

	/**
	 * 
	 * @param timeInMillis
	 * @return the formatted time for current time or timeInMillis
	 */
	public static String getTime(Object timeInMillis) {
		return getTime(null, timeInMillis);
	}

	/**
	 * 
	 * @param format
	 * @param timeInMillis
	 * @return the formatted time for current time or timeInMillis
	 */
	public static String getTime(Object format, Object timeInMillis) {
			// The value is passed on as seconds, the same as the date argument of getDate.
			return getDate(format, timeInMillis, "GMT");
	}
}
