/*
 * Answers the native layer's queries about the GSM network: cell ID, location area code,
 * subscriber and device identifiers, operator name, and country and network codes. Each query
 * reads the TelephonyManager obtained through the shared static SIHome. The IMSI, IMEI, operator
 * name, MCC and MNC queries first consult m_sihome.fakesim and use its value whenever it is
 * present and non-null. Queries that depend on the cell location or network operator give up when
 * the phone type is not GSM: cell ID and LAC return an empty string, while name, MCC and MNC
 * return null, so callers must handle both.
 */
package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Implementation of the inteface from the Native Code to access the methods from the Data Access Layer
 * responsible for interaction with GSM network
 */
public class DalGsmnet
{
    public DalGsmnet(SIHome sihome)
    {
        // CPPinit runs before m_sihome is assigned, so during that call the static field still
        // holds whatever an earlier instance stored, or null for the first one.
        CPPinit();
        m_sihome = sihome;
    }

    // called from the constructor
    // to handle all callbacks from the C++ level 
    native boolean CPPinit();

    /**
     * Static, so every DalGsmnet shares one SIHome, and the most recently constructed instance
     * decides which one all queries use.
     */
    static SIHome m_sihome = null;
    
    public String JNI_DAL_GSMNetGetCellId()
    {
        TelephonyManager  telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Stays empty for a non-GSM phone, a missing cell location or an unknown cell ID, so the
        // caller never receives "0" for those cases.
        String cellLocationId = ""; // if empty, returning "" instead of 0
        
        // cant call getCellLocation on CDMA
        if( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM )
        {
            return cellLocationId;
        }
        
        // The cast is reached only after the GSM check, because on other phone types
        // getCellLocation can return a different CellLocation subclass.
        GsmCellLocation loc = (GsmCellLocation)telephonyManager.getCellLocation();

        if (loc == null)
        {
           return cellLocationId;
        } 
        
        int cellID = loc.getCid();
            
        // -1 marks an unknown cell ID: a cid of 12345 becomes "12345", while -1 leaves the result
        // empty.
        if (cellID != -1)
        {
            cellLocationId = String.valueOf(cellID);
        }
        
        return cellLocationId;        
    }
    
    public String JNI_DAL_GSMNetGetIMSI ()
    {
        // If fakesim is present but getImsi gives null, this variable holds that null, and it is
        // what gets returned when no telephony service is found.
        String subscriberId = "";

        if (m_sihome.fakesim.present)
        {
            subscriberId = m_sihome.fakesim.getImsi();
            if (subscriberId != null)
            {
                return subscriberId;
            }
        }
        // Get reference to telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);

        // Log if the telephonyManager is null
        if (null == telephonyManager)
        {
            SiLog.e("DalGsmNet >>> TelephonyManager is null");
        }
        else
        {
            // Only the subscriber ID is returned; the values read after it are fetched purely so
            // they appear in the log, where the subscriber ID, phone number and device ID are masked.
            subscriberId = telephonyManager.getSubscriberId();
            SiLog.i("DalGsmNet >>> getSubscriberId() = " + (subscriberId == null ? "null" : "***"));
            
            int phoneType = telephonyManager.getPhoneType();
            SiLog.i("DalGsmNet >>> getPhoneType() = " + phoneType);

            int networkType = telephonyManager.getNetworkType();
            SiLog.i("DalGsmNet >>> getNetworkType() = " + networkType);

            String mdn = telephonyManager.getLine1Number();
            SiLog.i("DalGsmNet >>> getLine1Number() = " + (mdn == null ? "null" : "***"));

            String simNumeric = telephonyManager.getSimOperator();
            SiLog.i("DalGsmNet >>> getSimOperator() = " + simNumeric);

            String simOperatorName = telephonyManager.getSimOperatorName();
            SiLog.i("DalGsmNet >>> getSimOperatorName() = " + simOperatorName);

            String networkNumeric = telephonyManager.getNetworkOperator();
            SiLog.i("DalGsmNet >>> getNetworkOperator() = " + networkNumeric);

            String networkName = telephonyManager.getNetworkOperatorName();
            SiLog.i("DalGsmNet >>> getNetworkOperator() = " + networkName);

            String deviceId = telephonyManager.getDeviceId();
            SiLog.i("DalGsmNet >>> getDeviceId() = " + (deviceId == null ? "null" : "***"));
            
            int simState = telephonyManager.getSimState();
            SiLog.i("DalGsmNet >>> getSimState() = " + simState);
        }
        
        return subscriberId;
    }

