/*
 * Builds its content in code, a horizontal row on white holding a spinner and a text view, so no
 * layout resource is needed. setTips changes the text at any time after construction.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinner and one line of text, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
	private TextView tvTips;

	public LoadingDialog(Context context) {
		super(context);
		// The title must be removed before setContentView, since window features are fixed once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Converts 16 dp to pixels for the current density, for example 32 px at density 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(new ProgressBar(context));
		tvTips = new TextView(context);
		tvTips.setPadding(pad, 0, 0, 0);
		tvTips.setTextColor(Color.BLACK);
		layout.addView(tvTips);
		setContentView(layout);
		// A transparent window background hides the default dialog frame, leaving only the white
		// row visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setTips(String tips) {
		tvTips.setText(tips);
	}
}
