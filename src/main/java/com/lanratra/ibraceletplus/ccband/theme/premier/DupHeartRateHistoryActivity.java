/*
 * Shows a scrollable list of stored heart-rate or blood-pressure records for the current user and
 * bound band, chosen by the "type" extra of the launching intent. onCreate sets the title and date
 * formats and opens the database helper. init then wires the list and calls refreshData, which
 * loads records on a worker thread through getListData. The worker sends a message to the
 * main-thread handler, which sets the adapter's row count from the loaded list and redraws it. The
 * adapter's count and the loaded list are the shared state; getView reads the list by position, so
 * count must not exceed its size.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DupHeartRateHistoryActivity extends Activity {
	/**
	 * Created as a field, so it is bound to the main thread's looper and handleMessage runs where
	 * list views may be touched, even though messages come from the load thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case 0: {

				listAdapter.notifyDataSetChanged();
			}
				break;
			case 1: 
			{
				// refreshData zeroes count before each load, so adding the list size here makes
				// count equal to it: count 0 and 12 records give 12 rows. The name here resolves
				// to the field holding the loaded records, not to the class.
				if (listAdapter.count < HealthDataHistoryInfos.getAllItem().size()) { 
					listAdapter.count += HealthDataHistoryInfos.getAllItem().size();
				}

				listAdapter.notifyDataSetChanged();

				break;

			}

			default:

				break;

			}

		}

	};
	
	private Thread mThread;	
	private boolean bInit = false;
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private SimpleDateFormat formatter;
	private HealthDataHistoryInfos HealthDataHistoryInfos;
	private TextView tvConnectState;
	private listHealthDataViewAdapter listAdapter;

	// 16: heart rate history, 17: blood pressure history
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_heartrate_history);
		
		// Read once per creation, and getView picks sdf24 or sdf12 from this flag, so a clock
		// setting changed while the screen is open is only seen after it is recreated.
		is24HourFormat = DateFormat.is24HourFormat(this);
		sdf24 = new SimpleDateFormat("yyyy.MM.d HH:mm", Locale.getDefault());
		sdf12 = new SimpleDateFormat("yyyy.MM.d hh:mm a", Locale.getDefault());
		// Parses the stored addDate text; no locale is passed, so the default locale is used.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Throws if the intent has no extras; a type other than 16 or 17 leaves the title as in
		// the layout and the rows without value text.
		type = extras.getInt("type");
		title_health = (TextView) findViewById(R.id.title_health);
		switch(type){
		case 16:
			title_health.setText(getResources().getString(R.string.heart_rate_history));
			break;
		case 17:
			title_health.setText(getResources().getString(R.string.heart_rate_history_Blood));
			break;
		}
		
		// The helper must exist before init, since refreshData starts the load that queries it.
		initDb(); 
		init();
		
	}

	private void initDb() {
		// Kept in a static field, so each creation replaces the helper for every reader of this
		// field; the database name and version 2 go to the SQLite open helper.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(getApplicationContext(), "ibraceletplus.db", null, 2);
	}

	private void init() {
		((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		ListView lvContent = (ListView) findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(this);
		lvContent.setAdapter(listAdapter);
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View mView, int pos, long id) {

			}

		});
		refreshData();
	}
	
	/**
	 * Synchronized so two callers cannot both see no live thread and start two loads. If a load is
	 * still running, no new one starts: only the count reset happens, and that running load's
	 * message later sets the count again.
	 */
	public synchronized void refreshData() {
		listAdapter.count = 0;
		if (mThread == null || (mThread != null && !mThread.isAlive())) {
			mThread = new Thread() {

				@Override
				public void run() {
					boolean flag = getListData();
					Message msg = new Message();
					if (flag) {
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					// Sent to the main thread, since the adapter may only be notified there.
					handler.sendMessage(msg);
				}

			};

			mThread.start();

		}
	}
	
	/**
	 * Runs on the load thread. The user id comes from the stored running data with an empty
	 * default, and the device id is the bound device's address with colons removed, e.g. "x:y"
	 * becomes "xy"; with no address the query gets an empty device id. As shown it always returns
	 * true, so the handler always takes the count-updating branch.
	 */
	public boolean getListData() {
		String userId = iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(BleFragmentActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem bleDeviceItem = iBraceletplusHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String deviceId="";
		if(bleDeviceItem.getBleDeviceAddress()!=null)
			deviceId = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		// type selects whether heart-rate or blood-pressure records are queried.
		HealthDataHistoryInfos = iBraceletplusHelper.getHealthDataHistoryInfos(iBraceletplusHelper,type,userId,deviceId);
		
		return true;

	}
	
	private TextView title_health;
	class listHealthDataViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		Context context;
		private LayoutInflater layoutInflater;
		/**
		 * Rows shown. refreshData sets it to 0 and the handler sets it to the loaded list size;
		 * getView indexes the list by position, so it must stay within that size.
		 */
		int count = 0;
		float xDown = 0.0F;
		float yDown = 0.0F;
		float xUp = 0.0F;
		float yUp = 0.0F;

		public listHealthDataViewAdapter(Context context) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		private class ViewHolder {
			LinearLayout MyListItem;
			TextView title;
			TextView bloodMin;
			TextView date;
		}

		@Override
		public int getCount() {

			return count;
		}

		/**
		 * Returns the position itself rather than a record; getView reads the record from the
		 * loaded list.
		 */
		@Override
		public Object getItem(int arg0) {

			return arg0;
		}

		@Override
		public long getItemId(int arg0) {

			return arg0;
		}
		
		private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id){
            	ViewHolder holder = (ViewHolder) l.getTag();
            	
            }
       };
		/**
		 * Inflates a new row on every call and does not use convertView; the holder only groups
		 * the looked-up views.
		 */
		@SuppressLint({ "ViewHolder", "NewApi" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HealthDataHistoryInfoItem item = HealthDataHistoryInfos.getAllItem().get(position);
			View rowView = layoutInflater.inflate(R.layout.heartrate_listitem, null);
			ViewHolder viewHolder = new ViewHolder();
			rowView.setTag(viewHolder);
			viewHolder.title = (TextView) rowView.findViewById(R.id.ItemTitle);
			viewHolder.date = (TextView) rowView.findViewById(R.id.ItemDate);
			viewHolder.bloodMin = (TextView) rowView.findViewById(R.id.blood_min);
			viewHolder.MyListItem = (LinearLayout) rowView.findViewById(R.id.MyListItem);
			
			
			if(item!=null){
				String timeStamp = item.addDate;
				Calendar calendar = Calendar.getInstance();
		        // If addDate does not parse, timeStamp keeps the raw stored text, so the row still
		        // shows a date string.
		        try {
		        	calendar.setTime(formatter.parse(item.addDate));
		        	if (is24HourFormat) {
		        		timeStamp = sdf24.format(calendar.getTime());
		        	} 
					else {
						timeStamp = sdf12.format(calendar.getTime());
					}
		        } catch (ParseException parseException) {
		        	parseException.printStackTrace();
		        } catch (Exception e) {
				}
		        int max;
		        int min;
		        switch(type){
				case 16:
					// The cast to int drops any fractional part before the BPM text is built.
					max = (int)item.value;
					viewHolder.title.setText(String.valueOf(max)+" BPM");
					viewHolder.date.setText(timeStamp);
					break;
				case 17:
					// value goes with the max label and shrinkvalue with the min label; blood_min
					// is made visible only for this type, and both lines use text size 15.
					max = (int)item.value;
					min = (int)item.shrinkvalue;
					viewHolder.bloodMin.setTextSize(15);
					viewHolder.title.setTextSize(15);
					viewHolder.bloodMin.setVisibility(View.VISIBLE);
					viewHolder.title.setText(getResources().getString(R.string.main_blood_pressure_max)+"  "+String.valueOf(max));
					viewHolder.bloodMin.setText(getResources().getString(R.string.main_blood_pressure_min)+"  "+String.valueOf(min));
					viewHolder.date.setText(timeStamp);
					break;
				}
		        
				// Even positions get a transparent background and odd ones the main background
				// color, which stripes the rows.
				if((position)%2==0){
					viewHolder.MyListItem.setBackground(getResources().getDrawable(R.color.transparent));
				}else{
					viewHolder.MyListItem.setBackground(getResources().getDrawable(R.color.main_color_bg));
				}
			}
			return rowView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

	private SimpleDateFormat sdf24;
	
	private SimpleDateFormat sdf12;
	
	private boolean is24HourFormat;
}
