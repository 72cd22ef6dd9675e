/*
 * Keeps alarm items in a HashMap keyed by id; adding an item under an existing id replaces the
 * earlier one.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.HashMap;

public class AlarmInfos {

	
	
	private HashMap<Long, AlarmInfoItem> mapItem = new HashMap<Long, AlarmInfoItem>( );
	public HashMap<Long, AlarmInfoItem> getAllItem( ) { return  mapItem; }
	public  void 						addItem( long id, AlarmInfoItem alarmInfo ) {  
		mapItem.put( id, alarmInfo);
	}
	
}
