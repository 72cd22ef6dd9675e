package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Computes week, month and rolling-year totals and averages for one mobile and macAdress: sleep in
 * hours, plus steps, calories and distance.
 */
public class PremierRecordNewFragment extends Fragment {

	private int Chart_Step_week,Chart_Cal_week,Chart_Dis_week,Chart_Total_week,Chart_Deep_week;
	private int Chart_Step_month,Chart_Cal_month,Chart_Dis_month,Chart_Total_month,Chart_Deep_month;
	private int Chart_Step_year,Chart_Cal_year,Chart_Dis_year,Chart_Total_year,Chart_Deep_year;

	private int Steps_week_averageData,Cal_week_averageData,Dis_week_averageData,Total_week_averageData,Deep_week_averageData;
	private int Steps_month_averageData,Cal_month_averageData,Dis_month_averageData,Total_month_averageData,Deep_month_averageData;
	private int Steps_year_averageData,Cal_year_averageData,Dis_year_averageData,Total_year_averageData,Deep_year_averageData;

	private String endTime;
	private String curDate;

	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private Map<String, String> indexMonthSport;
	private Map<String, String> indexMonthSleep;


	/**
	 * 获取week数据
	 */
	private void getTotalweek(String mobile, String macAdress) {
		Map<String, SleepHistoryItem> mapData = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", mobile, macAdress, 1,
				getStartTime(1), endTime).getAlHistoryItem();
		int dayCount=0;
		for (Map.Entry<String, SleepHistoryItem> entry : mapData.entrySet()) {
			SleepHistoryItem sleepItem=entry.getValue();
			// The totals are added onto the fields and not reset here. They must be zero when this
			// runs, or earlier results are counted again.
			Chart_Total_week+=(sleepItem.getmDeep()+ sleepItem.getmLight()+sleepItem.getmAwake()+sleepItem.getmExtremelyLight());
			Chart_Deep_week+=sleepItem.getmDeep();
			dayCount++;
		}

		//求总平均数（H时）
		Chart_Total_week = Chart_Total_week / 60;
		Chart_Deep_week = Chart_Deep_week / 60;
		// dayCount counts every returned day, even one whose sleep values are all zero. The check
		// only guards the division.
		if (dayCount== 0) {
			Total_week_averageData = 0;
			Deep_week_averageData = 0;
		}else{
			Total_week_averageData = Chart_Total_week / dayCount;
			Deep_week_averageData = Chart_Deep_week / dayCount;
		}

		Map<String, SportHistoryItem> mapDay = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day",mobile,macAdress, 1, getStartTime(1), endTime).getAlHistoryItem();
		int dayCountS=0;
		for (Map.Entry<String, SportHistoryItem> entry : mapDay.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			Chart_Step_week = Chart_Step_week + steps;
			// Only days with steps count toward the average, so idle days don't pull it down.
			if (steps != 0) {
				dayCountS+=1;
			}
		}
		// Calories and distance are derived from the summed steps, then divided by the same
		// step-day count.
		Chart_Cal_week=BleFragmentActivity.calcCalorie(Chart_Step_week);
		Chart_Dis_week=BleFragmentActivity.calcDistance(Chart_Step_week);

