/*
 * Shows and edits the user's daily goals: steps, walking and running distance, calories and sleep
 * hours. It also shows the band's connection state. Goals are strings kept under running-data keys
 * through IBraceletplusSQLiteHelper. onCreateView fills each label from the stored value or a
 * default, then gives each row a click handler that opens an AlertDialog holding a WheelView. The
 * wheel index maps linearly to a goal value, and OK writes that value back and refreshes the
 * label. Distances are kept in metres and shown in km or miles according to "DistanceUnit". init
 * shows the stored BLE state and registers a state broadcast receiver, which onDetach unregisters.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.CommonAttributes;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.wangjie.wheelview.WheelView;

import java.math.BigDecimal;
import java.util.Arrays;

public class PremierGoalSettingFragment extends Fragment
{
	private static final String TAG = "PremierGoalSettingFragment";
	/**
	 * Root view inflated in onCreateView; initDistance and the distance click handlers look up
	 * their views through it later.
	 */
	private View fragView;
	/**
	 * Host activity, used as the dialog context and to swap the content fragment.
	 */
	private PremierMainActivity mainActivity;
	/**
	 * Set in init; onNotifyBleState writes into it, so it must be assigned before the first state
	 * update.
	 */
	private TextView tvConnectState;
	private  boolean bInit = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		fragView = inflater.inflate(R.layout.fragment_goal_setting_premier, container, false);

		// getActivity is null when the fragment is not attached, and then no view is returned. The
		// cast assumes the host is a PremierMainActivity.
		mainActivity = (PremierMainActivity) getActivity();
		if(mainActivity == null)
			return null;

		LinearLayout   llMenu = (LinearLayout) fragView.findViewById(R.id.llMenu);
		// The menu row replaces the content pane with the person-center fragment, then records
		// that fragment and its name on the activity so the activity knows what is shown.
		llMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PremierSettingPersonCenterFragment personCenterFragment = new PremierSettingPersonCenterFragment();

				mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, personCenterFragment).commit();
				// 设置当前显示的fragment
				mainActivity.setFragment(personCenterFragment);
				mainActivity.setmCurFragmentName("PremierSettingPersonCenterFragment");
			}
		});
		LinearLayout llStep = (LinearLayout) fragView.findViewById(R.id.llStep);
		TextView   tvStep   = (TextView) fragView.findViewById(R.id.tvStep);
		{
			// When nothing is stored, 10000 is shown; the stored string is displayed as is,
			// without parsing.
			String strGoalStep  = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000));
			tvStep.setText(strGoalStep);
		}

		llStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 69 entries from 2000 to 70000 in steps of 1000; entry i holds i*1000+2000.
				String strArray[] = new String[69];
				for (int i = 0; i < strArray.length; i++) {
					strArray[i] = String.valueOf( i*1000 + 2000);
				}
				String  strValue = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000));
				// The stored goal must be a whole-number string, since Integer.valueOf throws
				// NumberFormatException otherwise.
				int curStep = Integer.valueOf(strValue);
				LayoutInflater inflater =  (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View wheelView = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(strArray));
				// Inverse of the entry formula: 10000 gives (10000-2000)/1000 = 8, the entry
				// "10000". Integer division sends 10500 to index 8 as well.
				wv.setSeletion((curStep - 2000)/1000);

				// The listener does nothing; the choice is read from wv only when OK is pressed.
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
				{
					@Override
					public void onSelected(int selectedIndex, String item)
					{
					}
				});

				// Cancel has a null listener, so it only dismisses the dialog and nothing is
				// saved.
				new AlertDialog.Builder(mainActivity)
						.setView(wheelView)
						.setTitle(getResources().getString(R.string.goal_step_title))
						.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Same formula as the entries, so index 8 gives 10000; the saved
								// string is what the next click reads back.
								int     goal_step   = wv.getSeletedIndex()*1000 + 2000;
								tvStep.setText(String.valueOf(goal_step));
								IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(goal_step));
							}
						})
						.setNegativeButton(getResources().getString(R.string.action_cancel), null)
						.show();
			}
		});
		bInit = true;
		// Runs after fragView is inflated because initDistance finds its views through fragView.
		initDistance();
		bInit = false;
		LinearLayout llCalorie = (LinearLayout) fragView.findViewById(R.id.llCalorie);
		TextView   tvCalorie   = (TextView) fragView.findViewById(R.id.tvCalorie);

		{
			// Default 300 when nothing is stored; the label adds a space and the calorie unit.
			String strGoalCalorie  = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300));

			tvCalorie.setText(strGoalCalorie + " " + getResources().getString(R.string.calorie_unit));
		}

		llCalorie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				String  strCalorie = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300));
				int curCalorie = Integer.valueOf(strCalorie);
				// 69 entries from 50 to 730 in steps of 10.
				String strArray[] = new String[69];
				for (int i = 0; i < strArray.length; i++) {
					strArray[i] = String.valueOf( i*10 + 50);
				}

				LayoutInflater inflater =  (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View wheelView = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(strArray));
				// Maps the stored calories back to the entry index with the inverse of the entry
				// formula.
				wv.setSeletion((curCalorie - 50)/10);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
				{
					@Override
					public void onSelected(int selectedIndex, String item)
					{
					}
				});

				new AlertDialog.Builder(mainActivity)
						.setView(wheelView)
				.setTitle(R.string.goal_calorie_title)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Index 25 gives 25 * 10 + 50 = 300.
								int     goal_calorie   = wv.getSeletedIndex()*10 + 50;

								tvCalorie.setText(String.valueOf(goal_calorie) + " " + getResources().getString(R.string.calorie_unit));

								IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(goal_calorie));

							}
						})
						.setNegativeButton(R.string.action_cancel, null)
						.show();


			}
		});

		LinearLayout llSleep=(LinearLayout) fragView.findViewById(R.id.llSleep);
		TextView   tvSleep   = (TextView) fragView.findViewById(R.id.tvSleep);

		{
			String strGoalSleep  = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(8));

			// The hour string is appended with no space, unlike the calorie label.
			tvSleep.setText(strGoalSleep + getResources().getString(R.string.sleep_hour));
		}

		llSleep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// 24 entries, 1 to 24 hours; entry i holds i+1.
				String strArray2[] = new String[24];
				for (int i = 0; i < strArray2.length; i++) {
					strArray2[i] = String.valueOf( i + 1);
				}
				String strSleep  = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(8));

				int     goal_sleep   = Integer.valueOf(strSleep);
				LayoutInflater inflater =  (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View wheelView = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(strArray2));
				// Stored 8 hours gives index 7.
				wv.setSeletion(goal_sleep-1);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
				{
					@Override
					public void onSelected(int selectedIndex, String item)
					{
					}
				});

				new AlertDialog.Builder(mainActivity)
						.setView(wheelView)
						.setTitle(R.string.goal_sleep_title)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Index plus one undoes the entry offset: index 7 saves "8".
								int     goal_sleep   = wv.getSeletedIndex() + 1;
								tvSleep.setText(String.valueOf(goal_sleep)  + getResources().getString(R.string.sleep_hour));
								IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(goal_sleep));
							}
						})
						.setNegativeButton(R.string.action_cancel, null)
						.show();
			}
		});

		//同步按钮
		LinearLayout llSync = (LinearLayout) fragView.findViewById(R.id.llSync);
		// The sync row opens a settings screen only when a band is known and connected.
		llSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				//if no band is bound or connected, show an error message
				String strBleCurState = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
				int     bleCurState   = Integer.valueOf(strBleCurState);

				// Requires a stored device address and a state that is neither 0 (disconnected)
				// nor 1 (connecting), as the codes are named in onNotifyBleState. Every other
				// code, including the failure codes 4 and 5, passes.
				if((IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress() != null) && (0 != bleCurState) && (1 != bleCurState)){
					Intent intent = new Intent();

					/*调用setClass函数设置意图要启动的组件*/
					intent.setClass(getActivity(), SetPersonalInfoActivity.class);

					Bundle bundle = new Bundle();

					// Passed to SetPersonalInfoActivity as the "info_type" extra with value 4.
					bundle.putInt("info_type", 4);
					intent.putExtras(bundle);

					startActivity(intent);
				}else{
					new AlertDialog.Builder(getActivity())
							.setMessage(getResources().getString(R.string.app_device_error_not_available))
							 .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
							 {
								 // The OK button only closes the alert.
								 @Override
								 public void onClick(DialogInterface dialog, int which)
								 {
								}
							})
							 .show();

				}
			}
		});
		// Runs last, after the goal rows are wired, so the connection label and receiver are set
		// up on the finished view.
		init(fragView);

		return fragView;
	}

	/**
	 * Shows the stored state before listening, so the label is right even if no broadcast arrives.
	 */
	private void init(View view)
	{
		tvConnectState = (TextView) view.findViewById(R.id.tvConnectState);

		PremierMainActivity fragmentActivity = (PremierMainActivity) getActivity();
		// Without an attached activity neither the label update nor the receiver registration
		// happens.
		if(fragmentActivity == null)
			return;

		String strBleCurState = IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
		// A stored state that is not an integer string makes Integer.valueOf throw here.
		onNotifyBleState(Integer.valueOf(strBleCurState));

		// 注册状态变化广播，回调通知
		IntentFilter filter = new IntentFilter();
		filter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
		// Registered on the activity, so onDetach unregisters from the same activity.
		fragmentActivity.registerReceiver(receiver, filter);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// If the activity is already gone, the unregister step is skipped.
		BleFragmentActivity fragmentActivity = (BleFragmentActivity) getActivity();
		if(fragmentActivity == null)
			return;

		fragmentActivity.unregisterReceiver(receiver);
	}

	/**
	 * Maps a state code to the connection label; codes 0 to 5 have their own strings.
	 */
	public void onNotifyBleState(int newState)
	{
		PremierMainActivity fragmentActivity = (PremierMainActivity) getActivity();
		if(fragmentActivity == null)
			return;

		Resources resources = fragmentActivity.getResources();
		// Codes outside 0 to 5 keep this disconnected text.
		String    state     = resources.getString(R.string.state_disconnected);
		switch (newState)
		{
			case 0:
				state = resources.getString(R.string.state_disconnected);
				break;

			case 1:
				state = resources.getString(R.string.state_connecting);
				break;

			case 2:
				state = resources.getString(R.string.state_connected);
				break;

			case 3:
				state = resources.getString(R.string.state_connected_completed);
				break;

			case 4:
				state = resources.getString(R.string.state_connected_failed);
				break;

			case 5:
				state = resources.getString(R.string.state_send_data_failed);
				break;
		}
		tvConnectState.setText(state);
	}

	/**
	 * Forwards "PREMIER.BLESTATECHANGED_BROADCAST" intents to onNotifyBleState; a missing "state"
	 * extra reads as 0, shown as disconnected.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The filter registers only this action, so this check only guards against other
			// intents.
			if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST"))
			{
				int newBleState = intent.getIntExtra("state", 0);
				onNotifyBleState(newBleState);
			}
		}
	};


	/**
	 * Shows the walking and running distance goals in the stored unit and attaches their wheel
	 * dialogs. Goals are stored in metres, whatever the unit. Unit 0 is km and 1 is mile; other
	 * units leave both labels untouched.
	 */
	private  void initDistance(){

		// Both labels are final because the dialog handlers below update them.
		final TextView tvDistance = (TextView) fragView.findViewById(R.id.tvDistance);
		final TextView tvrunning=(TextView) fragView.findViewById(R.id.tvrunning);
		// Read here for the labels. Each click handler reads the stored goal again, so a value
		// saved by the last dialog is preselected.
		final String  goalDistance  = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"goal_distance", String.valueOf(6000));
		final String  goalDistance_running  = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"goal_distance_running", String.valueOf(8000));
		// Read once here for the labels; each click handler and the update methods read the unit
		// again, so a unit change between clicks is honoured.
		final int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"DistanceUnit", "0"));
		String strDistanceUnit = "";
		switch(distanceUnit)
		{
			case 0:
				strDistanceUnit = getResources().getString(R.string.distance_unit_km);
				// Metres to km for display: 6000 gives 6.0, setScale makes it 6.00, and intValue
				// drops the fraction, so the label reads "6 km". 6500 also reads "6 km".
				float fkm=Float.valueOf(goalDistance)/1000;
				float fkmRunning=Float.valueOf(goalDistance_running)/1000;
				BigDecimal bk = new BigDecimal(fkm);
				BigDecimal bkRunning=new BigDecimal(fkmRunning);
				String strk= String.valueOf(bk.setScale(2,BigDecimal.ROUND_HALF_UP).intValue());
				String strkRunning= String.valueOf(bkRunning.setScale(2,BigDecimal.ROUND_HALF_UP).intValue());
				tvDistance.setText(String.format("%1$s %2$s", strk, strDistanceUnit));
				tvrunning.setText(String.format("%1$s %2$s",strkRunning,strDistanceUnit));
				break;

			case 1:
				strDistanceUnit = getResources().getString(R.string.distance_unit_mile);
				// Metres times KM2MILE over 1000 gives miles, then only whole miles are shown as
				// in the km case. With the existing example, 8047 metres reads back as 5.
				float fmile=Float.valueOf(goalDistance)* CommonAttributes.KM2MILE/1000;
				float fmileRunning=Float.valueOf(goalDistance_running)* CommonAttributes.KM2MILE/1000;
				BigDecimal bm = new BigDecimal(fmile);
				BigDecimal bmRunning=new BigDecimal(fmileRunning);
				String strmile=String.valueOf(bm.setScale(2,BigDecimal.ROUND_HALF_UP).intValue());
				String strmileRunning=String.valueOf(bmRunning.setScale(2,BigDecimal.ROUND_HALF_UP).intValue());
				tvDistance.setText(String.format("%1$s %2$s", strmile, strDistanceUnit));
				tvrunning.setText(String.format("%1$s %2$s",strmileRunning,strDistanceUnit));
				break;
		}

		final LinearLayout llDistance=(LinearLayout) fragView.findViewById(R.id.llDistance);
		// Builds a fresh wheel and dialog on each click, using the stored goal and unit as they
		// are at click time.
		llDistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strArray2[] ;
				LayoutInflater inflater = (LayoutInflater) fragView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View wheelView = inflater.inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
				String goalDistance = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"goal_distance", String.valueOf(6000));
				// Integer division to whole km: 6000 gives 6 and 6999 also gives 6.
				final int goaldistancekm=Integer.parseInt(goalDistance)/1000;
				int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"DistanceUnit", "0"));
				switch (distanceUnit) {
					case 0:
						//Distance
						strArray2 = new String[45];
						for (int i = 0; i < strArray2.length; i++) {
							strArray2[i] = String.valueOf(i * 1 + 1);
						}
						wv.setItems(Arrays.asList(strArray2));
						wv.setSeletion(goaldistancekm-1);
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {
							}
						});
						new AlertDialog.Builder(mainActivity).setView(wheelView).setTitle(R.string.distance)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Index 5 gives 6. updateDistance stores "6000" and
										// returns the label "6 km".
										int goal_distance = wv.getSeletedIndex() * 1 + 1;
										tvDistance.setText(updateDistance(goal_distance + ""));
									}
								}).setNegativeButton(R.string.action_cancel, null).show();
						break;

					case 1:
						//Distance Mile
						int goal_distance_mile=  (int)(Float.valueOf(goalDistance)*CommonAttributes.KM2MILE/1000);
						// 30 entries, 1 to 30 miles, with the same i+1 mapping as the km list.
						strArray2 = new String[30];
						for(int i=0; i<strArray2.length;i++){
							strArray2[i]=String.valueOf( (i*1)+1);
						}
						wv.setItems(Arrays.asList(strArray2));
						wv.setSeletion(goal_distance_mile-1);
						wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
							@Override
							public void onSelected(int selectedIndex, String item) {

							}
						});
						new AlertDialog.Builder(mainActivity).setView(wheelView).setTitle(R.string.distance)
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The chosen miles are passed as text; updateDistance
										// reads the unit again and converts them to metres.
										int     goal_distance   = (wv.getSeletedIndex()*1+1);
										tvDistance.setText(updateDistance(goal_distance+""));
									}
								}) .setNegativeButton(R.string.action_cancel, null).show();
						break;
				}
			}
		});
		// Mirrors the walking row for the running goal, under "goal_distance_running" with default
		// 8000.
		final LinearLayout llrunning=(LinearLayout) fragView.findViewById(R.id.llRunning)	;
			llrunning.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					String strArray2[] ;
					LayoutInflater inflater =  (LayoutInflater) fragView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View wheelView = inflater.inflate(R.layout.wheel_view, null);
					final  WheelView wv = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
					String goalDistance_running = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
							"goal_distance_running", String.valueOf(8000));
					// 8000 gives 8 km, so index 7 is preselected in the km list.
					final int goaldistancekmRunning=Integer.parseInt(goalDistance_running)/1000;
					int distanceUnitRunning = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
							"DistanceUnit", "0"));
					switch (distanceUnitRunning){
						case 0:
							//Distance
							strArray2 = new String[45];
							for(int i=0; i<strArray2.length;i++){

								strArray2[i]=String.valueOf( (i*1)+1);
							}

							wv.setItems(Arrays.asList(strArray2));
							wv.setSeletion(goaldistancekmRunning-1);

							wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
								@Override
								public void onSelected(int selectedIndex, String item)
								{
								}
							});

							new AlertDialog.Builder(mainActivity)
									.setView(wheelView)
									.setTitle(R.string.running_goal)
									.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											int     goal_distance   = (wv.getSeletedIndex()*1+1);
											tvrunning.setText(updateDistance_running(goal_distance+""));
										}
									})
									.setNegativeButton(R.string.action_cancel, null)
									.show();
							break;

						case 1:
							//Distance Mile
							int goal_distance_mile_running=  (int)(Float.valueOf(goalDistance_running)*CommonAttributes.KM2MILE/1000);
							strArray2 = new String[30];
							for(int i=0; i<strArray2.length;i++){
								strArray2[i]=String.valueOf( (i*1)+1);
							}
							wv.setItems(Arrays.asList(strArray2));
							wv.setSeletion(goal_distance_mile_running-1);
							wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
							{
								@Override
								public void onSelected(int selectedIndex, String item)
								{
								}
							});
							new AlertDialog.Builder(mainActivity)
									.setView(wheelView)
									.setTitle(R.string.running_goal)
									.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Index plus one is the chosen miles;
											// updateDistance_running converts and stores them.
											int     goal_distance   =  (wv.getSeletedIndex()*1+1);
											tvrunning.setText(updateDistance_running(goal_distance+""));
										}
									})
									.setNegativeButton(R.string.action_cancel, null)
									.show();
							break;

					}
				}
			});





	}

	// Stores the chosen distance goal and returns the text to display
	private String updateDistance(String dis)
	{
		//km:1000*goal_distance
		String strDistanceValue = "0";
		// Stays empty unless the unit is 0 or 1.
		String strDistanceUnit  = "";

		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"DistanceUnit", "0"));
		switch (distanceUnit)
		{
			case 0:
				strDistanceUnit = getResources().getString(R.string.distance_unit_km);
				try
				{
					// A point after the first character takes the decimal path: "2.5" stores
					// "2500". The wheel passes whole numbers, so "6" goes through the integer path
					// and stores "6000".
					int    index       = dis.indexOf(".");
					float  f;
					if (index > 0)
					{
						f = Float.valueOf(dis);
						f *= 1000;
						strDistanceValue = String.valueOf((int) f);
					} else
					{
						int i = Integer.valueOf(dis) * 1000;
						strDistanceValue = String.valueOf(i);
					}
				} catch (Exception e)
				{
				}
				// A failed parse is caught and leaves "0", which is then stored as the goal.
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", strDistanceValue);

				break;

			case 1:
				strDistanceUnit = getResources().getString(R.string.distance_unit_mile);
				try
				{
					int    index       = dis.indexOf(".");
					float  f;
					if (index > 0)
					{
						f = Float.valueOf(dis);
					} else
					{
						f = Integer.valueOf(dis);
					}

					// The chosen miles, rounded to two decimals, are stored in metres, rounded up so
					// that they read back as the chosen miles: "5" is stored as "8047".
					BigDecimal    b      = new BigDecimal(f);
					double        miles    = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					// Math.ceil keeps the metre value from truncating below the chosen miles when
					// it is read back.
					strDistanceValue = String.valueOf((int) Math.ceil(miles * 1000 / CommonAttributes.KM2MILE));
				} catch (Exception e)
				{
				}
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", strDistanceValue);

				break;

			default:
				// For any other unit nothing is stored, and the returned label is "0" followed by
				// a space and an empty unit.
				dis = "0";
				break;
		}

		// Returns the input text as given, not the stored metres.
		return String.format("%1$s %2$s", dis, strDistanceUnit);
	}

	// Stores the chosen running distance goal and returns the text to display
	private String updateDistance_running(String  run_dis){


		// Stays "0" if parsing fails, and that value is then stored.
		String strDistanceValue = "0";
		String strDistanceUnit  = "";


		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
				"DistanceUnit", "0"));
		switch (distanceUnit)
		{
			case 0:
				strDistanceUnit = getResources().getString(R.string.distance_unit_km);
				try
				{
					// Same parsing as updateDistance: "8" stores "8000".
					int    index       = run_dis.indexOf(".");
					float  f;
					if (index > 0)
					{
						f = Float.valueOf(run_dis);
						f *= 1000;
						strDistanceValue = String.valueOf((int) f);
					} else
					{
						int i = Integer.valueOf(run_dis) * 1000;
						strDistanceValue = String.valueOf(i);
					}
				} catch (Exception e)
				{
				}
				// Saved under the running key, separate from the walking goal.
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance_running", strDistanceValue);

				break;

			case 1:
				strDistanceUnit = getResources().getString(R.string.distance_unit_mile);
				try
				{
					int    index       = run_dis.indexOf(".");
					float  f;
					if (index > 0)
					{
						f = Float.valueOf(run_dis);
					} else
					{
						f = Integer.valueOf(run_dis);
					}

					// As in updateDistance, "5" is stored as "8047". A failed parse stores "0".
					BigDecimal    b      = new BigDecimal(f);
					double        miles    = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					strDistanceValue = String.valueOf((int) Math.ceil(miles * 1000 / CommonAttributes.KM2MILE));
				} catch (Exception e)
				{
				}
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance_running", strDistanceValue);

				break;

			default:
				// Other units store nothing and return "0" with an empty unit.
				run_dis = "0";
				break;
		}

		// Returns the chosen value as entered with the unit label.
		return String.format("%1$s %2$s", run_dis, strDistanceUnit);
	}
}
