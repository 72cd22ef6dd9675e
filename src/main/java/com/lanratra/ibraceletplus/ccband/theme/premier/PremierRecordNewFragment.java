package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemChange;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
	private DupChartView chartView;
	private int chartHeight;
	private int Chart_Total_day,Chart_Total_week,Chart_Total_month,Chart_Total_year;
	private int Total_day_averageData,Total_week_averageData,Total_month_averageData,Total_year_averageData;
	private int Chart_Step, Chart_Step_week, Chart_Step_month, Chart_Step_year;
	private int Steps_day_averageData,Steps_week_averageData,Steps_month_averageData,Steps_year_averageData;
	private int Chart_Dis, Chart_Dis_week, Chart_Dis_month, Chart_Dis_year;
	private int Dis_day_averageData,Dis_week_averageData,Dis_month_averageData,Dis_year_averageData;
	private int Chart_Cal, Chart_Cal_week, Chart_Cal_month, Chart_Cal_year;
	private int Cal_day_averageData,Cal_week_averageData,Cal_month_averageData,Cal_year_averageData;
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
	 * updateMainActionUI refreshes the header and arrow only while this is 0.
	 */
	private int chart_activity = 0;
	private int chart_period = 1;
	private int chart_activity_type = 0;
	private String heartRate = "--";
	private String bloodpressure = "-/-";
	private Map<String, String> indexMonthSport;
	private Map<String, String> indexMonthSleep;
	/**
	 * This is true only while a later period exists to navigate to.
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
	 * SimpleDateFormat is not thread-safe, so this shared instance should only be used from the UI
	 * thread, as the calendar callbacks here do.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private String curDate;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	public static final String ARG_ITEM_ID = "item_id";
	private String uid = "";
	private String macid = "";
	private String startPastTime;
	private String endTime;
	private String lastReadTime;
	
	private LinearLayout llSyncBandData;
	private ImageView ivSyncBandData;
	ScrollView scrollView;
	private TextView tvConnectState;

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException if this receiver was never registered
		// on mainActivity.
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
		mainActivity = (PremierMainActivity) getActivity();
		// If the fragment is not attached to an activity, no view is created.
		if (mainActivity == null) {
			return null;
		}

		mRootView = inflater
				.inflate(R.layout.fragment_record_new_premier, container, false);
		is24HourFormat = android.text.format.DateFormat.is24HourFormat(mainActivity);
		// init must run before initNavigationBar, because it sets curDate, and updateMainActionUI
		// splits that string.
		init();

		// Every new view starts in day mode (1 day, 2 week, 3 month, 4 year).
		chart_period = 1;
		
		
		//天、周、月、年 的切换
		tv_history_date = (TextView) mRootView.findViewById(R.id.tv_history_date);
		ivHistoryPrePage = (ImageView) mRootView.findViewById(R.id.ivHistoryPrePage);
        ivHistoryNextPage = (ImageView) mRootView.findViewById(R.id.ivHistoryNextPage);
        initNavigationBar();
		return mRootView;  
	}
	private void initNavigationBar() {
        /* 历史记录页面自定义的 ActionBar 上一天、下一天、或其他切换 */
        // 前一月(日)
        ivHistoryPrePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Date preDate;
                try {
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
                    		// Calendar.add clamps to the target month's length, so the 31st minus
                    		// one month gives the 30th, or the last day of February. There is no
                    		// lower bound on stepping back.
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
                    
                    // The header is updated before reloading, since it also recomputes bClick for
                    // the new curDate.
                    updateMainActionUI(chart_activity, chart_period, curDate);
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

                // The forward arrow stays wired to this listener even when greyed out, so this
                // flag is the real gate. updateMainActionUI sets it false whenever the shown
                // period already contains today, which keeps curDate from moving past today.
                if (!bClick) {
                    return;
                }
                try {
                	String toDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                	Date nowDate = new Date();
                    Calendar nowCalendar = Calendar.getInstance();
            		nowCalendar.setTime(nowDate);
            		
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
                    		// The target is clamped to now. nowCalendar carries the current time
                    		// of day, while nextMonthCalendar is parsed at midnight, so stepping
                    		// forward from today's own date lands after now and resolves to today.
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
                            // Same clamp as the month case: a year step that would pass now
                            // resolves to today instead.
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
                    refreshData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        updateMainActionUI(chart_activity, chart_period, curDate);

    }
	
	private void updateMainActionUI(int type, int option, String date){

        // The parts are year, month (1-based) and day. The month is turned into a zero-based index
        // before the SysUtils lookup.
        String dates[] = date.split("-");
        
        // Only activity type 0 touches the header and arrow. Any other value leaves them and
        // bClick unchanged.
        if (type == 0) {
            switch (option) {
                case 1: {
                    String howDayByFormat = String.format(getResources().getString(R.string.chart_nav_day_format), 
                    		dates[2],
                    		getResources().getString(SysUtils.getMonthDes(Integer.valueOf(dates[1])-1)), 
                    		dates[0]);
                    tv_history_date.setText(howDayByFormat);
                    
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
						// This reads the curDate field, not the date parameter, so the two must
						// agree when this is called. Keys run from "1" to "7", and the header
						// shows the first and last of them.
						hashMap = SysUtils.getWeekdate(new SimpleDateFormat("yyyy-MM-dd").parse(curDate));
						if(hashMap != null){
	                        tv_history_date.setText(hashMap.get("1")+" ~ "+hashMap.get("7"));
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
                    
                	String toDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    // The arrow's final state comes from the last pass. It stays enabled only if
                    // no day of the week equals today, and the break stops at the first match so
                    // later days cannot re-enable it.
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
                    
                    // Dropping the last three characters ("-dd") leaves "yyyy-MM" for comparison,
                    // which assumes date is always a ten-character "yyyy-MM-dd" string.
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
                    
                    // Dropping the last six characters ("-MM-dd") leaves "yyyy". Like the month
                    // case, this relies on the ten-character format.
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


	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			// Only the BLE state action is handled. A missing "state" extra reads as 0.
			if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
		        int state =arg1.getIntExtra("state", 0);
		        onNotifyBleState(state);
			}
			
		}
	};

	private void initCalendar() {
		date_CalendarCard = (CalendarCard) mRootView
				.findViewById(R.id.date_CalendarCard);
		date_CalendarCard.setOnCellItemClick(new OnCellItemClick() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onCellClick(View v, CardGridItem item) {
				date_CalendarCard.notifyChanges();
				if (v.isEnabled()) {
					((TextView) ((CheckableLayout) v).getChildAt(0))
							.setTextColor(getResources().getColor(
									R.color.main_color_text));
					// Picking a date makes it both the shown date and the end time, then forces
					// day mode.
					curDate = sdf.format(item.getDate().getTime());
					endTime = sdf.format(item.getDate().getTime());
					chart_period = 1;
					
					//更新数据
					getChartData();
					initUI();
					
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
					
					// The calendar is collapsed only if it is showing, and the flag and triangle
					// are reset to match.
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
				final TextView t = (TextView) v.getChildAt(0);

				t.setText(item.getDayOfMonth().toString());
				// View.setBackground needs API 16, which is why the NewApi lint warning is
				// suppressed.
				t.setBackground(getResources().getDrawable(
						R.drawable.calendar_bg));

				if (v.isEnabled()) {
					t.setTextColor(getResources().getColor(R.color.white));
				} else {
					t.setTextColor(getResources().getColor(
							R.color.main_color_bg));
				}

				// This comes after the enabled/disabled colouring, so a checked cell's colour wins
				// over both.
				if(v.isChecked()){
					t.setTextColor(getResources().getColor(R.color.main_color_text));
				}
			}
		});

		date_CalendarCard.notifyChanges();
	}
	
	/**
	 * Style 1 hides the calendar with the btn_up animation; any other value shows it with
	 * btn_down.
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
					// GONE is applied only at animation end, so the calendar stays visible while
					// it slides away.
					date_CalendarCard.setVisibility(View.GONE);
				}
			}));
		}else{
			loadImageAnimation = AnimationUtils.loadAnimation(mainActivity,
	    			R.anim.btn_down);
	        // fillAfter is flipped from whatever the loaded animation resource declares.
	        loadImageAnimation.setFillAfter(!loadImageAnimation.getFillAfter());
	        date_CalendarCard.startAnimation(loadImageAnimation);
	        // Showing sets VISIBLE right away, unlike hiding, which waits for the animation.
	        date_CalendarCard.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void init() {
		// This local format shadows the sdf field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		curDate = sdf.format(new Date());
		// This is normally the same day as curDate, but the two clock reads can straddle midnight.
		endTime = sdf.format(Calendar.getInstance().getTime());
		
		// getChartData runs before iBraceletplusHelper is assigned by initDb.
		getChartData();
		initDb();
		initUI();
		refreshData();
	}
	
	private void initDb() {
        // The helper is a static field shared from PremierMainActivity, not created by this
        // fragment.
        iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
    }
	
	

}
