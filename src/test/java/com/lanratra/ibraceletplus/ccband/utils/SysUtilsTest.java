/*
 * Checks SysUtils helpers one at a time: the password MD5, hex decoding, MAC stepping, the
 * Sunday-to-Saturday week map and month names. It also checks the feature flags set from a model
 * code and the log files written under external storage.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Environment;

import com.lanratra.ibraceletplus.ccband.R;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsTest {

	@Test
	public void passwordIsLowerCaseHexMd5() {
		// The expected value is the 32-character lower-case hex form of the digest.
		assertEquals("e14fcd72fc01736928c70c08a0328de5", SysUtils.calcPasswordMd5("123456"));
	}

	@Test
	public void hexStr2StrDecodesPairsAndGivesEmptyForBadInput() {
		assertEquals("C7M3abc", SysUtils.hexStr2Str("43374d33616263"));
		assertEquals("", SysUtils.hexStr2Str(""));
		// An odd number of digits, as in "433", and a non-hex digit, as in "4G37", both give ""
		// rather than a partial result.
		assertEquals("", SysUtils.hexStr2Str("433"));
		assertEquals("", SysUtils.hexStr2Str("4G37"));
	}

	@Test
	public void newDeviceAddressAddsToLastByteOnly() {
		assertEquals("AA:BB:CC:DD:EE:10", SysUtils.calcNewDeviceAddress("AA:BB:CC:DD:EE:0F", 1));
		// Adding 1 to FF gives 00 with no carry into EE, and the output is upper case even for
		// lower-case input.
		assertEquals("AA:BB:CC:DD:EE:00", SysUtils.calcNewDeviceAddress("aa:bb:cc:dd:ee:ff", 1));
	}

	@Test
	public void weekRunsSundayToSaturdayAcrossMonths() throws Exception {
		// 2024-03-01 is a Friday, so its week runs from Sunday 2024-02-25 under key "1" to
		// Saturday 2024-03-02 under key "7".
		HashMap<String, String> week = SysUtils.getWeekdate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
		assertEquals(7, week.size());
		assertEquals("2024-02-25", week.get("1"));
		assertEquals("2024-03-02", week.get("7"));
		week = SysUtils.getWeekdate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-25"));
		// A Sunday is the first day of its own week.
		assertEquals("2024-02-25", week.get("1"));
	}

	@Test
	public void monthNamesStartAtJanuary() {
		// The month index is zero-based: 0 is January and 11 is December.
		assertEquals(R.string.Jan, SysUtils.getMonthDes(0));
		assertEquals(R.string.Dec, SysUtils.getMonthDes(11));
	}

	@Test
	public void featureFlagsFollowTheTypeCode() {
		assertTrue(SysUtils.isSupportNewFeatures("C7M3"));
		// isSupportNewFeatures also sets the static issupport_heart_threshold, so each flag is
		// read right after the call that set it.
		assertTrue(SysUtils.issupport_heart_threshold);
		assertFalse(SysUtils.isSupportNewFeatures("AAKN"));
		assertFalse(SysUtils.issupport_heart_threshold);
		assertFalse(SysUtils.isSupportBooldPress("C7M2"));
	}

	@Test
	public void logLinesAppendUnderExternalStorage() throws Exception {
		String dir = SysUtils.createSDCardDir("/ccband/logs/");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ccband/logs").getAbsolutePath(), dir);
		SysUtils.writeTxtToFile("one", "/ccband/logs/", "nls.log");
		SysUtils.writeTxtToFile("two", "/ccband/logs/", "nls.log");
		String path = dir + "/nls.log";
		// Each write appends the text plus CRLF, so two writes give "one\r\ntwo\r\n", which is 10
		// bytes as the next line checks.
		assertEquals("one\r\ntwo\r\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		assertEquals(10, SysUtils.readFileSdcardFileBuffer(path).length);
		assertTrue(SysUtils.deleteFile(path));
		assertFalse(SysUtils.fileIsExists(path));
	}
}
