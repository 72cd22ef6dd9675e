/*
 * Handles e-mail and password sign-in, plus links to registration, password recovery, a trial mode
 * and the privacy and agreement pages. A login tap checks the fields and the privacy checkbox,
 * then starts a worker thread running runnable. That thread calls login() to POST a JSON request
 * and passes the raw response text to handler on the main thread in a Message bundle. handler
 * parses the server's error_code, stores the user name and returned tid on success and opens the
 * main screen. Its finally block always clears the logining flag, the thread reference and the
 * loading dialog. The Back key either abandons a login in progress or closes the activity.
 */
package com.lanratra.ibraceletplus.ccband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierAboutActivity;
import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.ccband.utils.LoadingDialog;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class LoginActivity extends Activity {
	private String TAG = "Login activity";
	// True from the moment the worker starts until handler's finally block or a Back press resets
	// it; resetLoginState uses it to choose between cancelling and closing.
	private boolean logining = false;
	/** Thread running the login request */
	protected Thread loginThread = null;
	/** Logon processing dialog boxes */
	protected LoadingDialog operatingDialog;
	/** User log on name */
	protected String username;
	/** User Password */
	protected String password;

	private CheckBox cbPrivacy;
	private LinearLayout llLogin;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	// Time of the last privacy hint, shared by the trial and login buttons so the hint toast
	// appears at most once every 3.5 seconds.
	private long timeLast = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		init();
	}

	@SuppressLint("DefaultLocale")
	private void init() {
		// Must run before any listener is wired, because handler and login() both use
		// iBraceletplusHelper.
		initDb();

		cbPrivacy = (CheckBox) findViewById(R.id.cbPrivacy);

		// App Register button
		LinearLayout llRegister = (LinearLayout) findViewById(R.id.llRegister);
		llRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		// Try APP button
		LinearLayout llTry = (LinearLayout) findViewById(R.id.llTry);
		llTry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trial entry is also blocked until the privacy box is ticked. Example: taps at 0
				// ms and 2,000 ms show one toast, and a tap at 4,000 ms shows another.
				if (!cbPrivacy.isChecked()) {
					if (System.currentTimeMillis() - timeLast > 3500) {
						Toast.makeText(LoginActivity.this, R.string.privacy_hint,Toast.LENGTH_LONG).show();
						timeLast = System.currentTimeMillis();
					}
					return;
				}

				forwardToMain();
			}
		});

		// forgot password button
		LinearLayout llForgetPassword = (LinearLayout) findViewById(R.id.llForgetPassword);
		llForgetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				forwardToForgetPwd();
			}
		});

		cbPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// Stores the new state as the text "true" or "false" under P_ENABLE_PRIVACY on
				// every change.
				IBraceletplusSQLiteHelper.addRunningData(null,
						"P_ENABLE_PRIVACY",
						String.valueOf(isChecked));
			}
		});

		// The login button
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// e-mail keyboard for the user name
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				EditText etPassword = (EditText) findViewById(R.id.etPassword);

				username = etName.getText().toString();
				password = etPassword.getText().toString();

				// A name made only of spaces counts as missing, because trim() reduces it to the
				// empty string.
				if (username == null || username.trim().equals("")) {
					etName.setError(getResources().getString(
							R.string.app_login_username_missed));
					return;
				}

				// the user name must be an e-mail address
				if (!username
						.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
					etName.setError(getResources().getString(
							R.string.app_login_username_format_invalid));
					return;
				}

				// Only a blank password is rejected here; the 6 and 20 just fill the placeholders
				// of the error message.
				if (password==null || password.trim().equals("")) {
					etPassword.setError(String.format(
							getResources().getString(
									R.string.app_login_password_len_invalid),
							6,
							20));

					return;
				}

				// This check comes after field validation, so field errors are shown before the
				// privacy hint.
				if (!cbPrivacy.isChecked()) {
					if (System.currentTimeMillis() - timeLast > 3500) {
						Toast.makeText(LoginActivity.this, R.string.privacy_hint,Toast.LENGTH_LONG).show();
						timeLast = System.currentTimeMillis();
					}
					return;
				}

				// The worker starts before the dialog is assigned. This is still ordered, because
				// handler runs on the same main thread and cannot process the reply until this
				// onClick returns.
				logining = true;
				loginThread = new Thread(runnable);
				loginThread.start();
				// add loading dialog box ...
				operatingDialog = new LoadingDialog(LoginActivity.this);
				operatingDialog.setTips(LoginActivity.this.getResources().getString(R.string.action_login_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}

		});
		View privacy = findViewById(R.id.tvPrivacy);
		privacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,PremierAboutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", "user_privacy");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		View agreement = findViewById(R.id.tvAgreement);
		agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,PremierAboutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", "user_agreement");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		TextView tvAgreement = (TextView) findViewById(R.id.tvAgreement);
		// The agreement link is made visible only when the default locale's language is Chinese;
		// otherwise the layout's own visibility stays.
		if("zh".equalsIgnoreCase(Locale.getDefault().getLanguage())){
			tvAgreement.setVisibility(View.VISIBLE);
		}

	}

	private void forwardToMain() {
		Intent intent = new Intent(LoginActivity.this, PremierMainActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing removes the login screen, so Back from the main screen does not return here.
		finish();
	}

	private void forwardToForgetPwd() {
		Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// initialization sqlite
	private void initDb() {
		// Opens the "ibraceletplus.db" database through the helper with schema version 2.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(LoginActivity.this,"ibraceletplus.db", null, 2);
	}

	// Runs on the main thread, so it can show toasts and start activities. A failed request
	// arrives as an empty string, which JSONObject rejects; that exception is only printed and no
	// toast appears, but the finally block still resets the state.
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			String result = bundle.getString("result");
			JSONObject jsResult;

			try {
				jsResult = new JSONObject(result);
				// error_code must arrive as a JSON string. A numeric value fails the cast and ends
				// in the generic catch with no toast.
				int loginResult = Integer.valueOf((String) jsResult.get("error_code"));
				Log.w(TAG, "ble login result : " + loginResult);

				// 200 is success, 41002 a wrong password, 41003 an unknown account, and any other
				// code shows the generic error string.
				switch (loginResult) {
				case 200:
					JSONObject body = jsResult.getJSONObject("body");
					String tid = (String) body.get("tid");

					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper,
							"username", username);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
							"", tid);

					Toast.makeText(LoginActivity.this, R.string.app_login_success,Toast.LENGTH_LONG).show();

					// jump to main activity
					forwardToMain();
					break;
				case 41002:
					Toast.makeText(LoginActivity.this,R.string.app_login_error_password_error,Toast.LENGTH_LONG).show();
					break;
				case 41003:
					Toast.makeText(LoginActivity.this,R.string.app_getback_pwd_error_account_is_not_exists,Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				logining = false;
				loginThread = null;
				operatingDialog.hide();
				// The dialog is hidden and then dismissed, so the next login tap builds a new one.
				operatingDialog.dismiss();
			}
			return true;
		}
	});

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Blocks on the network while running on the worker thread; the result, empty or not,
			// is always posted to handler.
			String result = login(username, password);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	};

	// sends the login request to the member server
	private String login(String username, String pwd) {
		// The request has a top-level envelope (action_cmd, seq_id taken from the current time in
		// milliseconds, version, source) and a body object with the account, device and locale
		// details.
		HttpPost httpPost = new HttpPost("http://api.backend.example:8081/member");
		JSONObject jsRequest = new JSONObject();
		String result = "";

		// If any step throws, the catch blocks below only print it, and the method returns the
		// empty string it started with.
		try {
			jsRequest.put("action_cmd",
					"login");
			jsRequest.put("seq_id",
					String.valueOf(System.currentTimeMillis()));
			jsRequest.put("version",
					SysUtils.getApiVersion());
			jsRequest.put("source",
					"origin");

			JSONObject jsBody = new JSONObject();
			jsBody.put("username",
					URLEncoder.encode(username, "utf-8"));
			jsBody.put("pwd",
					SysUtils.calcPasswordMd5(pwd));
			jsBody.put("vid", SysUtils.getVID());
			jsBody.put("phone_id",
					SysUtils.getPhoneId(this));
			jsBody.put("phone_name",
					SysUtils.getPhoneName());
			jsBody.put("phone_os",
					SysUtils.getPhoneOS(this));
			jsBody.put("app_version",
					SysUtils.getAppVersion(this));
			jsBody.put("phone_type",
					Build.MODEL);

			String localLanguage = getResources().getConfiguration().locale
					.getLanguage();

			// The SIM's ISO country code is upper-cased, for example "us" becomes "US", and sent
			// as nation.
			String countryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getSimCountryIso().toUpperCase();

			jsBody.put("nation_code",
					SysUtils.get_nation_code(this));
			jsBody.put("nation",
					countryCode);
			jsBody.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			jsBody.put("sys_lang", localLanguage);
			BleDeviceItem bleDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			// A device name is sent only when a stored device has an address; otherwise an empty
			// name is sent.
			String device_name = bleDevice.getBleDeviceAddress() != null ? bleDevice.getBleDeviceName() : "";

			jsBody.put("device_name",
					Uri.encode(device_name, "utf-8"));

			jsRequest.put("body", jsBody);
			StringEntity stringEntity = new StringEntity(jsRequest.toString());
			httpPost.setEntity(stringEntity);

			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			// The whole response body is returned as text whatever the HTTP status, and handler
			// interprets it.
			result = EntityUtils.toString(response.getEntity());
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
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always passes on to the default handling after the login state is reset.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}

		return super.onKeyDown(keyCode, event);
	}

	// While a login runs, the worker is interrupted and the dialog closed so the user stays on
	// this screen; otherwise the activity finishes.
	private void resetLoginState() {
		if (logining) {
			logining = false;
			loginThread.interrupt();
			loginThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			finish();
		}
	}
}
