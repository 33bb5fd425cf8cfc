/*
 * Answers native queries about the mobile network: signal strength as a percentage, phone type as
 * "CDMA", "GSM" or "NONE", and whether flight mode is on. Each query first takes a non-null value
 * from m_sihome.fakesim when it is present, and otherwise reads the platform. Signal strength
 * comes from a SignalStrengthListener, which SignalStrengthListenerCreationEvent creates and
 * registers with the TelephonyManager. Until that runnable has run, the reported strength is "0".
 */
package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Implementation of the interface from the Native Code to access the methods
 * from the Data Access Layer responsible for mobile services
 */
public class DalMobilenet
{
	public DalMobilenet(SIHome sihome)
	{
		CPPinit();
		m_sihome = sihome;
		// A missing SIHome or handler is only logged; construction continues either way.
		if (m_sihome == null) {
			SiLog.e("DalCall::init() m_sihome is null");		
		}
		else if (SIHome.m_handler == null) {
			SiLog.e("DalCall::init() m_sihome.m_handler is null");		
		}
		else SIHome.m_handler.post(new SignalStrengthListenerCreationEvent());
	}

	// called from the constructor
	// in order to handle all callbacks from the C++ level
	native boolean CPPinit();

	/**
	 * Returns the SignalStrength of the network
	 * @return signal strength percentage (0 - 100)
	 */
	public String JNI_DAL_MobileNetGetSignalStrength ()
	{
		String signalstrength ;
		if (m_sihome.fakesim.present)
		{

			signalstrength = m_sihome.fakesim.getSignalStrength();
			if (signalstrength != null)
			{
				return signalstrength;
			}
		}
		// A missing listener leaves this at 0, so the query then reports "0".
		Integer ss = 0;
		if (m_signalStrengthListener != null)
		{
					ss = m_signalStrengthListener.getSignalStrength();
		}
		SiLog.enter("JNI_DAL_MobileNetGetSignalStrength signalStrength = " + ss);		

		signalstrength = ss.toString();
		return signalstrength;
	}
	
	/**
	 * Return the Network Type
	 * CDMA
	 * GSM
	 * NONE
	 * @return network type
	 */
	public String JNI_DAL_MobileNetGetNetworkType ()
	{
		String networktype ;
		if (m_sihome.fakesim.present)
		{

			networktype = m_sihome.fakesim.getNetworkType();
			if (networktype != null)
			{
				return networktype;
			}
		}
		TelephonyManager telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();

        switch(phoneType)
        {
            case TelephonyManager.PHONE_TYPE_CDMA:
                networktype = "CDMA";
               break;

            case TelephonyManager.PHONE_TYPE_GSM:
            	networktype = "GSM";
                break;

            default:
                networktype = "NONE";
                break;
        }
 
        return networktype;
 
	}
	
	/**
	 * Reports whether the device is in Flightmode or not
	 * @return true if the device is in Flightmode, false otherwise
	 */
	public boolean JNI_DAL_MobileNetIsInFlightMode ()
	{
		if (m_sihome.fakesim.present)
		{

			String airplaneMode = m_sihome.fakesim.getFlightMode();
			if (airplaneMode != null)
			{
				// The fakesim flag counts as on only when it is exactly "1"; any other string
				// means off.
				return airplaneMode.compareTo("1") == 0;
			}
		}
		String airplaneMode = Settings.System.getString(m_sihome.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
		// The AIRPLANE_MODE_ON setting is read as a string, and only "1" counts as flight mode; an
		// unset one does not.
		if (airplaneMode != null && airplaneMode.compareTo("1") == 0)
		{
			//Device is in flight mode 
			return true;
		}
		
		return false;
	}
	
	class SignalStrengthListener extends PhoneStateListener
	{
		
		protected int m_percentage = 0;
		
		@Override
		public void onSignalStrengthChanged(int asu)
		{
			SiLog.enter("onSignalStrength asu = " + asu);
			super.onSignalStrengthChanged(asu);
			// -1 resets the percentage to 0. Values from 0 to 31 are scaled by 100/31 with integer
			// division, so asu 15 gives 1500/31 = 48 and asu 31 gives 100. Any other value keeps
			// the previous percentage.
			if (-1 == asu)
			{
				m_percentage = 0;
			}
			else if ((asu > -1) && (asu < 32))
			{
				m_percentage = asu * 100 / 31;
			}
		}
		
		int getSignalStrength()
		{
			return m_percentage;
		}
	};
	
	class SignalStrengthListenerCreationEvent implements Runnable
    {
    	 // Creates the listener and registers it for signal strength changes
        public void run() 
        {	
    		// Both steps are guarded, so running the event again neither replaces the listener nor
    		// registers it a second time.
    		if (m_signalStrengthListener == null)
    			m_signalStrengthListener = new SignalStrengthListener();
    		if (m_telephonyManager == null) {
    			m_telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
    			m_telephonyManager.listen(m_signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);    			
    		}    			
        } 
    }
	
	SignalStrengthListener m_signalStrengthListener ;
	TelephonyManager  m_telephonyManager = null;
	
	SIHome m_sihome;

}
