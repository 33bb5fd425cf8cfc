package com.ixnotec.nmc.sihome;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Various Date Time query Functions
 * 
 */
public class DalDatetime 
{

	public DalDatetime()
	{
		CPPinit();
	}
	
	//---------------------------------------------------------------
	// Date and time relative JNI Functions
	
	/*Returns the local time zone offset at the current time, including any daylight saving offset (milliseconds)*/
	public double JNI_DateTimeGetLocalTZA()
	{
	    return TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis());

	}
	
	//--------------------------------------------------------
	// JNI init Function
	native boolean CPPinit();
	//--------------------------------------------------------

}
