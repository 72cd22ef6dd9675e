/*
 * Collects a feedback message and an email-style contact address, checks them, and posts them to a
 * feedback server as JSON together with phone, app and band details. A submit click in onClick
 * validates the input and starts feedBackRunnable on a new thread. That thread calls feedBack,
 * which blocks on the HTTP POST and returns the response body, then hands the body back through
 * feedbackHandler. The handler runs on the main thread, closes the progress dialog and turns the
 * server's error_code into a success dialog or a toast. feedBack and getdeviceVersion read
 * paired-device data through the static BleFragmentActivity.iBraceletplusHelper.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener {

    private EditText et_content, et_contact;

    private LinearLayout llsubmit;
    private ProgressDialog progressDialog;
    /**
     * Runs off the main thread because feedBack does blocking network I/O; the result string,
     * empty on any failure, travels in the message Bundle under "result".
     */
    Runnable feedBackRunnable = new Runnable() {

        @Override
        public void run() {
            String result = feedBack(et_content.getText().toString(), et_contact.getText().toString());

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            feedbackHandler.sendMessage(msg);
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and may touch views and dialogs.
     */
    Handler feedbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            JSONObject object;
            // The dialog is dismissed before the isFinishing check so it never stays up; if the
            // activity is finishing, no further dialog or toast is shown.
            progressDialog.dismiss();
            if (isFinishing()) {
                return;
            }
            try {
                // An empty result from a failed request makes this constructor throw
                // JSONException, which ends in the network-error toast below.
                object = new JSONObject(result);
                String error_code = (String) object.get("error_code");
                // Only an error_code of "200" counts as success; any other value shows the generic
                // error toast and leaves the screen open for another try.
                if (Integer.valueOf(error_code) == 200) {
                    new AlertDialog.Builder(FeedBackActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(R.string.setting_feedback_submit_success)
                            .setPositiveButton(
                                    getResources().getString(R.string.action_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            // The screen closes only on OK; Cancel just dismisses
                                            // the dialog and keeps the entered text.
                                            finish();
                                        }
                                    })
                            .setNegativeButton(
                                    getResources().getString(R.string.action_cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {

                                        }
                                    }).show();
                } else {
                    Toast.makeText(FeedBackActivity.this, R.string.error_40001, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(FeedBackActivity.this, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * Default handed to getRunningData when no firmware value is stored for the current device.
     */
    private String deviceVersion="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);

        progressDialog = new ProgressDialog(this);
        et_content = (EditText) findViewById(R.id.et_content);
        et_contact = (EditText) findViewById(R.id.et_contact);

        llsubmit = (LinearLayout) findViewById(R.id.llsubmit);
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        llsubmit.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Checks run in order and stop at the first failure, each with its own toast: empty
        // content, empty contact, a contact not matching the address pattern, then no network.
        if (view.getId() == R.id.llsubmit) {
            String content = et_content.getText().toString();
            String contact = et_contact.getText().toString();
            if (content.length() > 0) {
                if (contact.length() > 0) {
                    if (!contact.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                        Toast.makeText(this, getResources().getString(R.string.setting_feedback_contact_tip_error),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (SysUtils.isNetworkAvailable(this)) {
                            // The thread starts before the dialog is shown, but its reply is
                            // queued to the main thread and cannot be handled until this click
                            // returns, so show always comes before dismiss.
                            new Thread(feedBackRunnable).start();
                            progressDialog.show();
                            progressDialog.setMessage(getResources()
                                    .getString(R.string.setting_feedback_submiting));
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.app_network_error_not_available),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.setting_feedback_contact_tip),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.setting_feedback_content_tip),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds an envelope (command, a millisecond timestamp as seq_id, API version, source) around
     * a body holding the message, contact, phone identity and OS, app version and language,
     * country codes, and band name and firmware fields. Returns the response body, or "" if
     * building or sending throws.
     */
    private String feedBack(String content, String contact) {

        HttpPost httpPost = new HttpPost("http://api.feedback.example:8081/ronaldo-member");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action_cmd", "feedback");
            jsonObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonObject.put("version", SysUtils.getApiVersion());
            jsonObject.put("source", "origin");
            JSONObject bodyObject = new JSONObject();
            bodyObject.put("tid", IBraceletplusSQLiteHelper.getRunningData(
                    BleFragmentActivity.iBraceletplusHelper, "", ""));
            bodyObject.put("vid", SysUtils.getVID());
            bodyObject.put("feedback", content);
            bodyObject.put("from", contact);
            bodyObject.put("phone_id", SysUtils.getPhoneId(this));
            bodyObject.put("phone_name", String.format("%1$s %2$s",
                    Build.MANUFACTURER, Build.MODEL));
            bodyObject.put("phone_os", String.format("%1$s %2$s", "Android",
                    Build.VERSION.RELEASE));
            bodyObject.put("phone_type", Build.MODEL);
            bodyObject.put("app_version", SysUtils.getAppVersion(this));
            bodyObject.put("app_lang",
                    getResources().getString(R.string.app_lang));
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Upper-cases the SIM country, e.g. "us" becomes "US", and sends it as nation next to
            // the separately derived nation_code.
            String countryCode = tm.getSimCountryIso().toUpperCase();
            bodyObject.put("nation_code", SysUtils.get_nation_code(this));
            bodyObject.put("nation", countryCode);
            BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper
                    .getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
            String deviceName = "";
            // The device name is sent only when a paired address is stored; otherwise device_name
            // stays empty.
            if (deviceInfo.getBleDeviceAddress() != null) {
                deviceName = deviceInfo.getBleDeviceName();
            }
            bodyObject.put("device_name", deviceName);
            // Worked example: a decoded string of 12 or more characters gives device_version from
            // characters 8 to 11 and device_productcode from characters 4 to 7. With 8 to 11
            // characters, only the product code is cut and device_version is the whole string.
            // Shorter strings are sent whole in both fields.
            String deviceHex = SysUtils.hexStr2Str(getdeviceVersion());
            String version = deviceHex;
            if (deviceHex != null && deviceHex.length() >= 12) {
                version = deviceHex.substring(8, 12);
            }
            bodyObject.put("device_version", version);
            String deviceProductcode = deviceHex;
            if (deviceHex != null && deviceHex.length() >= 8) {
                deviceProductcode = deviceHex.substring(4, 8);
            }
            bodyObject.put("device_productcode", deviceProductcode);
            jsonObject.put("body", bodyObject);
            httpPost.setEntity(new StringEntity(jsonObject.toString(),
                    "UTF-8"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // The status code is not checked here; any body that comes back is passed on and
            // judged by the handler through error_code.
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads firmware data stored under "device_fw_" plus the paired MAC with its colons removed,
     * e.g. "AA:BB:CC" gives "device_fw_AABBCC"; with no paired address, the key is just the
     * prefix.
     */
    private String getdeviceVersion() {
        BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String mac = "";
        if (deviceInfo.getBleDeviceAddress() != null) {
            mac = deviceInfo.getBleDeviceAddress();
            mac = mac.replaceAll(":", "");
        }
        return IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, "device_fw_" + mac, deviceVersion);
    }
}
