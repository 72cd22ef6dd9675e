/*
 * Wraps an array for WheelView, which uses only the package-private count and item text. The array
 * is kept as passed, and String.valueOf shows a null item as "null".
 */
package com.lanratra.wheel.widget;

/**
 * The items of a WheelView, shown as their text.
 */
public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	int getItemsCount() {
		return items.length;
	}

	String getItem(int index) {
		return String.valueOf(items[index]);
	}
}
