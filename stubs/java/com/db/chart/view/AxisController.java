// Stand-in for the chart library's AxisController: where axis labels go.
package com.db.chart.view;

public class AxisController {
	public enum LabelPosition { OUTSIDE }
}
