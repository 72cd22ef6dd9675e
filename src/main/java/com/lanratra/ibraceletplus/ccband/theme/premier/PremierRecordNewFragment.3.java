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

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the data behind the yearly chart. Each series has 14 slots, and slots 1 to 12 are indexed
 * by calendar month number.
 */
public class PremierRecordNewFragment extends Fragment {
	/**
	 * These placeholder strings are shown as the heart-rate and blood-pressure header values until
	 * they are replaced.
	 */
	private String heartRate = "--",bloodpressure = "-/-";
	private PremierMainActivity mainActivity;
	private String curDate;
	private int chartHeight;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private String uid="",macid="";
	
	/**
	 * Keys run "1" to "12". Key "12" pairs with getMonthTime(0) and key "1" with getMonthTime(11).
	 * Values are day counts, stored as strings and parsed with Integer.parseInt.
	 */
	private Map<String, String> indexMonthSport;
	private Map<String, String> indexMonthSleep;//各月天数
	/******** 新折线图参数 START***********/
	private int Chart_Step_year;//图表Step、或Distance、或Calorie总值
	private int Chart_Cal_year;//图表Step、或Distance、或Calorie总值
	private int Chart_Dis_year;
	private int Chart_Total_year;
	private int Chart_Deep_year;
	
	private int Steps_year_averageData;//图表Step、或Distance、或Calorie平均值
	private int Cal_year_averageData;//图表Step、或Distance、或Calorie平均值
	private int Dis_year_averageData;
	private int Total_year_averageData;
	private int Deep_year_averageData;
	/******** 新折线图参数 END***********/
	
