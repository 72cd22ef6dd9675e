/*
 * Checks that DateUtil.getTime turns seconds into zero-padded hours, minutes and seconds, and that
 * hours past 24 do not wrap: 90000 seconds gives 25:00:00.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void elapsedSecondsShowAsHoursMinutesSeconds() {
		assertEquals("00:00:59", DateUtil.getTime(59));
		assertEquals("01:02:05", DateUtil.getTime(3725));
		assertEquals("25:00:00", DateUtil.getTime(90000));
	}
}
