/*
 * Keeps NoticeItem objects in a HashMap keyed by Integer. addHistoryItem overwrites any entry with
 * the same key, and getAllNoticeItems returns the live map.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.HashMap;

public class NoticeItems 
{
	private HashMap<Integer, NoticeItem> mapNoticeItems = new  HashMap<Integer, NoticeItem>( );
	public  HashMap<Integer, NoticeItem> getAllNoticeItems( ) { return  mapNoticeItems; }
	public  void 						addHistoryItem( Integer key,  NoticeItem value ) {  
		mapNoticeItems.put( key, value);
	}
}
