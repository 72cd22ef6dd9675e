// Stand-in for android-calendar-card's OnCellItemClick: a tapped day cell.
package com.wt.calendarcard;

import android.view.View;

public interface OnCellItemClick {
	void onCellClick(View v, CardGridItem item);
}
