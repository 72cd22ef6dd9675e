// Stand-in for the wheelview library's ABTextUtil: dp to pixel conversion.
package com.wangjie.wheelview;

import android.content.Context;

public class ABTextUtil {
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
