/*
 * Runs the forgotten-password flow for an email account. A click validates the typed address,
 * starts a worker thread that posts a JSON request to the member server, and shows a modal loading
 * dialog. The worker hands the raw response to a Handler on the UI thread, which reads error_code,
 * shows a toast and, on success, stores the username and returns to the login screen. The fields
 * operating, operateThread, username and operatingDialog are shared between the click handler, the
 * back key and the Handler.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity {
	private String TAG = "Register activity";
	/**
	 * True from the thread start until the Handler's finally block or a back-key cancel;
	 * resetLoginState uses it to choose between cancelling and leaving.
	 */
	private boolean operating = false;
	protected Thread operateThread = null;
	/**
	 * Written on the UI thread by the click handler and read by both the worker thread and the
	 * Handler.
	 */
	protected String username;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private LinearLayout llForgetPwd;
	protected LoadingDialog operatingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);

		init();
	}
	
	private void init() {
		initDb();
		
		LinearLayout back = (LinearLayout) findViewById(R.id.llBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});
		
		llForgetPwd = (LinearLayout) findViewById(R.id.llForgetPwd);
		llForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etUsername = (EditText) findViewById(R.id.etName);
				etUsername.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				
				username = etUsername.getText().toString();
				
				// Blank or whitespace-only input is rejected before the format check.
				if(username == null || username.trim().equals("")){
					etUsername.setError(getResources().getString(R.string.app_login_username_missed));
					return;
				}				
				if(!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")){
					etUsername.setError(getResources().getString(R.string.app_login_username_format_invalid));
					return;
				}				
				
				operating = true;
				
				// 开始线程
				operateThread = new Thread(operateRunnable);
				// The Handler runs on the UI thread and cannot process the result until this click
				// handler returns, so operatingDialog is always assigned before the finally block
				// dismisses it.
				operateThread.start();
				
				// 用户提示框
				operatingDialog = new LoadingDialog(ForgetPwdActivity.this);
				operatingDialog.setTips(getResources().getString(R.string.action_getback_pwd_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After the reset, the key is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			resetLoginState();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void resetLoginState(){
		// During a request, back interrupts the worker and closes the dialog; when idle, it
		// returns to login.
		if(operating){
			operating = false;
			
			operateThread.interrupt();
			operateThread = null;
			
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			backToLogin();
		}
	}
	
	private void backToLogin(){
		Intent loginIntent = new Intent();
		loginIntent.setClass(ForgetPwdActivity.this, LoginActivity.class);
	    loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // setFlags overwrites the flag added on the previous line, so the intent carries only
	    // FLAG_ACTIVITY_CLEAR_TOP.
	    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent); 
        this.finish();
	}
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2); //创建数据库
	}
	
	/**
	 * Created in a field initializer on the UI thread, so handleMessage runs there and may show
	 * toasts and touch the dialog.
	 */
	Handler handler = new Handler( new Handler.Callback() {	
		@Override
		public boolean handleMessage(Message message) {			
			Bundle data = message.getData();
			String resultText = data.getString("result");
			Log.i(TAG,"result:"+resultText);
			JSONObject result;				
			int error_code = 0;
			try {
				// An empty string from a failed forgetPwd makes this throw JSONException; no toast
				// is shown, but finally still resets the state.
				result = new JSONObject(resultText);										
				// error_code must arrive as a JSON string such as "200"; a numeric value fails the
				// cast and lands in the generic catch.
				error_code = Integer.valueOf((String) result.get("error_code"));
				Log.w(TAG, "ble forget password result : " + error_code);
				switch(error_code) {
					// Code 200 saves the username as running data before returning to login; 41003
					// and all other codes only show a toast and stay on this screen.
					case 200:
						// 设置注册用户名
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
			        	
			        	Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_success, Toast.LENGTH_LONG).show();
			        	
			        	backToLogin();
						break;
					case 41003:
						Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error_account_is_not_exists, Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			} finally{
				// Runs whatever the parse result, so the dialog is always closed and a new request
				// can start.
				operating = false;
				
				operateThread = null;
				
				operatingDialog.hide();
				operatingDialog.dismiss();
			}
			return true;
		}
	} );
	
	Runnable operateRunnable = new Runnable() {
		@Override
		public void run() {
			// Blocks on the network call here, off the UI thread.
			String result = forgetPwd(username);
			
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			message.setData(data);
			
			handler.sendMessage(message);
		}
	};
	
	private String forgetPwd(String inputUsername){
		HttpClient httpClient = null;

		// The envelope carries action_cmd, a seq_id taken from the current millis, the API
		// version, a source tag and a nested body.
		HttpPost httpPost = new HttpPost("http://api.bandservice.example:8081/ronaldo-member");
		// post请求参数  
		JSONObject jsonParam = new JSONObject();
		try {					
			jsonParam.put("action_cmd", "getback_password");
			jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonParam.put("version", SysUtils.getApiVersion());
			jsonParam.put("source", "origin");
			
			JSONObject body = new JSONObject();
			body.put("username", URLEncoder.encode(inputUsername, "utf-8"));
			body.put("vid", SysUtils.getVID());
			body.put("lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			
			jsonParam.put("body", body);
			
			Log.w(TAG,"ble forget password request : "+jsonParam.toString());
			StringEntity entity = new StringEntity(jsonParam.toString());
			
			httpPost.setEntity(entity);			    
		    httpClient = new DefaultHttpClient();
		    HttpResponse httpResponse = httpClient.execute(httpPost);
		    // The response body is returned as text; every exception path falls through to return
		    // "".
		    return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {					
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
