// Stand-in for the chart library's Tools: dp to pixel conversion.
package com.db.chart;

import android.content.res.Resources;

public class Tools {
	public static float fromDpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
