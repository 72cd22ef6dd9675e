/*
 * Holds one query's rows in a map. The getter returns the field itself, so callers fill and read
 * that same map, and a repeated time key replaces the earlier row.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.HashMap;

/**
 * The rows of a sport history query, keyed by their time ("yyyy-MM-dd HH", "yyyy-MM-dd" or "yyyy-MM").
 */
public class SportHistory {
	private HashMap<String, SportHistoryItem> alHistoryItem = new HashMap<String, SportHistoryItem>();

	public HashMap<String, SportHistoryItem> getAlHistoryItem() {
		return alHistoryItem;
	}
}