    /**
     * @return Unique device identifier String
     */
    public String JNI_DAL_GSMNetGetIMEI()
    {
        String deviceIdentifier = null;

        if (m_sihome.fakesim.present)
        {

            deviceIdentifier = m_sihome.fakesim.getImei();
            if (deviceIdentifier != null)
            {
                return deviceIdentifier;
            }
        }

        // Get reference to telephony manager and return the IMEI
        TelephonyManager telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the IMSI query, the telephony service is used without a null check, and the
        // device ID is returned exactly as reported, which may be null.
        deviceIdentifier = telephonyManager.getDeviceId();

        return deviceIdentifier;
    }
        
    /*
     * Local Area Code.
     */
    public String JNI_DAL_GSMNetGetLAC ()
    {
        TelephonyManager  telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Same defaults as the cell ID query: a non-GSM phone, no cell location, or an LAC of -1
        // all give "".
        String locationAreaCodeString = ""; // if empty, returning "" instead of 0
        
        // cant call getCellLocation on CDMA
        if( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM )
        {
            return locationAreaCodeString;
        }
        
        GsmCellLocation loc = (GsmCellLocation)telephonyManager.getCellLocation();

        if (loc == null)
        {
           return locationAreaCodeString;
        } 
        
        int locationAreaCode = loc.getLac();
            
        if (locationAreaCode != -1)
        {
            locationAreaCodeString = String.valueOf(locationAreaCode);
        }
        
        return locationAreaCodeString;
    }
       
   
    /**
     * Returns the long name of the network operator, or null
     */
    public String JNI_DAL_GSMNetGetLongName ()
    {
        String operatorName = null;

        if (m_sihome.fakesim.present)
        {

            operatorName = m_sihome.fakesim.getLongname();
            if (operatorName != null)
            {
                return operatorName;
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);
        
        // cant call getNetworkOperatorName on CDMA
        if( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM )
        {
            // Still null here, because a fakesim value that is absent or null leaves operatorName
            // unset.
            return operatorName;
        }

        operatorName = telephonyManager.getNetworkOperatorName();

        return operatorName;
    }

    public String JNI_DAL_GSMNetGetMCC()
    {
        String mcc = null;

        if (m_sihome.fakesim.present)
        {

            mcc = m_sihome.fakesim.getMcc();
            if (mcc != null)
            {
                return mcc;
            }
        }
        // Get reference to telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);

        // cant call getNetworkOperator on CDMA
        if( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM )
        {
            return mcc;
        }
        
        // Numeric operator code: MCC followed by MNC
        String networkOperator = telephonyManager.getNetworkOperator();

        // Return the first 3 digits
        if (networkOperator != null  &&  networkOperator.length() > 3) 
        {
            // The operator string is the MCC followed by the MNC, so "310260" gives "310". A
            // string of three characters or fewer leaves the result null.
            mcc = networkOperator.substring(0, 3);
        }

        return mcc;
    }
    
    /**
     * returns the Mobile Network Code for the current network we are on. This MNC 
     * corresponds with the MCC and is used to uniquely identify a network within that country
     */
    public String JNI_DAL_GSMNetGetMNC()
    {
        String mnc = null;

        if (m_sihome.fakesim.present)
        {

            mnc = m_sihome.fakesim.getMnc();
            if (mnc != null)
            {
                return mnc;
            }
        }
        
        // Get reference to telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)m_sihome.getSystemService(Context.TELEPHONY_SERVICE);

        // cant call getNetworkOperator on CDMA
        if( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM )
        {
            return mnc;
        }

        String networkOperator = telephonyManager.getNetworkOperator();

        // Return the digits after the first 3
        if (networkOperator != null  &&  networkOperator.length() > 3)
        {
            // Everything after the three-digit MCC is taken as the MNC, which can be two or three
            // digits: "310260" gives "260" and "26201" gives "01".
            mnc = networkOperator.substring(3);
        }

        return mnc;
    }
    
    /**
     * Returns the short name of the network operator, or null
     */
    public String JNI_DAL_GSMNetGetShortName ()
    {
        // No separate short name is read, so this returns the long name, with the same fakesim and
        // non-GSM behaviour.
        return JNI_DAL_GSMNetGetLongName();
    }
}
