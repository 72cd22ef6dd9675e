/*
 * Keeps BLE device items in a map keyed by integer; getAllItems returns the live map, so callers
 * see later adds and can change it directly.
 */
package com.lanratra.ibraceletplus.ccband;

import java.util.HashMap;

public class BleDeviceItems {
	private HashMap<Integer, BleDeviceItem> mapItems = new HashMap<Integer, BleDeviceItem>();

	/**
	 * Gets all items.
	 * 
	 * @return all items
	 */
	public HashMap<Integer, BleDeviceItem> getAllItems() {
		return mapItems;
	}

	/**
	 * Add item.
	 * 
	 * @param key
	 *            the key
	 * @param item
	 *            the item
	 */
	public void addItem(Integer key, BleDeviceItem item) {
		// A second add with the same key replaces the earlier item.
		mapItems.put(key, item);
	}
}
