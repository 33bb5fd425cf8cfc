/*
 * Checks that network queries choose their source by phone type. With a GSM phone, the GSM getters
 * read the operator, IMSI and cell location, and the CDMA system ID is empty. After switching to
 * CDMA, the GSM cell ID is empty, the GSM MCC is null, and the CDMA getters read the cell
 * location. The test also checks that the subscriber ID stays out of the log while logging is on.
 * Signal strength must come from the phone state listener the service registered, and flight mode
 * must follow the airplane-mode system setting.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
    @Test
    public void networkQueriesReadThePhoneByItsType() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Operator 26201 splits into MCC 262, its first three digits, and MNC 01, the rest.
        shadowOf(tm).setNetworkOperator("26201");
        shadowOf(tm).setNetworkOperatorName("Example Net");
        shadowOf(tm).setSubscriberId("262011234567890");
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(77, 12345);
        shadowOf(tm).setCellLocation(gsm);
        DalGsmnet net = home.m_dalGsmnet;
        // Logging is switched on so that the later check, which requires the subscriber ID to be
        // absent from the log, has log output to inspect.
        SiLog.logEnabled = true;
        assertEquals("262", net.JNI_DAL_GSMNetGetMCC());
        assertEquals("01", net.JNI_DAL_GSMNetGetMNC());
        assertEquals("Example Net", net.JNI_DAL_GSMNetGetShortName());
        assertEquals("262011234567890", net.JNI_DAL_GSMNetGetIMSI());
        assertEquals("12345", net.JNI_DAL_GSMNetGetCellId());
        assertEquals("77", net.JNI_DAL_GSMNetGetLAC());
        assertEquals("GSM", home.m_dalMobilenet.JNI_DAL_MobileNetGetNetworkType());
        assertEquals("", home.m_dalCdma.JNI_DAL_CdmaGetSystemID());

        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation cdma = new CdmaCellLocation();
        // setCellLocationData takes the base station id, latitude, longitude, system id and
        // network id, so 501, 4100 and 12 come back from the three CDMA getters.
        cdma.setCellLocationData(501, 0, 0, 4100, 12);
        shadowOf(tm).setCellLocation(cdma);
        assertEquals("", net.JNI_DAL_GSMNetGetCellId());
        // With a CDMA phone, the GSM cell ID reads as an empty string but the MCC reads as null,
        // so callers see two different empty forms.
        assertEquals(null, net.JNI_DAL_GSMNetGetMCC());
        assertEquals("CDMA", home.m_dalMobilenet.JNI_DAL_MobileNetGetNetworkType());
        assertEquals("4100", home.m_dalCdma.JNI_DAL_CdmaGetSystemID());
        assertEquals("12", home.m_dalCdma.JNI_DAL_CdmaGetNetworkID());
        assertEquals("501", home.m_dalCdma.JNI_DAL_CdmaGetBaseStationID());
        // The call is made only so that its logging can be inspected by the next assertion.
        home.m_dalCdma.JNI_DAL_CdmaGetSubscriberID();
        // the subscriber ID is not written to the log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("262011234567890")));

        // signal strength comes from the listener the service registers, as a percentage of 31 asu
        assertEquals("0", home.m_dalMobilenet.JNI_DAL_MobileNetGetSignalStrength());
        // The test expects 31 asu as full scale, so 31 / 31 gives 100 percent; before any listener
        // call the value is 0.
        shadowOf(tm).getListener().onSignalStrengthChanged(31);
        assertEquals("100", home.m_dalMobilenet.JNI_DAL_MobileNetGetSignalStrength());
        assertFalse(home.m_dalMobilenet.JNI_DAL_MobileNetIsInFlightMode());
        // Setting the value to 1 and then back to 0 changes the result of the next call each time.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, "1");
        assertTrue(home.m_dalMobilenet.JNI_DAL_MobileNetIsInFlightMode());
        Settings.System.putString(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, "0");
        assertFalse(home.m_dalMobilenet.JNI_DAL_MobileNetIsInFlightMode());
    }
}
