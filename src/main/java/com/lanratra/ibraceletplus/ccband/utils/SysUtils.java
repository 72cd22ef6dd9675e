/*
 * Static helpers that keep no state except two public feature flags. The request helpers give the
 * fixed fields a server call carries: API version, vendor id, password digest, phone id, name and
 * OS, app version, country and a new user id. The file helpers resolve their folders under
 * external storage through createSDCardDir. The feature flags start true and afterwards hold
 * whatever the last isSupportNewFeatures call wrote.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.lanratra.ibraceletplus.ccband.R;

/**
 * Static helpers: the values every server request carries, files under external storage, phone
 * state, and the firmware and date helpers of the screens.
 */
public class SysUtils {
	private static final String TAG = "SysUtils";

	/** Cleared by OtaActivity once an update has run, so the automatic check asks only once. */
	public static boolean isNeedUpdateFw = true;

	/** Set by isSupportNewFeatures from the band's type code. */
	public static boolean issupport_automatic_detection = true;
	/**
	 * Starts true like the flag above, so both features count as supported until a band type has
	 * been checked.
	 */
	public static boolean issupport_heart_threshold = true;

	/** The "version" field of every request envelope. */
	public static String getApiVersion() {
		return "1.0";
	}

	/** The vendor id sent as body.vid. */
	public static String getVID() {
		return "ccband";
	}

