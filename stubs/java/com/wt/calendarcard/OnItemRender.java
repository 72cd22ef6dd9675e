// Stand-in for android-calendar-card's OnItemRender: lets the caller dress each day cell.
package com.wt.calendarcard;

public interface OnItemRender {
	void onRender(CheckableLayout v, CardGridItem item);
}
