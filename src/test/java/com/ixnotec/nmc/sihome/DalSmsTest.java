/*
 * Sends an SMS through DalSms, checks the number and text that the shadow SmsManager recorded, and
 * fires the recorded sent PendingIntent with RESULT_OK. That result must reach the engine as
 * CPPSmsCallBack with the handle given to the send. An empty number makes sendTextMessage throw
 * IllegalArgumentException, which JNI_DAL_SmsSend reports as false.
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
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class DalSmsTest {
    @Test
    public void smsIsSentAndItsResultReachesTheEngine() throws Exception {
        AndroidHost host = new AndroidHost().start();
        DalSms sms = host.service.get().m_dalSms;
        assertTrue(sms.JNI_DAL_SmsSend("5551234", "hello", 5));
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
        // Sending the PendingIntent with a result code stands in for the radio's report and
        // reaches DalSms's broadcast receiver.
        sent.getSentIntent().send(host.app, Activity.RESULT_OK, null);
        host.awaitEngine("DalSms.CPPSmsCallBack handle=5 result=" + Activity.RESULT_OK);
        assertFalse(sms.JNI_DAL_SmsSend("", "hello", 6));
    }
}
