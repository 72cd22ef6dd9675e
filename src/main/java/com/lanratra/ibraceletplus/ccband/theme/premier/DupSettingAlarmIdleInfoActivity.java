/*
 * Shows and edits the idle-alert settings, which are kept as key/value strings in the running-data
 * store of IBraceletplusSQLiteHelper: an on/off switch, an idle length in minutes, a daily begin
 * and end time, and seven day flags. createList reads those keys and rebuilds the three
 * UITableView sections. It runs again after every edit, so the shown text follows the store. Times
 * and minutes are edited in dialogs opened from FunctionParamClickListener, which write the picked
 * values back. Day flags are edited in DupSettingAlarmClockPeriodInfoActivity, whose return
 * triggers a rebuild through onActivityResult. The sync button checks the device state and the
 * time window before starting SetPersonalInfoActivity with info_type 3.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.wangjie.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

public class DupSettingAlarmIdleInfoActivity extends Activity {    	
	/**
	 * Created in initDb and used by every read and write in this class, so it must exist before
	 * createList or any listener runs.
	 */
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	/**
	 * Three table sections: the on/off switch row, the three parameter rows (idle minutes, begin,
	 * end) and the day-period row.
	 */
	UITableView functionSwitch;	
    UITableView functionParam;
    UITableView functionPeriod;
    /**
     * Reassigned to each row's value view while createList runs, so after a rebuild it points at
     * the period row's text.
     */
    private TextView tvData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_notify_alarm_idle);

		// Must come before createList, which reads every setting through the helper.
		initDb();
		functionSwitch = (UITableView) findViewById(R.id.function_switch);
		functionParam = (UITableView) findViewById(R.id.function_param);
		functionPeriod = (UITableView) findViewById(R.id.function_period);
		// Runs after the three tables are looked up, because it clears and fills them.
		createList();
		
		LinearLayout llBack = (LinearLayout)this.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		LinearLayout llSync = (LinearLayout)this.findViewById(R.id.llSync);
		llSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An absent key yields "0", which the check below treats as no usable connection.
				// A stored value that is not a whole number makes Integer.valueOf throw.
				String sBleState = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"cur_ble_state",String.valueOf(0));
				int iBleState = Integer.valueOf(sBleState);
				// BLE states 0 and 1 mean no usable connection
				if((IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null) ||  (iBleState == 0 || iBleState == 1)){
					new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							
						}
					})
					.show();
					return;
				}
				// These defaults (9, 18, 0, 0) match the ones used in createList and in the time
				// pickers. If one changes, the others must change too, or the check and the
				// display will disagree. With the defaults the end is 18*60+0 = 1080 and the begin
				// is 9*60+0 = 540, so the check below passes. An end of 8:30 gives 510 <= 540 and
				// shows the error.
				int Enable_Alarm_Idle_Begin_Hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_Hour", "9"));
				int Enable_Alarm_Idle_End_Hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_End_Hour", "18"));
				int Enable_Alarm_Idle_Begin_min = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_min", "0"));
				int Enable_Alarm_Idle_END_min = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_END_min", "0"));
				// Hours and minutes are compared together: the window must end later than it
				// begins, on the same day.
				if(Enable_Alarm_Idle_End_Hour * 60 + Enable_Alarm_Idle_END_min <= Enable_Alarm_Idle_Begin_Hour * 60 + Enable_Alarm_Idle_Begin_min){
					new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.app_alarm_idle_error_endtime))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							
						}
					})
					.show();
					return;
				}
				// Reached only when a device address is known, the BLE state is neither 0 nor 1,
				// and the window ends after it begins.
				Intent intent  = new Intent();
				intent.setClass(DupSettingAlarmIdleInfoActivity.this, SetPersonalInfoActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("info_type", 3);
				intent.putExtras(mBundle);
				startActivity(intent);	
			}
		});
	}

	private void initDb()
	{
		// Opens the helper on database "ibraceletplus.db", schema version 2, with the default
		// cursor factory.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,"ibraceletplus.db", null, 2); // create database iBraceletplus SQLite DB
	}
	
	private void createList() {
        // Clearing first makes each call replace the rows instead of appending a second copy. This
        // matters because createList is called again after every edit.
        functionSwitch.clear();
        functionParam.clear();
        functionPeriod.clear();
        int[] titles={R.string.setting_notify_alarm_period_1,
        		R.string.setting_notify_alarm_period_2,
        		R.string.setting_notify_alarm_period_3,
        		R.string.setting_notify_alarm_period_4,
        		R.string.setting_notify_alarm_period_5,
        		R.string.setting_notify_alarm_period_6,
        		R.string.setting_notify_alarm_period_7};
        boolean isEveryDay = true;
        boolean isWorkingDay = true;
        // Collects the titles of the days that are on, each followed by a space. It is shown only
        // when neither summary flag below holds.
        String paramString="";
    	String[] keys = {"Enable_Alarm_Idle_Period_1","Enable_Alarm_Idle_Period_2","Enable_Alarm_Idle_Period_3","Enable_Alarm_Idle_Period_4","Enable_Alarm_Idle_Period_5","Enable_Alarm_Idle_Period_6","Enable_Alarm_Idle_Period_7"};
		// Defaults when a day key is absent: the first five days on, the last two off, which makes
		// the default summary "working day".
		String[] defaultPeriod = {"true","true","true","true","true","false","false"};
		// This walks the seven day flags. isEveryDay stays true only if all seven are on.
		// isWorkingDay stays true only if the first five are on and the last two are off. Each day
		// that is on adds its title to paramString.
		for(int i = 0; i < 7; i++){
			// Boolean.valueOf is true only for "true" in any letter case. Any other stored text,
			// such as "1", counts as off. Example: flags true,false,true,false,false,false,false
			// clear both summary flags and leave paramString as "<title 1> <title 3> ".
			if(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, keys[i], defaultPeriod[i]))){
				paramString+=getResources().getString(titles[i])+" ";
				if(i>=5)
					isWorkingDay=false;
			}
			else{
				if(i<5)
					isWorkingDay=false;
				isEveryDay=false;
			}
		}
		
		 LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FunctionSwitchClickListener switchItemListener = new FunctionSwitchClickListener();
        // Row clicks in this section only reach FunctionSwitchClickListener. Toggling is handled
        // by the switch's own listener below.
        functionSwitch.setClickListener(switchItemListener);
 
         RelativeLayout popuItem1=(RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);
         ((TextView)popuItem1.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_idle_state));
         
         View popuItem = popuItem1.findViewById(R.id.switch_id);
         // The view is checked against Checkable but cast to SwitchButton, so the layout's
         // switch_id view must really be a SwitchButton.
         if (popuItem != null && popuItem instanceof Checkable) {
        	 	SwitchButton ls = (SwitchButton) popuItem;
        	 	// An absent key reads as "false", so the switch starts off.
        	 	ls.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle", String.valueOf(Boolean.FALSE))));
                ls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle is written to the store at once. There is no separate save
						// step, and the list is not rebuilt.
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Alarm_Idle", String.valueOf(isChecked));
					}
                });
            }

         ViewItem popuItem11 = new ViewItem(popuItem1);
         functionSwitch.addViewItem(popuItem11);
        // The order in which rows are added to functionParam sets the indexes
        // FunctionParamClickListener tests: 0 is idle minutes, 1 is begin time, 2 is end time.
        FunctionParamClickListener paramItemListener = new FunctionParamClickListener();
        functionParam.setClickListener(paramItemListener);

        RelativeLayout popuItem2=(RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
        ((TextView)popuItem2.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_idle_time));
        
        String sTemp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Minutes", "30");
        tvData = ((TextView)popuItem2.findViewById(R.id.tvData));
        // With the default "30" the row reads "30 " followed by the tips string. A stored value
        // that is not a number makes Integer.valueOf throw.
        if(sTemp.length() > 0){
        	tvData.setText(String.format("%1$d %2$s", Integer.valueOf(sTemp),(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.setting_notify_idle_time_tips))));
        }
        
         ViewItem popuItem21 = new ViewItem(popuItem2);
         functionParam.addViewItem(popuItem21);
         
         RelativeLayout popuItem3=(RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
         ((TextView)popuItem3.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_idle_begin));
         
        sTemp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_Hour", "9");
        String sTemp2 = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_min", "0");
        
    	// Only the hour and minute matter here. The rest of the calendar is today's date and is
    	// used just to feed the formatters.
    	Calendar calendar = Calendar.getInstance();
    	calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(sTemp));
    	calendar.set(Calendar.MINUTE, Integer.valueOf(sTemp2));
        boolean is24Format = DateFormat.is24HourFormat(DupSettingAlarmIdleInfoActivity.this);
		// The pattern "hh:mm a" gives, for example, 18:00 as "06:00 PM" in an English locale.
		// "HH:mm" gives "18:00". The device's 12/24-hour setting picks between them.
		SimpleDateFormat timeFormat12H = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		SimpleDateFormat timeFormat24H = new SimpleDateFormat("HH:mm", Locale.getDefault());
        tvData = ((TextView)popuItem3.findViewById(R.id.tvData));
        if(sTemp.length() > 0){
        	if(!is24Format)
        		sTemp = timeFormat12H.format(calendar.getTime());
        	else
        		sTemp = timeFormat24H.format(calendar.getTime());
        	tvData.setText(sTemp);
        }
        
         ViewItem popuItem31 = new ViewItem(popuItem3);
         functionParam.addViewItem(popuItem31);  
         
         RelativeLayout popuItem4=(RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
         ((TextView)popuItem4.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_idle_end));
         
        sTemp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_End_Hour", "18");
        sTemp2 = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_END_min", "0");
        // The same calendar is reused. Both hour and minute are overwritten, so nothing from the
        // begin time carries over.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(sTemp));
        calendar.set(Calendar.MINUTE, Integer.valueOf(sTemp2));
        tvData = ((TextView)popuItem4.findViewById(R.id.tvData));
        if(sTemp.length() > 0){
        	if(!is24Format)
        		sTemp = timeFormat12H.format(calendar.getTime());
        	else
        		sTemp = timeFormat24H.format(calendar.getTime());
        	tvData.setText(sTemp);
        }
        
        ViewItem popuItem41 = new ViewItem(popuItem4);
        functionParam.addViewItem(popuItem41);

        FunctionPeriodClickListener periodItemListener = new FunctionPeriodClickListener();
        functionPeriod.setClickListener(periodItemListener);

         RelativeLayout popuItem5=(RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
         ((TextView)popuItem5.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_idle_period));
         
        tvData = ((TextView)popuItem5.findViewById(R.id.tvData));
        // Every day takes priority over working day, which takes priority over the list of day
        // titles. A week with all seven days on therefore never shows "working day".
        if(isEveryDay)
    		tvData.setText(getResources().getString(R.string.setting_notify_alarm_period_every_day));
    	else
    		if(isWorkingDay)
        		tvData.setText(getResources().getString(R.string.setting_notify_alarm_period_working_day));
        	else
        		tvData.setText(paramString);

         ViewItem popuItem51 = new ViewItem(popuItem5);
         functionPeriod.addViewItem(popuItem51);
         
        // Commit runs after all rows are added, so each table draws its full set of rows at once.
        functionSwitch.commit();
        functionParam.commit();
        functionPeriod.commit();
	}
	
    /**
     * Handles clicks on the switch row. Clicks are only logged, because the switch itself stores
     * its state.
     */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			Log.d("FunctionSetting", "item clicked: " + index);
			
		}
	}

	private class FunctionParamClickListener implements UITableView.ClickListener {
   		@Override
   		public void onClick(int index) {
   			Log.d("FunctionSetting", "item clicked: " + index); 
   			if(index == 0){
   				// The wheel holds 241 entries, "5" to "245" minutes, so index i always stands for
   				// i+5 minutes.
   				String [] idleTimeAlarmItems = new String[241];
   				for(int i=0;i<241;i++)
   					idleTimeAlarmItems[i] = String.valueOf(5+i);
   				WheelView wv;
   				WheelView.OnWheelViewListener onWheelViewListener;
   				View idleTimeAlarmView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_view, null);
   				wv = ((WheelView) idleTimeAlarmView.findViewById(R.id.wheel_view_wv));
   				wv.setItems(Arrays.asList(idleTimeAlarmItems));
   				// Converts minutes to a wheel index by subtracting 5. Example: the default 30
   				// selects index 25. A stored value below 5 would give a negative index.
   				wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Minutes", "30"))-5);
   				onWheelViewListener = new WheelView.OnWheelViewListener(){
   					public void onSelected(int selectedIndex, String item){
   					}
   				};
   				wv.setOnWheelViewListener(onWheelViewListener);   				
   				new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
   				.setView(idleTimeAlarmView)
   				.setTitle(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.setting_notify_idle_time))
   				.setPositiveButton(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog, int which){
   						// Reverses the offset used when opening. Example: index 25 becomes 30,
   						// which is stored as "30".
   						int idleTimeMinutes = wv.getSeletedIndex();						
   						idleTimeMinutes+=5;
   						String sTemp = String.valueOf(idleTimeMinutes);
   						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Minutes", sTemp);
   						// Rebuilds the list so the row shows the new minutes. Cancel writes
   						// nothing and leaves the list as it was.
   						createList();						
   					}
   				})
   				.setNegativeButton(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.action_cancel),null)
   				.show();
    		}else if(index == 1){ // begin hour:min
   				// Opens the begin-time editor, shown in a dialog with a TimePicker.
   				View timeAlarmView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_time_view, null);
   				final TimePicker timePicker = (TimePicker) timeAlarmView.findViewById(R.id.timePicker);
   				// Keeps the picker's inner fields from taking focus, so the time is changed
   				// through the picker controls rather than typed.
   				timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,int minute) {
					}
				});
		        // Seeds the picker with the stored begin time, or 9:00 when none is stored. The
		        // display mode follows the device's 12/24-hour setting.
		        timePicker.setCurrentHour(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_Hour", "9")));
		        timePicker.setCurrentMinute(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Begin_min", "0")));
		        timePicker.setIs24HourView(DateFormat.is24HourFormat(DupSettingAlarmIdleInfoActivity.this));
		        
		        new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
   				.setView(timeAlarmView)
   				.setTitle(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.setting_notify_idle_begin))
   				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog, int which){
   						timePicker.setIs24HourView(true);
   						// The hour is read while the picker is in 24-hour view. The view is then
   						// switched to 12-hour before the minute is read.
   						int hour = timePicker.getCurrentHour();
						timePicker.setIs24HourView(false);
						int minutes = timePicker.getCurrentMinute();
						String sTemp = String.valueOf(hour);
   						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_Hour", sTemp);
   						sTemp = String.valueOf(minutes);
   						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_Begin_min", sTemp);
   						// The hour and minute are stored as plain decimal strings, then the list
   						// is rebuilt to show the new begin time.
   						createList();						
   					}
   				})
   				.setNegativeButton(R.string.action_cancel,null)
   				.show();
    		}else if(index == 2){ // end hour:min
   				// Opens the end-time editor. It mirrors the begin-time editor but uses the End
   				// keys and a default of 18:00.
   				View timeAlarmView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_time_view, null);
   				final TimePicker timePicker = (TimePicker) timeAlarmView.findViewById(R.id.timePicker);
   				timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,int minute) {
					}
				});
		        timePicker.setCurrentHour(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_End_Hour", "18")));
		        timePicker.setCurrentMinute(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_END_min", "0")));
		        timePicker.setIs24HourView(DateFormat.is24HourFormat(DupSettingAlarmIdleInfoActivity.this));
		        
		        new AlertDialog.Builder(DupSettingAlarmIdleInfoActivity.this)
   				.setView(timeAlarmView)
   				.setTitle(DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.setting_notify_idle_end))
   				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog, int which){
   						timePicker.setIs24HourView(true);
   						int hour = timePicker.getCurrentHour();
						timePicker.setIs24HourView(false);
						int minutes = timePicker.getCurrentMinute();
						String sTemp = String.valueOf(hour);
   						// Note the key names differ in letter case: "Enable_Alarm_Idle_End_Hour"
   						// and "Enable_Alarm_Idle_END_min". Every reader in this class uses the
   						// same spelling.
   						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_End_Hour", sTemp);
   						sTemp = String.valueOf(minutes);
   						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Enable_Alarm_Idle_END_min", sTemp);
   						createList();						
   					}
   				})
   				.setNegativeButton(R.string.action_cancel,null)
   				.show();
    		}
   		}
   	}

	private class FunctionPeriodClickListener implements UITableView.ClickListener {
   		@Override
   		public void onClick(int index) {
   			// The period section has a single row, so only index 0 starts the editor.
   			if(index == 0){
   				Intent intent  = new Intent();
   				intent.setClass(DupSettingAlarmIdleInfoActivity.this, DupSettingAlarmClockPeriodInfoActivity.class);
   				Bundle mBundle = new Bundle();
   				int[] titles={R.string.setting_notify_alarm_period_1,
   		        		R.string.setting_notify_alarm_period_2,
   		        		R.string.setting_notify_alarm_period_3,
   		        		R.string.setting_notify_alarm_period_4,
   		        		R.string.setting_notify_alarm_period_5,
   		        		R.string.setting_notify_alarm_period_6,
   		        		R.string.setting_notify_alarm_period_7};
   				String[] keys = {"Enable_Alarm_Idle_Period_1","Enable_Alarm_Idle_Period_2","Enable_Alarm_Idle_Period_3","Enable_Alarm_Idle_Period_4","Enable_Alarm_Idle_Period_5","Enable_Alarm_Idle_Period_6","Enable_Alarm_Idle_Period_7"};
   				String[] defaultPeriod = {"true","true","true","true","true","false","false"};
   				// Rewrites defaultPeriod so each entry is exactly "true" or "false", matching how
   				// this class reads the flags. For example, a stored "TRUE" is passed on as "true".
   				for(int i = 0; i < 7; i++){
 					if(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, keys[i], defaultPeriod[i]))){
 						defaultPeriod[i]="true";
 					}else{
 						defaultPeriod[i]="false";
 					}
 				}
   				// The editor receives a caption, the seven title ids, the store keys and their
   				// current values. The keys and values arrays line up by position.
   				mBundle.putString("caption", DupSettingAlarmIdleInfoActivity.this.getResources().getString(R.string.setting_notify_idle_period));
   				mBundle.putIntArray("titles", titles);
   				mBundle.putStringArray("keys", keys);
   				mBundle.putStringArray("keysValues", defaultPeriod);
   				intent.putExtras(mBundle);
   				// Request code 7 is the one onActivityResult tests to rebuild the list.
   				startActivityForResult(intent,7);
    		}
   		}
   	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the editor finishes without a result Intent, the list is not rebuilt. The period row
		// then keeps its old text until the next rebuild.
		if(data == null) return;
		switch(requestCode){
			// Rebuilds every section, so the period summary reflects whatever the period editor
			// stored.
			case 7:
				createList();
				break;
		}
	}
}
