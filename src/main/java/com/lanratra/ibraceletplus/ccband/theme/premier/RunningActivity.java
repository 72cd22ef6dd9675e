/*
 * Tracks a GPS run or ride on a Baidu map and mirrors a band's sport mode. Fixes flow from
 * LocationClient into MyLocationListener, are rebroadcast inside the app, and reach
 * onReceiveLocationChange through the registered receiver. That method filters the fixes, adds up
 * distance, stores each accepted point and redraws the route. A once-a-second handler tick drives
 * the elapsed time, pace and calories. Starting, pausing with a long press and ending a session
 * move the shared running_* totals into and out of the history table, and start/stop state is kept
 * in bRunning and calcDataThread.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.BaseEasingMethod;
import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.CommonAttributes;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.DateUtil;
import com.lanratra.ibraceletplus.ccband.utils.LoadingDialog;
import com.lanratra.ibraceletplus.ccband.utils.PollingUtils;
import com.lanratra.ibraceletplus.ccband.utils.ScreenShot;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds one session at a time: doRunning(true) opens a history row, the tick and the location
 * fixes update the totals, and endRunning writes them back and finishes.
 */
public class RunningActivity extends BleFragmentActivity {
	private String TAG = "RunningActivity";
    private int athletics_type;
    
	/**
	 * Toggled only by the sport-mode success broadcast, so it tracks whether the band-side
	 * exercise started by startExcercise is active.
	 */
	private boolean bStart = false;
	private boolean flag=true;
	/**
	 * Baseline subtracted from the band's cumulative count; the first sport-data message resets it
	 * to zero.
	 */
	private int stepsStart = 0;
	private float distance = 0f;
	private float heat = 0f;
	/**
	 * Distance unit read from running data in init: 0 selects metres and kilometres, 1 selects
	 * miles.
	 */
	private int index = 0;
	
	private TextView times;
    private TextView tvSportPlay;
    private TextView tvSportCount;
    private TextView tvSportCountTitle;
    private TextView tvSportSpeed;
    private TextView tvSportMoves;
    private TextView tvSportSpeedTitle;
    private TextView tvSportBenefit;
    private TextView tvSportType;
	private ImageView ivSportMode;

    private AnimationDrawable animationDrawable;
    private int sport_mode;
    private double dCurBatteryProgress;
    private LoadingDialog operatingDialog;
    
    protected int steps;
    // default last stored first start count
    private int lastSavingSteps = 0;
    /**
     * True until the first sport-data message arrives; that message only shows lastSavingSteps and
     * computes nothing.
     */
    private boolean firstStepCount = true;
    
	/**
	 * Null when the timer is stopped. Several checks rely on this: the location filter drops fixes
	 * while running with a null timer (paused), and the start paths create a new timer only when
	 * it is null.
	 */
	private Thread calcDataThread;
    
