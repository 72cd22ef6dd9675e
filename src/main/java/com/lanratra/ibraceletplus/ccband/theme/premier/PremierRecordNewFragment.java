package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.SyncDataActivity;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.ScreenShot;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistory;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import com.lanratra.ibraceletplus.ccband.widget.newChartEntity;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemChange;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;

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
import java.util.Map.Entry;
import java.util.Set;

public class PremierRecordNewFragment extends Fragment {
	protected static final String TAG = "PremierRecordNew";
	LayoutInflater mInflater;
	private View mRootView;
	private PremierMainActivity mainActivity;
	private TextView week_text, month_text, year_text;
	private LinearLayout ll_history_day, ll_history_week, ll_history_month, ll_history_year;
	private int screenWidth;
	private LinearLayout layout_chart;
	private int screenHeight;
	private int chartHeight;
	/**
	 * Sleep totals for each period. The fill methods divide the summed stage values by 60 before
	 * storing them here, and the matching *_averageData fields hold that total divided by the
	 * number of sleep rows or nights counted.
	 */
	private int Chart_Total_day,Chart_Total_week,Chart_Total_month,Chart_Total_year;
	private int Total_day_averageData,Total_week_averageData,Total_month_averageData,Total_year_averageData;
	/**
	 * Step totals. Chart_Step belongs to the day view, and the _week, _month and _year fields
	 * belong to the other periods. getChartData zeroes all of them, and the chart fill methods
	 * overwrite them for the period they draw.
	 */
	private int Chart_Step, Chart_Step_week, Chart_Step_month, Chart_Step_year;
	private int Steps_day_averageData,Steps_week_averageData,Steps_month_averageData,Steps_year_averageData;
	/**
	 * Distance totals. They are never summed directly: each one comes from BleFragmentActivity or
	 * PremierMainActivity calcDistance applied to the matching step total.
	 */
	private int Chart_Dis, Chart_Dis_week, Chart_Dis_month, Chart_Dis_year;
	private int Dis_day_averageData,Dis_week_averageData,Dis_month_averageData,Dis_year_averageData;
	/**
	 * Calorie totals, derived the same way from the step totals through calcCalorie, so a calorie
	 * figure always follows its step figure.
	 */
	private int Chart_Cal, Chart_Cal_week, Chart_Cal_month, Chart_Cal_year;
	private int Cal_day_averageData,Cal_week_averageData,Cal_month_averageData,Cal_year_averageData;
	/**
	 * Deep-sleep totals. They are kept apart from the Chart_Total_* fields, which add up all four
	 * sleep stages.
	 */
	private int Chart_Deep_day,Chart_Deep_week,Chart_Deep_month,Chart_Deep_year;
	private int Deep_day_averageData,Deep_week_averageData,Deep_month_averageData,Deep_year_averageData;

	private int cal_week_total;
	private int step_week_total;
	private int dis_week_total;
	private int cal_month_total;
	private int dis_month_total;
	private int step_month_total;
	private int cal_year_total;
	private int dis_year_total;
	private int step_year_total;
	private String chart_day, chart_month, chart_year;
	/**
	 * Passed as the type argument to updateMainActionUI. That method only updates the header when
	 * it is 0, so changing this value stops the date title and the next arrow from updating.
	 */
	private int chart_activity = 0;
	/**
	 * Selected period: 1 day, 2 week, 3 month, 4 year. The arrow handlers, refreshData and
	 * getDayTime all branch on it, so it must be set before any of them runs.
	 */
	private int chart_period = 1;
	private int chart_activity_type = 0;
	/**
	 * Text of the latest heart-rate reading. Only refreshChartDataDay rewrites it, for chart type
	 * 9, resetting it to "--" first. The week, month and year headers show whatever the last day
	 * pass left here.
	 */
	private String heartRate = "--";
	/**
	 * Latest blood-pressure text, built as avgData/avgshrinkvalue with both values cast to int.
	 * Only the day pass for chart type 11 rewrites it, resetting it to "-/-" first.
	 */
	private String bloodpressure = "-/-";
	/**
	 * Keys "1" to "12" stand for January to December of curDate's year. Each value is the number
	 * of days in that month with non-zero steps, stored as a string. getMonthItemIndex rebuilds
	 * the map, and refreshChartDataYear and getTotalyear parse it.
	 */
	private Map<String, String> indexMonthSport;
	/**
	 * Same keys as indexMonthSport, but each value counts the daily sleep rows in that month. The
	 * year sleep chart divides each monthly total by this count to get a nightly average.
	 */
	private Map<String, String> indexMonthSleep;
	/**
	 * Gate for the next arrow. updateMainActionUI sets it to false when the shown period already
	 * contains today; the next-arrow handler returns at once while it is false.
	 */
	private boolean bClick = false;
	private ImageView ivHistoryPrePage, ivHistoryNextPage;
	private TextView tv_history_date;
	private CalendarCard date_CalendarCard;
	private RelativeLayout rl_date;
	private TextView date_text;
	private TextView day_text;
	private boolean isShowCalendar = false;
	private TextView Triangle_text;
	private Animation loadImageAnimation;
	private boolean is24HourFormat;
	/**
	 * Used by the calendar cell handler to turn the chosen day into curDate and endTime.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Selected day as yyyy-MM-dd. Every date helper and chart fill method parses it, so any other
	 * format makes them throw or fail to parse.
	 */
	private String curDate;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	public static final String ARG_ITEM_ID = "item_id";
	/**
	 * Reloaded from the "userid" running-data value on every new_refreshChartData call.
	 * getChartData uses its own local copies instead.
	 */
	private String uid = "";
	private String macid = "";
	/**
	 * First day of the week or month range (yyyy-MM-dd), or January as yyyy-MM for the year.
	 * refreshData sets it through getStartTime, and the day period leaves it unchanged.
	 */
	private String startPastTime;
	/**
	 * Last day of the range. init and the calendar handler set it directly, and getStartTime
	 * overwrites it each time it runs. The week and month charts query up to this value.
	 */
	private String endTime;
	/**
	 * Time of the last band read, formatted for display, or "--" when none is stored. getChartData
	 * sets it and new_refreshChartData copies it into each chart entity.
	 */
	private String lastReadTime;
	
	private LinearLayout llSyncBandData;
	private ImageView ivSyncBandData;
	ScrollView scrollView;
	private TextView tvConnectState;