	/** MD5 of the UTF-8 password as 32 lower-case hex digits: what the server stores for a login. */
	public static String calcPasswordMd5(String pwd) {
		try {
			// pwd must not be null. Both checked exceptions are turned into unchecked ones because
			// every Java runtime provides MD5 and UTF-8, so callers need no throws clause.
			byte[] digest = MessageDigest.getInstance("MD5").digest(pwd.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns the signed byte into an int from 0 to 255, so each byte prints as
				// two digits. Without the mask, byte -1 would print as ffffffff instead of ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getPhoneId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be missing, so callers always get a string, which may be empty.
		return id == null ? "" : id;
	}

	public static String getPhoneName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getPhoneOS(Context context) {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// An unknown package and an unset versionName both give "".
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The country of the phone's locale, e.g. "CN" or "US". */
	public static String get_nation_code(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	/** A new user id: 32 hex digits. */
	public static String createUID() {
		// randomUUID gives 36 characters with four hyphens; removing the hyphens leaves 32.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Appends text and a line break to external storage + dir + fileName, making the folder. */
	public static void writeTxtToFile(String text, String dir, String fileName) {
		String path = createSDCardDir(dir);
		// When the folder can't be made, the text is dropped without an exception.
		if (path.length() == 0) {
			return;
		}
		try {
			// The true argument opens the file in append mode, so each call adds a line instead of
			// replacing the file.
			FileOutputStream out = new FileOutputStream(new File(path, fileName), true);
			out.write((text + "\r\n").getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			// I/O failures are only logged, and the caller isn't told the line was lost.
			Log.e(TAG, "writeTxtToFile " + fileName + ": " + e);
		}
	}

	/**
	 * Makes external storage + relDir and returns its absolute path, or "" when it cannot be made
	 * (no storage or no permission).
	 */
	public static String createSDCardDir(String relDir) {
		// relDir is joined as written, so it must begin with a separator. For example, "/logs"
		// gives <storage>/logs.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + relDir);
		// mkdirs also makes any missing parent folders; a folder that already exists is reused.
		if (!dir.exists() && !dir.mkdirs()) {
			return "";
		}
		return dir.getAbsolutePath();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Only regular files are deleted. A directory or a missing path gives false without a
		// delete attempt.
		return file.isFile() && file.delete();
	}

	public static boolean fileIsExists(String path) {
		// Gives true for a directory as well as for a file.
		return new File(path).exists();
	}

	public static byte[] readFileSdcardFileBuffer(String path) throws IOException {
		File file = new File(path);
		// The buffer is sized from the file's length up front. A missing file has length 0, and
		// the FileInputStream constructor then throws FileNotFoundException.
		byte[] buf = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			// read may return fewer bytes than asked for, so it loops until the buffer is full. If
			// the stream ends early, the rest of the buffer stays zero.
			while (off < buf.length) {
				int n = in.read(buf, off, buf.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
		} finally {
			// The stream is closed even when read throws.
			in.close();
		}
		return buf;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean gpsIsOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** True from Android 6 on, where location must be on for a BLE scan. */
	public static boolean checkAndroid6() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Hex text to ASCII, two digits a character ("3132" gives "12"). Null, "" and text that is
	 * not whole hex pairs give "".
	 */
	public static String hexStr2Str(String hex) {
		// Rejecting odd lengths here keeps charAt(i + 1) in range.
		if (hex == null || hex.length() % 2 != 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			int hi = Character.digit(hex.charAt(i), 16);
			int lo = Character.digit(hex.charAt(i + 1), 16);
			// Character.digit gives -1 for a non-hex character, so text such as "3G" makes the
			// whole result "".
			if (hi < 0 || lo < 0) {
				return "";
			}
			// Each pair gives one char code from 0 to 255. For example, "41" gives 4*16+1 = 65,
			// the character A.
			sb.append((char) (hi * 16 + lo));
		}
		return sb.toString();
	}

	/**
	 * The address with add added to its last byte (wrapping within the byte), in the same
	 * "AA:BB:CC:DD:EE:FF" form: the band's bootloader answers on its MAC + 1.
	 */
	public static String calcNewDeviceAddress(String mac, int add) {
		// cut points just past the last colon. Text with no colon gives 0, so the whole text is
		// parsed as the last byte; parseInt throws on non-hex text.
		int cut = mac.lastIndexOf(':') + 1;
		// The mask wraps the sum: last byte FF with add 1 gives 0x100 & 0xff = 00.
		int last = (Integer.parseInt(mac.substring(cut), 16) + add) & 0xff;
		// The prefix is upper-cased too, so "aa:bb:cc:dd:ee:0f" with add 1 gives
		// "AA:BB:CC:DD:EE:10".
		return mac.substring(0, cut).toUpperCase(Locale.US) + String.format(Locale.US, "%02X", last);
	}

	private static final int[] MONTHS = { R.string.Jan, R.string.Feb, R.string.Mar, R.string.Apr,
			R.string.May, R.string.Jun, R.string.Jul, R.string.Aug, R.string.Sep, R.string.Oct,
			R.string.Nov, R.string.Dec };

	/** The string id of a month's name, month 0 being January. */
	public static int getMonthDes(int month) {
		// month must be 0 to 11, as in Calendar.MONTH; any other value throws
		// ArrayIndexOutOfBoundsException.
		return MONTHS[month];
	}

	/**
	 * The seven days of date's week, Sunday to Saturday (the weeks the charts use), under keys
	 * "1" to "7" as "yyyy-MM-dd".
	 */
	public static HashMap<String, String> getWeekdate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// SUNDAY is 1 and DAY_OF_WEEK runs from 1 to 7, so this steps back 0 to 6 days. A
		// Wednesday (4) moves back 3 days to its Sunday.
		calendar.add(Calendar.DATE, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 1; i <= 7; i++) {
			// Key "1" holds Sunday's date, and each later key holds the next day's date.
			map.put(String.valueOf(i), sdf.format(calendar.getTime()));
			calendar.add(Calendar.DATE, 1);
		}
		return map;
	}

	/** Sets both feature flags for a band type code; returns the automatic detection flag. */
	public static boolean isSupportNewFeatures(String deviceType) {
		// Both flags are overwritten on every call, so the last band type checked decides them for
		// every reader.
		issupport_automatic_detection = MatchUtil.supportAutoDetect(deviceType);
		issupport_heart_threshold = MatchUtil.supportHeartThreshold(deviceType);
		return issupport_automatic_detection;
	}

	public static boolean isSupportBooldPress(String deviceType) {
		// Unlike isSupportNewFeatures, this leaves the static flags unchanged.
		return MatchUtil.supportBloodPressure(deviceType);
	}
}
