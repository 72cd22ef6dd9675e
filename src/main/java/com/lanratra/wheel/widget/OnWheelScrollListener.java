/*
 * WheelView calls the first method on touch down and the second after it settles on release or
 * cancel.
 */
package com.lanratra.wheel.widget;

/**
 * Told when the user starts and stops turning a WheelView.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
