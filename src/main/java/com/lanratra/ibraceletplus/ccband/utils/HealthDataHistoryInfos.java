/*
 * Keeps health records in insertion order in an ArrayList that getAllItem returns directly.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.util.ArrayList;

public class HealthDataHistoryInfos 
{
	
	private ArrayList<HealthDataHistoryInfoItem> mapItem = new ArrayList<HealthDataHistoryInfoItem> ( );
	public  ArrayList<HealthDataHistoryInfoItem> getAllItem( ) { return  mapItem; }
	/**
	 * The key is not stored, so duplicates are kept and items are found only by list position.
	 */
	public  void 					addItem( String key, HealthDataHistoryInfoItem item ) {  
        mapItem.add( item );	
	}   
	public void remove(int  index)
	{
		mapItem.remove(index);
		
	}
 
}
