/*
 * Lets native code schedule its HTTP update callback: JNI_DAL_HttpRequestUpdate posts a runnable
 * to the SIHome dispatcher. That runnable yields, waits 100 ms on emulator builds, and then calls
 * CPPHttpUpdateCallback with the same context.
 */
package com.ixnotec.nmc.sihome;

public class DalHttpupdate
{

	public DalHttpupdate(SIHome sihome)
	{
		CPPinit();
		m_sihome = sihome;
	}

	public void JNI_DAL_HttpRequestUpdate (long context)
	{
		m_sihome.dispatcher.execute( new HttpRequestUpdateThread(context) );
	}
	
	// called from the constructor
	// in order to handle all callbacks from the C++ level
    public native boolean CPPinit();   
	public native void CPPHttpUpdateCallback (long context);
	
	class HttpRequestUpdateThread implements Runnable 
    { 
		long m_context = 0;
		
		HttpRequestUpdateThread(long context)
		{
			m_context = context;
		}
		
    	public void run() 
    	{ 
    		Thread.yield();	// let other threads run first
    		
    		// The extra pause applies only when EMULATOR_BUILD is set; an interrupt just cuts it
    		// short and is logged.
    		if (m_sihome.EMULATOR_BUILD) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    				SiLog.e(e.getMessage());
    			}
    		}
    		
    		SiLog.d("Enter CPPHttpUpdateCallback");
    		CPPHttpUpdateCallback (m_context);
    		SiLog.d("Back from CPPHttpUpdateCallback");
    		
    	} 
    }
	
	SIHome m_sihome;
}
