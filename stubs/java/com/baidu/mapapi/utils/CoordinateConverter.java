// Stand-in for the Baidu map SDK's CoordinateConverter: the stand-in map draws plain coordinates,
// so convert() returns the given point unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	public enum CoordType { COMMON }

	private LatLng point;

	public CoordinateConverter from(CoordType type) {
		// The type is ignored; the Baidu SDK converts from it.
		return this;
	}

	public CoordinateConverter coord(LatLng point) {
		this.point = point;
		return this;
	}

	public LatLng convert() {
		return point;
	}
}
