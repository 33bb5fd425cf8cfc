/*
 * Shows that a fakesim.properties file in the app's files directory takes precedence over what the
 * telephony manager reports. The file is written between constructing the host and calling
 * start(). The GSM, CDMA and mobile-network objects then read it. The phone is set up as GSM with
 * operator 26201, yet MCC and MNC come back as the file's 001 and 01, which proves the file wins.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FakeSimTest {
    @Test
    public void fakesimPropertiesOverrideThePhoneAndMissingKeysFallBack() throws Exception {
        AndroidHost host = new AndroidHost();
        // Each key=value line feeds one getter checked below; flightmode=1 makes IsInFlightMode
        // return true, and the bytes are written as ISO-8859-1.
        Files.write(new File(host.app.getFilesDir(), "fakesim.properties").toPath(), ("imsi=001010000000001\n"
                + "mcc=001\nmnc=01\nlongname=Fake Net\nhwid=A0000001\nsysid=4\nmdn=5550100\n"
                + "roaming=ROAMING\nsignalstrength=42\nnetworktype=CDMA\nflightmode=1\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        host.start();
        SIHome home = host.service.get();
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without the file, a GSM phone with operator 26201 would give MCC 262, so these settings
        // make any override visible.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setNetworkOperator("26201");

        assertEquals("001010000000001", home.m_dalGsmnet.JNI_DAL_GSMNetGetIMSI());
        assertEquals("001", home.m_dalGsmnet.JNI_DAL_GSMNetGetMCC());
        assertEquals("01", home.m_dalGsmnet.JNI_DAL_GSMNetGetMNC());
        assertEquals("Fake Net", home.m_dalGsmnet.JNI_DAL_GSMNetGetLongName());
        assertEquals("A0000001", home.m_dalCdma.JNI_DAL_CdmaGetHWID());
        assertEquals("4", home.m_dalCdma.JNI_DAL_CdmaGetSystemID());
        assertEquals("5550100", home.m_dalCdma.JNI_DAL_CdmaGetMDN());
        assertEquals("ROAMING", home.m_dalCdma.JNI_DAL_CdmaGetRoamingStatus());
        assertEquals("42", home.m_dalMobilenet.JNI_DAL_MobileNetGetSignalStrength());
        assertEquals("CDMA", home.m_dalMobilenet.JNI_DAL_MobileNetGetNetworkType());
        assertTrue(home.m_dalMobilenet.JNI_DAL_MobileNetIsInFlightMode());
        // keys the file lacks come from the phone
        assertEquals("", home.m_dalCdma.JNI_DAL_CdmaGetNetworkID());
    }
}
