// Stand-in for the Baidu location SDK's BDLocation: one fix, made from an android.location.Location.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		// These are the fix's own coordinates, whatever coordinate type the option names, whereas
		// the Baidu SDK converts to that type.
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public float getDirection() {
		return location.getBearing();
	}

	public double getAltitude() {
		return location.getAltitude();
	}

	/** 61 for a GPS fix, 161 for a network fix, as the Baidu SDK numbers them. */
	public int getLocType() {
		return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
	}

	public int getSatelliteNumber() {
		return location.getExtras() == null ? 0 : location.getExtras().getInt("satellites", 0);
	}

	public float getRadius() {
		return location.getAccuracy();
	}

	/** Speed in km/h, as the Baidu SDK gives it. */
	public float getSpeed() {
		return location.getSpeed() * 3.6f;
	}
}
