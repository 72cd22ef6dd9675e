/*
 * Collects an email and password, validates them on the UI thread, and posts a JSON registration
 * request from a background thread. The response comes back through a Handler that shows the
 * outcome and returns to the login screen on success. The click listener starts the thread and
 * shows a loading dialog, the runnable calls register() and forwards its string result, and the
 * handler parses it and always clears the in-progress state. The registing flag, registerThread
 * and operatingDialog are shared between the click, the back key and the handler. The helper
 * opened in initDb() must exist before register() reads the stored device.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.utils.LoadingDialog;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private String TAG = "Register activity";
    /**
     * Copied from the inputs on each register click and read by the background thread, so they
     * hold the values of the most recent attempt.
     */
    protected String username;
    protected String password;
    /**
     * True from a valid register click until the handler finishes or the back key cancels; it
     * decides whether back cancels the request or leaves the screen.
     */
    private boolean registing = false;
    protected Thread registerThread = null;
    private LinearLayout llRegister;
    protected LoadingDialog operatingDialog;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        initDb();

        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToLogin();
            }
        });

        llRegister = (LinearLayout) findViewById(R.id.llRegister);
        llRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etName;
                EditText etPassword;

                etName = (EditText) findViewById(R.id.etName);
                etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                etPassword = (EditText) findViewById(R.id.etPassword);
                username = etName.getText().toString();
                password = etPassword.getText().toString();

                // Blank or whitespace-only names are rejected before the format check runs.
                if (null == username || username.trim().equals("")) {
                    etName.setError(getResources().getString(R.string.app_login_username_missed));
                    return;
                } else if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                    etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
                    return;
                }

                // Length counts raw characters including spaces: five characters are rejected and
                // six to twenty are accepted. The same limits are passed into the message format.
                if (null == password || password.trim().equals("") || password.length() < 6 || password.length() > 20) {
                    etPassword.setError(String.format(getResources().getString(R.string.app_login_password_len_invalid), 6, 20));
                    return;
                }

                // The flag and thread are set before the dialog is shown, because the handler and
                // resetLoginState() rely on both being set whenever a request is running.
                registing = true;
                registerThread = new Thread(runnable);
                registerThread.start();

                operatingDialog = new LoadingDialog(RegisterActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_register_progress));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a request cancels it and keeps this screen; otherwise it returns to the
        // login screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resetLoginState();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetLoginState() {
        if (registing) {
            registing = false;
            registerThread.interrupt();
            registerThread = null;
            operatingDialog.hide();
            operatingDialog.dismiss();
        } else {
            backToLogin();
        }
    }

    /**
     * Opens LoginActivity with a flag that clears activities above an existing instance, then
     * finishes this one so it is not left on the back stack.
     */
    private void backToLogin() {
        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the same database file and schema version as the splash and sync screens. The helper
     * serves both the stored device lookup in register() and saving the username.
     */
    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
                "ibraceletplus.db", null, 2);
    }

    /**
     * Created on the main thread as the activity is constructed, so handleMessage runs on the UI
     * thread and may touch views and the dialog.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG, "result:" + result);

            try {
                JSONObject resultJson = new JSONObject(result);
                // error_code is read as a JSON string and converted, so "41001" gives 41001. A
                // non-string value fails the cast and falls into the generic catch.
                int error_code = Integer.valueOf((String) resultJson.get("error_code"));
                Log.w(TAG, "ble register result : " + error_code);
                // 200 means success: the username is saved as running data before leaving, so it
                // outlives this activity.
                if (error_code == 200) {
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);

                    Toast.makeText(RegisterActivity.this, R.string.app_register_success, Toast.LENGTH_LONG).show();
                    backToLogin();
                } else {
                    // 41001 gets a specific account-in-use message; every other code shares one
                    // generic failure message.
                    switch (error_code) {
                        case 41001:
                            Toast.makeText(RegisterActivity.this, R.string.app_register_error_account_already_in_use, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success, server error and parse failure alike, including the empty
                // string register() returns when the request throws. The dialog therefore never
                // stays up after a reply arrives.
                registing = false;
                registerThread = null;

                operatingDialog.hide();
                operatingDialog.dismiss();
            }
            return true;
        }
    });

    /**
     * Executed on registerThread so the blocking HTTP call stays off the UI thread. The result
     * crosses back only through the handler's message Bundle under the key result.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String result = RegisterActivity.this.register(RegisterActivity.this.username, RegisterActivity.this.password);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    /**
     * Builds an envelope of command, a millisecond timestamp as seq_id, API version and source,
     * wrapping a body of account, phone, locale and device fields. It posts this as a JSON string
     * and returns the response body text, or an empty string if any step throws.
     */
    private String register(String username, String password) {
        String url = "http://api.band-service.example:8081/ronaldo-member";
        HttpPost httpPost = new HttpPost(url);
        JSONObject api = new JSONObject();
        try {
            api.put("action_cmd", "register");
            api.put("seq_id", String.valueOf(System.currentTimeMillis()));
            api.put("version", SysUtils.getApiVersion());
            api.put("source", "origin");

            JSONObject body = new JSONObject();
            body.put("username", URLEncoder.encode(username, "utf-8"));
            body.put("pwd", password);
            body.put("vid", SysUtils.getVID());
            body.put("phone_id", SysUtils.getPhoneId(this));
            body.put("phone_name", SysUtils.getPhoneName());
            body.put("phone_os", SysUtils.getPhoneOS(this));
            body.put("app_version", SysUtils.getAppVersion(this));
            body.put("email", URLEncoder.encode(username, "utf-8"));
            body.put("phone_type", android.os.Build.MODEL);
            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            // nation carries the SIM country ISO code in upper case, separate from nation_code
            // supplied by SysUtils.
            String countryCode = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
            body.put("nation_code", SysUtils.get_nation_code(this));
            body.put("nation", countryCode);
            body.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
            body.put("sys_lang", language);

            String deviceName = "";
            // device_name stays empty unless a stored band has an address.
            BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            if (bleDeviceItem.getBleDeviceAddress() != null) {
                deviceName = bleDeviceItem.getBleDeviceName();
            }
            body.put("device_name", Uri.encode(deviceName, "utf-8"));

            api.put("body", body);
            StringEntity entity = new StringEntity(api.toString());
            httpPost.setEntity(entity);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            // EntityUtils reads the whole body into a string. No HTTP status check is made here,
            // so the handler decides success from error_code alone.
            return EntityUtils.toString(httpEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
