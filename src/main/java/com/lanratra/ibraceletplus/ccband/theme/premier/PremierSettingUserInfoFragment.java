/*
 * Lets the user view and edit a profile (avatar, nickname, gender, birthday, height, weight,
 * stride and unit system) and handles logout and password change. Every edit is written at once
 * into running data through IBraceletplusSQLiteHelper, always in centimetres and kilograms, and
 * setUserInfoChanged marks the profile dirty. The imperial dialogs convert to feet, inches or
 * pounds only for display and convert back before storing. The profile upload, avatar upload and
 * password change each run on a new Thread that builds a JSON envelope, POSTs it and hands the
 * response text to a main-thread Handler in a Message bundle keyed "result". Logout ends on an app
 * logout broadcast or a 3-second timer, whichever comes first.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.CommonAttributes;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.LoadingDialog;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;
import com.wangjie.wheelview.WheelView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order: onCreateView runs initDb, then init (listeners, labels, receiver registration),
 * then initnew (stride, height and weight pickers). onDestroy undoes the registration and uploads
 * any unsent edits. Stored values never change unit; only the labels do.
 */
public class PremierSettingUserInfoFragment extends Fragment {
	//设置用户信息
	
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
    /**
     * Request codes let onActivityResult tell the three startActivityForResult calls apart:
     * gallery pick is 0, camera capture is 1 and crop is 2.
     */
    private static final int REQUEST_CODE_CAPTURE_CAMERA = 1;
    private static final int REQUEST_CODE_CAPTURE_CROP = 2;
	/**
	 * Where the crop activity is asked to write its output. startPhotoZoom sets it, and
	 * onActivityResult reads it back when the crop result carries no bitmap, so it must be set
	 * before any crop starts.
	 */
	Uri destUri; 
	private CircleImageView civUserIcon;
	private TextView tvUserName;
	private TextView tvLogin;
	private EditText etNickName;
	private LinearLayout llLogin;
	private LinearLayout llDownloadPersonalInfo;
	private LinearLayout llBindedDevices;
	private LinearLayout llChangePwd;
	
	private ImageView ivMale;
	private ImageView ivFemale;
	private LinearLayout llBirthday;
	private TextView tvBirthday;
	
	private LinearLayout llHeight;
	private TextView tvHeight;
    private TextView etHeight;
	private LinearLayout llUnit;
	private TextView tvUnit;
	private LinearLayout llStepStride;
	private TextView tvStepStride;
	private LinearLayout llWeight;
	private TextView tvWeight;
	
	/**
	 * Set in onCreateView. Almost every listener and handler calls through it, so they assume the
	 * fragment is still attached to a PremierMainActivity.
	 */
	private PremierMainActivity mainActivity;
	private static final String TAG = "PremierSettingUserInfo"; 
	
	/**
	 * Progress dialog for logout. Only the logout click creates it; forceLogoutRunnable and the
	 * logout receiver both hide and dismiss it.
	 */
	protected LoadingDialog operatingDialog;
	private String username;
	/**
	 * The change-password dialog sets these on the main thread before changePwdThread starts, and
	 * changePwdRunnable then reads them on that thread; Thread.start orders the writes before the
	 * reads.
	 */
	private String oldPwd;
	private String newPwd;
	private String newPwd2;
    
	/**
	 * Kept from onCreateView so later listeners can rebuild the height, weight and stride labels
	 * after a unit change.
	 */
	private View fragView;
	/**
	 * The birthday picker is inflated with this inflater and mContainer so it gets layout
	 * parameters from the real container.
	 */
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	
	protected boolean bInit = false;

	// db
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Path of the saved avatar JPEG. setPicToView sets it just before starting the upload thread
     * that reads it.
     */
    private String curAvatarFilename;
    /**
     * Dirty flag for the profile. onDestroy and the logout click upload the profile only when it
     * is true. Change it through setUserInfoChanged so the persisted copy stays in step.
     */
    protected boolean infoChanged = false;
    protected Thread updateUserInfoThread;
    private Thread changePwdThread;
    protected Thread updateUserAvatarThread;
	
