// Stand-in for android-calendar-card's CheckableLayout: a day cell (one TextView child) that can be checked.
package com.wt.calendarcard;

import android.content.Context;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLayout extends LinearLayout implements Checkable {
	private boolean checked;

	public CheckableLayout(Context context) {
		super(context);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
	}
}
