/*
 * Builds the home dashboard from the local database and keeps it current from two broadcasts.
 * onCreateView wires the views and click targets, registers the receiver and calls refreshData.
 * refreshData reads today's steps and goals, last night's hourly sleep and today's heart readings
 * for the user id and the band address without colons, and pushes them into the dials.
 * onNotifyBleState labels the connection. The receiver calls back into these two methods on a
 * state change or when a sync finishes, and onDestroyView unregisters it. A static ring bitmap and
 * paint are shared by every instance and are built before the layout is inflated.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.CommonAttributes;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Home dashboard: today's steps, calories and distance against the goals, last night's sleep and
 * the latest heart rate of the logged-in user and the current band, with the band's connection
 * state. The step dial opens the records screen as page 1, the sleep dial as page 4.
 */
public class PremierMainFragment extends Fragment {
	protected static final String TAG = "PremierMainFragment";

	/** Faint ring that every PremierSmallSportTasksView draws under its progress arc. */
	private static Bitmap smallRingBmp;
	/**
	 * Created together with smallRingBmp, with bitmap filtering turned on for scaled drawing.
	 */
	private static Paint ringBmpPaint;

	private PremierMainActivity mainActivity;
	private View mRootView;
	private TextView tvConnectState;
	private DupSportTasksView sportTasksView;
	private PremierSmallSportTasksView calorieTasksView, distanceTasksView;
	private DupSleepTasksView sleepTasksView;
	private DupPluseTasksView pluseTasksView;

	public static Bitmap getSmallRingBmp() {
		return smallRingBmp;
	}