    /**
     * Runs on the main thread. what == 1 is the one-second tick that advances the session time,
     * pace and calories; what == 2 carries a band count in obj and refreshes the sport counter.
     */
    @SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 1){
        		if(flag){
					running_totaltime += 1;
					times.setText(DateUtil.getTime(running_totaltime));
					
					// Pace and calories wait for more than 30 m and 10 s, because the first few
					// metres or seconds would give a meaningless pace.
					if(running_totaldistance > 30 && running_totaltime > 10){
						switch(distanceUnit){
						case 0:{
							// Pace in seconds per kilometre: 600 s over 2000 m gives 300, shown as
							// 05'00". At 3600 or more the hours are split out, so 3725 becomes 01H
							// 02'05".
							double paceDou = (1000L * running_totaltime) / running_totaldistance;
							if(paceDou < 3600){
								tvPace.setText(String.format("%1$02d'%2$02d\"", (int)(paceDou/60), (int)paceDou % 60));
							} else {
								tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int)(paceDou/3600), (int)((paceDou%3600) / 60), (int)paceDou % 60));
							}
						}
						break;
						case 1:{
							// Same pace formula with the metre total scaled by KM2MILE, so the
							// divisor is distance in the mile-based unit.
							double paceDou = (1000L * running_totaltime) / (running_totaldistance * CommonAttributes.KM2MILE);
							if(paceDou < 3600){
								tvPace.setText(String.format("%1$02d'%2$02d\"", (int)(paceDou/60), (int)paceDou % 60));
							} else {
								tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int)(paceDou/3600), (int)((paceDou%3600) / 60), (int)paceDou % 60));
							}
						}
						break;
						}
						// Calories are kilometres × weight × RUNNINGCALORIEQUOTE; 2000 m at the
						// default 70 kg weight gives 2.0 × 70 × the quote.
						double fDis = 1D * running_totaldistance / 1000;
						double rKcal = fDis * weight * CommonAttributes.RUNNINGCALORIEQUOTE;
						tvRunningCalories.setText(caloriesFmt.format(rKcal));
						running_totalcalories = (int)rKcal;
						// Stored pace is whole seconds per kilometre in every unit mode;
						// endRunning saves it to the history row.
						running_pace = (int)((1000L * running_totaltime) / running_totaldistance);
					}
				}
        	} else if(msg.what == 2){
        		int totalcount = (Integer)msg.obj;
        		if(firstStepCount){
        			firstStepCount = false;
        			stepsStart = 0;
        			lastCount = 0;
        			tvSportCount.setText(String.valueOf(lastSavingSteps));
        		} else {
        			// stepsStart is always 0 here, so the result is the band's raw count plus
        			// lastSavingSteps.
        			steps = totalcount - stepsStart  + lastSavingSteps;
        			
        			String sValue = "";
    				DecimalFormat fmt = new DecimalFormat(",###");
    				// Modes 1–3 show the elapsed session seconds; modes 4–5 turn steps into
    				// distance through calcDistance. Any other mode leaves the counter unchanged.
    				switch(sport_mode){
					case 1:
					case 2:
					case 3:{
						tvSportCount.setText(String.valueOf(running_totaltime));
					}
					break;
					case 4:
					case 5:{
						String unit = "";
						int d = BleFragmentActivity.calcDistance(steps);
						// Reads the unit again from storage on every message, separately from the
						// distanceUnit cached in init.
						int nDistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
						switch(nDistanceUnit){
						case 0:{
							// Under 1000 m the value is shown in whole metres; above it in
							// kilometres to three decimals, so d = 1234 shows "1.234" with the km
							// unit.
							if(d < 1000){
								unit = getResources().getString(R.string.distance_unit_m);
								fmt.applyPattern(",##0");
								sValue = fmt.format(d);
							} else {
								unit = getResources().getString(R.string.distance_unit_km);
								fmt.applyPattern(",##0.000");
								sValue = fmt.format(1D * d / 1000);
							}
						}
						break;
						case 1:{
							unit = getResources().getString(R.string.distance_unit_mile);
							fmt.applyPattern(",##0.000");
							sValue = fmt.format(1D * d * CommonAttributes.KM2MILE / 1000);
						}
						break;
						}
						tvSportCount.setText(sValue + " " + unit);
					}
					break;
					}
        		}
        	}
        }
    };
    /**
     * Each run sends one tick message and posts the timer again 1000 ms later, so one tick reaches
     * the handler per second until its callbacks are removed.
     */
    Runnable timerTick = new Runnable() {
        @Override
        public void run() {
        	Message msg = new Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);
            // Posts calcDataThread, the Thread wrapping this runnable. Thread.run() calls its
            // target, so the timer keeps going on the handler's thread. Removing callbacks for
            // calcDataThread or all messages stops the timer.
            calcDataHandler.postDelayed(calcDataThread, 1000);
        }
    };
	/**
	 * Route points in the converted map coordinates. The polyline is drawn from this list, and it
	 * is cleared at session start and after every fix taken while not running.
	 */
	private ArrayList<LatLng> pts;
	private BaiduMap mBaiduMap;
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private MapView mMapView;
	public double latitude = 0.0;
	public double longitude = 0.0;
	protected boolean bRunning = false;
	/**
	 * Primary key of the current history row: the start time in milliseconds as a string, and
	 * empty before any session.
	 */
	private String running_id = "";
	
	private Handler longPressHandle = new Handler();
	private LinearLayout llStartRunning;
	private LinearLayout llEndRunningPanel;
	private ImageView ivPauseRunningAnim;
	private TextView tvStartRunning;
	/**
	 * Set on the first ACTION_DOWN and cleared on ACTION_UP, so repeated down events within one
	 * press never queue the pause runnable twice.
	 */
	protected boolean hitTestLongPress = false;
	protected boolean isLongPress = false;
	private Runnable mLongPressRunnable;
	private LinearLayout llEndRunning;
	private LinearLayout llContinueRunning;

	
	// baidu map snapshot callback
	BaiduMap.SnapshotReadyCallback mapSnapshotCallback = new BaiduMap.SnapshotReadyCallback() {

		@SuppressWarnings("deprecation")
		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			ScreenShot.shareWithBitmap(RunningActivity.this, bitmap, "", 1);
		}
		
	};
	
	/**
	 * Registered in init for the five actions below. It runs on the main thread, so it may touch
	 * views and the session state directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		String action = intent.getAction();
    		// Only acts when a switch request is pending (operatingDialog set by startExcercise).
    		// It stops or starts the timer according to the previous bStart and then flips bStart.
    		if(action.equals("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")){
    			if(operatingDialog != null){
    				operatingDialog.hide();
    				operatingDialog.dismiss();
            		if(bStart){
            			if (null != RunningActivity.this.calcDataThread) {            			
                			RunningActivity.this.calcDataThread.interrupt();
                			RunningActivity.this.calcDataThread=null;
                		}
                		RunningActivity.this.calcDataHandler.removeCallbacksAndMessages(null);
                		tvSportPlay.setBackgroundResource(R.drawable.sport_start);
        				tvSportPlay.setText(R.string.sport_start);
        				animationDrawable.stop();
            		} else {
            			if (null == RunningActivity.this.calcDataThread) {
        	    			// Unlike doRunning, this path starts the Thread itself, so timerTick's
        	    			// first run happens off the main thread and only its messages reach
        	    			// the handler.
        	    			RunningActivity.this.calcDataThread = new Thread(RunningActivity.this.timerTick);
        	    			RunningActivity.this.calcDataThread.start();
        	    		}
            			tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
        				tvSportPlay.setText(R.string.sport_stop);
        				animationDrawable.start();
            		}
            		bStart = !bStart;
    			}
        	} else if(action.equals("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")){
        		if(operatingDialog != null){
	    			operatingDialog.hide();
	    			operatingDialog.dismiss();
	        		AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
					  builder.setTitle(R.string.app_info)
					  		.setMessage(R.string.action_switch_sport_mode_error)
					  		.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {			
										tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
										// OK re-sends a start request for the current sport_mode,
										// which shows a new loading dialog and waits for the next
										// success or error broadcast.
										startExcercise(sport_mode, true);
									}
								}).show();
        		}
    		} else if(action.equals("CCB.ACTION_NOTIFY_SPORT_DATA")){
				// Sends the cumulative band count to the handler as a what == 2 message, so
				// counter updates happen in the same queue as the timer ticks.
				int count = intent.getIntExtra("sportCount", 0);
				Message msg = Message.obtain();
				msg.obj = count;
				msg.what = 2;
				calcDataHandler.sendMessage(msg);
    		} else if(action.equals("CCB.ACTION_NOTIFY_LOCATION_DATA")){
    	    	// Unpacks the fields put in by MyLocationListener, using 0 defaults;
    	    	// onReceiveLocationChange discards a fix that has both coordinates at 0.
    	    	double latitude = intent.getDoubleExtra("latitude", 0.0);     
    	    	double longitude = intent.getDoubleExtra("longitude", 0.0);
    	    	float direction = intent.getFloatExtra("direction", 0.0f);  // 手机方向
    	    	double altitude = intent.getDoubleExtra("altitude", 0.0);
    	    	int locType = intent.getIntExtra("locType", 0); // 定位类型BDLocation
    	    	int satelliteNumber = intent.getIntExtra("satelliteNumber", 0);
    	    	float radius = intent.getFloatExtra("radius", 0.0f);
    	    	float speed = intent.getFloatExtra("speed", 0.0f);
    			onReceiveLocationChange(latitude, longitude, direction, altitude, locType, satelliteNumber, radius, speed);
    		} else if(action.equals("ACTION_NOTIFY_LOCATIONCLIENT_STATE")){
    			Bundle data = intent.getExtras();
    			String type = data.getString("type");
    			boolean start = data.getBoolean("start");
    			// "startLocation" starts or stops the client without checking its state.
    			// "requestLocationUpdate" acts only when the client exists and its state differs
    			// from the request.
    			if("startLocation".equals(type)){
    				if(start){  				
    					mLocationClient.start();
    				} else {
    					mLocationClient.stop();
        			}
    			} else if("requestLocationUpdate".equals(type)){
    				if(start){  				
    					if(mLocationClient != null && !mLocationClient.isStarted()){
    						mLocationClient.start();
    					}
    				} else {
    					if(mLocationClient != null && mLocationClient.isStarted()){
    						mLocationClient.stop();
    					}
	    			}
    			}
    		}
    	}
    };
    
    
	/**
     * 实现实位回调监听
     */
    class MyLocationListener implements BDLocationListener {
        /**
         * Called by the location SDK about every 2000 ms as set in InitLocationBaidu. It saves the
         * last coordinates as running data and sends the full fix back through the receiver, so
         * all map work happens in one place.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
        	double latitude = location.getLatitude();
			double longitude = location.getLongitude();
        	String strLog="";
        	if(CommonAttributes.SAVE_LOG == 1)
        	{
    			strLog = "latitude ="+latitude+"longitude="+longitude;
    			Log.i("test", strLog);			
    			SysUtils.writeTxtToFile(strLog, "/ccband/logs/", "gps.log");
        	}
        	
        	// update current latitude and longitude
        	IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "latitude", String.valueOf(latitude));
        	IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "longitude", String.valueOf(longitude));
        	
			Intent intent = new Intent("CCB.ACTION_NOTIFY_LOCATION_DATA");
			intent.putExtra("latitude", location.getLatitude());
			intent.putExtra("longitude", location.getLongitude());
			intent.putExtra("direction", location.getDirection());
			intent.putExtra("altitude", location.getAltitude());
			intent.putExtra("locType", location.getLocType());
			intent.putExtra("satelliteNumber", location.getSatelliteNumber());
			intent.putExtra("radius", location.getRadius());
			intent.putExtra("speed", location.getSpeed());	
			// Limits the broadcast to this app's package, which pairs with the non-exported
			// registration in init.
			intent.setPackage(RunningActivity.this.getPackageName());
			RunningActivity.this.sendBroadcast(intent);			
        }
    }
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // Needs the launching intent to carry extras. "type" selects the exit prompt (6 running, 7
        // cycling), and latitude/longitude give the first map centre.
        athletics_type = extras.getInt("type");
                
        latitude = extras.getDouble("latitude");
        longitude = extras.getDouble("longitude");
                
        density = getResources().getDisplayMetrics().density;
        // Route line width is 6 dp in pixels; at density 3.0 this is 18 px.
        pathWidth = (int)(density * 6);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        
        bStopService = false;
		
		setContentView(R.layout.activity_running);
		// Must follow setContentView because init looks up views, builds the map, starts location
		// polling and registers the receiver.
		init();
		
        // The client is created after init, so the receiver's LOCATIONCLIENT_STATE branch depends
        // on it existing by the time such a broadcast is handled.
        mLocationClient = new LocationClient(getApplicationContext());
        // 声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);
        InitLocationBaidu();

        LinearLayout mBtnShare = (LinearLayout) this.findViewById(R.id.llShare);
        mBtnShare.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	   		    mBaiduMap.snapshot(mapSnapshotCallback); 
			}});
	}

    private void InitLocationBaidu() {
    	LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);// 可选，默认false,设置是否使用gps
        // Device-sensor mode with a 2000 ms scan span gives repeated GPS-only fixes, not a single
        // one.
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);// 设置定位模式
        option.setCoorType("gcj02");// 可选，默认gcj02，设置返回的定位结果坐标系
        option.setScanSpan(2000);// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(false);// 可选，设置是否需要地址信息，默认不需要
        option.setIgnoreKillProcess(true);// 可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
        mLocationClient.setLocOption(option);
        
    }
	
    @Override
    protected void onDestroy() {
        // Stops the timer first so no tick touches views after teardown, then stops polling and
        // location and unregisters the receiver before destroying the map.
        calcDataHandler.removeCallbacks(calcDataThread);
        
    	if(calcDataThread != null){
    		calcDataThread.interrupt();
    		calcDataThread = null;
    	}
    	
    	startLocation(false);
    	mLocationClient.stop();
    	
        unregisterReceiver(receiver);
        
        super.onDestroy();
        
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
    }
    
    /**
     * Starts or stops the polling of location-update requests to BluetoothLeService, and sends the
     * service a "startLocation" command with the same flag.
     */
    public void startLocation(boolean start){
        if(start){
        	System.out.println("Start polling service...");
        	PollingUtils.startPollingService(this, 1, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
    	} else {
    		System.out.println("Stop polling service...");
    		PollingUtils.stopPollingService(this, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
    	}
                
        Intent it = new Intent(this, BluetoothLeService.class);   
        Bundle b = new Bundle();
        b.putString("cmd", "startLocation");
        b.putBoolean("start", start);
        it.putExtras(b);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(it);    

    }
   
    @Override
	public void onResume() {
		super.onResume();
		
		// While a session is running, polling is stopped in the foreground and restarted in
		// onPause with argument 2, so background fixes keep arriving.
		if(bRunning){
    		System.out.println("Stop polling service...");
        	PollingUtils.stopPollingService(this, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}
	}

    
    @Override
    protected void onPause() {
        super.onPause();
        
        if(bRunning){        	
            System.out.println("Start polling service...");
        	PollingUtils.startPollingService(this, 2, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While running, checkState shows the confirm dialog and the super call is skipped, so
    	// Back does not close the activity; otherwise Back behaves normally.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		if(checkState()){    			
    			// 退出提示
    			return false;
    		}
    	}
	 	return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Picks the prompt by athletics_type, 6 for running and 7 for cycling, with any other value
	 * using the running prompt. It shows the end-session dialog only while running and returns
	 * bRunning.
	 */
	private boolean checkState() {
		int strId = R.string.exit_running_prompt;
		switch(athletics_type){
		case 6:
			strId = R.string.exit_running_prompt;
			break;
		case 7:
			strId = R.string.exit_bicycle_prompt;
			break;
		}
		if(bRunning){
			AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
			  builder.setTitle(R.string.app_info)
			  		.setMessage(strId)
			  		.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {			
								RunningActivity.this.endRunning();
							}
						})
				    .setNegativeButton(R.string.action_cancel, null)
				    .show();
		}
		return bRunning;
	}
	
	// test the gps is on
	private boolean testGpsSettings(){
		boolean bOpen = true;
		// Reports only the GPS provider; network location being on does not count.
		LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// 检查GPS是否开启并与设置中的来设置GPS Switch的状态
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			bOpen = false;

		return bOpen;
	}
	

	private int pathWidth;
	private float density;

	/**
	 * Reset to zero on the first sport-data message.
	 */
	protected int lastCount = 0;
	private long running_totaltime;
	/**
	 * Whole metres. onReceiveLocationChange adds double distances through +=, so each segment's
	 * fractional part is dropped.
	 */
	private int running_totaldistance;
	private int running_totalstep;
	private int running_totalcalories;
	private int running_pace;
	private int running_closed;
	protected String uid;
	protected String macid;
	
	private Integer distanceUnit;
	private Float weight;
	/**
	 * Static chart state shared by every instance of the activity.
	 */
	private static LineChartView mLineChart;
    private TextView tvDistance;
    private TextView tvDistanceUnit;
    private TextView tvGpsSignal;
    private TextView tvPace;
    private TextView tvPaceUnit;
    private TextView tvRunningCalories;	
    DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	
	// MIN start from zero
	private static final int LINE_MIN = 0;
	private static final int LINE_MAX = 5;

	private static final int MAX_ITEM = 10;
	/**
	 * Static chart buffers of MAX_ITEM entries, overwritten by every updateLineChart call.
	 */
	private static final String[] lineLabels = new String[MAX_ITEM];
	private static final float[][] lineValues = new float[][]{new float[MAX_ITEM], new float[MAX_ITEM]};
	private Paint mLineGridPaint;

	private static final int[] beginOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
	private static final int[] middleOrder = new int[]{3, 2, 4, 1, 5, 0, 6};
	private static final int[] endOrder = new int[]{6, 5, 4, 3, 2, 1, 0};
	private TextView mLineTooltip;
	/**
	 * Toggles the tooltip: a tap with none shown opens one, and a tap while one is shown closes it
	 * and reopens it at the tapped entry.
	 */
	private final OnEntryClickListener lineEntryListener = new OnEntryClickListener() {
		@Override
		public void onClick(int setIndex, int entryIndex, Rect rect) {
			if (mLineTooltip == null)
				showLineTooltip(setIndex, entryIndex, rect);
			else 
				dismissLineTooltip(setIndex, entryIndex, rect);
		}
		
	};
	
	/**
	 * A tap on the chart outside an entry passes -1, so dismissLineTooltip removes the tooltip
	 * without reopening one.
	 */
	private final View.OnClickListener lineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mLineTooltip != null) dismissLineTooltip(-1, -1, null);
		}
	};
	
	private static BaseEasingMethod mCurrEasing;
	private static int[] mCurrOverlapOrder; 
	private static float mCurrOverlapFactor;
	private static float mCurrStartX;
	private static float mCurrStartY;
	private static int mCurrAlpha;
	private static ImageButton mEaseBtn;
	private static ImageButton mOrderBtn;
	private static ImageButton mAlphaBtn;

	// Save params in case of no animation -> animation switch
	private static BaseEasingMethod mOldEasing; 
	private static int[] mOldOverlapOrder; 
	private static float mOldOverlapFactor;
	private static float mOldStartX;
	private static float mOldStartY;
	private static int mOldAlpha;
	
	private Handler mHandler;
	private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
	private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();
	private final Runnable mEnterEndAction = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	/**
	 * 500 ms after the exit animation, copies the current animation settings into the mOld* fields
	 * and redraws the chart.
	 */
	private final Runnable mExitEndAction = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mOldOverlapFactor = mCurrOverlapFactor;
					mOldOverlapOrder = mCurrOverlapOrder;
					mOldEasing = mCurrEasing;
					mOldStartX = mCurrStartX;
					mOldStartY = mCurrStartY;
					mOldAlpha = mCurrAlpha;
					updateLineChart();
				}}, 500);
		}
	};
	
	private static ImageButton mEnterBtn;
	private static ImageButton mPlayBtn;
	
	/**
	 * true builds an animation from the mCurr* settings and false from the saved mOld* settings.
	 */
	private Animation getAnimation(boolean newAnim){
		return newAnim ? new Animation()
			.setAlpha(mCurrAlpha)
			.setEasing(mCurrEasing)
			.setOverlap(mCurrOverlapFactor, mCurrOverlapOrder)
			.setStartPoint(mCurrStartX, mCurrStartY) :
				new Animation()
			.setAlpha(mOldAlpha)
			.setEasing(mOldEasing)
			.setOverlap(mOldOverlapFactor, mOldOverlapOrder)
			.setStartPoint(mOldStartX, mOldStartY);
	}
	
	
	/**
	 * Makes the row opened by doRunning final: running_closed = 1 and the current totals are
	 * written under running_id, then the activity finishes, so the receiver and timer are torn
	 * down in onDestroy.
	 */
	protected void endRunning(){
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //小写的mm表示的是分钟 
		Date date = new Date();
		String dateStr = sdf.format(date);		
		
		bRunning = false;
		llStartRunning.setVisibility(View.VISIBLE);
		llEndRunningPanel.setVisibility(View.GONE);
		llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small);
		tvStartRunning.setText(R.string.running_start);
    	String strLog = "\n============================ end gps running   ============================\n";
    	SysUtils.writeTxtToFile(strLog, "/ccband/logs/", "gps_running.log");
    	String log = String.format("start running at time: [%1$s]", dateStr);
    	Log.i("doRunning", log);
    	SysUtils.writeTxtToFile(log, "/ccband/logs/", "gps_running.log");
    		
		running_closed = 1;
		IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

		finish();
	}
	
	/**
	 * Acts only for start == true. It resets the totals and route, opens a new history row whose
	 * key is the current time in milliseconds, and starts the timer if it is stopped.
	 */
	protected void doRunning(boolean start){
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //小写的mm表示的是分钟 
		Date date = new Date();
		String dateStr = sdf.format(date);		
		if(start){
			running_totaltime = 0;
			running_totaldistance = 0;
			pts.clear();
			llStartRunning.setVisibility(View.VISIBLE);
			llEndRunningPanel.setVisibility(View.GONE);
			llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small_grey);
			tvStartRunning.setText(R.string.running_pause);
	    	String strLog = "\n============================ start gps running ============================\n";
	    	SysUtils.writeTxtToFile(strLog, "/ccband/logs/", "gps_running.log");
	    	String log = String.format("start running at time: [%1$s]", dateStr);
	    	Log.i("doRunning", log);
	    	SysUtils.writeTxtToFile(log, "/ccband/logs/", "gps_running.log");
			
			running_totaltime = 0;
			running_totaldistance =0;
			running_totalstep =0;
			running_totalcalories =0;
			running_pace =0;
			running_closed=0;
			
			// Owner fields saved with the history row and every detail row. macid stays empty when
			// no device address is stored.
			uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
			macid = "";
			BleDeviceItem bleItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if(bleItem.getBleDeviceAddress() != null){    	
				macid = bleItem.getBleDeviceAddress();
			} 
			
			running_id = String.valueOf(date.getTime());
	
			IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, dateStr, athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);
			if (null == calcDataThread) {
				calcDataThread = new Thread(timerTick);
				// Posting the Thread, not starting it, runs the first tick right away on the main
				// thread. timerTick then reschedules itself every second.
				calcDataHandler.post(calcDataThread);
			}
			bRunning = start;
		}
	}
	
	/**
	 * Builds a 20-byte request: bytes 0–1 fixed, byte 2 chosen by sportMode, byte 6 the start
	 * flag, the rest zero, and byte 19 a checksum. The reply comes back as the SWITCH_SPORT_MODE
	 * success or error broadcast.
	 */
	protected void startExcercise(int sportMode, boolean start){
		byte[] buffer = new byte[20];
		buffer[0] = (byte) 0x94;
		buffer[1] = (byte) 0x11;
		
		// A mode outside 0–5 leaves bytes 2–5 at the array's default zero.
		switch(sportMode){
			case 0:{
				buffer[2] = 0x10;
				buffer[3] = 0x00;
				buffer[4] = 0x00;
				buffer[5] = 0x00;
			}
			break;
			case 1:{
				buffer[2] = (byte) 0x04;
				buffer[3] = 0x00;
				buffer[4] = 0x00;
				buffer[5] = 0x00;
			}
			break;
			case 2:{
				buffer[2] = 0x02;
				buffer[3] = 0x00;
				buffer[4] = 0x00;
				buffer[5] = 0x00;
			}
			break;
			case 3:{
				buffer[2] = 0x01;
				buffer[3] = 0x00;
				buffer[4] = 0x00;
				buffer[5] = 0x00;
			}
			break;
			case 4:{
				buffer[2] = (byte) 0x08;
				buffer[3] = 0x00;
				buffer[4] = 0x00;
				buffer[5] = 0x00;
			}
			break;
			case 5:{
				buffer[2] = (byte) 0x80;
				buffer[3] = 0x00;
				buffer[4] = 0x00;
				buffer[5] = 0x00;
			}
			break;
		}
		
		if(start)
			buffer[6] = 0x01;
		else
			buffer[6] = 0x00;
		for(int j = 7; j < 19; j++)
			buffer[j] = 0x00;
		int sum = 0;
		// Byte 19 is the XOR of bytes 2–18. Since 7–18 are zero, it equals byte 2 XOR byte 6; mode
		// 2 with start gives 0x02 ^ 0x01 = 0x03.
		for(int j = 2; j < 19;j++)sum ^= buffer[j];
		buffer[19] = (byte)sum;
		
		// The dialog stays up until the receiver hides it on the success or error broadcast, and
		// touches outside it are ignored meanwhile.
		this.operatingDialog = new LoadingDialog(this);
		this.operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
		this.operatingDialog.setCanceledOnTouchOutside(false);
		this.operatingDialog.show();
		
		sendBleReq(buffer);
	}	
	
	private void init() {
		distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
		// Weight defaults to "70" and feeds the calorie formula in the tick handler.
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "70"));
		
		pts = new ArrayList<LatLng>();
		
		times = (TextView) this.findViewById(R.id.start_walk_times);
		tvDistance = (TextView) this.findViewById(R.id.tvDistance);
		tvDistanceUnit = (TextView) this.findViewById(R.id.tvDistanceUnit);
		tvGpsSignal = (TextView) this.findViewById(R.id.tvGpsSignal);
		tvGpsSignal.setText(String.format(this.getResources().getString(R.string.running_gps_signal_fmt), 
				this.getResources().getString(R.string.running_gps_signal_unknown)));
		tvPace = (TextView) this.findViewById(R.id.tvPace);
		tvPaceUnit = (TextView) this.findViewById(R.id.tvPaceUnit);
		tvRunningCalories = (TextView) this.findViewById(R.id.tvRunningCalories);
		
		// Sets the labels once from the cached unit; a value other than 0 or 1 leaves the layout
		// defaults.
		switch(distanceUnit){
		case 0:
			tvPaceUnit.setText(R.string.running_pace_km);
			tvDistanceUnit.setText(R.string.distance_unit_km);
			break;
		case 1:
			tvPaceUnit.setText(R.string.running_pace_mi);
			tvDistanceUnit.setText(R.string.distance_unit_mile);
			break;
		}	     
				
		LinearLayout llBack = (LinearLayout) this.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RunningActivity.this.finish();
			}			
		});
		

		
		// Pause action after a 2 s press. It shows the end/continue panel, stops the timer and
		// clears its messages, and nulls lastPt, so the next accepted fix starts a new segment
		// without adding the distance covered while paused.
		mLongPressRunnable = new Runnable() {

			@Override
			public void run() {
				isLongPress = true;
				lastPt = null;
				llStartRunning.setVisibility(View.GONE);
				llEndRunningPanel.setVisibility(View.VISIBLE);

				
				if(calcDataThread != null){
					calcDataThread.interrupt();
					calcDataThread = null;
				}
				calcDataHandler.removeCallbacksAndMessages(null);
				
				ivPauseRunningAnim.clearAnimation();
				ivPauseRunningAnim.setVisibility(View.INVISIBLE);
			}};
		
		ivPauseRunningAnim = (ImageView) this.findViewById(R.id.ivPauseRunningAnim);
		tvStartRunning = (TextView) this.findViewById(R.id.tvStartRunning);
		llStartRunning = (LinearLayout) this.findViewById(R.id.llStartRunning);
		llStartRunning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap only starts a session; pausing while running needs the long press.
				if(bRunning == false){
					doRunning(true);		
				}
			}
		});
		
		llStartRunning.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the tap reach the click listener. After a completed long
				// press, ACTION_UP returns true and consumes the release.
				switch(event.getAction()){
				case MotionEvent.ACTION_UP: {
					hitTestLongPress = false;
					ivPauseRunningAnim.clearAnimation();
					longPressHandle.removeCallbacks(mLongPressRunnable);
					ivPauseRunningAnim.setVisibility(View.INVISIBLE);
					if(isLongPress)
						return true;
					isLongPress = false;
				}
				break;
				case MotionEvent.ACTION_DOWN: {
					if(hitTestLongPress == false){
						if(bRunning){
							// The delay matches the 2000 ms rotation, so the ring completes one
							// turn as the pause fires; releasing earlier cancels both.
							longPressHandle.postDelayed(mLongPressRunnable, 2000);
							ivPauseRunningAnim.setVisibility(View.VISIBLE);
							RotateAnimation anim = new RotateAnimation(0f, 360f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f ,android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);  
							LinearInterpolator lin = new LinearInterpolator();  
							anim.setInterpolator(lin);  
							anim.setRepeatCount(1);
							anim.setFillAfter(true);
							anim.setDuration(2000);  
							ivPauseRunningAnim.startAnimation(anim);
						}
					}
					hitTestLongPress = true;
				}
				break;
				default:
					break;
				}
				
				return false;
			}			
		});
		
		llEndRunningPanel = (LinearLayout) this.findViewById(R.id.llEndRunningPanel);
		
		llEndRunning = (LinearLayout) this.findViewById(R.id.llEndRunning);
		llEndRunning.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endRunning();
			}			
		});
				
		llContinueRunning = (LinearLayout) this.findViewById(R.id.llContinueRunning);
		// Resumes after a pause by restoring the start button and restarting the timer. bRunning
		// stayed true, so the session and its history row carry on.
		llContinueRunning.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llStartRunning.setVisibility(View.VISIBLE);
				llEndRunningPanel.setVisibility(View.GONE);
				if (null == calcDataThread) {
					calcDataThread = new Thread(timerTick);
					calcDataHandler.post(calcDataThread);
				}
			}			
		});
				
    	// 获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        
        mBaiduMap = mMapView.getMap();

        // Centres on the coordinates passed in the launching intent at zoom level 18 before any
        // fix arrives.
        MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),18);
        mBaiduMap.animateMapStatus(mapStatus);

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback(){

			@Override
			public void onMapLoaded() {
			}       	
        });

        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener(){

			@Override
			public void onTouch(MotionEvent event) {				
			}        	
        });
        
        mMapView.showZoomControls(false);
        
        if(!testGpsSettings()){
        	AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
			  builder.setTitle(R.string.app_access_gps_title)
			  		.setMessage(R.string.app_access_gps_message)
			  		.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			  			@Override
						public void onClick(DialogInterface dialog, int which) {			
							Intent viewIntent = new Intent();  
					        viewIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);//action为android.settings.LOCATION_SOURCE_SETTINGS  
					        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					        try{
					        	startActivity(viewIntent);
					        } catch(ActivityNotFoundException e){
					        	// Falls back to general settings when no location settings screen
					        	// exists, and ignores a failure of that too.
					        	viewIntent.setAction(Settings.ACTION_SETTINGS);
					        	try{
					        		startActivity(viewIntent);
					        	} catch(Exception ex){					        	
					        	}
					        }
						}
					}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {			
						}
					}).show();
        }
		
        startLocation(true);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
        filter.addAction("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");	
        filter.addAction("CCB.ACTION_NOTIFY_SPORT_DATA");
        filter.addAction("CCB.ACTION_NOTIFY_LOCATION_DATA");		
        filter.addAction("ACTION_NOTIFY_LOCATIONCLIENT_STATE");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // within the app, such as the package-limited location one, reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
        	this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	this.registerReceiver(receiver, filter);
        }
	}
	

	
	private void initLineChart(){
		mLineChart.setOnEntryClickListener(lineEntryListener);
		mLineChart.setOnClickListener(lineClickListener);
		// Grid
		mLineGridPaint = new Paint();
		// Dashed 5 px on, 5 px off grid stroke of 0.75 dp.
		mLineGridPaint.setColor(this.getResources().getColor(R.color.line_grid));
		mLineGridPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		mLineGridPaint.setStyle(Paint.Style.STROKE);
		mLineGridPaint.setAntiAlias(true);
		mLineGridPaint.setStrokeWidth(Tools.fromDpToPx(.75f));
	}
	
	/**
	 * Resets every value to LINE_MIN and every label to blank, then redraws with the current
	 * animation.
	 */
	private void updateLineChart(){
		for (int i = 0; i < MAX_ITEM; i++)
			lineValues[0][i] = LINE_MIN;

		for (int i = 0; i < MAX_ITEM; i++){
			lineLabels[i] =  "";
		}
		
		mLineChart.reset();
		
		LineSet dataset = new LineSet();
		dataset.addPoints(lineLabels, lineValues[0]);
		dataset.setDots(true)
				.setDotsColor(getResources().getColor(R.color.line_dot))
				.setLastDotsColor(getResources().getColor(R.color.line_last_dot))
				.setDotsRadius( Tools.fromDpToPx(5))
				.setDotsStrokeThickness(Tools.fromDpToPx(2))
				.setDotsStrokeColor(getResources().getColor(R.color.line))
				.setLineColor(this.getResources().getColor(R.color.line))
				.setLineThickness(Tools.fromDpToPx(3))
				.setSmooth(true);
		mLineChart.addData(dataset);

		// The axis top starts at 2 and becomes 1.5 × the value of any later entry that exceeds the
		// current top. One value of 10 gives a max of 15 with a step of 3; all zeros give max 2
		// and step 1.
		int max = 2;
		for(int i = 0; i < MAX_ITEM; i ++){
			if(max < lineValues[0][i]){
				max = (int) (1.5D * lineValues[0][i]);
			}
		}
		int steps = max / 5;
		if(steps < 1) steps = 1;
		mLineChart.setBorderSpacing(Tools.fromDpToPx(4))
				.setXAxis(false)
				.setXLabels(AxisController.LabelPosition.OUTSIDE)
				.setYAxis(false)
				.setYLabels(AxisController.LabelPosition.OUTSIDE)
				.setAxisBorderValues(LINE_MIN, max, steps)
				.show(getAnimation(true).setEndAction(mEnterEndAction));
	}
	
	@SuppressLint("NewApi")
	private void showLineTooltip(int setIndex, int entryIndex, Rect rect){
		mLineTooltip = (TextView) getLayoutInflater().inflate(R.layout.circular_tooltip, null);
		mLineTooltip.setText(Integer.toString((int) lineValues[setIndex][entryIndex]));
		// A 35 dp square centred on the tapped entry's rectangle by subtracting half its size from
		// the rect centre.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)Tools.fromDpToPx(35), (int)Tools.fromDpToPx(35));
		layoutParams.leftMargin = rect.centerX() - layoutParams.width / 2;
		layoutParams.topMargin = rect.centerY() - layoutParams.height / 2;
		mLineTooltip.setLayoutParams(layoutParams);
		
		// For latest Android version
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
			mLineTooltip.setPivotX(layoutParams.width / 2);
			mLineTooltip.setPivotY(layoutParams.height / 2);
			mLineTooltip.setAlpha(0);
			mLineTooltip.setScaleX(0);
			mLineTooltip.setScaleY(0);
			mLineTooltip.animate().setDuration(150).alpha(1).scaleX(1).scaleY(1).rotation(360).setInterpolator(enterInterpolator);
		}
		mLineChart.showTooltip(mLineTooltip);
	}
	
	@SuppressLint("NewApi")
	private void dismissLineTooltip(final int setIndex, final int entryIndex, final Rect rect){
		// For latest Android version
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			// On newer devices the chart view is removed only after the 100 ms shrink animation
			// ends, and any replacement tooltip opens after that.
			mLineTooltip.animate().setDuration(100).scaleX(0).scaleY(0).alpha(0).setInterpolator(exitInterpolator).withEndAction(new Runnable() {
				@Override
				public void run() {
					mLineChart.removeView(mLineTooltip);
					mLineTooltip = null;
					if(entryIndex != -1) showLineTooltip(setIndex, entryIndex, rect);
				}
			});
		
		// older Android versions
		}else{
			mLineChart.dismissTooltip(mLineTooltip);
			mLineTooltip = null;
			if(entryIndex != -1) showLineTooltip(setIndex, entryIndex, rect);
		}
	}
	
	/**
	 * Last accepted point in map coordinates. Null means the next fix is treated as a first fix,
	 * with its stricter accuracy gate and no distance added.
	 */
	public LatLng lastPt = null;
	private long lastTimestamp = 0l;
	
	/**
	 * Runs on the main thread for every fix from the receiver. It updates the signal label, drops
	 * fixes that are zero or arrive while paused, filters jumps and jitter, and saves, draws and
	 * centres on each accepted point.
	 */
	private void onReceiveLocationChange(double latitude, double longitude,
			float direction, double altitude, int locType,
			int satelliteNumber, float radius, float speed) {
		
		this.latitude = latitude;
		this.longitude = longitude;
		
		// Accuracy radius under 10 m counts as strong, under 25 m as medium, and anything else as
		// weak.
		if(radius < 10){
			tvGpsSignal.setText(String.format(this.getResources().getString(R.string.running_gps_signal_fmt), 
					this.getResources().getString(R.string.running_gps_signal_strong)));
		} else if(radius < 25){
			tvGpsSignal.setText(String.format(this.getResources().getString(R.string.running_gps_signal_fmt), 
					this.getResources().getString(R.string.running_gps_signal_medium)));
		} else {
			tvGpsSignal.setText(String.format(this.getResources().getString(R.string.running_gps_signal_fmt), 
					this.getResources().getString(R.string.running_gps_signal_weak)));
		}
				
		Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
		if(this.latitude == 0 && this.longitude == 0) return;
		// A running session with a null timer means paused, so fixes are ignored until Continue
		// restarts the timer.
		if(bRunning && calcDataThread == null) return;
		
		LatLng _ptRaw = new LatLng(latitude, longitude);
		CoordinateConverter converter  = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(_ptRaw);
		// The drawn point is the SDK conversion of the raw fix from CoordType.COMMON, the source
		// for the gcj02 output requested in InitLocationBaidu; the raw point is what gets stored.
		LatLng _pt = converter.convert();
		
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //小写的mm表示的是分钟 
		Date date = new Date();
		String dateStr = sdf.format(date);		
		String log = String.format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]", dateStr, _pt.longitude, _pt.latitude, locType, radius, satelliteNumber, speed);
		Log.i(TAG, log);
		SysUtils.writeTxtToFile(log, "/ccband/logs/", "gps_running.log");
		
		long timestamp = Calendar.getInstance().getTimeInMillis();
		if(lastPt != null){
			double dis = DistanceUtil.getDistance(_pt, lastPt);
			// Whole seconds through integer division; two fixes 1999 ms apart give 1.
			long timeInterval = (timestamp - lastTimestamp) / 1000;
			
			// Moves under 5 m are treated as jitter. lastPt stays put, so small steps can add up
			// until one reaches 5 m.
			if(dis < 5){
				
				// 低于5米不记录
				return;
			}
			// 计算速度（米/秒），若大于300则认为是GPS数据失真，不记录
			double metresPerSecond = dis / timeInterval;
			if(metresPerSecond > 300){
				return;
			}
			
			running_totaldistance += dis;				
			double fDistance = running_totaldistance;
			switch(distanceUnit){
			case 0:
				// Shows kilometres or the mile-scaled value to two decimals; 2345 m shows 2.35 in
				// metric.
				tvDistance.setText(this.distanceFmt.format(fDistance / 1000));
				break;
			case 1:
				fDistance = fDistance * CommonAttributes.KM2MILE;
				tvDistance.setText(this.distanceFmt.format(fDistance / 1000));
				break;
			}
		} else {
			// A first fix with radius under 25 m falls through and starts the route. A less
			// accurate one only centres the map and places the marker, and leaves lastPt null.
			if(radius < 25){
			}  else {
				mBaiduMap.clear();
				MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLng(_pt);
				mBaiduMap.animateMapStatus(mapStatus);
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
				MarkerOptions markerOptions = new MarkerOptions().position(_pt).icon(descriptor);
				mBaiduMap.addOverlay(markerOptions);	
				return;
			}
		}
		
		// 保存相关信息
		IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper, running_id, _ptRaw.latitude, _ptRaw.longitude, direction, altitude, locType, radius, satelliteNumber, speed, macid, uid);
		
		pts.add(_pt);
		
		mBaiduMap.clear();
		// The polyline needs at least two points and is drawn only up to 20000 of them. Every fix
		// clears the map and redraws the whole route and marker.
		if(pts.size() >= 2 && pts.size() <= 20000) {    
			PolylineOptions polylineOptions = new PolylineOptions().points(pts).color(
					this.getResources().getColor(R.color.map_route_color)).width(pathWidth);    
			mBaiduMap.addOverlay(polylineOptions);
		}		
		lastPt = _pt;
		lastTimestamp = timestamp;
		Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
		MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLng(_pt);
		mBaiduMap.animateMapStatus(mapStatus);
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
		MarkerOptions markerOptions = new MarkerOptions().position(_pt).icon(descriptor);
		mBaiduMap.addOverlay(markerOptions);
		
		// 若暂停状态下，清除临时点
		if(!bRunning){
			pts.clear();
			lastPt = null;
		}
	}
	
}
