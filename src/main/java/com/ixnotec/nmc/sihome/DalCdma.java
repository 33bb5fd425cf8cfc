package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

public class DalCdma {

	static SIHome m_sihome = null;

	public DalCdma(SIHome sihome) {

		CPPinit();
		m_sihome = sihome;
	}

	/**
	 * Returns a unique identification such as the Android device's device ID
	 * 
	 * @return the device ID, or an empty string if no TelephonyManager is available
	 */
	/* Returns a unique CDMA HWID */
	public String JNI_DAL_CdmaGetHWID() {

		String hwid;

		if (m_sihome.fakesim.present) {
			hwid = m_sihome.fakesim.getHwid();
			if (hwid != null)
				return hwid;
		}

		TelephonyManager tm = (TelephonyManager) m_sihome
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hwid = tm.getDeviceId();
		} else {
			hwid = "";
		}
		return hwid;

	}

	/**
	 * 
	 * @return IMSI (the Subscriber ID of the SIM card)
	 * 
	 */
	/* Returns a unique CDMA subscriber id */
	public String JNI_DAL_CdmaGetSubscriberID() {

		String subID = "";

		if (m_sihome.fakesim.present) {
			subID = m_sihome.fakesim.getSubID();
			if (subID != null)
				return subID;
		}
		TelephonyManager tm = (TelephonyManager) m_sihome
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null) {
			SiLog.e("DalCdma >>> TelephonyManager is null");
		} else {
			subID = tm.getSubscriberId();
			int phoneType = tm.getPhoneType();
			int networkType = tm.getNetworkType();
			String mdn = tm.getLine1Number(); // Get the Dialing Number
			String simNumeric = tm.getSimOperator();
			String simOperatorName = tm.getSimOperatorName();
			String networkNumeric = tm.getNetworkOperator();
			String networkName = tm.getNetworkOperatorName();
			String deviceId = tm.getDeviceId();
			int state = tm.getSimState();
			SiLog.i("DalCdma >>> getSubscriberId() = " + (subID == null ? "null" : "***"));
			SiLog.i("DalCdma >>> getPhoneType() = " + phoneType);
			SiLog.i("DalCdma >>> getNetworkType() = " + networkType);
			SiLog.i("DalCdma >>> getLine1Number() = " + (mdn == null ? "null" : "***"));
			SiLog.i("DalCdma >>> getSimOperator() = " + simNumeric);
			SiLog.i("DalCdma >>> getSimOperatorName() = " + simOperatorName);
			SiLog.i("DalCdma >>> getNetworkOperator() = " + networkNumeric);
			SiLog.i("DalCdma >>> getNetworkOperator() = " + networkName);
			SiLog.i("DalCdma >>> getDeviceId() = " + (deviceId == null ? "null" : "***"));
			SiLog.i("DalCdma >>> getSimState() = " + state);
		}

		return subID;
	}

	/**
	 * Gets a unique CDMA System ID
	 * 
	 * @return an empty string if it cannot be obtained
	 */
	public String JNI_DAL_CdmaGetSystemID() {

		String sysID;

		if (m_sihome.fakesim.present) {
			sysID = m_sihome.fakesim.getSysID();
			if (sysID != null)
				return sysID;
		}

		TelephonyManager tm = (TelephonyManager) m_sihome
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			sysID = "";
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			sysID = "";
		} else {
			CdmaCellLocation cl = (CdmaCellLocation) tm.getCellLocation();
			if (cl == null) {
				sysID = "";
			} else {
				sysID = Integer.toString(cl.getSystemId());
			}
		}
		return sysID;
	}

	/**
	 * Gets a unique CDMA Network ID
	 * 
	 * @return an empty string if it cannot be obtained
	 */
	public String JNI_DAL_CdmaGetNetworkID() {

		String networkID;

		if (m_sihome.fakesim.present) {
			networkID = m_sihome.fakesim.getNetworkID();
			if (networkID != null)
				return networkID;
		}
		TelephonyManager tm = (TelephonyManager) m_sihome
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			networkID = "";
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			networkID = "";
		} else {
			CdmaCellLocation cl = (CdmaCellLocation) tm.getCellLocation();
			if (cl == null) {
				networkID = "";
			} else {
				networkID = Integer.toString(cl.getNetworkId());
			}
		}
		return networkID;
	}

	/* Get a the Mobile Dialing Number (MDN) assigned to the device */
	public String JNI_DAL_CdmaGetMDN() {

		String mdn;

		if (m_sihome.fakesim.present) {
			mdn = m_sihome.fakesim.getMdn();
			if (mdn != null)
				return mdn;
		}

		TelephonyManager tm = (TelephonyManager) m_sihome
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			mdn = tm.getLine1Number(); // Get the Dialing Number
		} else {
			mdn = "";
		}
		return mdn;
	}

	/* Returns the roaming status on the Wireless Carrier Network. */
	public String JNI_DAL_CdmaGetRoamingStatus() {

		String roaming;

		if (m_sihome.fakesim.present) {
			roaming = m_sihome.fakesim.getRoaming();
			if (roaming != null)
				return roaming;
		}

		ConnectivityManager cm = (ConnectivityManager) m_sihome
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || ni.isRoaming()) {
			roaming = "ROAMING";
		} else {
			roaming = "NOT_ROAMING";
		}
		return roaming;
	}

	/* Returns a unique CDMA base station ID */
	public String JNI_DAL_CdmaGetBaseStationID() {

		String baseStationID;
		if (m_sihome.fakesim.present) {
			baseStationID = m_sihome.fakesim.getBaseStationID();
			if (baseStationID != null)
				return baseStationID;
		}

		TelephonyManager tm = (TelephonyManager) m_sihome
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			baseStationID = "";
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			baseStationID = "";
		} else {
			CdmaCellLocation cl = (CdmaCellLocation) tm.getCellLocation();
			if (cl == null) {
				baseStationID = "";
			} else {
				baseStationID = Integer.toString(cl.getBaseStationId());
			}
		}
		return baseStationID;
	}

	native boolean CPPinit();
}
