/*
 * Offers two helpers: version hands the text to Version.parse, and date tries three fixed date
 * patterns in turn, from most to least detailed, returning the first parse that succeeds.
 */
package de.symetix.mappecc.jexl;

import de.symetix.mappecc.util.Version;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CommonFunctionsBean {

	/**
	 * Each thread gets its own formatter list because SimpleDateFormat keeps mutable parse state
	 * and is not safe for concurrent use.
	 */
	private static final ThreadLocal<List<DateFormat>> DATE_FORMATS = new ThreadLocal<List<DateFormat>>() {
		@Override
		protected List<DateFormat> initialValue() {
			return Arrays.asList(new DateFormat[] {
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm"),
					new SimpleDateFormat("yyyy-MM-dd")
			});
		}
	};

	public Version version(String version) {
		return Version.parse(version);
	}

	public Date date(String date) throws ParseException {
		ParseException exception = null;
		// Patterns are tried longest first: a value with hours and minutes but no seconds fails
		// the seconds pattern and then matches the minutes pattern; if all three fail, the last
		// ParseException is rethrown.
		for (final DateFormat dateFormat : DATE_FORMATS.get()) {
			try {
				return dateFormat.parse(date);
			} catch (ParseException e) {
				exception = e;
			}
		}
		if (exception != null) {
			throw exception;
		}
		return null;
	}

}
