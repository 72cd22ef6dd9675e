package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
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
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that draws a record chart for one metric and period into the container chosen by
 * activity_type, and computes daily, weekly, monthly and yearly totals and averages from the
 * history tables.
 */
public class PremierRecordNewFragment extends Fragment {

	/**The IBraceletplusSQLiteHelper instance*/
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	private PremierMainActivity mainActivity;

	/**The UI layout use to add ChartView*/
	private LinearLayout layout_chart;

	/**The weekly total steps*/
	private int step_week_total;
	/**The weekly total distance*/
	private int dis_week_total;
	/**The weekly total calorie*/
	private int cal_week_total;
	private int step_month_total;
	private int dis_month_total;
	private int cal_month_total;
	private int step_year_total;
	private int dis_year_total;
	private int cal_year_total;

	/**Chart Data*/

	/**The Daily step*/
	private int Chart_Step;
	/**The per data step, which calculated for all hours*/
	private int Steps_day_averageData;
	/**The Weekly step*/
	private int Chart_Step_week;
	/**The Monthly step*/
	private int Chart_Step_month;
	/**The Yearly step*/
	private int Chart_Step_year;
	/**The per data step, which calculated for all days of the week*/
	private int Steps_week_averageData;
	/**The per data step, which calculated for all days of the month*/
	private int Steps_month_averageData;
	/**The per data step, which calculated for the year*/
	private int Steps_year_averageData;

	/**The Daily distance*/
	private int Chart_Dis;
	/**The per data distance, which calculated for all hours*/
	private int Dis_day_averageData;
	/**The Weekly distance*/
	private int Chart_Dis_week;
	/**The Monthly distance*/
	private int Chart_Dis_month;
	/**The Yearly distance*/
	private int Chart_Dis_year;
	/**The per data distance, which calculated for all days of the week*/
	private int Dis_week_averageData;
	/**The per data distance, which calculated for all days of the month*/
	private int Dis_month_averageData;
	/**The per data distance, which calculated for the year*/
	private int Dis_year_averageData;

	/**The Daily calorie*/
	private int Chart_Cal;
	/**The per data calorie, which calculated for all hours*/
	private int Cal_day_averageData;
	/**The Weekly calorie*/
	private int Chart_Cal_week;
	/**The Monthly calorie*/
	private int Chart_Cal_month;
	/**The Yearly calorie*/
	private int Chart_Cal_year;
	/**The per data calorie, which calculated for all days of the week*/
	private int Cal_week_averageData;
	/**The per data calorie, which calculated for all days of the month*/
	private int Cal_month_averageData;
	/**The per data calorie, which calculated for the year*/
	private int Cal_year_averageData;

	/**The Daily total sleep*/
	private int Chart_Total_day;
	/**The per data total sleep, which calculated for all hours*/
	private int Total_day_averageData;
	/**The Daily deep sleep*/
	private int Chart_Deep_day;
	/**The per data deep sleep, which calculated for all hours*/
	private int Deep_day_averageData;

	/**The Weekly total sleep*/
	private int Chart_Total_week;
	/**The Monthly total sleep*/
	private int Chart_Total_month;
	/**The Yearly total sleep*/
	private int Chart_Total_year;
	/**The Weekly deep sleep*/
	private int Chart_Deep_week;
	/**The Monthly deep sleep*/
	private int Chart_Deep_month;
	/**The Yearly deep sleep*/
	private int Chart_Deep_year;
	/**The per data total sleep, which calculated for all days of the week*/
	private int Total_week_averageData;
	/**The per data total sleep, which calculated for all days of the month*/
	private int Total_month_averageData;
	/**The per data total sleep, which calculated for the year*/
	private int Total_year_averageData;
	/**The per data deep sleep, which calculated for all days of the week*/
	private int Deep_week_averageData;
	/**The per data deep sleep, which calculated for all days of the month*/
	private int Deep_month_averageData;
	/**The per data deep sleep, which calculated for the year*/
	private int Deep_year_averageData;

