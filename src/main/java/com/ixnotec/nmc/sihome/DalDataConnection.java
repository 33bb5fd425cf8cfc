/*
 * Tracks whether the mobile data network is "connected" or "disconnected" in m_state and reports
 * changes to native code. Construction runs the native init, reads the current state, then
 * registers one receiver for connectivity and background-data-setting broadcasts. Each broadcast
 * re-reads the state, and a change is posted to SIHome.dispatcher as a native callback for the id
 * set through JNI_DAL_DataConnectionSetEvent. The getters poll m_state with short sleeps.
 */
package com.ixnotec.nmc.sihome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DalDataConnection
{
	DalDataConnection(SIHome sihome)
	{
		CPPinit();
		m_sihome = sihome;
		init();
	}

	protected void finalize()
	{
		deinit();
	}

	void init()
	{
		getState(m_sihome);
		m_dataconnectionListener = new DataConnectionListener();
		m_sihome.registerReceiver(m_dataconnectionListener,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		m_sihome.registerReceiver(m_dataconnectionListener,new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
	}

	void deinit()
	{
		// One unregisterReceiver call removes both registrations made in init, because they share
		// one receiver object.
		m_sihome.unregisterReceiver(m_dataconnectionListener);
	}

	void connectToNewApn(String apn)
	{
		m_sihome.m_dalGsmapn.JNI_DAL_GSMApnSetActive(apn);
		// Polls at most 10 times, 100 ms apart, so it waits about 1 s at most. It stops as soon as
		// m_state is anything other than "disconnected", including null.
		for (int i = 0; i < 10; i++)
		{
			if ("disconnected".equalsIgnoreCase(m_state) == true)
			{
				// wait a little and read the state again
				try
				{
					Thread.sleep(100, 0);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				getState(m_sihome);
				continue;
			}
			else 
				break;
		}

	}

	/**
	 * Always reports the data connection as connected.
	 * 
	 * @return "connected"
	 */
	String JNI_DAL_DataConnectionOpen()
	{
		return "connected";
	}

	/**
	 * Always reports the data connection as disconnected.
	 * 
	 * @return "disconnected"
	 */
	String JNI_DAL_DataConnectionRelease()
	{
		return "disconnected";
	}

	String JNI_DAL_DataConnectionGetState()
	{
		int i;
		// Runs up to 11 passes and sleeps 100 ms before every read. Once m_state has been set it
		// is never cleared, so later calls return after a single sleep.
		for (i = 0; i <= 10; i++)
		{
			try
			{
				// wait a little before reading the state
				Thread.sleep(100, 0);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			getState(m_sihome);
			if (m_state != null)
			{
				return m_state;
			}
		}
		return m_state;
	}

	void JNI_DAL_DataConnectionSetEvent(int idEvent)
	{
		// The int id is widened to long for dispatch, and 0 turns callbacks off.
		m_idEvent = idEvent;
	}

	/**
	 * Reads the mobile network state into m_state
	 * 
	 * @param context
	 *            Context used to obtain the ConnectivityManager
	 */
	void getState(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// a device without a mobile network has no info for it, and so no mobile connection
		NetworkInfo.State state = info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
		// States other than CONNECTED and DISCONNECTED, such as CONNECTING, leave m_state at its
		// previous value.
		if (NetworkInfo.State.CONNECTED == state)
		{
			m_state = "connected";
		}
		else if (NetworkInfo.State.DISCONNECTED == state)
		{
			m_state = "disconnected";
		}
		SiLog.i("DalDataConnection m_state=" + m_state + " backgroundDataSetting=" + cm.getBackgroundDataSetting());
	}

	private void dispatch(long idEvent, String state)
	{
		// An id of 0 means no callback is registered, so nothing is queued.
		if (idEvent != 0)
			SIHome.dispatcher.execute(new DataConnectionCallBack(idEvent, state));
	}

	class DataConnectionListener extends BroadcastReceiver
	{
		/**
		 * Starts as null, so the first broadcast always dispatches. After that, connected followed
		 * by connected sends nothing, while connected followed by disconnected sends one callback.
		 */
		String lastState;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			getState(context);
			// only dispatch when states differ
			if (lastState == null || !lastState.equalsIgnoreCase(m_state))
			{
				lastState = m_state;
				dispatch(m_idEvent, m_state);
			}
		}
	}

	class DataConnectionCallBack implements Runnable
	{
		long m_idEvent;
		String m_State;

		DataConnectionCallBack(long idEvent, String state)
		{
			m_idEvent = idEvent;
			m_State = state;
		}

		/**
		 * Runs on the dispatcher rather than the broadcast thread, passing the state captured when
		 * the broadcast arrived.
		 */
		public void run()
		{
			CPPDataConnectionCallBack(m_idEvent, m_State);
		}
	}
	
	
	SIHome m_sihome;
	String m_state;
	String m_storedApnName;
	DataConnectionListener m_dataconnectionListener;
	int m_idEvent;

	native boolean CPPinit();

	native void CPPdeinit();

	native void CPPDataConnectionCallBack(long idEvent, String state);
}