	public static Paint getRingBmpPaint() {
		return ringBmpPaint;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (PremierMainActivity) getActivity();
		// getActivity() is null when the fragment is detached. Returning here, before anything is
		// registered, leaves mRootView null, and onDestroyView relies on that.
		if (mainActivity == null) {
			return null;
		}
		// Runs before inflate, so the static ring bitmap and paint already exist when the layout's
		// views are constructed.
		initSmallRingBmp();
		mRootView = inflater.inflate(R.layout.fragment_premier_main_home, container, false);
		tvConnectState = (TextView) mRootView.findViewById(R.id.home_connect_state);
		sportTasksView = (DupSportTasksView) mRootView.findViewById(R.id.home_sport_tasks);
		calorieTasksView = (PremierSmallSportTasksView) mRootView.findViewById(R.id.home_calorie_tasks);
		distanceTasksView = (PremierSmallSportTasksView) mRootView.findViewById(R.id.home_distance_tasks);
		sleepTasksView = (DupSleepTasksView) mRootView.findViewById(R.id.home_sleep_tasks);
		pluseTasksView = (DupPluseTasksView) mRootView.findViewById(R.id.home_pluse_tasks);

		mRootView.findViewById(R.id.home_step_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecord(1);
			}
		});
		mRootView.findViewById(R.id.home_sleep_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecord(4);
			}
		});

		// Registered once per view. onDestroyView undoes it, so the receiver lives exactly as long
		// as the view.
		IntentFilter filter = new IntentFilter();
		filter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
		filter.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		mainActivity.registerReceiver(receiver, filter);

		// Data is drawn once here. After that, only the sync-finished broadcast redraws it.
		refreshData();
		// The last stored band state is shown at once, so the label is right before any broadcast
		// arrives. With nothing stored, the default 0 shows disconnected.
		onNotifyBleState(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0))));
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mRootView is set only when onCreateView got past the null activity check and registered
		// the receiver. This guard therefore avoids unregistering a receiver that was never
		// registered, which would throw IllegalArgumentException.
		if (mRootView != null) {
			mainActivity.unregisterReceiver(receiver);
			mRootView = null;
		}
	}

	/** The records screen's menu button and Back return here for pages 1 and 4. */
	private void openRecord(int page) {
		// The page travels through the static currentPage rather than fragment arguments, so it is
		// set before the replacement is created.
		PremierMainActivity.currentPage = page;
		Fragment fragment = new PremierRecordNewFragment();
		mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
		// The activity's record of the current fragment and its name is updated alongside the
		// transaction, so both match what is shown.
		mainActivity.setFragment(fragment);
		mainActivity.setmCurFragmentName("PremierRecordNewFragment");
	}

	private void initSmallRingBmp() {
		Resources res = getResources();
		int size = res.getDimensionPixelSize(R.dimen.records_home_small_ring_size);
		// The bitmap is static and reused across fragment instances. It is redrawn only when the
		// dimension resolves to a different pixel size, for example after a configuration change
		// that picks other resources.
		if (smallRingBmp != null && smallRingBmp.getWidth() == size) {
			return;
		}
		float radius = res.getDimension(R.dimen.records_home_small_ring_radius);
		float stroke = res.getDimension(R.dimen.records_home_small_ring_stroke);
		// Same circle as the view's progress arc: radius plus half the stroke, about the centre.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.WHITE);
		// Alpha 60 of 255 makes the white ring about 24% opaque.
		paint.setAlpha(60);
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawCircle(size / 2f, size / 2f, radius + stroke / 2, paint);
		ringBmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		smallRingBmp = bmp;
	}

	private static int percent(int value, int goal) {
		// Integer percentage capped at 100. A goal of zero or less gives 0 instead of dividing by
		// zero. Example: 7500 steps of 10000 gives 75, and 12000 gives 100.
		return goal > 0 ? Math.min(100, value * 100 / goal) : 0;
	}

	/** Fills the dials with today's data of the logged-in user and the current band. */
	private void refreshData() {
		IBraceletplusSQLiteHelper helper = PremierMainActivity.iBraceletplusHelper;
		String uid = IBraceletplusSQLiteHelper.getRunningData(helper, "userid", "");
		String macid = IBraceletplusSQLiteHelper.getBleDeviceInfo(helper).getBleDeviceAddress();
		// Records are keyed by the address without colons, so "AA:BB:CC" becomes "AABBCC". A null
		// address gives an empty key.
		macid = (macid != null) ? macid.replaceAll(":", "") : "";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar calendar = Calendar.getInstance();
		// today and tomorrow bound the heart-rate query to the current calendar day.
		String today = sdf.format(calendar.getTime());
		calendar.add(Calendar.DATE, 1);
		String tomorrow = sdf.format(calendar.getTime());

		int step = IBraceletplusSQLiteHelper.getSportHistoryByDate(helper, uid, macid, today, 1).getStep();
		// Distance and calories are derived from the step count alone, not read from the band.
		int distance = PremierMainActivity.calcDistance(step);
		int calorie = PremierMainActivity.calcCalorie(step);
		// Goals are stored as strings. The defaults apply only when no value is stored, and a
		// non-numeric stored value makes Integer.valueOf throw.
		int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, "goal_step", String.valueOf(10000)));
		int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, "goal_distance", String.valueOf(6000)));
		int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, "goal_calorie", String.valueOf(300)));

		// Besides its own ring, the step dial also receives the calorie and distance percentages.
		sportTasksView.setProgress(percent(step, goalStep), String.valueOf(step), getString(R.string.main_step_text1),
				getString(R.string.goal_step_title), String.valueOf(goalStep),
				percent(calorie, goalCalorie), percent(distance, goalDistance));
		calorieTasksView.setProgress(percent(calorie, goalCalorie), getString(R.string.calorie_goal),
				calorie + " " + getString(R.string.calorie_unit));
		// Distance is kept in metres; unit 1 shows miles.
		boolean mile = "1".equals(IBraceletplusSQLiteHelper.getRunningData(helper, "DistanceUnit", "0"));
		// distance is in metres, so 3200 m shows as 3.20 km. For miles the same division by 1000
		// is applied after scaling by KM2MILE.
		float shown = mile ? distance * CommonAttributes.KM2MILE / 1000 : distance / 1000f;
		distanceTasksView.setProgress(percent(distance, goalDistance), getString(R.string.distance),
				String.format(Locale.US, "%.2f %s", shown,
						getString(mile ? R.string.distance_unit_mile : R.string.distance_unit_km)));

		refreshSleep(helper, uid, macid);

		ArrayList<HealthHistoryItem> heart = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, 1,
				today, tomorrow, "%Y-%m-%d %H:%M");
		// With no reading today, the dial shows "--" and an empty ring.
		if (heart.isEmpty()) {
			pluseTasksView.setProgress(0F, "--", "", getString(R.string.main_heart), "BPM");
		} else {
			// The last row of the returned list is taken as the current value, and its average is
			// truncated to whole bpm. For example, 120 bpm fills 60% of the ring.
			int bpm = (int) heart.get(heart.size() - 1).getAvgData();
			// The ring runs from 0 to 200 bpm.
			pluseTasksView.setProgress(Math.min(100, bpm / 2f), String.valueOf(bpm), "",
					getString(R.string.main_heart), "BPM");
		}
	}

	/**
	 * Last night is the hours from yesterday 12:00 to today 11:00 ("yyyy-MM-dd HH"). Each hour
	 * becomes six 10-minute items of 2.5 degrees on the 24-hour dial, typed in proportion to its
	 * awake, extremely light, light and deep seconds (types 1 to 4); a slot without sleep is null.
	 */
	private void refreshSleep(IBraceletplusSQLiteHelper helper, String uid, String macid) {
		SimpleDateFormat sdfHour = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
		Calendar calendar = Calendar.getInstance();
		// Only the hour is set. The minutes stay as they are now, and the "yyyy-MM-dd HH" pattern
		// drops them, so both bounds are whole-hour keys.
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		String endTime = sdfHour.format(calendar.getTime());
		// Going back 23 hours from today 11 lands on yesterday 12. The calendar then stays there
		// and serves as the loop's cursor.
		calendar.add(Calendar.HOUR_OF_DAY, -23);
		String startTime = sdfHour.format(calendar.getTime());
		HashMap<String, SleepHistoryItem> hours = IBraceletplusSQLiteHelper.getSleepHistory(helper,
				"sleep_history_statistic_hour", uid, macid, 1, startTime, endTime).getAlHistoryItem();

		ArrayList<SleepItem> items = new ArrayList<SleepItem>();
		// -90 degrees is twelve o'clock on the dial. It stays -90 only when no hour has any slept
		// slot.
		float startAngle = -90f;
		int total = 0, deep = 0;
		// Hours before the first hour with sleep add nothing, so the item list starts at the first
		// slept slot. Later empty hours add six nulls to keep the gap on the dial.
		for (int h = 0; h < 24; h++, calendar.add(Calendar.HOUR_OF_DAY, 1)) {
			SleepHistoryItem item = hours.get(sdfHour.format(calendar.getTime()));
			if (item == null) {
				if (!items.isEmpty()) {
					for (int i = 0; i < 6; i++) {
						items.add(null);
					}
				}
				continue;
			}
			// Types 1 to 4 follow this array order: awake, extremely light, light, deep.
			int[] seconds = {item.getmAwake(), item.getmExtremelyLight(), item.getmLight(), item.getmDeep()};
			int slot = 0, sum = 0;
			for (int type = 1; type <= 4; type++) {
				sum += seconds[type - 1];
				// Slots follow rounded cumulative seconds, so each type gets its share of the six
				// slots without rounding drift. Example: awake 300, extremely light 0, light 1200
				// and deep 1800 give ends 1, 1, 3 and 6, which is one awake slot, two light and
				// three deep. More than 3600 seconds is capped at six slots.
				int end = Math.min(6, Math.round(sum / 600f));
				for (; slot < end; slot++) {
					if (items.isEmpty()) {
						// The dial begins at the hour of the first slept slot, at 15 degrees per
						// hour: 22:00 gives -90 + 330 = 240.
						startAngle = -90f + calendar.get(Calendar.HOUR_OF_DAY) * 15f;
					}
					items.add(new SleepItem(type, 2.5f));
				}
			}
			// An hour with less than an hour of sleep is padded with nulls to six slots, which
			// keeps later hours aligned with the clock. Before the first sleep, nothing is padded.
			for (; !items.isEmpty() && slot < 6; slot++) {
				items.add(null);
			}
			// total counts all four stages, awake included, while deep counts only deep seconds.
			total += sum;
			deep += item.getmDeep();
		}
		// Trailing gaps after the last sleep are dropped, so the arc ends at the last slept slot.
		while (!items.isEmpty() && items.get(items.size() - 1) == null) {
			items.remove(items.size() - 1);
		}

		int goalSleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, "goal_sleep", String.valueOf(8)));
		String unit = getString(R.string.sleep_hour);
		// Example: 27000 seconds against the default 8-hour goal of 28800 gives 93%, and the text
		// shows 7.5 followed by the hour unit.
		sleepTasksView.setProgress(percent(total, goalSleep * 3600),
				String.format(Locale.US, "%.1f%s", total / 3600f, unit), getString(R.string.sleep_total),
				String.format(Locale.US, "%s %.1f%s", getString(R.string.sleep_deep_chart), deep / 3600f, unit),
				startAngle, items.toArray(new SleepItem[items.size()]));
	}

	/** Shows the band's connection state; the first connection after a bind starts a history sync. */
	public void onNotifyBleState(int bleState) {
		Resources resources = mainActivity.getResources();
		String text = resources.getString(R.string.state_disconnected);
		// States 1 to 5 have their own labels. State 0 and any other value show disconnected.
		switch (bleState) {
			case 1:
				text = resources.getString(R.string.state_connecting);
				break;
			case 2:
				text = resources.getString(R.string.state_connected);
				break;
			case 3:
				text = resources.getString(R.string.state_connected_completed);
				break;
			case 4:
				text = resources.getString(R.string.state_connected_failed);
				break;
			case 5:
				text = resources.getString(R.string.state_send_data_failed);
				break;
		}
		tvConnectState.setText(text);

		// The flag is cleared before the sync starts, so a repeated connected broadcast does not
		// start a second sync. No sync starts while one is already running.
		if ((bleState == 2 || bleState == 3) && PremierMainActivity.FirstStartAppByDevice
				&& !PremierMainActivity.isSyncHistory) {
			PremierMainActivity.FirstStartAppByDevice = false;
			mainActivity.syncHistoryDataManual(true);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after the view is gone are ignored.
			if (mRootView == null) {
				return;
			}
			String action = intent.getAction();
			// A missing state extra reads as 0, which shows disconnected.
			if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
				onNotifyBleState(intent.getIntExtra("state", 0));
			} else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
				refreshData();
			}
		}
	};
}