		//求平均数
		if (dayCountS==0) {
			Steps_week_averageData=0;
			Cal_week_averageData=0;
			Dis_week_averageData=0;
		}else{
			Steps_week_averageData =Chart_Step_week / dayCountS;
			Cal_week_averageData =Chart_Cal_week / dayCountS;
			Dis_week_averageData =Chart_Dis_week / dayCountS;
		}
	}

	/**
	 * 获取month数据
	 */
	private void getTotalmonth(String mobile, String macAdress) {
		Map<String, SleepHistoryItem> mapData = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", mobile, macAdress, 1,
				getStartTime(2), endTime).getAlHistoryItem();
		int dayCount=0;
		for (Map.Entry<String, SleepHistoryItem> entry : mapData.entrySet()) {
			SleepHistoryItem sleepItem=entry.getValue();
			Chart_Total_month+=(sleepItem.getmDeep()+ sleepItem.getmLight()+sleepItem.getmAwake()+sleepItem.getmExtremelyLight());
			Chart_Deep_month+=sleepItem.getmDeep();
			dayCount++;
		}
		//求总平均数（H时）
		Chart_Deep_month=Chart_Deep_month/60;
		Chart_Total_month=Chart_Total_month/60;
		if (dayCount== 0) {
			Total_month_averageData = 0;
			Deep_month_averageData = 0;
		}else{
			Total_month_averageData = Chart_Total_month / dayCount;
			Deep_month_averageData = Chart_Deep_month / dayCount;
		}

		Map<String, SportHistoryItem> mapDay = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day",mobile,macAdress, 1, getStartTime(2), endTime).getAlHistoryItem();
		int dayCountM=0;
		for (Map.Entry<String, SportHistoryItem> entry : mapDay.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			Chart_Step_month = Chart_Step_month + steps;
			if (steps != 0) {
				dayCountM+=1;
			}
		}
		Chart_Cal_month=BleFragmentActivity.calcCalorie(Chart_Step_month);
		Chart_Dis_month=BleFragmentActivity.calcDistance(Chart_Step_month);
		if (dayCountM== 0) {
			Steps_month_averageData=0;
			Cal_month_averageData=0;
			Dis_month_averageData=0;
		}else{
			Steps_month_averageData =Chart_Step_month / dayCountM;
			Cal_month_averageData =Chart_Cal_month / dayCountM;
			Dis_month_averageData =Chart_Dis_month / dayCountM;
		}

	}

	/**
	 * 获取year数据
	 */
	@SuppressLint("SimpleDateFormat")
	private void getTotalyear(String mobile, String macAdress) {
		Date date;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy");//设置日期格式
		ParsePosition pos = new ParsePosition(0);
		// curDate must begin with a four-digit year. If it doesn't, parse returns null and the
		// format call below throws.
		date = formatter.parse(curDate, pos);
		String startDate=formatter.format(date)+"-01";//最早时间
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);
		String endDate = formatter.format(calDate.getTime())+"-12";
		//2.月份的跳转时间
		Calendar calStart;
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM");
		calStart = Calendar.getInstance();
		// The queried window is the rolling last 12 months up to the current one, not the calendar
		// year parsed from curDate.
		calStart.add(Calendar.MONTH, -11);
		String beginDate = formatterMonth.format(calStart.getTime());

		Calendar calEnd = Calendar.getInstance();
		SimpleDateFormat formatterMOnth = new SimpleDateFormat("yyyy-MM");
		String stopDate = formatterMOnth.format(calEnd.getTime());

		Map<String, SleepHistoryItem> mapData = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_month", mobile, macAdress, 1,
				beginDate, stopDate).getAlHistoryItem();
		for (Map.Entry<String, SleepHistoryItem> entry : mapData.entrySet()) {
			SleepHistoryItem sleepItem=entry.getValue();
			// The monthly table already holds one row per month, so this adds up to 12 monthly
			// totals in minutes.
			Chart_Total_year+=(sleepItem.getmDeep()+ sleepItem.getmLight()+sleepItem.getmAwake()+sleepItem.getmExtremelyLight());
			Chart_Deep_year+=sleepItem.getmDeep();
		}

		// Yearly sleep is also cut to whole hours before it is divided by the day count.
		Chart_Total_year=Chart_Total_year/60;
		Chart_Deep_year=Chart_Deep_year/60;
		// This sums the days with a sleep record over the last 12 months, so the yearly average is
		// per recorded day, not per month. getMonthItemIndex must run first; otherwise the map is
		// null and this throws.
		int count=
				Integer.parseInt(indexMonthSleep.get("1"))+
						Integer.parseInt(indexMonthSleep.get("2"))+
						Integer.parseInt(indexMonthSleep.get("3"))+
						Integer.parseInt(indexMonthSleep.get("4"))+
						Integer.parseInt(indexMonthSleep.get("5"))+
						Integer.parseInt(indexMonthSleep.get("6"))+
						Integer.parseInt(indexMonthSleep.get("7"))+
						Integer.parseInt(indexMonthSleep.get("8"))+
						Integer.parseInt(indexMonthSleep.get("9"))+
						Integer.parseInt(indexMonthSleep.get("10"))+
						Integer.parseInt(indexMonthSleep.get("11"))+
						Integer.parseInt(indexMonthSleep.get("12"));
		if (count==0) {

			Total_year_averageData = 0;
			Deep_year_averageData = 0;
		} else{
			Total_year_averageData = Chart_Total_year / count;
			Deep_year_averageData = Chart_Deep_year / count;
		}

		Map<String, SportHistoryItem> mapVul = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_month",mobile,macAdress, 1, beginDate, stopDate).getAlHistoryItem();
		for (Map.Entry<String, SportHistoryItem> entry : mapVul.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			Chart_Step_year = Chart_Step_year + steps;
		}
		// This counts only days with non-zero steps, the same rule the week and month averages use
		// for their divisor.
		int countMonth=
				Integer.parseInt(indexMonthSport.get("1"))+
						Integer.parseInt(indexMonthSport.get("2"))+
						Integer.parseInt(indexMonthSport.get("3"))+
						Integer.parseInt(indexMonthSport.get("4"))+
						Integer.parseInt(indexMonthSport.get("5"))+
						Integer.parseInt(indexMonthSport.get("6"))+
						Integer.parseInt(indexMonthSport.get("7"))+
						Integer.parseInt(indexMonthSport.get("8"))+
						Integer.parseInt(indexMonthSport.get("9"))+
						Integer.parseInt(indexMonthSport.get("10"))+
						Integer.parseInt(indexMonthSport.get("11"))+
						Integer.parseInt(indexMonthSport.get("12"));

		Chart_Cal_year=BleFragmentActivity.calcCalorie(Chart_Step_year);
		Chart_Dis_year=BleFragmentActivity.calcDistance(Chart_Step_year);
		if (countMonth== 0) {
			Steps_year_averageData=0;
			Dis_year_averageData=0;
			Cal_year_averageData=0;
		} else {
			// Dividing yearly sums by step-days, not by 12, keeps the year average on the same
			// per-day scale as the week and month views.
			Steps_year_averageData =Chart_Step_year / countMonth;
			Dis_year_averageData =Chart_Dis_year / countMonth;
			Cal_year_averageData =Chart_Cal_year / countMonth;
		 }
	}


	/**
	 * 获取每个月Item的index
	 */
	private void getMonthItemIndex(String mobile, String macAdress) {
		indexMonthSport=new HashMap<String, String>();
		indexMonthSleep=new HashMap<String, String>();
		// Key "1" is the month 11 months back and "12" is the current month. Each
		// getStartMonthDay(n)/getEndMonthDay(n-1) pair spans exactly one calendar month. The
		// values are day counts stored as strings.
		indexMonthSport.put("1",getMonthIndex(mobile, macAdress,getStartMonthDay(11),getEndMonthDay(10)));
		indexMonthSport.put("2",getMonthIndex(mobile, macAdress,getStartMonthDay(10),getEndMonthDay(9)));
		indexMonthSport.put("3",getMonthIndex(mobile, macAdress,getStartMonthDay(9),getEndMonthDay(8)));
		indexMonthSport.put("4",getMonthIndex(mobile, macAdress,getStartMonthDay(8),getEndMonthDay(7)));
		indexMonthSport.put("5",getMonthIndex(mobile, macAdress,getStartMonthDay(7),getEndMonthDay(6)));
		indexMonthSport.put("6",getMonthIndex(mobile, macAdress,getStartMonthDay(6),getEndMonthDay(5)));
		indexMonthSport.put("7",getMonthIndex(mobile, macAdress,getStartMonthDay(5),getEndMonthDay(4)));
		indexMonthSport.put("8",getMonthIndex(mobile, macAdress,getStartMonthDay(4),getEndMonthDay(3)));
		indexMonthSport.put("9",getMonthIndex(mobile, macAdress,getStartMonthDay(3),getEndMonthDay(2)));
		indexMonthSport.put("10",getMonthIndex(mobile, macAdress,getStartMonthDay(2),getEndMonthDay(1)));
		indexMonthSport.put("11",getMonthIndex(mobile, macAdress,getStartMonthDay(1),getEndMonthDay(0)));
		indexMonthSport.put("12",getMonthIndex(mobile, macAdress,getStartMonthDay(0),getEndMonthDay(-1)));

		indexMonthSleep.put("1",getMonthindexSleep(mobile, macAdress,getStartMonthDay(11),getEndMonthDay(10)));
		indexMonthSleep.put("2",getMonthindexSleep(mobile, macAdress,getStartMonthDay(10),getEndMonthDay(9)));
		indexMonthSleep.put("3",getMonthindexSleep(mobile, macAdress,getStartMonthDay(9),getEndMonthDay(8)));
		indexMonthSleep.put("4",getMonthindexSleep(mobile, macAdress,getStartMonthDay(8),getEndMonthDay(7)));
		indexMonthSleep.put("5",getMonthindexSleep(mobile, macAdress,getStartMonthDay(7),getEndMonthDay(6)));
		indexMonthSleep.put("6",getMonthindexSleep(mobile, macAdress,getStartMonthDay(6),getEndMonthDay(5)));
		indexMonthSleep.put("7",getMonthindexSleep(mobile, macAdress,getStartMonthDay(5),getEndMonthDay(4)));
		indexMonthSleep.put("8",getMonthindexSleep(mobile, macAdress,getStartMonthDay(4),getEndMonthDay(3)));
		indexMonthSleep.put("9",getMonthindexSleep(mobile, macAdress,getStartMonthDay(3),getEndMonthDay(2)));
		indexMonthSleep.put("10",getMonthindexSleep(mobile, macAdress,getStartMonthDay(2),getEndMonthDay(1)));
		indexMonthSleep.put("11",getMonthindexSleep(mobile, macAdress,getStartMonthDay(1),getEndMonthDay(0)));
		indexMonthSleep.put("12",getMonthindexSleep(mobile, macAdress,getStartMonthDay(0),getEndMonthDay(-1)));
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	/**
	 * 获取月起始天
	 */
	@SuppressLint("SimpleDateFormat")
	private String getStartMonthDay(int m) {
		String startMonthDay;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM-dd");
		calendar.add(Calendar.MONTH, -m);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		startMonthDay = formatterMonth.format(calendar.getTime());
		return startMonthDay;
	}
	/**
	 * 获取月结束天
	 */
	@SuppressLint("SimpleDateFormat")
	private String getEndMonthDay(int e) {
		String endMonthDay;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM-dd");
		calendar.add(Calendar.MONTH, -e);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Day 0 is rolled back by the lenient Calendar to the last day of the previous month. So
		// getEndMonthDay(e) ends the month e+1 months back, and getEndMonthDay(-1) gives the last
		// day of the current month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
		endMonthDay = formatterMonth.format(calendar.getTime());
		return endMonthDay;
	}
	/**
	 * 获取每个月Item的index
	 */
	private String getMonthIndex(String mobile, String macAdress,String start,String end) {
		// Returns how many days between start and end have non-zero steps, as a string for
		// indexMonthSport.
		Map<String, SportHistoryItem> mapDay = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day",mobile,macAdress, 1, start, end).getAlHistoryItem();
		int dayCountM=0;
		for (Map.Entry<String, SportHistoryItem> entry : mapDay.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			if (steps != 0) {
				dayCountM+=1;
			}
		}
		return String.valueOf(dayCountM);
	}
	/**
	 * 获取每个月Item的index
	 */
	private String getMonthindexSleep(String mobile, String macAdress,String start,String end) {
		// Returns how many sleep day records exist between start and end, whether or not they hold
		// any sleep.
		Map<String, SleepHistoryItem> mapData = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", mobile, macAdress, 1,
				start, end).getAlHistoryItem();
		int dayCount=0;
		for (Map.Entry<String, SleepHistoryItem> entry : mapData.entrySet()) {
			SleepHistoryItem sleepItem=entry.getValue();
			dayCount++;
		}
		return String.valueOf(dayCount);
	}
}
