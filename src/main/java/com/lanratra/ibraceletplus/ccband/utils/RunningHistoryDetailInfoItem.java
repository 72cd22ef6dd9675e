/*
 * Holds one position sample of a run: its running_id, latitude, longitude, altitude, direction,
 * speed, radius, satellite count and locType code, plus macid and uid strings. All fields are
 * public and set by the constructor, and the float coordinates keep about seven significant
 * digits.
 */
package com.lanratra.ibraceletplus.ccband.utils;

public class RunningHistoryDetailInfoItem {

	public int id;
	public String running_id;
	public float latitude;
	public float longitude;
	public int direction;
	public float altitude;
	public int locType;
	public float radius;
	public int satellite_number;
	public int speed;
	public String macid;
	public String uid;

	public RunningHistoryDetailInfoItem(int id, String running_id,
			float latitude, float longitude, int direction, float altitude,
			int locType, float radius, int satellite_number, int speed,
			String macid, String uid) {
		this.id = id;
		this.running_id = running_id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.direction = direction;
		this.altitude = altitude;
		this.locType = locType;
		this.radius = radius;
		this.satellite_number = satellite_number;
		this.speed = speed;
		this.macid = macid;
		this.uid = uid;
	}

}
