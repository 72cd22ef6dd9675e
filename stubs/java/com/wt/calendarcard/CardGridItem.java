// Stand-in for android-calendar-card's CardGridItem: the day a cell stands for.
package com.wt.calendarcard;

import java.util.Calendar;

public class CardGridItem {
	private final Calendar date;

	CardGridItem(Calendar date) {
		this.date = date;
	}

	public Calendar getDate() {
		return date;
	}

	public Integer getDayOfMonth() {
		return date.get(Calendar.DAY_OF_MONTH);
	}
}
