// Stand-in for the Baidu map SDK's DistanceUtil: hands on to android.location.Location.distanceBetween.
package com.baidu.mapapi.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
	/** Distance in metres between two points. */
	public static double getDistance(LatLng p1, LatLng p2) {
		float[] results = new float[1];
		Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
		return results[0];
	}
}
