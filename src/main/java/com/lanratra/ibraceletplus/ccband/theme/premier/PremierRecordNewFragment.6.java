package com.lanratra.ibraceletplus.ccband.theme.premier;
import android.app.Fragment;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.widget.newChartEntity;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment state behind the record charts; the method below fills one chart entity for a single
 * day, read from curDate.
 */
public class PremierRecordNewFragment extends Fragment {

	private PremierMainActivity mainActivity;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private String curDate;
	private int chartHeight;

	private int Steps_day_averageData;
	private int Dis_day_averageData;
	private int Cal_day_averageData;

	private int Total_day_averageData;
	private int Deep_day_averageData;

	private int Chart_Step;
	private int Chart_Dis;
	private int Chart_Cal;
	private String heartRate = "--";
	private String bloodpressure = "-/-";
	private int Chart_Total_day;
	private int Chart_Deep_day;

	private String uid = "";
	private String macid = "";
	/**
	 * Appends axis labels to RowTTitleList and one entry per slot to the three maps. Nothing is
	 * cleared first, so each call needs fresh, empty lists and maps or entries pile up.
	 */
	private void refreshChartDataDay(int dateType,newChartEntity entity,List<String> RowTTitleList,List<String> ColumnTitleList, HashMap<String, SportHistoryItem> history, HashMap<String, SleepHistoryItem> deepHistory, HashMap<String, HealthHistoryItem> Healthhistory) {
		entity.scale=6;
		entity.scale2=1;
		entity.row_height=chartHeight;
		entity.row_weight=15;
		entity.padding_weight=8;
    	Calendar c_today = Calendar.getInstance();
		c_today.set(Calendar.HOUR_OF_DAY, 0);
		c_today.set(Calendar.MINUTE, 0);		  
    	
		// Each row title is "key,label,flag". Flag 1 marks 0, 12 and 24. The -1 and 25 rows pad
		// both ends, giving 27 rows to match the 27-slot arrays below. A measureUnite other than 0
		// or 1 leaves the list empty.
		if (entity.measureUnite == 0) {
			switch(entity.chartActivityType){//目前一律24小时记录表
			case 0:
			case 1:
			case 2:
			case 3:
			case 9:
			case 11:
				String amString = "";
				String pmString = "";
				RowTTitleList.add("-1,"+"-1"  + amString + ",0");
				RowTTitleList.add("0,"+"0"  + amString + ",1");
				RowTTitleList.add("1,"+"1"  + amString + ",0");
				RowTTitleList.add("2,"+"2"  + amString + ",0");
				RowTTitleList.add("3,"+"3"  + amString + ",0");
				RowTTitleList.add("4,"+"4"  + amString + ",0");
				RowTTitleList.add("5,"+"5"  + amString + ",0");
				RowTTitleList.add("6,"+"6"  + amString + ",0");
				RowTTitleList.add("7,"+"7"  + amString + ",0");
				RowTTitleList.add("8,"+"8"  + amString + ",0");
				RowTTitleList.add("9,"+"9"  + amString + ",0");
				RowTTitleList.add("10,"+"10"  + amString + ",0");
				RowTTitleList.add("11,"+"11"  + amString + ",0");
				RowTTitleList.add("12,"+"12"  + amString + ",1");
				RowTTitleList.add("13,"+"13"  + pmString + ",0");
				RowTTitleList.add("14,"+"14"  + pmString + ",0");
				RowTTitleList.add("15,"+"15"  + pmString + ",0");
				RowTTitleList.add("16,"+"16"  + pmString + ",0");
				RowTTitleList.add("17,"+"17"  + pmString + ",0");
				RowTTitleList.add("18,"+"18"  + pmString + ",0");
				RowTTitleList.add("19,"+"19"  + pmString + ",0");
				RowTTitleList.add("20,"+"20"  + pmString + ",0");
				RowTTitleList.add("21,"+"21"  + pmString + ",0");
				RowTTitleList.add("22,"+"22"  + pmString + ",0");
				RowTTitleList.add("23,"+"23"  + pmString + ",0");
				RowTTitleList.add("24,"+"24"  + amString + ",1");
				RowTTitleList.add("25,"+"25"  + pmString + ",0");
				
				
				break;
			// Sleep-style charts run noon to noon: 12..23, then 0..11, then 12 again.
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				 amString = "";
				 pmString = "";
				
				RowTTitleList.add("-1,"+"-1" + pmString + ",0");
				RowTTitleList.add("12,"+"12" + pmString + ",1");
				RowTTitleList.add("13,"+"13" + pmString + ",0");
				RowTTitleList.add("14,"+"14" + pmString + ",0");
				RowTTitleList.add("15,"+"15" + pmString + ",0");
				RowTTitleList.add("16,"+"16" + pmString + ",0");
				RowTTitleList.add("17,"+"17" + pmString + ",0");
				RowTTitleList.add("18,"+"18" + pmString + ",0");
				RowTTitleList.add("19,"+"19" + pmString + ",0");
				RowTTitleList.add("20,"+"20" + pmString + ",0");
				RowTTitleList.add("21,"+"21" + pmString + ",0");
				RowTTitleList.add("22,"+"22" + pmString + ",0");
				RowTTitleList.add("23,"+"23" + pmString + ",0");
				RowTTitleList.add("0,"+"0" + amString + ",1");
				RowTTitleList.add("1,"+"1" + amString + ",0");
				RowTTitleList.add("2,"+"2" + amString + ",0");
				RowTTitleList.add("3,"+"3" + amString + ",0");
				RowTTitleList.add("4,"+"4" + amString + ",0");
				RowTTitleList.add("5,"+"5" + amString + ",0");
				RowTTitleList.add("6,"+"6" + amString + ",0");
				RowTTitleList.add("7,"+"7" + amString + ",0");
				RowTTitleList.add("8,"+"8" + amString + ",0");
				RowTTitleList.add("9,"+"9" + amString + ",0");
				RowTTitleList.add("10,"+"10" + amString + ",0");
				RowTTitleList.add("11,"+"11" + amString + ",0");
				RowTTitleList.add("12,"+"12" + pmString + ",1");
				RowTTitleList.add("25,"+"25" + pmString + ",0");
						
				break;
			}
		}else if(entity.measureUnite==1){// 12-hour labels with am/pm suffix
			String amString = getResources().getString(R.string.time_duration_am);
			String pmString = getResources().getString(R.string.time_duration_pm);
			
			switch(entity.chartActivityType){//目前一律24小时记录表
			case 0:
			case 1:
			case 2:
			case 3:
			case 9:
			case 11:
				RowTTitleList.add("-1,"+"-1"  + amString + ",0");
				RowTTitleList.add("0,12"+  amString + ",1");
				RowTTitleList.add("1,"+"1"  + amString + ",0");
				RowTTitleList.add("2,"+"2"  + amString + ",0");
				RowTTitleList.add("3,"+"3"  + amString + ",0");
				RowTTitleList.add("4,"+"4"  + amString + ",0");
				RowTTitleList.add("5,"+"5"  + amString + ",0");
				RowTTitleList.add("6,"+"6"  + amString + ",0");
				RowTTitleList.add("7,"+"7"  + amString + ",0");
				RowTTitleList.add("8,"+"8"  + amString + ",0");
				RowTTitleList.add("9,"+"9"  + amString + ",0");
				RowTTitleList.add("10,"+"10"  + amString + ",0");
				RowTTitleList.add("11,"+"11"  + amString + ",0");
				RowTTitleList.add("12,"+"12"+ pmString + ",1");
				RowTTitleList.add("13,"+"1"+  pmString + ",0");
				RowTTitleList.add("14,"+"2"+  pmString + ",0");
				RowTTitleList.add("15,"+"3"+  pmString + ",0");
				RowTTitleList.add("16,"+"4"+  pmString + ",0");
				RowTTitleList.add("17,"+"5"+  pmString + ",0");
				RowTTitleList.add("18,"+"6"+  pmString + ",0");
				RowTTitleList.add("19,"+"7"+  pmString + ",0");
				RowTTitleList.add("20,"+"8"+  pmString + ",0");
				RowTTitleList.add("21,"+"9"+  pmString + ",0");
				RowTTitleList.add("22,"+"10"+ pmString + ",0");
				RowTTitleList.add("23,"+"11"+ pmString + ",0");
				RowTTitleList.add("24,"+"12"+ amString + ",1");
				RowTTitleList.add("25,"+"25"+ pmString + ",0");
				
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				RowTTitleList.add("-1,"+"-1" + pmString + ",0");
				RowTTitleList.add("12,"+"12"+ pmString + ",1");
				RowTTitleList.add("13,"+"1"+  pmString + ",0");
				RowTTitleList.add("14,"+"2"+  pmString + ",0");
				RowTTitleList.add("15,"+"3"+  pmString + ",0");
				RowTTitleList.add("16,"+"4"+  pmString + ",0");
				RowTTitleList.add("17,"+"5"+  pmString + ",0");
				RowTTitleList.add("18,"+"6"+  pmString + ",0");
				RowTTitleList.add("19,"+"7"+  pmString + ",0");
				RowTTitleList.add("20,"+"8"+  pmString + ",0");
				RowTTitleList.add("21,"+"9"+  pmString + ",0");
				RowTTitleList.add("22,"+"10"+ pmString + ",0");
				RowTTitleList.add("23,"+"11"+ pmString + ",0");
				RowTTitleList.add("0,"+"12"+  amString + ",1");
				RowTTitleList.add("1,"+"1"+  amString + ",0");
				RowTTitleList.add("2,"+"2"+  amString + ",0");
				RowTTitleList.add("3,"+"3"+  amString + ",0");
				RowTTitleList.add("4,"+"4"+  amString + ",0");
				RowTTitleList.add("5,"+"5"+  amString + ",0");
				RowTTitleList.add("6,"+"6"+  amString + ",0");
				RowTTitleList.add("7,"+"7"+  amString + ",0");
				RowTTitleList.add("8,"+"8"+  amString + ",0");
				RowTTitleList.add("9,"+"9"+  amString + ",0");
				RowTTitleList.add("10,"+"10"+ amString + ",0");
				RowTTitleList.add("11,"+"11"+ amString + ",0");
				RowTTitleList.add("12,"+"12"+ pmString + ",1");
				RowTTitleList.add("25,"+"25"+ pmString + ",0");
						
				break;
			}
		}
		
		// The entity holds the caller's list itself, so any later change to RowTTitleList shows up
		// in hList too.
		entity.hList = RowTTitleList;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition parsePosition = new ParsePosition(0);
		// curDate must be "yyyy-MM-dd". On a failed parse, parse with a ParsePosition returns null
		// instead of throwing, and getTime then fails.
		Date dateTmp0 = sdf.parse(curDate, parsePosition);
		// The query range is curDate up to the next calendar day's date string.
		Date dateTmp1 = new Date(dateTmp0.getTime() + 24 * 60 * 60 * 1000);
		String curDateTmp = curDate;
		String nexDateTmp = new SimpleDateFormat("yyyy-MM-dd")
				.format(dateTmp1);
		HashMap<String, SportHistoryItem> mHistoryItems = IBraceletplusSQLiteHelper
				.getSportHistory(iBraceletplusHelper,
						"sport_history_statistic_hour",
						uid, macid, 1, curDateTmp, nexDateTmp)
				.getAlHistoryItem();
		Set<Map.Entry<String, SportHistoryItem>> mHistoryItemsSet = mHistoryItems
				.entrySet();
		Iterator<Map.Entry<String, SportHistoryItem>> iterator = mHistoryItemsSet
				.iterator();
		
		// Goals are read as strings and fall back to 10000, 6000 and 300. A stored value that is
		// not an integer makes Integer.valueOf throw.
		int step_goal = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"goal_step",
						String.valueOf(10000)));
		int distance_goal = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"goal_distance",
						String.valueOf(6000)));
		int calorie_goal = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"goal_calorie",
						String.valueOf(300)));

	

		// Maxima start at 1 so the max-rate divisions below never divide by zero, even when the
		// day has no rows.
		int max_step = 1;
		int max_distance = 1;
		int max_calorie = 1;
		while (iterator.hasNext()) {
			Map.Entry<String, SportHistoryItem> entry = iterator.next();
			int tmpStep = entry.getValue().getStep();
			max_step = (tmpStep > max_step) ? tmpStep : max_step;
			int tmpDistance = BleFragmentActivity.calcDistance(tmpStep);
			int tmpCalorie = BleFragmentActivity.calcCalorie(tmpStep);

			if (tmpDistance > max_distance) {
				max_distance = tmpDistance;
			}

			if (tmpCalorie > max_calorie) {
				max_calorie = tmpCalorie;
			}

		}
		
	
		


		// 27 slots: hour h lands in slot h + 1, so slots 0, 25 and 26 stay zero.
		int[] step = new int[27];
		int[] distance = new int[27];
		int[] calorie = new int[27];
		int[] step_goal_rate = new int[27];
		int[] distance_goal_rate = new int[27];
		int[] calorie_goal_rate = new int[27];
		int[] step_max_rate = new int[27];
		int[] distance_max_rate = new int[27];
		int[] calorie_max_rate = new int[27];

		// Reset on every call, because Chart_Step is a field and is summed over all hours below.
		Chart_Step = 0;

		Set<Map.Entry<String, SportHistoryItem>> set = mHistoryItems.entrySet();
		iterator = set.iterator();
		
		
		while (iterator.hasNext()) {
			Map.Entry<String, SportHistoryItem> entry = iterator.next();
			String time = entry.getKey();
			int step_tmp = entry.getValue().getStep();
			int distance_tmp = PremierMainActivity.calcDistance(step_tmp);
			int calorie_tmp = PremierMainActivity.calcCalorie(step_tmp);
			Chart_Step += step_tmp;
			
		

			// Keys must look like "<date> <HH>". An hour outside 0..25 would index past the
			// arrays.
			time = time.split(" ")[1];
			int curTimeHour = Integer.valueOf(time);
			int index = 0;



			index = curTimeHour + 1;


			step[index] = step_tmp;
			distance[index] = distance_tmp;
			calorie[index] = calorie_tmp;

			// Percentages are truncated integers, e.g. 2500 steps against a goal of 10000 gives
			// 25.
			step_goal_rate[index] = step_tmp * 100 / step_goal;

			try {
				// Double division by zero returns INFINITY and Int division by
				// zero returns exception.
				distance_goal_rate[index] = distance_tmp * 100 / distance_goal;
			} catch (Exception e) {
				distance_goal_rate[index] = 0;
			}

			calorie_goal_rate[index] = calorie_tmp * 100 / calorie_goal;

			// The busiest hour gets 100, and the other hours are scaled against it.
			step_max_rate[index] = step_tmp * 100 / max_step;
			distance_max_rate[index] = distance_tmp * 100 / max_distance;
			calorie_max_rate[index] = calorie_tmp * 100 / max_calorie;

		}

		Chart_Dis = BleFragmentActivity.calcDistance(Chart_Step);
		Chart_Cal = BleFragmentActivity.calcCalorie(Chart_Step);

		for (int i = 0; i < step.length; i++) {

			String index;
			// Keys run 1..27, and every fifth is flagged true, e.g. i = 4 gives "5,true".
			if ((i + 1) % 5 == 0) {
				index = i+1 + "";
				index = index + ",true";

			} else {
				index = i+1 + "";
				index = index + ",false";
			}

			ColumnTitleList.add(index);

			// Negative values are clamped to 0 before they are stored.
			int step_tmp = step[i] >= 0 ? step[i] : 0;
			int distance_tmp = distance[i] >= 0 ? distance[i] : 0;
			int calorie_tmp = calorie[i] >= 0 ? calorie[i] : 0;

			int step_goal_rate_tmp = step_goal_rate[i] >= 0 ? step_goal_rate[i] : 0;
			int distance_goal_rate_tmp = distance_goal_rate[i] >= 0 ? distance_goal_rate[i] : 0;
			int calorie_goal_rate_tmp = calorie_goal_rate[i] >= 0 ? calorie_goal_rate[i] : 0;

			int step_max_rate_tmp = step_max_rate[i] >= 0 ? step_max_rate[i] : 0;
			int distance_max_rate_tmp = distance_max_rate[i] >= 0 ? distance_max_rate[i] : 0;
			int calorie_max_rate_tmp = calorie_max_rate[i] >= 0 ? calorie_max_rate[i] : 0;

			SportHistoryItem item = new SportHistoryItem(step_tmp, distance_tmp, calorie_tmp, "");

			item.setStepGoalRate(step_goal_rate_tmp);
			item.setDistanceGoalRate(distance_goal_rate_tmp);
			item.setCalorieGoalRate(calorie_goal_rate_tmp);

			item.setStepRate(step_max_rate_tmp);
			item.setDistanceRate(distance_max_rate_tmp);
			item.setCalorieRate(calorie_max_rate_tmp);

			history.put(index, item);
		}


		// This switches on dateType, not chartActivityType. Sleep data is fetched only for
		// dateTypes 4 to 8.
		switch (dateType) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ParsePosition parsePositions = new ParsePosition(0);

			// For day D the range is D-1 at 11:00:00 to D at 11:59:00. The minute is set to 0 on
			// the start, overriding the 59 just before it.
			c_today.setTime(sdf.parse(curDate, parsePositions));
			c_today.add(Calendar.DAY_OF_YEAR, -1);
			c_today.set(Calendar.HOUR_OF_DAY, 11);
			c_today.set(Calendar.MINUTE, 59);

			c_today.set(Calendar.MINUTE, 0);
			c_today.set(Calendar.SECOND, 0);
			c_today.set(Calendar.MILLISECOND, 0);
			String curDateTmp_hour = sdfs.format(c_today.getTime());
			c_today.add(Calendar.DAY_OF_YEAR, 1);
			c_today.set(Calendar.HOUR_OF_DAY, 11);
			c_today.set(Calendar.MINUTE, 59);

			String nextDateTmpr = sdfs.format(c_today.getTime());
			HashMap<String, SleepHistoryItem> mDeepHistoryItems = IBraceletplusSQLiteHelper
					.getSleepHistory(
							iBraceletplusHelper,
							"sleep_history_statistic_hour",
							uid, macid, 1, curDateTmp_hour, nextDateTmpr)
					.getAlHistoryItem();
			Set<Map.Entry<String, SleepHistoryItem>> mDeepHistoryItemsSet = mDeepHistoryItems.entrySet();
			Iterator<Map.Entry<String, SleepHistoryItem>> sleepIterator = mDeepHistoryItemsSet.iterator();
			Chart_Total_day = 0;
			Chart_Deep_day = 0;
			
			// 8 hours in seconds
			max_step = 8*60*60;
		
			sleepIterator = mDeepHistoryItems.entrySet().iterator();
			SleepHistoryItem[] mSlpHisItem_t = new SleepHistoryItem[27];
			while (sleepIterator.hasNext()) {
				Map.Entry<String, SleepHistoryItem> entry = sleepIterator.next();
				String time = entry.getKey();
				SleepHistoryItem sleep_t = entry.getValue();

				int total_time = sleep_t.getmDeep() + sleep_t.getmLight()
						+ sleep_t.getmAwake() + sleep_t.getmExtremelyLight();
				Chart_Total_day += total_time;
				Chart_Deep_day += sleep_t.getmDeep();

				time = time.split(" ")[1];
				int curTimeHour = Integer.valueOf(time);

				// Hours 13..23 go to slots 2..12 and hours 0..11 go to slots 13..24. Any other
				// hour, 12 included, goes to slot 1. Slots 0, 25 and 26 stay null, so deepHistory
				// can hold null values.
				if (curTimeHour == 23) {
					mSlpHisItem_t[12] = sleep_t;
				} else if (curTimeHour == 22) {
					mSlpHisItem_t[11] = sleep_t;
				} else if (curTimeHour == 21) {
					mSlpHisItem_t[10] = sleep_t;
				} else if (curTimeHour == 20) {
					mSlpHisItem_t[9] = sleep_t;
				} else if (curTimeHour == 19) {
					mSlpHisItem_t[8] = sleep_t;
				} else if (curTimeHour == 18) {
					mSlpHisItem_t[7] = sleep_t;
				} else if (curTimeHour == 17) {
					mSlpHisItem_t[6] = sleep_t;
				} else if (curTimeHour == 16) {
					mSlpHisItem_t[5] = sleep_t;
				} else if (curTimeHour == 15) {
					mSlpHisItem_t[4] = sleep_t;
				} else if (curTimeHour == 14) {
					mSlpHisItem_t[3] = sleep_t;
				} else if (curTimeHour == 13) {
					mSlpHisItem_t[2] = sleep_t;
				} else if (curTimeHour == 0) {
					mSlpHisItem_t[13] = sleep_t;
				} else if (curTimeHour == 1) {
					mSlpHisItem_t[14] = sleep_t;
				} else if (curTimeHour == 2) {
					mSlpHisItem_t[15] = sleep_t;
				} else if (curTimeHour == 3) {
					mSlpHisItem_t[16] = sleep_t;
				} else if (curTimeHour == 4) {
					mSlpHisItem_t[17] = sleep_t;
				} else if (curTimeHour == 5) {
					mSlpHisItem_t[18] = sleep_t;
				} else if (curTimeHour == 6) {
					mSlpHisItem_t[19] = sleep_t;
				} else if (curTimeHour == 7) {
					mSlpHisItem_t[20] = sleep_t;
				} else if (curTimeHour == 8) {
					mSlpHisItem_t[21] = sleep_t;
				} else if (curTimeHour == 9) {
					mSlpHisItem_t[22] = sleep_t;
				} else if (curTimeHour == 10) {
					mSlpHisItem_t[23] = sleep_t;
				} else if (curTimeHour == 11) {
					mSlpHisItem_t[24] = sleep_t;
				} else {
					mSlpHisItem_t[1] = sleep_t;
					
				}

			}
			
			// Integer division truncates, e.g. 3599 becomes 59.
			Chart_Deep_day=Chart_Deep_day/60;
			Chart_Total_day=Chart_Total_day/60;
			
			for (int i = 0; i < mSlpHisItem_t.length; i++) {

				// Same "n,true|false" key scheme as the sport map, so the two line up slot for
				// slot.
				String index = i % 5 == 0 ? ((i + 1) + "") : ((i + 1) + "");
				index = (i + 1) % 5 == 0 ? index + ",true" : index + ",false";

				deepHistory.put(index, mSlpHisItem_t[i]);

			}
			break;
		}
		
		// Heart rate
		if (dateType==9) {
		
			// Reset so a day with no readings shows "--" rather than the previous day's value.
			heartRate = "--";
			// 48 half-hour slots: the hour times two, plus one for any minute past zero. So 13:00
			// goes to 26, and both 13:05 and 13:30 go to 27.
			HealthHistoryItem[] hour_Data_array = new HealthHistoryItem[48];
			ArrayList<HealthHistoryItem> hour_Data = IBraceletplusSQLiteHelper
					.getHealthDataHistoryInfo(uid, macid, 1,
							curDate, nexDateTmp, "%Y-%m-%d %H:%M");
			for (int i = 0; i < hour_Data.size(); i++) {
				HealthHistoryItem item = hour_Data.get(i);
				String index_num[] = item.getTime().split(" ")[1].split(":");

				int index = Integer.valueOf(index_num[0]) * 2;
				if (Integer.valueOf(index_num[1]) > 0) {
					index++;
				}

				// A later reading in the same slot replaces the earlier one. heartRate ends as the
				// last item in list order.
				hour_Data_array[index] = item;
				heartRate = item.getAvgData() + "";
			}

			for (int i = 0; i < hour_Data_array.length; i++) {
				// These keys are "0,true" to "47,true". All are flagged true and start at 0,
				// unlike the sport keys.
				Healthhistory.put(i + "" + ",true", hour_Data_array[i]);
			}
			
		}
		if (dateType==11) {
		
			// Reset so a day with no readings shows "-/-".
			bloodpressure = "-/-";
			HealthHistoryItem[] hour_Data_array = new HealthHistoryItem[48];
			ArrayList<HealthHistoryItem> bp_Data = IBraceletplusSQLiteHelper
					.getHealthDataHistoryInfo(uid, macid,
							4, curDate, nexDateTmp,
							"%Y-%m-%d %H:%M");
			for (int i = 0; i < bp_Data.size(); i++) {
				HealthHistoryItem item = bp_Data.get(i);
				String index_num[] = item.getTime().split(" ")[1].split(":");

				int index = Integer.valueOf(index_num[0]) * 2;
				if (Integer.valueOf(index_num[1]) > 0) {
					index++;
				}

				hour_Data_array[index] = item;
				// Both parts are cast to int, so fractions are dropped, e.g. 120.7 and 80.2 give
				// "120/80". The last reading in list order wins.
				bloodpressure = (int) (item.getAvgData()) + "/"
						+ (int) (item.getAvgshrinkvalue());
			}

			for (int i = 0; i < hour_Data_array.length; i++) {
				Healthhistory.put(i + "" + ",true", hour_Data_array[i]);
			}
		}
		
		switch (entity.chartActivityType) {
		case 0:
			break;
		case 1:
			// The step maximum is rounded up to the next thousand: 2345 gives 3000, and an exact
			// 3000 gives 4000.
			entity.chartGoal = ""+(max_step / 1000 + 1) * 1000;
			entity.lastDataValue=""+Chart_Step;
			entity.averageData=""+Steps_day_averageData;
			
			break;
	case 2:
			// The goal is the calories for the rounded-up step count, plus one.
			entity.chartGoal = "" + ((int) Math.ceil(BleFragmentActivity.calcCalorie((max_step / 1000 + 1) * 1000)) + 1);
			entity.lastDataValue=""+Chart_Cal;
			entity.averageData=""+Cal_day_averageData;

			break;
		case 3:
			// The distance for the rounded-up steps is divided by 1000 and one is added: 3500
			// gives 4.
			int temp_distance = (int) Math
					.ceil(BleFragmentActivity.calcDistance((max_step / 1000 + 1) * 1000)) / 1000 + 1;

			entity.chartGoal = "" + temp_distance;
			entity.lastDataValue=""+Chart_Dis;
			entity.averageData=""+Dis_day_averageData;

			
			
			break;
		case 4:
			// Sleep charts use a fixed goal of 60. Types 6, 7, 8 and 10 leave the entity values
			// unchanged.
			entity.chartGoal = "" + 60;
			entity.lastDataValue=""+Chart_Total_day;
			entity.averageData=""+Total_day_averageData;
			break;
		case 5:
			entity.chartGoal = "" + 60;
			entity.lastDataValue=""+Chart_Deep_day;
			entity.averageData=""+Deep_day_averageData;

			break;
		case 6:

			break;
		case 7:
			break;
		case 8:

			break;
		case 9:
			// Heart rate and blood pressure share a fixed goal of 220 and have no average.
			entity.chartGoal = "" + 220;
			entity.lastDataValue=""+heartRate;
			entity.averageData="";

			break;
		case 10:

			break;
		case 11:
			entity.chartGoal = "" + 220;
			entity.lastDataValue=""+bloodpressure;
			entity.averageData="";
			break;

		}
		
	}
	
	
}