	/**
	 * Returns null without wiring anything when there is no host activity. initDb must run before
	 * init, because init reads running data through the static helper. The inflater and container
	 * are stored before any click can use them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_setting_userinfo_premier, container, false);
		
		mainActivity = (PremierMainActivity) getActivity();
        if(mainActivity==null)
        {
        	return null;
        }
		
        initDb();
		init(fragView);

		mInflater = inflater;
		mContainer = container;
		initnew(fragView);
        
		return fragView;
	}

	
	
	/**
	 * Attaches the picker dialogs for stride, height and weight. Each click reads DistanceUnit at
	 * that moment (0 metric, 1 US; any other value opens nothing), so a unit change takes effect
	 * without re-attaching listeners. Every OK handler marks the profile dirty, stores the value
	 * in centimetres or kilograms and updates the visible label.
	 */
	private void initnew(View fragView) {
		final LinearLayout llHeight = (LinearLayout) fragView.findViewById(R.id.llHeight);
		final LinearLayout llWeight = (LinearLayout) fragView.findViewById(R.id.llWeight);
		final LinearLayout llStepStride = (LinearLayout) fragView.findViewById(R.id.llStepStride);
		// Captured for the imperial height labels, which are built as "feet unit inch unit".
		final String height_unit_feet = getResources().getString(R.string.height_unit_feet);
	    final String height_unit_inch = getResources().getString(R.string.height_unit_inch);
		llStepStride.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// A stored unit that is not a number makes Integer.valueOf throw inside the click.
				int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
				if(distanceUnit==0)
				{
					String stride_unit_cm = getResources().getString(R.string.stride_unit_cm);
					float stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", "60"));
					// Metric stride grid: (150 - 20) / 1 + 1 = 131 entries, labelled 20 to 150
					// with no decimals.
					int strideCount = (int)((maxStrideMetric-baseStrideMetric)/goalStrideDeltaMetric)+1;
					String[] strideList = new String[strideCount];
					for(int i=0;i<strideCount;i++)
					{
						strideList[i] = new DecimalFormat(",##0").format(i*goalStrideDeltaMetric + baseStrideMetric);
					}
					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(strideList));
					// Index of the stored stride in the grid, truncated by the int cast. A stored
					// 60 gives (60 - 20) / 1 = 40, the entry labelled 60; a stored 60.7 also gives
					// 40.
					int currentSelection = (int)((stride-baseStrideMetric)/goalStrideDeltaMetric);
					wv.setSeletion(currentSelection);
					// The wheel listener does nothing; the chosen index is read only when OK is
					// pressed, so cancelling leaves the stored value untouched.
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){

						@Override
						public void onSelected(int selectedIndex, String item)
						{
						}});
					
					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.setting_user_info_stepstride_tip1)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Maps the index back to centimetres, e.g. index 40 gives 60. The
	                    	// label shows one decimal ("60.0") and the stored text uses two
	                    	// ("60.00").
	                    	float stride = wv.getSeletedIndex()*goalStrideDeltaMetric+baseStrideMetric;	
	    					String unit = getResources().getString(R.string.stride_unit_cm);
	    					
	    					DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
		    				String stridetemp = decimalFormat.format(stride);//format 返回的是字符串
	    					
	    					tvStepStride.setText(String.format("%1$s %2$s", stridetemp, unit));
	    					decimalFormat.applyPattern(",##0.00");
	    					setUserInfoChanged(true);
	    					// DecimalFormat follows the default locale, so its decimal separator
	    					// may be a comma; swapping commas for dots keeps the stored text
	    					// readable by Float.valueOf, which every reader of StepStride uses.
	    					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", decimalFormat.format(stride).replace(",", "."));
	    				    }  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show();
				}else if(distanceUnit==1)
				{
					String stride_unit_inch = getResources().getString(R.string.stride_unit_inch);
					float stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", "60"));
					// Imperial stride grid: (95 - 0) / 1 + 1 = 96 entries, labelled 0.0 to 95.0
					// inches. The +1.0f is added before the int cast, which for these whole
					// numbers gives the same count as the metric form.
					int strideCount = (int)((maxStrideImperial-baseStrideImperial)/goalStrideDeltaImperial+1.0f);
					String[] strideList = new String[strideCount];
					for(int i=0;i<strideCount;i++)
					{
						DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
	    				String stridetemp = decimalFormat.format(i*goalStrideDeltaImperial + baseStrideImperial);//format 返回的是字符串
	    				strideList[i] = stridetemp;
					}
					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(strideList));
					DecimalFormat decimalFormat=new DecimalFormat(",##0");
    				// Converts the stored centimetres to inches and then to a grid index.
    				// Formatting with ",##0" rounds to the nearest whole number (DecimalFormat's
    				// default half-even rounding) instead of truncating as the metric branch does,
    				// and parseInt turns the text back into an int.
    				String currentSelectiontemp = decimalFormat.format((stride*CommonAttributes.CM2INCH-baseStrideImperial)/goalStrideDeltaImperial);//format 返回的是字符串
    				int currentSelection = Integer.parseInt(currentSelectiontemp);
					wv.setSeletion(currentSelection);
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){

						@Override
						public void onSelected(int selectedIndex, String item)
						{
						}});

					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.setting_user_info_stepstride_tip1)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// The selected inches are shown with one decimal, then divided by
	                    	// CM2INCH so StepStride is stored in centimetres with two decimals.
	                    	float stride = wv.getSeletedIndex()*goalStrideDeltaImperial+baseStrideImperial;	
	    					String unit = getResources().getString(R.string.stride_unit_inch);
	    					
	    					DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
		    				String stridetemp = decimalFormat.format(stride);//format 返回的是字符串
	    					
	    					tvStepStride.setText(String.format("%1$s %2$s", stridetemp, unit));
	    					decimalFormat.applyPattern(",##0.00");
	    					stridetemp = decimalFormat.format(stride/CommonAttributes.CM2INCH);
	    					setUserInfoChanged(true);
	    					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", stridetemp.replace(",", "."));
	    				    }  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show(); 
	                
				}
			}});

		
		// Height picker: a single centimetre wheel in metric mode, separate feet and inch pickers
		// in US mode.
		llHeight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				 
				int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
				if(distanceUnit==0)
				{
					float height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", "172"));
					// Metric height grid: (250 - 50) / 1 + 1 = 201 entries from 50 to 250; a
					// stored 172 selects index 122.
					int heightCount = (int)((maxHeightMetric-baseHeightMetric)/goalHeightDeltaMetric)+1;
					String[] heightList = new String[heightCount];
					for(int i=0;i<heightCount;i++)
					{
						heightList[i] = new DecimalFormat(",##0").format(i*goalHeightDeltaMetric + baseHeightMetric);
					}
					
					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(heightList));
					int currentSelection = (int)((height-baseHeightMetric)/goalHeightDeltaMetric);
					wv.setSeletion(currentSelection);
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){

						@Override
						public void onSelected(int selectedIndex, String item)
						{
						}});
					
					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.setting_user_info_height_tip1)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
			                    	// Both height views get the same text because initHeight shows
			                    	// etHeight in metric mode and tvHeight in US mode, so
			                    	// whichever becomes visible after a unit switch is already
			                    	// current.
			                    	float height = wv.getSeletedIndex()*goalHeightDeltaMetric+baseHeightMetric;	
			    					String unit = getResources().getString(R.string.height_unit_cm);
			    					DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
				    				String heighttemp = decimalFormat.format(height);//format 返回的是字符串
			    					tvHeight.setText(String.format("%1$s %2$s", heighttemp, unit));
			    					etHeight.setText(String.format("%1$s %2$s", heighttemp, unit));
			    					decimalFormat.applyPattern(",##0.00");
			    					heighttemp = decimalFormat.format(height);
			    					setUserInfoChanged(true);
			    					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", heighttemp.replace(",", "."));
			    				}  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show();
				}else if(distanceUnit==1)
				{
					// A stored height that fails to parse is logged and treated as 0.
					String height_text = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172");
					float height = 0;
					try
					{
						height = Float.valueOf(height_text);
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					// Converts centimetres to total inches, then splits them. Feet is the
					// quotient, truncated when given to the picker, and the remainder is rounded
					// half up: 70.4 total inches gives 5 ft and 10.4, which rounds to 10 in.
					height *= CommonAttributes.CM2INCH;
					float feet = height/12.0f;
					float inch = (height%12.0f);
					BigDecimal bg= new BigDecimal(inch);
					int left = (int) bg.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_height_us_view, null);
					
					final NumberPicker feetPicker = (NumberPicker) view.findViewById(R.id.wheel_view_wv_feet);
					// Feet picker here spans 3 to 8; the inch picker spans 0 to 11.
					feetPicker.setMaxValue(8);
					feetPicker.setMinValue(3);
					feetPicker.setValue((int)feet);
					feetPicker.setFocusable(true);  
					feetPicker.setFocusableInTouchMode(true);
					
					final NumberPicker inchPicker = (NumberPicker) view.findViewById(R.id.wheel_view_wv_inch);
					inchPicker.setMaxValue(11);
					inchPicker.setMinValue(0);
					inchPicker.setValue(left);
					inchPicker.setFocusable(true);  
					inchPicker.setFocusableInTouchMode(true);

					
					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.user_profile_height_title)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
	                    	
	                    	int feet = feetPicker.getValue();
	                    	int inch = inchPicker.getValue();
	                    	// Recombines to total inches (5 ft 8 in gives 68), divides by CM2INCH
	                    	// to get centimetres, and rounds to one decimal half-up with
	                    	// BigDecimal. String.valueOf of a double always writes a dot as the
	                    	// decimal separator.
	                    	float height = (float) (feet*12+inch)/CommonAttributes.CM2INCH;
	                    	String heightStr = String.valueOf(new BigDecimal(height).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue());

	    					setUserInfoChanged(true);
	    					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", heightStr.replace(",", "."));
	    					// The label shows the picker values directly rather than reconverting
	    					// the stored centimetres.
	    					tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet,height_unit_feet, inch,height_unit_inch));
	    					etHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet,height_unit_feet, inch,height_unit_inch));
			    			}  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show();
				}
		}});
		
		// Weight picker: a kilogram wheel in metric mode, a pound wheel in US mode; both store
		// kilograms.
		llWeight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				 
				int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
				if(distanceUnit==0)
				{
					String unit = getResources().getString(R.string.weight_unit_kg);
					float weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "70"));
					// Metric weight grid: (200 - 20) / 1 + 1 = 181 entries labelled 20 to 200; a
					// stored 70 selects index 50.
					int weightCount = (int)((maxWeightMetric-baseWeightMetric)/goalWeightDeltaMetric)+1;
					String[] weightList = new String[weightCount];
					for(int i=0;i<weightCount;i++)
					{
						weightList[i] = new DecimalFormat(",##0").format(i*goalWeightDeltaMetric + baseWeightMetric);
					}
					
					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(weightList));
					int currentSelection = (int)((weight-baseWeightMetric)/goalWeightDeltaMetric);
					wv.setSeletion(currentSelection);
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){

						@Override
						public void onSelected(int selectedIndex, String item)
						{
						}});
					
					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.setting_user_info_weight_tip1)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
			                    	float weight = wv.getSeletedIndex()*goalWeightDeltaMetric+baseWeightMetric;	
			    					String unit = getResources().getString(R.string.weight_unit_kg);
			    					DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
				    				String weighttemp = decimalFormat.format(weight);//format 返回的是字符串
			    					tvWeight.setText(String.format("%1$s %2$s", weighttemp, unit));
			    					decimalFormat.applyPattern(",##0.00");
			    					setUserInfoChanged(true);
			    					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", decimalFormat.format(weight).replace(",", "."));
			    				}  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show();
				}else if(distanceUnit==1)
				{
					String unit = getResources().getString(R.string.weight_unit_lb);
					float weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "70"));
					// Imperial weight grid: (501 - 45) / 1 + 1 = 457 entries labelled 45.0 to
					// 501.0 pounds.
					int weightCount = (int)((maxWeightImperial-baseWeightImperial)/goalWeightDeltaImperial+1.0f);
					String[] weightList = new String[weightCount];
					for(int i=0;i<weightCount;i++)
					{
						DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
	    				String weighttemp = decimalFormat.format(i*goalWeightDeltaImperial + baseWeightImperial);//format 返回的是字符串
						weightList[i] = weighttemp;
					}
					
					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(weightList));
					DecimalFormat decimalFormat=new DecimalFormat(",##0");
    				// Stored kilograms are converted to pounds before the index is found, and the
    				// index is rounded to the nearest entry, as in the imperial stride branch.
    				String weighttemp = decimalFormat.format((weight*CommonAttributes.KG2LB-baseWeightImperial)/goalWeightDeltaImperial);//format 返回的是字符串
					int currentSelection = Integer.parseInt(weighttemp);
					wv.setSeletion(currentSelection);
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){

						@Override
						public void onSelected(int selectedIndex, String item)
						{
						}});
					
					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.setting_user_info_weight_tip1)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// The selected pounds are shown with one decimal, then divided by
	                    	// KG2LB so Weight is stored in kilograms with two decimals.
	                    	float weight = wv.getSeletedIndex()*goalWeightDeltaImperial+baseWeightImperial;	
	    					String unit = getResources().getString(R.string.weight_unit_lb);
	    					
	    					DecimalFormat decimalFormat=new DecimalFormat(",##0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
		    				String weighttemp = decimalFormat.format(weight);//format 返回的是字符串
	    					
	    					tvWeight.setText(String.format("%1$s %2$s", weighttemp, unit));
	    					decimalFormat.applyPattern(",##0.00");
	    					weighttemp = decimalFormat.format(weight/CommonAttributes.KG2LB);
	    					setUserInfoChanged(true);
	    					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", weighttemp.replace(",", "."));
	    				    }  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show(); 
	                
				}
		}});
	}



	/**
	 * Points this fragment's static helper at the activity's helper. All running-data reads and
	 * writes made here through iBraceletplusHelper depend on it, so it must run before init.
	 */
	private void initDb()
	{
		iBraceletplusHelper = PremierMainActivity.iBraceletplusHelper;
	}

	/**
	 * Starts LoginActivity and finishes the host activity, so the user leaves this screen for
	 * good.
	 */
	private void backToLogin()
	{
		Intent intent = new Intent(mainActivity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		mainActivity.finish();
	}

	/**
	 * Main-thread handler used only to schedule and cancel forceLogoutRunnable. onDestroy and the
	 * logout receiver remove the pending callback so it cannot fire after the screen is gone or
	 * after logout has already finished.
	 */
	private Handler forceLogoutHandler = new Handler();

	
    /**
     * Any result other than RESULT_OK, including a user cancel, ends the flow silently. A gallery
     * pick and a camera capture both lead to startPhotoZoom; a crop result goes to setPicToView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if ( requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (data == null)
            {
                return;
            }
            else
                startPhotoZoom(data.getData());
        } else if (requestCode == REQUEST_CODE_CAPTURE_CAMERA) {
        	// A camera result carries no image; the photo is in the temp file that
        	// getImageFromCamera named, so the crop starts on that file. If the directory cannot
        	// be made, nothing happens.
        	String dirName = SysUtils.createSDCardDir("/ccband/imgs");
        	if(dirName.length()!=0)
        	{
        		File temp = new File(dirName + "/headimg_temp.jpg");
                startPhotoZoom(Uri.fromFile(temp));
        	}
            
        } else if (requestCode == REQUEST_CODE_CAPTURE_CROP) {
            // No bitmap returned in the intent: read the cropped image from destUri instead
            if (data == null || !data.hasExtra("data")) {
                // When the crop activity wrote to destUri instead of returning a bitmap, the file
                // is decoded and wrapped in a fresh Intent under "data", so setPicToView gets the
                // same shape either way.
                Bitmap bitmap;
				try
				{
					bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(destUri));
					data = new Intent();
	                data.putExtra("data", bitmap);
				} catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}
            }
            setPicToView(data);
            
        }
    }

    /**
     * Launches the system crop action on the image with a 1:1 frame and a 160 x 160 output, asking
     * for the bitmap in the result (return-data). When the directory exists it also asks for the
     * output in headimg_temp.jpg through destUri. The result returns to onActivityResult under
     * REQUEST_CODE_CAPTURE_CROP.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");//在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("aspectX", 1);//裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 160);//输出图片大小
        intent.putExtra("outputY", 160);
        intent.putExtra("scale", true);//去黑边
        intent.putExtra("scaleUpIfNeeded", true);//去黑边

        intent.putExtra("return-data", true);
        String dirName = SysUtils.createSDCardDir("/ccband/imgs");
    	if(dirName.length()!=0)
    	{
    		File temp = new File(dirName + "/headimg_temp.jpg");
		   destUri = Uri.fromFile(temp); // 设置裁剪图片 的存放路径
		   intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
    	}
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
    }

    /**
     * Takes the bitmap from the "data" extra, saves it as headimg.jpg, starts the avatar upload,
     * shows the bitmap and asks the activity to refresh its slide list. Nothing happens when the
     * intent has no extras.
     */
    private void setPicToView(Intent data) { 
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = (Bitmap) extras.getParcelable("data");
        	String dirName = SysUtils.createSDCardDir("/ccband/imgs");
        	if(dirName.length()!=0)
        	{
        		// curAvatarFilename must be set before the thread starts, because
        		// updateUserAvatarRunnable reads it. When the directory is missing, it keeps any
        		// earlier value.
        		curAvatarFilename = dirName + "/headimg.jpg";
        		saveMyBitmap(bitmap, curAvatarFilename);
        	}
            // The upload runs off the main thread; its reply comes back through
            // updateUserAvatarHandler.
            updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
            updateUserAvatarThread.start();
            
            if(civUserIcon!=null)
            {
            	civUserIcon.setImageBitmap(bitmap);
            }

            // Lets the activity's side list pick up the new avatar right away.
            mainActivity.updateSlideListFragment();
        }
    }
    
    /**
     * Writes the bitmap as JPEG at quality 100, replacing any existing file. If the file cannot be
     * opened it returns without writing. Flush and close each have their own try, so a failed
     * flush still lets close run.
     */
    public void saveMyBitmap(Bitmap mBitmap,String filename) {
    	File f = new File(filename);
    	FileOutputStream fOut = null;
    	try
    	{
    		fOut = new FileOutputStream(f);
    		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
    	} catch(FileNotFoundException e)
    	{
    		e.printStackTrace();
    		return;
    	}
    	try
    	{
    		fOut.flush();
    	} catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	try
    	{
    		fOut.close();
    	} catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    }

    
	/**
	 * Opens a gallery picker for images; the chosen Uri arrives in onActivityResult under
	 * REQUEST_CODE_PICK_IMAGE.
	 */
	protected void getImageFromAlbum()
	{
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
		intentFromGallery.setType("image/*"); // 设置文件类型
		startActivityForResult(intentFromGallery, REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * Asks the camera app to write the full photo into headimg_temp.jpg. No capture starts when
	 * the directory cannot be made, so the tap then does nothing.
	 */
	protected void getImageFromCamera()
	{

		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
    	String dirName = SysUtils.createSDCardDir("/ccband/imgs");

    	if(dirName.length()!=0)
    	{
    		
			File temp = new File(dirName, "headimg_temp.jpg");
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
			
			startActivityForResult(intentFromCapture, REQUEST_CODE_CAPTURE_CAMERA);
		}

	}

	/**
	 * Static variant that reports the outcome: true after compress, flush and close all succeed,
	 * false on any exception. The file is overwritten, not appended to.
	 */
	public static boolean saveImage(Bitmap bitmap, String filePath)
	{
		try
		{

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
					filePath, false));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}



	/**
	 * Sends the whole stored profile as a user_update command and returns the raw response body,
	 * or "" if anything throws. It blocks on network I/O, so it runs only on a worker thread;
	 * Android rejects network calls on the main thread. Values go out as stored: height and stride
	 * in centimetres, weight in kilograms, birth as yyyy-MM-dd text.
	 */
	private String updateUserInfo()
	{
		String result = "";
		
		HttpPost httpRequest = new HttpPost("http://api.vendor.example:8081/ronaldo-member");

    	String version = SysUtils.getApiVersion();
		String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String vid = SysUtils.getVID();

		JSONObject jsonRequest;

		try
		{
			jsonRequest = new JSONObject();
			jsonRequest.put("action_cmd", "user_update");
			// seq_id is the current time in milliseconds as text, so each request gets a fresh
			// value.
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", version);
			jsonRequest.put("source", "origin");

			JSONObject body = new JSONObject();

			body.put("tid", tid);
			body.put("uid", uid);
			body.put("vid", vid);
			final String username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");			
			// The nickname is URL-encoded as UTF-8 before it goes into the JSON, so a space
			// becomes "+" and non-ASCII letters become %XX sequences.
			body.put("name", URLEncoder.encode(username,"utf-8"));
			// Gender goes out as a number (1 or 2, as the gender buttons store it). A non-numeric
			// stored value throws, and the generic catch leaves the result empty.
			int gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));
			body.put("gender", gender);
			body.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172"));
			body.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "70"));
			body.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "60"));
			body.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));
			jsonRequest.put("body", body);

			Log.i(TAG, "updateUserInfo request:" + jsonRequest.toString());
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			// 取出回应字串
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
	
			// Any HTTP status is accepted here; the handler judges success by the error_code field
			// in the JSON body.
			result = EntityUtils.toString(httpResponse.getEntity());

		}
		catch (UnsupportedEncodingException ex1)
		{
			ex1.printStackTrace();
		}
		catch (ClientProtocolException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the saved avatar file, encodes it with Base64.DEFAULT (which inserts line breaks) and
	 * sends it as a user_headimg_upload command with format jpg. Returns the body, or "" on
	 * failure, and like updateUserInfo must run off the main thread.
	 */
	private String updateUserAvatar(String filename)
	{
		String result = "";
		
		HttpPost httpRequest = new HttpPost("http://api.vendor.example:8081/ronaldo-member");

    	String version = SysUtils.getApiVersion();
		String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String vid = SysUtils.getVID();

		JSONObject jsonRequest;

		try
		{
			jsonRequest = new JSONObject();
			jsonRequest.put("action_cmd", "user_headimg_upload");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", version);
			jsonRequest.put("source", "origin");

			JSONObject body = new JSONObject();

			body.put("tid", tid);
			body.put("uid", uid);
			body.put("vid", vid);
			
            byte[] fileBuf = SysUtils.readFileSdcardFileBuffer(filename);
            String encodedFile = Base64.encodeToString(fileBuf, Base64.DEFAULT);
			
			body.put("img", encodedFile);
			body.put("format", "jpg");
			jsonRequest.put("body", body);

			// The logged request includes the whole encoded image.
			Log.i(TAG, "updateUserAvatar request:" + jsonRequest.toString());
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			// 取出回应字串
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
	
			result = EntityUtils.toString(httpResponse.getEntity());

		}
		catch (UnsupportedEncodingException ex1)
		{
			ex1.printStackTrace();
		}
		catch (ClientProtocolException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Created on the main thread without a Looper argument, so its messages run there. An empty or
	 * non-JSON result throws JSONException and is only logged. error_code is cast to String, so
	 * the server must send it as a JSON string; any code other than 200 goes to
	 * mainActivity.process_authflag, and 200 needs nothing further.
	 */
	Handler updateUserInfoHandler = new Handler() {
		// 接受消息并且去更新UI线程上的控件内容        
		@Override        
		public void handleMessage(Message msg) {            
			super.handleMessage(msg);            
			Bundle data = msg.getData();
			String val = data.getString("result");
			Log.i(TAG,"result:"+val);  

			try  
			{  
				JSONObject json = new JSONObject(val);
				String error_code = (String)json.get("error_code");
				int errorCode = Integer.valueOf(error_code);
						
				Log.w(TAG, "ble login result : " + errorCode);

				if((errorCode != 200 ))
				{
					mainActivity.process_authflag(json);
					return;
				}
            }
            catch (JSONException e) 
            {  
                e.printStackTrace();  
            } catch (Exception e) 
            {  
                e.printStackTrace();  
            }  
        }      
    } ;

	
	/**
	 * Worker-thread body: runs the upload and posts the response text to updateUserInfoHandler
	 * under the "result" key.
	 */
	Runnable updateUserInfoRunnable = new Runnable() {  
        public void run(){  
            String result = updateUserInfo();
            Message msg = new Message();              
            Bundle data = new Bundle();              
            data.putString("result", result);          
            msg.setData(data);  
            updateUserInfoHandler.sendMessage(msg);    
        }  
    };  

	

	/**
	 * Handles the avatar upload reply the same way updateUserInfoHandler handles the profile
	 * reply: non-200 codes go to process_authflag, and parse failures are only logged.
	 */
	Handler updateUserAvatarHandler = new Handler() {
		// 接受消息并且去更新UI线程上的控件内容        
		@Override        
		public void handleMessage(Message msg) {            
			super.handleMessage(msg);            
			Bundle data = msg.getData();
			String val = data.getString("result");
			Log.i(TAG,"result:"+val);  

			try  
			{  
				JSONObject json = new JSONObject(val);
				String error_code = (String)json.get("error_code");
				int errorCode = Integer.valueOf(error_code);
						
				Log.w(TAG, "ble update user avatar result : " + errorCode);

				if((errorCode != 200 ))
				{
					mainActivity.process_authflag(json);
					return;
				}
            }
            catch (JSONException e) 
            {  
                e.printStackTrace();  
            } catch (Exception e) 
            {  
                e.printStackTrace();  
            }  
        }      
    } ;

	
	/**
	 * Worker-thread body for the avatar upload: sends curAvatarFilename and posts the response
	 * text to updateUserAvatarHandler.
	 */
	Runnable updateUserAvatarRunnable = new Runnable() {  
        public void run(){  
            String result = updateUserAvatar(curAvatarFilename);
            Message msg = new Message();              
            Bundle data = new Bundle();              
            data.putString("result", result);          
            msg.setData(data);  
            updateUserAvatarHandler.sendMessage(msg);    
        }  
    };  

	protected Thread logoutThread;
    
	
	/**
	 * Picker grid settings: base value, maximum and step for each measure in metric (kg, cm) and
	 * imperial (lb, in) units. An entry's value is base + index × step and the count is (max -
	 * base) / step + 1, so changing a step changes both the labels and the index of a stored
	 * value.
	 */
	int baseWeightMetric = 20;
	int maxWeightMetric = 200;
	int goalWeightDeltaMetric = 1;
	float baseWeightImperial = 45;
	int maxWeightImperial = 501;
	float goalWeightDeltaImperial = 1;
	int baseHeightMetric = 50;
	int maxHeightMetric = 250;
	int goalHeightDeltaMetric = 1;
	int baseStrideMetric = 20;
	int maxStrideMetric = 150;
	int goalStrideDeltaMetric = 1;
	float baseStrideImperial = 0;
	int maxStrideImperial = 95;
	float goalStrideDeltaImperial = 1;
	
	/**
	 * Unregisters the receiver registered at the end of init and cancels any pending forced
	 * logout. A profile still marked dirty is uploaded on a new thread that outlives the fragment;
	 * updateUserInfoHandler handles its reply.
	 */
	@Override
	public void onDestroy()
	{
		mainActivity.unregisterReceiver(receiver);
		forceLogoutHandler.removeCallbacks(forceLogoutRunnable);
		
		if(infoChanged)
		{
			updateUserInfoThread = new Thread(updateUserInfoRunnable);
			updateUserInfoThread.start();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Looks up the views and wires the menu, avatar, nickname, login/logout, device info, bound
	 * devices, password, gender, birthday and unit controls. It then fills the labels from running
	 * data and registers the logout receiver, so it must run once per view and after initDb.
	 */
	private void init(View view)
	{
        LinearLayout llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
        
		llMenu.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Replaces the content pane with the person-centre screen and records it in the
				// activity as the current fragment.
				Fragment newFragment = new PremierSettingPersonCenterFragment();
		    	String fragmentName = "PremierSettingPersonCenterFragment";
		    	mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, newFragment).commit();
		    	mainActivity.setFragment(newFragment);
		    	mainActivity.setmCurFragmentName(fragmentName);
			}
		});

		civUserIcon = (CircleImageView) view.findViewById(R.id.civUserIcon);
        if(civUserIcon!=null)
        {
        	// The avatar dialog's item 0 picks from the gallery and item 1 takes a photo; both
        	// lead through cropping to setPicToView.
        	civUserIcon.setOnClickListener(new View.OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				final Resources res = mainActivity.getResources();
    				new AlertDialog.Builder(mainActivity)
    				.setTitle(R.string.change_avata)
    				.setItems(new String[]{res.getString(R.string.change_avata_from_album),res.getString(R.string.change_avata_from_camera)}, new DialogInterface.OnClickListener()
    				{
    				
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						dialog.dismiss();
    						switch (which)
    						{
    						case 0:
    							getImageFromAlbum();
    							break;
    						case 1:
    							getImageFromCamera();
    							break;
    						}
    						
    					}
    				})
    		        .setNegativeButton(R.string.action_cancel, null)
    		        .show();
    			}});
        }
		
		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
		tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		tvLogin = (TextView) view.findViewById(R.id.tvLogin);
		etNickName = (EditText) view.findViewById(R.id.etNickName);
		
		// Every text change marks the profile dirty and stores the full current text as nickname;
		// clearing the field stores an empty nickname.
		etNickName.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", s.toString());
			}});
		
		
		
		llLogin = (LinearLayout) view.findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// A non-empty value here counts as logged in. A dirty profile is uploaded first;
				// otherwise the activity's logout thread starts. Either way a progress dialog that
				// cannot be dismissed by touching outside appears. An empty value goes straight to
				// LoginActivity.
				String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
				if(userid.length()>0)
				{
					if(infoChanged)
					{
						updateUserInfoThread = new Thread(updateUserInfoRunnable);
						updateUserInfoThread.start();
					}
					else
					{
						mainActivity.startLogoutThread();
					}

					operatingDialog = new LoadingDialog(mainActivity);
					operatingDialog.setTips(getResources().getString(R.string.action_logout_progress));
					operatingDialog.setCanceledOnTouchOutside(false);
					operatingDialog.show();

			        // Whichever comes first ends the wait: the PREMIER.ACTION_APP_LOGOUT
			        // broadcast, whose receiver cancels this timer, or the timer itself after 3000
			        // ms, which also wipes local profile data.
			        forceLogoutHandler.postDelayed(forceLogoutRunnable, 3000);

		           
				}
				else
				{
					backToLogin();
				}
			}});

		llDownloadPersonalInfo = (LinearLayout) view.findViewById(R.id.llDownloadPersonalInfo);
		llDownloadPersonalInfo.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				// Refuses when no device address is stored or cur_ble_state is 0 or 1; any other
				// state counts as usable. A missing state reads as 0.
				int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				if((IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress()==null)||
				   (state==0)||
				   (state==1))
				{
					new AlertDialog.Builder(mainActivity)
				        
				        .setMessage(getResources().getString(R.string.app_device_error_not_available))
				        .setPositiveButton(R.string.action_ok, null)
				        .show();
					return;
				}
				
        		// Also refuses, with a toast, while the activity reports a history sync in
        		// progress.
        		if(PremierMainActivity.isSyncHistory==true)
        		{
        			Toast.makeText(mainActivity, getResources().getString(R.string.syncing), Toast.LENGTH_SHORT).show();
        			return;
        		}
				Intent intent = new Intent();
		        intent.setClass(mainActivity, SetPersonalInfoActivity.class);
		        startActivity(intent);
			}});

		llBindedDevices = (LinearLayout) view.findViewById(R.id.llBindedDevices);
		llBindedDevices.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
		    	// Like the menu button, but also closes the activity's side pane after the swap.
		    	Fragment newFragment = new PremierManageBindedDeviceInfoFragment();
		    	String fragmentName = "PremierManageBindedDeviceInfoFragment";
		    	mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, newFragment).commit();
		    	mainActivity.setFragment(newFragment);
		    	mainActivity.setmCurFragmentName(fragmentName);
		    	mainActivity.closePane();
			}});
		
		llChangePwd = (LinearLayout) view.findViewById(R.id.llChangePwd);
		llChangePwd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A password change needs a non-empty value under this key; without one the user
				// only gets a toast.
				String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
				
				if(tid.length()==0)
				{
					Toast.makeText(mainActivity, R.string.app_change_password_error_need_login, Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				final LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.popup_window_change_pwd, null);
				
				final EditText etOldPwd = (EditText) view.findViewById(R.id.etOldPwd);
				final EditText etNewPwd = (EditText) view.findViewById(R.id.etNewPwd);
				final EditText etNewPwd2 = (EditText) view.findViewById(R.id.etNewPwd2);
				
				new AlertDialog.Builder(mainActivity)
				.setView(view)
				.setTitle(R.string.setting_change_pwd)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						oldPwd = etOldPwd.getText().toString();
						newPwd = etNewPwd.getText().toString();
						newPwd2 = etNewPwd2.getText().toString();
						
						// The new password must not be blank and must be 6 to 20 characters long,
						// counted before trimming: "abc" gets the length toast, while " abcde"
						// (six characters with a leading space) passes. The old password is not
						// checked here.
						if((newPwd==null)||(newPwd.trim().equals(""))||(newPwd.length()<6)||(newPwd.length()>20))
						{
							Toast.makeText(mainActivity, String.format(getResources().getString(R.string.app_login_password_len_invalid), 6, 20), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// The confirmation must match exactly; a mismatch shows a toast and
						// nothing is sent.
						if(!newPwd.equals(newPwd2))
						{
							Toast.makeText(mainActivity, R.string.app_change_password_error_new_pwd_unmatch, Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Sends on a new thread; the outcome arrives in changePwdHandler.
						changePwdThread = new Thread(changePwdRunnable);
						changePwdThread.start();
				    }  
				}) 
		        .setNegativeButton(R.string.action_cancel, null)
		        .show();
			}});
		
		ivMale = (ImageView) view.findViewById(R.id.ivMale);
		ivFemale = (ImageView) view.findViewById(R.id.ivFemale);
		// Gender is stored as "1" for male and "2" for female; the display code treats any value
		// other than 1 as female.
		ivMale.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", "1");

			}});
		ivFemale.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(2));

			}});

		int gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));
		if(gender==1)
		{
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		}else
		{
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		llBirthday = (LinearLayout) view.findViewById(R.id.llBirthday);
		tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
		
		// Birthday is stored as yyyy-MM-dd. split("-") must give at least three numeric parts or
		// init throws here; "1980-01-01" gives 1980, 1 and 1 and is shown as 1980-01-01.
		String birthdayStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
        
		String[] birthdayArray = birthdayStr.split("-");
		int birthdayYear = Integer.valueOf(birthdayArray[0]);
		int birthdayMonth = Integer.valueOf(birthdayArray[1]);
		int birthdayDay = Integer.valueOf(birthdayArray[2]);

		tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", birthdayYear,birthdayMonth,birthdayDay));
	    
		// Re-reads the stored birthday on each click so the pickers start from the latest value.
		// Year spans 1900 to 2014, month 1 to 12 and day 1 to 31; the three pickers do not depend
		// on each other.
		llBirthday.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String birthdayStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
				
				String[] birthdayArray = birthdayStr.split("-");
				int birthdayYear = Integer.valueOf(birthdayArray[0]);
				int birthdayMonth = Integer.valueOf(birthdayArray[1]);
				int birthdayDay = Integer.valueOf(birthdayArray[2]);
				//构造视图  
		        final View view = mInflater.inflate(R.layout.wheel_birthday_view, mContainer, false);  
		  
		        final NumberPicker npYear = (NumberPicker) view.findViewById(R.id.wheel_view_wv_year);  
		        npYear.setMaxValue(2014);
		        npYear.setMinValue(1900);
		        npYear.setValue(birthdayYear);
		        npYear.setFocusable(true);  
		        npYear.setFocusableInTouchMode(true);
		        
				final NumberPicker npMonth = (NumberPicker) view.findViewById(R.id.wheel_view_wv_month);  
		        npMonth.setMaxValue(12);
		        npMonth.setMinValue(1);
		        npMonth.setValue(birthdayMonth);
		        npMonth.setFocusable(true);  
		        npMonth.setFocusableInTouchMode(true);
		        
		        final NumberPicker npDay = (NumberPicker) view.findViewById(R.id.wheel_view_wv_day);  
		        npDay.setMaxValue(31);
		        npDay.setMinValue(1);
		        npDay.setValue(birthdayDay);
		        npDay.setFocusable(true);  
		        npDay.setFocusableInTouchMode(true);

		        new AlertDialog.Builder(mainActivity)
		        .setView(view)
		        .setTitle(R.string.user_profile_birthday_title)
		        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {
		            	int yearNum = npYear.getValue();
		            	int monthNum = npMonth.getValue();
		            	int dayNum = npDay.getValue();
				        	// 1990, 3 and 7 become "1990-03-07", the same form the parsers above
				        	// expect.
				        	String birthdayStr = String.format("%1$04d-%2$02d-%3$02d", yearNum,monthNum,dayNum);
				        	
				            tvBirthday.setText(birthdayStr); 
				        	
				        	setUserInfoChanged(true);
				        	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", String.valueOf(birthdayStr));
		            }
		        }) 
		        .setNegativeButton(R.string.action_cancel, null)
		        .show();
			}});

		// The height, weight and stride labels are built after the other views so they show the
		// stored unit system; bInit stays true while they run.
		bInit = true;
		initHeight(fragView);
		initWeight(fragView);
		initStride(fragView);
		bInit = false;
		
		llUnit = (LinearLayout) view.findViewById(R.id.llUnit);
		tvUnit = (TextView) view.findViewById(R.id.tvUnit);

        // Shows the current unit system; unknown values leave the label unchanged.
        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        switch(distanceUnit)
        {
        case 0:
        	tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
        	break;
        case 1:
        	tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
        	break;
        default:
        	break;
        }
        
		llUnit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The option order matches the stored DistanceUnit values: index 0 is metric,
				// index 1 is US.
				String[] unitStrings = {
						getResources().getString(R.string.setting_user_info_unit_metric),
						getResources().getString(R.string.setting_user_info_unit_us)
				};
				
				LayoutInflater inflater = LayoutInflater.from(mainActivity);
				View view = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(unitStrings));
				wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0")));
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener(){

					@Override
					public void onSelected(int selectedIndex, String item)
					{
					}});
				
				new AlertDialog.Builder(mainActivity)
				.setView(view)
				.setTitle(R.string.user_profile_unit_type_title)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The wheel index becomes the new DistanceUnit.
						int whichOne = wv.getSeletedIndex();
						switch(whichOne)
				  		{
				  		case 0:
				  			tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
				  			break;
				  		case 1:
				  			tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
				  			break;
				  		default:
				  			break;
				  		}
						
						setUserInfoChanged(true);

		    			// The labels are rebuilt twice: first with the old unit, before the new
		    			// one is stored, then again after, so the final labels match the new unit.
		    			// Stored values stay in centimetres and kilograms; only the display
		    			// changes.
		    			bInit = true;
		    			initHeight(fragView);
		    			initWeight(fragView);
		    			initStride(fragView);
		    			bInit = false;
		                       	
				    	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DistanceUnit", String.valueOf(whichOne));
				    	
				    	bInit = true;
				    	initHeight(fragView);
				    	initWeight(fragView);
				    	initStride(fragView);
				    	bInit = false;
				    	
				    	// Broadcasts the weather refresh action after the unit change, then
				    	// write9BCMD asks BluetoothLeService to run updateDeviceParams.
				    	Intent intent = new Intent("PREMIER.ACTION_NOTIFY_REFRESH_WEATHER");
						mainActivity.sendBroadcast(intent);
				    
						write9BCMD();
				  	}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
			}});
		// Fills the remaining views from running data before the receiver starts listening.
		resetUI();
		
        IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("PREMIER.ACTION_APP_LOGOUT");
		
    	// Paired with the unregisterReceiver call in onDestroy.
    	mainActivity.registerReceiver(receiver, iFilter);
	}


	/**
	 * Starts BluetoothLeService with a bundle whose cmd extra is "updateDeviceParams"; the unit
	 * change calls it after the new unit is stored.
	 */
	private void write9BCMD()
	{
		//更新设备参数
		Intent intentAlert = new Intent(mainActivity, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "updateDeviceParams");
		intentAlert.putExtras(bundle);
		intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.startService(intentAlert);
	}

	
	/**
	 * Rebinds both height views and shows one of them by unit: etHeight with the stored
	 * centimetres in metric mode, tvHeight in feet and inches in US mode. In US mode it also gives
	 * tvHeight a click listener that opens a feet/inch picker, replacing any earlier listener.
	 * Other unit values leave both views unchanged.
	 */
	private void initHeight(View view)
	{
		tvHeight = (TextView) view.findViewById(R.id.tvHeight);
		etHeight = (TextView) view.findViewById(R.id.etHeight);
        
        String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172");
        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        
		switch(distanceUnit)
		{
		case 0:
			etHeight.setVisibility(View.VISIBLE);
			tvHeight.setVisibility(View.GONE);
			
			String unit = getResources().getString(R.string.height_unit_cm);
            // Metric text uses the stored string as it is, e.g. "172.00" after a picker save or
            // "172" for the default, followed by the unit string.
            etHeight.setText(String.format("%1$s %2$s", height, unit));
			tvHeight.setText(String.format("%1$s %2$s", height, unit));

			break;
		case 1:
			etHeight.setVisibility(View.GONE);
			tvHeight.setVisibility(View.VISIBLE);
			
			final String height_unit_feet = getResources().getString(R.string.height_unit_feet);
			final String height_unit_inch = getResources().getString(R.string.height_unit_inch);
			float _height = 0;
			try
			{
				_height = Float.valueOf(height);
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			// Same split as the llHeight dialog: total inches, feet truncated by the int cast,
			// remainder rounded half up. A parse failure shows 0 ft 0 in.
			_height *= CommonAttributes.CM2INCH;
			float feet = _height/12.0f;
			BigDecimal inches = new BigDecimal(_height%12.0f);
			int left = (int) inches.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

            etHeight.setText(String.format("%1$d %2$s %3$s %4$s", (int)feet, height_unit_feet, left, height_unit_inch));
			tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", (int)feet, height_unit_feet, left, height_unit_inch));

			tvHeight.setOnClickListener(new View.OnClickListener()
			{
		
				@Override
				public void onClick(View v)
				{
					String height_text = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "172");
					float height = 0;
					try
					{
						height = Float.valueOf(height_text);
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					height *= CommonAttributes.CM2INCH;
					float feet = height/12.0f;
					float inch = (height%12.0f);
					BigDecimal bg= new BigDecimal(inch);
					int left = (int) bg.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.wheel_height_us_view, null);
					
					final NumberPicker feetPicker = (NumberPicker) view.findViewById(R.id.wheel_view_wv_feet);
					feetPicker.setMaxValue(8);
					// This picker allows feet from 1 to 8.
					feetPicker.setMinValue(1);
					feetPicker.setValue((int)feet);
					feetPicker.setFocusable(true);  
					feetPicker.setFocusableInTouchMode(true);
					
					final NumberPicker inchPicker = (NumberPicker) view.findViewById(R.id.wheel_view_wv_inch);
					inchPicker.setMaxValue(11);
					inchPicker.setMinValue(0);
					inchPicker.setValue(left);
					inchPicker.setFocusable(true);  
					inchPicker.setFocusableInTouchMode(true);

					
					new AlertDialog.Builder(mainActivity)
					.setView(view)
					.setTitle(R.string.user_profile_height_title)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {
	                    	
	                    	int feet = feetPicker.getValue();
	                    	int inch = inchPicker.getValue();
	                    	float height = (float) (feet*12+inch)/CommonAttributes.CM2INCH;
	                    	String heightStr = String.valueOf(new BigDecimal(height).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue());

			    					setUserInfoChanged(true);
			    					// Stored without the comma swap, since String.valueOf of a
			    					// double always uses a dot.
			    					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", heightStr);
			    					etHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet,height_unit_feet, inch,height_unit_inch));
			    					tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet,height_unit_feet, inch,height_unit_inch));
					    }  
	                }) 
			        .setNegativeButton(R.string.action_cancel, null)
			        .show();
				}
			});
			break;
		default:
			break;
		}

	}
	
	
	
	/**
	 * Takes the first space-separated token of etHeight's text, the number before the unit. In
	 * metric mode only, it stores that token as Height and marks the profile dirty. Returns the
	 * token with the metric unit, or with an empty unit in any other mode.
	 */
	private String updateHeight()
	{
        String[] temp = etHeight.getText().toString().split(" ");
        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));

        String unit = "";
		switch(distanceUnit)
		{
		case 0:
			unit = getResources().getString(R.string.height_unit_cm);
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", temp[0]);
			break;
		default:
			break;
		}

		return String.format("%1$s %2$s", temp[0], unit);
	}
	
	/**
	 * Metric mode shows the stored kilogram text as it is. US mode converts to pounds and rounds
	 * to one decimal half-up; a parse failure shows 0.0.
	 */
	private void initWeight(View view)
	{
		tvWeight = (TextView) view.findViewById(R.id.tvWeight);
        
		String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "70");
        int DistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch(DistanceUnit)
		{
		case 0:
			String unit = getResources().getString(R.string.weight_unit_kg);
            tvWeight.setText(String.format("%1$s %2$s", weight, unit));
			break;
			
		case 1:
			String unitLb = getResources().getString(R.string.weight_unit_lb);
			float weightLb = 0;
			try
			{
				weightLb = Float.valueOf(weight);
				weightLb *= CommonAttributes.KG2LB;
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			String weightStr = String.valueOf(new BigDecimal(weightLb).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue());
            tvWeight.setText(String.format("%1$s %2$s", weightStr, unitLb));
			break;
		default:
			break;
		}

	}
	
	/**
	 * Metric mode shows the stored centimetre text as it is. US mode converts to inches and rounds
	 * to one decimal half-up; a parse failure shows 0.0.
	 */
	private void initStride(View view)
	{
		tvStepStride = (TextView) view.findViewById(R.id.tvStepStride);
		// Clears any focus on the stride label before its text is replaced.
		tvStepStride.clearFocus();
		
        String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "60");
        
        int DistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch(DistanceUnit)
		{
		case 0:
			String unit = getResources().getString(R.string.stride_unit_cm);
            tvStepStride.setText(String.format("%1$s %2$s", stride, unit));
			break;
			
		case 1:
			String unitInch = getResources().getString(R.string.stride_unit_inch);
			float strideInch = 0;
			try
			{
				strideInch = Float.valueOf(stride);
				strideInch *= CommonAttributes.CM2INCH;
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			String strideStr = String.valueOf(new BigDecimal(strideInch).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue());
            tvStepStride.setText(String.format("%1$s %2$s", strideStr, unitInch));
			break;
		default:
			break;
		}

	}
	
	/**
	 * Keeps the in-memory dirty flag and its running-data copy, update_userinfo_state ("true" or
	 * "false"), equal. Every edit path calls it with true before storing its value.
	 */
	private void setUserInfoChanged(boolean value)
	{
		infoChanged = value;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(value));
	}
	
	/**
	 * Deletes the account and profile keys from running data and the saved avatar file, so later
	 * reads fall back to their defaults, e.g. Height 172, Weight 70, Birthday 1980-01-01.
	 * forceLogoutRunnable calls it; the receiver's logout path does not.
	 */
	public void resetLocalUserInfo()
	{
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
    	if(dirName.length()!=0)
    	{
    		String filename = dirName + "/headimg.jpg";
    		SysUtils.deleteFile(filename);
    	}
	}
	
	/**
	 * Fills every profile view from running data and the avatar file. The whole body sits in one
	 * try, so a failure such as a malformed birthday skips the remaining updates and is only
	 * logged.
	 */
	protected void resetUI()
	{
		try{
	    	String dirName = SysUtils.createSDCardDir("/ccband/imgs");
            if(dirName.length()!=0)
        	{
            	String filename = dirName + "/headimg.jpg";
            	if(SysUtils.fileIsExists(filename))
            	{
            		File temp = new File(filename);
                    Bitmap bitmap;
    				try
    				{
    					// Loads the saved avatar; if headimg.jpg does not exist, the default
    					// drawable is shown instead.
    					bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), Uri.fromFile(temp));
    					civUserIcon.setImageBitmap(bitmap);
    				} catch(FileNotFoundException e)
    				{
    					e.printStackTrace();
    				} catch(IOException e)
    				{
    					e.printStackTrace();
    				}
                   
            	}else
            	{
            		civUserIcon.setImageResource(R.drawable.male);
            	}
        	}
			
			String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");

			tvUserName.setText(username);

			// An empty value means no login: the demo name is shown, the nickname editor is hidden
			// and the button offers login.
			if(userid.length()==0)
			{
				username = mainActivity.getResources().getString(R.string.demo_user);
				tvUserName.setText(R.string.demo_user);
				
				etNickName.setVisibility(View.GONE);
				tvUserName.setVisibility(View.VISIBLE);
				tvLogin.setText(R.string.setting_user_info_login);
			}else
			{			
				tvUserName.setText(username);
				// The TextWatcher is already attached, so this setText also runs onTextChanged,
				// which marks the profile dirty and writes the nickname back.
				etNickName.setText(nickname);
				
				etNickName.setVisibility(View.VISIBLE);
				tvUserName.setVisibility(View.GONE);
				tvLogin.setText(R.string.setting_user_info_logout);
			}

			
			int gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));
			if(gender==1)
			{
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			}else
			{
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}


	        
			String birthdayStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");

			String[] birthdayArray = birthdayStr.split("-");
			int birthdayYear = Integer.valueOf(birthdayArray[0]);
			int birthdayMonth = Integer.valueOf(birthdayArray[1]);
			int birthdayDay = Integer.valueOf(birthdayArray[2]);

			tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", birthdayYear,birthdayMonth,birthdayDay));


			// Same label rebuild as in init, with bInit held true while the three methods run.
			bInit = true;
			initHeight(fragView);
			initWeight(fragView);
			initStride(fragView);
			bInit = false;

			int DistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
			
			switch(DistanceUnit)
			{
			case 0:
				tvUnit.setText(R.string.setting_user_info_unit_metric);
				break;
			case 1:
				tvUnit.setText(R.string.setting_user_info_unit_us);
				break;
			default:
				break;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds a change_password command with tid, vid and both passwords passed through
	 * SysUtils.calcPasswordMd5, posts it and returns the response text, or "" on failure. It
	 * blocks on the network, so it runs on changePwdThread. Unlike the other requests, its log
	 * line omits the request body.
	 */
	private String changePwd(String oldPwd, String newPwd)
	{
		String result = "";

		HttpPost httpRequest = new HttpPost("http://api.vendor.example:8081/ronaldo-member");

		String version = SysUtils.getApiVersion();
		String vid = SysUtils.getVID();

		JSONObject jsonRequest;

		try
		{
			jsonRequest = new JSONObject();
			jsonRequest.put("action_cmd", "change_password");
			jsonRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonRequest.put("version", version);
			jsonRequest.put("source", "origin");

			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			
			JSONObject body = new JSONObject();
			body.put("tid", tid);
			body.put("vid", vid);
			body.put("old_password",SysUtils.calcPasswordMd5(oldPwd));
			body.put("new_password", SysUtils.calcPasswordMd5(newPwd));

			jsonRequest.put("body", body);

			Log.w(TAG,"ble change password request");
			httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
			// 取出回应字串
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
	
			result = EntityUtils.toString(httpResponse.getEntity());

		}
		catch (UnsupportedEncodingException ex1)
		{
			ex1.printStackTrace();
		}
		catch (ClientProtocolException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 200 shows the success toast; every other code, listed or not, shows the same error toast. An
	 * empty or non-JSON result is only logged, so a network failure shows no toast.
	 */
	Handler changePwdHandler = new Handler() {
		// 接受消息并且去更新UI线程上的控件内容        
		@Override        
		public void handleMessage(Message msg) {            
			super.handleMessage(msg);            
			Bundle data = msg.getData();
			String val = data.getString("result");
			Log.i(TAG,"result:"+val);  

			try  
			{  
				JSONObject json = new JSONObject(val);
				String error_code = (String)json.get("error_code");
				int errorCode = Integer.valueOf(error_code);
						
				Log.w(TAG, "ble change password result : " + errorCode);

				switch(errorCode)
				{
					case 200:
						Toast.makeText(mainActivity, R.string.app_change_password_success, Toast.LENGTH_SHORT).show();
						break;
					case 41004:
					case 42001:
					case 42002:
					case 42003:
					case 42004:
					default:
						Toast.makeText(mainActivity, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
				}
            }
            catch (JSONException e) 
            {  
                e.printStackTrace();  
            } catch (Exception e) 
            {  
                e.printStackTrace();  
            }  
        }      
    } ;


    /**
     * The 3-second logout fallback: closes the progress dialog, wipes local profile data and the
     * avatar, and returns to login. It relies on operatingDialog having been created by the logout
     * click that scheduled it.
     */
    Runnable forceLogoutRunnable = new Runnable() 
    {
        @Override
        public void run() 
        {
	 		operatingDialog.hide();
	 		operatingDialog.dismiss();
	 		resetLocalUserInfo();
        	backToLogin();
        }
    };  
    
	/**
	 * Worker-thread body: sends the passwords captured by the dialog and posts the reply to
	 * changePwdHandler.
	 */
	Runnable changePwdRunnable = new Runnable() {  
        public void run(){  
            String result = changePwd(oldPwd,newPwd);
            Message msg = new Message();              
            Bundle data = new Bundle();              
            data.putString("result", result);          
            msg.setData(data);  
            changePwdHandler.sendMessage(msg);    
        }  
    };  
    
    /**
     * Ends a logout early on PREMIER.ACTION_APP_LOGOUT: cancels the fallback timer, closes the
     * progress dialog and returns to login without deleting local data. It expects operatingDialog
     * to exist, meaning the logout started from this screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	String action = intent.getAction();
			if(action.equals("PREMIER.ACTION_APP_LOGOUT"))
			{
				forceLogoutHandler.removeCallbacks(forceLogoutRunnable);

		 		operatingDialog.hide();
		 		operatingDialog.dismiss();
	        	backToLogin();
			}
        }  
    };  

    
}
