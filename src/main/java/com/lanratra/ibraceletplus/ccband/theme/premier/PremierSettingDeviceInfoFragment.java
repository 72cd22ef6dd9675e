/*
 * Lists the Bluetooth LE bands near the phone and shows the one chosen as connected. The user can
 * pick a band, drop it, or make it run the call request with its looping icon. onCreateView loads
 * the bound devices and builds the nearby list, then runs init, which wires the buttons, applies
 * the saved link state and registers a broadcast receiver; a self-triggered pull-to-refresh then
 * starts a 5-second scan through the activity. Scan results, link states, auth results and
 * bound-device updates arrive as broadcasts and change two shared lists: nearby devices and the
 * single connected device. onDestroy unregisters the receiver and stops both scan and call.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.BleDeviceItems;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PremierSettingDeviceInfoFragment extends Fragment{
    private View fragView;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private PremierMainActivity mainActivity;
    private String TAG = "PremierSettingDeviceInfoFragment";
    /**
     * Devices seen in the current scan. It is the same list object nearbyListAdapter holds, so it
     * must be changed in place (clear, add, remove) and then followed by notifyDataSetChanged,
     * never replaced.
     */
    private List<BleDeviceItem> BleDeviceNearbyItemList;
    /**
     * Holds at most one entry, the device selected or saved as connected: both selection handlers
     * clear it before adding, and getConnectedListData clears it before reloading from the
     * database.
     */
    private List<BleDeviceItem> BleDeviceConnectedItemList;

    /**
     * Bound devices, read once in onCreateView; scan results and getConnectedListData look up an
     * address here to swap in the stored nickname. It must be loaded before init runs, since init
     * calls getConnectedListData.
     */
    private BleDeviceItems items;
    private listDeviceViewAdapter nearbyListAdapter = null;
    private LinearLayout main_tab_device_layout,main_tab_home_layout,main_tab_person_layout;
    /**
     * True while a scan started by updateData or scanDevices(true) runs; updateData toggles on it,
     * so a second pull stops a running scan.
     */
    protected boolean scaning = false;
    /**
     * True between a start request and the matching stop request in callBand; callBand ignores a
     * repeated start or stop, so only real transitions send anything to the band.
     */
    protected boolean calling = false;
    private Thread mScanningThread;
    /**
     * Carries only the 5-second abortSearchingBand timeout; removeCallbacksAndMessages(null) on it
     * cancels that timeout.
     */
    protected Handler scaningBandHandle = new Handler();
    /**
     * Carries the searchingBand animation frames; clearing it only stops the frames, while
     * callBand(false) is what resets calling and sends the stop request.
     */
    private Handler searchingBandHandle = new Handler();
    /**
     * Frames of the call animation, picked in turn by searchingBandFrame modulo 4; the first frame
     * is also the idle icon that callBand(false) restores.
     */
    private int[] searching_band_icon_set ={
            R.drawable.searchband,
            R.drawable.searchband01,
            R.drawable.searchband02,
            R.drawable.searchband03,
    };

    private int searchingBandFrame = 0;
    Runnable searchingBand = new Runnable() {
        @Override
        public void run() {
            // Four frames cycle every 200 ms. The counter is bumped before the check, so 41 frames
            // are shown: the first 200 ms after callBand(true) and the last at about 8200 ms.
            // After that the call is stopped. callBand(true) starts each call's count from 0.
            btCallBand.setImageResource(searching_band_icon_set[(searchingBandFrame++)%searching_band_icon_set.length]);
            if (searchingBandFrame <= 40) {
                searchingBandHandle.postDelayed(this, 200);
            }else {
                callBand(false);
            }
        }
    };
    /**
     * Posted by updateData 5000 ms after a scan starts: it stops the scan and closes the
     * pull-to-refresh header, so each pull scans for at most 5 s unless stopped earlier.
     */
    Runnable abortSearchingBand = new Runnable() {
        @Override
        public void run() {
            scanDevices(false);
            mPtrFrame.refreshComplete();
        }
    };
    /**
     * Panel for the connected device: shown when a device is selected or saved, hidden on
     * disconnect, when no device is saved, or on an unknown link state.
     */
    LinearLayout llConnected;
    TextView tvConnectedName,tvConnectedAddress;
    private ImageView btCallBand,btDisconnect;
    private TextView tvConnectState;

    private PtrClassicFrameLayout mPtrFrame;

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_device_premier_ptr, container, false);

        // Every later step calls into PremierMainActivity, so without it the fragment returns no
        // view at all.
        mainActivity = (PremierMainActivity) getActivity();
        if(mainActivity == null) return null;

        // The helper must exist before getBindedDevices reads from it below.
        initDb();

        LinearLayout llMenu = (LinearLayout)fragView.findViewById(R.id.llMenu);
        // The menu switches the content pane to the main screen, records it on the activity and
        // closes the side pane.
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremierMainFragment secondFragment = new PremierMainFragment();
                mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, secondFragment).commit();
                mainActivity.setFragment(secondFragment);
                mainActivity.setmCurFragmentName("PremierMainFragment");
                mainActivity.closePane();
            }
        });

        // The prompt is shown only when location is off and SysUtils.checkAndroid6() holds; the
        // settings button tries the location settings screen and falls back to general settings,
        // while OK just closes the dialog.
        boolean gpsIsOpen = SysUtils.gpsIsOpen(mainActivity);
        if (!gpsIsOpen && SysUtils.checkAndroid6()) {
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.android_6_needs_location_title)
                    .setMessage(R.string.android_6_needs_location_message)
                    .setNeutralButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            Intent intent = new Intent();
                            intent      // open locations settings
                                    .setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                try {
                                    intent  // open general settings if location settings not available
                                            .setAction(Settings.ACTION_SETTINGS)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e2) { }
                            }
                        }
                    })
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }

        // Order matters: items and both lists must exist before the adapter is built and before
        // init, whose getConnectedListData and receiver read them.
        items = IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper);
        BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
        BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();

        final ListView nearbyListView = (ListView)fragView.findViewById(R.id.nearby_device_listView);
        // The adapter keeps a reference to BleDeviceNearbyItemList, so later changes to that list
        // show after notifyDataSetChanged.
        nearbyListAdapter = new listDeviceViewAdapter(mainActivity, BleDeviceNearbyItemList);
        nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
        nearbyListView.setAdapter(nearbyListAdapter);

        // Tapping a row does the same as tapping its connect button in getView; the row's
        // ViewHolder supplies the address to connect to.
        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    mainActivity.resetAuthInfo();

                    // This only stops the animation frames; callBand(false) further down resets
                    // calling and sends the stop request.
                    searchingBandHandle.removeCallbacksAndMessages(null);

                    ViewHolder holder = (ViewHolder) view.getTag();
                    BleDeviceItem connectItem = null;
                    // Stopping the scan also cancels the 5 s timeout and closes the refresh
                    // header.
                    scanDevices(false);
                    String mac = holder.mac;
                    //将先连接的，再连接的设备信息放进去...
                    if(BleDeviceConnectedItemList.size() == 1) {
                        BleDeviceItem bleDeviceItem = BleDeviceConnectedItemList.get(0);
                        BleDeviceNearbyItemList.add(bleDeviceItem);
                    }
                    // The address match is case-insensitive and only the first match is moved; if
                    // nothing matches, nothing is saved or reconnected.
                    for (Iterator<BleDeviceItem> it = BleDeviceNearbyItemList.iterator(); it.hasNext(); ) {
                        BleDeviceItem bleDeviceItem = it.next();
                        if(bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(mac)){
                            connectItem = bleDeviceItem;
                            BleDeviceConnectedItemList.clear();
                            BleDeviceConnectedItemList.add(connectItem);
                            it.remove();
                            break;
                        }
                    }
                    if(connectItem == null) {
                        Log.w("BLE service", "connect item is null");
                        return ;
                    }

                    // The choice is saved before reconnecting, so getConnectedListData and later
                    // starts find this device.
                    IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(),"xMan");
                    // The stop request goes out over the old link before disconnect(false) drops
                    // it; reconnectBleDevice then targets the chosen address.
                    callBand(false);
                    mainActivity.disconnect(false);
                    mainActivity.reconnectBleDevice(connectItem.getBleDeviceAddress());

                    // 此处，刷新 UI
                    nearbyListAdapter.notifyDataSetChanged();

                    PremierMainActivity.FirstStartAppByDevice = true;

                    if(llConnected != null) {
                        llConnected.setVisibility(View.VISIBLE);
                        tvConnectedName.setText(connectItem.getBleDeviceName());
                        tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // init needs items and BleDeviceConnectedItemList from above. mPtrFrame is not yet
        // assigned here, so nothing init calls may reach scanDevices.
        init(fragView);

        // header
        mPtrFrame = (PtrClassicFrameLayout) fragView.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull, and the auto refresh below, toggles scanning through updateData.
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list is empty or scrolled to its very top, e.g.
                // first visible position 0 with its first row's top at 0 px; otherwise the gesture
                // scrolls the list.
                return nearbyListView.getChildCount() <= 0 || (nearbyListView.getFirstVisiblePosition() == 0 && nearbyListView.getChildAt(0).getTop() == 0);
            }
        });

        // About 100 ms after the view is built, the header refreshes by itself. This calls
        // onRefreshBegin and so starts the first scan without a pull.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        // setupViews is an empty hook here that subclasses may override to adjust the header.
        setupViews(mPtrFrame);

        // bottom tab bar
        main_tab_device_layout   = (LinearLayout)fragView.findViewById(R.id.main_tab_device_layout);
        main_tab_home_layout   = (LinearLayout)fragView.findViewById(R.id.main_tab_home_layout);
        main_tab_person_layout   = (LinearLayout)fragView.findViewById(R.id.main_tab_person_layout);

        //绑定事件
        main_tab_person_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremierSettingPersonCenterFragment secondFragment = new PremierSettingPersonCenterFragment();
                mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, secondFragment).commit();
                mainActivity.setFragment(secondFragment);
                mainActivity.setmCurFragmentName("PremierSettingPersonCenterFragment");
            }
        });
        main_tab_home_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremierMainFragment secondFragment = new PremierMainFragment();
                mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, secondFragment).commit();
                mainActivity.setFragment(secondFragment);
                mainActivity.setmCurFragmentName("PremierMainFragment");
            }
        });
        return fragView;
    }

    /**
     * Toggles a scan. When idle it empties the nearby list, marks scanning and arms the 5 s abort;
     * when already scanning it clears the flag and the timeout. scanDevices then gets the new
     * flag, e.g. false on a second pull, which stops the scan and closes the header.
     */
    protected void updateData() {
        if(!scaning) {
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();
            scaning = true;
            scaningBandHandle.postDelayed(abortSearchingBand, 5000);
        }else{
            scaning = false;
            scaningBandHandle.removeCallbacksAndMessages(null);
        }

        scanDevices(scaning);
    }

    private void initDb() {
        // Opens the app database file at schema version 2; this helper feeds getBindedDevices,
        // while the other database calls use the activity's static helper.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(mainActivity, "ibraceletplus.db", null, 2);
    }

    /**
     * Empty hook called with the auth result code (200 when the extra is missing); subclasses may
     * override it.
     */
    protected void onNotifyAuthDevice(int error_code){}

    protected void setupViews(PtrClassicFrameLayout ptrFrame) {
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in init, then stops the scan and sends the stop request if
        // a call is running.
        mainActivity.unregisterReceiver(receiver);
        scanDevices(false);
        callBand(false);
        super.onDestroy();
    }

    /**
     * Handles the five actions registered in init. It is registered without a handler, so it runs
     * on the main thread and may touch views and lists directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
                // A missing state extra counts as 0, the disconnected state.
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            } else if (action.equals("PREMIER.SCANDEVICEDATA_BROADCAST")) {
                final String device_name = intent.getStringExtra("device_name");
                final String device_mac_address= intent.getStringExtra("device_mac_address");
                final int rssi = intent.getIntExtra("device_rssi", 0);

                // Results without a name are dropped, and so are trimmed names for which
                // getDeviceNameSupport returns 0.
                if(device_name == null) {
                    return ;
                }

                String name = device_name.trim();
                if(PremierSettingDeviceInfoFragment.this.getDeviceNameSupport(name) == 0) {
                    return ;
                }

                boolean isExists = false;
                String fromMap = "";
                // Looks for a stored nickname for this address; each entry is checked with no
                // break, so if several match, the last one visited wins.
                for (Iterator<Map.Entry<Integer, BleDeviceItem>> it = items.getAllItems().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Integer, BleDeviceItem> entry = it.next();
                    BleDeviceItem item = entry.getValue();
                    if (item.getBleDeviceAddress().equalsIgnoreCase(device_mac_address)) {      // 已经绑定了
                        fromMap = item.getNickname();
                    }
                }

                // A device already listed, nearby or connected, only has its RSSI updated; this
                // branch sends no notifyDataSetChanged.
                for(BleDeviceItem bleDeviceItem : BleDeviceNearbyItemList){
                    if(bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(device_mac_address)){
                        bleDeviceItem.setRssi(rssi);
                        isExists = true;
                        break;
                    }
                }
                for(BleDeviceItem bleDeviceItem : BleDeviceConnectedItemList){
                    if(bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(device_mac_address)){
                        bleDeviceItem.setRssi(rssi);
                        isExists = true;
                        break;
                    }
                }

                // A new device is named by its nickname when one exists, else by the trimmed
                // advertised name. The list is re-sorted with ComparatorBleDeviceItem on every
                // addition, before the view refresh.
                if(!isExists) {
                    BleDeviceItem item;
                    if (fromMap.length() > 0) {
                        item = new BleDeviceItem(fromMap, device_mac_address, fromMap, "", rssi, "xMan");
                    } else {
                        item = new BleDeviceItem(name, device_mac_address, fromMap, "", rssi, "xMan");
                    }

                    BleDeviceNearbyItemList.add(item);
                    Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
                    nearbyListAdapter.notifyDataSetChanged();
                }
            } else if(action.equals("com.lanratra.ibraceletplus.ccband.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
                // A stack error only changes the status text; buttons and lists are left as they
                // are.
                String string = mainActivity.getResources().getString(R.string.state_ble_stack_error);
                tvConnectState.setText(string);
            } else if(action.equals("PREMIER.ACTION_NOTIFY_AUTH_DEVICE")) {
                int error_code = intent.getIntExtra("error_code", 200);
                onNotifyAuthDevice(error_code);
            } else if(action.equals("PREMIER.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
                onNotifyUpdatedBindedDevice();
            }
        }
    };

    /**
     * Starts or stops the activity's scan and keeps local state in step. Enabling clears the
     * nearby list and sets scaning. Disabling clears scaning, cancels the 5 s abort timeout and
     * closes the pull-to-refresh header, so it needs mPtrFrame assigned.
     */
    private void scanDevices(boolean enable) {
        mainActivity.scanLeDevice(enable);
        if(enable) {
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();
            scaning = true;
        }else{
            scaning = false;
            if(mScanningThread != null) {
                mScanningThread.interrupt();
                mScanningThread = null;
            }

            scaningBandHandle.removeCallbacksAndMessages(null);

            mPtrFrame.refreshComplete();
        }
    }


    /**
     * Sends a 4-byte request through the activity with bytes 0–1 fixed: a start request carries
     * 0x01,0x01 in bytes 2–3 and a stop request 0xa1,0xa1. Only a change of state acts;
     * callBand(true) while calling, or callBand(false) while idle, sends nothing.
     */
    private void callBand(boolean enable) {
        final byte[] req_data = new byte[4];
        req_data[0] = (byte)0xf3;
        req_data[1] = (byte)0x01;
        req_data[2] = (byte)0x01;
        if(!calling) {
            if(enable) {
                req_data[2] = (byte)0x01;
                req_data[3] = (byte)0x01;
                calling = true;
                searchingBandFrame = 0;
                // The first frame appears after 200 ms; searchingBand then reposts itself until it
                // calls callBand(false).
                searchingBandHandle.postDelayed(searchingBand, 200);
                mainActivity.sendBleReq(req_data);
            }
        }else {
            if(!enable) {
                req_data[2] = (byte) 0xa1;
                req_data[3] = (byte) 0xa1;
                calling = false;
                searchingBandHandle.removeCallbacksAndMessages(null);
                btCallBand.setImageResource(R.drawable.searchband);
                mainActivity.sendBleReq(req_data);
            }
        }
    }

    private void init(View view) {
		Log.i(TAG, "init");
		tvConnectState = (TextView) view.findViewById(R.id.tvConnectState);
        llConnected = (LinearLayout) view.findViewById(R.id.llConnected);
        tvConnectedName = (TextView) view.findViewById(R.id.tvConnectedName);
        tvConnectedAddress = (TextView) view.findViewById(R.id.tvConnectedMac);
        btCallBand = (ImageView) view.findViewById(R.id.btCallBand);
        btDisconnect = (ImageView) view.findViewById(R.id.btDisconnect);

        // While the activity reports a history sync, the button only shows a toast; otherwise it
        // flips the call state.
        btCallBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PremierMainActivity.isSyncHistory) {
                    Toast.makeText(mainActivity, getResources().getString(R.string.syncing), Toast.LENGTH_SHORT).show();
                    return ;
                }
                callBand(!calling);
            }
        });

        // Drops the device: clears the saved device, stops any call, disconnects, empties the
        // connected list, hides the panel and blanks the activity's device info.
        btDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchingBandHandle.removeCallbacksAndMessages(null);

                IBraceletplusSQLiteHelper.deleteDeviceInfoData(PremierMainActivity.iBraceletplusHelper, "");
                // A call is stopped while the link is still up, then the link is dropped.
                callBand(false);
                mainActivity.disconnect(true);

                BleDeviceConnectedItemList.clear();
                llConnected.setVisibility(View.INVISIBLE);
                mainActivity.setDeviceInfo("", "");
            }
        });

        // Fills the connected panel from the saved device before the first state update.
        getConnectedListData();

		// The last link state saved in the running data (default 0, disconnected) is applied so
		// the status text and call button are right before any broadcast arrives.
		String strBleState = IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
        int state = Integer.valueOf(strBleState);

		Log.i("mytest","Device init state :"+state);
        onNotifyBleState(state);


        // Registration comes after onNotifyBleState and is undone in onDestroy.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("PREMIER.SCANDEVICEDATA_BROADCAST");

        intentFilter.addAction("com.lanratra.ibraceletplus.ccband.bluetooth.le.ACTION_GATT_STACK_ERROR");
        intentFilter.addAction("PREMIER.ACTION_NOTIFY_AUTH_DEVICE");
        intentFilter.addAction("PREMIER.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");

		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mainActivity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mainActivity.registerReceiver(receiver, intentFilter);
		}

		initDeviceNameSupportMap();
    }

    /**
     * Static and filled from init, so all instances share it; lookups made before the first init
     * find nothing and getDeviceNameSupport returns 0. Every listed name maps to 1.
     */
    public static HashMap<String, Integer> deviceName2SupportMap = new HashMap<String, Integer>();
    private void initDeviceNameSupportMap() {
	    deviceName2SupportMap.put("B108 LEWOXXXXXXXXXX", 1);
        deviceName2SupportMap.put("LEWOXXXXXXXXXX", 1);
        deviceName2SupportMap.put("SMARTXXXXXXXXX", 1);
        deviceName2SupportMap.put("AktifiteXXXXXXXXXX", 1);
        deviceName2SupportMap.put("EIROGAXXXXXXXXX", 1);
        deviceName2SupportMap.put("CC Band", 1);
        deviceName2SupportMap.put("PulzzXXXXXXXX", 1);

        deviceName2SupportMap.put("FT905HR", 1);
        deviceName2SupportMap.put("SW305", 1);
        deviceName2SupportMap.put("MY9520BK", 1);
	}

    /**
     * Returns the map value for the part of the name before the first dot, or 0 if that part is
     * unknown. E.g. "SW305.2" becomes "SW305" and gives 1, while "SW306" gives 0. The scan
     * receiver drops names that give 0.
     */
    protected int getDeviceNameSupport(String name) {
        if(name.contains(".")) {
            name = name.split("\\.", -1)[0];
        }

        if(deviceName2SupportMap.containsKey(name)) {
            return deviceName2SupportMap.get(name);
        }
        return 0;
    }

    /**
     * Re-reads the saved device into the connected list and panel, using the bound-device map
     * loaded in onCreateView.
     */
    protected void onNotifyUpdatedBindedDevice() {
		Log.i(TAG, "onNotifyUpdatedBindedDevice");
        getConnectedListData();
	}


    /**
     * Maps a link state to status text and call-button state: 0 disconnected, 1 connecting, 2
     * connected, 3 completed, 4 failed, 5 send failed, as the string resources name them. States
     * 0, 1 and 4 stop a running call, and 0 and 1 also disable the button. State 2 also starts the
     * activity's auth thread. Any other value hides the connected panel and leaves the text as
     * disconnected.
     */
    public void onNotifyBleState(int state) {
        final Resources resources = mainActivity.getResources();
        String stateString = resources.getString(R.string.state_disconnected);
        switch (state) {
            case 0: {
                callBand(false);
                searchingBandHandle.removeCallbacksAndMessages(null);
                stateString = resources.getString(R.string.state_disconnected);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
            }
            break;
            case 2:
                stateString = resources.getString(R.string.state_connected);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);

                // 开始 认证设备 启动
                mainActivity.startAuthDeviceThread();
                break;
            case 1:
                callBand(false);
                stateString = resources.getString(R.string.state_connecting);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
                break;
            case 3:
                stateString = resources.getString(R.string.state_connected_completed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;
            case 4:
                callBand(false);
                stateString = resources.getString(R.string.state_connected_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;
            case 5:
                stateString = resources.getString(R.string.state_send_data_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;
            default:
                llConnected.setVisibility(View.INVISIBLE);
        }
        tvConnectState.setText(stateString);
    }
	
    /**
     * Rebuilds the connected list from the saved device. A non-null address means a device is
     * saved; its first matching nickname replaces the name, the panel is shown and true is
     * returned. Otherwise the panel is hidden and false is returned.
     */
    public boolean getConnectedListData() {
		Log.i(TAG, "getConnectedListData");
        BleDeviceConnectedItemList.clear();

        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper);
        if(item.getBleDeviceAddress() != null){
            String name = item.getBleDeviceName();
            String deviceAddress = item.getBleDeviceAddress();

            String fromMap = "";
            for (Iterator<Map.Entry<Integer, BleDeviceItem>> it = items.getAllItems().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, BleDeviceItem> entry = it.next();
                BleDeviceItem itemMap = entry.getValue();
                if (itemMap.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {      // 已经绑定了
                    fromMap = itemMap.getNickname();
                    break;
                }
            }

            if(fromMap.length() > 0) {
                item.setBleDeviceName(fromMap);
                name = fromMap;
            }

            BleDeviceConnectedItemList.add(item);
            if(llConnected != null) {
                llConnected.setVisibility(View.VISIBLE);
                tvConnectedName.setText(name);
                tvConnectedAddress.setText(deviceAddress);
            }
            return true;
        }else{
            if(llConnected != null) {
                llConnected.setVisibility(View.INVISIBLE);
            }
        }
        return false;
    }

    /**
     * Adapter over the shared list given in the constructor; each row's connect button repeats the
     * list's item-click handling, using the address kept in the row's ViewHolder.
     */
    class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener{
        private static final int DEVICE_NEARBY = 0;
        private int type;
        protected AnimationDrawable adCallBand;
        int count = 0;
        float xDown = 0;float yDown = 0;float xUp = 0;float yUp = 0;
        Context local_context;
        private LayoutInflater layoutInflater;
        private List<BleDeviceItem> itemList;

        public listDeviceViewAdapter(Context context,List<BleDeviceItem> list) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            local_context = context;
            itemList = list;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the BleDeviceItem; the click handlers reach the device
            // through the ViewHolder's mac instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BleDeviceItem item = itemList.get(position);
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // gets its own holder and listener.
            convertView = layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);
            ViewHolder holder = new ViewHolder();
            convertView.setTag(holder);
            holder.name = (TextView) convertView.findViewById(R.id.ItemTitle);
            holder.address = (TextView) convertView.findViewById(R.id.ItemDate);
            holder.rssi = (TextView) convertView.findViewById(R.id.ItemRssi);
            holder.signal = (ImageView) convertView.findViewById(R.id.ivSignal);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.btConnect);
            // The holder is also set on the button so its click handler can read the row's
            // address.
            imageView.setTag(holder);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same steps as the list's item click in onCreateView; keep the two in
                    // step when changing either.
                    try {
                        mainActivity.resetAuthInfo();
                        searchingBandHandle.removeCallbacksAndMessages(null);

                        ViewHolder holder = (ViewHolder) v.getTag();

                        BleDeviceItem connectItem = null;
                        scanDevices(false);
                        String mac = holder.mac;
                        //将先连接的，再连接的设备信息放进去...
                        if(BleDeviceConnectedItemList.size() == 1) {
                            BleDeviceItem bleDeviceItem = BleDeviceConnectedItemList.get(0);
                            BleDeviceNearbyItemList.add(bleDeviceItem);
                        }
                        for (Iterator<BleDeviceItem> it = BleDeviceNearbyItemList.iterator(); it.hasNext(); ) {
                            BleDeviceItem bleDeviceItem = it.next();
                            if(bleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(mac)){
                                connectItem = bleDeviceItem;
                                BleDeviceConnectedItemList.clear();
                                BleDeviceConnectedItemList.add(connectItem);
                                it.remove();
                                break;
                            }
                        }
                        if(connectItem == null) {
                            Log.w("BLE service", "connect item is null");
                            return ;
                        }

                        IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "xMan");
                        callBand(false);
                        mainActivity.disconnect(false);
                        mainActivity.reconnectBleDevice(connectItem.getBleDeviceAddress());

                        // 此处，刷新 UI
                        nearbyListAdapter.notifyDataSetChanged();

                        PremierMainActivity.FirstStartAppByDevice = true;

                        if(llConnected != null) {
                            llConnected.setVisibility(View.VISIBLE);
                            tvConnectedName.setText(connectItem.getBleDeviceName());
                            tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("BLE service" , "ble connect ble device: excption");
                    }
                }
            });

            holder.name.setText(item.getBleDeviceName());
            holder.address.setText(item.getBleDeviceAddress());
            int rssi = item.getRssi();
            holder.rssi.setText(String.valueOf(rssi));
            int rssiResid;
            // Signal icon by RSSI in dBm: above -65 three bars, above -80 two, above -95 one,
            // otherwise none. E.g. -70 gives signal2, and exactly -95 gives signal0.
            if(rssi > -65){
                rssiResid = R.drawable.icon_device_signal3;
            }else if(rssi > -80){
                rssiResid = R.drawable.icon_device_signal2;
            }else if(rssi > -95){
                rssiResid = R.drawable.icon_device_signal1;
            }else{
                rssiResid = R.drawable.icon_device_signal0;
            }
            holder.signal.setImageResource(rssiResid);
            // The address is stored last; both click paths match it against the nearby list.
            holder.mac = item.getBleDeviceAddress();
            return convertView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

	/**
	 * Per-row references set in getView; mac is the only field the click handlers read.
	 */
	private class ViewHolder {
        TextView name;
		TextView address;
		TextView rssi;
		ImageView signal;
		String mac;
	}
}
