/*
 * Plain holder of per-stage sleep seconds and chart percentages. A nested map lets one instance
 * carry many others as query rows.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.HashMap;

/**
 * Seconds of each sleep stage in one hour, day or month, plus the chart's percentages.
 * IBraceletplusSQLiteHelper.getSleepHistory hands out one as the result of a query: its
 * getAlHistoryItem() holds the rows, keyed by their time.
 */
public class SleepHistoryItem {
	/**
	 * Seconds per stage. PremierMainFragment turns their sum into ten-minute dial slots by
	 * dividing by 600, and into hours by dividing by 3600.
	 */
	private int mAwake;
	private int mExtremelyLight;
	private int mLight;
	private int mDeep;
	/**
	 * Eight percentage fields, each written by its own setter. Nothing here checks their range or
	 * that they add up to 100.
	 */
	private int mAwakeGoalRate;
	private int mExtremelyLightGoalRate;
	private int mLightGoalRate;
	private int mDeepGoalRate;
	private int mAwakeRate;
	private int mExtremelyLightRate;
	private int mLightRate;
	private int mDeepRate;
	/**
	 * Created with every instance and returned as the live map by getAlHistoryItem, so a query
	 * fills it in place. Readers look rows up by time string, such as "yyyy-MM-dd HH" for hourly
	 * rows.
	 */
	private HashMap<String, SleepHistoryItem> alHistoryItem = new HashMap<String, SleepHistoryItem>();

	public HashMap<String, SleepHistoryItem> getAlHistoryItem() {
		return alHistoryItem;
	}

	public int getmAwake() {
		return mAwake;
	}

	public void setmAwake(int mAwake) {
		this.mAwake = mAwake;
	}

	public int getmExtremelyLight() {
		return mExtremelyLight;
	}

	public void setmExtremelyLight(int mExtremelyLight) {
		this.mExtremelyLight = mExtremelyLight;
	}

	public int getmLight() {
		return mLight;
	}

	public void setmLight(int mLight) {
		this.mLight = mLight;
	}

	public int getmDeep() {
		return mDeep;
	}

	public void setmDeep(int mDeep) {
		this.mDeep = mDeep;
	}

	public void setmAwakeGoalRate(int rate) {
		this.mAwakeGoalRate = rate;
	}

	public void setmExtremelyLightGoalRate(int rate) {
		this.mExtremelyLightGoalRate = rate;
	}

	public void setmLightGoalRate(int rate) {
		this.mLightGoalRate = rate;
	}

	public void setmDeepGoalRate(int rate) {
		this.mDeepGoalRate = rate;
	}

	public void setmAwakeRate(int rate) {
		this.mAwakeRate = rate;
	}

	public void setmExtremelyLightRate(int rate) {
		this.mExtremelyLightRate = rate;
	}

	public void setmLightRate(int rate) {
		this.mLightRate = rate;
	}

	public void setmDeepRate(int rate) {
		this.mDeepRate = rate;
	}
}
