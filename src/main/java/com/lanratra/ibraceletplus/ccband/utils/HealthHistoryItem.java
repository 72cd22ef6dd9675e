package com.lanratra.ibraceletplus.ccband.utils;

public class HealthHistoryItem {

	private String time;
	private float  avgData;
	private float  avgshrinkvalue;
	
	/**
	 * x is the time label, y the average value and z the average shrinkvalue. All three go through
	 * the setters.
	 */
	public HealthHistoryItem(String x,float y,float z ) {
		this.setTime(x);
		this.setAvgData(y);
		this.setAvgshrinkvalue(z);
		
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
