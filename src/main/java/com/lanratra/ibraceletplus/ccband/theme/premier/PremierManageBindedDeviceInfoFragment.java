/*
 * Shows the account's bound bands in a list fed from the local database. onCreateView wires the
 * back control, builds an adapter over the devices list, loads the list once and registers the
 * receiver. Each broadcast reloads the same list in place, and onDestroyView unregisters the
 * receiver only if it was registered.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleDeviceItem;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lists the bands bound to the account (name, alias, MAC and bind time), as the server's
 * member_device_info stored them; reloaded on PREMIER.ACTION_NOTIFY_UPDATED_BINDED_DEVICE. The
 * back control returns to the profile.
 */
public class PremierManageBindedDeviceInfoFragment extends Fragment {
	private PremierMainActivity mainActivity;
	private View mRootView;
	/**
	 * This is the one list the adapter reads. It is refilled in place and never replaced, so the
	 * adapter always sees the current contents.
	 */
	private final ArrayList<BleDeviceItem> devices = new ArrayList<BleDeviceItem>();
	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (PremierMainActivity) getActivity();
		// With no activity, nothing is registered and mRootView stays null, which onDestroyView
		// checks before unregistering.
		if (mainActivity == null) {
			return null;
		}
		mRootView = inflater.inflate(R.layout.fragment_premier_manage_binded_devices, container, false);
		mRootView.findViewById(R.id.binded_devices_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new PremierSettingUserInfoFragment();
				mainActivity.getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
				mainActivity.setFragment(fragment);
				mainActivity.setmCurFragmentName("PremierSettingUserInfoFragment");
			}
		});

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return devices.size();
			}

			@Override
			public Object getItem(int position) {
				return devices.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The ListView reuses rows. Every field is set on each call, so a recycled row
				// never shows another device's values.
				if (convertView == null) {
					convertView = LayoutInflater.from(mainActivity).inflate(R.layout.binded_device_row_records, parent, false);
				}
				BleDeviceItem item = devices.get(position);
				((TextView) convertView.findViewById(R.id.binded_device_name)).setText(item.getBleDeviceName());
				((TextView) convertView.findViewById(R.id.binded_device_alias)).setText(item.getNickname());
				((TextView) convertView.findViewById(R.id.binded_device_mac)).setText(item.getBleDeviceAddress());
				((TextView) convertView.findViewById(R.id.binded_device_time)).setText(item.getTimestamp());
				return convertView;
			}
		};
		ListView listView = (ListView) mRootView.findViewById(R.id.binded_devices_list);
		// The empty view is shown in place of the list whenever getCount() returns 0.
		listView.setEmptyView(mRootView.findViewById(R.id.binded_devices_empty));
		listView.setAdapter(adapter);
		loadBindedDevices();

		mainActivity.registerReceiver(receiver, new IntentFilter("PREMIER.ACTION_NOTIFY_UPDATED_BINDED_DEVICE"));
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mRootView != null) {
			mainActivity.unregisterReceiver(receiver);
			mRootView = null;
		}
	}

	private void loadBindedDevices() {
		devices.clear();
		// Copying into a TreeMap orders the devices by ascending integer key instead of the source
		// map's order.
		devices.addAll(new TreeMap<Integer, BleDeviceItem>(IBraceletplusSQLiteHelper
				.getBindedDevices(PremierMainActivity.iBraceletplusHelper).getAllItems()).values());
		// Must follow the refill, so the ListView re-reads the count and the rows.
		adapter.notifyDataSetChanged();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after the view is destroyed are ignored.
			if (mRootView != null) {
				loadBindedDevices();
			}
		}
	};
}
