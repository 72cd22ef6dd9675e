// Stand-in for android-calendar-card's OnCellItemChange: the shown month changed.
package com.wt.calendarcard;

import java.util.Calendar;

public interface OnCellItemChange {
	void OnCellItemChange(Calendar date);
}
