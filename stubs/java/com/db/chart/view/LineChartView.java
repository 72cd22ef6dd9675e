// Stand-in for the chart library's LineChartView: keeps the LineSets it is given and draws a plain
// line chart (straight segments, dots, optional axes and labels); a tap near a point goes to the
// OnEntryClickListener, elsewhere to the view's OnClickListener. Tooltips are child views.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends RelativeLayout {
	private final List<LineSet> data = new ArrayList<LineSet>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnEntryClickListener entryListener;
	private float borderSpacing;
	private boolean xAxis = true;
	private boolean yAxis = true;
	private AxisController.LabelPosition xLabels;
	private AxisController.LabelPosition yLabels;
	private Integer minValue;
	private Integer maxValue;
	private int step = 1;

	public LineChartView(Context context) {
		this(context, null);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public void setOnEntryClickListener(OnEntryClickListener listener) {
		entryListener = listener;
	}

	public void reset() {
		data.clear();
		invalidate();
	}

	public void addData(LineSet set) {
		data.add(set);
	}

	public LineChartView setBorderSpacing(float spacing) {
		borderSpacing = spacing;
		return this;
	}

	public LineChartView setXAxis(boolean show) {
		xAxis = show;
		return this;
	}

	public LineChartView setXLabels(AxisController.LabelPosition position) {
		xLabels = position;
		return this;
	}

	public LineChartView setYAxis(boolean show) {
		yAxis = show;
		return this;
	}

	public LineChartView setYLabels(AxisController.LabelPosition position) {
		yLabels = position;
		return this;
	}

	public LineChartView setAxisBorderValues(int min, int max, int step) {
		minValue = min;
		maxValue = max;
		this.step = Math.max(step, 1);
		return this;
	}

	public void show(Animation animation) {
		setVisibility(VISIBLE);
		invalidate();
		if (animation != null && animation.getEndAction() != null)
			post(animation.getEndAction());
	}

	public void showTooltip(View tooltip) {
		addView(tooltip);
	}

	public void dismissTooltip(View tooltip) {
		removeView(tooltip);
	}

	/** The plot area: the view less the border spacing and room for the labels. */
	private Rect plotArea() {
		int pad = (int) borderSpacing;
		int labelRoom = (int) (paint.getTextSize() * 1.5f);
		return new Rect(pad + (yLabels != null ? labelRoom * 2 : 0), pad,
				getWidth() - pad, getHeight() - pad - (xLabels != null ? labelRoom : 0));
	}

	private float[] point(Rect area, LineSet set, int i, float min, float max) {
		int n = set.values.size();
		float x = n > 1 ? area.left + area.width() * i / (float) (n - 1) : area.centerX();
		float y = area.bottom - area.height() * (set.values.get(i) - min) / (max - min);
		return new float[] { x, y };
	}

	private float min() {
		if (minValue != null)
			return minValue;
		float min = 0;
		for (LineSet set : data)
			for (float v : set.values)
				min = Math.min(min, v);
		return min;
	}

	private float max() {
		float max = maxValue != null ? maxValue : 0;
		if (maxValue == null)
			for (LineSet set : data)
				for (float v : set.values)
					max = Math.max(max, v);
		return max > min() ? max : min() + 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect area = plotArea();
		float min = min(), max = max();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xff888888);
		if (xAxis)
			canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
		if (yAxis)
			canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		if (yLabels != null)
			for (float v = min; v <= max; v += step)
				canvas.drawText(String.valueOf((int) v), borderSpacing,
						area.bottom - area.height() * (v - min) / (max - min), paint);
		// LineSet.smooth is never read, so smooth sets are drawn as straight segments too, where
		// the chart library draws them as curves.
		for (LineSet set : data) {
			int n = set.values.size();
			paint.setColor(set.lineColor);
			paint.setStrokeWidth(set.lineThickness);
			for (int i = 1; i < n; i++) {
				float[] a = point(area, set, i - 1, min, max), b = point(area, set, i, min, max);
				canvas.drawLine(a[0], a[1], b[0], b[1], paint);
			}
			for (int i = 0; i < n; i++) {
				float[] p = point(area, set, i, min, max);
				if (xLabels != null) {
					paint.setColor(0xff888888);
					canvas.drawText(set.labels.get(i), p[0], getHeight() - borderSpacing, paint);
				}
				if (set.dots) {
					paint.setColor(set.dotsStrokeColor);
					canvas.drawCircle(p[0], p[1], set.dotsRadius + set.dotsStrokeThickness, paint);
					paint.setColor(i == n - 1 ? set.lastDotsColor : set.dotsColor);
					canvas.drawCircle(p[0], p[1], set.dotsRadius, paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		Rect area = plotArea();
		float min = min(), max = max();
		float reach = 20 * getResources().getDisplayMetrics().density;
		for (int s = 0; s < data.size(); s++) {
			LineSet set = data.get(s);
			for (int i = 0; i < set.values.size(); i++) {
				float[] p = point(area, set, i, min, max);
				if (entryListener != null && Math.abs(p[0] - event.getX()) < reach
						&& Math.abs(p[1] - event.getY()) < reach) {
					int r = (int) reach;
					entryListener.onClick(s, i, new Rect((int) p[0] - r, (int) p[1] - r, (int) p[0] + r, (int) p[1] + r));
					return true;
				}
			}
		}
		return performClick();
	}
}
