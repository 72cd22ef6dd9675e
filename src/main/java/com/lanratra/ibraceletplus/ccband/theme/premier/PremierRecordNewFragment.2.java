package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.SyncDataActivity;
import com.lanratra.ibraceletplus.ccband.utils.ScreenShot;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records screen with day, week, month and year selectors, activity, sleep, heart and blood
 * pressure charts, a band connection state label and a manual sync button.
 */
public class PremierRecordNewFragment extends Fragment
{
    private View mRootView;
    private IBraceletplusSQLiteHelper iBraceletplusHelper = null;
    private PremierMainActivity mainActivity;
    ScrollView scrollView;

    @SuppressLint("SimpleDateFormat")
    private void initUI()
    {
    	scrollView = (ScrollView) mRootView.findViewById(R.id.scrollView);

        LinearLayout llMenu = (LinearLayout) mRootView.findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages 1 and 4 return to PremierMainFragment, and any other page opens the person
                // center. The fragment and name given to mainActivity must match the fragment
                // placed in content_pane.
                if(PremierMainActivity.currentPage == 1) {

                    Fragment mPremierFragment = new PremierMainFragment();
                    FragmentManager fmgr = mainActivity.getFragmentManager();
                    FragmentTransaction transaction = fmgr.beginTransaction();

                    transaction.replace(R.id.content_pane, mPremierFragment);
                    // commit() only schedules the replace, so mainActivity records the new
                    // fragment before it is actually attached.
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

        DisplayMetrics metric = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        this.screenWidth = metric.widthPixels; // 屏幕宽度（像素）
        this.screenHeight = metric.heightPixels; // 屏幕高度（像素）
        Log.i("Main", "Width = " + this.screenWidth);
        Log.i("Main", "Height = " + this.screenHeight);
        float density = this.getResources().getDisplayMetrics().density;

        chartHeight = 236;
        // Patterns use the default locale and time zone. The month and year keys are prefixes of
        // the day key, for example "yyyy-MM" of "yyyy-MM-dd".
        SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormat_date_month = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat simpleDateFormat_date_year = new SimpleDateFormat("yyyy");
        Date date = new Date();
        chart_day = simpleDateFormat_date.format(date);
        chart_month = simpleDateFormat_date_month.format(date);
        chart_year = simpleDateFormat_date_year.format(date);
        // Period codes are 1 for day, 2 for week, 3 for month and 4 for year. The selectors below
        // and the switch in refreshData rely on these values.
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

        // Each selector sets chart_period before refreshData, highlights its own button and text,
        // and resets the other three. The outer buttons get left or right corner drawables, and
        // the middle ones get centre drawables.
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
        llSyncBandData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the fragment is detached, getActivity() returns null and the click does
                // nothing.
                final BleFragmentActivity activity = (BleFragmentActivity) getActivity();
                if (activity == null) {
                    return;
                }
                {
                    final String strAuthFlag = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0));
                    // A missing flag defaults to "0", which allows the sync. Any nonzero value
                    // shows the warning and stops before the sync activity is started. A value
                    // that is not numeric throws NumberFormatException.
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
                    // Request code 6 is the code onActivityResult receives when SyncDataActivity
                    // returns. The manual sync is requested right after the activity is started.
                    startActivityForResult(intent, 6);
                    activity.syncHistoryDataManual(true);
                }
            }
        });
        ivSyncBandData = (ImageView) this.mRootView.findViewById(R.id.ivSyncBandData);

        LinearLayout llShare = (LinearLayout) this.mRootView.findViewById(R.id.llShare);
        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	ScreenShot.share(getActivity(), "");
            }
        });

        // This must run after the click listener is set on llSyncBandData. setOnClickListener
        // makes the view clickable, and onNotifyBleState then disables it for states 0 and 1. A
        // missing value counts as 0, which means disconnected. A stored value that is not numeric
        // throws NumberFormatException.
        int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        this.onNotifyBleState(bleState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
        // The receiver is registered on the activity, not on the fragment, so it has to be
        // unregistered from that same activity. Each call to initUI adds one more registration.
        mainActivity.registerReceiver(receiver, filter);


    }

    private int screenWidth;
    private int screenHeight;
    private int chartHeight;

    private String chart_day;
    private String chart_month;
    private String chart_year;

    private String startPastTime;
    private TextView day_text,week_text,month_text,year_text;

    private LinearLayout ll_history_day;
    private LinearLayout ll_history_week;
    private LinearLayout ll_history_month;
    private LinearLayout ll_history_year;

    private int chart_activity = 0;
    private int chart_period = 1;

    /**
     * Rebuilds every chart for the current chart_period. Callers must set chart_period first,
     * because the switch and every chart call read it. The method is synchronized on this fragment
     * instance.
     */
    public synchronized void refreshData(){
        // the day view keeps the current start time
        switch (chart_period){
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
        // Total and deep sleep rows are shown for every period. Heart and blood pressure rows
        // appear only on the day view, and only when automatic detection is supported.
        mRootView.findViewById(R.id.new_total).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.new_deep).setVisibility(View.VISIBLE);

        // The second and fourth arguments are equal for rows 1 to 5. They differ for heart (9 and
        // 8) and blood pressure (11 and 9), so keep the pairs as written.
        new_refreshChartData(chart_period, 1, curDate, 1, getResources().getString(R.string.main_step_text1));
        new_refreshChartData(chart_period, 2, curDate, 2, getResources().getString(R.string.calorie_goal));
        new_refreshChartData(chart_period, 3, curDate, 3, getResources().getString(R.string.distance));

        new_refreshChartData(chart_period, 4, curDate, 4, getResources().getString(R.string.sleep_total));
        new_refreshChartData(chart_period, 5, curDate, 5, getResources().getString(R.string.sleep_deep_chart));

        // These flags are reset to true on every refresh, so the check below always starts from
        // "supported". The heart and blood pressure rows are dropped only when the version check
        // changes the flags.
        SysUtils.issupport_automatic_detection = true;
        SysUtils.issupport_heart_threshold = true;

        final String strSoftVersion = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());
        boolean isSupportBloodPress = true;
        // Only a version string of exactly 12 characters is inspected, and characters 4 to 7 are
        // passed on. For example, "ABCDEFGHIJKL" yields "EFGH". Any other length leaves blood
        // pressure enabled and both SysUtils flags true.
        if(strSoftVersion.length() == 12)
        {
            final String strSubSoftVersion = strSoftVersion.substring(4, 8);
            // The return value is ignored. Only SysUtils.issupport_automatic_detection, read just
            // below, decides whether the heart and blood pressure rows are shown.
            SysUtils.isSupportNewFeatures(strSubSoftVersion);
            isSupportBloodPress =  SysUtils.isSupportBooldPress(strSubSoftVersion);
        }
        if(SysUtils.issupport_automatic_detection){
            // Heart and blood pressure charts exist only for the day period. Other periods hide
            // both rows.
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

    private String curDate;

    private LinearLayout llSyncBandData;
    private ImageView ivSyncBandData;
    private TextView tvConnectState;

    /**
     * Codes 0 and 1 disable the sync button. Codes 2 to 5 enable it, even though 4 and 5 are
     * failure states. An unknown code shows the disconnected text and leaves the button unchanged.
     */
    public void onNotifyBleState(int bleState) {
        PremierMainActivity activity = (PremierMainActivity) getActivity();
        // A broadcast can arrive while the fragment is not attached to an activity. In that case
        // nothing is updated.
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        String text = resources.getString(R.string.state_disconnected);
        switch (bleState) {
            case 0: // disconnected
                text = resources.getString(R.string.state_disconnected);
                // The sync views are checked for null because they are assigned in initUI, and
                // this method may run before initUI.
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
        tvConnectState.setText(text);
    }

}
