/*
 * Date helpers that compute an age in whole years and parse a client's XML Schema dateTime string.
 * If the string cannot be parsed, parsing falls back to the server's current time and logs the
 * failure.
 */
package de.symetix.mappecc.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CalendarUtils {
	private static final Log LOG = LogFactory.getLog(CalendarUtils.class);

	private CalendarUtils() {
	}

	/**
	 * Starts from the difference in years and subtracts one if the birthday, moved forward by that
	 * many years, still lies after the reference date. For example, a difference of 20 with the
	 * anniversary one day after the reference gives 19. Cloning leaves the caller's birthDate
	 * unchanged.
	 */
	public static int getAgeInYears(Calendar birthDate, Calendar referenceDate) {
		int age = referenceDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
		Calendar tmpBirthDate = (Calendar) birthDate.clone();
		tmpBirthDate.add(Calendar.YEAR, age);
		if (tmpBirthDate.after(referenceDate)) {
			age--;
		}
		return age;
	}

	/**
	 * Returns null for null or blank input. Otherwise the result is null only if the server-time
	 * fallback also fails.
	 */
	public static XMLGregorianCalendar parseClientDate(String clientDate) {
		XMLGregorianCalendar calendar = null;
		if (clientDate != null) {
			String dateString = clientDate.trim();
			if (dateString.length()!=0) {
				// an unknown time zone offset is replaced by +02:00
				if (dateString != null && dateString.endsWith("+??:??")) {
					dateString = dateString.substring(0, dateString.length() - 6) + "+02:00";
				}
				// The parse failure is kept instead of thrown so the fallback to server time can
				// run.
				Exception thrownInnerException = null;
				try {
					calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(dateString);
				} catch (Exception e) {
					thrownInnerException = e;
				}

				if (thrownInnerException != null) {
					// Fall back to actual time
					try {
						thrownInnerException = new Exception("Could not parse dateTime-string, will use server-time '"
								+ dateString + "'", thrownInnerException);
						GregorianCalendar now = new GregorianCalendar();
						calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(now);
					} catch (Exception e) {
						thrownInnerException = new Exception("Could not build XMLGregorienDate for server-time",
								thrownInnerException);
					}
					// The all-question-mark placeholder form is not logged. Strings holding a
					// URL-encoded colon ("%3A") are logged without the cause's stack trace.
					if (!dateString.equals("????-??-??T??:??:??.???+02:00")) {
						if (dateString.contains("%3A")) {
							LOG.info(thrownInnerException.getMessage());
						} else {
							LOG.info(thrownInnerException.getMessage(), thrownInnerException.getCause());
						}
					}
				}
			}
		}
		return calendar;
	}
	
}
