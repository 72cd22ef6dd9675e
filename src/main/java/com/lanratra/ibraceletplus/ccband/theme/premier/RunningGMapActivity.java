/*
 * Records a timed GPS running or cycling session on a Google map and keeps running totals of time,
 * distance, pace and calories. Baidu location fixes reach MyLocationListener, which rebroadcasts
 * them inside the app. The receiver hands each fix to onReceiveLocationChange, which filters
 * jitter and jumps, adds to running_totaldistance, stores the point and redraws the route. A
 * once-per-second loop on calcDataHandler advances running_totaltime and derives pace and calories
 * from those same shared totals. doRunning opens a history row keyed by running_id, a two-second
 * long press pauses the loop, and endRunning writes the final totals with running_closed set to 1
 * before finishing.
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
import com.baidu.mapapi.utils.DistanceUtil;
import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.BaseEasingMethod;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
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
 * Implements OnMapReadyCallback only so it can be passed to getMapAsync. The map object itself is
 * taken synchronously in init, and onMapReady does nothing.
 */
public class RunningGMapActivity extends BleFragmentActivity implements OnMapReadyCallback {
    private GoogleMap mGoogleMap;
    private MapFragment gmapView = null;
    private Paint mLineGridPaint;
    private static ImageButton mEaseBtn;
    private static ImageButton mPlayBtn;
    private static ImageButton mEnterBtn;
    private static ImageButton mAlphaBtn;
    private static ImageButton mOrderBtn;
    private static LineChartView mLineChart;
    /**
     * Chart animation parameters come in pairs. The mOld* values describe the previous animation
     * and the mCurr* values the next one. getAnimation picks one set, and mExitEndAction copies
     * the current set into the old one.
     */
    private static BaseEasingMethod mOldEasing;
    private static float mOldStartX;
    private static float mOldStartY;
    private static int mOldAlpha;
    private static float mOldOverlapFactor;
    private static int[] mOldOverlapOrder;
    private static BaseEasingMethod mCurrEasing;
    private static float mCurrStartX;
    private static float mCurrStartY;
    private static int mCurrAlpha;
    private static float mCurrOverlapFactor;
    private static int[] mCurrOverlapOrder;
    /**
     * Comes from the launching intent's "type" extra and is written into the history row.
     * checkState uses 7 to choose the bicycle exit prompt and shows the running prompt for any
     * other value.
     */
    private int athletics_type;
    private LoadingDialog operatingDialog;
    private TextView mLineTooltip;
    private static final int MAX_ITEM = 10;
    private static final int LINE_MIN = 0;
    private static final int LINE_MAX = 5;
    /**
     * Ten-slot chart buffers, static and therefore shared across instances. updateLineChart
     * refills row 0, and showLineTooltip reads a value by set index and entry index.
     */
    private static final String[] lineLabels = new String[MAX_ITEM];
    private static final float[][] lineValues = new float[][] {new float[MAX_ITEM], new float[MAX_ITEM]};
    private String TAG = "RunningGMapActivity";
    protected String uid;
    protected String macid;
    private TextView times;
	private ImageView ivSportMode;
	private int sport_mode;
	private AnimationDrawable animationDrawable;
	/**
	 * Flipped after each successful sport-mode switch broadcast. It decides whether that success
	 * stops or restarts the timer loop.
	 */
	private boolean bStart = false;
	private boolean flag = true;
	/**
	 * Baselines for the band's step counter: steps equals the reported count minus stepsStart plus
	 * lastSavingSteps.
	 */
	private int stepsStart = 0;
	private float distance = 0;
	private float heat = 0;
	private int index = 0;
	/**
	 * Never started as a thread on the main path; it is posted to calcDataHandler as a Runnable.
	 * Thread.run then delegates to timerTick on the handler's thread. The code treats null as
	 * "loop stopped", so every start path checks for null first to avoid running two loops.
	 */
	private Thread calcDataThread;  
	private int lastSavingSteps = 0;
	private boolean firstStepCount = true;
	private TextView tvDistance;
	private TextView tvPace;
	private TextView tvSportPlay;
	private TextView tvSportCount;
	private TextView tvSportBenefit;
	/**
	 * Unit setting read in init: 0 selects kilometres and 1 selects miles. Any other value leaves
	 * the unit labels as laid out and skips the pace and distance text updates.
	 */
	private Integer distanceUnit;
	private TextView tvPaceUnit;
	private TextView tvDistanceUnit;
	private TextView tvSportType;
	private TextView tvSportMoves;
	private TextView tvSportCountTitle;
	private TextView tvSportSpeed;
	private TextView tvSportSpeedTitle;
	private double dCurBatteryProgress;
	private Handler mHandler;
	private TextView tvRunningCalories;
	/**
	 * All three formatters use the same grouped two-decimal pattern, so 1234.5 is shown as
	 * 1,234.50.
	 */
	DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	protected int lastCount = 0;
	private float density;
	private int pathWidth;
	/**
	 * Body weight used in the calorie estimate. If the stored text cannot be parsed, init falls
	 * back to 70.
	 */
	private Float weight;
	/**
	 * Session totals written to the history row: seconds, whole metres, steps, kilocalories
	 * truncated to an int, pace in seconds per kilometre, and the closed flag.
	 */
	private long running_totaltime;
	private int running_totaldistance;
	private int running_totalstep;
	private int running_totalcalories;
	private int running_pace;
	private int running_closed;
	private LinearLayout llStartRunning;
	/**
	 * Created on the activity's thread. Both timer ticks (what 1) and step counts forwarded by the
	 * receiver (what 2) therefore update views and totals on a single thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
                if(msg.what == 1){
       				if(flag == true)
       				{
           				// One tick is one second, because timerTick re-posts itself with a 1000 ms
           				// delay. Ticks stop only when the callbacks are removed from
           				// calcDataHandler.
           				running_totaltime++;
           				times.setText(DateUtil.getTime(running_totaltime));
                		
                		// Pace and calories wait until more than 30 m and more than 10 s are
                		// recorded. This avoids meaningless early values and keeps the divisions
                		// below away from a zero distance.
                		if((running_totaldistance>30)&&(running_totaltime>10)){
                        	if (distanceUnit == 0) {
                        		// The long division runs before conversion to double, giving whole
                        		// seconds per kilometre. For example, 300 s over 1200 m gives
                        		// 300000 / 1200 = 250, shown as 04'10".
                        		double dPace = (1000L * running_totaltime) / running_totaldistance;
                        		// A pace of an hour or more gets an hours prefix. For example,
                        		// 3725 s is shown as 01H 02'05".
                        		if (dPace < 3600) {
    	                    		tvPace.setText(String.format("%1$02d'%2$02d\"", (int)(dPace / 60), (int)(dPace % 60)));
                            	}else{
    	                    		tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int)(dPace / 3600), (int)(dPace % 3600 / 60), (int)(dPace % 60)));
                            	}
                        	}else if(distanceUnit == 1){
                        		// The same calculation per mile: the metre total is scaled by
                        		// KM2MILE before dividing. The under-an-hour and hours formats
                        		// work as in the kilometre branch.
                        		double dPace = (1000L * running_totaltime) / (running_totaldistance * CommonAttributes.KM2MILE);
                        		if (dPace < 3600) {
    	                    		tvPace.setText(String.format("%1$02d'%2$02d\"", (int)(dPace / 60), (int)(dPace % 60)));
                            	}else{
    	                    		tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int)(dPace / 3600), (int)(dPace % 3600 / 60), (int)(dPace % 60)));
                            	}
                        	}
                    		// Calories grow linearly with kilometres and weight. For example, 2000
                    		// m at 70 kg gives 2 × 70 × RUNNINGCALORIEQUOTE, and the stored total
                    		// truncates that to an int.
                    		double rKcal = (double)running_totaldistance / 1000 * weight * CommonAttributes.RUNNINGCALORIEQUOTE;
                    		tvRunningCalories.setText(caloriesFmt.format(rKcal));
                    		running_totalcalories = (int)rKcal;
                		// The stored pace is always per kilometre, whatever unit is on screen.
                		running_pace = (int)((1000L * running_totaltime) / running_totaldistance);
                		}
       				}
                }else if(msg.what == 2){
					// Raw step count taken from a CCB.ACTION_NOTIFY_SPORT_DATA broadcast, passed
					// in as the message object.
					int count = (Integer) msg.obj;
					// The first report after launch only resets the baselines and shows
					// lastSavingSteps. Only later reports compute steps and update the count text.
					if(firstStepCount){
						firstStepCount = false;
						stepsStart = 0;
						lastCount = 0;
						tvSportCount.setText(String.valueOf(lastSavingSteps));
					}else{
						steps = count - stepsStart + lastSavingSteps;
						DecimalFormat fmt = new DecimalFormat(",###");
						// Modes 1 to 3 show elapsed seconds rather than steps. Modes 4 and 5 show
						// the distance calcDistance returns for the step total. Any other mode
						// leaves the text unchanged.
						switch (sport_mode) {
						case 1:
						case 2:
						case 3:
							tvSportCount.setText(String.valueOf(running_totaltime));
							break;
						case 4:
						case 5:
							int distance = calcDistance(steps);
							// Re-reads the unit setting from the database. This local value
							// shadows the field of the same name.
							int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
							String unit = "";
							String sDistance = "";
							switch (distanceUnit) {
							case 0:
								// Below 1000 whole metres are shown, so 850 gives "850" plus the
								// metre unit. From 1000 upward it switches to kilometres with
								// three decimals, so 1234 gives "1.234".
								if (distance < 1000) {
									unit = getResources().getString(R.string.distance_unit_m);
									fmt.applyPattern(",##0");
									sDistance = fmt.format(distance);
								}else{
									unit = getResources().getString(R.string.distance_unit_km);
									fmt.applyPattern(",##0.000");
									sDistance = fmt.format(distance * 1.0 / 1000);
								}
								break;
							case 1:
								unit = getResources().getString(R.string.distance_unit_mile);
								fmt.applyPattern(",##0.000");
								// Miles are the metre count scaled by KM2MILE and divided by 1000,
								// with three decimals.
								sDistance = fmt.format((double)(distance * CommonAttributes.KM2MILE) / 1000);
								break;
							}
							tvSportCount.setText(sDistance + " " + unit);
							break;
						default:
							break;
						}
					}
                }
        }  
	};

    /**
     * Each run sends one what-1 tick and schedules calcDataThread again a second later. The loop
     * therefore only ends when removeCallbacks or removeCallbacksAndMessages clears it.
     */
    Runnable timerTick = new Runnable(){
    	@Override
        public void run() {
           	Message msg = new Message();
           	msg.what = 1;
           	calcDataHandler.sendMessage(msg);
           	calcDataHandler.postDelayed(calcDataThread, 1000);
        }
    };
    private static final int[] beginOrder = new int[] { 0, 1, 2, 3, 4, 5, 6 };
    private static final int[] middleOrder = new int[] { 3, 2, 4, 1, 5, 0, 6 };
    private static final int[] endOrder = new int[] { 6, 5, 4, 3, 2, 1, 0 };

