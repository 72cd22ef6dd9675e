/*
 * Runs the band app's main screen: a sliding pane with a menu list on one side and a content pane
 * whose fragment changes on menu taps and the back key. Account, device, GPS, auth and firmware
 * calls each run on a new worker thread. The thread builds a JSON or form POST and passes the raw
 * reply string in a Bundle under "result" to a Handler created with the activity, so parsing and
 * store writes happen on the main thread. Running data in IBraceletplusSQLiteHelper, keyed by
 * string, is the shared state: the stored session entry sent as tid gates the startup calls, and
 * server replies are copied back into it. Firmware checks chain through broadcasts the activity
 * sends to its own receiver, which compares versions and may open OtaActivity.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.CameraActivity;
import com.lanratra.ibraceletplus.ccband.CameraFragment;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.NLService;
import com.lanratra.ibraceletplus.ccband.OtaActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import com.lanratra.ibraceletplus.ccband.widget.SlideMenuItem;
import com.wangjie.wheelview.ABTextUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the slide list's Callbacks, so the list fragment calls onItemSelected with the tapped
 * row's index as a string.
 */
@SuppressLint("DefaultLocale")
public class PremierMainActivity extends BleFragmentActivity implements PremierSlideListFragment.Callbacks {

	public static boolean FirstStartAppByDevice = true;
	/**
	 * Shared static page marker. Opening the record menu sets it to 2, and onKeyDown reads it to
	 * decide where back leads from PremierRecordNewFragment: 1 or 4 go to the main fragment, any
	 * other value to the person-center fragment.
	 */
	public static int currentPage = 1;
	/**
	 * Fallback that getdeviceVersion returns when no firmware entry is stored for the current
	 * device MAC.
	 */
	private static String deviceVersion = "";
	private static boolean isExit;
	/**
	 * Refreshed from running data whenever CCBAND_ACTION_NOTIFY_SYNC_STATE arrives; a missing
	 * entry reads as false.
	 */
	public static boolean isSyncHistory;

	private String TAG = "PremierMainActivity";
	/**
	 * Wall-clock millis of the last auth request started. It is 0 until the first request, so the
	 * first startAuthDeviceThread call always goes to the network.
	 */
	private long last_auth_timestamp = 0;
	/**
	 * Both dialogs are built once in initPackage. The positive button of adUser opens adSystem,
	 * and each dialog dismisses itself after a choice.
	 */
	public AlertDialog adUser, adSystem;
	/**
	 * Set in initPackage and read by the adapter's icon lookup, which returns early while it is
	 * still null.
	 */
	private PackageManager packageManager;
	/**
	 * Receives the icon of the chosen music app. Nothing in this class assigns it, so it must be
	 * set before a choice is made in adUser or adSystem.
	 */
	public TextView tvMusic;


	private SlidingPaneLayout mSlidingLayout;
	/**
	 * Index of the last type-2 menu item chosen. It is null until the first choice, so the first
	 * tap never counts as a repeat.
	 */
	private Integer mCurMenuItem;
	/**
	 * imgUrl, curAvatarFilename, mSaveMessage and mBitmap pass between threads in the avatar
	 * pipeline. getUserInfoHandler sets the URL, connectNet fills the file name and bitmap,
	 * saveFileRunnable writes the file and sets the message, and messageHandler logs it.
	 */
	protected String imgUrl;
	protected Thread logoutThread;
	protected String mSaveMessage;
	protected String curAvatarFilename;
	protected Bitmap mBitmap;
	/**
	 * Fragment last shown by switchContent; a request to switch to the same fragment again is
	 * ignored.
	 */
	private Fragment mContent;

	private AlertDialog showingDialog = null;

	/**
	 * Runs on its own thread, started by connectHandler. It writes mBitmap to curAvatarFilename
	 * and records a success or failure message. It always posts to messageHandler, so the slide
	 * list is reloaded even when the write failed.
	 */
	private Runnable saveFileRunnable =new Runnable(){
		public void run() {

			try {
				saveFile(mBitmap, curAvatarFilename);
				mSaveMessage = "图片保存成功！";
			} catch (IOException e) {
				mSaveMessage = "图片保存失败！";
				e.printStackTrace();
			}

			messageHandler.sendMessage(messageHandler.obtainMessage());

		}
	};

