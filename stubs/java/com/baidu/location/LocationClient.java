// Stand-in for the Baidu location SDK's LocationClient: hands on to android.location.LocationManager
// and reports each fix as a BDLocation to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String TAG = "LocationClient";
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener systemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation bd = new BDLocation(location);
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(bd);
			if (option.scanSpan < 1000)
				stop();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		// Only openGps and mode are read here, to pick the provider. coorType, needAddress and
		// ignoreKillProcess are never used, whereas the Baidu SDK converts coordinates and adds an
		// address.
		String provider = option.openGps || option.mode == LocationClientOption.LocationMode.Device_Sensors
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0, systemListener,
					Looper.getMainLooper());
			started = true;
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "location updates refused: " + e);
		}
	}

	public void stop() {
		if (!started)
			return;
		manager.removeUpdates(systemListener);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