	private void refreshChartDataYear(int chartActivityType,newChartEntity mNewChartEntity,List<String> hList,List<String> dataList, 
			HashMap<String, SportHistoryItem> alHistoryItemYear,HashMap<String, SleepHistoryItem> alSleepHistoryItemYear,HashMap<String, HealthHistoryItem> healthMonthMap) {// 年
		
		// Fills hList, dataList and the three caller-supplied maps, then writes the header goal,
		// total and average into mNewChartEntity.
		mNewChartEntity.scale = 3;
		mNewChartEntity.scale2 = 1;
		mNewChartEntity.row_height = chartHeight;
		mNewChartEntity.row_weight = 13;
		mNewChartEntity.padding_weight = 8;
		
		String hString = "";
		
		int iDateHalfMonth = Integer.parseInt(getMonthTime(0)) + 1;
		
		// hList gets exactly 14 entries, one for each slot of the 14-element arrays below. The
		// trailing ",1" flag is set on entries 2, 5, 8, 11 and 13.
		hList.add(Integer.parseInt(getMonthTime(12)) + "," + getMonthTime2(12) + ",0");
		hList.add(Integer.parseInt(getMonthTime(11)) + "," + getMonthTime2(11) + ",1");
		hList.add(Integer.parseInt(getMonthTime(10)) + "," + getMonthTime2(10) + ",0");
		hList.add(Integer.parseInt(getMonthTime(9)) + "," + getMonthTime2(9) + ",0");
		
		hList.add(Integer.parseInt(getMonthTime(8)) + "," + getMonthTime2(8) + ",1");
		hList.add(Integer.parseInt(getMonthTime(7)) + "," + getMonthTime2(7) + ",0");
		hList.add(Integer.parseInt(getMonthTime(6)) + "," + getMonthTime2(6) + ",0");
		
		hList.add(Integer.parseInt(getMonthTime(5)) + "," + getMonthTime2(5) + ",1");
		hList.add(Integer.parseInt(getMonthTime(4)) + "," + getMonthTime2(4) + ",0");
		hList.add(Integer.parseInt(getMonthTime(3)) + "," + getMonthTime2(3) + ",0");
		
		hList.add(Integer.parseInt(getMonthTime(2)) + "," + getMonthTime2(2) + ",1");
		hList.add(Integer.parseInt(getMonthTime(1)) + "," + getMonthTime2(1) + ",0");
		hList.add(Integer.parseInt(getMonthTime(0)) + "," + getMonthTime2(0) + ",1");
		
		// The 14th label repeats iDateHalfMonth in both positions.
		hList.add(iDateHalfMonth + "," + iDateHalfMonth + ",0");
		

		mNewChartEntity.hList = hList;
		
		//*****1. 计算gitem数据 START*******//
		String start_date= "",end_date="";
		Date tmp_curDate;
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy");
		ParsePosition pos = new ParsePosition(0);
		// The "yyyy" pattern reads only the leading year of curDate. parse(String, ParsePosition)
		// returns null on failure instead of throwing.
		tmp_curDate = mFormat.parse(curDate, pos);
		//开始时间、结束时间
		start_date = mFormat.format(tmp_curDate) + "-01";
		
		Calendar cal_start_date = Calendar.getInstance();
		cal_start_date.setTime(tmp_curDate);
		end_date = mFormat.format(cal_start_date.getTime()) + "-12";

		Calendar dd = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		try {
			// curDate must be at least 7 characters in "yyyy-MM" form, or substring throws. A
			// ParseException is only printed, and dd keeps the current time.
			dd.setTime(format.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String xdate = format.format(dd.getTime());
		int curMonth = dd.get(Calendar.MONTH);
		// Setting MONTH to 0 and then adding 11 gives the query range January to December of
		// curDate's year, for example "yyyy-01" to "yyyy-12".
		dd.set(Calendar.MONTH, 0);
		String hs_date = format.format(dd.getTime());// 一月
		dd.add(Calendar.MONTH, 11);
		String es_date = format.format(dd.getTime());// 十二月

		//************ 计算
		SportHistory mSportHistory = IBraceletplusSQLiteHelper.getSportHistory(//用户运动总信息：步数、距离、耗能 -----year
				iBraceletplusHelper, "sport_history_statistic_month", uid,macid, 1, hs_date, es_date);
		
		Log.i("mytest", "year start_date : " + hs_date + " , end_date ；" + es_date);
		
		HashMap<String, SportHistoryItem> alHistoryItem = mSportHistory.getAlHistoryItem();
		Iterator iterator2 = alHistoryItem.entrySet().iterator();
		SportHistoryItem tmp_SportHistoryItem = null;
		String item_time = "";
		int item_step = 0;
		int item_distance = 0;
		int item_calorie = 0;
		
		int mGoalFination = 1;
		int mGoalRate = 1;
		// Goals come back as strings. A non-numeric stored value makes Integer.valueOf throw
		// NumberFormatException.
		int mStepGoalRate = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"goal_step",
				String.valueOf(10000)));
		int mDistanceGoalRate = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"goal_distance",
				String.valueOf(6000)));
		int mCalorieGoalRate = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"goal_calorie",
				String.valueOf(300)));
		
		// Each daily goal is scaled to a 30-day month, so monthly totals compare against it.
		// Example: 10000 steps/day becomes 300000, and a 150000-step month rates 50.
		mStepGoalRate = mStepGoalRate * 30;
		mDistanceGoalRate = mDistanceGoalRate * 30;
		mCalorieGoalRate = mCalorieGoalRate * 30;
		
		// The maxima start at 1 rather than 0, so the divisions by them below never divide by
		// zero, even when no rows come back.
		int mAmountMaxStep 		= 1;//步数
		int mAmountMaxDistance 	= 1;//距离
		int mAmountMaxCalorie 	= 1;//热量
		
		int mAmountMaxStepGoalRate 		= 1;//步数
		int mAmountMaxDistanceGoalRate 	= 1;//距离
		int mAmountMaxCalorieGoalRate 	= 1;//热量
    
		int[] amountstep = null;
		int[] amountdistance = null;
		int[] amountcalorie = null;
		
		int[] amountDistance9 = null;
		int[] amountStep9 = null;
		int[] amountCalorie9 = null;
		
		int[] amountDistance11 = null;//公里,最大,每天的最大距离
		int[] amountStep11 = null;//最大,每天的最大步数
		int[] amountCalorie11 = null;//卡路里,最大,每天的最大热量消耗
		
		Chart_Step_year = 0;
		// The first pass only finds the yearly maxima. It must finish before the second pass can
		// scale each month against them.
		while (iterator2.hasNext()) {
			Map.Entry<String, SportHistoryItem> entry2 = (Map.Entry<String, SportHistoryItem>) iterator2.next();
			// 取得entry的值
			item_time = entry2.getKey();
			tmp_SportHistoryItem = entry2.getValue();

			item_step = tmp_SportHistoryItem.getStep();
			item_distance = BleFragmentActivity.calcDistance(item_step);
			item_calorie = BleFragmentActivity.calcCalorie(item_step);
			
			//******** 最大值
			if (item_step > mAmountMaxStep)
				mAmountMaxStep = item_step;//步数
			if (item_distance > mAmountMaxDistance)
				mAmountMaxDistance = item_distance;
			if (item_calorie > mAmountMaxCalorie)
				mAmountMaxCalorie = item_calorie;//卡热
		}
		
		// A fresh iterator is needed because the first pass exhausted the previous one.
		iterator2 = alHistoryItem.entrySet().iterator();
		int iDayCount2 = 0,iDayCount2_temp = 0;
		
		amountDistance9 = new int[14];//公里,目标的比例
		amountStep9 = new int[14];//目标的比例
		amountCalorie9 = new int[14];//目标的比例
		
		amountDistance11 = new int[14];//公里,最大,每天的最大距离
		amountStep11 = new int[14];//最大,每天的最大步数
		amountCalorie11 = new int[14];//卡路里,最大,每天的最大热量消耗
		
		amountstep = new int[14];//步数
		amountdistance = new int[14];//公里
		amountcalorie = new int[14];//卡路里
		
		iDayCount2_temp=0;

		//一年
		while (iterator2.hasNext()) {
			Map.Entry<String, SportHistoryItem> entry2 = (Map.Entry<String, SportHistoryItem>) iterator2.next();
			// 取得entry的值
			item_time = entry2.getKey();
			tmp_SportHistoryItem = entry2.getValue();

			item_step = tmp_SportHistoryItem.getStep();
			item_distance = PremierMainActivity.calcDistance(item_step);
			item_calorie = PremierMainActivity.calcCalorie(item_step);
			
			Chart_Step_year += item_step;
			
			// Keys are "yyyy-MM", and the month number 1 to 12 is used directly as the array
			// index. Slots 0 and 13 therefore stay 0.
			int datetmp = Integer.valueOf(item_time.split("-")[1]);
			if (datetmp == (Integer.parseInt(this.getMonthTime(0)))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("12"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(1))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("11"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(2))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("10"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(3))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("9"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(4))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("8"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(5))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("7"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(6))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("6"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(7))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("5"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(8))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("4"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(9))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("3"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(10))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("2"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(11))) {
				iDayCount2 = Integer.parseInt(indexMonthSport.get("1"));
			}
			
			amountstep[datetmp] = item_step;
			amountdistance[datetmp] = item_distance;
			amountcalorie[datetmp] = item_calorie;
			
			// A zero step or calorie goal here throws ArithmeticException. Only the distance
			// division is wrapped.
			amountStep9[datetmp] = item_step * 100 / mStepGoalRate;
			int distanceGoalRate = 0;
			try {
				distanceGoalRate = (item_distance * 100) / mDistanceGoalRate;
			} catch (Exception e) {
				//距离目标为0时按0计
			}
			amountDistance9[datetmp] = distanceGoalRate;
			amountCalorie9[datetmp] = (item_calorie * 100) / mCalorieGoalRate;
			
			// Each value is a percentage of the year's highest month. Example: max 300000 and this
			// month 150000 give 50. item_step * 100 stays within int only while a month's steps
			// are below 21474837.
			amountStep11[datetmp] = (item_step * 100) / mAmountMaxStep;
			amountDistance11[datetmp] = (item_distance * 100)/ mAmountMaxDistance;
			amountCalorie11[datetmp] = (item_calorie * 100) / mAmountMaxCalorie;
			
			// Only months with nonzero steps count toward the averages, so empty months do not
			// pull them down.
			if (item_step != 0)
				iDayCount2_temp ++;
		}
		
		// Yearly distance and calories are derived from the summed steps, not by adding the
		// per-month values.
		Chart_Dis_year = PremierMainActivity.calcDistance(Chart_Step_year);
		Chart_Cal_year = PremierMainActivity.calcCalorie(Chart_Step_year);
		
		// This guard avoids dividing by zero when no month has steps.
		if (iDayCount2_temp == 0) {
			Steps_year_averageData = 0;
			Dis_year_averageData = 0;
			Cal_year_averageData = 0;
		} else {
			Steps_year_averageData = (Chart_Step_year / iDayCount2_temp);
			Dis_year_averageData = (Chart_Dis_year / iDayCount2_temp);
			Cal_year_averageData = (Chart_Cal_year / iDayCount2_temp);
		}
		
		// Every fifth key (5 and 10) gets "true". Key n holds array slot n-1, so month m appears
		// under key m+1. dataList and alHistoryItemYear share these keys.
		for (int i = 0; i < 14; i++) {// 计算每个item值
			if ((i + 1) % 5 == 0) {
				hString = (i + 1) + ",true";
			} else {
				hString = (i + 1) + ",false";
			}
			dataList.add(hString);

			// 放入数据
			mStepGoalRate = amountstep[i];
			mDistanceGoalRate = amountdistance[i];
			mCalorieGoalRate = amountcalorie[i];
			
			if (mStepGoalRate < 0) mStepGoalRate = 0;//步数
			if (mDistanceGoalRate < 0) mDistanceGoalRate = 0;//距离
			if (mCalorieGoalRate < 0) mCalorieGoalRate = 0;//热量
			
			mAmountMaxStepGoalRate = amountStep9[i];
			mAmountMaxDistanceGoalRate = amountDistance9[i];
			mAmountMaxCalorieGoalRate = amountCalorie9[i];
			
			if (mAmountMaxStepGoalRate < 0) mAmountMaxStepGoalRate = 0;//目标
			if (mAmountMaxDistanceGoalRate < 0) mAmountMaxDistanceGoalRate = 0;
			if (mAmountMaxCalorieGoalRate < 0) mAmountMaxCalorieGoalRate = 0;
			
			mGoalFination = amountStep11[i];//最大值
			mGoalRate = amountDistance11[i] ;
			int mCalorieFination = amountCalorie11[i] ;
			if (mGoalFination < 0) mGoalFination = 0;
			if (mGoalRate < 0) mGoalRate = 0;
			if (mCalorieFination < 0) mCalorieFination = 0;
			
			tmp_SportHistoryItem = new SportHistoryItem(mStepGoalRate, mDistanceGoalRate, mCalorieGoalRate, "");

			tmp_SportHistoryItem.setStepGoalRate(mAmountMaxStepGoalRate);//目标
			tmp_SportHistoryItem.setDistanceGoalRate(mAmountMaxDistanceGoalRate);
			tmp_SportHistoryItem.setCalorieGoalRate(mAmountMaxCalorieGoalRate);

			tmp_SportHistoryItem.setStepRate(mGoalFination);//最大值
			tmp_SportHistoryItem.setDistanceRate(mGoalRate);
			tmp_SportHistoryItem.setCalorieRate(mCalorieFination);

			alHistoryItemYear.put(hString, tmp_SportHistoryItem);
		}
		//*****1. 计算gitem数据 END*******//
		
		/************睡眠 START********/
		HashMap<String, SleepHistoryItem> alHistoryItem3 = IBraceletplusSQLiteHelper.getSleepHistory(//用户睡觉总信息
				iBraceletplusHelper, "sleep_history_statistic_month", uid,macid, 1, hs_date, es_date).getAlHistoryItem();
		SleepHistoryItem tmp_SleepHistoryItem =null;
		
		Iterator iterator3 = alHistoryItem3.entrySet().iterator();
		
		// The sleep goal is in hours. Zero makes the goal-rate divisions below throw
		// ArithmeticException.
		int SleepGoalhour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(//user sleep goal
				iBraceletplusHelper, "goal_sleep",
				String.valueOf(8)));
		
		// The sleep maxima also start at 1. They are taken from the undivided monthly totals.
		int mMaxAwake = 1;
		int mMaxExtremelyLight = 1;
		int mMaxLight = 1;
		int mMaxDeep = 1;

		while (iterator3.hasNext()) {
			Map.Entry<String, SleepHistoryItem> entry3 = (Map.Entry<String, SleepHistoryItem>) iterator3.next();
			tmp_SleepHistoryItem = entry3.getValue();
			if (tmp_SleepHistoryItem.getmAwake() > mMaxAwake)
				mMaxAwake = tmp_SleepHistoryItem.getmAwake();
			if (tmp_SleepHistoryItem.getmExtremelyLight() > mMaxExtremelyLight)
				mMaxExtremelyLight = tmp_SleepHistoryItem.getmExtremelyLight();
			if (tmp_SleepHistoryItem.getmLight() > mMaxLight)
				mMaxLight = tmp_SleepHistoryItem.getmLight();
			if (tmp_SleepHistoryItem.getmDeep() > mMaxDeep)
				mMaxDeep = tmp_SleepHistoryItem.getmDeep();
		}
		
		// These totals are reset here, because the fields persist between calls.
		Chart_Total_year = 0;
		Chart_Deep_year = 0;
		
		Iterator iterator4 = alHistoryItem3.entrySet().iterator();
		int iDayCount4 = 0;

		//******2. 计算gitem数据 START*******//
		tmp_SleepHistoryItem =null;
		SleepHistoryItem[] amount4 = new SleepHistoryItem[14];
		
		while (iterator4.hasNext()) {
			Map.Entry<String, SleepHistoryItem> entry4 = (Map.Entry<String, SleepHistoryItem>) iterator4.next();
			// 取得entry的值
			String key = entry4.getKey();
			tmp_SleepHistoryItem = entry4.getValue();
			
			// The totals are summed before the per-day division below, so they are whole-month
			// sums in seconds.
			Chart_Total_year += tmp_SleepHistoryItem.getmDeep();
			Chart_Total_year += tmp_SleepHistoryItem.getmLight();
			Chart_Total_year += tmp_SleepHistoryItem.getmAwake();
			Chart_Total_year += tmp_SleepHistoryItem.getmExtremelyLight();
			
			Chart_Deep_year += tmp_SleepHistoryItem.getmDeep();
			
			//***计算 秒 和 小时分钟
			String date = key.split("-")[1];
			int datetmp = Integer.valueOf(date);
			
			int iMonthDays;//该月天数
			if (datetmp == Integer.parseInt(this.getMonthTime(0))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("12"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(1))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("11"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(2))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("10"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(3))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("9"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(4))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("8"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(5))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("7"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(6))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("6"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(7))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("5"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(8))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("4"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(9))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("3"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(10))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("2"));
			} else if (datetmp == Integer.parseInt(this.getMonthTime(11))) {
				iMonthDays = Integer.parseInt(indexMonthSleep.get("1"));
			} else {
				// A month that matches none of the offsets gets 0 days. Its values are then left
				// undivided rather than divided by zero.
				iMonthDays = 0;
			}
			
			if(iMonthDays!=0){
				// This divides the items returned by the helper in place, turning each monthly
				// total into a per-day average.
				tmp_SleepHistoryItem.setmAwake(tmp_SleepHistoryItem.getmAwake()/iMonthDays);
				tmp_SleepHistoryItem.setmExtremelyLight(tmp_SleepHistoryItem.getmExtremelyLight()/iMonthDays);
				tmp_SleepHistoryItem.setmLight(tmp_SleepHistoryItem.getmLight()/iMonthDays);
				tmp_SleepHistoryItem.setmDeep(tmp_SleepHistoryItem.getmDeep()/iMonthDays);
			}

			//*************
			tmp_SleepHistoryItem.setmAwakeGoalRate(tmp_SleepHistoryItem.getmAwake()*100/(SleepGoalhour*60*60));//计算months的 goal rate
			tmp_SleepHistoryItem.setmExtremelyLightGoalRate(tmp_SleepHistoryItem.getmExtremelyLight()*100/(SleepGoalhour*60*60));
			tmp_SleepHistoryItem.setmLightGoalRate(tmp_SleepHistoryItem.getmLight()*100/(SleepGoalhour*60*60));
			tmp_SleepHistoryItem.setmDeepGoalRate(tmp_SleepHistoryItem.getmDeep()*100/(SleepGoalhour*60*60));
			//*************--- 用于顶格：最大值
			
			if(mMaxAwake<=0)
				tmp_SleepHistoryItem.setmAwakeRate(0);
			else 
				tmp_SleepHistoryItem.setmAwakeRate(tmp_SleepHistoryItem.getmAwake()*100/mMaxAwake);

			if(mMaxExtremelyLight<=0)
				tmp_SleepHistoryItem.setmExtremelyLightRate(0);
			else
				tmp_SleepHistoryItem.setmExtremelyLightRate(tmp_SleepHistoryItem.getmExtremelyLight()*100/mMaxExtremelyLight);

			if(mMaxLight<=0)
				tmp_SleepHistoryItem.setmLightRate(0);
			else
				tmp_SleepHistoryItem.setmLightRate(tmp_SleepHistoryItem.getmLight()*100/mMaxLight);

			if(mMaxDeep<=0)
				tmp_SleepHistoryItem.setmDeepRate(0);
			else
				tmp_SleepHistoryItem.setmDeepRate(tmp_SleepHistoryItem.getmDeep()*100/mMaxDeep);
			// Months with no sleep row leave a null slot, so alSleepHistoryItemYear may hold null
			// values.
			amount4[datetmp] = tmp_SleepHistoryItem;
			iDayCount4++;
		}
		// Converts seconds to minutes.
		Chart_Total_year = Chart_Total_year / 60;//分钟
		//mDeep
		Chart_Deep_year = Chart_Deep_year / 60;//分钟

		// The average is taken over months that have a sleep row, not over twelve.
		if (iDayCount4 == 0) {
			Total_year_averageData = 0;
			Deep_year_averageData = 0;
		} else {
			Total_year_averageData = (Chart_Total_year / iDayCount4);
			Deep_year_averageData = (Chart_Deep_year / iDayCount4);
		} 

		for (int i = 0; i < 14; i++) {
			if ((i + 1) % 5 == 0) {
				hString = (i + 1) + ",true";
			} else {
				hString = (i + 1) + ",false";
			}
			// This uses the same key offset as the sport data: key n holds slot n-1.
			alSleepHistoryItemYear.put(hString, (SleepHistoryItem) amount4[i]);//***数据在此：key和value
		}
		/************睡眠 END********/

		/************健康 START********/
		ArrayList<HealthHistoryItem> healthDataHistoryInfo;
		HealthHistoryItem item;
		
		if (chartActivityType == 9) {
			HealthHistoryItem[] amount9 = new HealthHistoryItem[14];
			SimpleDateFormat mFormat9 = new SimpleDateFormat("yyyy-MM");
			Calendar cal_start_time9 = Calendar.getInstance();
			// The end of the health range is one month after the device clock's current month, not
			// after curDate.
			cal_start_time9.add(Calendar.MONTH, 1);
			String endTime9 = mFormat9.format(cal_start_time9.getTime());
			healthDataHistoryInfo = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid,macid,
					1, hs_date, endTime9, "%Y-%m");
			
			for (int i = 0; i < healthDataHistoryInfo.size(); i++) {
				item = healthDataHistoryInfo.get(i);
				int datetmp = Integer.valueOf(item.getTime().split("-")[1]);
				if (datetmp == (Integer.parseInt(this.getMonthTime(0)))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(1))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(2))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(3))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(4))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(5))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(6))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(7))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(8))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(9))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(10))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(11))) {
					
				}
				
				// The month number indexes the array directly, so missing months stay null in
				// healthMonthMap.
				amount9[datetmp] = item;
			}
			
			for (int i = 0; i < 14; i++) {
				if ((i + 1) % 5 == 0) {
					hString = (i + 1) + ",true";
				} else {
					hString = (i + 1) + ",false";
				}
				healthMonthMap.put(hString, (HealthHistoryItem) amount9[i]);
			}
		}
		
		if (chartActivityType == 11) {
			HealthHistoryItem[] amount11 = new HealthHistoryItem[14];
			SimpleDateFormat mFormat11 = new SimpleDateFormat("yyyy-MM");
			Calendar cal_start_time11= Calendar.getInstance();
			cal_start_time11.add(Calendar.MONTH, 1);
			String endTime11 = mFormat11.format(cal_start_time11.getTime());
			healthDataHistoryInfo = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid,macid,
					4, hs_date, endTime11, "%Y-%m");
			
			for (int i = 0; i < healthDataHistoryInfo.size(); i++) {
				item = healthDataHistoryInfo.get(i);
				int datetmp = Integer.valueOf(item.getTime().split("-")[1]);
				if (datetmp == (Integer.parseInt(this.getMonthTime(0)))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(1))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(2))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(3))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(4))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(5))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(6))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(7))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(8))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(9))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(10))) {
					
				} else if (datetmp == Integer.parseInt(this.getMonthTime(11))) {
					
				}
				amount11[datetmp] = item;
			}
			
			for (int i = 0; i < 14; i++) {
				if ((i + 1) % 5 == 0) {
					hString = (i + 1) + ",true";
				} else {
					hString = (i + 1) + ",false";
				}
				healthMonthMap.put(hString, (HealthHistoryItem) amount11[i]);
			}
		}
		//**更新head数据
		switch (mNewChartEntity.chartActivityType) {
		case 1: {
			// Rounds the highest month up to the next thousand, always strictly above it. Example:
			// 12345 gives 13000, and 12000 also gives 13000.
			String goal = (((mAmountMaxStep / (1000)) +1 )* 1000)+"";//目标(根据最大值)
			mNewChartEntity.chartGoal = goal;
			
			String steps = this.Chart_Step_year + "";//图表center value
			mNewChartEntity.lastDataValue = steps;
			
			String Step_averageData = this.Steps_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Step_averageData;
			break;
		}
		
		case 2: {
			// The goal is the calories for that rounded step count, ceiled, plus 1.
			String goal = (int)Math.ceil(BleFragmentActivity.calcCalorie((((mAmountMaxStep / (1000))+1 )*1000)))+1+"";//目标(根据最大值)
			mNewChartEntity.chartGoal = goal;
			
			String cal = this.Chart_Cal_year + "";//图表center value
			mNewChartEntity.lastDataValue = cal;
			
			String Cal_averageData = this.Cal_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Cal_averageData;
			break;
		}
		
		case 3: {
			// The goal is the distance for that rounded step count, integer-divided by 1000, plus
			// 1.
			String goal = ((int)Math.ceil(BleFragmentActivity.calcDistance((((mAmountMaxStep / (1000))+1 )*1000)))/1000+1) +"";//目标(根据最大值)
			mNewChartEntity.chartGoal = goal;
			
			String distance = this.Chart_Dis_year + "";//图表center value
			mNewChartEntity.lastDataValue = distance;
			
			String Distance_averageData = this.Dis_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Distance_averageData;
			break;
		}
		
		case 4: {
			String goal = SleepGoalhour + "";
			mNewChartEntity.chartGoal = goal;
			
			String Total_sleep = this.Chart_Total_year + "";//分钟
			mNewChartEntity.lastDataValue = Total_sleep;
			
			String Total_sleep_averageData = this.Total_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Total_sleep_averageData;
			break;
		}
		
		case 5: {
			String goal = SleepGoalhour + "";

			mNewChartEntity.chartGoal = goal;
			
			String Deep_sleep = this.Chart_Deep_year + "";//分钟
			mNewChartEntity.lastDataValue = Deep_sleep;
			
			String Deep_sleep_averageData = this.Deep_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Deep_sleep_averageData;
			break;
		}
		
		case 9: {
			// Heart rate and blood pressure use a fixed goal of "220" and an empty average. The
			// header shows the current field value.
			String goal = "220";
			mNewChartEntity.chartGoal = goal;
			
			String rate = heartRate;//图表center value
			mNewChartEntity.lastDataValue = rate;
			
			String rate_averageData = "";//图表center value
			mNewChartEntity.averageData = rate_averageData;
			break;
		}
		
		case 11: {
			String goal = "220";
			mNewChartEntity.chartGoal = goal;
			
			String presure = bloodpressure;//图表center value
			mNewChartEntity.lastDataValue = presure;
			
			String presure_averageData = "";//图表center value
			mNewChartEntity.averageData = presure_averageData;
			break;
		}
		
		default:
			break;
		}
	}
}
