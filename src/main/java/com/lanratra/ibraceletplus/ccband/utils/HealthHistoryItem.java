/*
 * Holds a time string with two averaged float values, avgData and avgshrinkvalue, behind getters
 * and setters.
 */
package com.lanratra.ibraceletplus.ccband.utils;

public class HealthHistoryItem {

	private String time;
	private float  avgData;
	private float  avgshrinkvalue;
	
	/**
	 * All three values go through the setters.
	 */
	public HealthHistoryItem(String time,float avgData,float avgshrinkvalue ) {
		// Because setters are called from the constructor, a subclass that overrides one would
		// have its version run before its own fields are initialised.
		this.setTime(time);
		this.setAvgData(avgData);
		this.setAvgshrinkvalue(avgshrinkvalue);
		
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public float getAvgData() {
		return avgData;
	}

	public void setAvgData(float avgData) {
		this.avgData = avgData;
	}

	public float getAvgshrinkvalue() {
		return avgshrinkvalue;
	}

	public void setAvgshrinkvalue(float avgshrinkvalue) {
		this.avgshrinkvalue = avgshrinkvalue;
	}

}
