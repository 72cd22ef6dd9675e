/*
 * Creates the app's SQLite schema and wraps every query and write in static methods. Each method
 * gets the writable database through db(), which falls back to the static instance set by the
 * newest constructor. running_data is a string key/value store for settings, and device_info holds
 * at most one current band. The history tables keep sport and sleep totals per hour, day and
 * month, and each write recomputes the day and month rows from the rows below in one transaction.
 * Health readings and run records are plain inserts, and health readings are averaged when read.
 */
package com.lanratra.ibraceletplus.ccband;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfos;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistory;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;

/**
 * The app's database. Every call is static and takes a helper first; a null helper means the one
 * constructed last.
 * History rows are keyed by uid, macid (address without ':'), type and time: "yyyy-MM-dd HH" in
 * the _hour tables, "yyyy-MM-dd" in _day and "yyyy-MM" in _month. A night's sleep belongs to the
 * day it ends in (noon to noon).
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Replaced by every constructor call, so callers that pass null share whichever helper was
	 * built last.
	 */
	private static IBraceletplusSQLiteHelper instance;

	public IBraceletplusSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		// getHealthDataHistoryInfo always reads through this instance, so a helper must have been
		// constructed before it is called.
		instance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade rerun the whole script: existing tables and their rows are
		// left as they are, and only missing tables are created.
		db.execSQL("CREATE TABLE IF NOT EXISTS running_data (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS device_info (id INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, mac_id TEXT, tag TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS binded_device_info (id INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, mac_id TEXT, alias TEXT, timestamp TEXT)");
		// Six tables, sport_ and sleep_history_statistic_ each with suffix _hour, _day and _month;
		// the composite key lets INSERT OR REPLACE overwrite one period's row.
		for (String level : new String[] { "hour", "day", "month" }) {
			db.execSQL("CREATE TABLE IF NOT EXISTS sport_history_statistic_" + level + " (uid TEXT, macid TEXT, type INTEGER, time TEXT,"
					+ " step INTEGER, distance INTEGER, calorie INTEGER, PRIMARY KEY (uid, macid, type, time))");
			db.execSQL("CREATE TABLE IF NOT EXISTS sleep_history_statistic_" + level + " (uid TEXT, macid TEXT, type INTEGER, time TEXT,"
					+ " awake INTEGER, extremely_light INTEGER, light INTEGER, deep INTEGER, PRIMARY KEY (uid, macid, type, time))");
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS health_data_history_info (id INTEGER PRIMARY KEY AUTOINCREMENT, value REAL, shrinkvalue REAL,"
				+ " addDate TEXT, type INTEGER, macid TEXT, uid TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS running_history_keyinfo (running_id TEXT PRIMARY KEY, start_time TEXT, type INTEGER,"
				+ " totaltime INTEGER, totaldistance INTEGER, totalstep INTEGER, totalcalories INTEGER, pace INTEGER, closed INTEGER,"
				+ " macid TEXT, uid TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS running_history_detailinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, running_id TEXT,"
				+ " latitude REAL, longitude REAL, direction REAL, altitude REAL, locType INTEGER, radius REAL,"
				+ " satellite_number INTEGER, speed REAL, macid TEXT, uid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	private static SQLiteDatabase db(IBraceletplusSQLiteHelper h) {
		// A null h falls back to the last constructed instance; with none yet built this throws
		// NullPointerException.
		return (h != null ? h : instance).getWritableDatabase();
	}

	/* ---------- running data ---------- */

	public static String getRunningData(IBraceletplusSQLiteHelper h, String key, String defaultValue) {
		Cursor c = db(h).rawQuery("SELECT value FROM running_data WHERE key = ?", new String[] { key });
		try {
			// A missing key returns defaultValue; a row whose value is NULL returns null, not the
			// default.
			return c.moveToFirst() ? c.getString(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	public static void addRunningData(IBraceletplusSQLiteHelper h, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		// CONFLICT_REPLACE on the key primary key makes this an upsert.
		db(h).insertWithOnConflict("running_data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void delRunningData(IBraceletplusSQLiteHelper h, String key) {
		db(h).delete("running_data", "key = ?", new String[] { key });
	}

	/* ---------- current band ---------- */

	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper h) {
		// The highest id is the newest row; insertDeviceInfoData keeps only one in any case.
		Cursor c = db(h).rawQuery("SELECT device_name, mac_id, tag FROM device_info ORDER BY id DESC LIMIT 1", null);
		try {
			if (c.moveToFirst()) {
				return new BleDeviceItem(c.getString(0), c.getString(1), "", "", 0, c.getString(2));
			}
			// With no current band the item has a null name and address; callers test
			// getBleDeviceAddress() == null for that.
			return new BleDeviceItem(null, null, "", "", 0, null);
		} finally {
			c.close();
		}
	}

	/** Makes this band the current one. */
	public static void insertDeviceInfoData(IBraceletplusSQLiteHelper h, String name, String mac, String tag) {
		SQLiteDatabase db = db(h);
		// Clearing first keeps device_info to one row, so the current band is the only one.
		db.delete("device_info", null, null);
		ContentValues cv = new ContentValues();
		cv.put("device_name", name);
		cv.put("mac_id", mac);
		cv.put("tag", tag);
		db.insert("device_info", null, cv);
	}

	/** Forgets the current band with this address; "" forgets it whatever its address. */
	public static void deleteDeviceInfoData(IBraceletplusSQLiteHelper h, String mac) {
		// mac must not be null, since its length is read first.
		if (mac.length() == 0) {
			db(h).delete("device_info", null, null);
		} else {
			db(h).delete("device_info", "mac_id = ?", new String[] { mac });
		}
	}

	/* ---------- bound devices (from the server) ---------- */

	public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper h) {
		BleDeviceItems items = new BleDeviceItems();
		// Rows are only appended or all deleted together, so id order is insertion order.
		Cursor c = db(h).rawQuery("SELECT id, device_name, mac_id, alias, timestamp FROM binded_device_info ORDER BY id", null);
		try {
			while (c.moveToNext()) {
				// Each item is keyed by its row id in BleDeviceItems.
				items.addItem(c.getInt(0), new BleDeviceItem(c.getString(1), c.getString(2), c.getString(3), c.getString(4), 0, "xMan"));
			}
		} finally {
			c.close();
		}
		return items;
	}

	public static void insertBindedDeviceInfoData(IBraceletplusSQLiteHelper h, String device_name, String mac_id, String alias, String timestamp) {
		ContentValues cv = new ContentValues();
		cv.put("device_name", device_name);
		cv.put("mac_id", mac_id);
		cv.put("alias", alias);
		cv.put("timestamp", timestamp);
		db(h).insert("binded_device_info", null, cv);
	}

	public static void deleteBindedDeviceInfoData(IBraceletplusSQLiteHelper h) {
		// Deletes every row; new ids keep rising afterwards because of AUTOINCREMENT.
		db(h).delete("binded_device_info", null, null);
	}

	/* ---------- sport and sleep history ---------- */

	/** Rows of table (sport_history_statistic_hour/_day/_month) with start <= time <= end. */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper h, String table, String uid, String macid, int type, String start, String end) {
		SportHistory history = new SportHistory();
		// table is pasted into the SQL, so it must be one of the three table names; the other
		// values are bound. Times compare as text, which follows time order because every format
		// is zero-padded with the largest unit first.
		Cursor c = db(h).rawQuery("SELECT time, step, distance, calorie FROM " + table
				+ " WHERE uid = ? AND macid = ? AND type = ? AND time >= ? AND time <= ?",
				new String[] { uid, macid, String.valueOf(type), start, end });
		try {
			while (c.moveToNext()) {
				// Results go into a map keyed by the time string; the query sets no order.
				history.getAlHistoryItem().put(c.getString(0), new SportHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3), c.getString(0)));
			}
		} finally {
			c.close();
		}
		return history;
	}

	/** The day's totals ("yyyy-MM-dd"); zeros when the day has none. */
	public static SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper h, String uid, String macid, String date, int type) {
		// start = end = date finds at most one row, because time is part of the primary key.
		SportHistoryItem item = getSportHistory(h, "sport_history_statistic_day", uid, macid, type, date, date).getAlHistoryItem().get(date);
		return item != null ? item : new SportHistoryItem(0, 0, 0, date);
	}

	/** Rows of table (sleep_history_statistic_hour/_day/_month) with start <= time <= end, in getAlHistoryItem(). */
	public static SleepHistoryItem getSleepHistory(IBraceletplusSQLiteHelper h, String table, String uid, String macid, int type, String start, String end) {
		SleepHistoryItem history = new SleepHistoryItem();
		// Same range rules as getSportHistory; table is pasted into the SQL and must be one of the
		// three sleep tables.
		Cursor c = db(h).rawQuery("SELECT time, awake, extremely_light, light, deep FROM " + table
				+ " WHERE uid = ? AND macid = ? AND type = ? AND time >= ? AND time <= ?",
				new String[] { uid, macid, String.valueOf(type), start, end });
		try {
			while (c.moveToNext()) {
				SleepHistoryItem item = new SleepHistoryItem();
				item.setmAwake(c.getInt(1));
				item.setmExtremelyLight(c.getInt(2));
				item.setmLight(c.getInt(3));
				item.setmDeep(c.getInt(4));
				// Each period becomes its own SleepHistoryItem in the map of the returned item,
				// which serves only as the container.
				history.getAlHistoryItem().put(c.getString(0), item);
			}
		} finally {
			c.close();
		}
		return history;
	}

	/**
	 * Stores one hour of steps read from the band (time "yyyy-MM-dd HH", replacing that hour) and
	 * recounts its day and month.
	 */
	public static void insertSportHistory(IBraceletplusSQLiteHelper h, String uid, String macid, int type, String time, int step, int distance, int calorie) {
		SQLiteDatabase db = db(h);
		// The hour write and both recounts commit together or not at all.
		db.beginTransaction();
		try {
			// Replacing the hour row means that reading the same hour from the band again never
			// counts it twice.
			db.execSQL("INSERT OR REPLACE INTO sport_history_statistic_hour (uid, macid, type, time, step, distance, calorie) VALUES (?, ?, ?, ?, ?, ?, ?)",
					new Object[] { uid, macid, type, time, step, distance, calorie });
			// The first ten characters of "yyyy-MM-dd HH" are the day.
			String day = time.substring(0, 10);
			// The day row is recomputed from all its hours rather than incremented, so a replaced
			// hour corrects the total; e.g. hours of 100, 250 and 50 steps give a day row of 400.
			db.execSQL("INSERT OR REPLACE INTO sport_history_statistic_day (uid, macid, type, time, step, distance, calorie)"
					+ " SELECT uid, macid, type, ?, SUM(step), SUM(distance), SUM(calorie) FROM sport_history_statistic_hour"
					+ " WHERE uid = ? AND macid = ? AND type = ? AND substr(time, 1, 10) = ? GROUP BY uid, macid, type",
					new Object[] { day, uid, macid, type, day });
			rollUp(db, "sport_history_statistic", "SUM(step), SUM(distance), SUM(calorie)", "step, distance, calorie", uid, macid, type, day);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores one hour of sleep read from the band (time "yyyy-MM-dd HH", seconds of each stage,
	 * replacing that hour) and recounts its night (the day it ends in) and month.
	 */
	public static void insertSleepHistory(IBraceletplusSQLiteHelper h, String uid, String macid, int type, String time, int awake, int extremelyLight, int light, int deep) {
		SQLiteDatabase db = db(h);
		db.beginTransaction();
		try {
			db.execSQL("INSERT OR REPLACE INTO sleep_history_statistic_hour (uid, macid, type, time, awake, extremely_light, light, deep) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { uid, macid, type, time, awake, extremelyLight, light, deep });
			// Appending ":00" gives "yyyy-MM-dd HH:00", which SQLite's date() accepts; adding 12
			// hours puts a noon-to-noon night on one date, e.g. hour 22 of one day and hour 03 of
			// the next both map to the next day, while hour 12 already counts toward the following
			// night.
			Cursor c = db.rawQuery("SELECT date(? || ':00', '+12 hours')", new String[] { time });
			c.moveToFirst();
			String day = c.getString(0);
			c.close();
			// The WHERE clause applies the same shift to every stored hour, so the sum covers
			// exactly the hours that map to this night.
			db.execSQL("INSERT OR REPLACE INTO sleep_history_statistic_day (uid, macid, type, time, awake, extremely_light, light, deep)"
					+ " SELECT uid, macid, type, ?, SUM(awake), SUM(extremely_light), SUM(light), SUM(deep) FROM sleep_history_statistic_hour"
					+ " WHERE uid = ? AND macid = ? AND type = ? AND date(time || ':00', '+12 hours') = ? GROUP BY uid, macid, type",
					new Object[] { day, uid, macid, type, day });
			// The month comes from the night's date, so a night that ends on a month's first day
			// counts in that new month.
			rollUp(db, "sleep_history_statistic", "SUM(awake), SUM(extremely_light), SUM(light), SUM(deep)", "awake, extremely_light, light, deep", uid, macid, type, day);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Recounts the month row of day from the _day rows. */
	private static void rollUp(SQLiteDatabase db, String prefix, String sums, String columns, String uid, String macid, int type, String day) {
		// Cuts "yyyy-MM-dd" down to "yyyy-MM".
		String month = day.substring(0, 7);
		// prefix, sums and columns are pasted into the SQL, and sums and columns must list the
		// same fields in the same order, since they fill the insert positionally.
		db.execSQL("INSERT OR REPLACE INTO " + prefix + "_month (uid, macid, type, time, " + columns + ")"
				+ " SELECT uid, macid, type, ?, " + sums + " FROM " + prefix + "_day"
				+ " WHERE uid = ? AND macid = ? AND type = ? AND substr(time, 1, 7) = ? GROUP BY uid, macid, type",
				new Object[] { month, uid, macid, type, month });
	}

	/* ---------- heart rate (type 1) and blood pressure (type 4) ---------- */

	/** Stores one reading; addDate "yyyy-MM-dd HH:mm:ss", shrinkvalue the diastolic pressure. */
	public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper h, float value, float shrinkvalue, String addDate, int type, String macid, String uid) {
		// Every call adds a new row, so storing the same reading twice gives two rows, and both
		// count in the averages.
		ContentValues cv = new ContentValues();
		cv.put("value", value);
		cv.put("shrinkvalue", shrinkvalue);
		cv.put("addDate", addDate);
		cv.put("type", type);
		cv.put("macid", macid);
		cv.put("uid", uid);
		db(h).insert("health_data_history_info", null, cv);
	}

	/** Averages of the readings with start <= addDate <= end, grouped by strftime(format, addDate), in time order. */
	public static ArrayList<HealthHistoryItem> getHealthDataHistoryInfo(String uid, String macid, int type, String start, String end, String format) {
		ArrayList<HealthHistoryItem> items = new ArrayList<HealthHistoryItem>();
		// Reads through db(null), the last constructed helper. format is a strftime pattern:
		// "%Y-%m-%d" averages per day, while "%H" alone would merge the same hour across days.
		// E.g. readings of 70 and 80 in one bucket give 75.
		Cursor c = db(null).rawQuery("SELECT strftime(?, addDate) AS t, AVG(value), AVG(shrinkvalue) FROM health_data_history_info"
				+ " WHERE uid = ? AND macid = ? AND type = ? AND addDate >= ? AND addDate <= ? GROUP BY t ORDER BY t",
				new String[] { format, uid, macid, String.valueOf(type), start, end });
		try {
			while (c.moveToNext()) {
				items.add(new HealthHistoryItem(c.getString(0), c.getFloat(1), c.getFloat(2)));
			}
		} finally {
			c.close();
		}
		return items;
	}

	/** Every reading of the type, newest first. */
	public static HealthDataHistoryInfos getHealthDataHistoryInfos(IBraceletplusSQLiteHelper h, int type, String uid, String macid) {
		HealthDataHistoryInfos infos = new HealthDataHistoryInfos();
		Cursor c = db(h).rawQuery("SELECT id, value, shrinkvalue, addDate, type, macid, uid FROM health_data_history_info"
				+ " WHERE type = ? AND uid = ? AND macid = ? ORDER BY addDate DESC",
				new String[] { String.valueOf(type), uid, macid });
		try {
			while (c.moveToNext()) {
				// The row id, as text, is both the container key and the item's first field.
				infos.addItem(c.getString(0), new HealthDataHistoryInfoItem(c.getString(0), c.getFloat(1), c.getFloat(2),
						c.getString(3), c.getInt(4), c.getString(5), c.getString(6)));
			}
		} finally {
			c.close();
		}
		return infos;
	}

	/* ---------- runs ---------- */

	public static void insertRunningHistoryKeyinfo(IBraceletplusSQLiteHelper h, String running_id, String start_time, int type, long totaltime,
			int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid, String uid) {
		ContentValues cv = new ContentValues();
		cv.put("running_id", running_id);
		cv.put("start_time", start_time);
		putRunTotals(cv, type, totaltime, totaldistance, totalstep, totalcalories, pace, closed, macid, uid);
		// CONFLICT_REPLACE on running_id rewrites the whole row when the run already exists.
		db(h).insertWithOnConflict("running_history_keyinfo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void updateRunningHistoryKeyinfo(IBraceletplusSQLiteHelper h, String running_id, int type, long totaltime,
			int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid, String uid) {
		ContentValues cv = new ContentValues();
		putRunTotals(cv, type, totaltime, totaldistance, totalstep, totalcalories, pace, closed, macid, uid);
		// running_id and start_time stay unchanged; an unknown running_id updates nothing.
		db(h).update("running_history_keyinfo", cv, "running_id = ?", new String[] { running_id });
	}

	/**
	 * Shared by insert and update, so both write the same columns.
	 */
	private static void putRunTotals(ContentValues cv, int type, long totaltime, int totaldistance, int totalstep, int totalcalories,
			int pace, int closed, String macid, String uid) {
		cv.put("type", type);
		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);
		cv.put("macid", macid);
		cv.put("uid", uid);
	}

	public static void insertRunningHistoryDetailinfo(IBraceletplusSQLiteHelper h, String running_id, double latitude, double longitude,
			float direction, double altitude, int locType, float radius, int satellite_number, float speed, String macid, String uid) {
		ContentValues cv = new ContentValues();
		cv.put("running_id", running_id);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("direction", direction);
		cv.put("altitude", altitude);
		cv.put("locType", locType);
		cv.put("radius", radius);
		cv.put("satellite_number", satellite_number);
		cv.put("speed", speed);
		cv.put("macid", macid);
		cv.put("uid", uid);
		// One row per location sample, linked to its run only by the running_id text.
		db(h).insert("running_history_detailinfo", null, cv);
	}
}
