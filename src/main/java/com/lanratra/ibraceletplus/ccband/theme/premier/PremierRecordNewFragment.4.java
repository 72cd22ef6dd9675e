package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.util.Log;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistory;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.widget.newChartEntity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Fragment holding the month record chart; the fields keep the month totals and per-day averages
 * computed by the last refresh.
 */
public class PremierRecordNewFragment extends Fragment{
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Placeholder text shown as the latest value for chart types 9 and 11 while it holds its
	 * initial value.
	 */
	private String heartRate = "--";
	private String bloodpressure = "-/-";
	private int Chart_Step_month;
	private int Chart_Dis_month;
	private int Chart_Cal_month;
	
	private int Chart_Total_month;
	private int Chart_Deep_month;
	
	private int Steps_month_averageData;
	private int Dis_month_averageData;
	private int Cal_month_averageData;
	private int Total_month_averageData;
	private int Deep_month_averageData;
	private int chartHeight;
	private String uid = "";
	private String macid = "";
	private PremierMainActivity mainActivity;
	/**
	 * Start and end of the range used by the sport, sleep and health queries; both must be set
	 * before a refresh.
	 */
	private String startPastTime;
	private String endTime;

	/*
	 * Fills the month chart: day labels, sport, sleep and health series,
	 * then the goal and summary values for the entity's chart type.
	 */
	private void refreshChartDataMonth(int chartActivityType,
			newChartEntity entity, List<String> hList,
			List<String> chartDatalist,
			HashMap<String, SportHistoryItem> hmSportData,
			HashMap<String, SleepHistoryItem> hmSleepData,
			HashMap<String, HealthHistoryItem> hmHealthData) {
		entity.scale = 7;
		entity.scale2 = 1;
		entity.row_height = chartHeight;
		entity.row_weight = 13;
		entity.padding_weight = 8;

		// Each label is "day,day,flag"; the flag is 1 only at offsets 1, 8, 16 and 23 and for days
		// filled from getDayTimeActualMax. Integer.parseInt throws if getDayTime returns null or a
		// non-number here.
		hList.add(Integer.parseInt(getDayTime(0)) + "," + Integer.parseInt(getDayTime(0)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(1)) + "," + Integer.parseInt(getDayTime(1)) + "," + "" + 1);
		hList.add(Integer.parseInt(getDayTime(2)) + "," + Integer.parseInt(getDayTime(2)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(3)) + "," + Integer.parseInt(getDayTime(3)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(4)) + "," + Integer.parseInt(getDayTime(4)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(5)) + "," + Integer.parseInt(getDayTime(5)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(6)) + "," + Integer.parseInt(getDayTime(6)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(7)) + "," + Integer.parseInt(getDayTime(7)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(8)) + "," + Integer.parseInt(getDayTime(8)) + "," + "" + 1);
		hList.add(Integer.parseInt(getDayTime(9)) + "," + Integer.parseInt(getDayTime(9)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(10)) + "," + Integer.parseInt(getDayTime(10)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(11)) + "," + Integer.parseInt(getDayTime(11)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(12)) + "," + Integer.parseInt(getDayTime(12)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(13)) + "," + Integer.parseInt(getDayTime(13)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(14)) + "," + Integer.parseInt(getDayTime(14)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(15)) + "," + Integer.parseInt(getDayTime(15)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(16)) + "," + Integer.parseInt(getDayTime(16)) + "," + "" + 1);
		hList.add(Integer.parseInt(getDayTime(17)) + "," + Integer.parseInt(getDayTime(17)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(18)) + "," + Integer.parseInt(getDayTime(18)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(19)) + "," + Integer.parseInt(getDayTime(19)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(20)) + "," + Integer.parseInt(getDayTime(20)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(21)) + "," + Integer.parseInt(getDayTime(21)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(22)) + "," + Integer.parseInt(getDayTime(22)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(23)) + "," + Integer.parseInt(getDayTime(23)) + "," + "" + 1);
		hList.add(Integer.parseInt(getDayTime(24)) + "," + Integer.parseInt(getDayTime(24)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(25)) + "," + Integer.parseInt(getDayTime(25)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(26)) + "," + Integer.parseInt(getDayTime(26)) + "," + "" + 0);
		hList.add(Integer.parseInt(getDayTime(27)) + "," + Integer.parseInt(getDayTime(27)) + "," + "" + 0);

		// Offsets 28 to 31 may have no day (getDayTime returns null), so the fallback label comes
		// from getDayTimeActualMax and is flagged 1.
		for (int i = 28; i <= 31; i++) {
			if (getDayTime(i) != null) {
				hList.add(Integer.parseInt(getDayTime(i)) + ","+ Integer.parseInt(getDayTime(i)) + "," + "" + 0);
			} else {
				hList.add(Integer.parseInt(getDayTimeActualMax(i)) + ","+ Integer.parseInt(getDayTimeActualMax(i)) + "," + "" + 1);
			}
		}
		// The closing label is the day at offset 0 plus one.
		hList.add(Integer.parseInt(getDayTime(0)) + 1 + "," + (Integer.parseInt(getDayTime(0)) + 1) + "," + "" + 0);
		entity.hList = hList;
		SportHistory mSportHistory = IBraceletplusSQLiteHelper.getSportHistory(
				iBraceletplusHelper, "sport_history_statistic_day", uid,
				macid, 1,startPastTime,endTime);
		
		Log.i("mytest", "month startPastTime :" + startPastTime + " , endTime ；" + endTime);
		
		HashMap<String, SportHistoryItem> mHashMap = mSportHistory.getAlHistoryItem();
		Iterator<Entry<String, SportHistoryItem>> iter = mHashMap.entrySet().iterator();
		// Goals are stored as strings; Integer.valueOf throws on a non-numeric value. The defaults
		// apply only when nothing is stored.
		int goal_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
		int goal_distance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance",
				String.valueOf(6000)));
		int goal_calorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));
		
		int i = 0;
		
		// Maxima start at 1, not 0, so the rate divisions below can never divide by zero, even
		// with no data or all-zero days.
		int maxSteps = 1;
		int maxDistance = 1;
		int maxCalorie = 1;
		
		for (; iter.hasNext(); i++)      
		{	
			Entry<String, SportHistoryItem> entry = iter.next(); 
			int steps = entry.getValue().getStep();
			if( steps >  maxSteps) maxSteps = steps;
			int distance = BleFragmentActivity.calcDistance(steps);
			int calorie = BleFragmentActivity.calcCalorie(steps);
			if( distance > maxDistance) maxDistance = distance;
			if( calorie > maxCalorie) maxCalorie = calorie;
		} 
		// The first pass used up the iterator, so a fresh one is needed for the second pass.
		iter = mHashMap.entrySet().iterator();
		
		// Indexed by day of month (1 to 31); slots with no record stay 0. The size of 33 leaves
		// room above day 31.
		int lastSteps[] = new int[33];
		int lastDistance[] = new int[33];
		int lastCalories[] = new int[33];
		
		int lastGoalRateSteps[] = new int[33];
		int lastGoalRateDistance[] = new int[33];
		int lastGoalRateCalories[] = new int[33];
		
		int lastRateSteps[] = new int[33];
		int lastRateDistance[] = new int[33];
		int lastRateCalories[] = new int[33];
		
		Chart_Step_month = 0;

		int countdata = 0;
		for (; iter.hasNext(); i++)      
		{	
		    Entry<String, SportHistoryItem> entry = iter.next();      
		    String time = entry.getKey();      
		    int step = entry.getValue().getStep();
		    int distance = mainActivity.calcDistance(step);
		    int calorie = mainActivity.calcCalorie(step);
		    Chart_Step_month += step;
		    String timeL[] = time.split("-");
		    String timeChinse = time.substring(5, time.length());
		    // Keys must be "yyyy-MM-dd": the third dash field is the day and becomes the array
		    // index. If the range spans two months, the same day number from each month lands in
		    // one slot, and which one wins depends on HashMap order.
		    int dayHour = Integer.valueOf(timeL[2]);

		    if(timeChinse.equals(getMonthDayTime(0))) {
		    }else if (timeChinse.equals(getMonthDayTime(1))) {
		    }else if (timeChinse.equals(getMonthDayTime(2))) {
		    }else if (timeChinse.equals(getMonthDayTime(3))) {
		    }else if (timeChinse.equals(getMonthDayTime(4))) {
		    }else if (timeChinse.equals(getMonthDayTime(5))) {
		    }else if (timeChinse.equals(getMonthDayTime(6))) {
		    }else if (timeChinse.equals(getMonthDayTime(7))) {
		    }else if (timeChinse.equals(getMonthDayTime(8))) {
		    }else if (timeChinse.equals(getMonthDayTime(9))) {
		    }else if (timeChinse.equals(getMonthDayTime(10))) {
		    }else if (timeChinse.equals(getMonthDayTime(11))) {
		    }else if (timeChinse.equals(getMonthDayTime(12))) {
		    }else if (timeChinse.equals(getMonthDayTime(13))) {
		    }else if (timeChinse.equals(getMonthDayTime(14))) {
		    }else if (timeChinse.equals(getMonthDayTime(15))) {
		    }else if (timeChinse.equals(getMonthDayTime(16))) {
		    }else if (timeChinse.equals(getMonthDayTime(17))) {
		    }else if (timeChinse.equals(getMonthDayTime(18))) {
		    }else if (timeChinse.equals(getMonthDayTime(19))) {
		    }else if (timeChinse.equals(getMonthDayTime(20))) {
		    }else if (timeChinse.equals(getMonthDayTime(21))) {
		    }else if (timeChinse.equals(getMonthDayTime(22))) {
		    }else if (timeChinse.equals(getMonthDayTime(23))) {
		    }else if (timeChinse.equals(getMonthDayTime(24))) {
		    }else if (timeChinse.equals(getMonthDayTime(25))) {
		    }else if (timeChinse.equals(getMonthDayTime(26))) {
		    }else if (timeChinse.equals(getMonthDayTime(27))) {
		    }else if (timeChinse.equals(getMonthDayTime(28))) {
		    }else if (timeChinse.equals(getMonthDayTime(29))) {
		    }else if (timeChinse.equals(getMonthDayTime(30))) {
		    }
		    lastSteps[dayHour] = step;
		    lastDistance[dayHour] = distance;
		    lastCalories[dayHour] = calorie;
		    
		    // Integer percentages that truncate: 7500 steps against a 10000 goal gives 75. A zero
		    // step or calorie goal throws ArithmeticException here.
		    lastGoalRateSteps[dayHour] = (step * 100) / goal_step;
		    int xx = 0;
		    // A zero distance goal is caught, leaving the distance goal rate at 0.
		    try {
		    	xx = (distance * 100) / goal_distance;
			} catch (Exception e) {
			}
		    lastGoalRateDistance[dayHour] = xx;
		    lastGoalRateCalories[dayHour] = (calorie * 100) / goal_calorie;
		    
		    // Rate against the month's best day: 4500 steps with maxSteps 9000 gives 50.
		    lastRateSteps[dayHour] = (step * 100) / maxSteps;
		    lastRateDistance[dayHour] = (distance * 100) / maxDistance;
		    lastRateCalories[dayHour] = (calorie * 100) / maxCalorie;
		    
		    // Only days with steps count toward the averages, so empty days do not pull them down.
		    if (step != 0) {
		    	countdata++;
			} 
		}

		// Month distance and calories come from the month's total steps, not from summing the
		// per-day values.
		Chart_Dis_month = mainActivity.calcDistance(Chart_Step_month);
		Chart_Cal_month = mainActivity.calcCalorie(Chart_Step_month);
		if(countdata == 0){
		Steps_month_averageData = 0;
		Cal_month_averageData = 0;
		Dis_month_averageData = 0;
		}else{
		// Example: 30000 steps over 3 active days gives an average of 10000.
		Steps_month_averageData = (Chart_Step_month / countdata);
		Cal_month_averageData = (Chart_Cal_month / countdata);
		Dis_month_averageData = (Chart_Dis_month / countdata);
		}

		// Key "n,true" marks every fifth label (5, 10, ... 30). For example, j = 4 gives "5,true"
		// and j = 5 gives "6,false".
		for (int j = 0; j < 33; j++) {
			String date = "";
			date = ((j + 1) % 5 == 0) ? (j + 1) + ",true" : (j + 1) + ",false";
			chartDatalist.add(date);
			int step = 0;
			int distance = 0;
			int calorie = 0;
			
			int goalStep = 0;
			int goalDistance = 0;
			int goalCalorie = 0;
			
			int rateStep = 0;
			int rateDistance = 0;
			int rateCalorie = 0;
			
			// Array slots default to 0, so these checks only turn negative values into 0.
			if(lastSteps[j] >= 0) step = lastSteps[j];
			if(lastDistance[j] >= 0) distance = lastDistance[j];
			if(lastCalories[j] >= 0) calorie = lastCalories[j];
			
			if(lastGoalRateSteps[j] >= 0) goalStep = lastGoalRateSteps[j];
			if(lastGoalRateDistance[j] >= 0) goalDistance = lastGoalRateDistance[j];
			if(lastGoalRateCalories[j] >= 0) goalCalorie = lastGoalRateCalories[j];
			
			if(lastRateSteps[j] >= 0) rateStep = lastRateSteps[j];
			if(lastRateDistance[j] >= 0) rateDistance = lastRateDistance[j];
			if(lastRateCalories[j] >= 0) rateCalorie = lastRateCalories[j];
			
			SportHistoryItem chartDataItem = new SportHistoryItem(step,
					distance, calorie, "");
			chartDataItem.setStepGoalRate(goalStep);
			chartDataItem.setDistanceGoalRate(goalDistance);
			chartDataItem.setCalorieGoalRate(goalCalorie);
			chartDataItem.setStepRate(rateStep);
			chartDataItem.setDistanceRate(rateDistance);
			chartDataItem.setCalorieRate(rateCalorie);
			
			
			hmSportData.put(date, chartDataItem);
		}
		
		Calendar calendar = Calendar.getInstance();		
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        Date today = calendar.getTime();
        
        String StartSleepTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today);
		HashMap<String, SleepHistoryItem> mSleepHashMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", uid,
				macid, 1,startPastTime,endTime).getAlHistoryItem();
		Iterator<Entry<String, SleepHistoryItem>> iter2 = mSleepHashMap.entrySet().iterator();

		// goal_sleep * 60 * 60 below puts the goal in the same units as the stage values, on the
		// basis that the goal is in hours.
		int goal_sleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(8)));
		
		// Starting at 1 keeps the rate divisors positive, so the else branches always run.
		int maxAwake = 1;
		int maxExtremelyLight = 1;
		int maxLight = 1;
		int maxDeep = 1;
		
		for (Entry<String, SleepHistoryItem> entry : mSleepHashMap.entrySet()) {
			 SleepHistoryItem sleepHistoryItem = entry.getValue();
			 if( sleepHistoryItem.getmAwake() > maxAwake) maxAwake = sleepHistoryItem.getmAwake();
			 if( sleepHistoryItem.getmExtremelyLight() > maxExtremelyLight) maxExtremelyLight = sleepHistoryItem.getmExtremelyLight();
			 if( sleepHistoryItem.getmLight() > maxLight) maxLight = sleepHistoryItem.getmLight();
			 if( sleepHistoryItem.getmDeep() > maxDeep) maxDeep = sleepHistoryItem.getmDeep();
			}
		
		Chart_Total_month = 0;
		Chart_Deep_month = 0;
		
		int days = 0;
		
		SleepHistoryItem[] lastSleepItems = new SleepHistoryItem[33];
		for (Entry<String, SleepHistoryItem> entry : mSleepHashMap.entrySet()) {
			String strItem = entry.getKey();
			SleepHistoryItem sleepHistoryItem = entry.getValue();
			// The month total includes awake and extremely light time, not just sleep.
			Chart_Total_month += (sleepHistoryItem.getmDeep() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmAwake() + sleepHistoryItem.getmExtremelyLight());  
			Chart_Deep_month += sleepHistoryItem.getmDeep();
			
			String time = strItem;
		    String timeL[] = time.split("-");
		    String timeChinse = time.substring(5, time.length());
		    int dayHour = Integer.valueOf(timeL[2]);
			
			if(timeChinse.equals(getMonthDayTime(0))) {
		    }else if (timeChinse.equals(getMonthDayTime(1))) {
		    }else if (timeChinse.equals(getMonthDayTime(2))) {
		    }else if (timeChinse.equals(getMonthDayTime(3))) {
		    }else if (timeChinse.equals(getMonthDayTime(4))) {
		    }else if (timeChinse.equals(getMonthDayTime(5))) {
		    }else if (timeChinse.equals(getMonthDayTime(6))) {
		    }else if (timeChinse.equals(getMonthDayTime(7))) {
		    }else if (timeChinse.equals(getMonthDayTime(8))) {
		    }else if (timeChinse.equals(getMonthDayTime(9))) {
		    }else if (timeChinse.equals(getMonthDayTime(10))) {
		    }else if (timeChinse.equals(getMonthDayTime(11))) {
		    }else if (timeChinse.equals(getMonthDayTime(12))) {
		    }else if (timeChinse.equals(getMonthDayTime(13))) {
		    }else if (timeChinse.equals(getMonthDayTime(14))) {
		    }else if (timeChinse.equals(getMonthDayTime(15))) {
		    }else if (timeChinse.equals(getMonthDayTime(16))) {
		    }else if (timeChinse.equals(getMonthDayTime(17))) {
		    }else if (timeChinse.equals(getMonthDayTime(18))) {
		    }else if (timeChinse.equals(getMonthDayTime(19))) {
		    }else if (timeChinse.equals(getMonthDayTime(20))) {
		    }else if (timeChinse.equals(getMonthDayTime(21))) {
		    }else if (timeChinse.equals(getMonthDayTime(22))) {
		    }else if (timeChinse.equals(getMonthDayTime(23))) {
		    }else if (timeChinse.equals(getMonthDayTime(24))) {
		    }else if (timeChinse.equals(getMonthDayTime(25))) {
		    }else if (timeChinse.equals(getMonthDayTime(26))) {
		    }else if (timeChinse.equals(getMonthDayTime(27))) {
		    }else if (timeChinse.equals(getMonthDayTime(28))) {
		    }else if (timeChinse.equals(getMonthDayTime(29))) {
		    }else if (timeChinse.equals(getMonthDayTime(30))) {
		    }
			// The goal and relative rates are written into the items taken from the query result;
			// those same objects go into hmSleepData. Example: 14400 deep with an 8 hour goal
			// gives 14400 * 100 / 28800 = 50. A zero goal_sleep throws ArithmeticException.
			sleepHistoryItem.setmAwakeGoalRate((sleepHistoryItem.getmAwake() * 100) / (goal_sleep * 60 * 60));
			sleepHistoryItem.setmExtremelyLightGoalRate((sleepHistoryItem.getmExtremelyLight() * 100) / (goal_sleep * 60 * 60));
			sleepHistoryItem.setmLightGoalRate((sleepHistoryItem.getmLight() * 100) / (goal_sleep * 60 * 60));
			sleepHistoryItem.setmDeepGoalRate((sleepHistoryItem.getmDeep() * 100) / (goal_sleep * 60 * 60));
			if( maxAwake <= 0 ) sleepHistoryItem.setmAwakeRate( 0 );
			else sleepHistoryItem.setmAwakeRate( (sleepHistoryItem.getmAwake() * 100) / (maxAwake) );
			if( maxExtremelyLight <= 0 ) sleepHistoryItem.setmExtremelyLightRate( 0 );
			else sleepHistoryItem.setmExtremelyLightRate( (sleepHistoryItem.getmExtremelyLight() * 100) / (maxExtremelyLight) );
			if( maxLight <= 0 ) sleepHistoryItem.setmLightRate( 0 );
			else sleepHistoryItem.setmLightRate( (sleepHistoryItem.getmLight() * 100) / (maxLight) );
			if( maxDeep <= 0 ) sleepHistoryItem.setmDeepRate( 0 );
			else sleepHistoryItem.setmDeepRate( (sleepHistoryItem.getmDeep() * 100) / (maxDeep) );
			// Same day-of-month indexing as the sport data; a later entry for the same day number
			// replaces an earlier one.
			lastSleepItems[dayHour] = sleepHistoryItem;
			days++;
		}
		// Totals are divided by 60 before averaging, so 28800 becomes 480.
		Chart_Total_month = Chart_Total_month /60 ;
		Chart_Deep_month = Chart_Deep_month /60 ;
		// Averages count only days that have a sleep record.
		if(days == 0){
		Total_month_averageData= 0;
		Deep_month_averageData= 0;
		}else{
		Total_month_averageData = (Chart_Total_month / days);
		Deep_month_averageData = (Chart_Deep_month / days);	
		}
		
		for (int i2 = 0; i2 < 33; i2++) {
			String date = "";

			date = ((i2 + 1) % 5 == 0) ? (i2 + 1) + ",true" : (i2 + 1) + ",false";
			// Days without a sleep record put null into hmSleepData.
			hmSleepData.put(date, lastSleepItems[i2]);
		}

		// Health maps are filled only when the parameter is 9 or 11. The summary switch below
		// reads entity.chartActivityType, so both need to agree.
		if (chartActivityType == 9) {
			ArrayList<HealthHistoryItem> mAlHTArrayList = new ArrayList<HealthHistoryItem>();
			mAlHTArrayList.clear();
			HealthHistoryItem[] lastHealthItems = new HealthHistoryItem[33];
			SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
	        // This query ends at tomorrow's date rather than endTime.
	        cal.add(Calendar.DAY_OF_YEAR, 1);
	        Date tomorrow = cal.getTime();
	        String tomorrowTime = simple.format(tomorrow);
	        
	        mAlHTArrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(
					uid, macid, 1,
					startPastTime, tomorrowTime, "%Y-%m-%d");
			for (int i2 = 0; i2 < mAlHTArrayList.size(); i2++) {
				
				HealthHistoryItem mHis =mAlHTArrayList.get(i2);
				String time = mHis.getTime().substring(5, mHis.getTime().length());
				if(time.equals(getMonthDayTime(0))) {
			    }else if (time.equals(getMonthDayTime(1))) {
			    }else if (time.equals(getMonthDayTime(2))) {
			    }else if (time.equals(getMonthDayTime(3))) {
			    }else if (time.equals(getMonthDayTime(4))) {
			    }else if (time.equals(getMonthDayTime(5))) {
			    }else if (time.equals(getMonthDayTime(6))) {
			    }else if (time.equals(getMonthDayTime(7))) {
			    }else if (time.equals(getMonthDayTime(8))) {
			    }else if (time.equals(getMonthDayTime(9))) {
			    }else if (time.equals(getMonthDayTime(10))) {
			    }else if (time.equals(getMonthDayTime(11))) {
			    }else if (time.equals(getMonthDayTime(12))) {
			    }else if (time.equals(getMonthDayTime(13))) {
			    }else if (time.equals(getMonthDayTime(14))) {
			    }else if (time.equals(getMonthDayTime(15))) {
			    }else if (time.equals(getMonthDayTime(16))) {
			    }else if (time.equals(getMonthDayTime(17))) {
			    }else if (time.equals(getMonthDayTime(18))) {
			    }else if (time.equals(getMonthDayTime(19))) {
			    }else if (time.equals(getMonthDayTime(20))) {
			    }else if (time.equals(getMonthDayTime(21))) {
			    }else if (time.equals(getMonthDayTime(22))) {
			    }else if (time.equals(getMonthDayTime(23))) {
			    }else if (time.equals(getMonthDayTime(24))) {
			    }else if (time.equals(getMonthDayTime(25))) {
			    }else if (time.equals(getMonthDayTime(26))) {
			    }else if (time.equals(getMonthDayTime(27))) {
			    }else if (time.equals(getMonthDayTime(28))) {
			    }else if (time.equals(getMonthDayTime(29))) {
			    }else if (time.equals(getMonthDayTime(30))) {
			    }
				// Indexed by the day field of the record time; a later record for the same day
				// number replaces an earlier one, in list order.
				lastHealthItems[Integer.valueOf(mHis.getTime().split("-")[2])] = mHis;
			}
			// Days without a health record map to null.
			for (int i2 = 0; i2 < 33; i2++) {
				String date = "";
				date = ((i2 + 1) % 5 == 0) ? (i2 + 1) + ",true" : (i2 + 1) + ",false";
				hmHealthData.put(date, lastHealthItems[i2]);
			}
		}

		if (chartActivityType == 11) {
			ArrayList<HealthHistoryItem> mAlHTArrayList = new ArrayList<HealthHistoryItem>();
			mAlHTArrayList.clear();
			HealthHistoryItem[] lastHealthItems = new HealthHistoryItem[33];
			SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.DAY_OF_YEAR, 1);
	        Date tomorrow = cal.getTime();
	        String tomorrowTime = simple.format(tomorrow);
	        
	        // Same as the type 9 block, except for the query argument 4.
	        mAlHTArrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(
					uid, macid, 4,
					startPastTime, tomorrowTime, "%Y-%m-%d");
			for (int i2 = 0; i2 < mAlHTArrayList.size(); i2++) {
				
				HealthHistoryItem mHis =mAlHTArrayList.get(i2);
				String time = mHis.getTime().substring(5, mHis.getTime().length());
				if(time.equals(getMonthDayTime(0))) {
			    }else if (time.equals(getMonthDayTime(1))) {
			    }else if (time.equals(getMonthDayTime(2))) {
			    }else if (time.equals(getMonthDayTime(3))) {
			    }else if (time.equals(getMonthDayTime(4))) {
			    }else if (time.equals(getMonthDayTime(5))) {
			    }else if (time.equals(getMonthDayTime(6))) {
			    }else if (time.equals(getMonthDayTime(7))) {
			    }else if (time.equals(getMonthDayTime(8))) {
			    }else if (time.equals(getMonthDayTime(9))) {
			    }else if (time.equals(getMonthDayTime(10))) {
			    }else if (time.equals(getMonthDayTime(11))) {
			    }else if (time.equals(getMonthDayTime(12))) {
			    }else if (time.equals(getMonthDayTime(13))) {
			    }else if (time.equals(getMonthDayTime(14))) {
			    }else if (time.equals(getMonthDayTime(15))) {
			    }else if (time.equals(getMonthDayTime(16))) {
			    }else if (time.equals(getMonthDayTime(17))) {
			    }else if (time.equals(getMonthDayTime(18))) {
			    }else if (time.equals(getMonthDayTime(19))) {
			    }else if (time.equals(getMonthDayTime(20))) {
			    }else if (time.equals(getMonthDayTime(21))) {
			    }else if (time.equals(getMonthDayTime(22))) {
			    }else if (time.equals(getMonthDayTime(23))) {
			    }else if (time.equals(getMonthDayTime(24))) {
			    }else if (time.equals(getMonthDayTime(25))) {
			    }else if (time.equals(getMonthDayTime(26))) {
			    }else if (time.equals(getMonthDayTime(27))) {
			    }else if (time.equals(getMonthDayTime(28))) {
			    }else if (time.equals(getMonthDayTime(29))) {
			    }else if (time.equals(getMonthDayTime(30))) {
			    }
				lastHealthItems[Integer.valueOf(mHis.getTime().split("-")[2])] = mHis;
			}
			for (int i2 = 0; i2 < 33; i2++) {
				String date = "";
				date = ((i2 + 1) % 5 == 0) ? (i2 + 1) + ",true" : (i2 + 1) + ",false";
				hmHealthData.put(date, lastHealthItems[i2]);
			}
		}

		// Sets the axis ceiling, the month value and the average for the selected chart.
		switch (entity.chartActivityType) {
		case 1:
		
			// Rounds the best day up to the next thousand, always strictly above: 8450 gives 9000,
			// and 9000 gives 10000. With no data it is 1000.
			entity.chartGoal = "" + (maxSteps / 1000 + 1) * 1000;
			
			entity.lastDataValue = Chart_Step_month + "";
			entity.averageData = Steps_month_averageData + "";// averageData
			
			break;
		case 2:
			
			// Calories for the rounded step ceiling, plus one.
			entity.chartGoal = "" + ( (int)(Math.ceil( BleFragmentActivity.calcCalorie((maxSteps / 1000 + 1) * 1000 )  ) ) + 1 );
			
			entity.lastDataValue = Chart_Cal_month + "";
			entity.averageData = Cal_month_averageData + "";// averageData
			break;
		case 3:
			// Distance for the rounded step ceiling, divided by 1000 and plus one: 6400 gives 7.
			entity.chartGoal = "" + ( (((int)(Math.ceil( BleFragmentActivity.calcDistance((maxSteps / 1000 + 1) * 1000)))) / 1000) + 1 );
			entity.lastDataValue = Chart_Dis_month + "";
			entity.averageData = Dis_month_averageData + "";// averageData
			break;
		case 4:
			// Total and deep sleep both use goal_sleep as the chart goal.
			entity.chartGoal = goal_sleep + "";
			entity.lastDataValue = Chart_Total_month + "";
			entity.averageData = Total_month_averageData + "";// averageData
			break;
			
		case 5: 
			entity.chartGoal = goal_sleep + "";
			entity.lastDataValue = Chart_Deep_month + "";
			entity.averageData = Deep_month_averageData + "";// averageData
			break;
			
		case 9:
			// Fixed ceiling shared by the heart-rate and blood-pressure charts; they show no
			// average.
			entity.chartGoal = "220";
			entity.lastDataValue = heartRate;
			entity.averageData = "";// averageData
			break;

		case 11:
			entity.chartGoal = "220";
			entity.lastDataValue = bloodpressure;
			entity.averageData = "";// averageData
			break;
		}
	}

}
