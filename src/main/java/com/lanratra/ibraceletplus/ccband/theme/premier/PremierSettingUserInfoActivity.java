/*
 * Shows and edits the user's profile on one screen: login state, gender, birth year, height,
 * weight, step stride and distance unit. Every value is read from and written back through the
 * running-data calls of the static iBraceletplusHelper, keyed by strings such as "Gender" or
 * "Height" and stored as text. onCreate builds the helper in initDb before init runs, because init
 * reads every stored setting through it while filling the rows and wiring their click handlers.
 * Each numeric row opens a popup wheel of integer strings, preselects the stored value and writes
 * the new value back when scrolling stops.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.wheel.widget.ArrayWheelAdapter;
import com.lanratra.wheel.widget.OnWheelScrollListener;
import com.lanratra.wheel.widget.WheelView;

public class PremierSettingUserInfoActivity  extends Activity{

    /**
     * Public and static, and replaced with a fresh helper on every onCreate, so it refers to the
     * helper of the most recently created instance of this activity.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Cached login name; empty means logged out. The login row's click handler reads it to choose
     * between logging out and opening the login screen, and clears it on logout.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_userinfo_premier);
        // initDb must come first: every read in init goes through iBraceletplusHelper, which could
        // still be null on a first launch.
        initDb();
        init();

    }

    /**
     * Replaces the shared static helper with one bound to this activity's context, passing
     * database version 2.
     */
    private void initDb()
    {
        // 打开或创建ibraceletplus.db数据库
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(
                PremierSettingUserInfoActivity.this, "ibraceletplus.db", null, 2);
    }

    /**
     * Starts LoginActivity and finishes this screen, so going back from the login screen does not
     * land here again.
     */
    private void backToLogin()
    {
        Intent intent = new Intent(PremierSettingUserInfoActivity.this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void init()
    {
        // The back row only finishes the activity; values are already saved as each one changes,
        // so nothing is flushed here.
        LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
        llBack.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                PremierSettingUserInfoActivity.this.finish();
            }
        });

        //登录
        username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
        final TextView tvUserName = (TextView)findViewById(R.id.tvUserName);
        final TextView tvLogin = (TextView)findViewById(R.id.tvLogin);
        // An empty stored name means no user is logged in; tvUserName then keeps whatever text the
        // layout gives it.
        if (username.length() == 0){
            //未登录
            tvLogin.setText( getResources().getString(R.string.setting_user_info_login));
        }
        else {
            tvUserName.setText(username);
            //已登录
            tvLogin.setText( getResources().getString(R.string.setting_user_info_logout));
        }

        LinearLayout llLogin = (LinearLayout)findViewById(R.id.llLogin);
        llLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged in: clear both the stored and the cached name and show the login label
                // with the demo user name, so the next tap takes the else branch to the login
                // screen.
                if(username.length() > 0){
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", "");
                    username = "";
                    tvLogin.setText( getResources().getString(R.string.action_login));
                    tvUserName.setText( getResources().getString(R.string.demo_user));
                }
                else {
                    backToLogin();
                    PremierSettingUserInfoActivity.this.finish();
                }

            }
        });

        //性别
        final ImageView ivMale = (ImageView)findViewById(R.id.ivMale);
        final ImageView ivFemale = (ImageView)findViewById(R.id.ivFemale);
        ivMale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMale.setImageResource(R.drawable.male_selected);
                ivFemale.setImageResource(R.drawable.female_unselected);
                // Gender is stored as the string "1" for male and "0" for female; the two image
                // states are always set as a pair so only one looks selected.
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender",String.valueOf(1));
            }
        });
        ivFemale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMale.setImageResource(R.drawable.male_unselected);
                ivFemale.setImageResource(R.drawable.female_selected);
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender",String.valueOf(0));
            }
        });
        // The fallback is "1", so a missing value shows male, and any stored value other than 1
        // shows female. Integer.valueOf throws NumberFormatException if the stored text is not an
        // integer.
        int sportGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", String.valueOf(1)));
        if (sportGender ==1) {
            ivMale.setImageResource(R.drawable.male_selected);
            ivFemale.setImageResource(R.drawable.female_unselected);
        }
        else
        {
            ivMale.setImageResource(R.drawable.male_unselected);
            ivFemale.setImageResource(R.drawable.female_selected);
        }

        //生日
        LinearLayout llBirthday = (LinearLayout)findViewById(R.id.llBirthday);
        final TextView tvBirthday = (TextView)findViewById(R.id.tvBirthday);
        // The stored text is parsed and formatted again, with 1980 as the fallback; the "Age" key
        // holds the chosen year, not a count of years.
        tvBirthday.setText(String.valueOf(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Age", String.valueOf(1980)))));
        llBirthday.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap inflates a new popup with its own wheel, adapter and listener; nothing
                // is reused between taps.
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView
                        = inflater.inflate(R.layout.popup_sport_purpose, null);
                final WheelView sportPurposeView = (WheelView) popupView.findViewById(R.id.sport_purpose);

                final int minYear=1900;
                final int maxYear=2014;
                // The range is inclusive: 2014 + 1 - 1900 = 115 entries, with index i holding the
                // year 1900 + i.
                final int rangeYear = maxYear + 1 - minYear;
                String valueString [] = new String[rangeYear];
                for(int i=0;i<rangeYear;i++) {
                    int value = minYear + i;
                    valueString[i] = String.valueOf(value);
                }
                ArrayWheelAdapter<String> adapter =
                        new ArrayWheelAdapter<String>(valueString);

                sportPurposeView.setAdapter(adapter);
                OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
                    @Override
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    @Override
                    public void onScrollingFinished(WheelView wheel) {
                        // Turns the wheel index back into a year, e.g. index 80 gives 1900 + 80 =
                        // 1980. Saving happens only when a scroll ends, so closing the popup
                        // without scrolling leaves the stored year unchanged.
                        int value = minYear + sportPurposeView.getCurrentItem() ;
                        tvBirthday.setText(String.valueOf(value) );
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "Age",  String.valueOf(value));
                    }
                };
                final int birthdayYearValue = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Age", String.valueOf(1980)));
                // Preselects the stored year as an index, e.g. 1980 - 1900 = 80. The listener is
                // attached only after this, so the preselection itself is never written back.
                sportPurposeView.setCurrentItem(birthdayYearValue - minYear);
                sportPurposeView.addScrollingListener(scrollListener);

                // The last argument makes the popup focusable, so it receives touch and key input
                // while it is shown.
                PopupWindow pWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pWindow.setTouchable(true);
                pWindow.setOutsideTouchable(true);
                // An empty bitmap drawable gives the window a background; PopupWindow relies on a
                // background to close on outside touches and the back key.
                pWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                // Centered in the window that holds the tapped row.
                pWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        //身高
        LinearLayout llHeight = (LinearLayout)findViewById(R.id.llHeight);
        final TextView tvHeight = (TextView)findViewById(R.id.tvHeight);
        // Height falls back to 170 when nothing is stored.
        tvHeight.setText(String.valueOf(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", String.valueOf(170)))));
        llHeight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView
                        = inflater.inflate(R.layout.popup_sport_purpose, null);
                final WheelView sportPurposeView = (WheelView) popupView.findViewById(R.id.sport_purpose);

                // Inclusive range 50 to 280 gives 280 + 1 - 50 = 231 entries, index i holding 50 +
                // i.
                final int minVal=50;
                final int maxVal=280;
                final int rangeVal = maxVal + 1 - minVal;
                String valueString [] = new String[rangeVal];
                for(int i=0;i<rangeVal;i++)
                    valueString[i] = String.valueOf(minVal + i);
                ArrayWheelAdapter<String> adapter =
                        new ArrayWheelAdapter<String>(valueString);

                sportPurposeView.setAdapter(adapter);
                OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
                    @Override
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    @Override
                    public void onScrollingFinished(WheelView wheel) {
                        // Same offset mapping as the year wheel: index 120 gives 50 + 120 = 170.
                        int value = minVal + sportPurposeView.getCurrentItem() ;
                        tvHeight.setText(String.valueOf(value));
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "Height",  String.valueOf(value));
                    }
                };
                final int oldValue = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", String.valueOf(170)));
                // The default 170 preselects index 170 - 50 = 120; as above, the listener is added
                // afterwards so this is not saved.
                sportPurposeView.setCurrentItem(oldValue-minVal);
                sportPurposeView.addScrollingListener(scrollListener);

                PopupWindow pWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pWindow.setTouchable(true);
                pWindow.setOutsideTouchable(true);
                pWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                pWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        //体重
        LinearLayout llWeight = (LinearLayout)findViewById(R.id.llWeight);
        final TextView tvWeight = (TextView)findViewById(R.id.tvWeight);
        // Weight falls back to 70 when nothing is stored.
        tvWeight.setText(String.valueOf(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", String.valueOf(70)))));
        llWeight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView
                        = inflater.inflate(R.layout.popup_sport_purpose, null);
                final WheelView sportPurposeView = (WheelView) popupView.findViewById(R.id.sport_purpose);

                final int minVal=10;
                final int maxVal=500;
                // Inclusive range 10 to 500 gives 500 + 1 - 10 = 491 entries.
                final int rangeVal = maxVal + 1 - minVal;
                String valueString [] = new String[rangeVal];
                for(int i=0;i<rangeVal;i++)
                    valueString[i] = String.valueOf(minVal + i);
                ArrayWheelAdapter<String> adapter =
                        new ArrayWheelAdapter<String>(valueString);

                sportPurposeView.setAdapter(adapter);
                OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
                    @Override
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    @Override
                    public void onScrollingFinished(WheelView wheel) {
                        // Index back to weight, e.g. index 60 gives 10 + 60 = 70.
                        int value = minVal + sportPurposeView.getCurrentItem() ;
                        tvWeight.setText(String.valueOf(value));
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "Weight",  String.valueOf(value));
                    }
                };
                // The default 70 preselects index 70 - 10 = 60.
                final int oldValue = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", String.valueOf(70)));
                sportPurposeView.setCurrentItem(oldValue-minVal);
                sportPurposeView.addScrollingListener(scrollListener);

                PopupWindow pWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pWindow.setTouchable(true);
                pWindow.setOutsideTouchable(true);
                pWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                pWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        //步幅
        LinearLayout llStepStride = (LinearLayout)findViewById(R.id.llStepStride);
        final TextView tvStepStride = (TextView)findViewById(R.id.tvStepStride);
        // Step stride also falls back to 70 when nothing is stored.
        tvStepStride.setText(String.valueOf(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", String.valueOf(70)))));
        llStepStride.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView
                        = inflater.inflate(R.layout.popup_sport_purpose, null);
                final WheelView sportPurposeView = (WheelView) popupView.findViewById(R.id.sport_purpose);

                final int minVal=10;
                final int maxVal=200;
                // Inclusive range 10 to 200 gives 200 + 1 - 10 = 191 entries.
                final int rangeVal = maxVal + 1 - minVal;
                String valueString [] = new String[rangeVal];
                for(int i=0;i<rangeVal;i++)
                    valueString[i] = String.valueOf(minVal + i);
                ArrayWheelAdapter<String> adapter =
                        new ArrayWheelAdapter<String>(valueString);

                sportPurposeView.setAdapter(adapter);
                OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
                    @Override
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    @Override
                    public void onScrollingFinished(WheelView wheel) {
                        // Index back to stride, e.g. index 60 gives 10 + 60 = 70.
                        int value = minVal + sportPurposeView.getCurrentItem() ;
                        tvStepStride.setText(String.valueOf(value));
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "StepStride",  String.valueOf(value));
                    }
                };
                // The default stride 70 maps to index 70 - 10 = 60, the same as the weight wheel
                // because both start at 10.
                final int oldValue = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", String.valueOf(70)));
                sportPurposeView.setCurrentItem(oldValue-minVal);
                sportPurposeView.addScrollingListener(scrollListener);

                PopupWindow pWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pWindow.setTouchable(true);
                pWindow.setOutsideTouchable(true);
                pWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                pWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        //距离单位
        LinearLayout llUnit = (LinearLayout)findViewById(R.id.llUnit);
        final TextView tvUnit = (TextView)findViewById(R.id.tvUnit);
        // The fallback "0" means metric; a stored value other than 0 or 1 matches no case and
        // leaves tvUnit showing its layout text.
        final int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", String.valueOf(0)));
        switch (distanceUnit){
            case 0:{
                tvUnit.setText( getResources().getString(R.string.setting_user_info_unit_metric));
            }
            break;
            case 1:{
                tvUnit.setText( getResources().getString(R.string.setting_user_info_unit_us));
            }
            break;
            default:
                break;
        }
        llUnit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView
                        = inflater.inflate(R.layout.popup_sport_purpose, null);
                final WheelView sportPurposeView = (WheelView) popupView.findViewById(R.id.sport_purpose);

                // The entry order must match the stored codes: index 0 is metric and index 1 is
                // US. The wheel index is saved directly as "DistanceUnit".
                String valueString [] = new String[]{ getResources().getString(R.string.setting_user_info_unit_metric),
                                                            getResources().getString(R.string.setting_user_info_unit_us)};
                ArrayWheelAdapter<String> adapter =
                        new ArrayWheelAdapter<String>(valueString);

                sportPurposeView.setAdapter(adapter);
                OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
                    @Override
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    @Override
                    public void onScrollingFinished(WheelView wheel) {
                        // Unlike the numeric wheels there is no offset: the index itself is the
                        // stored code, matching the codes read when the screen opens.
                        int value = sportPurposeView.getCurrentItem() ;
                        switch (value){
                            case 0:{
                                tvUnit.setText( getResources().getString(R.string.setting_user_info_unit_metric));
                            }
                            break;
                            case 1:{
                                tvUnit.setText( getResources().getString(R.string.setting_user_info_unit_us));
                            }
                            break;
                            default:
                                break;
                        }
                        // The code is saved even if it matched no case above, though with two
                        // entries the index can only be 0 or 1.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "DistanceUnit",  String.valueOf(value));
                    }
                };
                final int oldValue = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", String.valueOf(0)));
                // The stored code is used directly as the wheel index, so metric preselects the
                // first entry and US the second.
                sportPurposeView.setCurrentItem(oldValue);
                sportPurposeView.addScrollingListener(scrollListener);

                PopupWindow pWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
                pWindow.setTouchable(true);
                pWindow.setOutsideTouchable(true);
                pWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                pWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
    }
}
