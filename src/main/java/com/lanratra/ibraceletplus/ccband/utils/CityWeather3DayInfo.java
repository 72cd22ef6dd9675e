/*
 * Declares a class that holds no state and no behaviour.
 */
package com.lanratra.ibraceletplus.ccband.utils;

public class CityWeather3DayInfo {
	
}
