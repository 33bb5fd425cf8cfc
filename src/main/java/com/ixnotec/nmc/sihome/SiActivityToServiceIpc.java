/*
 * Builds one activity-to-service command as a Bundle tagged with NMC_CMD, which subclasses fill
 * through update and the put helpers before send hands it to the service handler.
 */
package com.ixnotec.nmc.sihome;

import android.os.Bundle;
import android.os.Message;

/*******************************************************************
 * Generic IPC base class for messages sent from SiActivity to the SIHome service
 *******************************************************************/
public abstract class SiActivityToServiceIpc {

	// commands sent to the service
	public static final String IPC_ON_SCROLL = "IPC_ON_SCROLL";
	public static final String IPC_ON_EVENT_MENU = "IPC_ON_EVENT_MENU";
	public static final String IPC_EVENT_ON_FOCUS = "IPC_EVENT_ON_FOCUS";
	public static final String IPC_EVENT_ON_BLUR = "IPC_EVENT_ON_BLUR";
	public static final String IPC_EVENT_ON_KEY = "IPC_EVENT_ON_KEY";
	public static final String IPC_EVENT_TICKLER = "IPC_EVENT_TICKLER";
	public static final String IPC_SCREEN_CHANGE = "IPC_SCREEN_CHANGE";
	
	protected Bundle data;
	protected String cmd;
	SiActivityToServiceIpc(String cmd){
		this.cmd = cmd;
		this.data = new Bundle();
		data.putString("NMC_CMD", cmd);
	}
	String getCommand(){
		return cmd;
	}
	void putInt(String key, int value){
		data.putInt(key, value);
	}
	void putLong(String key, long value){
		data.putLong(key, value);
	}
	void putString(String key, String value){
		data.putString(key, value);
	}
	void putBoolean(String key, Boolean value){
		data.putBoolean(key, value);
	}
	void putFloat(String key, Float value){
		data.putFloat(key, value);
	}
	abstract void update();
	/**
	 * Calls update first, so subclass values are added at send time; returns false without sending
	 * when SIHome.m_handler is null. dispatchMessage runs the handler code on the calling thread
	 * instead of posting it.
	 */
	protected boolean send(){
		boolean rv = false;
		update();
		
		Message m = Message.obtain();
		m.setData(data);
		
		if( SIHome.m_handler != null ){
			SiLog.i("--> SiActivity::SiActivityIpc: " + cmd);
			SIHome.m_handler.dispatchMessage(m);
			rv = true;
		}
		return rv;
	}
}
