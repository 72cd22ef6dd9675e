/*
 * One static conversion from dip to pixels, using the display density of the given context.
 */
package com.lanratra.ibraceletplus.ccband.widget;

import android.content.Context;

/**
 * Screen measures for the chart views.
 */
public class DeviceInfo {

	/** dip to whole pixels, rounded. */
	public static int DipToPixels(Context context, int dip) {
		// Adding 0.5 before the truncating cast rounds half up: 3 dip at density 1.5 is 4.5, which
		// gives 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