	/**
	 * Last step of the avatar pipeline, on the main thread: logs the save message and reloads the
	 * slide list data.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, mSaveMessage);
			updateSlideListFragment();
			return true;
		}
	});

	/**
	 * Carries connectNet's signal back to the main thread. It starts the file write only when a
	 * bitmap was decoded, so a failed decode leaves the previous file on disk.
	 */
	private Handler connectHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "display image");

			if(mBitmap != null){
				new Thread(saveFileRunnable).start();
			}
			return true;
		}
	});

	/**
	 * Downloads the avatar at imgUrl, decodes it into mBitmap and then signals connectHandler. It
	 * does nothing when createSDCardDir returns an empty path. An exception anywhere before the
	 * signal is caught here, and then no signal is sent.
	 */
	private Runnable connectNet =new Runnable(){
		public void run() {
			try {
				String dirName = SysUtils.createSDCardDir("/ccband/imgs");
				if(dirName.length() != 0){
					// The file name is fixed, so each download overwrites the previous avatar;
					// resetLocalUserInfo deletes this same path.
					curAvatarFilename = dirName + "/headimg.jpg";
					byte[] data = getImage(imgUrl);
					if(data != null) {
						mBitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
					}else{
						Toast.makeText(PremierMainActivity.this, "Image error!", Toast.LENGTH_SHORT).show();
					}
					InputStream inputStream = getImageStream(imgUrl);
					mBitmap=BitmapFactory.decodeStream(inputStream);

					connectHandler.sendEmptyMessage(0);
					Log.d(TAG, "set image ...");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		}
	};

	/**
	 * Reads the whole body into memory with a 5 s connect timeout and returns null when the status
	 * is not 200.
	 */
	public byte[] getImage(String path) throws Exception{
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * Sends the same GET as getImage but returns the open stream on status 200 and null otherwise;
	 * the caller reads and owns the stream.
	 */
	public InputStream getImageStream(String path) throws Exception{
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both
	 * streams. For example, a 2500-byte body typically arrives as reads of 1024, 1024 and 452
	 * bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while( (len=inStream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 and overwrites saveFilename. bm must be non-null
	 * and the parent directory must exist; connectNet creates the directory with createSDCardDir
	 * before it builds the name.
	 */
	public void saveFile(Bitmap bm, String saveFilename) throws IOException {

		File myCaptureFile = new File(saveFilename);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();

	}

	/**
	 * Runs on a worker thread. Every member-service request shares this envelope: action_cmd names
	 * the operation, seq_id is the current time in millis as a string, version and source follow,
	 * and the per-command fields go in body. Any failure, including a network error, yields an
	 * empty string, which the handler's JSON parse then rejects.
	 */
	private String getUserInfo() {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-member");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "member_info");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			JSONObject body = new JSONObject();
			// tid is the stored session entry. startGetUserInfoThread checks that this same entry
			// is non-empty before starting this call.
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", ""));
			body.put("vid", SysUtils.getVID());
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "getUserInfo request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			// Each call creates a new DefaultHttpClient; the response body is returned as text for
			// the paired Handler to parse.
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * Uses the same envelope as getUserInfo with the device-list command; getDeviceInfoHandler
	 * consumes the reply.
	 */
	private String getDeviceInfo() {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-member");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "member_device_info");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", ""));
			body.put("vid", SysUtils.getVID());
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "getDeviceInfo request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * Registers a profile for the current session. A fresh uid is generated and saved to running
	 * data before the request is sent, so it stays stored locally even if the call fails. Profile
	 * fields fall back to the defaults shown when they are not stored.
	 */
	private String addUserInfo() {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-member");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "user_add");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", ""));
			String uid = SysUtils.createUID();
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", uid);
			body.put("uid", uid);
			body.put("vid", SysUtils.getVID());
			// The nickname is URL-encoded here, and getUserInfoHandler URL-decodes the name it
			// receives, so both directions use the same encoding.
			body.put("name", URLEncoder.encode(
					IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""), "utf-8"));
			// Gender is sent as a number, the other profile fields as strings. A stored gender
			// that is not an integer throws NumberFormatException before execute; the catch below
			// handles it, and an empty string is returned without any request being made.
			body.put("gender", Integer.valueOf(
					IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")));
			body.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172"));
			body.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "70"));
			body.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "60"));
			body.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "addUserInfo request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * Sends the stored profile under the stored uid. Unlike addUserInfo, it never creates a uid,
	 * so an empty uid is sent if none has been saved.
	 */
	private String updateUserInfo() {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-member");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "user_update");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", ""));
			body.put("uid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", ""));
			body.put("vid", SysUtils.getVID());
			body.put("name", URLEncoder.encode(
					IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""), "utf-8"));
			body.put("gender", Integer.valueOf(
					IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")));
			body.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172"));
			body.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "70"));
			body.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "60"));
			body.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "updateUserInfo request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * Sends the session plus phone, locale and app details for logout. device_name is filled only
	 * when a device address is stored; otherwise an empty name is encoded. getSimCountryIso
	 * returns a lowercase code, which is upper-cased for nation.
	 */
	private String logout() {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-member");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "logout");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", ""));
			body.put("vid", SysUtils.getVID());
			body.put("phone_id", SysUtils.getPhoneId(this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));
			body.put("phone_type", Build.MODEL);
			String sysLang = getResources().getConfiguration().locale.getLanguage();
			String nation = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
			body.put("nation_code", SysUtils.get_nation_code(this));
			body.put("nation", nation);
			body.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			body.put("sys_lang", sysLang);
			BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			body.put("device_name", Uri.encode(bi.getBleDeviceAddress() != null ? bi.getBleDeviceName() : "", "utf-8"));
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "updateUserInfo request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * Sends the band's name and MAC, both supplied by authRunnable from the stored device, to the
	 * gear-center service. The name is percent-encoded with Uri.encode and the MAC is sent exactly
	 * as stored.
	 */
	private String auth(String name, String mac) {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-gearcenter");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "gear_auth");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			JSONObject body = new JSONObject();
			body.put("tid", tid);
			body.put("mac_id", mac);
			body.put("device_name", Uri.encode(name, "utf-8"));
			body.put("vid", SysUtils.getVID());
			String sysLang = getResources().getConfiguration().locale.getLanguage();
			String nation = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
			body.put("nation_code", SysUtils.get_nation_code(this));
			body.put("nation", nation);
			body.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			body.put("sys_lang", sysLang);
			body.put("phone_id", SysUtils.getPhoneId(this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "auth request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * Uploads coordinates that gpsUploadRunnable has already formatted as strings to the data
	 * service. The reply may carry a weather_key, which gpsUploadHandler stores.
	 */
	private String gps_upload(String lon, String lat) {
		HttpPost httpRequest = new HttpPost("http://api.service.example:8081/ronaldo-dc");
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("action_cmd", "gps_upload");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", SysUtils.getApiVersion());
			jsonRequest.put("source", "origin");
			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			JSONObject body = new JSONObject();
			body.put("tid", tid);
			body.put("vid", SysUtils.getVID());
			body.put("long", lon);
			body.put("lat", lat);
			body.put("phone_id", SysUtils.getPhoneId(this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));
			jsonRequest.put("body", body);
			// The body carries the session token, so only the command is logged
			Log.i(TAG, "gps_upload request:" + jsonRequest.getString("action_cmd"));
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			return EntityUtils.toString(new DefaultHttpClient().execute(httpRequest).getEntity());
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

	/**
	 * References to the most recent worker of each kind; each start method creates a fresh Thread
	 * and overwrites the reference.
	 */
	private Thread getUserInfoThread, getDeviceInfoThread, addUserInfoThread, updateUserInfoThread, authDeviceThread;

	/**
	 * Handles the profile reply on the main thread. error_code must arrive as a JSON string: a
	 * numeric value fails the cast and is swallowed by the generic catch, as is an empty reply. A
	 * code other than 200 goes to process_authflag and stops there. A 200 with an empty userinfo
	 * array means no profile exists, so one is created on a new thread. Otherwise the first
	 * entry's non-null fields overwrite the matching running-data keys.
	 */
	Handler getUserInfoHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
                String result = msg.getData().getString("result");
			    Log.i(TAG, "getUserInfo result:" + result);
			    try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	int error_code = Integer.valueOf((String) jsonResult.get("error_code"));
		        	Log.w(TAG,"getUserInfo result : " + error_code);
		        	if(error_code != 200) {
		        		process_authflag(jsonResult);
		        		return true;
		        	}
		        	
		        	if(!jsonResult.getJSONObject("body").isNull("userinfo")){
		        		JSONArray jsonArray = jsonResult.getJSONObject("body").getJSONArray("userinfo");
		        		Log.i(TAG,"get userinfo length :" + jsonArray.length());
		        		if(jsonArray.length() == 0) {
		        			addUserInfoThread = new Thread(addUserInfoRunnable);
		        			addUserInfoThread.start();
		        		} else {
		        			JSONObject item = (JSONObject) jsonArray.get(0);
		        			if(!item.isNull("uid")){
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "userid", item.getString("uid"));
		        			}
		        			if(!item.isNull("name")){
		        				String name = URLDecoder.decode(item.getString("name"),"utf-8");
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "nickname", name);
		        			}
		        			if(!item.isNull("gender")){
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "Gender", item.getString("gender"));
		        			}
		        			if(!item.isNull("height")){
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "Height", item.getString("height"));
		        			}
		        			if(!item.isNull("weight")){
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "Weight", item.getString("weight"));
		        			}
		        			if(!item.isNull("stride")){
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "StepStride", item.getString("stride"));
		        			}
		        			if(!item.isNull("birth")){
		        				IBraceletplusSQLiteHelper
				                .addRunningData(iBraceletplusHelper, "Birthday", item.getString("birth"));
		        			}
		        			// Either avatar field starts a download through connectNet. imgUrl is
		        			// a shared field that is read only when that thread runs.
		        			if(!item.isNull("img_url")){
		        				imgUrl = item.getString("img_url");
		        				new Thread(connectNet).start();
		        			}
		        			if(!item.isNull("headimg")){
		        				imgUrl = item.getString("headimg");
		        				new Thread(connectNet).start();
		        			}
		        		}
		        	}
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
			}
			return true;
		}
	});

	/**
	 * Worker half of the pattern every Runnable here follows: call the blocking request, wrap the
	 * string under "result" in a new Message, and send it to the paired Handler.
	 */
	Runnable getUserInfoRunnable = new Runnable() {
		public void run() {
			String result = getUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			getUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Rebuilds the local list of bound devices from the reply. Each entry is inserted with empty
	 * strings for missing fields and with its alias Uri-decoded. startGetDeviceInfoThread cleared
	 * the table before the request, so this is a full replacement. One update broadcast follows
	 * all the inserts, and only when at least one device came back.
	 */
	Handler getDeviceInfoHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
			    String result = msg.getData().getString("result");
			    Log.i(TAG, "getDeviceInfo result:" + result);
			    try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	int error_code = Integer.valueOf((String) jsonResult.get("error_code"));
		        	Log.w(TAG,"getDeviceInfo result : " + error_code);
		        	if(error_code != 200) {
		        		process_authflag(jsonResult);
		        		return true;
		        	}
		        	
		        	if(!jsonResult.getJSONObject("body").isNull("deviceinfo")){
		        		JSONArray jsonArray = jsonResult.getJSONObject("body").getJSONArray("deviceinfo");
		        		Log.i(TAG,"get deviceinfo length :" + jsonArray.length());
		        		if(jsonArray.length() != 0) {
		        			for(int i=0; i<jsonArray.length(); i++){
		        				JSONObject item = (JSONObject) jsonArray.get(i);
		        				String device_name = "";
		        				if(!item.isNull("device_name")){
		        					device_name = item.getString("device_name");
		        				}
		        				String mac_id = "";
		        				if(!item.isNull("mac_id")){
		        					mac_id = item.getString("mac_id");
		        				}
		        				String device_alias = "";
		        				if(!item.isNull("alias")){
		        					device_alias = Uri.decode(item.getString("alias"));
		        				}
		        				String timestamp = "";
		        				if(!item.isNull("timestamp")){
		        					timestamp = item.getString("timestamp");
		        				}
		        				IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(iBraceletplusHelper, device_name, mac_id, device_alias, timestamp);
		        			}
		        			Intent intent = new Intent("PREMIER.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		                    sendBroadcast(intent);
		        		}
		        	}
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
			}

			return true;
		}
	});

	Runnable getDeviceInfoRunnable = new Runnable() {
		public void run() {
			String result = getDeviceInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			getDeviceInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Acts only on an error code other than 200, through process_authflag. A 200 reply needs
	 * nothing here because addUserInfo already stored the uid.
	 */
	Handler addUserInfoHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
			    String result = msg.getData().getString("result");
			    Log.i(TAG, "addUserInfo result:" + result);
			    try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	int error_code = Integer.valueOf((String) jsonResult.get("error_code"));
		        	Log.w(TAG,"addUserInfo result : " + error_code);
		        	if(error_code != 200) {
		        		process_authflag(jsonResult);
		        		return true;
		        	}
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
			}

			return true;
		}
	});

	Runnable addUserInfoRunnable = new Runnable() {
		public void run() {
			String result = addUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			addUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Whatever the reply, the finally block ends the app. It sets P_EXIT_APP and
	 * ble_disconnect_mode to true, calls finishService, finishes the activity and kills the
	 * process with System.exit(0). The two flags are written before finishService, so they are
	 * already stored when it runs. On a 200 reply, update_userinfo_state is set to false first.
	 */
	Handler updateUserInfoHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
			    String result = msg.getData().getString("result");
			    Log.i(TAG, "updateUserInfo result:" + result);
			    try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	int error_code = Integer.valueOf((String) jsonResult.get("error_code"));
		        	Log.w(TAG,"updateUserInfo result : " + error_code);
		        	if(error_code != 200) {
		        		process_authflag(jsonResult);
		        	} 
		        	else {
		        		IBraceletplusSQLiteHelper.addRunningData(
				                iBraceletplusHelper, "update_userinfo_state", String.valueOf(false));
		        	}
		        	
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
		        	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(true));
		            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
		            finishService();
		            PremierMainActivity.this.finish();
		            System.exit(0);
			}

			return true;
		}
	});

	Runnable updateUserInfoRunnable = new Runnable() {
		public void run() {
			String result = updateUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * The error code is only logged. The finally block always clears local user data and
	 * broadcasts PREMIER.ACTION_APP_LOGOUT, so the local logout does not depend on the server
	 * answering.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
				String result = msg.getData().getString("result");
				Log.i(TAG, "logout result:" + result);
				try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	int error_code = Integer.valueOf((String) jsonResult.get("error_code"));
		        	Log.w(TAG,"ble logout result : " + error_code);
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
				resetLocalUserInfo();
			    Intent intent = new Intent("PREMIER.ACTION_APP_LOGOUT");
	            sendBroadcast(intent);
			}

			return true;
		}
	});

	Runnable logoutRunnable = new Runnable() {
		public void run() {
			String result = logout();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			logoutHandler.sendMessage(msg);
		}
	};

	/**
	 * Broadcasts the parsed error_code first, then passes the reply to process_authflag. An empty
	 * or non-JSON reply, or a numeric error_code, throws before the broadcast, so listeners hear
	 * nothing in those cases.
	 */
	Handler authHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
			    String result = msg.getData().getString("result");
			    Log.i(TAG, "auth result:" + result);
			    try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	int error_code = Integer.valueOf((String) jsonResult.get("error_code"));
		        	Log.w(TAG,"ble auth result : " + error_code);
		        	Intent intent = new Intent("PREMIER.ACTION_NOTIFY_AUTH_DEVICE");
		        	intent.putExtra("error_code", error_code);
		            sendBroadcast(intent);

		        	process_authflag(jsonResult);
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
			}

			return true;
		}
	});

	/**
	 * Sends no request and no message when no device address is stored; otherwise it authenticates
	 * the stored device's name and MAC.
	 */
	Runnable authRunnable = new Runnable() {
		public void run() {
			BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if(bi.getBleDeviceAddress() != null){
	    		String name = bi.getBleDeviceName();
	    		String mac = bi.getBleDeviceAddress();
	    		String result = auth(name, mac);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("result", result);
				data.putString("mac", mac);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Stores body.weather_key as a string when present; the reply's error_code is not checked.
	 * Only JSONException is caught, which covers an empty reply or a missing body object.
	 */
	Handler gpsUploadHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
                String result = msg.getData().getString("result");
			    Log.i(TAG, "gps_upload result:" + result);
			    try {
		        	JSONObject jsonResult = new JSONObject(result);
		        	String weather_key = "";
		        	
		        	JSONObject body = jsonResult.getJSONObject("body");
		        	if(body.has("weather_key")){
		        		weather_key = String.valueOf(body.get("weather_key"));
		        		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "weather_key", weather_key);
		        		Log.i("gps_result=", " weather_key="+weather_key);
		        	}
			    } catch (JSONException e) {
				    e.printStackTrace();
			    }
			} finally {
			}

			return true;
		}
	});

	/**
	 * Reads the last stored coordinates, defaulting to 0.0, and uploads only when both are
	 * non-zero. A missing entry, or a point exactly on the equator or prime meridian, is therefore
	 * skipped. A malformed stored value throws NumberFormatException, which this runnable does not
	 * catch.
	 */
	Runnable gpsUploadRunnable = new Runnable() {
		public void run() {
			Double latitude = Double.valueOf(IBraceletplusSQLiteHelper
	                .getRunningData(iBraceletplusHelper, "latitude", "0.0"));
			Double longitude = Double.valueOf(IBraceletplusSQLiteHelper
	                .getRunningData(iBraceletplusHelper, "longitude", "0.0"));
			if (latitude != 0 && longitude != 0) {

				String lat = String.valueOf(latitude);
				String lon = String.valueOf(longitude);

				String result = gps_upload(lon, lat);

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("result", result);
				msg.setData(data);
				gpsUploadHandler.sendMessage(msg);
			}
		}
	};

	private Thread gpsUploadThread = null;

	/**
	 * Sets up the pane and its listeners, then starts the user, device and GPS calls; the first
	 * two run only with a stored session. It then starts KeepAliveService and shows
	 * PremierMainFragment with the pane closed. Finally it registers the broadcast receiver that
	 * onDestroy unregisters, and checks permissions and the app list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main_premier);

		((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(R.id.slide_list))
		        .setActivateOnItemClick(true);
		mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
		mSlidingLayout.setPanelSlideListener(new SliderListener());
		// The pane is opened here and closed again after the first fragment is committed; the
		// global layout listener reads its state once layout finishes.
		mSlidingLayout.openPane();

		mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
		        new GZSlideLayoutListener());

		// Shown only when location is off and SysUtils.checkAndroid6 holds. The settings button
		// tries the location settings screen first and falls back to general settings.
		if(!SysUtils.gpsIsOpen(PremierMainActivity.this) && SysUtils.checkAndroid6()) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.android_6_needs_location_message)
			.setNeutralButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// Fall back to the general settings screen
						intent.setAction(android.provider.Settings.ACTION_SETTINGS);
						try {
							startActivity(intent);
						} catch (Exception ex2) {
						}
					}

				}
			})
			.setPositiveButton(R.string.action_ok, null)
			.show();
		}

		startGetUserInfoThread();
		startGetDeviceInfoThread();
		startGpsUploadThread();
		startService(new Intent(this, com.lanratra.ibraceletplus.ccband.KeepAliveService.class));
		
		PremierMainFragment mFragment = new PremierMainFragment();
		getFragmentManager().beginTransaction().replace(R.id.content_pane, mFragment)
		        .commit();
		setFragment(mFragment);
		setmCurFragmentName("PremierMainFragment");
		mSlidingLayout.closePane();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PREMIER.TAKE_PICTURE");
		intentFilter.addAction("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		intentFilter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
		intentFilter.addAction("CCBAND_ACTION_NOTIFY_SYNC_STATE");
		intentFilter.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");

		registerReceiver(receiver_take_picture, intentFilter);
		// NLService is toggled only when notification access is already granted to this package;
		// otherwise the component is left unchanged.
		if(isEnabledNotificationListener()) {
			toggleNotificationListenerService();
		}
		// Cleared at every start; updateUserInfoHandler sets it to true on the way out.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false));

		checkAllPermission();

		initPackage();
		initPhotoError();
	}

	// Reset the VM policy so file URIs can be handed to other apps
	private void initPhotoError() {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	// Build the user and system app pickers for the music remote
	private void initPackage() {
		packageManager = getPackageManager();
		final ArrayList<HashMap<String, String>> alUser = new ArrayList<HashMap<String, String>>();
		final AppSimpleAdapater simpleAdapterUser = new AppSimpleAdapater(this, alUser,
				R.layout.list_item_app, new String[] { "appicon", "appName", "packageName" },
				new int[] { R.id.appicon, R.id.appName, R.id.packageName });
		final ArrayList<HashMap<String, String>> alSystem = new ArrayList<HashMap<String, String>>();
		final AppSimpleAdapater simpleAdapterSystem = new AppSimpleAdapater(this, alSystem,
				R.layout.list_item_app, new String[] { "appicon", "appName", "packageName" },
				new int[] { R.id.appicon, R.id.appName, R.id.packageName });

		// Listing packages and reading their labels is slow, so it runs on a worker thread. The
		// lists start empty, and the dialogs show whatever has been added by the time they open.
		// The adapters are notified on the main thread through handler once the scan ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<PackageInfo> packlist = (ArrayList<PackageInfo>) packageManager
						.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				@SuppressWarnings("unused")
				String[] appNames = new String[packlist.size()];
				for (int i = 0; i < packlist.size(); i++) {
					ApplicationInfo ai = packlist.get(i).applicationInfo;
					String pkname = ai.packageName;
					String appName = packageManager.getApplicationLabel(ai).toString();
					// Packages whose label equals their package name, ignoring case, are left out;
					// for example, a package com.x.y labelled "com.x.y" is skipped.
					if (!pkname.equalsIgnoreCase(appName)) {
						appNames[i] = appName;

						HashMap<String, String> item = new HashMap<String, String>();
						item.put("appicon", pkname);
						item.put("appName", appName);
						item.put("packageName", pkname);
						// Apps with FLAG_SYSTEM go to the list shown in adSystem; all others go to
						// adUser.
						if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
							alSystem.add(item);
						} else {
							alUser.add(item);
						}
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						simpleAdapterUser.notifyDataSetChanged();
						simpleAdapterSystem.notifyDataSetChanged();
					}
				});
			}
		}).start();

		// Choosing an app stores its package name under P_ENABLE_REMOTE_PACKAGENAME_MUSIC and
		// shows its icon, 24 dp square with 8 dp padding, at the right of tvMusic. Each list opens
		// with row 0 checked.
		adUser = new AlertDialog.Builder(this)
				.setTitle(R.string.customApps)
				.setSingleChoiceItems(simpleAdapterUser, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String packageName = alUser.get(which).get("packageName");
								IBraceletplusSQLiteHelper.addRunningData(null, "P_ENABLE_REMOTE_PACKAGENAME_MUSIC",
										packageName);
								try {
									Drawable icon = PremierMainActivity.this.getPackageManager()
											.getApplicationIcon(packageName);
									icon.setBounds(0, 0, ABTextUtil.dip2px(PremierMainActivity.this, 24),
											ABTextUtil.dip2px(PremierMainActivity.this, 24));
									tvMusic
											.setCompoundDrawables(null, null, icon, null);
									tvMusic
											.setCompoundDrawablePadding(ABTextUtil.dip2px(
													PremierMainActivity.this, 8));
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								adUser.dismiss();
							}
						}).setPositiveButton(R.string.systemApps, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						adSystem.show();

					}
				}).setNegativeButton(R.string.action_cancel, null).create();
		adSystem = new AlertDialog.Builder(this)
				.setTitle(R.string.systemApps)
				.setSingleChoiceItems(simpleAdapterSystem, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String packageName = alSystem.get(which).get("packageName");
								IBraceletplusSQLiteHelper.addRunningData(null, "P_ENABLE_REMOTE_PACKAGENAME_MUSIC",
										packageName);
								try {
									Drawable icon = PremierMainActivity.this.getPackageManager()
											.getApplicationIcon(packageName);
									icon.setBounds(0, 0, ABTextUtil.dip2px(PremierMainActivity.this, 24),
											ABTextUtil.dip2px(PremierMainActivity.this, 24));
									tvMusic
											.setCompoundDrawables(null, null, icon, null);
									tvMusic
											.setCompoundDrawablePadding(ABTextUtil.dip2px(
													PremierMainActivity.this, 8));
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								adSystem.dismiss();
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.create();
	}

	/**
	 * The appicon column holds a package name, so SimpleAdapter passes it to
	 * setViewImage(ImageView, String). This override turns that name into the installed app's icon
	 * rather than treating it as an image resource or URI.
	 */
	private class AppSimpleAdapater extends SimpleAdapter {

		@SuppressWarnings("deprecation")
		public AppSimpleAdapater(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			if (packageManager == null)
				return;
			try {
				v.setImageDrawable(packageManager.getApplicationIcon(value));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * On Android 6 and above, requests every listed permission that is still missing. On the first
	 * request (stored Manifest.permission flag absent or true), all missing permissions are asked
	 * for. Afterwards only those whose shouldShowRequestPermissionRationale is true are asked. For
	 * example, a CAMERA denial with do-not-ask-again makes the rationale false, so CAMERA is not
	 * requested again.
	 */
	private void checkAllPermission() {
		final String[] PERMISSION = { Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP,
				Manifest.permission.PROCESS_OUTGOING_CALLS,
				Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};


		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean firstRequest = Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(null, "Manifest.permission", String.valueOf(true)));
			List<String> mPermissionList = new ArrayList<String>();
			for(int i=0; i<PERMISSION.length; i++){
				boolean permission = checkSelfPermission(PERMISSION[i]) == PackageManager.PERMISSION_GRANTED;
				boolean showRequest = shouldShowRequestPermissionRationale(PERMISSION[i]);
				if(!permission) {
					if(firstRequest || (!firstRequest && showRequest)) {
						mPermissionList.add(PERMISSION[i]);
					}
				}
			}
			if(mPermissionList.size() > 0){
				requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), 0);
				// The flag is cleared only when a request is actually made, so a first run with
				// everything already granted keeps it true.
				IBraceletplusSQLiteHelper.addRunningData(null, "Manifest.permission", String.valueOf(false));
			}
		}
	}
	
	/**
	 * Disabling and then re-enabling NLService, in that order, makes the system rebind the
	 * notification listener; DONT_KILL_APP keeps this process alive while the component state
	 * changes.
	 */
	private void toggleNotificationListenerService() {
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(this, NLService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(this, NLService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * The secure setting holds flattened component names joined by ':'. The result is true when
	 * any entry belongs to this package; for example, "a.b/.C:pkg/.NLService" gives true when pkg
	 * is this package. A null or empty setting gives false.
	 */
	private boolean isEnabledNotificationListener(){
		String packageName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(),
				"enabled_notification_listeners");
		final String[] names;
		if (flat == null || flat.length() <= 0) {
			names = null;
		} else {
			names = flat.split(":");
		}
		boolean flag = false;
		if(names != null){
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(packageName, cn.getPackageName())) {
						flag = true;

					}
				}
			}
		}
		return flag;

	}

	/**
	 * Compares the current key from getCurGetServiceVersionState with the key the receiver saved
	 * after the last server reply, ignoring case, and returns true when they differ.
	 */
	private boolean isNeedGetServiceFwVersion(){
		//1.日期不同就每天重新获取一次固件版本号。
		//2.日期相同，但用户改变了（登入另一个用户）就要重新获取一次服务器版本号。
		//3.日期相同，用户相同，设备改变了（换了另一个已绑定过的设备）就要重新获取一次服务器版本号。
		//4.获取具体判断方法如下：
		//4.1 记录最后一次完成getFwInfo 的下面 key
		//       String.format("%1$s_%2$s_%3$s_%4$d", Date, UserId, DeviceMac, 1);
		//4.2 getFwInfo 之前 获取 当前 key值 与 记录的key值比较，如果不同，则可以 getFwInfo ，否则不允许getFwInfo.
		//4.3如果 getFwInfo 失败的，第4.1步骤不记录，则自然实现 定时从服务器获取 Fw info.
		return !getCurGetServiceVersionState().equalsIgnoreCase(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "auto_sync_ServiceFwversion_state", ""));
	}

	/**
	 * Builds date_user_mac_1 from today's date as yyyy-MM-dd, the stored userid and the current
	 * device MAC without colons. For example, userid u1 and MAC AA:BB:CC:DD:EE:FF give today's
	 * date followed by _u1_AABBCCDDEEFF_1. With no device stored, the MAC part is empty. The date
	 * uses the default time zone, so the key changes at local midnight.
	 */
	private String getCurGetServiceVersionState(){
		String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String user_id = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		
		int ENABLE_BLUETOOTH_DEV_STATE_ON = 1;
		
		String mEnableDeviceMac = "";
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		
		BleDeviceItem currentBleDevItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(currentBleDevItem.getBleDeviceAddress() == null){
			mEnableDeviceMac = "";
		}else{
			mEnableDeviceMac = currentBleDevItem.getBleDeviceAddress().replaceAll(":", "");
		}
		return String.format("%1$s_%2$s_%3$s_%4$d", currentDate, user_id, mEnableDeviceMac, ENABLE_BLUETOOTH_DEV_STATE_ON);
	}

	/**
	 * Fills the project code into the fw_upgrade_xml string resource to form the URL, then posts a
	 * form with method=bracelet.firmwareupgrade. Returns the body, or an empty string on any
	 * failure, which firmwareUpgradeHandler's parse rejects.
	 */
	private String firmwareUpgrade(String fwInfo) {
		try {
			String url = String.format(getString(R.string.fw_upgrade_xml), fwInfo);
			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpRequest.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);

			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Expects updateInfo with versionCode, forceUpdate and fwUrl as JSON strings. A missing key or
	 * a non-string value throws and is caught, so no broadcast is sent and the stored state key is
	 * not updated. On success it broadcasts the server version with errorCode 0 to this activity's
	 * own receiver.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			try{
				String result = msg.getData().getString("result");
			    try {
                    JSONObject jsonResult = new JSONObject(result);
					JSONObject updateInfo = jsonResult.getJSONObject("updateInfo");
					String versionCode = (String) updateInfo.get("versionCode");
					String forceUpdate = (String) updateInfo.get("forceUpdate");
					String fwUrl = (String) updateInfo.get("fwUrl");
					Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
					intent.putExtra("errorCode", 0);
					intent.putExtra("firmwareVer", versionCode);
					intent.putExtra("forceUpdate", forceUpdate);
					intent.putExtra("url", fwUrl);
					sendBroadcast(intent);
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
			} finally {
			}
			return true;
		}
	});

	/**
	 * Carries into the worker thread the four-character project code that the receiver picks on
	 * the main thread.
	 */
	class firmwareUpgradeRunnable implements Runnable{

	    String fw;
	    firmwareUpgradeRunnable(String fw)
	    {
	        this.fw = fw;
	    }
	    
		@Override
		public void run() {
            String result = firmwareUpgrade(fw);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			firmwareUpgradeHandler.sendMessage(msg);
		}

	}

	/**
	 * Starts the query only when SysUtils.isNeedUpdateFw is set; otherwise the firmware-version
	 * broadcast leads to no server request.
	 */
	protected void startGetFirmwareUpgradeInfoThread(String fw){
		if(SysUtils.isNeedUpdateFw){
			    new Thread(new firmwareUpgradeRunnable(fw)).start();
		}
	}

	/**
	 * Ignored unless remote camera control is enabled. If CameraActivity is on screen, the picture
	 * is taken at once; otherwise this trigger only opens the camera screen and takes no picture.
	 */
	public void capturePicture() {

		if(!bEnableRemoteControlCamera) return;
		
		if(CameraActivity.CameraActivityIsShow){
			CameraActivity.takePicture();
		}else{
			Intent intent = new Intent(this, CameraActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Handles the camera trigger, the two steps of the firmware chain, and the sync broadcasts.
	 * The first three actions are matched exactly and the last two ignoring case.
	 */
	BroadcastReceiver receiver_take_picture = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("PREMIER.TAKE_PICTURE")) {
				capturePicture();
			} else if (action.equals("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
			    // The stored firmware string is hex-decoded, and characters 4 to 7 form the
			    // project code sent to the server, so at least 9 decoded characters are needed.
			    // For example, a 12-character version yields fw.substring(4, 8). setPersonalInfo
			    // runs whether or not a query starts.
			    String fw = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());
				//获取固件升级
				if(isBleStateConnected() && fw != null && fw.length() > 8) {
					startGetFirmwareUpgradeInfoThread(fw.substring(4, 8));
				}

				setPersonalInfo();
			}else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage")) {
				String fw = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());
			    int errorCode = intent.getIntExtra("errorCode", 0);
			    String newServerFwVer = intent.getStringExtra("firmwareVer");
			    String forceUpdate = intent.getStringExtra("forceUpdate");
			    String url = intent.getStringExtra("url");
				// The state key is recorded here, only after a server reply has been broadcast, so
				// the stored key matches the current one for the rest of the day for this user and
				// device.
				String key = getCurGetServiceVersionState();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "auto_sync_ServiceFwversion_state", key);
				
				String mEnableDeviceMac = "";
				BleDeviceItem currentBleDevItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				if(currentBleDevItem.getBleDeviceAddress() != null){
					mEnableDeviceMac = currentBleDevItem.getBleDeviceAddress().replaceAll(":", "");
				}
				// The server version is kept per device under P_ServiceFwVersion_ plus the
				// colon-free MAC, or under the bare prefix when no device is stored.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("P_ServiceFwVersion_%1$s", mEnableDeviceMac),
												            newServerFwVer);
				Log.i("mytest", key+",newServerFwVer 保存获取的服务器版本："+newServerFwVer);
				
				// Both versions become numbers by concatenating the decimal char code of every
				// character from index 9 on; for example, a tail of "12" gives "49" + "50" = 4950.
				// A string of 9 characters or fewer leaves an empty tail. Five characters with
				// two-digit codes give ten digits, above int range. Both cases throw
				// NumberFormatException and leave the code at 0.
				char[] charArray = newServerFwVer.toCharArray();
				String newServerFwVer_digits = "";
				for(int i=9;i<charArray.length;i++)
				{
					newServerFwVer_digits = newServerFwVer_digits + String.valueOf((int)charArray[i]);
				}
				
				charArray = fw.toCharArray();
				String newDeviceFwVer_digits = "";
				for(int i=9;i<charArray.length;i++)
				{
				    newDeviceFwVer_digits = newDeviceFwVer_digits + String.valueOf((int)charArray[i]);
				}

				int newDeviceFwVerCode = 0;
				try
				{
					newDeviceFwVerCode = Integer.valueOf(newDeviceFwVer_digits);
				}
				catch (NumberFormatException e) 
				{
					e.printStackTrace();
			    }
				int newServerFwVerCode = 0;
				try
				{
					newServerFwVerCode = Integer.valueOf(newServerFwVer_digits);
				}
				catch (NumberFormatException e) 
				{
					e.printStackTrace();
			    }
				// OtaActivity opens only for errorCode 0, a server code strictly greater than the
				// device code, and forceUpdate equal to true ignoring case. For example, 4950
				// against 4949 with "TRUE" starts the forced update with the project code and
				// download URL.
				if(errorCode == 0) {
					if((newServerFwVerCode > newDeviceFwVerCode) && (forceUpdate.compareToIgnoreCase("true") == 0)) {
						Intent intentota = new Intent();
						
						intentota.setClass(PremierMainActivity.this, OtaActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("forceUpdate", true);
						bundle.putString("newServerFwVer", newServerFwVer);

						bundle.putString("fwProjectCode", fw.substring(4, 8));
						bundle.putString("url", url);

						intentota.putExtras(bundle);
						startActivity(intentota);
					}
				}

			}else if (action.equalsIgnoreCase("CCBAND_ACTION_NOTIFY_SYNC_STATE")) {
				isSyncHistory = Boolean.parseBoolean(IBraceletplusSQLiteHelper
				        .getRunningData(iBraceletplusHelper, "P_USER_isSyncHistory_CURRENT",
				                String.valueOf(false)));
			} else if (action.equalsIgnoreCase("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
				PremierMainActivity.this.enterSilenceMode(false);
			}
		}
	};

	/**
	 * Any message it receives resets the static isExit flag to false.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			isExit = false;
			return true;
		}
	});

	/**
	 * Plain main-thread handler; initPackage uses it to notify the app list adapters after the
	 * worker scan.
	 */
	private Handler handler = new Handler();

	/**
	 * Pairs with registerReceiver in onCreate, so the receiver is removed before the activity is
	 * torn down.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver_take_picture);
		super.onDestroy();
	}

	/**
	 * Starts the profile fetch only when the stored session entry is non-empty; without a session
	 * nothing is requested and no handler runs.
	 */
	public void startGetUserInfoThread(){
		 String userId = IBraceletplusSQLiteHelper.getRunningData(
	                iBraceletplusHelper, "", "");
	        if(userId.length() != 0){
	        	getUserInfoThread = new Thread(getUserInfoRunnable);
				getUserInfoThread.start();
	        }
	}

	/**
	 * Clears the local bound-device table first, even when no request follows. With no session or
	 * a failed request, the table therefore stays empty until a later successful call.
	 */
	public void startGetDeviceInfoThread(){
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(iBraceletplusHelper);
		String userId = IBraceletplusSQLiteHelper.getRunningData(
	                iBraceletplusHelper, "", "");
	        if(userId.length() != 0){
	        	getDeviceInfoThread = new Thread(getDeviceInfoRunnable);
				getDeviceInfoThread.start();
	        }
	}

	/**
	 * Has no session check; logoutHandler clears local data whatever the server returns.
	 */
	public void startLogoutThread(){
		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	/**
	 * Removes the session entry, uid, profile keys and update_userinfo_state, deletes the saved
	 * avatar file at the path connectNet writes, then reloads the slide list data.
	 */
	@Override
	public void resetLocalUserInfo(){
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
		
		String dirName = SysUtils.createSDCardDir("/ccband/imgs");
		if(dirName.length() != 0){
			SysUtils.deleteFile(dirName + "/headimg.jpg");
		}
		
		updateSlideListFragment();
	}

	/**
	 * Zeroing the timestamp and deleting Gear_Auth_Flag makes the next startAuthDeviceThread call
	 * go to the server instead of reusing the flag.
	 */
	public void resetAuthInfo() {
		last_auth_timestamp = 0;
		IBraceletplusSQLiteHelper.delRunningData(
				iBraceletplusHelper, "Gear_Auth_Flag");
	}

	/**
	 * Within 86,400,000 ms (24 h) of the last start, the stored Gear_Auth_Flag (default 0) goes to
	 * doAuthFlagAction instead; for example, a call 3 h after the last one reuses the flag. The
	 * timestamp is set when the thread starts, not when the reply arrives. So a failed request, or
	 * one skipped for lack of a device, also waits a day unless resetAuthInfo runs.
	 */
	public void startAuthDeviceThread(){
		long current = System.currentTimeMillis();
		// Authorise at most once a day; otherwise reuse the stored flag
		if((current - last_auth_timestamp) < 86400000L){
			int status = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
	                iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
 			doAuthFlagAction(status);
			return;
		}
		
		authDeviceThread = new Thread(authRunnable);
		authDeviceThread.start();
		last_auth_timestamp = current;
	}

	public void startGpsUploadThread(){
		gpsUploadThread = new Thread(gpsUploadRunnable);
		gpsUploadThread.start();
	}

	public boolean isOpened() {
		return mSlidingLayout.isOpen();
	}

	public void openPane() {
		mSlidingLayout.openPane();
	}

	public void closePane() {
		mSlidingLayout.closePane();
	}

	/**
	 * Hides from, then adds to to the content pane on first use or shows it again later, so each
	 * fragment keeps its state between switches.
	 */
	public void switchContent(Fragment from, Fragment to) {
		if (mContent != to) {
			mContent = to;
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.content_pane, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}
	
	/**
	 * Reloads the list data and redraws through the adapter; any exception, such as the list
	 * fragment not being found, is swallowed.
	 */
	public void updateSlideListFragment() {
		try {
			((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
					R.id.slide_list)).initListData();
			((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
					R.id.slide_list)).getmAdapter().notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * key is the row index as a string. Taps are ignored while the pane is slideable and closed.
	 * Only items of type 2 change anything: every row is unchecked, the chosen one is checked, and
	 * its tag selects which fragment replaces the content pane. Several tags open
	 * PremierMainFragment, and the trajectory tag starts the running screen instead of a fragment.
	 */
	@Override
	public void onItemSelected(String key) {
		if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
			return;
		}

		final SlideMenuItem mItem = ((PremierSlideListFragment) getSupportFragmentManager()
		        .findFragmentById(R.id.slide_list)).mListData.get(Integer.valueOf(key));
		if (mItem.getmType() == 2) {
			// Tapping the current item again closes the pane before the content is rebuilt.
			if (mCurMenuItem == Integer.valueOf(key)) {
				mSlidingLayout.closePane();
			}
			mCurMenuItem = Integer.valueOf(key);
			// 所有菜单改为未选中
			int count = ((PremierSlideListFragment) getSupportFragmentManager()
			        .findFragmentById(R.id.slide_list)).mListData.size();
			for (int i = 0; i < count; i++) {
				((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
				        R.id.slide_list)).mListData.get(i).setmState(0);
			}
			mItem.setmState(1);
			((PremierSlideListFragment) getSupportFragmentManager().findFragmentById(
			        R.id.slide_list)).getmAdapter().notifyDataSetChanged();

			switch (mItem.getmTag()) {

			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_MAIN: {
				PremierMainFragment mFragment = new PremierMainFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierMainFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_SPORT: {
				PremierGoalSettingFragment mFragment = new PremierGoalSettingFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierGoalSettingFragment");
				break;
			}
			// Setting currentPage to 2 makes back from this record screen lead to the
			// person-center fragment in onKeyDown.
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_RECORD: {
				currentPage = 2;
				PremierRecordNewFragment mFragment = new PremierRecordNewFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierRecordNewFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_SPORT_DATE: {
				PremierMainFragment mFragment = new PremierMainFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierMainFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_MESSAGE: {
				PremierNoticeFragment mFragment = new PremierNoticeFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierNoticeFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_ACHIEVEMENT: {
				PremierMainFragment mFragment = new PremierMainFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierMainFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_PLUS: {
				PremierMainFragment mFragment = new PremierMainFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierMainFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_BAND: {
				PremierSettingDeviceInfoFragment mFragment = new PremierSettingDeviceInfoFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierSettingDeviceInfoFragment");

				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_ABOUT: {
				PremierAboutFragment mFragment = new PremierAboutFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierAboutFragment");
				break;
			}
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_SET: {
				PremierSettingNotifyInfoFragment mFragment = new PremierSettingNotifyInfoFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, mFragment).commit();
				setFragment(mFragment);
				setmCurFragmentName("PremierSettingNotifyInfoFragment");
				break;
			}
		
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_civCamera:
				{
					CameraFragment mFragment = new CameraFragment();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_pane, mFragment).commit();
					setFragment(mFragment);
					setmCurFragmentName("CameraFragment");
				}
				break;
			case PremierSlideListFragment.PRIMIER_SLIDE_MENU_trajectory:
				doRunning(6);
				break;
			default:
				break;
			}
			// mCurMenuItem now holds the tapped index, so the pane closes after any choice unless
			// that index is -1.
			if (mCurMenuItem != -1)
				mSlidingLayout.closePane();
		}
	}

	/**
	 * Keeps the fragments' options-menu flags in step with the pane each time it opens or closes.
	 */
	private class SliderListener extends
			SlidingPaneLayout.SimplePanelSlideListener {
		@Override
		public void onPanelOpened(View panel) {
			PremierMainActivity.this.panelOpened();
		}

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}

		@Override
		public void onPanelClosed(View panel) {
			PremierMainActivity.this.panelClosed();
		}
	}

	/**
	 * Runs once after the first layout to apply the pane's initial state, then removes itself;
	 * before JELLY_BEAN the removal method has the older name.
	 */
	@SuppressLint("NewApi")
    private class GZSlideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			if(mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
        		PremierMainActivity.this.panelClosed();
        	}
        	else
        	{
        		PremierMainActivity.this.panelOpened();
        	}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mSlidingLayout.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
			} else {
				mSlidingLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}
		}
	}

	/**
	 * Subtracting 1 << 16 (65536) maps 65536 to case 0 and 65537 to case 1. Codes below that, such
	 * as 9 from doRunning, become negative and match no case. Case 0 needs the reply Intent and
	 * reconnects to its MAC only on a cancelled result; case 1 calls initSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int requestCodeForward = requestCode - (1 << 16);
		switch (requestCodeForward) {
		case 0:
			if(data == null) return;
			if (resultCode == Activity.RESULT_CANCELED) {
				reconnectBleDevice(data.getStringExtra("deviceMacAddress"));
			}
			break;
		case 1:
			initSettings();
			break;
		}
	}

	/**
	 * Chooses RunningGMapActivity when Google Play services are available and the locale country
	 * is not CN, and RunningActivity otherwise. The type and the last stored coordinates (0.0 when
	 * missing) go into the extras. The result comes back to onActivityResult with request code 9.
	 */
	protected void doRunning(int type) {
		final Intent intent;
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !getResources().getConfiguration().locale.getCountry().equals("CN")) {
			intent = new Intent(this, RunningGMapActivity.class);
		} else {
			intent = new Intent(this, RunningActivity.class);
		}

		// Last stored location, passed on to the running screen
		Double latitude = Double.valueOf(IBraceletplusSQLiteHelper
		        .getRunningData(iBraceletplusHelper, "latitude", "0.0"));
		Double longitude = Double.valueOf(IBraceletplusSQLiteHelper
		        .getRunningData(iBraceletplusHelper, "longitude", "0.0"));

		final Bundle args = new Bundle();
		args.putInt("type", type);
		args.putDouble("latitude", latitude);
		args.putDouble("longitude", longitude);
		intent.putExtras(args);
		startActivityForResult(intent, 9);
	}

	/**
	 * Both branches, like panelClosed, switch options menus off for the content and list
	 * fragments, so neither adds menu items whatever the pane state; missing fragments are
	 * skipped.
	 */
	private void panelOpened() {

		if (mSlidingLayout.isSlideable()) {
			Fragment mFragment = getSupportFragmentManager().findFragmentById(
					R.id.content_pane);
			if (mFragment != null) {
				mFragment.setHasOptionsMenu(false);
			}

			mFragment = getSupportFragmentManager().findFragmentById(
					R.id.slide_list);
			if (mFragment != null) {
				mFragment.setHasOptionsMenu(false);
			}
		} else {
			Fragment mFragment = getSupportFragmentManager().findFragmentById(
					R.id.content_pane);
			if (mFragment != null) {
				mFragment.setHasOptionsMenu(false);
			}

			mFragment = getSupportFragmentManager().findFragmentById(
					R.id.slide_list);
			if (mFragment != null) {
				mFragment.setHasOptionsMenu(false);
			}
		}

	}

	private void panelClosed() {
		Fragment mFragment = getSupportFragmentManager().findFragmentById(
				R.id.content_pane);
		if (mFragment != null) {
			mFragment.setHasOptionsMenu(false);
		}

		mFragment = getSupportFragmentManager().findFragmentById(R.id.slide_list);
		if (mFragment != null) {
			mFragment.setHasOptionsMenu(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The home button opens the pane when it is closed; when the pane is already open, the event
	 * falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (!mSlidingLayout.isOpen()) {
				mSlidingLayout.openPane();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back is handled here only when the support back stack is empty. Device info and person
	 * center go back to PremierMainFragment. User info, notify settings, goal, about and camera go
	 * to person center. The record screen depends on currentPage, and any other screen sends the
	 * task to the background.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back button pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				if(getmCurFragmentName().equalsIgnoreCase("PremierSettingDeviceInfoFragment")
						|| getmCurFragmentName().equalsIgnoreCase("PremierSettingPersonCenterFragment"))
						{
					PremierMainFragment mFragment = new PremierMainFragment();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_pane, mFragment).commit();
					setFragment(mFragment);
					setmCurFragmentName("PremierMainFragment");
				}
				else if(getmCurFragmentName().equalsIgnoreCase("PremierSettingUserInfoFragment")
						|| getmCurFragmentName().equalsIgnoreCase("PremierSettingNotifyInfoFragment")
						|| getmCurFragmentName().equalsIgnoreCase("PremierRecordNewFragment")
						|| getmCurFragmentName().equalsIgnoreCase("PremierGoalSettingFragment")
						|| getmCurFragmentName().equalsIgnoreCase("PremierAboutFragment")
						|| getmCurFragmentName().equalsIgnoreCase("CameraFragment")) {

					if(getmCurFragmentName().equalsIgnoreCase("PremierRecordNewFragment"))
					{
						if(currentPage==1)
						{
							PremierMainFragment mFragment = new PremierMainFragment();
							getFragmentManager().beginTransaction()
									.replace(R.id.content_pane, mFragment).commit();
							setFragment(mFragment);
							setmCurFragmentName("PremierMainFragment");
						}
						else if(currentPage==4)
						{
							PremierMainFragment mFragment = new PremierMainFragment();
							getFragmentManager().beginTransaction()
									.replace(R.id.content_pane, mFragment).commit();
							setFragment(mFragment);
							setmCurFragmentName("PremierMainFragment");
						}
						else
						{
							PremierSettingPersonCenterFragment mFragment = new PremierSettingPersonCenterFragment();
							getFragmentManager().beginTransaction()
									.replace(R.id.content_pane, mFragment).commit();
							setFragment(mFragment);
							setmCurFragmentName("PremierSettingPersonCenterFragment");
						}
					}
					else
					{
					PremierSettingPersonCenterFragment mFragment = new PremierSettingPersonCenterFragment();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_pane, mFragment).commit();
					setFragment(mFragment);
					setmCurFragmentName("PremierSettingPersonCenterFragment");
					}
				}
				else
				{
					exit();
				}

				// Returning without calling super keeps Activity's default back handling from
				// running for this key press.
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * moveTaskToBack(false) moves the task only when this activity is its root; the activity keeps
	 * running in the background.
	 */
	public void exit() {
		//to background
		moveTaskToBack(false);
	}

	/**
	 * Static so the receiver can call it without an instance. The firmware string is stored per
	 * device under device_fw_ plus the colon-free MAC, for example device_fw_AABBCCDDEEFF, and
	 * deviceVersion is returned when no entry exists.
	 */
	public static String getdeviceVersion() {
		BleDeviceItem bi = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String mac = bi.getBleDeviceAddress() != null ? bi.getBleDeviceAddress().replaceAll(":", "") : "";
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + mac, deviceVersion);
	}

	/**
	 * Any cur_ble_state other than 0 or 1 counts as connected. A missing entry reads as 0 and
	 * gives false; a non-numeric stored value throws NumberFormatException.
	 */
	public static boolean isBleStateConnected() {
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"cur_ble_state", String.valueOf(0)));
		return state != 0 && state != 1;
	}

}
