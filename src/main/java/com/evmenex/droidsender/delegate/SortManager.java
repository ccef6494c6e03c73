/*
 * Sorts file entries by name or modification time, and devices by name, in place with
 * Collections.sort. The inner comparators are created through a throwaway SortManager instance
 * because they are non-static inner classes.
 */
package com.evmenex.droidsender.delegate;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortManager
{
	public static final  int SORT_NONE = 0;
	public static final  int SORT_NAME_ASC  = 1;
	public static final  int SORT_NAME_DESC = 2;
	public static final  int SORT_TIME_ASC  = 3;
	public static final  int SORT_TIME_DESC = 4;		
	/**
	 * <排序方式>
	 */
	public static void Sort(List<Global.DirentObj> dirents, int sort_way)
	{	    
	    // SORT_NONE or any unrecognised value leaves the list in its current order.
	    if(sort_way == SORT_NAME_ASC  ||
	       sort_way == SORT_NAME_DESC    )
	    {
            Collections.sort(dirents, new SortManager().new SortByName(sort_way));
	    }
	    else if(sort_way == SORT_TIME_ASC  ||
		        sort_way == SORT_TIME_DESC    )
		{
	    	Collections.sort(dirents, new SortManager().new SortByTime(sort_way));
		}
	}
	/**
	 * 设备列表按名字排序
	 */
	public static void Sort(List<Global.DeviceObj> devices)
	{
		Collections.sort(devices, new SortManager().new SortByName2());
	}
	/**
	 * <按文件名排序>
	 */
	private class SortByName implements Comparator<Global.DirentObj>{
		private int sortt;
		public SortByName(int sortt){
			this.sortt = sortt;
		}
	    /**
	     * Names compare by their pinyin field, ignoring case; the result is reduced to -1, 0 or 1
	     * and negated for descending, and an unrecognised sortt treats all entries as equal. Equal
	     * keys keep their relative order because Collections.sort is stable.
	     */
	    public int compare(Global.DirentObj o1, Global.DirentObj o2)
	    {	    	
	    	int rs = o1.pinyin.compareToIgnoreCase(o2.pinyin);
	    	if ( rs == 0)
	    	{
		     	return 0;
	    	}
	        if(sortt == SORT_NAME_ASC)
	        {
		        if (rs > 0)
		        	return 1;
		        else
		        	return -1;
	        }
	        else if(sortt == SORT_NAME_DESC)
	        {
		        if (rs > 0)
		        	return -1;
		        else
		        	return 1;
	        }
	     	return 0;
	    }
	}
	/**
	 * <文件时间排序>
	 */
	private class SortByTime implements Comparator<Global.DirentObj>{
		private int sortt;
		public SortByTime(int sortt){
			this.sortt = sortt;
		}
	    public int compare(Global.DirentObj o1, Global.DirentObj o2)
	    {
	    	// Only the sign of the time difference is used; for example, modifytime 500 against
	    	// 200 gives 1 ascending and -1 descending.
	    	long rs = o1.modifytime - o2.modifytime;
	    	if (rs == 0)
	    	{
	    		return 0;
	    	}
	        if(sortt == SORT_TIME_ASC)
	        {
		        if (rs > 0)
		        	return 1;
		        else
		        	return -1;
	        }
	        else if(sortt == SORT_TIME_DESC)
	        {
		        if (rs > 0)
		        	return -1;
		        else
		        	return 1;
	        }
	     	return 0;
	    }
	}	
	/**
	 * <按设备名排序>
	 */
	private class SortByName2 implements Comparator<Global.DeviceObj>{

	    /**
	     * Ascending by pinyin, ignoring case, with no descending option.
	     */
	    public int compare(Global.DeviceObj o1, Global.DeviceObj o2)
	    {	    	
	    	int rs = o1.pinyin.compareToIgnoreCase(o2.pinyin);
	    	if ( rs == 0)
	    	{
		     	return 0;
	    	}
	        if (rs > 0)
	        	return 1;
	        else
	        	return -1;
	    }
	}
}
