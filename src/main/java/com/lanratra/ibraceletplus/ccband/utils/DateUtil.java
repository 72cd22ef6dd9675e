/*
 * Formats elapsed seconds as zero-padded hours, minutes and seconds.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.Locale;

/**
 * Time formatting of the running screens.
 */
public class DateUtil {

	/** An elapsed time in seconds as "HH:mm:ss"; hours go past 24. */
	public static String getTime(long seconds) {
		// For 90061 s: 25 h, with 61 s left giving 1 min and 1 s, so the result is "25:01:01".
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}
}
