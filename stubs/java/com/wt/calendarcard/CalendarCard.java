// Stand-in for android-calendar-card's CalendarCard: one month as six weeks of day cells (days of
// the neighbouring months disabled), with arrows to change month. A tap checks the cell and goes to
// the OnCellItemClick; notifyChanges() renders every cell through the OnItemRender.
package com.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarCard extends LinearLayout {
	private final TextView title;
	private final List<CheckableLayout> cells = new ArrayList<CheckableLayout>();
	private final List<CardGridItem> items = new ArrayList<CardGridItem>();
	private final Calendar month = Calendar.getInstance();
	private OnCellItemClick onCellItemClick;
	private OnCellItemChange onCellItemChange;
	private OnItemRender onItemRender;

	public CalendarCard(Context context) {
		this(context, null);
	}

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		month.set(Calendar.DAY_OF_MONTH, 1);
		LinearLayout header = new LinearLayout(context);
		header.addView(arrow("<", -1));
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(arrow(">", 1));
		addView(header);
		for (int week = 0; week < 6; week++) {
			LinearLayout row = new LinearLayout(context);
			for (int day = 0; day < 7; day++) {
				final CheckableLayout cell = new CheckableLayout(context);
				TextView text = new TextView(context);
				text.setGravity(Gravity.CENTER);
				cell.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						for (CheckableLayout c : cells)
							c.setChecked(c == cell);
						if (onCellItemClick != null)
							onCellItemClick.onCellClick(cell, items.get(cells.indexOf(cell)));
					}
				});
				cells.add(cell);
				row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(row);
		}
		fill();
		notifyChanges();
	}

	private TextView arrow(String text, final int step) {
		TextView arrow = new TextView(getContext());
		arrow.setText(text);
		arrow.setPadding(24, 8, 24, 8);
		arrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, step);
				fill();
				notifyChanges();
				if (onCellItemChange != null)
					onCellItemChange.OnCellItemChange((Calendar) month.clone());
			}
		});
		return arrow;
	}

	private void fill() {
		title.setText(new SimpleDateFormat("yyyy-MM").format(month.getTime()));
		Calendar day = (Calendar) month.clone();
		day.add(Calendar.DAY_OF_MONTH, day.getFirstDayOfWeek() - day.get(Calendar.DAY_OF_WEEK));
		if (day.after(month))
			day.add(Calendar.DAY_OF_MONTH, -7);
		items.clear();
		for (CheckableLayout cell : cells) {
			items.add(new CardGridItem((Calendar) day.clone()));
			cell.setEnabled(day.get(Calendar.MONTH) == month.get(Calendar.MONTH));
			cell.setChecked(false);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public void setOnCellItemClick(OnCellItemClick listener) {
		onCellItemClick = listener;
	}

	public void setOnCellItemChange(OnCellItemChange listener) {
		onCellItemChange = listener;
	}

	public void setOnItemRender(OnItemRender render) {
		onItemRender = render;
	}

	/** Renders every cell again. */
	public void notifyChanges() {
		for (int i = 0; i < cells.size(); i++) {
			CheckableLayout cell = cells.get(i);
			if (onItemRender != null)
				onItemRender.onRender(cell, items.get(i));
			else
				((TextView) cell.getChildAt(0)).setText(items.get(i).getDayOfMonth().toString());
		}
	}
}
