/*
 * Keeps a current index into its adapter plus a pixel offset for the part of a drag that hasn't
 * yet made a whole row. onTouchEvent moves the index each time the drag passes a whole row. On
 * release it rounds the leftover offset to the nearest row and calls setCurrentItem, which clamps
 * the index and zeroes the offset. onDraw paints the items around the index, shifted by the
 * offset, and listeners are called in the order they were added.
 */
package com.lanratra.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical picker: it shows the current item in the middle with its neighbours above and below.
 * Dragging turns it one item per row height; on release it settles on the nearest item and tells
 * the scrolling listeners.
 */
public class WheelView extends View {
	/**
	 * The height is divided into this many rows to get the item height.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private float lastY;
	/**
	 * Pixels the items are shifted down. While dragging it stays within one row, except at the
	 * ends, where the index can't move further.
	 */
	private float offset;
	private boolean scrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(20 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(density);
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		// A new adapter restarts at the first item, so an old index can't point past the new
		// array.
		currentItem = 0;
		offset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index, kept within the items. */
	public void setCurrentItem(int index) {
		currentItem = clamp(index);
		offset = 0;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int clamp(int index) {
		// With no items, count() - 1 is -1 and max lifts it to 0.
		return Math.max(0, Math.min(index, count() - 1));
	}

	private float itemHeight() {
		// Before layout the height is 0, so this falls back to twice the text size, the same row
		// height onMeasure asks for.
		return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS : textPaint.getTextSize() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 5 rows of twice the text size; resolveSize lets an exact or smaller size from
		// the parent win.
		int height = (int) (textPaint.getTextSize() * 2 * VISIBLE_ITEMS);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = itemHeight();
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, linePaint);
		canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, linePaint);
		// One extra row on each side draws items sliding in as the offset moves: i runs from -3 to
		// 3.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count()) {
				continue;
			}
			// Item i sits i rows from the centre, shifted by the drag offset.
			float y = centerY + i * h + offset;
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// ascent is negative, so subtracting half of ascent plus descent centres the text on
			// y.
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (count() == 0) {
			// With no items, touches aren't consumed and no listener is called.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// whole rows dragged past move the current item, the rest stays as offset
			int rows = (int) (offset / itemHeight());
			int target = clamp(currentItem - rows);
			// Only the rows the index actually moved are taken out, so where clamp stops the index
			// at an end, the offset keeps growing.
			offset -= (currentItem - target) * itemHeight();
			currentItem = target;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An up or cancel without a down first is ignored.
			if (!scrolling) {
				break;
			}
			scrolling = false;
			// Rounds the leftover offset: 30 over a row of 50 is 0.6, which rounds to 1 more row
			// back. setCurrentItem then clamps the index and clears the offset.
			setCurrentItem(currentItem - Math.round(offset / itemHeight()));
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
