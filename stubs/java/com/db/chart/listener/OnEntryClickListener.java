// Stand-in for the chart library's OnEntryClickListener: a tapped point of a chart.
package com.db.chart.listener;

import android.graphics.Rect;

public interface OnEntryClickListener {
	void onClick(int setIndex, int entryIndex, Rect rect);
}
