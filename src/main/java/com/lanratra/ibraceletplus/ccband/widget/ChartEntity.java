/*
 * A holder of public fields that the chart view reads directly. It has no constructor or checks,
 * so any field left unset stays 0 or null.
 */
package com.lanratra.ibraceletplus.ccband.widget;

import java.util.HashMap;
import java.util.List;

import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;

/**
 * What PremierChartView draws: step bars and sleep per column. Sizes are in dip.
 */
public class ChartEntity {
	public int row_height;
	public int row_weight;
	public int padding_weight;
	public int startX;
	public int scale;
	public int scale2;
	public List<String> hList;
	public List<String> wList;
	public HashMap<String, SportHistoryItem> map;
	public HashMap<String, SleepHistoryItem> mapSleep;
}
