/*
 * Collects run position samples in insertion order; getAllItem returns the live list, so changes
 * made by callers appear here.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.ArrayList;

public class RunningHistoryDetailInfoList {
	private ArrayList<RunningHistoryDetailInfoItem> mapItem = new ArrayList<RunningHistoryDetailInfoItem>();
	public ArrayList<RunningHistoryDetailInfoItem> getAllItem() {
		return mapItem;
	}

	public void addItem(RunningHistoryDetailInfoItem item) {
		mapItem.add(item);
	}
}
