/*
 * CompoundButton supplies the checked state, the toggle on click and the change listener; this
 * class only sizes and paints the control. onDraw reads isChecked on every pass, so the colour and
 * knob side always follow the current state.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A two-state switch for layouts: a tap toggles it, and CompoundButton keeps the checked state
 * and calls the OnCheckedChangeListener. Drawn as a rounded track with a round knob, right and
 * coloured when on.
 */
public class SwitchButton extends CompoundButton {
	private static final int ON_COLOR = 0xFF4CAF50;
	private static final int OFF_COLOR = 0xFFBDBDBD;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A click reaches CompoundButton's toggle only when the view is clickable.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Wants 48 by 28 dip; resolveSize lets an exact or smaller size from the parent win.
		setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// A radius of half the height gives the track semicircular ends and makes the knob as tall
		// as the view.
		float r = h / 2;
		paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
		track.set(0, 0, w, h);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(Color.WHITE);
		// When on, the knob's centre sits r from the right end; when off, r from the left. Its
		// radius is 2 dip less than r, which leaves a ring of track around it.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, paint);
	}
}
