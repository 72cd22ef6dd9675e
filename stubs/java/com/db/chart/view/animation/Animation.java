// Stand-in for the chart library's Animation: the stand-in chart shows its data at once and then
// runs the end action; the other settings are kept.
package com.db.chart.view.animation;

import com.db.chart.view.animation.easing.BaseEasingMethod;

public class Animation {
	private int alpha = -1;
	private BaseEasingMethod easing;
	private float overlapFactor;
	private int[] order;
	private float startX = -1;
	private float startY;
	private Runnable endAction;

	public Animation setAlpha(int alpha) {
		this.alpha = alpha;
		return this;
	}

	public Animation setEasing(BaseEasingMethod easing) {
		this.easing = easing;
		return this;
	}

	public Animation setOverlap(float factor, int[] order) {
		this.overlapFactor = factor;
		this.order = order;
		return this;
	}

	public Animation setStartPoint(float x, float y) {
		this.startX = x;
		this.startY = y;
		return this;
	}

	public Animation setEndAction(Runnable endAction) {
		this.endAction = endAction;
		return this;
	}

	public Runnable getEndAction() {
		return endAction;
	}
}
