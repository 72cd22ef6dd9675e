/*
 * Holds one health reading: a value and a shrinkvalue stored with a date string, a type code, and
 * macid and uid strings, all public and set by the constructor.
 */
package com.lanratra.ibraceletplus.ccband.utils;

public class HealthDataHistoryInfoItem 
{
	
	public String id;
	public float value;
	public float shrinkvalue;
	public String addDate;
	public int type;
	public String macid;
	public String uid;	
	
	
	
	public HealthDataHistoryInfoItem(	String id,float value, float shrinkvalue,String addDate,int type,String macid,String uid)
	{
		this.id = id;
		this.value = value;
		this.shrinkvalue = shrinkvalue;
		this.addDate = addDate;
		this.type = type;
		this.macid = macid;
		this.uid = uid;
	}
}