	private int chart_period = 1;//1:daily 2:weekly 3:monthly 4:yearly
	private int chart_activity_type = 0;//0-activity,1-step,2-calorie,3-distance,4-total,5-deep,6-light,7-extremely light,8-heart,9-bloodpressure
	private String uid = "";
	private String macid = "";
	private String lastReadTime;
	private String endTime;//end date of the week/month/year range
	private String curDate;
	private boolean is24HourFormat;
	private View mRootView;

	@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
	private void new_refreshChartData(int period,int chartType,final String theDay,int activity_type,String sleeptime){
		// The uid and colon-free mac id are reloaded on every refresh, so they follow the
		// currently stored user and device.
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		macid = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		if(macid != null){
			macid = macid.replaceAll(":", "");
		}else{
			macid = "";
		}

		// An activity_type outside 0..9 leaves layout_chart as it was from the previous call.
		switch (activity_type) {
		case 0:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_activity);
			break;
		}
		case 1:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_step0);
			break;
		}
		case 2:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_calorie);
			break;
		}
		case 3:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_distance);
			break;
		}
		case 4:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_total);
			break;
		}
		case 5:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_deep);
			break;
		}
		case 6:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_light);
			break;
		}
		case 7:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_extremely_light);
			break;
		}
		case 8:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_heart);
			break;
		}
		case 9:
		{
			layout_chart = (LinearLayout) mRootView.findViewById(R.id.new_bloodPressure);
			break;
		}
		default:
			break;
		}
		int startColor;
		int endColor;
		GradientDrawable drawable = null;
		switch (activity_type) {
		case 0:
		{

			break;
		}
		case 1:
		{
			startColor = getResources().getColor(R.color.chart_STEPS_gradient);
			endColor = getResources().getColor(R.color.chart_STEPS);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		case 2:
		{
			startColor = getResources().getColor(R.color.chart_CALORIES_gradient);
			endColor = getResources().getColor(R.color.chart_CALORIES);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		case 3:
		{
			startColor = getResources().getColor(R.color.chart_DISTANCE_gradient);
			endColor = getResources().getColor(R.color.chart_DISTANCE);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		case 4:
		{
			startColor = getResources().getColor(R.color.chart_TOTAL_gradient);
			endColor = getResources().getColor(R.color.chart_TOTAL);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		case 5:
		{
			startColor = getResources().getColor(R.color.chart_DEEP_gradient);
			endColor = getResources().getColor(R.color.chart_DEEP);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		case 6:
		{

			break;
		}
		case 7:
		{

			break;
		}
		case 8:
		{
			startColor = getResources().getColor(R.color.chart_Heart_gradient);
			endColor = getResources().getColor(R.color.chart_DEEP);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		case 9:
		{
			startColor = getResources().getColor(R.color.chart_Heart_gradient);
			endColor = getResources().getColor(R.color.chart_DEEP);
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
			break;
		}
		default:
			break;
		}
		// Types 0, 6 and 7 set no gradient, so their container keeps its existing background.
		if(drawable != null){
			layout_chart.setBackgroundDrawable(drawable);
		}
		LinearLayout.LayoutParams chart_view_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		chart_view_param.gravity = Gravity.CENTER_HORIZONTAL;
		newChartEntity chartEntity = new newChartEntity(sleeptime);
		chartEntity.title = sleeptime;

		List<String> hList = new ArrayList<String>();
		List<String> wList = new ArrayList<String>();
		HashMap<String, SportHistoryItem> map = new HashMap<String, SportHistoryItem>();
		HashMap<String, SleepHistoryItem> mapSleep = new HashMap<String, SleepHistoryItem>();
		HashMap<String, HealthHistoryItem> mapHealth = new HashMap<String, HealthHistoryItem>();

		chartEntity.chartPeriodType = period;// "1:daily 2:weekly 3:monthly 4:yearly";

		chartEntity.chartActivityType = chartType;

		chartEntity.startX = 20;
		chartEntity.startY = 35;
		chartEntity.theDay = theDay;
		// getHeight() is 0 until the container has been laid out.
		chartEntity.C_height = layout_chart.getHeight();

		// Without the activity no chart is built. The background set above stays in place.
		if(mainActivity == null){
			return;
		}
		
		chartEntity.lastDataTime = lastReadTime;
		// DistanceUnit defaults to "0". A stored value that is not numeric throws
		// NumberFormatException.
		chartEntity.measureUnite = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		// A period outside 1..4 fills nothing, and the chart gets empty lists and maps.
		switch (period) {//1:daily 2:weekly 3:monthly 4:yearly
		case 1:
			refreshChartDataDay(chartType, chartEntity, hList, wList, map, mapSleep, mapHealth);
			break;
		case 2:
			refreshChartDataWeek(chartType, chartEntity, hList, wList, map, mapSleep, mapHealth);
			break;
		case 3:
			refreshChartDataMonth(chartType, chartEntity, hList, wList, map, mapSleep, mapHealth);
			break;
		case 4:
			refreshChartDataYear(chartType, chartEntity, hList, wList, map, mapSleep, mapHealth);
			break;
		}
		// These are attached only after the period helper has filled them.
		chartEntity.wList = wList;
		chartEntity.map = map;
		chartEntity.mapSleep = mapSleep;
		chartEntity.mapHealth = mapHealth;
		final newDupChartView chartView = new newDupChartView(mainActivity, chartEntity);

		// Only ACTION_DOWN moves the marker. Returning true consumes the whole gesture.
		chartView.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(final View v, final MotionEvent motionEvent) {
		                final float touchX = motionEvent.getX();
		                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		                	chartView.setTouchPos(touchX);
		                	chartView.invalidate();
		                	
		                    motionEvent.getY();
		                }
		                return true;
		            }
		        });
		// The old chart is cleared first, so repeated refreshes don't stack views.
		layout_chart.removeAllViews();
		// The goal is chosen by the chart_activity_type field, not the activity_type argument.
		// Without stored goals, the defaults are 10000, 300 and 6000, and every other type gets 0.
		switch (chart_activity_type) {
		case 1:
			chartView.setGoal(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000))));
			break;
		case 2:
			chartView.setGoal(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300))));
			break;
		case 3:
			chartView.setGoal(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(6000))));
			break;
		default:
			chartView.setGoal(0);
			break;
		}
		layout_chart.addView(chartView,chart_view_param);
	}


	/**
	 * Chart Start Date
	 * @param type: 1: week 2: month 3: year
	 * @return the start date of the range, also sets endTime
	 */
	@SuppressLint("SimpleDateFormat")
	public String getStartTime(int type){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf_Month = new SimpleDateFormat("yyyy-MM");
		Calendar calendar = Calendar.getInstance();

		// If curDate does not parse, the calendar keeps the current time and the range is built
		// around today.
		try {
			calendar.setTime(sdf.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		switch (type) {
		case 1://week
		{
			// DAY_OF_WEEK is 1 for Sunday, so this steps back to the Sunday of the current week.
			// For example, a Wednesday the 10th (DAY_OF_WEEK 4) gives 10 - 4 + 1 = 7, and endTime
			// becomes the 13th. A result of zero or less rolls back into the previous month under
			// the lenient Calendar.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE) - calendar.get(Calendar.DAY_OF_WEEK) +1);
			String time = sdf.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 6);
			endTime = sdf.format(calendar.getTime());
			return time;
		}
		case 2://month
		{
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			String time = sdf.format(calendar.getTime());
			int maxDate = calendar.getActualMaximum(Calendar.DATE);
			// Day 1 plus (month length - 1) lands on the last day. In a 30-day month, 1 + 29 gives
			// the 30th.
			calendar.add(Calendar.DAY_OF_MONTH, maxDate-1);
			endTime = sdf.format(calendar.getTime());
			return time;
		}
		case 3://year
		{
			int month = calendar.get(Calendar.MONTH);
			calendar.set(Calendar.MONTH, 0);
			
			// The year start is formatted as yyyy-MM only, while endTime keeps the full yyyy-MM-dd
			// form.
			String time = sdf_Month.format(calendar.getTime());
			
			// getActualMaximum(MONTH) is 11 for the Gregorian calendar, so January plus 11 months
			// is December. The day of month is carried over from curDate.
			calendar.add(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
			endTime = sdf.format(calendar.getTime());
			return time;
		}
		default:
			return null;
		}



	}
	@SuppressLint("SimpleDateFormat")
	private String getDayTime(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			calendar.setTime(sdf.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int day = 0;
		// Weekly: the Saturday that ends curDate's week, minus i days. So i = 0 is Saturday and i
		// = 6 is Sunday. For a Wednesday the 10th: 10 - i + (7 - 4) = 13 - i.
		if(chart_period == 2){
			day = calendar.get(Calendar.DATE) - i;
			int week_day = 7 - calendar.get(Calendar.DAY_OF_WEEK);
			day = day + week_day;
		}else if(chart_period == 3){
			int max_day = calendar.getActualMaximum(Calendar.DATE);
			// Monthly: i equal to the month length yields null. Otherwise the index is used as the
			// day itself. An i of 0 sets DATE 0, which the lenient Calendar resolves to the last
			// day of the previous month.
			if(i == max_day){
				return null;
			}
			day = i;
		}else{
			day = calendar.get(Calendar.DATE) - i;
		}
		calendar.set(Calendar.DATE, day);
		String time = sdf.format(calendar.getTime());
		// Only the two-digit day part of yyyy-MM-dd is returned.
		return time.split("-")[2];
	}
	/**
	 * Same mapping as getDayTime, except the monthly branch never returns null, so i equal to the
	 * month length gives that last day.
	 */
	private String getDayTimeActualMax(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			calendar.setTime(sdf.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int day = 0;
		if(chart_period == 2){
			day = calendar.get(Calendar.DATE) - i;
			int week_day = 7 - calendar.get(Calendar.DAY_OF_WEEK);
			day = day + week_day;
		}else if(chart_period == 3){
			int max_day = calendar.getActualMaximum(Calendar.DATE);
			day = i;
		}else{
			day = calendar.get(Calendar.DATE) - i;
		}
		calendar.set(Calendar.DATE, day);
		String time = sdf.format(calendar.getTime());
		return time.split("-")[2];
	}
	@SuppressLint("SimpleDateFormat")
	private String getMonthDayTime(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			calendar.setTime(sdf.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Steps i days back from curDate. Crossing the start of a month or year is handled by the
		// lenient Calendar.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - i);
		String time = sdf.format(calendar.getTime());
		
		// Drops "yyyy-", leaving "MM-dd".
		return time.substring(5, time.length());
	}
	/**
	 * 
	 * @param i the num month
	 * @return the month as two digits
	 */
	private String getMonthTime(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		try {
			calendar.setTime(sdf.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A negative month wraps into the previous year. With curDate in March and i = 4, MONTH
		// becomes 2 - 4 = -2, which is November of the year before, so "11" is returned.
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - i );
		String time = sdf.format(calendar.getTime());
		return time.split("-")[1];
	}
	private String getMonthTime2(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		try {
			calendar.setTime(sdf.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Index 0 is December and 11 is January, counting backwards through the year. The
		// two-digit month is then replaced by its string resource.
		calendar.set(Calendar.MONTH, 11 - i);
		String time = sdf.format(calendar.getTime());
		String res = time.split("-")[1];
		if(res.equals("01")){
			res = this.getResources().getString(R.string.Jan);
		}else if(res.equals("02")){
			res = this.getResources().getString(R.string.Feb);
		}else if(res.equals("03")){
			res = this.getResources().getString(R.string.Mar);
		}else if(res.equals("04")){
			res = this.getResources().getString(R.string.Apr);
		}else if(res.equals("05")){
			res = this.getResources().getString(R.string.May);
		}else if(res.equals("06")){
			res = this.getResources().getString(R.string.Jun);
		}else if(res.equals("07")){
			res = this.getResources().getString(R.string.Jul);
		}else if(res.equals("08")){
			res = this.getResources().getString(R.string.Aug);
		}else if(res.equals("09")){
			res = this.getResources().getString(R.string.Sep);
		}else if(res.equals("10")){
			res = this.getResources().getString(R.string.Oct);
		}else if(res.equals("11")){
			res = this.getResources().getString(R.string.Nov);
		}else if(res.equals("12")){
			res = this.getResources().getString(R.string.Dec);
		}
		return res;
	}
	@SuppressLint("SimpleDateFormat")
	private void getChartData() {

		/**Chart Data*/

		/**The Daily step*/
		Chart_Step = 0;

		/**The Daily distance*/
		Chart_Dis = 0;

		/**The Daily calorie*/
		Chart_Cal = 0;

		/**The Daily total sleep*/
		Chart_Total_day = 0;
		/**The Daily deep sleep*/
		Chart_Deep_day = 0;

		/**The Weekly total sleep*/
		Chart_Total_week = 0;
		/**The Weekly deep sleep*/
		Chart_Deep_week = 0;

		/**The Monthly total sleep*/
		Chart_Total_month = 0;
		/**The Monthly deep sleep*/
		Chart_Deep_month = 0;

		/**The Yearly total sleep*/
		Chart_Total_year = 0;
		/**The Yearly deep sleep*/
		Chart_Deep_year = 0;

		/**The Weekly step*/
		Chart_Step_week = 0;
		/**The Monthly step*/
		Chart_Step_month = 0;
		/**The Yearly step*/
		Chart_Step_year = 0;

		/**The Weekly calorie*/
		Chart_Cal_week = 0;
		/**The Monthly calorie*/
		Chart_Cal_month = 0;
		/**The Yearly calorie*/
		Chart_Cal_year = 0;

		/**The Weekly distance*/
		Chart_Dis_week = 0;
		/**The Monthly distance*/
		Chart_Dis_month = 0;
		/**The Yearly distance*/
		Chart_Dis_year = 0;

		/**The per data step, which calculated for all hours*/
		Steps_day_averageData = 0;
		/**The per data distance, which calculated for all hours*/
		Dis_day_averageData = 0;
		/**The per data calorie, which calculated for all hours*/
		Cal_day_averageData = 0;

		/**The weekly total steps*/
		step_week_total = 0;
		/**The weekly total distance*/
		dis_week_total = 0;
		/**The weekly total calorie*/
		cal_week_total = 0;

		/**The monthly total steps*/
		step_month_total = 0;
		/**The monthly total distance*/
		dis_month_total = 0;
		/**The monthly total calorie*/
		cal_month_total = 0;

		/**The yearly total steps*/
		step_year_total = 0;
		/**The yearly total distance*/
		dis_year_total = 0;
		/**The yearly total calorie*/
		cal_year_total = 0;

		/**The per data step, which calculated for all days*/
		Steps_week_averageData = 0;
		/**The per data distance, which calculated for all days*/
		Dis_week_averageData = 0;
		/**The per data calorie, which calculated for all days*/
		Cal_week_averageData = 0;

		/**The per data step, which calculated for all days*/
		Steps_month_averageData = 0;
		/**The per data distance, which calculated for all days*/
		Dis_month_averageData = 0;
		/**The per data calorie, which calculated for all days*/
		Cal_month_averageData = 0;

		/**The per data step, which calculated for all days*/
		Steps_year_averageData = 0;
		/**The per data distance, which calculated for all days*/
		Dis_year_averageData = 0;
		/**The per data calorie, which calculated for all days*/
		Cal_year_averageData = 0;

		/**The per data total sleep, which calculated for all hours*/
		Total_day_averageData = 0;
		/**The per data deep sleep, which calculated for all hours*/
		Deep_day_averageData = 0;
		/**The per data total sleep, which calculated for all days*/
		Total_week_averageData = 0;
		/**The per data deep sleep, which calculated for all days*/
		Deep_week_averageData = 0;
		/**The per data total sleep, which calculated for all days*/
		Total_month_averageData = 0;
		/**The per data deep sleep, which calculated for all days*/
		Deep_month_averageData = 0;
		/**The per data total sleep, which calculated for all days*/
		Total_year_averageData = 0;
		/**The per data deep sleep, which calculated for all days*/
		Deep_year_averageData = 0;

		SportHistoryItem item;
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem mBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macid = null;
		if(mBleDeviceItem.getBleDeviceAddress() != null){
			macid = mBleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}else{
			macid = "";
		}
		// The last-read time is stored per user and per colon-free mac id.
		String preKey = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", uid,macid);
		long lastReadTimeInLong = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, preKey, String.valueOf(0)));
		if (lastReadTimeInLong == 0) {
			// When no per-device value exists, the unformatted template string itself is read as a
			// key. If neither exists, the value stays 0.
			lastReadTimeInLong = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", String.valueOf(0)));
		}
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat(this.getResources().getString(R.string.time_format), Locale.getDefault());
		SimpleDateFormat sdfTime_1 = new SimpleDateFormat("yyyy.MM.d hh:mm a", Locale.getDefault());
		String date = sdfDate.format(lastReadTimeInLong);
		// A value of 0 means nothing was read, and "--" is shown instead of a time.
		if(lastReadTimeInLong == 0){
			lastReadTime = "--";
		}else{
			// In 24-hour mode the pattern comes from a resource. Otherwise a fixed 12-hour pattern
			// with am/pm is used.
			if(is24HourFormat){
				lastReadTime = sdfTime.format(lastReadTimeInLong);
			}else{
				lastReadTime = sdfTime_1.format(lastReadTimeInLong);
			}
		}
		
		// Today's steps are looked up by the date of the last band read, not by curDate. Distance
		// and calorie are both derived from that step count.
		item = IBraceletplusSQLiteHelper.getSportHistoryByDate(iBraceletplusHelper,uid,macid,date,1);
		
		Chart_Step = item.getStep();
		Chart_Dis = BleFragmentActivity.calcDistance(Chart_Step);
		Chart_Cal = BleFragmentActivity.calcCalorie(Chart_Step);

		/*---------day-----------*/
		// 时间，睡眠数据
		SimpleDateFormat sdf_1 = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar_1 = Calendar.getInstance();
		calendar_1.set(Calendar.HOUR_OF_DAY, 0);
		calendar_1.set(Calendar.MINUTE, 0);

		SimpleDateFormat sdf_sleep_date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos = new ParsePosition(0); 
		// curDate must be yyyy-MM-dd here. This parse returns null instead of throwing, and a null
		// date fails in setTime.
		Date cur_date = sdf_1.parse(curDate, pos); 
		calendar_1.setTime(cur_date); 
		// The sleep window runs from noon of the previous day to noon of curDate. For the 10th,
		// that is the 9th 12:00:00 to the 10th 12:00:00.
		calendar_1.add(Calendar.DATE, -1);//前一天
		calendar_1.set(Calendar.HOUR_OF_DAY, 12);
		calendar_1.set(Calendar.MINUTE, 0);
		calendar_1.set(Calendar.SECOND, 0);
		calendar_1.set(Calendar.MILLISECOND, 0);
		String sleep_startTime = sdf_sleep_date_time.format(calendar_1.getTime());
		
		calendar_1.add(Calendar.DATE, 1);
		String sleep_endTime = sdf_sleep_date_time.format(calendar_1.getTime());

		SleepHistoryItem sleep_history_item = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_hour",uid,macid,1,sleep_startTime,sleep_endTime);
		HashMap<String, SleepHistoryItem> hashMap = sleep_history_item.getAlHistoryItem();

		int count = 0;
		Iterator iterator_sleep = hashMap.entrySet().iterator();
		while (iterator_sleep.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator_sleep.next();
			String text = (String) entry.getKey();
			SleepHistoryItem item1 = (SleepHistoryItem) entry.getValue();
			// Each entry's total is the sum of its deep, light, awake and extremely light values.
			int total = item1.getmDeep() + item1.getmLight()
					+ item1.getmAwake() + item1.getmExtremelyLight();
			Chart_Total_day += total;

			int deep = item1.getmDeep();
			Chart_Deep_day += deep;

			count++;
		}
		// Dividing once after the loop keeps per-entry remainders. Entries of 90 and 30 give 120 /
		// 60 = 2, whereas dividing each first would give 1 + 0 = 1.
		Chart_Deep_day /= 60;
		Chart_Total_day /= 60;
		if(count == 0){
			Total_day_averageData = 0;
			Deep_day_averageData = 0;
		}else{
			// The average is taken over every entry returned, including entries that are zero,
			// using integer division.
			Total_day_averageData = Chart_Total_day / count;
			Deep_day_averageData = Chart_Deep_day / count;
		}
		
		/*-------ACTIVITY DATA-------------------*/
		/**Activity data begin date*/
		ParsePosition pos_activity = new ParsePosition(0); 
		Date cur_date_activity = sdf_1.parse(curDate, pos_activity); //当前日期对象
		// Adds 86,400,000 ms (one day) to get the exclusive end date of the hourly query.
		cur_date_activity = new Date(cur_date_activity.getTime() + 60L * 60L * 24L*1000L); //一天的执行周期
		/**Activity data end date*/
		String curDate_activity = new SimpleDateFormat("yyyy-MM-dd").format(cur_date_activity);

		HashMap<String, SportHistoryItem> map = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper,"sport_history_statistic_hour",uid,macid,1,curDate,curDate_activity).getAlHistoryItem();
		Iterator iterator = map.entrySet().iterator();
		int step_count = 0;
		int step_total = 0;
		while (iterator.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, SportHistoryItem> entry = (Map.Entry<String, SportHistoryItem>) iterator
					.next();
			String text = entry.getKey();
			SportHistoryItem sportHistoryItem = (SportHistoryItem) entry.getValue();
			int step1 = sportHistoryItem.getStep();
			// Only hours with steps are counted, while the total includes every hour. Hours of 0,
			// 300 and 500 average 800 / 2 = 400.
			if(step1 != 0){
				step_count++;
			}
			step_total += step1;
		}
		if(step_count == 0){
			Steps_day_averageData = 0;
			Dis_day_averageData = 0;
			Cal_day_averageData = 0;
		}else{
			Steps_day_averageData = step_total / step_count;
			// Distance and calorie are derived from the day's total steps and then divided, not
			// averaged hour by hour.
			Dis_day_averageData = BleFragmentActivity.calcDistance(step_total) / step_count;
			Cal_day_averageData = BleFragmentActivity.calcCalorie(step_total) / step_count;
		}

		/*-------WEEK-------------------*/
		getMonthItemIndex(uid, macid);

		// The week, month and year totals are computed after the daily figures, each for the same
		// uid and mac id.
		getTotalweek(uid, macid);
		getTotalmonth(uid, macid);
		getTotalyear(uid, macid);
	}
}
