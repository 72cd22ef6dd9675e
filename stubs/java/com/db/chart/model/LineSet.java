// Stand-in for the chart library's LineSet: labelled values and how their line and dots look.
package com.db.chart.model;

import java.util.ArrayList;
import java.util.List;

public class LineSet {
	public final List<String> labels = new ArrayList<String>();
	public final List<Float> values = new ArrayList<Float>();
	public boolean dots;
	public int dotsColor = 0xff000000;
	public int lastDotsColor = 0xff000000;
	public float dotsRadius = 3;
	public float dotsStrokeThickness;
	public int dotsStrokeColor = 0xff000000;
	public int lineColor = 0xff000000;
	public float lineThickness = 2;
	public boolean smooth;

	public void addPoints(String[] labels, float[] values) {
		for (int i = 0; i < labels.length; i++) {
			this.labels.add(labels[i]);
			this.values.add(values[i]);
		}
	}

	public LineSet setDots(boolean dots) {
		this.dots = dots;
		return this;
	}

	public LineSet setDotsColor(int color) {
		dotsColor = color;
		return this;
	}

	public LineSet setLastDotsColor(int color) {
		lastDotsColor = color;
		return this;
	}

	public LineSet setDotsRadius(float radius) {
		dotsRadius = radius;
		return this;
	}

	public LineSet setDotsStrokeThickness(float thickness) {
		dotsStrokeThickness = thickness;
		return this;
	}

	public LineSet setDotsStrokeColor(int color) {
		dotsStrokeColor = color;
		return this;
	}

	public LineSet setLineColor(int color) {
		lineColor = color;
		return this;
	}

	public LineSet setLineThickness(float thickness) {
		lineThickness = thickness;
		return this;
	}

	public LineSet setSmooth(boolean smooth) {
		this.smooth = smooth;
		return this;
	}
}
