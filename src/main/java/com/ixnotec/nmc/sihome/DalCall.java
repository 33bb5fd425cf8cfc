package com.ixnotec.nmc.sihome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;

/**
 * DAL CALL JNI functions
 */
public class DalCall {
	
	public DalCall(SIHome sihome)
	{
		CPPinit();
		m_sihome = sihome;
		init();
	}
	
    protected void finalize()
    {
    	deinit();

    }
    
    public void init()
    {
		if (m_sihome == null) {
			SiLog.e("DalCall::init() m_sihome is null");
		} else if (SIHome.m_handler == null) {
			SiLog.e("DalCall::init() m_sihome.m_handler is null");
		} else if (m_callStateListener == null) {
			SIHome.m_handler.post(new CallStateListenerCreationEvent());
		}
    }

    public void deinit() {
		if (m_callIntercept != null) {
			try {
				m_sihome.unregisterReceiver(m_callIntercept);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			m_callIntercept = null;
		}
		if (m_telephonyManager != null) {
			m_telephonyManager.listen(m_callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		m_callStateListener = null;
		m_telephonyManager = null;
	}
    
    /**
     * Queue a Linit thread event
     * @param idEvent Event identifier for queueing
     */
    private void dispatch(long idEvent, String Number) {
    	
		SiLog.d("dispatch idEvent="+idEvent+ " Number="+Number);
		if (idEvent != 0)
		    SIHome.dispatcher.execute(new CallCallBackEvent(idEvent, Number));
    }
    //---------------------------------------------------------------
    
    /*Adds a callback function that will be launched on an outgoing call to a particular number.*/
    /*Only the most recently added callback is stored*/
    public boolean JNI_DAL_CallAddIntercept(String number, long Callback) {
    	
		SiLog.enter("JNI_DAL_CallAddIntercept number: " + number
				+ " callback: " + Callback);

		if (m_callIntercept == null) {
			SiLog.d("callcheck is NULL");
			m_callIntercept = new CallIntercept();
			m_sihome.registerReceiver(m_callIntercept,new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
		}
		m_callIntercept.AddIntercept(number, Callback);

		return true;
    	
    }
    
    /*Remove a callback monitoring outgoing calls to a particular number*/
    /*return false if the number was not found in the intercept list */
    public boolean JNI_DAL_CallRemoveIntercept(String number) {
    	
		SiLog.enter("JNI_DAL_CallRemoveIntercept number: " + number);

		return (m_callIntercept == null) ? false : m_callIntercept
				.RemoveIntercept(number);
    }
    
    /*Adds a callback function that will be launched on any outgoing call with a phone number as the calling parameter*/
    public boolean JNI_DAL_CallMonitorOutgoing(long Callback) {

		SiLog.enter("JNI_DAL_CallMonitorOutgoing callback: " + Callback);
		if (m_callIntercept == null) {
			m_callIntercept = new CallIntercept();
			m_sihome.registerReceiver(m_callIntercept,new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
		}
		m_callIntercept.AddMonitorOutgoing(Callback);
		return true;
    	
    }
    
    /*Stop monitoring outgoing calls*/
    public boolean JNI_DAL_CallStopMonitoringOutgoing() {
    	
		SiLog.enter("JNI_DAL_CallStopMonitoringOutgoing");
	    if (m_callIntercept == null) {
	    	return false;
	    }
	    m_callIntercept.RemoveMonitorOutgoing();
	    return true;
    }
    
    /*If phone number has an interceptor due to JNI_DAL_CallAddIntercept(), then interceptor(s) will be 
	 * temporarily removed*/
    public void JNI_DAL_CallDial(String number) 
    {
    	
    	long cb = 0;
		SiLog.enter("JNI_DAL_CallDial " + number);
		if ("undefined".equalsIgnoreCase(number)) {
			SiLog.exit("JNI_DAL_CallDial " + number);
			return;
		}
		Uri uri = Uri.parse("tel://" + number);
		if (uri != null) {
			if (m_callIntercept != null) {
				//Remember callback
				cb = m_callIntercept.getInterceptCallback(number);
				// remove intercept
				m_callIntercept.RemoveIntercept(number);
			}

			Intent iPhoneCall = new Intent(Intent.ACTION_CALL, uri);
			iPhoneCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_sihome.startActivity(iPhoneCall);
			// wait for 500ms
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (m_callIntercept != null && 0 != cb) { 
				// put again the call into the monitor queue
				m_callIntercept.AddIntercept(number, cb);
			}

		}

    }
    
    /*Cancelling the current call is not supported; this only logs the request*/
    public void JNI_DAL_CallCancel() 
    {
		SiLog.enter("JNI_DAL_CallCancel");
    }

    /*This function installs a callback which will be launched to notify the
     * Client of a hangup event for an active call placed by the Server
     */
    public boolean JNI_DAL_CallMonitorHangups(long Callback){
    	
		SiLog.enter("JNI_DAL_CallMonitorHangups");
    	
		initTelephoneManager();
		
		if (m_callStateListener == null) {
			return false;
		}
		m_callStateListener.SetHangups(Callback);
		return true;

    	
    }
    
    /*This functions removes the Hangup callback*/
    public boolean JNI_DAL_CallStopMonitoringHangups(){

		SiLog.enter("JNI_DAL_CallStopMonitoringHangups");
		
		if (m_callStateListener == null) {
			return false;
		}
		m_callStateListener.SetHangups(0);
		return true;

    } 
    
    /*This function installs a callback which will be launched to notify the
	 * Client of ringing state for an incoming call.*/
    public boolean JNI_DAL_CallMonitorIncoming(long Callback){
    	
		SiLog.enter("JNI_DAL_CallMonitorIncoming");
		
		initTelephoneManager();

		if (m_callStateListener == null) {
			return false;
		}
		m_callStateListener.SetIncomingCallback(Callback);
		return true;
		
    }
    
    /*This functions removes Ringing callback*/
    public boolean JNI_DAL_CallStopMonitoringIncoming(){
    	
		SiLog.enter("JNI_DAL_CallStopMonitoringIncoming");

		if (m_callStateListener == null) {
			return false;
		}
		m_callStateListener.SetIncomingCallback(0);
		return true;
    }
    
   /* Call state relevant to a particular call*/
    /*Returns True if there is a current Incoming or Outgoing call active on the device. Returns False otherwise*/
    public boolean JNI_DAL_CallIsActive(){
    	
		SiLog.enter("JNI_DAL_CallIsActive");

		initTelephoneManager();
		
		return (m_callStateListener == null) ? false : m_callStateListener.IsActive();

    	
    }

    /*Receives outgoing call broadcasts and dispatches the per-number intercept
	* callbacks and the general outgoing call callback.
	*/

    class CallIntercept extends BroadcastReceiver {
    		HashMap<String, Long> intercept_list;
		    long outgoing_callback; 
    	
		    CallIntercept(){
		    	super();
		    	intercept_list= new HashMap<String, Long>();
		    }
    	    
		    public boolean isEmpty()
		    {
		    	return (intercept_list.isEmpty()) && (outgoing_callback == 0);
		    }
    	    
		    public void AddMonitorOutgoing(long Callback)
		    {
		    	outgoing_callback=Callback;
		    }
		    
		    public void RemoveMonitorOutgoing(){
		    	outgoing_callback=0;
		    }
		    
		    public void AddIntercept(String number, long Callback){
		    	intercept_list.put(number, Callback);
		    }
		    
		    public boolean RemoveIntercept(String number){
		    	if(intercept_list.containsKey(number)) {
		    		intercept_list.remove(number);
		    		return true; 
		    	}else {
		    		return false;
		    	}
		    			    	
		    }
		  
		    public long getInterceptCallback(String number) {
				long hCallback = 0;
				try {
					hCallback = intercept_list.get(number);
				} catch (Exception e) {
					SiLog.e("HashMap exception: Phone#" + number
							+ " does not appear in the interception list");
				}
				return hCallback;
			}

		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {
		    	final String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		    	SiLog.enter("CallInterceptReceive::onReceive number="+number);
		    	if(intercept_list.containsKey(number)){
		    		setResultData(null);
		    		dispatch(intercept_list.get(number), number);
		    	}
		    	if(outgoing_callback!=0) {
		    		dispatch(outgoing_callback, number);
		    	}
		    }
    }
        
    class CallStateListener extends PhoneStateListener {
	   boolean isActive = false;	
	   long IncomingCallback=0;
	   long HangupCallback=0;
	   int lastState=-1;
	   String lastnumber="";

	   public void SetIncomingCallback(long Callback){
		   this.IncomingCallback=Callback;
	   }
	   
	   public void SetHangups(long Callback){
		   this.HangupCallback=Callback;
	   }
    
	   public boolean IsActive(){
		   return this.isActive;
	   }
	   
	   public void onCallStateChanged (int state, String incomingNumber){
		   	
		   SiLog.enter("CallStateListener::onCallStateChanged");
			
			switch(state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				isActive = false;
				if(lastState==TelephonyManager.CALL_STATE_OFFHOOK)
					// Need to call hangup callback the first time we go in IDLE state
				    dispatch(HangupCallback, lastnumber);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isActive = true;
				// this is an outgoing call, we assume we have an interceptor CallIntercept for that
				lastnumber = TelephonyManager.EXTRA_STATE_OFFHOOK;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				isActive = true;
				//this is an incoming call
				lastnumber = incomingNumber;
				dispatch(IncomingCallback, lastnumber);
				break;
			default:
				SiLog.e("Error in PhoneStateListener!!!"+state);
			}   
			lastState=state;

		   
	   }
    }
    
    private void initTelephoneManager(){
    	// listens once the handler has created the state listener
    	if(m_telephonyManager == null && m_callStateListener != null){
    		m_telephonyManager = (TelephonyManager) m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
    		m_telephonyManager.listen(m_callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	}
    	
    }
    
    class CallStateListenerCreationEvent implements Runnable
	{
		public void run() 
		{
			if (m_callStateListener == null) {
				m_callStateListener = new CallStateListener();
			}
		}
	}

    
    static CallIntercept m_callIntercept=null;
    static DalCall.CallStateListener m_callStateListener=null;
    TelephonyManager m_telephonyManager=null;
    SIHome m_sihome = null;
    
    class CallCallBackEvent implements Runnable  {
    	long m_idEvent;
    	String m_Number;
    	
		CallCallBackEvent(long idEvent, String Number) {
			m_idEvent = idEvent;
			m_Number = Number;	
		}
		public void run() 
		{
		   CPPCallCallBack(m_idEvent, m_Number);
		}
    }
    
    native boolean CPPinit();
    native void CPPdeinit();
    native void CPPCallCallBack(long idEvent, String Number);
}
