/*
 * Lets the user view and change the sleep start and end times kept in the app's running-data
 * store. createList reads each hour and minute under its key, passing 22:00 for start and 8:00 for
 * end as defaults. It shows each time as one row in its own UITableView, formatted to the phone's
 * 12- or 24-hour setting. Tapping a row opens a TimePicker dialog seeded from the same keys.
 * Confirming saves the hour and a two-digit minute and calls createList again, which clears and
 * rebuilds both tables; cancelling writes nothing.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SleepPreferenceActivity extends Activity
{
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Each table holds a single row, and createList empties and refills both.
	 */
	UITableView function_start, function_end;
	/**
	 * Points first at the start row's value text, then at the end row's, so after createList it
	 * refers to the end row.
	 */
	private TextView tvData;

	protected TimePicker timePicker;
	/**
	 * Read once in onCreate and used both for the row text and for the picker mode.
	 */
	private boolean is24HourFormat;
	
	/**
	 * Keys into the running-data store. The picker dialogs read and write the same keys, so they
	 * must match between createList and the listeners.
	 */
	private String START_Hour, START_Min, END_Hour, END_Min;
	/**
	 * Passed to getRunningData as fallbacks: start 22:00, end 8:00.
	 */
	private String START_Hour_DEFAULT, START_Min_DEFAULT, END_Hour_DEFAULT, END_Min_DEFAULT;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sleep_preferences);

		// Check if format is 24 hours
		is24HourFormat = DateFormat.is24HourFormat(this);
		
		START_Hour = "Enable_START_Hour";
		START_Min = "Enable_START_Min";
		END_Hour = "Enable_END_Hour";
		END_Min = "Enable_END_Min";
		
		START_Hour_DEFAULT = "22";
		START_Min_DEFAULT = "0";
		END_Hour_DEFAULT = "8";
		END_Min_DEFAULT = "0"; 

		// The helper must exist before createList reads stored values.
		initDb();

		function_start = (UITableView) findViewById(R.id.function_start);

		function_end = (UITableView) findViewById(R.id.function_end);

		createList();
	}

	private void initDb(){

		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null, 2);
	}

	private void createList() {
		// Clearing first lets createList run again after a save without adding a second row to
		// either table.
		function_start.clear();
		function_end.clear();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final FunctionParamClickListener listener = new FunctionParamClickListener();

		function_start.setClickListener(listener);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
		TextView setting_function_title = (TextView) view.findViewById(R.id.setting_function_title);
		setting_function_title.setText(getString(R.string.setting_sleep_start_time));

		tvData = (TextView) view.findViewById(R.id.tvData);

		SimpleDateFormat mFormat24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
		SimpleDateFormat mFormat12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());

		String sHour = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,START_Hour,START_Hour_DEFAULT);
		String sMin = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,START_Min,START_Min_DEFAULT);

		// If either returned string is empty, the row keeps the layout's text; otherwise both are
		// parsed as integers.
		if(sHour.length() > 0 && sMin.length() > 0){
			int hour = Integer.valueOf(sHour);

			int min = Integer.valueOf(sMin);

	        // Only the hour and minute are set on today's date, and the format patterns show
	        // nothing else. For example, hour 22 and minute 0 show "22:00" in 24-hour mode, and
	        // "10:00" plus the locale's PM marker in 12-hour mode.
	        final Calendar c = Calendar.getInstance();
	        c.set(Calendar.HOUR_OF_DAY, hour);
	        c.set(Calendar.MINUTE, min);

	        String time;
			if (is24HourFormat) {
				time = mFormat24.format(c.getTime());
			} else {
				// If the phone is NOT 24 hours format we have to translate the hours to a human readable format with AM/PM
				time = mFormat12.format(c.getTime());
			}
			tvData.setText(time);
		}

		ViewItem item = new ViewItem(view);
		function_start.addViewItem(item);

		final FunctionParamClickListener2 listener2 = new FunctionParamClickListener2();

		function_end.setClickListener(listener2);
		RelativeLayout view2 = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
		TextView setting_function_title2 = (TextView) view2.findViewById(R.id.setting_function_title);
		setting_function_title2.setText(getString(R.string.setting_sleep_end_time));

		tvData = (TextView) view2.findViewById(R.id.tvData);

		// Same steps as the start row, reading the end keys with the 8:00 default.
		String eHour = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,END_Hour,END_Hour_DEFAULT);
		String eMin = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,END_Min,END_Min_DEFAULT);

		if(eHour.length() > 0 && eMin.length() > 0){
			int hour = Integer.valueOf(eHour);

			int min = Integer.valueOf(eMin);

	        final Calendar c = Calendar.getInstance();
	        c.set(Calendar.HOUR_OF_DAY, hour);
	        c.set(Calendar.MINUTE, min);

	        String time;
			if (is24HourFormat) {
				time = mFormat24.format(c.getTime());
			} else {
				// If the phone is NOT 24 hours format we have to translate the hours to a human readable format with AM/PM
				time = mFormat12.format(c.getTime());
			}
			tvData.setText(time);
		}

		ViewItem item2 = new ViewItem(view2);
		function_end.addViewItem(item2);

		// Both tables are committed only after each has received its item.
		function_start.commit();
		function_end.commit();

		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		// Registered again on every createList call; the listener only closes the screen.
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SleepPreferenceActivity.this.finish();
			}
		});

	}

	/**
	 * Handles taps on the start row by opening the picker dialog.
	 */
	private class FunctionParamClickListener implements UITableView.ClickListener
	{			
		@Override
		public void onClick(int index) {


			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.set_time2, null);

			final TimePicker time_start = (TimePicker)view.findViewById(R.id.tp_time);

			time_start.setIs24HourView(is24HourFormat);
			// The picker starts at the stored start time, or 22:00 from the defaults. "05" parses
			// to 5, so the padded minutes saved below read back as numbers.
			time_start.setCurrentHour(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,START_Hour,START_Hour_DEFAULT)));
			time_start.setCurrentMinute(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,START_Min,START_Min_DEFAULT)));


			time_start.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					
				}
			}
			);

			new AlertDialog.Builder(SleepPreferenceActivity.this)
			.setView(view)
			.setTitle(R.string.setting_sleep_start_time)
			.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// getCurrentHour returns 0 to 23 even when the picker shows 12-hour time, so
					// the hour is stored in 24-hour form.
					int hour = time_start.getCurrentHour();
					int min = time_start.getCurrentMinute();
					String strMin = "";
					// Pads single-digit minutes, so 7 is saved as "07", while the hour is saved
					// unpadded, for example "8".
					if(min < 10)
						strMin = "0"+min;
					else
						strMin = ""+min;
					Log.i("mytest", "save start hour :"+hour+" , min :"+strMin);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,START_Hour,String.valueOf(hour));
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,START_Min,strMin);

					// Rebuilds both tables so the row shows the new value at once.
					createList();
				}
			})
			.setNegativeButton(R.string.action_cancel, null)
			.show();
		}
	}

	/**
	 * Same flow as above, but for the end keys.
	 */
	private class FunctionParamClickListener2 implements UITableView.ClickListener
	{			
		@Override
		public void onClick(int index) {


			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.set_time2, null);

			final TimePicker time_end = (TimePicker)view.findViewById(R.id.tp_time);

			time_end.setIs24HourView(is24HourFormat);
			// Seeded from the end keys, or 8:00 from the defaults.
			time_end.setCurrentHour(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,END_Hour,END_Hour_DEFAULT)));
			time_end.setCurrentMinute(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,END_Min,END_Min_DEFAULT)));


			time_end.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					
				}
			}
			);

			new AlertDialog.Builder(SleepPreferenceActivity.this)
			.setView(view)
			.setTitle(R.string.setting_sleep_end_time)
			.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Same conversion as the start dialog: 6:30 in the morning is saved as "6" and
					// "30", and 6:05 in the evening as "18" and "05".
					int hour = time_end.getCurrentHour();
					int min = time_end.getCurrentMinute();
					String strMin = "";
					if(min < 10)
						strMin = "0"+min;
					else
						strMin = ""+min;
					Log.i("mytest", "save end hour :"+hour+" , min :"+strMin);
					// Written under the end keys, which createList reads for the second row.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,END_Hour,String.valueOf(hour));
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,END_Min,strMin);

					// Refreshes both rows, not only the end row.
					createList();
				}
			})
			.setNegativeButton(R.string.action_cancel, null)
			.show();
		}
	}

}