	protected int steps;

	private LinearLayout llEndRunningPanel;

	private LinearLayout llEndRunning;

	private LinearLayout llContinueRunning;

	private TextView tvGpsSignal;

	public double latitude = 0.0;

	public double longitude = 0.0;

	public MyLocationListener mMyLocationListener;

	public LocationClient mLocationClient;

	/**
	 * Accepted route points drawn as the polyline. The list is emptied when a session starts and
	 * after every fix received while not running.
	 */
	private ArrayList<LatLng> pts;
	protected boolean bRunning = false;
	/**
	 * Start time in epoch milliseconds as text, set in doRunning. It is the key shared by the
	 * summary row and every per-point detail row.
	 */
	private String running_id = "";
	private TextView tvStartRunning;
	private ImageView ivPauseRunningAnim;
	private Handler longPressHandle = new Handler();
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP, so a repeated down event within one press does
	 * not schedule a second pause runnable.
	 */
	protected boolean hitTestLongPress = false;
	protected boolean isLongPress = false;

    /**
     * Builds a chart animation from either the current or the previous parameter set.
     */
    private Animation getAnimation(boolean newAnim) {
        return newAnim ? new Animation()
                .setAlpha(mCurrAlpha)
                .setEasing(mCurrEasing)
                .setOverlap(mCurrOverlapFactor, mCurrOverlapOrder)
                .setStartPoint(mCurrStartX, mCurrStartY)
            : new Animation()
                .setAlpha(mOldAlpha)
                .setEasing(mOldEasing)
                .setOverlap(mOldOverlapFactor, mOldOverlapOrder)
                .setStartPoint(mOldStartX, mOldStartY); 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Extras are read without a null check, so the launching intent must carry a bundle with
        // type, latitude and longitude.
        Bundle bundle = getIntent().getExtras();
        athletics_type = bundle.getInt("type");
        latitude =  bundle.getDouble("latitude");
        longitude =  bundle.getDouble("longitude");

		density = getResources().getDisplayMetrics().density;
        // The route line is 6 dp converted to pixels, for example 18 px at density 3.
        pathWidth = (int)(density * 6);
        
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	bStopService = false;
    	
    	setContentView(R.layout.activity_running_gmap);

		// init looks up views and the map fragment, so it must follow setContentView.
		init();
		
	     //声明LocationClient类  
        mLocationClient = new LocationClient(this.getApplicationContext());  
        //注册监听函数  
        mMyLocationListener = new MyLocationListener();
        
        // Fixes go to MyLocationListener. The client is not started here; it is started only when
        // an ACTION_NOTIFY_LOCATIONCLIENT_STATE broadcast asks for it.
        mLocationClient.registerLocationListener( mMyLocationListener );
        
        InitLocationBaidu();
        
        ((LinearLayout)findViewById(R.id.llShare)).setOnClickListener(new  View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				// Sharing works from a bitmap snapshot of the map, delivered asynchronously to
				// mapSnapshotCallback.
				mGoogleMap.snapshot(mapSnapshotCallback);
			}
        });
    }
    
    /******
     * 
     * Configures the Baidu location client options.
     *
     */
    private void InitLocationBaidu(){  
        LocationClientOption option = new LocationClientOption();  
        option.setOpenGps(true);  
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        // Fixes are requested in gcj02 coordinates. Every later step stores, measures and draws
        // them as received.
        option.setCoorType("gcj02");
        // Requests a new fix every 2000 ms while the client is started.
        option.setScanSpan(2000);
        option.setIsNeedAddress(false);
        option.setIgnoreKillProcess(true);
        mLocationClient.setLocOption(option);
    }
    
    @Override
    protected void onDestroy() {
		// Stops the timer loop first so no tick touches views during teardown. It then stops
		// polling and the client, and unregisters the receiver that init registered.
		calcDataHandler.removeCallbacks(calcDataThread);
		if(calcDataThread!=null){
			calcDataThread.interrupt();
			calcDataThread = null;
		}
    	
    	startLocation(false);
    	mLocationClient.stop();
    	
    	unregisterReceiver(receiver);
    	
    	super.onDestroy();
    }

	/**
	 * Starts or stops PollingUtils' repeating location-update action on BluetoothLeService. It
	 * then sends the service a "startLocation" command carrying the same flag.
	 */
	public void startLocation(boolean bStart){
		if (bStart) {
			//Start PollingUtils service
			System.out.println("Start polling service...");
	        // init passes interval 1 here, while onPause passes 2 when the screen leaves the
	        // foreground during a session.
	        PollingUtils.startPollingService(this, 1, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}else{
			//Stop PollingUtils service
			System.out.println("Stop polling service...");
	        PollingUtils.stopPollingService(this, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		}
		
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startLocation");
		bundle.putBoolean("start", bStart);
		serviceIntent.putExtras(bundle);
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		startService(serviceIntent);
	}
	
    @Override
    public void onResume() {
        super.onResume();

        // While a session runs, this stops the slower background polling that onPause started.
        if(bRunning){
			//Stop PollingUtils service
			System.out.println("Stop polling service...");
	        PollingUtils.stopPollingService(this, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        if(bRunning){
			//Start PollingUtils service
			System.out.println("Start polling service...");
	        // Only during a session does leaving the foreground switch polling to interval 2.
	        // onResume stops it again.
	        PollingUtils.startPollingService(this, 2, BluetoothLeService.class, "CCB.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a session, Back shows the confirmation from checkState and skips super, so the
		// activity is not finished. Ending then goes through endRunning from the dialog's OK.
		if (keyCode == KeyEvent.KEYCODE_BACK && checkState()) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
	/**
	 * Returns bRunning. Only when a session is running does it show a dialog whose OK ends and
	 * saves the session; cancel keeps it running.
	 */
	private boolean checkState() {
		int messageId = R.string.exit_running_prompt;
		
		switch (athletics_type) {
		case 6:
			break;
		case 7:
			messageId = R.string.exit_bicycle_prompt;
			break;
		default:
			break;
		}

		if (bRunning) {

			new AlertDialog.Builder(RunningGMapActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(messageId)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									endRunning();
								}
							})
					.setNegativeButton(R.string.action_cancel,
									null).show();
		}

		return bRunning;
	}
	
    /**
     * Tests only the GPS provider; having network location enabled does not satisfy it.
     */
    private boolean testGpsSettings() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
			return true;
		
		return false;
	}
    
    private void init(){
		// Integer.valueOf throws on a non-numeric setting. The weight read below instead catches
		// that case and falls back to 70.
		distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		try{
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "70"));
		}catch (Exception e) {
			weight = Float.valueOf("70");
		}
    	
    	pts = new ArrayList<LatLng>();
    	
    	times = (TextView) findViewById(R.id.start_walk_times);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
		
		tvGpsSignal = (TextView) findViewById(R.id.tvGpsSignal);
		// The signal text stays "unknown" until the first fix reports an accuracy radius.
		tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_unknown)));
		
		tvPace = (TextView) findViewById(R.id.tvPace);
		tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
		tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);
		
		switch (distanceUnit) {
		case 0:
			tvPaceUnit.setText(R.string.running_pace_km);
			tvDistanceUnit.setText(R.string.distance_unit_km);
			break;
		case 1:
			tvPaceUnit.setText(R.string.running_pace_mi);
			tvDistanceUnit.setText(R.string.distance_unit_mile);
			break;
		default:	
			break;
		}
		
		((LinearLayout)findViewById(R.id.llBack)).setOnClickListener( new  View.OnClickListener() {
			@Override  
			public void onClick(View v) {  
				finish();
			}  
		}) ;
		
		// Fires two seconds into a press on the start button during a session. It pauses by
		// stopping the timer loop and swapping the start button for the end and continue panel.
		mLongPressRunnable = new Runnable() {
        	@Override
            public void run() {
        		isLongPress = true;
        		// Clearing lastPt makes the first fix after resuming start a fresh segment.
        		// Movement during the pause is therefore not added as one straight-line distance.
        		lastPt = null;

	        	llStartRunning.setVisibility(View.GONE);
    			llEndRunningPanel.setVisibility(View.VISIBLE);
    			
    			if(calcDataThread!=null){
    				calcDataThread.interrupt();
    				calcDataThread = null;
    			}
    			
    			// Removing everything from calcDataHandler drops both the queued tick message and
    			// the re-posted runnable, so no late tick advances the paused time.
    			calcDataHandler.removeCallbacksAndMessages(null);
    			ivPauseRunningAnim.clearAnimation();
        		ivPauseRunningAnim.setVisibility(View.INVISIBLE);
            }
        };
        
		ivPauseRunningAnim = (ImageView) findViewById(R.id.ivPauseRunningAnim);
        
        tvStartRunning = (TextView) findViewById(R.id.tvStartRunning);
		llStartRunning = (LinearLayout)findViewById(R.id.llStartRunning);
		// A click can only start a session. While running, the button reacts only to the
		// long-press logic in the touch listener.
		llStartRunning.setOnClickListener( new  View.OnClickListener() {
			@Override  
			public void onClick(View v) {  
				if(bRunning == false){
					doRunning(true);
				}
			}  
		});
		
		llStartRunning.setOnTouchListener( new  View.OnTouchListener() {
			@Override  
			public boolean onTouch(View v, MotionEvent event) {  
				final int action = event.getAction();
				 switch (action) {
				 case MotionEvent.ACTION_DOWN :
					// The pause is scheduled only while running and only on the first down of a
					// press. The spinning icon visualises the two-second hold.
					if(hitTestLongPress == false&&bRunning){
						longPressHandle.postDelayed(mLongPressRunnable, 2000);
						ivPauseRunningAnim.setVisibility(View.VISIBLE);
						RotateAnimation rotate  =new RotateAnimation(0, 360,android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f ,android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
						LinearInterpolator lin = new LinearInterpolator();       
						rotate.setInterpolator(lin);
						rotate.setRepeatCount(1);
						rotate.setFillAfter(true);
						rotate.setDuration(2000);//设置动画持续时间
						ivPauseRunningAnim.startAnimation(rotate);
					}
					hitTestLongPress = true;
					break;
				 case MotionEvent.ACTION_UP :
					 hitTestLongPress = false;
					 ivPauseRunningAnim.clearAnimation();
					 longPressHandle.removeCallbacks(mLongPressRunnable);
					 ivPauseRunningAnim.setVisibility(View.INVISIBLE);
					// After a completed long press the up event is consumed, so no click is
					// delivered. Otherwise returning false lets the click listener run.
					if(isLongPress)
						return true;
					isLongPress = false;
					break;
				 }
				 
				return false;
			}  
		});
		
		llEndRunningPanel = (LinearLayout)findViewById(R.id.llEndRunningPanel);
		
		llEndRunning = (LinearLayout)findViewById(R.id.llEndRunning);
		llEndRunning.setOnClickListener( new  View.OnClickListener() {
			@Override  
			public void onClick(View v) {  
				endRunning();
			}  
		});
		
		llContinueRunning = (LinearLayout)findViewById(R.id.llContinueRunning);
		llContinueRunning.setOnClickListener( new  View.OnClickListener() {
			@Override  
			public void onClick(View v) {  
	        	llStartRunning.setVisibility(View.VISIBLE);
    			llEndRunningPanel.setVisibility(View.GONE);

    	        // Restarts the loop only if the pause cleared calcDataThread, so tapping continue
    	        // twice does not create two one-second loops.
    	        if(calcDataThread==null){  
    	        	calcDataThread = new Thread(timerTick);
    	        	calcDataHandler.post(calcDataThread);  
    	        }
			}  
		});
		
    	gmapView = (MapFragment) getFragmentManager().findFragmentById(R.id.gmapView);
    	// The map is taken synchronously and configured immediately. The fragment must exist in
    	// activity_running_gmap.
    	mGoogleMap = gmapView.getMap();
    	mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
    	mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
    	// Getting notified when the map is ready
    	gmapView.getMapAsync(this);
    	
		 // Creating a LatLng object for the current location
        LatLng latLng;
        // Centres the camera on the coordinates the caller passed, at zoom 16, before any fix
        // arrives.
        latLng = new LatLng(latitude, longitude);
        // Showing the current location in Google Map
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16F));
        
        //gps settings
		if (!testGpsSettings()) {
			// Offered only when the GPS provider is off. OK opens the location settings screen,
			// falling back to general settings if that activity is missing; any further failure is
			// ignored.
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_access_gps_title)
					.setMessage(R.string.app_access_gps_message)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent myIntent = new Intent();
									myIntent
											.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
									myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										RunningGMapActivity.this
												.startActivity(myIntent);
									} catch (ActivityNotFoundException ex) {
										// The Android SDK doc says that the
										// location settings activity
										// may not be found. In that case
										// show the general settings.

										// General settings activity
										myIntent.setAction("android.settings.SETTINGS");
										try {
											RunningGMapActivity.this
													.startActivity(myIntent);
										} catch (Exception e) {
										}
									}
								}
							})
					.setNegativeButton(R.string.action_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}
        /****
         * 
         * 描   述：启动定位
         *
         */
		startLocation(true);
		
		// One receiver covers mode-switch results, step data, location data and location-client
		// state. The same instance is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		filter.addAction("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
		filter.addAction("CCB.ACTION_NOTIFY_SPORT_DATA");
		filter.addAction("CCB.ACTION_NOTIFY_LOCATION_DATA");
		filter.addAction("ACTION_NOTIFY_LOCATIONCLIENT_STATE");
		// From API 33 a runtime receiver must declare its export state. RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app, matching the package-targeted location broadcast.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Closes the session. It restores the start button, writes the totals gathered by the timer
	 * and location paths into the row doRunning created, with running_closed 1, and then finishes.
	 */
	protected void endRunning() {
		bRunning = false;
		llStartRunning.setVisibility(View.VISIBLE);
		llEndRunningPanel.setVisibility(View.GONE);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间 
		String startTime = formatter.format(curDate);

		llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small);
		tvStartRunning.setText(R.string.running_start);
		SysUtils.writeTxtToFile("\n============================ end gps running   ============================\n", "/ccband/logs/", "gps_running.log");
		
		String log = String.format("start running at time: [%1$s]", startTime);
		Log.i("doRunning", log);
		SysUtils.writeTxtToFile(log, "/ccband/logs/", "gps_running.log");
		
		running_closed = 1;
    	IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace ,running_closed, macid, uid);
		
		finish();
	}

	/**
	 * Only the start case has any effect; calling with false leaves every field and view
	 * unchanged.
	 */
	protected void doRunning(boolean bStartDoing) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间 
		String startTime = formatter.format(curDate);

		if(bStartDoing){
			running_totaltime = 0;
			running_totaldistance = 0;
			
			pts.clear();
			
			llStartRunning.setVisibility(View.VISIBLE);
			llEndRunningPanel.setVisibility(View.GONE);
			
			llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small_grey);
			tvStartRunning.setText(R.string.running_pause);
			SysUtils.writeTxtToFile("\n============================ start gps running ============================\n", "/ccband/logs/", "gps_running.log");
			
			String log = String.format("start running at time: [%1$s]", startTime);
			Log.i("doRunning", log);
			SysUtils.writeTxtToFile(log, "/ccband/logs/", "gps_running.log");
			
			running_totaltime = 0;
			running_totaldistance = 0;
			running_totalstep = 0;
			running_totalcalories = 0;
			running_pace = 0;
			running_closed = 0;
			// uid and macid are written into every summary and detail row. macid stays empty when
			// the stored band has no address.
			uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			macid = "";
			BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if(bleDeviceInfo.getBleDeviceAddress()!=null)
				macid = bleDeviceInfo.getBleDeviceAddress();
			running_id = String.valueOf(curDate.getTime());
			// Inserts the open row with zero totals and running_closed 0. endRunning later updates
			// that same row by running_id.
			IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, startTime, athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);

			// Starts the loop by posting calcDataThread, whose run delegates to timerTick. The
			// null check prevents a second loop.
			if(calcDataThread == null){  
				calcDataThread = new Thread(timerTick);
				calcDataHandler.post(calcDataThread);  
			}

			// bRunning is set last, so fixes handled before this point are still treated as
			// previews and cleared.
			bRunning = bStartDoing;
		}
	}

	/**
	 * Builds a 20-byte frame for the band and sends it. Bytes 0 and 1 are fixed, byte 2 is chosen
	 * by sports_mode, byte 6 carries the start flag, bytes 3 to 5 and 7 to 18 are zero, and byte
	 * 19 is a checksum.
	 */
	protected void startExcercise(int sports_mode, boolean bStart) {
		byte[] byteWrite = new byte[20];
		byteWrite[0] = (byte)0x94;
		byteWrite[1] = 0x11;
		// A mode outside 0 to 5 leaves byte 2 at zero but still sends the frame.
		switch (sports_mode) {
		case 0:
			byteWrite[2] = 0x10;
			byteWrite[3] = 0x0;
			byteWrite[4] = 0x0;
			byteWrite[5] = 0x0;
			break;
		case 2:
			byteWrite[2] = 0x2;
			byteWrite[3] = 0x00;
			byteWrite[4] = 0x0;
			byteWrite[5] = 0x0;
			break;
		case 1:
			byteWrite[2] = 0x4;
			byteWrite[3] = 0x00;
			byteWrite[4] = 0x0;
			byteWrite[5] = 0x0;
			break;
		case 3:
			byteWrite[2] = 0x1;
			byteWrite[3] = 0x00;
			byteWrite[4] = 0x0;
			byteWrite[5] = 0x0;
			break;
		case 4:
			byteWrite[2] = 0x8;
			byteWrite[3] = 0x00;
			byteWrite[4] = 0x0;
			byteWrite[5] = 0x0;
			break;
		case 5:
			byteWrite[2] = (byte)0x80;
			byteWrite[3] = 0x0;
			byteWrite[4] = 0x0;
			byteWrite[5] = 0x0;
			break;
		default:
			break;
		}
		if(bStart)
		byteWrite[6] = 0x1;
		else
		byteWrite[6] = 0x0;
		byteWrite[7] = 0x0;
		byteWrite[8] = 0x0;
		byteWrite[9] = 0x0;
		byteWrite[10] = 0x0;
		byteWrite[11] = 0x0;
		byteWrite[12] = 0x0;
		byteWrite[13] = 0x0;
		byteWrite[14] = 0x0;
		byteWrite[15] = 0x0;
		byteWrite[16] = 0x0;
		byteWrite[17] = 0x0;
		byteWrite[18] = 0x0;

		// XOR checksum over bytes 2..18
		int sum = 0;
		// XORs bytes 2 to 18. For example, if the only non-zero bytes in that range are 0x04 and
		// 0x01, byte 19 becomes 0x05.
		for (int i = 2; i < 19; i++) {
			sum = (sum ^ byteWrite[i]);
		}
		byteWrite[19] = (byte) sum;
		
		// A new loading dialog is shown for each request. It stays until the receiver sees the
		// success or error broadcast.
		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);

		operatingDialog.show();

		// Send to Band.
		sendBleReq(byteWrite);
	}
    
    /**
     * Handles broadcasts on the main thread. Step data is forwarded to calcDataHandler and
     * location data to onReceiveLocationChange.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
				if( operatingDialog != null ){
					operatingDialog.hide();
					operatingDialog.dismiss();
					
					if(bStart){
						if(calcDataThread!=null){
							calcDataThread.interrupt();
							calcDataThread = null;
						}
						calcDataHandler.removeCallbacksAndMessages(null);
						tvSportPlay.setBackgroundResource(R.drawable.sport_start);
						tvSportPlay.setText(R.string.sport_start);
						
						animationDrawable.stop();
					}else{
						if(calcDataThread==null){  
							calcDataThread = new Thread(timerTick);
							calcDataThread.start();  
						}
						tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
						tvSportPlay.setText(R.string.sport_stop);
						
						animationDrawable.start();
					}
					bStart = !bStart;
				}
			}else if (action.equals("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if( operatingDialog != null ){
					operatingDialog.hide();
					operatingDialog.dismiss();
					
					new AlertDialog.Builder(RunningGMapActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.action_switch_sport_mode_error))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
									startExcercise(sport_mode, true);
								}
							})
					.show();
				}
			}else if (action.equals("CCB.ACTION_NOTIFY_SPORT_DATA")) {
				int sportCount = intent.getIntExtra("sportCount", 0);

				// The count travels as a what-2 message, so the step display is updated inside
				// handleMessage alongside timer ticks.
				Message msg = Message.obtain();
				msg.obj = sportCount;
				msg.what = 2;
				calcDataHandler.sendMessage(msg);
			}else if (action.equals("CCB.ACTION_NOTIFY_LOCATION_DATA")) {
				// Each extra defaults to zero. A broadcast without coordinates therefore arrives
				// as 0,0, which onReceiveLocationChange ignores.
				final double latitude = intent.getDoubleExtra("latitude", 0);
				final double longitude = intent.getDoubleExtra("longitude", 0);
				final float direction = intent.getFloatExtra("direction", 0);
				final double altitude = intent.getDoubleExtra("altitude", 0);
				final int locType = intent.getIntExtra("locType", 0);
				final int satelliteNumber = intent.getIntExtra("satelliteNumber", 0);
				final float radius = intent.getFloatExtra("radius", 0);
				final float speed = intent.getFloatExtra("speed", 0);

				onReceiveLocationChange(latitude, longitude, direction, altitude, locType, satelliteNumber, radius, speed);
			}else if (action.equals("ACTION_NOTIFY_LOCATIONCLIENT_STATE")) {
		        Bundle mBundle = intent.getExtras();
		        
		        String type = mBundle.getString("type");
		        boolean start = mBundle.getBoolean("start");
		        
		        // "startLocation" starts or stops the client unconditionally.
		        // "requestLocationUpdate" starts it only when stopped and stops it only when
		        // started.
		        if("startLocation".equals(type)){
		        	if(start)
		        		mLocationClient.start();//启动SDK定位
		        	else
		        		mLocationClient.stop();
		        }else if("requestLocationUpdate".equals(type)){
		        	if(start){
		        		if (mLocationClient != null
		        				&& mLocationClient.isStarted() == false){
		        			mLocationClient.start();//启动SDK定位
		        		}
		        	}else{
		        		if (mLocationClient != null
		        				&& mLocationClient.isStarted() == true){
		        			mLocationClient.stop();
		        		}
		        	}
		        }
			}
		}
    };
	
	/**
	 * Last accepted route point. Null means the next fix starts a new segment and adds no
	 * distance.
	 */
	public LatLng lastPt = null;
	/**
	 * Time in milliseconds at which lastPt was accepted; it is used to reject implausibly fast
	 * jumps.
	 */
	private long lastTimestamp = 0;
	private Runnable mLongPressRunnable;

	GoogleMap.SnapshotReadyCallback mapSnapshotCallback = new GoogleMap.SnapshotReadyCallback() {
                   
		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The status-bar height comes from the top of the visible display frame and is passed
			// along with the bitmap for sharing.
			int statusBarHeight = frame.top;
			ScreenShot.shareWithBitmap(RunningGMapActivity.this, bitmap, "", statusBarHeight);
		}
	};

    @Override
    public void onMapReady(GoogleMap map) {
    }

    /**
     * Baidu callback. It saves the latest coordinates as running data, logs them when SAVE_LOG is
     * 1, and rebroadcasts the full fix so the receiver handles it on the same path as any other
     * location broadcast.
     */
    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
        	double latitude = location.getLatitude() ;
        	double longitude = location.getLongitude() ;
        	
        	if(CommonAttributes.SAVE_LOG == 1){
				Log.i("test", "latitude =" + latitude + "longitude=" + longitude);
				SysUtils.writeTxtToFile("latitude =" + latitude + "longitude=" + longitude, "/ccband/logs/", "gps.log");
        	}
        	
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(latitude));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(longitude));
			
			Intent intent = new Intent("CCB.ACTION_NOTIFY_LOCATION_DATA");
			intent.putExtra("latitude", location.getLatitude());
			intent.putExtra("longitude", location.getLongitude());
			intent.putExtra("direction", location.getDirection());
			intent.putExtra("altitude", location.getAltitude());
			intent.putExtra("locType", location.getLocType());
			intent.putExtra("satelliteNumber", location.getSatelliteNumber());
			intent.putExtra("radius", location.getRadius());
			intent.putExtra("speed", location.getSpeed());
			// Restricting the broadcast to this package means only this app's receivers get the
			// fix.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
        }
    }

    private final Runnable mEnterEndAction = new Runnable() {
        
        @Override
        public void run() {     
        }
    };
    
    /**
     * After a 500 ms delay on mHandler, the current animation parameters become the previous ones
     * and the chart is redrawn with them.
     */
    private final Runnable mExitEndAction = new Runnable() {
        
        @Override
        public void run() {
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    // Update params
                    mOldOverlapFactor   = mCurrOverlapFactor;
                    mOldOverlapOrder    = mCurrOverlapOrder;
                    mOldEasing          = mCurrEasing;
                    mOldStartX          = mCurrStartX;
                    mOldStartY          = mCurrStartY;
                    mOldAlpha           = mCurrAlpha;
                    
                    //Update graph
                    updateLineChart();
                }
            }, 500);
        }
    };
    
    private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
    private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();
    
    
     
    /**
     * Wires the tooltip listeners and prepares a dashed 0.75 dp grid paint.
     */
    private void initLineChart() {
        // Tooltips
        mLineChart.setOnEntryClickListener(lineEntryListener);
        mLineChart.setOnClickListener(lineClickListener);
        
        // Grid Color
        mLineGridPaint = new Paint();
        mLineGridPaint.setColor(getResources().getColor(R.color.line_grid));
        mLineGridPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
        mLineGridPaint.setStyle(Paint.Style.STROKE);
        mLineGridPaint.setAntiAlias(true);
        mLineGridPaint.setStrokeWidth(Tools.fromDpToPx(.75f));
    }
    
    /**
     * Every slot is reset to LINE_MIN, so max stays 2 and step = 2 / 5 = 0 is raised to 1. The
     * result is a 0 to 2 axis in steps of 1.
     */
    private void updateLineChart() {  
    	for (int i = 0; i < MAX_ITEM; i++) {
    		lineValues[0][i] = LINE_MIN;
		}

    	for (int i = 0; i < MAX_ITEM; i++) {
    		lineLabels[i] = "";
    	}

    	mLineChart.reset();
        
        LineSet dataset = new LineSet();
        dataset.addPoints(lineLabels, lineValues[0]);
        dataset.setDots(true)
        	.setDotsColor(getResources().getColor(R.color.line_dot))
        	.setLastDotsColor(getResources().getColor(R.color.line_last_dot))
        	.setDotsRadius(Tools.fromDpToPx(5))
        	.setDotsStrokeThickness(Tools.fromDpToPx(2))
            .setDotsStrokeColor(getResources().getColor(R.color.line))
            .setLineColor(getResources().getColor(R.color.line))
            .setLineThickness(Tools.fromDpToPx(3))
            .setSmooth(true);
        
        mLineChart.addData(dataset);

		int max = 2;
		for (int i = 0; i < MAX_ITEM; i++) {
			if (max < lineValues[0][i]) {
				// A value above max raises max to 1.5 times that value. For example, 8 gives a max
				// of 12 and a step of 2.
				max = (int) (lineValues[0][i] * 1.5);
			}
		}
		
		int step = max / 5;
		if (step < 1)
			step = 1;

		mLineChart.setBorderSpacing(Tools.fromDpToPx(4))
        	.setXAxis(false)
        	.setXLabels(AxisController.LabelPosition.OUTSIDE)
        	.setYAxis(false)
        	.setYLabels(AxisController.LabelPosition.OUTSIDE)
        	.setAxisBorderValues(LINE_MIN, max, step)
        	.show(getAnimation(true).setEndAction(mEnterEndAction));
    }
    
    /**
     * Tapping a point opens a tooltip when none is shown. Otherwise the open one is dismissed and,
     * for a real entry, reopened at the tapped point.
     */
    private final OnEntryClickListener lineEntryListener = new OnEntryClickListener() {

        @Override
        public void onClick(int setIndex, int entryIndex, Rect rect) {

            if (mLineTooltip== null) {
                showLineTooltip(setIndex, entryIndex, rect);
            } else {
                dismissLineTooltip(setIndex, entryIndex, rect);
            }
        }
    };
    
    private final View.OnClickListener lineClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // -1 marks a plain chart click, so the tooltip closes without reopening.
            if (mLineTooltip != null) dismissLineTooltip(-1, -1, null);
        }
    };
    
    @SuppressLint("NewApi")
    private void showLineTooltip(int setIndex, int entryIndex, Rect rect) {
        
        mLineTooltip = (TextView) getLayoutInflater().inflate(R.layout.circular_tooltip, null);
        mLineTooltip.setText(Integer.toString((int)lineValues[setIndex][entryIndex]));
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int)Tools.fromDpToPx(35), 
                (int)Tools.fromDpToPx(35));
        // Centres the 35 dp square on the tapped entry's bounds.
        layoutParams.leftMargin = rect.centerX() - layoutParams.width / 2;
        layoutParams.topMargin = rect.centerY() - layoutParams.height / 2;
        
        mLineTooltip.setLayoutParams(layoutParams);

        // For Android >= 3.1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            // Pivoting at the centre makes the scale-up and spin grow from the point's middle.
            mLineTooltip.setPivotX(layoutParams.width / 2);
            mLineTooltip.setPivotY(layoutParams.height / 2);
            mLineTooltip.setAlpha(0);
            mLineTooltip.setScaleX(0);
            mLineTooltip.setScaleY(0);
            mLineTooltip.animate().setDuration(150).alpha(1).scaleX(1).scaleY(1).rotation(360)
                    .setInterpolator(enterInterpolator);
        }
       
        mLineChart.showTooltip(mLineTooltip);
    }
    
    @SuppressLint("NewApi")
    private void dismissLineTooltip(final int setIndex, final int entryIndex, final Rect rect) {
       
        // From API 16 the removal and any reopen wait for the shrink animation's end action.
        // Earlier releases do both at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mLineTooltip.animate().setDuration(100).scaleX(0).scaleY(0).alpha(0)
                    .setInterpolator(exitInterpolator).withEndAction(new Runnable() {

                @Override
                public void run() {

                    mLineChart.removeView(mLineTooltip);
                    mLineTooltip= null;

                    if (entryIndex != -1) 
                        showLineTooltip(setIndex, entryIndex, rect);
                }
            });
        } else {
            mLineChart.dismissTooltip(mLineTooltip);
            mLineTooltip= null;
            
            if (entryIndex != -1) 
                showLineTooltip(setIndex, entryIndex, rect);
        }
    }
    
    /**
     * Handles one fix. It updates the signal label, then either accepts the point into the route,
     * uses it only to recentre the map, or drops it. Accepted points add distance, are stored
     * under running_id, extend pts and move the camera and marker.
     */
    private void onReceiveLocationChange(final double latitude, final double longitude, final float direction, final double altitude, final int locType, final int satelliteNumber, final float radius, final float speed) {

    	this.latitude = latitude;
    	this.longitude = longitude;
		
    	// The accuracy radius sets the signal label: under 10 is strong, under 25 medium,
    	// otherwise weak. 25 is also the accuracy a first point needs before it is recorded.
    	if (radius < 10) {
    		tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_strong)));
		}else if (radius < 25) {
    		tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_medium)));
		}else{
    		tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt), getResources().getString(R.string.running_gps_signal_weak)));
		}
    	
    	Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
		// During a session whose timer is stopped, as after a long-press pause, fixes are ignored
		// entirely.
		if(bRunning && calcDataThread == null) return;
		// A fix at exactly 0,0 counts as missing.
		if((this.latitude != 0)||(this.longitude != 0)){
				LatLng ptEnd;
				ptEnd = new LatLng(latitude, longitude);
				
				String log = String.format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ptEnd.longitude, ptEnd.latitude, locType, radius, satelliteNumber, speed);
				Log.i(TAG, log);
				SysUtils.writeTxtToFile(log, "/ccband/logs/", "gps_running.log");

	            long curTimestamp = Calendar.getInstance().getTimeInMillis();
			    com.baidu.mapapi.model.LatLng ptEndBd = new com.baidu.mapapi.model.LatLng(this.latitude, this.longitude);
				if(lastPt!=null){
			    	com.baidu.mapapi.model.LatLng ptStartBd = new com.baidu.mapapi.model.LatLng(lastPt.latitude, lastPt.longitude);
					
				    double dist =  DistanceUtil.getDistance(ptEndBd, ptStartBd);//雙點距離直線距離
				    // The interval is in whole seconds, so a gap under one second gives 0. Because
				    // dist is a double, dist / 0 is infinite, and the fix is dropped as a jump.
				    long interval = ((curTimestamp - lastTimestamp) / 1000);
				    // Skip jitter under 5 m and implausible jumps over 300 m/s
				    if (dist < 5) {
						return;
				    }
				    // For example, 40 m over 2 s is 20 m/s and is accepted, while 900 m over 2 s
				    // is 450 m/s and is dropped. Rejected fixes leave lastPt alone, so the next
				    // fix is measured from the last accepted one.
				    if (dist / interval > 300) {
						return;
				    }
				    // Adds whole metres, truncating each segment; for example, 40.7 m adds 40.
				    running_totaldistance += (int)(dist);
		    		switch (distanceUnit) {
		    		case 0:
				    	// Kilometres with two decimals, so 1234 m is shown as 1.23.
				    	tvDistance.setText(distanceFmt.format((double)running_totaldistance / 1000));
		    			break;
		    		case 1:
				    	tvDistance.setText(distanceFmt.format((double)(running_totaldistance * CommonAttributes.KM2MILE) / 1000));
		    			break;
		    		}
				} else if (radius >= 25) {
				    // A first point with a radius of 25 or more only recentres the map and shows a
				    // marker. It is not stored and does not become lastPt.
				    mGoogleMap.clear();
					 // Showing the current location in Google Map
					CameraUpdate center=
					        CameraUpdateFactory.newLatLngZoom(ptEnd, 16f);

					mGoogleMap.moveCamera(center);
					
					final BitmapDescriptor descriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.running_geo);
					MarkerOptions markerOptions = new MarkerOptions().position(ptEnd)
							.icon(descriptor);
					mGoogleMap.addMarker(markerOptions);

					return;
				}
				
				// Stores the point with the raw fix values under the current running_id.
				IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper, running_id, ptEnd.latitude, ptEnd.longitude, direction, altitude, locType, radius, satelliteNumber, speed, macid, uid);

		        pts.add(ptEnd);	
			    
			    mGoogleMap.clear();
			    
			    // The map was just cleared, so the whole route is redrawn on each accepted fix. A
			    // line needs at least two points and is no longer drawn past 20000.
			    if(pts.size()>=2&&pts.size()<=20000){
					PolylineOptions polylineOptions = new PolylineOptions().addAll(pts).color(getResources().getColor(R.color.map_route_color)).width(pathWidth);
					mGoogleMap.addPolyline(polylineOptions);
			    }

			    lastPt = ptEnd;
			    lastTimestamp = curTimestamp;
			    
				Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
				 // Showing the current location in Google Map
				CameraUpdate center=
				        CameraUpdateFactory.newLatLngZoom(ptEnd, 16f);

				mGoogleMap.moveCamera(center);
				
				final BitmapDescriptor descriptor = BitmapDescriptorFactory
						.fromResource(R.drawable.running_geo);
				MarkerOptions markerOptions = new MarkerOptions().position(ptEnd)
						.icon(descriptor);
				mGoogleMap.addMarker(markerOptions);

				// Outside a session the fix only serves as a position preview. The route and
				// lastPt are dropped, so each later fix is again treated as a first point.
				if(!bRunning){
					pts.clear();
					lastPt = null;
				}
    	}
    }
}