	@Override
	public void onDestroy() {
		// Undoes the registerReceiver call in initUI, so the receiver stops calling
		// onNotifyBleState once the fragment is gone.
		mainActivity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be a PremierMainActivity. When there is no activity, no
		// view is built and null is returned.
		mainActivity = (PremierMainActivity) getActivity();
		if (mainActivity == null) {
			return null;
		}

		mRootView = inflater
				.inflate(R.layout.fragment_record_new_premier, container, false);
		// Read once per view creation. getChartData uses it to choose between the time_format
		// resource pattern and the 12-hour pattern for lastReadTime.
		is24HourFormat = android.text.format.DateFormat.is24HourFormat(mainActivity);
		init();

		chart_period = 1;
		
		
		//天、周、月、年 的切换
		tv_history_date = (TextView) mRootView.findViewById(R.id.tv_history_date);
		ivHistoryPrePage = (ImageView) mRootView.findViewById(R.id.ivHistoryPrePage);
        ivHistoryNextPage = (ImageView) mRootView.findViewById(R.id.ivHistoryNextPage);
        // Must run after the three findViewById calls, because it sets listeners on those views
        // and writes the first header text.
        initNavigationBar();
		return mRootView;  
	}
	/**
	 * Wires the previous and next arrows. Each arrow moves curDate by one step of the current
	 * period and then redraws everything; only the next arrow is limited, so that it cannot pass
	 * today.
	 */
	private void initNavigationBar() {
        /* 历史记录页面自定义的 ActionBar 上一天、下一天、或其他切换 */
        // 前一月(日)
        ivHistoryPrePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Date preDate;
                try {
                    // Steps back by one day, 7 days, one calendar month or one year, with no lower
                    // limit. Calendar.add clamps the day for month steps, so stepping back one
                    // month from the 31st lands on the last day of a shorter month, such as the
                    // 30th.
                    switch (chart_period) {
                        case 1://day
                            preDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                            Calendar preCalendar = Calendar.getInstance();
                            preCalendar.setTime(preDate);
                            preCalendar.add(Calendar.DATE, -1);
                            curDate = new SimpleDateFormat("yyyy-MM-dd").format(preCalendar.getTime());
                            break;
                        case 2://week
                        	preDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                    		Calendar preCalendar1 = Calendar.getInstance();
                    		preCalendar1.setTime(preDate);
                    		preCalendar1.add(Calendar.DATE, -7);
                    		curDate = new SimpleDateFormat("yyyy-MM-dd").format(preCalendar1.getTime());
                    		break;
                        case 3://month
                            preDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                    		Calendar preCalendar2 = Calendar.getInstance();
                    		preCalendar2.setTime(preDate);
                    		preCalendar2.add(Calendar.MONTH, -1);
                    		curDate = new SimpleDateFormat("yyyy-MM-dd").format(preCalendar2.getTime());
                    		break;
                        case 4://year
                        	preDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                    		Calendar preCalendar3 = Calendar.getInstance();
                    		preCalendar3.setTime(preDate);
                    		preCalendar3.add(Calendar.YEAR, -1);
                    		curDate = new SimpleDateFormat("yyyy-MM-dd").format(preCalendar3.getTime());
                    		break;
                        default:
                            break;
                    }
                    
                    // Order matters: the header and arrow state come first, then getChartData
                    // recomputes the totals for the new curDate, then refreshData rebuilds the
                    // charts from those totals.
                    updateMainActionUI(chart_activity, chart_period, curDate);
                    getChartData();
                    refreshData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        ivHistoryNextPage.setOnClickListener(new View.OnClickListener() {

            // 下一月(日)
            @Override
            public void onClick(View v) {
                Date nextDate;

                // bClick is false whenever the shown period contains today, so a tap is ignored
                // rather than moving into the future.
                if (!bClick) {
                    return;
                }
                try {
                	String toDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                	Date nowDate = new Date();
                    Calendar nowCalendar = Calendar.getInstance();
            		nowCalendar.setTime(nowDate);
            		
                    // Day and week steps are not clamped here; the arrow state already stops them
                    // at today's period. Month and year steps are clamped to today when a full
                    // step would pass the current moment.
                    switch (chart_period) {
                        case 1://day
                            nextDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                            Calendar nextDayCalendar = Calendar.getInstance();
                            nextDayCalendar.setTime(nextDate);
                            nextDayCalendar.add(Calendar.DATE, 1);
                            curDate = new SimpleDateFormat("yyyy-MM-dd").format(nextDayCalendar.getTime());
                            break;
                        case 2://week
                            nextDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                            Calendar nextWeekCalendar = Calendar.getInstance();
                            nextWeekCalendar.setTime(nextDate);
                            nextWeekCalendar.add(Calendar.DATE, 7);
                            curDate = new SimpleDateFormat("yyyy-MM-dd").format(nextWeekCalendar.getTime());
                            break;
                        case 3://month
                        	nextDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                    		Calendar nextMonthCalendar = Calendar.getInstance();
                    		
                    		nextMonthCalendar.setTime(nextDate);
                    		nextMonthCalendar.add(Calendar.MONTH, 1);
                    		// nowCalendar is the current moment, and nextMonthCalendar is midnight
                    		// of the stepped date. For example, if curDate is the 15th of last
                    		// month and today is the 10th, the step lands on the 15th of this
                    		// month, which is later than now, so curDate becomes today's date.
                    		if (nowCalendar.getTimeInMillis() < nextMonthCalendar
                    				.getTimeInMillis()) {
                    			curDate = new SimpleDateFormat("yyyy-MM-dd").format(nowCalendar.getTime());
                    		} else {
                    			curDate = new SimpleDateFormat("yyyy-MM-dd").format(nextMonthCalendar
                    					.getTime());
                    		}
                    		break;
                            
                        case 4://year
                            nextDate = new SimpleDateFormat("yyyy-MM-dd").parse(curDate);
                            Calendar nextYearCalendar = Calendar.getInstance();
                            nextYearCalendar.setTime(nextDate);
                            nextYearCalendar.add(Calendar.YEAR, 1);
                            // Same clamp for years: stepping forward from a date less than a year
                            // ago gives today rather than a future date.
                            if (nowCalendar.getTimeInMillis() < nextYearCalendar
                                    .getTimeInMillis()) {
                            	curDate = new SimpleDateFormat("yyyy-MM-dd").format(nowCalendar.getTime());
                            } else {
                            	curDate = new SimpleDateFormat("yyyy-MM-dd").format(nextYearCalendar
                                        .getTime());
                            }
                            break;
                        default:
                            break;
                    }
                    
                    updateMainActionUI(chart_activity, chart_period, curDate);
                    getChartData();
                    refreshData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Sets the initial title and arrow state for the curDate that init chose, which is today.
        updateMainActionUI(chart_activity, chart_period, curDate);

    }
	
	/**
	 * Writes the period title into tv_history_date and turns the next arrow on or off. It acts
	 * only when type is 0, and it splits date on "-", so it expects yyyy-MM-dd.
	 */
	private void updateMainActionUI(int type, int option, String date){

        String dates[] = date.split("-");
        
        if (type == 0) {
            switch (option) {
                case 1: {
                    // chart_nav_day_format receives day, month name and year. SysUtils.getMonthDes
                    // takes a zero-based month, which is why 1 is subtracted from the month text.
                    String howDayByFormat = String.format(getResources().getString(R.string.chart_nav_day_format), 
                    		dates[2],
                    		getResources().getString(SysUtils.getMonthDes(Integer.valueOf(dates[1])-1)), 
                    		dates[0]);
                    tv_history_date.setText(howDayByFormat);
                    
                    // The arrow stays enabled for any date other than today; a date on or after
                    // today disables it.
                    if (!new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equalsIgnoreCase(date)) {
                        ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_white));//右箭头可点击
                        ivHistoryNextPage.setClickable(true);
                        bClick = true;
                    } else {
                        ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_gray));//右箭头不可点击
                        ivHistoryNextPage.setClickable(false);
                        bClick = false;
                    }
                    break;
                }
                case 2: {
                	
                	HashMap<String, String> hashMap = null;
					try {
						// Reads the curDate field rather than the date argument. The map from
						// SysUtils.getWeekdate has keys "1" to "7", and the title shows the first
						// and the seventh.
						hashMap = SysUtils.getWeekdate(new SimpleDateFormat("yyyy-MM-dd").parse(curDate));
						if(hashMap != null){
	                        tv_history_date.setText(hashMap.get("1")+" ~ "+hashMap.get("7"));
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
                    
                	String toDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    // Each day that is not today enables the arrow again. The first day equal to
                    // today disables it and leaves the loop, so a week containing today always
                    // ends with the arrow disabled.
                    for (int i = 1; i <= hashMap.size(); i++) {
                    	if(!toDay.equalsIgnoreCase(hashMap.get(""+i))){
                    		ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_white));
                            ivHistoryNextPage.setClickable(true);
                            bClick = true;
                    	}else{
                    		ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_gray));
                            ivHistoryNextPage.setClickable(false);
                            bClick = false;
                            // the week holds today: no later week
                            break;
                    	}
					}
                    break;
                }
                case 3: {
                	String howMonthByFormat = String.format(getResources().getString(R.string.chart_nav_month_format),
                			getResources().getString(SysUtils.getMonthDes(Integer.valueOf(dates[1])-1)),
                    		dates[0]);
                	tv_history_date.setText(howMonthByFormat);
                    
                    // Cutting the last three characters turns yyyy-MM-dd into yyyy-MM, so the
                    // arrow is disabled for any day in the current month.
                    if (!new SimpleDateFormat("yyyy-MM").format(new Date()).equalsIgnoreCase(date.substring(0, date.length()-3))) {
                        ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_white));
                        ivHistoryNextPage.setClickable(true);
                        bClick = true;
                    } else {
                        ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_gray));
                        ivHistoryNextPage.setClickable(false);
                        bClick = false;
                    }
                    break;
                }
                case 4: {
                    tv_history_date.setText(String.format(getResources().getString(R.string.chart_nav_year_format),
                    		dates[0]));
                    
                    // Cutting six characters leaves yyyy, so the arrow is disabled throughout the
                    // current year.
                    if (!new SimpleDateFormat("yyyy").format(new Date()).equalsIgnoreCase(date.substring(0, date.length()-6))) {
                        ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_white));
                        ivHistoryNextPage.setClickable(true);
                        bClick = true;
                    } else {
                        ivHistoryNextPage.setImageDrawable(this.getResources().getDrawable(R.drawable.next_gray));
                        ivHistoryNextPage.setClickable(false);
                        bClick = false;
                    }
                    break;
                }
            }
        }

    }


	/**
	 * Reacts only to PREMIER.BLESTATECHANGED_BROADCAST. A missing "state" extra is read as 0,
	 * which onNotifyBleState shows as disconnected.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
		        int state =arg1.getIntExtra("state", 0);
		        onNotifyBleState(state);
			}
			
		}
	};

	/**
	 * Sets up the calendar card. Tapping an enabled cell selects that day and switches the page to
	 * the day view; the render callback colours each cell by its enabled and checked state.
	 */
	private void initCalendar() {
		date_CalendarCard = (CalendarCard) mRootView
				.findViewById(R.id.date_CalendarCard);
		date_CalendarCard.setOnCellItemClick(new OnCellItemClick() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onCellClick(View v, CardGridItem item) {
				// Redraws the card first so that the previous selection loses its highlight before
				// the tapped cell is coloured.
				date_CalendarCard.notifyChanges();
				if (v.isEnabled()) {
					((TextView) ((CheckableLayout) v).getChildAt(0))
							.setTextColor(getResources().getColor(
									R.color.main_color_text));
					// curDate and endTime both become the tapped day. Later week or month views
					// recompute endTime through getStartTime.
					curDate = sdf.format(item.getDate().getTime());
					endTime = sdf.format(item.getDate().getTime());
					chart_period = 1;
					
					//更新数据
					getChartData();
					initUI();
					
					chart_period = 1;
					// Gives the period selector the same look as a tap on the day button, to match
					// chart_period = 1.
					ll_history_day.setBackgroundResource(R.drawable.left_corners_button_press);
					ll_history_week.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
					ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
					ll_history_year.setBackgroundResource(R.drawable.right_corner_no_press);
					day_text.setTextColor(getResources().getColor(R.color.main_color_text));
					week_text.setTextColor(getResources().getColor(R.color.chart_title_text));
					month_text.setTextColor(getResources().getColor(R.color.chart_title_text));
					year_text.setTextColor(getResources().getColor(R.color.chart_title_text));
					refreshData();
					
					// Hides the card with the upward animation only when it is showing, then puts
					// the chosen date in the label.
					if(date_CalendarCard.getVisibility() == View.VISIBLE){
					    isShowCalendar = false;
	            		Triangle_text.setText("△");
	                setLlDateVisible(1);
					}
					date_text.setText(curDate);
				}
			}
		});
		date_CalendarCard.setOnCellItemChange(new OnCellItemChange() {
			@Override
			public void OnCellItemChange(Calendar date) {
			}
		});
		date_CalendarCard.setOnItemRender(new OnItemRender() {
			@SuppressLint("NewApi")
			@Override
			public void onRender(CheckableLayout v, CardGridItem item) {
				// Shows the day-of-month number. An enabled cell gets white text and a disabled
				// one gets the background colour; a checked cell then overrides either with the
				// main text colour.
				final TextView t = (TextView) v.getChildAt(0);

				t.setText(item.getDayOfMonth().toString());
				t.setBackground(getResources().getDrawable(
						R.drawable.calendar_bg));

				if (v.isEnabled()) {
					t.setTextColor(getResources().getColor(R.color.white));
				} else {
					t.setTextColor(getResources().getColor(
							R.color.main_color_bg));
				}

				if(v.isChecked()){
					t.setTextColor(getResources().getColor(R.color.main_color_text));
				}
			}
		});

		date_CalendarCard.notifyChanges();
	}
	
	/**
	 * Style 1 slides the card up and hides it; any other value slides it down and shows it at
	 * once.
	 */
	public void setLlDateVisible(int style){
		if(style == 1){
			loadImageAnimation = AnimationUtils.loadAnimation(mainActivity,
	    			R.anim.btn_up);
	    	date_CalendarCard.startAnimation(loadImageAnimation);
	        loadImageAnimation.setAnimationListener((new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Visibility is set to GONE only when the animation ends, so the upward slide
					// stays visible while it runs.
					date_CalendarCard.setVisibility(View.GONE);
				}
			}));
		}else{
			loadImageAnimation = AnimationUtils.loadAnimation(mainActivity,
	    			R.anim.btn_down);
	        // Inverts whatever fill-after setting the loaded btn_down animation has before
	        // starting it.
	        loadImageAnimation.setFillAfter(!loadImageAnimation.getFillAfter());
	        date_CalendarCard.startAnimation(loadImageAnimation);
	        date_CalendarCard.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void init() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		curDate = sdf.format(new Date());
		endTime = sdf.format(Calendar.getInstance().getTime());
		
		getChartData();
		initDb();
		initUI();
		refreshData();
	}
	
	/**
	 * Takes the static helper held by PremierMainActivity; every later query in this class passes
	 * this field.
	 */
	private void initDb() {
        iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
    }
	
	


    /**
     * Looks up the root views and attaches the menu, period, sync and share listeners. It also
     * shows the stored BLE state and registers the state receiver. Running it again registers the
     * receiver again and replaces the listeners.
     */
    @SuppressLint("SimpleDateFormat")
    private void initUI()
    {
    	scrollView = (ScrollView) mRootView.findViewById(R.id.scrollView);

        LinearLayout llMenu = (LinearLayout) mRootView.findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On pages 1 and 4 the menu opens PremierMainFragment; on any other page it opens
                // PremierSettingPersonCenterFragment. In both cases the activity is told the new
                // fragment and its name.
                if(PremierMainActivity.currentPage == 1) {

                    Fragment mPremierFragment = new PremierMainFragment();
                    FragmentManager fmgr = mainActivity.getFragmentManager();
                    FragmentTransaction transaction = fmgr.beginTransaction();

                    transaction.replace(R.id.content_pane, mPremierFragment);
                    transaction.commit();
                    mainActivity.setFragment(mPremierFragment);
                    mainActivity.setmCurFragmentName("PremierMainFragment");
                }
                else if(PremierMainActivity.currentPage == 4)
                {

                    Fragment mPremierFragment = new PremierMainFragment();
                    FragmentManager fmgr = mainActivity.getFragmentManager();
                    FragmentTransaction transaction = fmgr.beginTransaction();

                    transaction.replace(R.id.content_pane, mPremierFragment);
                    transaction.commit();
                    mainActivity.setFragment(mPremierFragment);
                    mainActivity.setmCurFragmentName("PremierMainFragment");

                }
                else
                {
                    PremierSettingPersonCenterFragment pScenterFragment = new PremierSettingPersonCenterFragment();
                    FragmentManager fmgr = mainActivity.getFragmentManager();
                    FragmentTransaction transaction = fmgr.beginTransaction();
                    transaction.replace(R.id.content_pane, pScenterFragment);
                    transaction.commit();
                    mainActivity.setFragment(pScenterFragment);
                    mainActivity.setmCurFragmentName("PremierSettingPersonCenterFragment");
                }
            }
        });

        // Fills screenWidth and screenHeight from the default display in pixels; they are only
        // logged here.
        DisplayMetrics metric = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        this.screenWidth = metric.widthPixels; // 屏幕宽度（像素）
        this.screenHeight = metric.heightPixels; // 屏幕高度（像素）
        Log.i("Main", "Width = " + this.screenWidth);
        Log.i("Main", "Height = " + this.screenHeight);
        float density = this.getResources().getDisplayMetrics().density;

        // Fixed chart height, passed as row_height to every chart entity the fill methods build.
        chartHeight = 236;
        SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormat_date_month = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat simpleDateFormat_date_year = new SimpleDateFormat("yyyy");
        Date date = new Date();
        chart_day = simpleDateFormat_date.format(date);
        chart_month = simpleDateFormat_date_month.format(date);
        chart_year = simpleDateFormat_date_year.format(date);
        chart_period = 1;
        // period selectors (day / week / month / year)
        ll_history_day = (LinearLayout)this.mRootView.findViewById(R.id.ll_history_day);
        ll_history_week = (LinearLayout)this.mRootView.findViewById(R.id.ll_history_week);
        ll_history_month = (LinearLayout)this.mRootView.findViewById(R.id.ll_history_month);
        ll_history_year = (LinearLayout)this.mRootView.findViewById(R.id.ll_history_year);
        day_text = (TextView)mRootView.findViewById(R.id.day_text);
        week_text = (TextView)mRootView.findViewById(R.id.week_text);
        month_text = (TextView)mRootView.findViewById(R.id.month_text);
        year_text= (TextView)mRootView.findViewById(R.id.year_text);

        // Each period button sets chart_period and restyles all four buttons. refreshData runs
        // before updateMainActionUI, so the range from getStartTime is ready before the title is
        // redrawn; the totals from the last getChartData are reused.
        ll_history_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chart_period = 1;
                ll_history_day.setBackgroundResource(R.drawable.left_corners_button_press);
                ll_history_week.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
                ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
                ll_history_year.setBackgroundResource(R.drawable.right_corner_no_press);
                day_text.setTextColor(getResources().getColor(R.color.main_color_text));
                week_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                month_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                year_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                refreshData();
                updateMainActionUI(chart_activity, chart_period, curDate);
            }
        });

        ll_history_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chart_period = 2;
                ll_history_week.setBackgroundResource(R.drawable.center_chart_button_press);
                ll_history_day.setBackgroundResource(R.drawable.left_corner_button);
                ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
                ll_history_year.setBackgroundResource(R.drawable.right_corner_no_press);
                day_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                week_text.setTextColor(getResources().getColor(R.color.main_color_text));
                month_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                year_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                refreshData();
                updateMainActionUI(chart_activity, chart_period, curDate);
            }
        });

        ll_history_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chart_period = 3;
                ll_history_month.setBackgroundResource(R.drawable.center_chart_button_press);
                ll_history_week.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
                ll_history_day.setBackgroundResource(R.drawable.left_corner_button);
                ll_history_year.setBackgroundResource(R.drawable.right_corner_no_press);
                day_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                week_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                month_text.setTextColor(getResources().getColor(R.color.main_color_text));
                year_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                refreshData();
                updateMainActionUI(chart_activity, chart_period, curDate);
            }
        });

        ll_history_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chart_period = 4;
                ll_history_year.setBackgroundResource(R.drawable.right_corners_button);
                ll_history_week.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
                ll_history_month.setBackgroundResource(R.drawable.dup_sharp_radius_20_normal);
                ll_history_day.setBackgroundResource(R.drawable.left_corner_button);
                day_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                week_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                month_text.setTextColor(getResources().getColor(R.color.chart_title_text));
                year_text.setTextColor(getResources().getColor(R.color.main_color_text));
                refreshData();
                updateMainActionUI(chart_activity, chart_period, curDate);
            }
        });

        tvConnectState = (TextView) this.mRootView.findViewById(R.id.tvConnectState);

        llSyncBandData = (LinearLayout) this.mRootView.findViewById(R.id.llSyncBandData);
        // Starts a manual sync. It is refused with a warning when the stored Gear_Auth_Flag is
        // non-zero. Integer.valueOf throws on a non-numeric stored flag.
        llSyncBandData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BleFragmentActivity activity = (BleFragmentActivity) getActivity();
                if (activity == null) {
                    return;
                }
                {
                    final String strAuthFlag = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0));
                    if(Integer.valueOf(strAuthFlag) != 0)
                    {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_warning)
                                .setMessage(R.string.app_auth_error_499)
                                .setPositiveButton(R.string.action_ok, null)
                                .show();
                        return;
                    }
                }
                {
                    Intent intent = new Intent();
                    intent.setClass(activity, SyncDataActivity.class);
                    // Request code 6 is the one onActivityResult checks, so the charts are
                    // recomputed when the sync screen closes.
                    startActivityForResult(intent, 6);
                    // Called right after the sync screen is started, telling the host activity to
                    // read history from the band.
                    activity.syncHistoryDataManual(true);
                }
            }
        });
        ivSyncBandData = (ImageView) this.mRootView.findViewById(R.id.ivSyncBandData);

        LinearLayout llShare = (LinearLayout) this.mRootView.findViewById(R.id.llShare);
        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Passes the hosting activity and an empty string to ScreenShot.share.
            	ScreenShot.share(getActivity(), "");
            }
        });

        // Seeds the label and sync button from the stored cur_ble_state, default 0, so they are
        // correct before any broadcast arrives.
        int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        this.onNotifyBleState(bleState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
        // Paired with unregisterReceiver in onDestroy.
        mainActivity.registerReceiver(receiver, filter);


    }


    /**
     * Redraws every chart for the current curDate and chart_period. It is synchronized, so calls
     * from the button, arrow and activity-result paths run one at a time.
     */
    public synchronized void refreshData(){
        // the day view keeps the current start time
        switch (chart_period){
            // getStartTime(1), (2) and (3) give the week, month and year start, and each also
            // overwrites endTime. For the day view both fields keep their previous values, because
            // the day chart reads curDate directly.
            case 2:
                startPastTime = getStartTime(1);
                break;

            case 3:
                startPastTime = getStartTime(2);
                break;

            case 4:
                startPastTime = getStartTime(3);
                break;

            default:
                break;
        }

        Log.i("PremierRecordNew","startPastTime "+startPastTime);
        // Total and deep sleep are shown in every period; only the heart and blood-pressure cards
        // depend on the period further down.
        mRootView.findViewById(R.id.new_total).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.new_deep).setVisibility(View.VISIBLE);

        // Arguments are period, chart type, day, layout slot and title. Chart types 1–5 are steps,
        // calories, distance, total sleep and deep sleep, and slots 1–5 select the matching
        // layouts.
        new_refreshChartData(chart_period, 1, curDate, 1, getResources().getString(R.string.main_step_text1));
        new_refreshChartData(chart_period, 2, curDate, 2, getResources().getString(R.string.calorie_goal));
        new_refreshChartData(chart_period, 3, curDate, 3, getResources().getString(R.string.distance));

        new_refreshChartData(chart_period, 4, curDate, 4, getResources().getString(R.string.sleep_total));
        new_refreshChartData(chart_period, 5, curDate, 5, getResources().getString(R.string.sleep_deep_chart));

        // Both flags are set true just before the version check; the branch below reads
        // issupport_automatic_detection.
        SysUtils.issupport_automatic_detection = true;
        SysUtils.issupport_heart_threshold = true;

        // Only a 12-character version string is examined, and characters 4 to 7 are handed to the
        // SysUtils checks. For any other length, blood pressure stays enabled.
        final String strSoftVersion = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());
        boolean isSupportBloodPress = true;
        if(strSoftVersion.length() == 12)
        {
            final String strSubSoftVersion = strSoftVersion.substring(4, 8);
            SysUtils.isSupportNewFeatures(strSubSoftVersion);
            isSupportBloodPress =  SysUtils.isSupportBooldPress(strSubSoftVersion);
        }
        if(SysUtils.issupport_automatic_detection){
            // Heart rate (type 9, slot 8) and blood pressure (type 11, slot 9) are drawn only in
            // the day view; for other periods both cards are hidden.
            if(chart_period==1){
                new_refreshChartData(chart_period, 9, curDate, 8, getResources().getString(R.string.main_heart));

                if(isSupportBloodPress)
                {
                    new_refreshChartData(chart_period, 11, curDate, 9, getResources().getString(R.string.main_bloodpressure));
                    mRootView.findViewById(R.id.new_bloodPressure).setVisibility(View.VISIBLE);
                }
                else
                {
                    mRootView.findViewById(R.id.new_bloodPressure).setVisibility(View.GONE);
                }

                mRootView.findViewById(R.id.new_heart).setVisibility(View.VISIBLE);
            }
            else{
                mRootView.findViewById(R.id.new_bloodPressure).setVisibility(View.GONE);
                mRootView.findViewById(R.id.new_heart).setVisibility(View.GONE);
            }
        }else{

            mRootView.findViewById(R.id.new_bloodPressure).setVisibility(View.GONE);
            mRootView.findViewById(R.id.new_heart).setVisibility(View.GONE);
        }
    }


    /**
     * Maps a BLE state code to the label text and the sync button's state. Codes 0 and 1 disable
     * the button and codes 2 to 5 enable it. Any other code shows the disconnected text and leaves
     * the button unchanged.
     */
    public void onNotifyBleState(int bleState) {
        PremierMainActivity activity = (PremierMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        String text = resources.getString(R.string.state_disconnected);
        // The null checks cover calls made before initUI has looked up the sync views.
        switch (bleState) {
            case 0: // disconnected
                text = resources.getString(R.string.state_disconnected);
                if(ivSyncBandData != null)
                {
                    ivSyncBandData.setImageResource(R.drawable.sync_band_data_disenable);
                }
                if(llSyncBandData != null)
                {
                    llSyncBandData.setClickable(false);
                }

                break;

            case 1: // connecting
                text = resources.getString(R.string.state_connecting);
                if(ivSyncBandData != null)
                {
                    ivSyncBandData.setImageResource(R.drawable.sync_band_data_disenable);
                }
                if(llSyncBandData != null)
                {
                    llSyncBandData.setClickable(false);
                }

                break;

            case 2: // connected
                text = resources.getString(R.string.state_connected);
                if(ivSyncBandData != null)
                {
                    ivSyncBandData.setImageResource(R.drawable.sync_band_data_enable);
                }
                if(llSyncBandData != null)
                {
                    llSyncBandData.setClickable(true);
                }

                break;

            case 3: // connection completed
                text = resources.getString(R.string.state_connected_completed);
                if(ivSyncBandData != null)
                {
                    ivSyncBandData.setImageResource(R.drawable.sync_band_data_enable);
                }
                if(llSyncBandData != null)
                {
                    llSyncBandData.setClickable(true);
                }

                break;

            case 4: // connection failed
                text = resources.getString(R.string.state_connected_failed);
                if(ivSyncBandData != null)
                {
                    ivSyncBandData.setImageResource(R.drawable.sync_band_data_enable);
                }
                if(llSyncBandData != null)
                {
                    llSyncBandData.setClickable(true);
                }

                break;

            case 5: // sending data failed
                text = resources.getString(R.string.state_send_data_failed);
                if(ivSyncBandData != null)
                {
                    ivSyncBandData.setImageResource(R.drawable.sync_band_data_enable);
                }
                if(llSyncBandData != null)
                {
                    llSyncBandData.setClickable(true);
                }

                break;

            default:
                break;
        }
        // tvConnectState is set for every code, including unknown ones.
        tvConnectState.setText(text);
    }
	
	/**
	 * Builds the year chart for curDate's calendar year. It has 14 slots indexed by month number,
	 * January to December, with empty slots 0 and 13 around them. Totals, averages and header
	 * values are written to the *_year fields and the entity.
	 */
	private void refreshChartDataYear(int chartActivityType,newChartEntity mNewChartEntity,List<String> hList,List<String> dataList, 
			HashMap<String, SportHistoryItem> alHistoryItemYear,HashMap<String, SleepHistoryItem> alSleepHistoryItemYear,HashMap<String, HealthHistoryItem> healthMonthMap) {// 年
		
		// Fixed scale values for the year chart, consumed by the chart view.
		mNewChartEntity.scale = 3;
		mNewChartEntity.scale2 = 1;
		mNewChartEntity.row_height = chartHeight;
		mNewChartEntity.row_weight = 13;
		mNewChartEntity.padding_weight = 8;
		
		String hString = "";
		
		// getMonthTime(0) is always "12", so this end label is always 13.
		int iDateHalfMonth = Integer.parseInt(getMonthTime(0)) + 1;
		
		// getMonthTime(12) asks for month -1, which wraps to December of the previous year, so the
		// first label is 12. The 14 labels then run Dec, Jan … Dec, 13, and the third field is 1
		// on Jan, Apr, Jul, Oct and the last Dec.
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
		
		hList.add(iDateHalfMonth + "," + iDateHalfMonth + ",0");
		

		mNewChartEntity.hList = hList;
		
		//*****1. 计算gitem数据 START*******//
		String start_date= "",end_date="";
		Date tmp_curDate;
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy");
		ParsePosition pos = new ParsePosition(0);
		tmp_curDate = mFormat.parse(curDate, pos);
		//开始时间、结束时间
		start_date = mFormat.format(tmp_curDate) + "-01";
		
		Calendar cal_start_date = Calendar.getInstance();
		cal_start_date.setTime(tmp_curDate);
		end_date = mFormat.format(cal_start_date.getTime()) + "-12";

		// dd is set to the first day of curDate's month; the month field is then forced to January
		// and moved to December to get the yyyy-MM query bounds.
		Calendar dd = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		try {
			dd.setTime(format.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String xdate = format.format(dd.getTime());
		int curMonth = dd.get(Calendar.MONTH);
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
		
		int mStepRate = 1;
		int mDistanceRate = 1;
		// Stored daily goals with defaults 10000, 6000 and 300. Multiplying by 30 compares each
		// month with thirty days of goal: a month of 150000 steps against 10000 × 30 gives a goal
		// rate of 50.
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
		
		mStepGoalRate = mStepGoalRate * 30;
		mDistanceGoalRate = mDistanceGoalRate * 30;
		mCalorieGoalRate = mCalorieGoalRate * 30;
		
		// Maxima start at 1, so the rate divisions below never divide by zero, and a year without
		// data gives rates of 0.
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
		// First pass finds the largest monthly steps, distance and calories, which the second pass
		// needs as divisors.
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
			
			// The key's second "-"-separated part is read as the month number, so slot 1 is
			// January and slot 12 is December.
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
			
			// Slots with no row keep their zero from array creation.
			amountstep[datetmp] = item_step;
			amountdistance[datetmp] = item_distance;
			amountcalorie[datetmp] = item_calorie;
			
			// Percentage of thirty days of goal, truncated by integer division.
			amountStep9[datetmp] = item_step * 100 / mStepGoalRate;
			int distanceGoalRate = 0;
			try {
				distanceGoalRate = (item_distance * 100) / mDistanceGoalRate;
			} catch (Exception e) {
				//距离目标为0时按0计
			}
			amountDistance9[datetmp] = distanceGoalRate;
			amountCalorie9[datetmp] = (item_calorie * 100) / mCalorieGoalRate;
			
			// Percentage of the best month: a month with half the top month's steps gets 50.
			amountStep11[datetmp] = (item_step * 100) / mAmountMaxStep;
			amountDistance11[datetmp] = (item_distance * 100)/ mAmountMaxDistance;
			amountCalorie11[datetmp] = (item_calorie * 100) / mAmountMaxCalorie;
			
			// Counts months with steps, so the averages below are per active month. Two active
			// months of 120000 and 60000 steps average 90000.
			if (item_step != 0)
				iDayCount2_temp ++;
		}
		
		// Year distance and calories come from the summed steps, not from summing the monthly
		// values.
		Chart_Dis_year = PremierMainActivity.calcDistance(Chart_Step_year);
		Chart_Cal_year = PremierMainActivity.calcCalorie(Chart_Step_year);
		
		if (iDayCount2_temp == 0) {
			Steps_year_averageData = 0;
			Dis_year_averageData = 0;
			Cal_year_averageData = 0;
		} else {
			Steps_year_averageData = (Chart_Step_year / iDayCount2_temp);
			Dis_year_averageData = (Chart_Dis_year / iDayCount2_temp);
			Cal_year_averageData = (Chart_Cal_year / iDayCount2_temp);
		}
		
		// Keys are "n,true" when n is a multiple of 5 and "n,false" otherwise. The key for slot i
		// uses n = i + 1, so March (slot 3) is stored under "4,false".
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
			
			mStepRate = amountStep11[i];//最大值
			mDistanceRate = amountDistance11[i] ;
			int mCalorieRate = amountCalorie11[i] ;
			if (mStepRate < 0) mStepRate = 0;
			if (mDistanceRate < 0) mDistanceRate = 0;
			if (mCalorieRate < 0) mCalorieRate = 0;
			
			// The item carries the raw amounts, the goal rates and the percentages of the best
			// month, matching what the week and month charts build.
			tmp_SportHistoryItem = new SportHistoryItem(mStepGoalRate, mDistanceGoalRate, mCalorieGoalRate, "");

			tmp_SportHistoryItem.setStepGoalRate(mAmountMaxStepGoalRate);//目标
			tmp_SportHistoryItem.setDistanceGoalRate(mAmountMaxDistanceGoalRate);
			tmp_SportHistoryItem.setCalorieGoalRate(mAmountMaxCalorieGoalRate);

			tmp_SportHistoryItem.setStepRate(mStepRate);//最大值
			tmp_SportHistoryItem.setDistanceRate(mDistanceRate);
			tmp_SportHistoryItem.setCalorieRate(mCalorieRate);

			alHistoryItemYear.put(hString, tmp_SportHistoryItem);
		}
		//*****1. 计算gitem数据 END*******//
		
		/************睡眠 START********/
		HashMap<String, SleepHistoryItem> alHistoryItem3 = IBraceletplusSQLiteHelper.getSleepHistory(//用户睡觉总信息
				iBraceletplusHelper, "sleep_history_statistic_month", uid,macid, 1, hs_date, es_date).getAlHistoryItem();
		SleepHistoryItem tmp_SleepHistoryItem =null;
		
		// Monthly sleep rows for the same January-to-December range.
		Iterator iterator3 = alHistoryItem3.entrySet().iterator();
		
		// Goal in hours, default 8. The rates below multiply it by 3600, so stage values are
		// compared in seconds.
		int SleepGoalhour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(//user sleep goal
				iBraceletplusHelper, "goal_sleep",
				String.valueOf(8)));
		
		// The sleep maxima also start at 1. They are taken from the undivided monthly totals, so
		// the rates below compare each month's total with them.
		int mMaxAwake = 1;
		int mMaxExtremelyLight = 1;
		int mMaxLight = 1;
		int mMaxDeep = 1;

		// Largest undivided monthly total of each stage, computed before the averaging below
		// changes the items.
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
		
		// Reset here and summed again over curDate's year, replacing the values getTotalyear set.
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
			
			Chart_Total_year += tmp_SleepHistoryItem.getmDeep();
			Chart_Total_year += tmp_SleepHistoryItem.getmLight();
			Chart_Total_year += tmp_SleepHistoryItem.getmAwake();
			Chart_Total_year += tmp_SleepHistoryItem.getmExtremelyLight();
			
			Chart_Deep_year += tmp_SleepHistoryItem.getmDeep();
			
			//***计算 秒 和 小时分钟
			String date = key.split("-")[1];
			// Month number from the key, used both as the slot and to look up the night count.
			int datetmp = Integer.valueOf(date);
			
			int iMonthDays;//该月天数
			// getMonthTime(0) to (11) give "12" down to "01", so every month from 1 to 12 finds
			// its night count in indexMonthSleep; only another value falls through to 0.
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
				iMonthDays = 0;
			}
			
			// Turns each monthly stage total into a per-night average. With a count of 0 the
			// totals stay undivided.
			if(iMonthDays!=0){
				tmp_SleepHistoryItem.setmAwake(tmp_SleepHistoryItem.getmAwake()/iMonthDays);
				tmp_SleepHistoryItem.setmExtremelyLight(tmp_SleepHistoryItem.getmExtremelyLight()/iMonthDays);
				tmp_SleepHistoryItem.setmLight(tmp_SleepHistoryItem.getmLight()/iMonthDays);
				tmp_SleepHistoryItem.setmDeep(tmp_SleepHistoryItem.getmDeep()/iMonthDays);
			}

			//*************
			tmp_SleepHistoryItem.setmAwakeGoalRate(tmp_SleepHistoryItem.getmAwake()*100/(SleepGoalhour*60*60));//计算months的 goal rate
			// Goal rates compare the nightly average with the goal: 25920 seconds against an
			// 8-hour goal of 28800 gives 90.
			tmp_SleepHistoryItem.setmExtremelyLightGoalRate(tmp_SleepHistoryItem.getmExtremelyLight()*100/(SleepGoalhour*60*60));
			tmp_SleepHistoryItem.setmLightGoalRate(tmp_SleepHistoryItem.getmLight()*100/(SleepGoalhour*60*60));
			tmp_SleepHistoryItem.setmDeepGoalRate(tmp_SleepHistoryItem.getmDeep()*100/(SleepGoalhour*60*60));
			//*************--- 用于顶格：最大值
			
			if(mMaxAwake<=0)
				tmp_SleepHistoryItem.setmAwakeRate(0);
			else 
				tmp_SleepHistoryItem.setmAwakeRate(tmp_SleepHistoryItem.getmAwake()*Math.max(iMonthDays, 1)*100/mMaxAwake);

			// Example: a total of 100000 over 10 nights averages 10000, is multiplied back to
			// 100000 and is then divided by the largest monthly total.
			if(mMaxExtremelyLight<=0)
				tmp_SleepHistoryItem.setmExtremelyLightRate(0);
			else
				tmp_SleepHistoryItem.setmExtremelyLightRate(tmp_SleepHistoryItem.getmExtremelyLight()*Math.max(iMonthDays, 1)*100/mMaxExtremelyLight);

			if(mMaxLight<=0)
				tmp_SleepHistoryItem.setmLightRate(0);
			else
				tmp_SleepHistoryItem.setmLightRate(tmp_SleepHistoryItem.getmLight()*Math.max(iMonthDays, 1)*100/mMaxLight);

			if(mMaxDeep<=0)
				tmp_SleepHistoryItem.setmDeepRate(0);
			else
				tmp_SleepHistoryItem.setmDeepRate(tmp_SleepHistoryItem.getmDeep()*Math.max(iMonthDays, 1)*100/mMaxDeep);
			// Note that the item from the query map is changed in place, then stored in its
			// month's slot.
			amount4[datetmp] = tmp_SleepHistoryItem;
			// Adds up nights over all months, so the yearly averages are per night of sleep data.
			iDayCount4 += iMonthDays;
		}
		// Converts the summed seconds to whole minutes before averaging.
		Chart_Total_year = Chart_Total_year / 60;//分钟
		//mDeep
		Chart_Deep_year = Chart_Deep_year / 60;//分钟

		// The average is taken over the nights with sleep, as the bars are.
		if (iDayCount4 == 0) {
			Total_year_averageData = 0;
			Deep_year_averageData = 0;
		} else {
			Total_year_averageData = (Chart_Total_year / iDayCount4);
			Deep_year_averageData = (Chart_Deep_year / iDayCount4);
		} 

		// Months without sleep rows, and slots 0 and 13, map to null.
		for (int i = 0; i < 14; i++) {
			if ((i + 1) % 5 == 0) {
				hString = (i + 1) + ",true";
			} else {
				hString = (i + 1) + ",false";
			}
			alSleepHistoryItemYear.put(hString, amount4[i]);//***数据在此：key和value
		}
		/************睡眠 END********/

		/************健康 START********/
		ArrayList<HealthHistoryItem> healthDataHistoryInfo;
		HealthHistoryItem item;
		
		// Heart-rate rows (kind 1), grouped by "%Y-%m" and placed in their month's slot; the
		// blood-pressure block below uses kind 4 the same way.
		if (chartActivityType == 9) {
			HealthHistoryItem[] amount9 = new HealthHistoryItem[14];
			SimpleDateFormat mFormat9 = new SimpleDateFormat("yyyy-MM");
			Calendar cal_start_time9 = (Calendar) dd.clone();
			// The health range ends at the month after December of curDate's year.
			cal_start_time9.add(Calendar.MONTH, 1);
			String endTime9 = mFormat9.format(cal_start_time9.getTime());
			healthDataHistoryInfo = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid,macid,
					1, hs_date, endTime9, "%Y-%m");
			
			for (int i = 0; i < healthDataHistoryInfo.size(); i++) {
				item = healthDataHistoryInfo.get(i);
				// The empty if-chain does nothing, so every row goes to the slot of its month
				// number.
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
				
				amount9[datetmp] = item;
			}
			
			for (int i = 0; i < 14; i++) {
				if ((i + 1) % 5 == 0) {
					hString = (i + 1) + ",true";
				} else {
					hString = (i + 1) + ",false";
				}
				healthMonthMap.put(hString, amount9[i]);
			}
		}
		
		if (chartActivityType == 11) {
			HealthHistoryItem[] amount11 = new HealthHistoryItem[14];
			SimpleDateFormat mFormat11 = new SimpleDateFormat("yyyy-MM");
			Calendar cal_start_time11= (Calendar) dd.clone();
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
				healthMonthMap.put(hString, amount11[i]);
			}
		}
		//**更新head数据
		switch (mNewChartEntity.chartActivityType) {
		case 1: {
			// The goal rounds the best month up to the next thousand steps: 123456 becomes 124000,
			// and exactly 124000 becomes 125000.
			String goal = (((mAmountMaxStep / (1000)) +1 )* 1000)+"";//目标(根据最大值)
			mNewChartEntity.chartGoal = goal;
			
			String steps = this.Chart_Step_year + "";//图表center value
			mNewChartEntity.lastDataValue = steps;
			
			String Step_averageData = this.Steps_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Step_averageData;
			break;
		}
		
		case 2: {
			// Calorie goal: calcCalorie of that rounded step count, then Math.ceil, plus 1.
			String goal = (int)Math.ceil(BleFragmentActivity.calcCalorie((((mAmountMaxStep / (1000))+1 )*1000)))+1+"";//目标(根据最大值)
			mNewChartEntity.chartGoal = goal;
			
			String cal = this.Chart_Cal_year + "";//图表center value
			mNewChartEntity.lastDataValue = cal;
			
			String Cal_averageData = this.Cal_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Cal_averageData;
			break;
		}
		
		case 3: {
			// Distance goal: calcDistance of the rounded step count divided by 1000, plus 1.
			String goal = ((int)Math.ceil(BleFragmentActivity.calcDistance((((mAmountMaxStep / (1000))+1 )*1000)))/1000+1) +"";//目标(根据最大值)
			mNewChartEntity.chartGoal = goal;
			
			String distance = this.Chart_Dis_year + "";//图表center value
			mNewChartEntity.lastDataValue = distance;
			
			String Distance_averageData = this.Dis_year_averageData + "";//图表center value
			mNewChartEntity.averageData = Distance_averageData;
			break;
		}
		
		case 4: {
			// Sleep charts use the goal in hours; their values are minute totals and per-night
			// averages.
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
			// Heart-rate and blood-pressure charts use a fixed goal of 220 and show the last
			// day-view reading.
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
		// Same scale and padding values as the week chart.
		entity.scale = 7;
		entity.scale2 = 1;
		entity.row_height = chartHeight;
		entity.row_weight = 13;
		entity.padding_weight = 8;

		// In month mode getDayTime(i) means day i of curDate's month. Day 0 rolls back to the last
		// day of the previous month, so the first label is, for example, 31. The third field is 1
		// on days 1, 8, 16 and 23.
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

		// Always adds four labels. In a 30-day month, 28 and 29 are plain, 30 comes back null and
		// is added flagged through getDayTimeActualMax, and 31 rolls over to 1 of the next month.
		for (int i = 28; i <= 31; i++) {
			if (getDayTime(i) != null) {
				hList.add(Integer.parseInt(getDayTime(i)) + ","+ Integer.parseInt(getDayTime(i)) + "," + "" + 0);
			} else {
				hList.add(Integer.parseInt(getDayTimeActualMax(i)) + ","+ Integer.parseInt(getDayTimeActualMax(i)) + "," + "" + 1);
			}
		}
		// Closing label: the previous month's last day plus 1, such as 32. Together these make the
		// 33 labels that match the 33 slots.
		hList.add(Integer.parseInt(getDayTime(0)) + 1 + "," + (Integer.parseInt(getDayTime(0)) + 1) + "," + "" + 0);
		entity.hList = hList;
		// Daily step rows from startPastTime to endTime, which refreshData set to the first and
		// last day of curDate's month.
		SportHistory mSportHistory = IBraceletplusSQLiteHelper.getSportHistory(
				iBraceletplusHelper, "sport_history_statistic_day", uid,
				macid, 1,startPastTime,endTime);
		
		Log.i("mytest", "month startPastTime :" + startPastTime + " , endTime ；" + endTime);
		
		HashMap<String, SportHistoryItem> mHashMap = mSportHistory.getAlHistoryItem();
		Iterator<Entry<String, SportHistoryItem>> iter = mHashMap.entrySet().iterator();
		int goal_step = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
		int goal_distance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance",
				String.valueOf(6000)));
		int goal_calorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));
		
		int i = 0;
		
		// Start at 1 so the percentage divisions below never divide by zero.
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
		iter = mHashMap.entrySet().iterator();
		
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
		    // The third part of the yyyy-MM-dd key is the slot, 1 to 31, so slots 0 and 32 stay
		    // empty.
		    int dayOfMonth = Integer.valueOf(timeL[2]);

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
		    lastSteps[dayOfMonth] = step;
		    lastDistance[dayOfMonth] = distance;
		    lastCalories[dayOfMonth] = calorie;
		    
		    // Daily goal rates: 7500 steps against a 10000 goal gives 75.
		    lastGoalRateSteps[dayOfMonth] = (step * 100) / goal_step;
		    int distanceGoalRate = 0;
		    try {
		    	distanceGoalRate = (distance * 100) / goal_distance;
			} catch (Exception e) {
			}
		    lastGoalRateDistance[dayOfMonth] = distanceGoalRate;
		    lastGoalRateCalories[dayOfMonth] = (calorie * 100) / goal_calorie;
		    
		    // Share of the best day in the month, from 0 to 100.
		    lastRateSteps[dayOfMonth] = (step * 100) / maxSteps;
		    lastRateDistance[dayOfMonth] = (distance * 100) / maxDistance;
		    lastRateCalories[dayOfMonth] = (calorie * 100) / maxCalorie;
		    
		    // Only days with steps count toward the averages, so rest days do not lower them.
		    if (step != 0) {
		    	countdata++;
			} 
		}

		// Month distance and calories come from the summed steps, replacing what getTotalmonth
		// stored.
		Chart_Dis_month = mainActivity.calcDistance(Chart_Step_month);
		Chart_Cal_month = mainActivity.calcCalorie(Chart_Step_month);
		if(countdata == 0){
		Steps_month_averageData = 0;
		Cal_month_averageData = 0;
		Dis_month_averageData = 0;
		}else{
		Steps_month_averageData = (Chart_Step_month / countdata);
		Cal_month_averageData = (Chart_Cal_month / countdata);
		Dis_month_averageData = (Chart_Dis_month / countdata);
		}

		// 33 slots keyed like the year chart: day 10 is slot 10 under key "11,false".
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
		// Daily sleep rows over the same month range.
		HashMap<String, SleepHistoryItem> mSleepHashMap = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", uid,
				macid, 1,startPastTime,endTime).getAlHistoryItem();
		Iterator<Entry<String, SleepHistoryItem>> iter2 = mSleepHashMap.entrySet().iterator();

		int goal_sleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(8)));
		
		// Start at 1 so that the percentage divisions in the loop below stay defined.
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
			// Raw stage values summed over the month; they become minutes after the loop.
			Chart_Total_month += (sleepHistoryItem.getmDeep() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmAwake() + sleepHistoryItem.getmExtremelyLight());  
			Chart_Deep_month += sleepHistoryItem.getmDeep();
			
			String time = strItem;
		    String timeL[] = time.split("-");
		    String timeChinse = time.substring(5, time.length());
		    int dayOfMonth = Integer.valueOf(timeL[2]);
			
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
			// Share of the nightly goal: 21600 seconds of light sleep against an 8-hour goal gives
			// 75.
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
			// Every sleep row is counted in days, including rows whose stages are all zero.
			lastSleepItems[dayOfMonth] = sleepHistoryItem;
			days++;
		}
		// Converted to minutes before averaging per night.
		Chart_Total_month = Chart_Total_month /60 ;
		Chart_Deep_month = Chart_Deep_month /60 ;
		if(days == 0){
		Total_month_averageData= 0;
		Deep_month_averageData= 0;
		}else{
		Total_month_averageData = (Chart_Total_month / days);
		Deep_month_averageData = (Chart_Deep_month / days);	
		}
		
		// Days without a sleep row map to null.
		for (int j = 0; j < 33; j++) {
			String date = "";

			date = ((j + 1) % 5 == 0) ? (j + 1) + ",true" : (j + 1) + ",false";
			hmSleepData.put(date, lastSleepItems[j]);
		}

		// Heart-rate rows (kind 1) from startPastTime to tomorrow's date, measured from the real
		// current date rather than curDate. Rows are placed by the day of month in their date.
		if (chartActivityType == 9) {
			ArrayList<HealthHistoryItem> mAlHTArrayList = new ArrayList<HealthHistoryItem>();
			mAlHTArrayList.clear();
			HealthHistoryItem[] lastHealthItems = new HealthHistoryItem[33];
			SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.DAY_OF_YEAR, 1);
	        Date tomorrow = cal.getTime();
	        String tomorrowTime = simple.format(tomorrow);
	        
	        mAlHTArrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(
					uid, macid, 1,
					startPastTime, tomorrowTime, "%Y-%m-%d");
			for (int j = 0; j < mAlHTArrayList.size(); j++) {
				
				HealthHistoryItem mHis =mAlHTArrayList.get(j);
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
				// The empty chain above has no effect; the day part of the date alone selects the
				// slot.
				lastHealthItems[Integer.valueOf(mHis.getTime().split("-")[2])] = mHis;
			}
			for (int j = 0; j < 33; j++) {
				String date = "";
				date = ((j + 1) % 5 == 0) ? (j + 1) + ",true" : (j + 1) + ",false";
				hmHealthData.put(date, lastHealthItems[j]);
			}
		}

		// Same as the heart-rate block, with kind 4 for blood pressure.
		if (chartActivityType == 11) {
			ArrayList<HealthHistoryItem> mAlHTArrayList = new ArrayList<HealthHistoryItem>();
			mAlHTArrayList.clear();
			HealthHistoryItem[] lastHealthItems = new HealthHistoryItem[33];
			SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.DAY_OF_YEAR, 1);
	        Date tomorrow = cal.getTime();
	        String tomorrowTime = simple.format(tomorrow);
	        
	        mAlHTArrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(
					uid, macid, 4,
					startPastTime, tomorrowTime, "%Y-%m-%d");
			for (int j = 0; j < mAlHTArrayList.size(); j++) {
				
				HealthHistoryItem mHis =mAlHTArrayList.get(j);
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
			for (int j = 0; j < 33; j++) {
				String date = "";
				date = ((j + 1) % 5 == 0) ? (j + 1) + ",true" : (j + 1) + ",false";
				hmHealthData.put(date, lastHealthItems[j]);
			}
		}

		switch (entity.chartActivityType) {
		case 1:
		
			// Goal is the best day rounded up to the next thousand steps; the center value is the
			// month total and the average is per active day.
			entity.chartGoal = "" + (maxSteps / 1000 + 1) * 1000;
			
			entity.lastDataValue = Chart_Step_month + "";
			entity.averageData = Steps_month_averageData + "";// averageData
			
			break;
		case 2:
			
			// ceil of calcCalorie at the rounded step goal, plus 1.
			entity.chartGoal = "" + ( (int)(Math.ceil( BleFragmentActivity.calcCalorie((maxSteps / 1000 + 1) * 1000 )  ) ) + 1 );
			
			entity.lastDataValue = Chart_Cal_month + "";
			entity.averageData = Cal_month_averageData + "";// averageData
			break;
		case 3:
			// calcDistance at the rounded step goal divided by 1000, plus 1.
			entity.chartGoal = "" + ( (((int)(Math.ceil( BleFragmentActivity.calcDistance((maxSteps / 1000 + 1) * 1000)))) / 1000) + 1 );
			entity.lastDataValue = Chart_Dis_month + "";
			entity.averageData = Dis_month_averageData + "";// averageData
			break;
		case 4:
			// Sleep charts show the goal hours, the month total in minutes and the per-night
			// average.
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


    /**
     * Builds the week chart for the Sunday-to-Saturday week containing curDate. Nine slots: slot 1
     * is Sunday and slot 7 is Saturday, with an empty slot on each side, and the *_week totals and
     * averages are written as well.
     */
    private void refreshChartDataWeek(int chartActivityType, newChartEntity chartData, List<String> hList,
                                      List<String> hAxis, HashMap<String, SportHistoryItem> alHistoryItem_step,
                                      HashMap<String, SleepHistoryItem> alHistoryItem_sleep,
                                      HashMap<String, HealthHistoryItem> alHistoryItem_health) {

        // Same scale and padding values as the month chart.
        chartData.scale = 7;
        chartData.scale2 = 1;
        chartData.row_height = chartHeight;
        chartData.row_weight = 13;
        chartData.padding_weight = 8;

        // In week mode getDayTime(0) is the week's Saturday. For Wednesday the 10th, Saturday is
        // the 13th, so this closing label is 14.
        int curHour2 = Integer.parseInt(getDayTime(0)) + 1;

        // Labels run from the previous Saturday (the 6th in that example) through Sunday the 7th
        // to Saturday the 13th, then 14. Only the seven days of the week have the flag 1.
        hList.add(Integer.parseInt(getDayTime(7)) + "," + Integer.parseInt(getDayTime(7)) + "," + "0");
        hList.add(Integer.parseInt(getDayTime(6)) + "," + Integer.parseInt(getDayTime(6)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(5)) + "," + Integer.parseInt(getDayTime(5)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(4)) + "," + Integer.parseInt(getDayTime(4)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(3)) + "," + Integer.parseInt(getDayTime(3)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(2)) + "," + Integer.parseInt(getDayTime(2)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(1)) + "," + Integer.parseInt(getDayTime(1)) + "," + "1");
        hList.add(Integer.parseInt(getDayTime(0)) + "," + Integer.parseInt(getDayTime(0)) + "," + "1");
        hList.add(curHour2 + "," + curHour2 + "," + "0");

        chartData.hList = hList;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

        ParsePosition pos = new ParsePosition(0);
        Date strtodate = sdf.parse(curDate, pos);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(strtodate);
        calendar.add(Calendar.MONTH, 1);

        int count = 0;
        // Daily step rows from the Sunday to the Saturday that getStartTime(1) set in refreshData.
        SportHistory historyItems = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day", uid, macid,
                1, startPastTime, endTime);
        Log.i("mytest", "week startPastTime :" + startPastTime + " , endTime :" + endTime);
        HashMap<String, SportHistoryItem> mHashMap = historyItems.getAlHistoryItem();
        Iterator<Map.Entry<String, SportHistoryItem>> entries = mHashMap.entrySet().iterator();
        int goal_steps = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));// 目标值
        int goal_distance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(6000)));// 目标值
        int goal_calorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));// 目标值
        // Start at 1 so the percentage divisions stay defined when no day has data.
        int maxSteps = 1;
        int maxDistances = 1;
        int maxCalories = 1;
        while (entries.hasNext()) {
            Map.Entry<String, SportHistoryItem> entry = entries.next();
            int steps = entry.getValue().getStep();
            if (steps > maxSteps) {
                maxSteps = steps;
            }

            int distance = BleFragmentActivity.calcDistance(steps);
            int calorie = BleFragmentActivity.calcCalorie(steps);
            if (distance > maxDistances) {
                maxDistances = distance;
            }
            if (calorie > maxCalories) {
                maxCalories = calorie;
            }
        }
        entries = mHashMap.entrySet().iterator();
        int datas[] = new int[9];
        // 距离
        int datas2[] = new int[9];
        // 卡路里
        int datas3[] = new int[9];
        int goals[] = new int[9];
        int goals2[] = new int[9];

        int goals3[] = new int[9];
        int rates[] = new int[9];
        int rates2[] = new int[9];
        int rates3[] = new int[9];
        Chart_Step_week = 0;
        while (entries.hasNext()) {
            Map.Entry<String, SportHistoryItem> entry = entries.next();
            String time = entry.getKey();
            int steps = entry.getValue().getStep();
            int distance = mainActivity.calcDistance(steps);
            int calorie = mainActivity.calcCalorie(steps);
            Chart_Step_week += steps;
            // The day of month decides the slot; the week's dates are compared by day number only.
            int day = Integer.valueOf(time.split("-")[2]);
            int j = 0;

            // Saturday (getDayTime(0)) goes to slot 7, down to Sunday (getDayTime(6)) in slot 1;
            // an unmatched day goes to slot 0. Slot 8 stays empty.
            if (day == Integer.parseInt(getDayTime(0))) {
                j = 7;
            } else if (day == Integer.parseInt(getDayTime(1))) {
                j = 6;
            } else if (day == Integer.parseInt(getDayTime(2))) {
                j = 5;
            } else if (day == Integer.parseInt(getDayTime(3))) {
                j = 4;
            } else if (day == Integer.parseInt(getDayTime(4))) {
                j = 3;
            } else if (day == Integer.parseInt(getDayTime(5))) {
                j = 2;
            } else if (day == Integer.parseInt(getDayTime(6))) {
                j = 1;
            } else {
                j = 0;
            }

            datas[j] = steps;
            datas2[j] = distance;
            datas3[j] = calorie;

            // Daily goal rates: 5000 steps against a goal of 10000 gives 50.
            goals[j] = (steps * 100) / goal_steps;
            try {
                goals2[j] = (distance * 100) / goal_distance;
            } catch (Exception e) {
                goals2[j] = 0;
            }
            goals3[j] = (calorie * 100) / goal_calorie;

            // Share of the best day of the week, from 0 to 100.
            rates[j] = (steps * 100) / maxSteps;
            rates2[j] = (distance * 100) / maxDistances;
            rates3[j] = (calorie * 100) / maxCalories;
            // Averages are per day with steps, so 21000 steps over 3 active days gives 7000.
            if (steps != 0) {
                count++;
            }
        }

        // Distance and calories for the week come from the summed steps.
        Chart_Dis_week = mainActivity.calcDistance(Chart_Step_week);
        Chart_Cal_week = mainActivity.calcCalorie(Chart_Step_week);
        if (count == 0) {
            Steps_week_averageData = 0;
            Cal_week_averageData = 0;
            Dis_week_averageData = 0;
        } else {
            Steps_week_averageData = Chart_Step_week / count;
            Cal_week_averageData = Chart_Cal_week / count;
            Dis_week_averageData = Chart_Dis_week / count;
        }

        // Keys "1,false" to "9,false", except "5,true"; key n holds slot n-1, so Sunday's data is
        // under "2,false".
        for (int i = 0; i < 9; i++) {
            String label = "";
            int data = 0;
            int goal = 0;
            int goal2 = 0;

            int goal3 = 0;
            int rate = 0;
            int rate2 = 0;
            int rate3 = 0;
            if ((i + 1) % 5 == 0) {
                label = (i + 1) + ",true";
            } else {
                label = (i + 1) + "," + false;
            }
            hAxis.add(label);
            // Negative values are clamped to 0 before the item is built.
            data = datas[i];
            if (data < 0) {
                data = 0;
            }
            int data2 = datas2[i];
            if (data2 < 0) {
                data2 = 0;
            }
            int data3 = datas3[i];
            if (data3 < 0) {
                data3 = 0;
            }
            goal = goals[i];
            if (goal < 0) {
                goal = 0;
            }
            goal2 = goals2[i];
            if (goal2 < 0) {
                goal2 = 0;
            }
            goal3 = goals3[i];
            if (goal3 < 0) {
                goal3 = 0;
            }

            rate = rates[i];
            if (rate < 0) {
                rate = 0;
            }
            rate2 = rates2[i];
            if (rate2 < 0) {
                rate2 = 0;
            }
            rate3 = rates3[i];
            if (rate3 < 0) {
                rate3 = 0;
            }

            SportHistoryItem item = new SportHistoryItem(data, data2, data3, "");
            item.setStepGoalRate(goal);
            item.setDistanceGoalRate(goal2);
            item.setCalorieGoalRate(goal3);
            item.setStepRate(rate);
            item.setDistanceRate(rate2);
            item.setCalorieRate(rate3);
            alHistoryItem_step.put(label, item);

        }

        Calendar cale = Calendar.getInstance();
        cale.set(Calendar.HOUR_OF_DAY, 0);
        cale.set(Calendar.MINUTE, 0);
        Date dates = cale.getTime();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String start_time = sdf1.format(dates);

        // Daily sleep rows over the same Sunday-to-Saturday range.
        HashMap<String, SleepHistoryItem> mHashMap2 = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper,
                "sleep_history_statistic_day", uid, macid, 1, startPastTime, endTime).getAlHistoryItem();

        Iterator<Map.Entry<String, SleepHistoryItem>> entries2 = mHashMap2.entrySet().iterator();
        SleepHistoryItem item;
        String time;
        int goal_sleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(8)));// 睡眠目标
        // Largest value of each stage over the week, starting at 1, used as divisors below.
        int awakes = 1;
        int extremelyLights = 1;
        int lights = 1;
        int deeps = 1;
        while (entries2.hasNext()) {
            Map.Entry<String, SleepHistoryItem> entry = entries2.next();
            item = entry.getValue();
            if (item.getmAwake() > awakes) {
                awakes = item.getmAwake();
            }
            if (item.getmExtremelyLight() > extremelyLights) {
                extremelyLights = item.getmExtremelyLight();
            }
            if (item.getmLight() > lights) {
                lights = item.getmLight();
            }
            if (item.getmDeep() > deeps) {
                deeps = item.getmDeep();
            }
        }

        Chart_Total_week = 0;
        Chart_Deep_week = 0;

        SleepHistoryItem[] items = new SleepHistoryItem[9];
        int sleepCount = 0;

        entries2 = mHashMap2.entrySet().iterator();
        while (entries2.hasNext()) {

            Map.Entry<String, SleepHistoryItem> entry = entries2.next();
            time = entry.getKey();
            item = entry.getValue();
            // All four stages make up the night's total; deep sleep is also summed separately.
            int total = item.getmDeep() + item.getmLight() + item.getmAwake() + item.getmExtremelyLight();
            Chart_Total_week += total;

            Chart_Deep_week += item.getmDeep();
            int day = Integer.valueOf(time.split("-")[2]);
            int j = 0;
            // Same slot mapping as the steps, except that an unmatched day keeps j = 0.
            if (day == Integer.parseInt(getDayTime(0))) {
                j = 7;
            } else if (day == Integer.parseInt(getDayTime(1))) {
                j = 6;
            } else if (day == Integer.parseInt(getDayTime(2))) {
                j = 5;
            } else if (day == Integer.parseInt(getDayTime(3))) {
                j = 4;
            } else if (day == Integer.parseInt(getDayTime(4))) {
                j = 3;
            } else if (day == Integer.parseInt(getDayTime(5))) {
                j = 2;
            } else if (day == Integer.parseInt(getDayTime(6))) {
                j = 1;
            }
            // Share of the nightly goal in seconds: 14400 seconds of deep sleep against 8 hours
            // gives 50.
            item.setmAwakeGoalRate((item.getmAwake() * 100) / (goal_sleep * 60 * 60));
            item.setmExtremelyLightGoalRate((item.getmExtremelyLight() * 100) / (goal_sleep * 60 * 60));
            item.setmLightGoalRate((item.getmLight() * 100) / (goal_sleep * 60 * 60));
            item.setmDeepGoalRate((item.getmDeep() * 100) / (goal_sleep * 60 * 60));

            if (awakes <= 0) {
                item.setmAwakeRate(0);
            } else {
                item.setmAwakeRate((item.getmAwake() * 100) / awakes);
            }
            if (extremelyLights <= 0) {
                item.setmExtremelyLightRate(0);
            } else {
                item.setmExtremelyLightRate((item.getmExtremelyLight() * 100) / extremelyLights);
            }
            if (lights <= 0) {
                item.setmLightRate(0);
            } else {
                item.setmLightRate((item.getmLight() * 100) / lights);
            }
            if (deeps <= 0) {
                item.setmDeepRate(0);
            } else {
                item.setmDeepRate((item.getmDeep() * 100) / deeps);
            }
            // Note that the query's item is changed in place before it is stored in its slot.
            items[j] = item;
            sleepCount++;
        }
        // Minutes, averaged per sleep row.
        Chart_Total_week = Chart_Total_week / 60;
        Chart_Deep_week = Chart_Deep_week / 60;
        if (sleepCount == 0) {
            Total_week_averageData = 0;
            Deep_week_averageData = 0;
        } else {
            Total_week_averageData = Chart_Total_week / sleepCount;
            Deep_week_averageData = Chart_Deep_week / sleepCount;
        }

        // Days without sleep rows map to null under their label.
        for (int i = 0; i < 9; i++) {
            String label = "";
            if ((i + 1) % 5 == 0) {
                label = (i + 1) + ",true";
            } else {
                label = (i + 1) + "," + false;
            }
            item = items[i];
            alHistoryItem_sleep.put(label, item);

        }

        // Heart-rate rows (kind 1) from the week's Sunday to tomorrow measured from the real
        // current date, placed by the same day-to-slot mapping.
        if (chartActivityType == 9) { // 心率
            HealthHistoryItem[] items2 = new HealthHistoryItem[9];
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cale2 = Calendar.getInstance();
            cale2.add(Calendar.DAY_OF_YEAR, 1);
            String endTimeItem = sdf2.format(cale2.getTime());

            // Grouped by "%Y-%m-%d", so there is at most one row per date.
            ArrayList<HealthHistoryItem> items_p = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, 1,
                    startPastTime, endTimeItem, "%Y-%m-%d");
            for (int j = 0; j < items_p.size(); j++) {
                HealthHistoryItem item_pressure = items_p.get(j);

                int day = Integer.valueOf(item_pressure.getTime().split("-")[2]);

                int slot = 0;
                if (day == Integer.parseInt(getDayTime(0))) {
                    slot = 7;
                } else if (day == Integer.parseInt(getDayTime(1))) {
                    slot = 6;
                } else if (day == Integer.parseInt(getDayTime(2))) {
                    slot = 5;
                } else if (day == Integer.parseInt(getDayTime(3))) {
                    slot = 4;
                } else if (day == Integer.parseInt(getDayTime(4))) {
                    slot = 3;
                } else if (day == Integer.parseInt(getDayTime(5))) {
                    slot = 2;
                } else if (day == Integer.parseInt(getDayTime(6))) {
                    slot = 1;
                } else {
                    slot = 0;
                }

                items2[slot] = item_pressure;
            }
            for (int i = 0; i < 9; i++) {
                String label = "";
                if ((i + 1) % 5 == 0) {
                    label = (i + 1) + ",true";
                } else {
                    label = (i + 1) + "," + false;
                }
                alHistoryItem_health.put(label, items2[i]);
            }
        }
        // Same as the heart-rate block, with kind 4 for blood pressure.
        if (chartActivityType == 11) { // 血压
            HealthHistoryItem[] items2 = new HealthHistoryItem[9];
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cale2 = Calendar.getInstance();
            cale2.add(Calendar.DAY_OF_YEAR, 1);
            String endTimeItem = sdf2.format(cale2.getTime());

            ArrayList<HealthHistoryItem> items_p = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo(uid, macid, 4,
                    startPastTime, endTimeItem, "%Y-%m-%d");
            for (int j = 0; j < items_p.size(); j++) {
                HealthHistoryItem item_pressure = items_p.get(j);

                int day = Integer.valueOf(item_pressure.getTime().split("-")[2]);

                int slot = 0;
                if (day == Integer.parseInt(getDayTime(0))) {
                    slot = 7;
                } else if (day == Integer.parseInt(getDayTime(1))) {
                    slot = 6;
                } else if (day == Integer.parseInt(getDayTime(2))) {
                    slot = 5;
                } else if (day == Integer.parseInt(getDayTime(3))) {
                    slot = 4;
                } else if (day == Integer.parseInt(getDayTime(4))) {
                    slot = 3;
                } else if (day == Integer.parseInt(getDayTime(5))) {
                    slot = 2;
                } else if (day == Integer.parseInt(getDayTime(6))) {
                    slot = 1;
                } else {
                    slot = 0;
                }

                items2[slot] = item_pressure;
            }
            for (int i = 0; i < 9; i++) {
                String label = "";
                if ((i + 1) % 5 == 0) {
                    label = (i + 1) + ",true";
                } else {
                    label = (i + 1) + "," + false;
                }
                alHistoryItem_health.put(label, items2[i]);
            }

        }

        switch (chartData.chartActivityType) {
            case 1:// 步数
                // Goal is the best day rounded up to the next thousand steps; for example, 9876
                // becomes 10000.
                chartData.chartGoal = (maxSteps / 1000 + 1) * 1000 + "";
                chartData.lastDataValue = Chart_Step_week + "";
                chartData.averageData = Steps_week_averageData + "";
                break;

            case 3:// 距离
                // calcDistance of the rounded steps divided by 1000, plus 1.
                chartData.chartGoal = ((int) Math.ceil(BleFragmentActivity.calcDistance((maxSteps / 1000 + 1) * 1000)) / 1000 + 1) + "";
                chartData.lastDataValue = Chart_Dis_week + "";
                chartData.averageData = Dis_week_averageData + "";
                break;

            case 2:// 卡路里
                // Math.ceil of calcCalorie at the rounded steps, plus 1.
                chartData.chartGoal = ((int) Math.ceil(BleFragmentActivity.calcCalorie((maxSteps / 1000 + 1) * 1000)) + 1) + "";
                chartData.lastDataValue = Chart_Cal_week + "";
                chartData.averageData = Cal_week_averageData + "";
                break;
            case 4:
                // Goal hours; the total is in minutes and the average is per sleep row.
                chartData.chartGoal = goal_sleep + "";
                chartData.lastDataValue = Chart_Total_week + "";
                chartData.averageData = Total_week_averageData + "";
                break;
            case 5:
                chartData.chartGoal = goal_sleep + "";
                chartData.lastDataValue = Chart_Deep_week + "";
                chartData.averageData = Deep_week_averageData + "";
                break;
            case 9:
                chartData.chartGoal = "220";
                chartData.lastDataValue = heartRate;
                chartData.averageData = "";
                break;
            case 11:
                chartData.chartGoal = "220";
                chartData.lastDataValue = bloodpressure;
                chartData.averageData = "";
                break;

        }
    }

	/**
	 * Builds the day chart for curDate: hourly activity in 27 slots, hourly sleep on a
	 * noon-to-noon axis, and half-hourly health readings. dateType is the same chart type as
	 * entity.chartActivityType, because new_refreshChartData passes chartType for both.
	 */
	private void refreshChartDataDay(int dateType,newChartEntity entity,List<String> RowTTitleList,List<String> ColumnTitleList, HashMap<String, SportHistoryItem> history, HashMap<String, SleepHistoryItem> deepHistory, HashMap<String, HealthHistoryItem> Healthhistory) {
		// Day charts use a row weight of 15, against 13 for the other periods.
		entity.scale=6;
		entity.scale2=1;
		entity.row_height=chartHeight;
		entity.row_weight=15;
		entity.padding_weight=8;
    	// c_today is reused as the base of the sleep window further down, where it is set from
    	// curDate again.
    	Calendar c_today = Calendar.getInstance();
		c_today.set(Calendar.HOUR_OF_DAY, 0);
		c_today.set(Calendar.MINUTE, 0);		  
    	
		// measureUnite comes from the DistanceUnit setting. Value 0 gives 24-hour numbers, value 1
		// gives 12-hour labels with the am/pm resources, and any other value adds no labels.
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
				// Each label is "key,text,flag". The 27 keys run from -1 through 0 to 24 and then
				// 25, with the flag 1 on 0, 12 and 24.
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
				// The key 24 label uses amString; in the 24-hour branch it is empty, so the label
				// text is just 24.
				RowTTitleList.add("24,"+"24"  + amString + ",1");
				RowTTitleList.add("25,"+"25"  + pmString + ",0");
				
				
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				 amString = "";
				 pmString = "";
				
				// Sleep axis from noon to noon: -1, 12 to 23, 0 to 11, 12, 25. These 27 labels
				// match the mSlpHisItem_t slots filled below.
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
			// These two resources replace the empty strings of the 24-hour branch.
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
				// Hour 0 is shown as 12 with the am text; hour 12 is shown as 12 with the pm text.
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
				// Midnight at the end of the day is shown as 12am again.
				RowTTitleList.add("24,"+"12"+ amString + ",1");
				RowTTitleList.add("25,"+"25"+ pmString + ",0");
				
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Same noon-to-noon order as the 24-hour sleep axis, with 12-hour texts.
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
		
		entity.hList = RowTTitleList;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition parsePosition = new ParsePosition(0);
		// curDate is parsed, and the next day is found by adding 86,400,000 ms; the two dates
		// bound the hourly query.
		Date dateTmp0 = sdf.parse(curDate, parsePosition);
		Date dateTmp1 = new Date(dateTmp0.getTime() + 24 * 60 * 60 * 1000);
		String curDateTmp = curDate;
		String nexDateTmp = new SimpleDateFormat("yyyy-MM-dd")
				.format(dateTmp1);
		// Hourly step rows from curDate up to the following date.
		HashMap<String, SportHistoryItem> mHistoryItems = IBraceletplusSQLiteHelper
				.getSportHistory(iBraceletplusHelper,
						"sport_history_statistic_hour",
						uid, macid, 1, curDateTmp, nexDateTmp)
				.getAlHistoryItem();
		Set<Map.Entry<String, SportHistoryItem>> mHistoryItemsSet = mHistoryItems
				.entrySet();
		Iterator<Map.Entry<String, SportHistoryItem>> iterator = mHistoryItemsSet
				.iterator();
		
		// Daily goals with defaults 10000, 6000 and 300; hourly values are measured against the
		// full daily goal.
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

	

		// Largest hourly values, starting at 1 so the later divisions stay defined.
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
		
	
		


		int[] step = new int[27];
		int[] distance = new int[27];
		int[] calorie = new int[27];
		int[] step_goal_rate = new int[27];
		int[] distance_goal_rate = new int[27];
		int[] calorie_goal_rate = new int[27];
		int[] step_max_rate = new int[27];
		int[] distance_max_rate = new int[27];
		int[] calorie_max_rate = new int[27];

		// The day total is rebuilt from the hourly rows, replacing what getChartData read for the
		// last-sync date.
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
			
		

			// The part of the key after the space is the hour.
			time = time.split(" ")[1];
			int curTimeHour = Integer.valueOf(time);
			int index = 0;



			// Hour 0 goes to slot 1, matching the "0" label at position 1. Slot 0 and slots 25 and
			// 26 stay empty.
			index = curTimeHour + 1;


			step[index] = step_tmp;
			distance[index] = distance_tmp;
			calorie[index] = calorie_tmp;

			// 500 steps in one hour against a 10000 daily goal gives 5.
			step_goal_rate[index] = step_tmp * 100 / step_goal;

			try {
				// Double division by zero returns INFINITY and Int division by
				// zero returns exception.
				distance_goal_rate[index] = distance_tmp * 100 / distance_goal;
			} catch (Exception e) {
				distance_goal_rate[index] = 0;
			}

			calorie_goal_rate[index] = calorie_tmp * 100 / calorie_goal;

			// Share of the busiest hour, so that hour reaches 100.
			step_max_rate[index] = step_tmp * 100 / max_step;
			distance_max_rate[index] = distance_tmp * 100 / max_distance;
			calorie_max_rate[index] = calorie_tmp * 100 / max_calorie;

		}

		// Distance and calories for the day come from the summed steps.
		Chart_Dis = BleFragmentActivity.calcDistance(Chart_Step);
		Chart_Cal = BleFragmentActivity.calcCalorie(Chart_Step);

		// 27 columns keyed "n,true" or "n,false" with n = slot + 1, using the same scheme as the
		// other periods.
		for (int i = 0; i < step.length; i++) {

			String index;
			if ((i + 1) % 5 == 0) {
				index = i+1 + "";
				index = index + ",true";

			} else {
				index = i+1 + "";
				index = index + ",false";
			}

			ColumnTitleList.add(index);

			// Negative values are clamped to 0.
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


		// The sleep section runs only for types 4 to 8; activity and health charts leave
		// deepHistory empty.
		switch (dateType) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ParsePosition parsePositions = new ParsePosition(0);

			// The window starts at 11:00:00 on the day before curDate: hour 11 and minute 59 are
			// set, then minute, second and millisecond are zeroed.
			c_today.setTime(sdf.parse(curDate, parsePositions));
			c_today.add(Calendar.DAY_OF_YEAR, -1);
			c_today.set(Calendar.HOUR_OF_DAY, 11);
			c_today.set(Calendar.MINUTE, 59);

			c_today.set(Calendar.MINUTE, 0);
			c_today.set(Calendar.SECOND, 0);
			c_today.set(Calendar.MILLISECOND, 0);
			String curDateTmp_hour = sdfs.format(c_today.getTime());
			// The end is 11:59 on curDate, with seconds still 0 from above.
			c_today.add(Calendar.DAY_OF_YEAR, 1);
			c_today.set(Calendar.HOUR_OF_DAY, 11);
			c_today.set(Calendar.MINUTE, 59);

			String nextDateTmpr = sdfs.format(c_today.getTime());
			// Hourly sleep rows inside that window.
			HashMap<String, SleepHistoryItem> mDeepHistoryItems = IBraceletplusSQLiteHelper
					.getSleepHistory(
							iBraceletplusHelper,
							"sleep_history_statistic_hour",
							uid, macid, 1, curDateTmp_hour, nextDateTmpr)
					.getAlHistoryItem();
			Set<Map.Entry<String, SleepHistoryItem>> mDeepHistoryItemsSet = mDeepHistoryItems.entrySet();
			Iterator<Map.Entry<String, SleepHistoryItem>> sleepIterator = mDeepHistoryItemsSet.iterator();
			// Both are rebuilt from the hourly rows, replacing the values getChartData computed
			// over its noon-to-noon window.
			Chart_Total_day = 0;
			Chart_Deep_day = 0;
			
			// 8 hours in seconds
			max_step = 8*60*60;
		
			// A new iterator is made because the stage totals and the slot placement happen in one
			// pass.
			sleepIterator = mDeepHistoryItems.entrySet().iterator();
			// Hours 13 to 23 go to slots 2 to 12 and hours 0 to 11 go to slots 13 to 24. Any other
			// hour, which is 12 in practice, goes to slot 1.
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
			
			// Minutes.
			Chart_Deep_day=Chart_Deep_day/60;
			Chart_Total_day=Chart_Total_day/60;
			
			for (int i = 0; i < mSlpHisItem_t.length; i++) {

				// Both branches of the first line give i + 1; the second line adds ",true" on
				// multiples of 5, matching the column keys.
				String index = i % 5 == 0 ? ((i + 1) + "") : ((i + 1) + "");
				index = (i + 1) % 5 == 0 ? index + ",true" : index + ",false";

				deepHistory.put(index, mSlpHisItem_t[i]);

			}
			break;
		}
		
		// Heart rate
		if (dateType==9) {
		
			// Reset before the query, so a day without readings shows "--".
			heartRate = "--";
			// 48 half-hour slots for the day's readings.
			HealthHistoryItem[] hour_Data_array = new HealthHistoryItem[48];
			ArrayList<HealthHistoryItem> hour_Data = IBraceletplusSQLiteHelper
					.getHealthDataHistoryInfo(uid, macid, 1,
							curDate, nexDateTmp, "%Y-%m-%d %H:%M");
			for (int i = 0; i < hour_Data.size(); i++) {
				HealthHistoryItem item = hour_Data.get(i);
				String index_num[] = item.getTime().split(" ")[1].split(":");

				// Slot is the hour times 2, plus 1 when the minute is above 0: 13:30 gives 27 and
				// 13:00 gives 26.
				int index = Integer.valueOf(index_num[0]) * 2;
				if (Integer.valueOf(index_num[1]) > 0) {
					index++;
				}

				hour_Data_array[index] = item;
				// Keeps the average of the last row in list order as the header value.
				heartRate = item.getAvgData() + "";
			}

			for (int i = 0; i < hour_Data_array.length; i++) {
				// Keys are "0,true" to "47,true". Every key is marked true and starts at 0, unlike
				// the activity keys.
				Healthhistory.put(i + "" + ",true", hour_Data_array[i]);
			}
			
		}
		if (dateType==11) {
		
			// Reset before the query, so a day without readings shows "-/-".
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
				// Both values are truncated to ints and joined with a slash; the last row in list
				// order wins.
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
			// Best hour rounded up to the next thousand: 1234 becomes 2000. The average is steps
			// per active hour from getChartData.
			entity.chartGoal = ""+(max_step / 1000 + 1) * 1000;
			entity.lastDataValue=""+Chart_Step;
			entity.averageData=""+Steps_day_averageData;
			
			break;
	case 2:
			// Math.ceil of calcCalorie at the rounded hourly maximum, plus 1.
			entity.chartGoal = "" + ((int) Math.ceil(BleFragmentActivity.calcCalorie((max_step / 1000 + 1) * 1000)) + 1);
			entity.lastDataValue=""+Chart_Cal;
			entity.averageData=""+Cal_day_averageData;

			break;
		case 3:
			// calcDistance at the rounded hourly maximum divided by 1000, plus 1.
			int temp_distance = (int) Math
					.ceil(BleFragmentActivity.calcDistance((max_step / 1000 + 1) * 1000)) / 1000 + 1;

			entity.chartGoal = "" + temp_distance;
			entity.lastDataValue=""+Chart_Dis;
			entity.averageData=""+Dis_day_averageData;

			
			
			break;
		case 4:
			// Sleep day charts use a fixed goal of 60. The values are minutes, and the averages
			// are per hourly row.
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
			// Fixed goal of 220, with the latest reading as the center value and no average.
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
	
	

	/**
	 * Draws one chart card. It reloads the user and device ids, picks the card layout and its
	 * gradient background, fills a newChartEntity through the fill method for the period, and puts
	 * a fresh newDupChartView into the card in place of the old one.
	 */
	@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
	private void new_refreshChartData(int period,int chartType,final String theDay,int activity_type,String title){
		// Reloaded on every call, so the charts always query for the currently stored user and
		// band.
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		macid = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		// Colons are removed from the stored MAC address to match the query key; a missing address
		// becomes an empty string.
		if(macid != null){
			macid = macid.replaceAll(":", "");
		}else{
			macid = "";
		}

		// activity_type selects the card layout. Any other value leaves layout_chart pointing at
		// the previous card.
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
		// Slots 1 to 5, 8 and 9 get a top-to-bottom gradient; slots 0, 6 and 7 keep their current
		// background.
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
		if(drawable != null){
			layout_chart.setBackgroundDrawable(drawable);
		}
		// The chart is centred horizontally and sized to wrap its content.
		LinearLayout.LayoutParams chart_view_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		chart_view_param.gravity = Gravity.CENTER_HORIZONTAL;
		newChartEntity chartEntity = new newChartEntity(title);
		chartEntity.title = title;

		List<String> hList = new ArrayList<String>();
		List<String> wList = new ArrayList<String>();
		HashMap<String, SportHistoryItem> map = new HashMap<String, SportHistoryItem>();
		HashMap<String, SleepHistoryItem> mapSleep = new HashMap<String, SleepHistoryItem>();
		HashMap<String, HealthHistoryItem> mapHealth = new HashMap<String, HealthHistoryItem>();

		// period also selects the fill method below.
		chartEntity.chartPeriodType = period;// "1:daily 2:weekly 3:monthly 4:yearly";

		chartEntity.chartActivityType = chartType;

		// Fixed drawing origin used by the chart view.
		chartEntity.startX = 20;
		chartEntity.startY = 35;
		chartEntity.theDay = theDay;
		// The card's current height, which is 0 until the card has been laid out once.
		chartEntity.C_height = layout_chart.getHeight();

		// Returning here leaves the card's old chart in place, although its background may already
		// have changed.
		if(mainActivity == null){
			return;
		}
		
		// Null until getChartData has run.
		chartEntity.lastDataTime = lastReadTime;
		// The DistanceUnit setting, default "0", which refreshChartDataDay uses to choose the
		// clock label style.
		chartEntity.measureUnite = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		// A period other than 1 to 4 leaves every list and map empty.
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
		// Copied after the fill method, which adds to these same list and map objects.
		chartEntity.wList = wList;
		chartEntity.map = map;
		chartEntity.mapSleep = mapSleep;
		chartEntity.mapHealth = mapHealth;
		final newDupChartView chartView = new newDupChartView(mainActivity, chartEntity);

		// ACTION_DOWN passes the touch x to the chart and redraws it; returning true consumes
		// every touch event on the chart.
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
		// Clearing the card first keeps repeated refreshes from stacking charts.
		layout_chart.removeAllViews();
		// The goal follows the chart type. Without stored goals, the defaults are 10000, 300 and
		// 6000, and every other type gets 0.
		switch (chartType) {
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
		// A parse failure leaves the calendar at the current time, so the range is then built
		// around today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf_Month = new SimpleDateFormat("yyyy-MM");
		Calendar calendar = Calendar.getInstance();

		try {
			calendar.setTime(sdf.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		switch (type) {
		case 1://week
		{
			// Moves back to the Sunday of the week. For Wednesday the 10th (DAY_OF_WEEK 4), 10 - 4
			// + 1 gives the 7th. The lenient Calendar carries 0 or a negative day into the
			// previous month.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE) - calendar.get(Calendar.DAY_OF_WEEK) +1);
			String time = sdf.format(calendar.getTime());
			// Six days after the Sunday is the Saturday, which becomes endTime.
			calendar.add(Calendar.DAY_OF_MONTH, 6);
			endTime = sdf.format(calendar.getTime());
			return time;
		}
		case 2://month
		{
			// Setting the day to itself has no effect; the next line moves to the 1st.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			String time = sdf.format(calendar.getTime());
			// Adding maxDate - 1 days to the 1st gives the last day, such as the 30th in a 30-day
			// month.
			int maxDate = calendar.getActualMaximum(Calendar.DATE);
			calendar.add(Calendar.DAY_OF_MONTH, maxDate-1);
			endTime = sdf.format(calendar.getTime());
			return time;
		}
		case 3://year
		{
			int month = calendar.get(Calendar.MONTH);
			calendar.set(Calendar.MONTH, 0);
			
			String time = sdf_Month.format(calendar.getTime());
			
			// The start is January as yyyy-MM. endTime is 11 months later with curDate's day of
			// month kept, for example yyyy-12-15 when curDate is on the 15th.
			calendar.add(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
			endTime = sdf.format(calendar.getTime());
			return time;
		}
		// Any other type returns null and leaves endTime unchanged.
		default:
			return null;
		}



	}
	/**
	 * Returns a two-digit day string for slot i. In week mode it counts back from the week's
	 * Saturday, in month mode it is day i of curDate's month, and otherwise it counts back from
	 * curDate.
	 */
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
		// Wednesday the 10th with i = 0: 10 - 0 + (7 - 4) = 13, the Saturday. With i = 6 it gives
		// 7, the Sunday.
		if(chart_period == 2){
			day = calendar.get(Calendar.DATE) - i;
			int week_day = 7 - calendar.get(Calendar.DAY_OF_WEEK);
			day = day + week_day;
		}else if(chart_period == 3){
			// Returns null when i is the month's last day, which tells refreshChartDataMonth to
			// add that label with the flag.
			int max_day = calendar.getActualMaximum(Calendar.DATE);
			if(i == max_day){
				return null;
			}
			day = i;
		}else{
			// The lenient Calendar rolls a day of 0 or below into the previous month.
			day = calendar.get(Calendar.DATE) - i;
		}
		calendar.set(Calendar.DATE, day);
		String time = sdf.format(calendar.getTime());
		// Only the day part of the formatted date is returned.
		return time.split("-")[2];
	}
	/**
	 * Works like getDayTime, except that month mode never returns null, so it supplies the
	 * last-day label.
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
	/**
	 * Returns MM-dd for curDate minus i days; the month chart compares entry dates with it.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getMonthDayTime(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			calendar.setTime(sdf.parse(curDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - i);
		String time = sdf.format(calendar.getTime());
		
		// Cuts the yyyy- prefix, leaving MM-dd.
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
		// Counts back from December of curDate's year, as getMonthTime2 does: i = 0 is "12" and
		// i = 11 is "01". A negative month wraps into the previous year, so i = 12 gives "12".
		calendar.set(Calendar.MONTH, 11 - i);
		String time = sdf.format(calendar.getTime());
		return time.split("-")[1];
	}
	/**
	 * Computes the same month as getMonthTime for i, then replaces 01 to 12 with the month-name
	 * resources; i = 12 wraps to the previous December.
	 */
	private String getMonthTime2(int i){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		try {
			calendar.setTime(sdf.parse(curDate.substring(0, 7)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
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
	/**
	 * Zeroes every total and average, then recomputes the last-sync text, the day figures, the
	 * per-month day counts and the week, month and year totals for curDate. It also leaves endTime
	 * at the last day of curDate's month.
	 */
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
		// Local ids shadow the fields, so the key and the queries below use freshly read values.
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem mBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String macid = null;
		if(mBleDeviceItem.getBleDeviceAddress() != null){
			macid = mBleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}else{
			macid = "";
		}
		// Last-read key for this user and band address.
		String preKey = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", uid,macid);
		// Integer conversion throws if the stored value is not a number.
		long lastReadTimeInLong = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, preKey, String.valueOf(0)));
		// When the per-device key holds 0, the unformatted template key is read instead.
		if (lastReadTimeInLong == 0) {
			lastReadTimeInLong = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", String.valueOf(0)));
		}
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		// In 24-hour mode the pattern comes from the time_format resource; otherwise the fixed
		// 12-hour pattern is used.
		SimpleDateFormat sdfTime = new SimpleDateFormat(this.getResources().getString(R.string.time_format), Locale.getDefault());
		SimpleDateFormat sdfTime_1 = new SimpleDateFormat("yyyy.MM.d hh:mm a", Locale.getDefault());
		// The date of the last read; when there has been none, it is the date of time 0 in the
		// default time zone.
		String date = sdfDate.format(lastReadTimeInLong);
		if(lastReadTimeInLong == 0){
			lastReadTime = "--";
		}else{
			if(is24HourFormat){
				lastReadTime = sdfTime.format(lastReadTimeInLong);
			}else{
				lastReadTime = sdfTime_1.format(lastReadTimeInLong);
			}
		}
		
		// Day steps for the last-read date, not for curDate. refreshChartDataDay later replaces
		// Chart_Step with the hourly sum for curDate.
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
		Date cur_date = sdf_1.parse(curDate, pos); 
		calendar_1.setTime(cur_date); 
		// The sleep window runs from noon of the day before curDate to noon of curDate.
		calendar_1.add(Calendar.DATE, -1);//前一天
		calendar_1.set(Calendar.HOUR_OF_DAY, 12);
		calendar_1.set(Calendar.MINUTE, 0);
		calendar_1.set(Calendar.SECOND, 0);
		calendar_1.set(Calendar.MILLISECOND, 0);
		String sleep_startTime = sdf_sleep_date_time.format(calendar_1.getTime());
		
		calendar_1.add(Calendar.DATE, 1);
		String sleep_endTime = sdf_sleep_date_time.format(calendar_1.getTime());

		// Hourly sleep rows inside that window.
		SleepHistoryItem sleep_history_item = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_hour",uid,macid,1,sleep_startTime,sleep_endTime);
		HashMap<String, SleepHistoryItem> hashMap = sleep_history_item.getAlHistoryItem();

		// Counts hourly rows, so the day averages are per hour row.
		int count = 0;
		Iterator iterator_sleep = hashMap.entrySet().iterator();
		while (iterator_sleep.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator_sleep.next();
			String text = (String) entry.getKey();
			SleepHistoryItem sleepItem = (SleepHistoryItem) entry.getValue();
			int total = sleepItem.getmDeep() + sleepItem.getmLight()
					+ sleepItem.getmAwake() + sleepItem.getmExtremelyLight();
			Chart_Total_day += total;

			int deep = sleepItem.getmDeep();
			Chart_Deep_day += deep;

			count++;
		}
		// Minutes.
		Chart_Deep_day /= 60;
		Chart_Total_day /= 60;
		if(count == 0){
			Total_day_averageData = 0;
			Deep_day_averageData = 0;
		}else{
			Total_day_averageData = Chart_Total_day / count;
			Deep_day_averageData = Chart_Deep_day / count;
		}
		
		/*-------ACTIVITY DATA-------------------*/
		/**Activity data begin date*/
		ParsePosition pos_activity = new ParsePosition(0); 
		// Activity covers curDate up to the next date, which is found by adding 86,400,000 ms.
		Date cur_date_activity = sdf_1.parse(curDate, pos_activity); //当前日期对象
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
			SportHistoryItem sportHistoryItem = entry.getValue();
			int step = sportHistoryItem.getStep();
			// Only hours with steps count, so 6000 steps in 4 active hours average 1500.
			if(step != 0){
				step_count++;
			}
			step_total += step;
		}
		if(step_count == 0){
			Steps_day_averageData = 0;
			Dis_day_averageData = 0;
			Cal_day_averageData = 0;
		}else{
			// Distance and calories are derived from the total steps and then divided by the same
			// active-hour count.
			Steps_day_averageData = step_total / step_count;
			Dis_day_averageData = BleFragmentActivity.calcDistance(step_total) / step_count;
			Cal_day_averageData = BleFragmentActivity.calcCalorie(step_total) / step_count;
		}

		/*-------WEEK-------------------*/
		getMonthItemIndex(uid, macid);

		// getMonthItemIndex has to run before getTotalyear, which parses its maps. Each getTotal
		// method adds to totals zeroed above, so calling them again without the reset would double
		// the figures.
		getTotalweek(uid, macid);
		// Runs after getTotalweek, so endTime ends up as the last day of the month.
		getTotalmonth(uid, macid);
		getTotalyear(uid, macid);
	}


	/**
	 * 获取week数据
	 */
	private void getTotalweek(String mobile, String macAdress) {
		// getStartTime(1) is evaluated before endTime is read as the next argument, so the query
		// sees the week's Saturday as its end.
		Map<String, SleepHistoryItem> mapData = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_day", mobile, macAdress, 1,
				getStartTime(1), endTime).getAlHistoryItem();
		// Counts sleep rows, so the averages are per night recorded.
		int dayCount=0;
		for (Map.Entry<String, SleepHistoryItem> entry : mapData.entrySet()) {
			SleepHistoryItem sleepItem=entry.getValue();
			Chart_Total_week+=(sleepItem.getmDeep()+ sleepItem.getmLight()+sleepItem.getmAwake()+sleepItem.getmExtremelyLight());
			Chart_Deep_week+=sleepItem.getmDeep();
			dayCount++;
		}

		//求总平均数（H时）
		Chart_Total_week = Chart_Total_week / 60;
		// Both totals are in minutes before they are averaged.
		Chart_Deep_week = Chart_Deep_week / 60;
		if (dayCount== 0) {
			Total_week_averageData = 0;
			Deep_week_averageData = 0;
		}else{
			Total_week_averageData = Chart_Total_week / dayCount;
			Deep_week_averageData = Chart_Deep_week / dayCount;
		}

		// Recomputes getStartTime(1), which sets endTime to the same Saturday again.
		Map<String, SportHistoryItem> mapDay = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day",mobile,macAdress, 1, getStartTime(1), endTime).getAlHistoryItem();
		int dayCountS=0;
		for (Map.Entry<String, SportHistoryItem> entry : mapDay.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			// Days with zero steps add nothing to the sum and are not counted.
			Chart_Step_week = Chart_Step_week + steps;
			if (steps != 0) {
				dayCountS+=1;
			}
		}
		// Week distance and calories are derived from the summed steps.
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
		// Same evaluation order as the weekly query: getStartTime(2) sets endTime to the month's
		// last day before it is read.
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
		// Minutes, averaged per sleep row below.
		Chart_Total_month=Chart_Total_month/60;
		if (dayCount== 0) {
			Total_month_averageData = 0;
			Deep_month_averageData = 0;
		}else{
			Total_month_averageData = Chart_Total_month / dayCount;
			Deep_month_averageData = Chart_Deep_month / dayCount;
		}

		// Daily step rows over the same month.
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
		// Month distance and calories are derived from the summed steps, then averaged per active
		// day.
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
		// Sums the year totals and averages them with the per-month day counts.
		Date date;
		// startDate and endDate are built from curDate's year only; the queries below use other
		// bounds.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy");//设置日期格式
		ParsePosition pos = new ParsePosition(0);
		date = formatter.parse(curDate, pos);
		String startDate=formatter.format(date)+"-01";//最早时间
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);
		String endDate = formatter.format(calDate.getTime())+"-12";
		//2.月份的跳转时间
		Calendar calStart;
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM");
		calStart = Calendar.getInstance();
		// beginDate is 11 months before today, and stopDate is the current month, both as yyyy-MM.
		calStart.add(Calendar.MONTH, -11);
		String beginDate = formatterMonth.format(calStart.getTime());

		Calendar calEnd = Calendar.getInstance();
		SimpleDateFormat formatterMOnth = new SimpleDateFormat("yyyy-MM");
		String stopDate = formatterMOnth.format(calEnd.getTime());

		// Monthly sleep rows for the twelve months ending with the current month.
		Map<String, SleepHistoryItem> mapData = IBraceletplusSQLiteHelper.getSleepHistory(iBraceletplusHelper, "sleep_history_statistic_month", mobile, macAdress, 1,
				beginDate, stopDate).getAlHistoryItem();
		for (Map.Entry<String, SleepHistoryItem> entry : mapData.entrySet()) {
			SleepHistoryItem sleepItem=entry.getValue();
			Chart_Total_year+=(sleepItem.getmDeep()+ sleepItem.getmLight()+sleepItem.getmAwake()+sleepItem.getmExtremelyLight());
			Chart_Deep_year+=sleepItem.getmDeep();
		}

		Chart_Total_year=Chart_Total_year/60;
		Chart_Deep_year=Chart_Deep_year/60;
		// The divisor is the number of nights in curDate's year taken from indexMonthSleep; each
		// parse throws if getMonthItemIndex has not filled the map.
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

		// Monthly step rows over the same twelve months.
		Map<String, SportHistoryItem> mapVul = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_month",mobile,macAdress, 1, beginDate, stopDate).getAlHistoryItem();
		for (Map.Entry<String, SportHistoryItem> entry : mapVul.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			Chart_Step_year = Chart_Step_year + steps;
		}
		// Days with steps in curDate's year, taken from indexMonthSport.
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

		// Year averages are per active day. refreshChartDataYear later replaces them with its own
		// values for the year chart.
		Chart_Cal_year=BleFragmentActivity.calcCalorie(Chart_Step_year);
		Chart_Dis_year=BleFragmentActivity.calcDistance(Chart_Step_year);
		if (countMonth== 0) {
			Steps_year_averageData=0;
			Dis_year_averageData=0;
			Cal_year_averageData=0;
		} else {
			Steps_year_averageData =Chart_Step_year / countMonth;
			Dis_year_averageData =Chart_Dis_year / countMonth;
			Cal_year_averageData =Chart_Cal_year / countMonth;
		 }
	}


	/**
	 * 获取每个月Item的index
	 */
	private void getMonthItemIndex(String mobile, String macAdress) {
		// New maps are built each time, so counts from an earlier curDate do not remain.
		indexMonthSport=new HashMap<String, String>();
		indexMonthSleep=new HashMap<String, String>();
		// Key "1" is January and "12" is December of curDate's year, as in the year chart. Each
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

		// Same month ranges as the step counts, counting sleep rows instead of active days.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 comes from the sync button. The result code is ignored, and totals and
		// charts are recomputed whenever the sync screen closes.
		if (requestCode == 6) {
			getChartData();
			refreshData();
		}
	}

	/**
	 * Left empty, matching setHasOptionsMenu(false) in onCreate.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	/**
	 * 获取月起始天
	 */
	@SuppressLint("SimpleDateFormat")
	private String getStartMonthDay(int m) {
		// Returns the first day of the month m months before December of curDate's year, as
		// yyyy-MM-dd.
		String startMonthDay;
		Calendar calendar = Calendar.getInstance();
		// December 1 of curDate's year is the base; the time of day is taken from now but is not
		// formatted.
		calendar.set(Integer.parseInt(curDate.substring(0, 4)), 11, 1);
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM-dd");
		// m = 11 goes back to January and m = 0 stays in December.
		calendar.add(Calendar.MONTH, -m);
		// Sets the day to the 1st again after the month step.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		startMonthDay = formatterMonth.format(calendar.getTime());
		return startMonthDay;
	}
	/**
	 * 获取月结束天
	 */
	@SuppressLint("SimpleDateFormat")
	private String getEndMonthDay(int e) {
		// Returns the last day of the month e + 1 months before December, as yyyy-MM-dd.
		String endMonthDay;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Integer.parseInt(curDate.substring(0, 4)), 11, 1);
		SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM-dd");
		calendar.add(Calendar.MONTH, -e);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Day 0 is rolled back by the lenient Calendar to the last day of the previous month. So
		// getEndMonthDay(e) ends the month e+1 months before December, and getEndMonthDay(-1) gives
		// December 31.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
		endMonthDay = formatterMonth.format(calendar.getTime());
		return endMonthDay;
	}
	/**
	 * 获取每个月Item的index
	 */
	private String getMonthIndex(String mobile, String macAdress,String start,String end) {
		// Daily step rows for one month; days with zero steps are not counted.
		Map<String, SportHistoryItem> mapDay = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history_statistic_day",mobile,macAdress, 1, start, end).getAlHistoryItem();
		int dayCountM=0;
		for (Map.Entry<String, SportHistoryItem> entry : mapDay.entrySet()) {
			String time = entry.getKey();
			int steps = entry.getValue().getStep();
			if (steps != 0) {
				dayCountM+=1;
			}
		}
		// The count is returned as a string because the index maps store strings.
		return String.valueOf(dayCountM);
	}
	/**
	 * 获取每个月Item的index
	 */
	private String getMonthindexSleep(String mobile, String macAdress,String start,String end) {
		// Counts every daily sleep row in the range, whatever its stage values.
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
