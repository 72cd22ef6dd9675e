/*
 * Checks the two kinds of model-code tests in MatchUtil. Deny lists report any code not listed as
 * supported, for example "ZZZZ" for alarms. Allow lists report any code not listed as unsupported.
 * Both kinds match lower-case codes such as "chkn" and "c6n2" as well.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchUtilTest {

	@Test
	public void denyListsTreatUnknownTypesAsSupportedAndIgnoreCase() {
		assertFalse(MatchUtil.supportAlarm("chkn"));
		assertTrue(MatchUtil.supportAlarm("ZZZZ"));
		assertFalse(MatchUtil.supportBloodPressure("C7M2"));
		assertTrue(MatchUtil.supportBloodPressure("C7M3"));
		assertFalse(MatchUtil.supportHeart("P7N1"));
		assertFalse(MatchUtil.supportMusic("17Z3"));
		assertFalse(MatchUtil.supportCamera("c7y3"));
		assertTrue(MatchUtil.supportCamera("C8M3"));
	}

	@Test
	public void allowListsTreatUnknownTypesAsUnsupported() {
		assertTrue(MatchUtil.supportAutoDetect("c6n2"));
		assertFalse(MatchUtil.supportAutoDetect("ZZZZ"));
		assertTrue(MatchUtil.supportHeartThreshold("31N2"));
		assertFalse(MatchUtil.supportHeartThreshold("CGKN"));
	}
}
