/*
 * A holder of public fields for one chart: header texts (title, last value and its time, average,
 * goal), layout measures in dip, the period and activity codes, the unit setting, the axis rows,
 * and the column data in three maps for sport, sleep and health. Only title is set by the
 * constructor. Every other field starts as 0 or null until the caller fills it, and nothing here
 * checks that the codes are in their listed ranges.
 */
package com.lanratra.ibraceletplus.ccband.widget;

import java.util.HashMap;
import java.util.List;

import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;

/**
 * What newDupChartView draws: one chart of the records screen. Sizes are in dip.
 */
public class newChartEntity {
	public String title;
	/** The chart's day, "yyyy-MM-dd". */
	public String theDay;
	public String lastDataTime;
	public String lastDataValue;
	public String averageData;
	public String chartGoal;
	public int scale;
	public int scale2;
	public int row_height;
	public int row_weight;
	public int padding_weight;
	/** 1 day, 2 week, 3 month, 4 year. */
	public int chartPeriodType;
	/** 1 steps, 2 kcal, 3 distance, 4 total sleep, 5 deep sleep, 9 heart rate, 11 blood pressure. */
	public int chartActivityType;
	public int startX;
	public int startY;
	public int C_height;
	/** The DistanceUnit setting: 0 km, 1 mile. */
	public int measureUnite;
	/** Axis rows, each "num,tickText,1|0". */
	public List<String> hList;
	/** The keys of the columns, in order. */
	public List<String> wList;
	public HashMap<String, SportHistoryItem> map;
	public HashMap<String, SleepHistoryItem> mapSleep;
	public HashMap<String, HealthHistoryItem> mapHealth;

	public newChartEntity(String title) {
		this.title = title;
	}
}
