/*
 * Shows a splash layout for one second, then opens the login screen on the first launch or the
 * main screen on later launches. init() reads and immediately clears a first-run flag in shared
 * preferences, opens the shared database, and posts a delayed message whose what value chooses the
 * destination. The handler dispatches that message to goHome() or goLogin(). Both destinations
 * first require Android 4.3 (API 18) or later, and otherwise show a dialog whose OK button
 * finishes this activity.
 */
package com.lanratra.ibraceletplus.ccband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;

public class SplashActivity extends Activity {

    // 延迟1秒跳转
    private static final long SPLASH_DELAY_MILLIS = 1000L;

    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    private final static String PREFERENCES_NAME = "debuginfo";

    /**
     * Message what codes for the delayed hand-off; the handler switches on them.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_LOGIN = 1001;

    /**
     * Defaults to true when the preference was never written, so a fresh install is treated as a
     * first launch.
     */
    boolean isFirstIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // already running task brought to front: don't start it again
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        init();
    }

    //=================== Check os version ============================
    private boolean checkOsVersion() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        } else {
            return false;
        }
    }

    private void init() {
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        isFirstIn = preferences.getBoolean("isFirstIn", true);

        // Constructing the helper opens the database once at startup; the instance itself is not
        // kept.
        new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
        IBraceletplusSQLiteHelper.getRunningData(null, "P_ENABLE_PRIVACY", String.valueOf(false));
        // The message is posted before the flag is cleared below, so this launch still routes by
        // the old value.
        if (!isFirstIn) {
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        } else {
            mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
        }

        // commit() writes synchronously, so the next launch reads false and goes to the main
        // screen even if this one is killed during the delay.
        SharedPreferences.Editor editor = preferences.edit();
//        Insert key value pairs
        editor.putBoolean("isFirstIn", false);
//        Submit
        editor.commit();
    }


    /**
     * Callback-based Handler on the main looper. Messages arrive after SPLASH_DELAY_MILLIS, and
     * unknown what values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        /**
         * Callback interface you can use when instantiating a {@link Handler} to avoid
         * having to implement your own subclass of {@link Handler}.
         *
         * @param msg A {@link Message Message} object
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
            }
            return true;
        }
    });

    /**
     * Returns false and leaves the splash open with a dialog when the OS is too old; callers must
     * not navigate in that case.
     */
    private boolean checkSysAbility() {
        //check if os version compatible.
        if (!checkOsVersion()) {
            new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(getString(R.string.app_version_unsurpported))
                    .setMessage(String.format(getString(R.string.app_version_alarm_message), android.os.Build.VERSION.RELEASE))
                    .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplashActivity.this.finish();
                        }
                    }).show();
            return false;
        }

        return true;
    }

    /**
     * 跳转到主界面
     */
    private void goHome() {
        // Calling finish() after starting the next screen keeps the splash off the back stack.
        if (!checkSysAbility()) return;

        Intent intent = new Intent(SplashActivity.this, PremierMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到登录界面
     */
    private void goLogin() {
        if (!checkSysAbility()) return;

        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
