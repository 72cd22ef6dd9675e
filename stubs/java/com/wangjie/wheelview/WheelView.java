// Stand-in for the wheelview library's WheelView: a scrolling column of items showing five rows;
// a tap selects an item, marks it and reports it to the OnWheelViewListener.
package com.wangjie.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {
	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private static final int VISIBLE_ROWS = 5;
	private final LinearLayout column;
	private final int rowHeight;
	private List<String> items = new ArrayList<String>();
	private int selectedIndex;
	private OnWheelViewListener listener;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rowHeight = ABTextUtil.dip2px(context, 40);
		setVerticalScrollBarEnabled(false);
		column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		addView(column);
	}

	public void setItems(List<String> items) {
		this.items = new ArrayList<String>(items);
		column.removeAllViews();
		for (int i = 0; i < this.items.size(); i++) {
			final int index = i;
			TextView row = new TextView(getContext());
			row.setText(this.items.get(i));
			row.setGravity(Gravity.CENTER);
			row.setTextSize(20);
			// Only a tap selects here. The library's WheelView reports a selection when a scroll
			// comes to rest, but scrolling this stub changes nothing.
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
					if (listener != null)
						listener.onSelected(index, WheelView.this.items.get(index));
				}
			});
			column.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
		}
		select(selectedIndex);
	}

	public void setSeletion(int position) {
		select(position);
	}

	public int getSeletedIndex() {
		return selectedIndex;
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	private void select(int index) {
		selectedIndex = index;
		for (int i = 0; i < column.getChildCount(); i++)
			((TextView) column.getChildAt(i)).setTextColor(i == index ? 0xff0288ce : 0xffbbbbbb);
		final int y = (index - VISIBLE_ROWS / 2) * rowHeight;
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(0, Math.max(y, 0));
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(rowHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
