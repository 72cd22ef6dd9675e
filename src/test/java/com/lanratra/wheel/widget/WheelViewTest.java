/*
 * Drags a six-item WheelView of 200 by 500 px with raw touch events and records what the scrolling
 * listener reports. Each drag must produce one start and one end event, turn the wheel by whole
 * items, and stop at the first item rather than go past it.
 */
package com.lanratra.wheel.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.MotionEvent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	@Test
	public void dragTurnsByWholeRowsWithinTheItems() {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
		wheel.setAdapter(new ArrayWheelAdapter<String>(new String[] { "a", "b", "c", "d", "e", "f" }));
		// The wheel is measured and laid out by hand, because it is attached to no window and row
		// heights depend on its size.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 200, 500);
		wheel.setCurrentItem(1);
		final List<String> events = new ArrayList<String>();
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView w) {
				events.add("start " + w.getCurrentItem());
			}

			public void onScrollingFinished(WheelView w) {
				events.add("end " + w.getCurrentItem());
			}
		});

		drag(wheel, 400, 180); // up 2.2 rows of 100 px: two items on
		// 800 px down is eight rows back from item 3, more than the items before it, so the wheel
		// stops at item 0.
		drag(wheel, 100, 900); // far down: stops at the first item
		assertEquals(List.of("start 1", "end 3", "start 3", "end 0"), events);
	}

	private static void drag(View v, float fromY, float toY) {
		// Each drag is a down, a move to the midpoint, a move to the end and an up, at 0, 10, 20
		// and 30 ms.
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
