/*
 * A value pair for the sleep dial, fixed in the constructor: the stage code and the sweep angle,
 * read through two getters.
 */
package com.lanratra.ibraceletplus.ccband.utils;

/**
 * One segment of the sleep dial: its stage (1 awake, 2 light, 3 deep, 4 very deep) and its
 * angle in degrees.
 */
public class SleepItem {
	private int mType;
	private float mAngle;

	public SleepItem(int mType, float mAngle) {
		this.mType = mType;
		this.mAngle = mAngle;
	}

	public int getmType() {
		return mType;
	}

	public float getmAngle() {
		return mAngle;
	}
}
