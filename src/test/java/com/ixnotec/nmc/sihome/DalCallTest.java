/*
 * Drives DalCall the way the engine would and checks which callbacks reach it. An intercept and an
 * outgoing monitor on 5551234 both fire from one NEW_OUTGOING_CALL broadcast. Dialling starts an
 * ACTION_CALL activity. Phone state changes from the shadow TelephonyManager feed the incoming and
 * hang-up monitors and JNI_DAL_CallIsActive.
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
public class DalCallTest {
    @Test
    public void callsAreInterceptedDialledAndMonitored() throws Exception {
        AndroidHost host = new AndroidHost().start();
        DalCall call = host.service.get().m_dalCall;
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        AtomicReference<Boolean> incoming = new AtomicReference<>();
        host.onDispatcher(() -> {
            // incoming calls and hang-ups are monitored without any outgoing intercept
            incoming.set(call.JNI_DAL_CallMonitorIncoming(23));
            call.JNI_DAL_CallMonitorHangups(24);
            // Event ids 21 and 22 tell apart the intercept and the general outgoing monitor in the
            // engine log.
            call.JNI_DAL_CallAddIntercept("5551234", 21);
            call.JNI_DAL_CallMonitorOutgoing(22);
        });
        assertTrue(incoming.get());
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"), null);
        host.awaitEngine("DalCall.CPPCallCallBack idEvent=21 number=5551234");
        host.awaitEngine("DalCall.CPPCallCallBack idEvent=22 number=5551234");

        host.onDispatcher(() -> call.JNI_DAL_CallDial("5550000"));
        host.await("dialler started", () -> !host.otherActivities.isEmpty());
        assertEquals(Intent.ACTION_CALL, host.otherActivities.get(0).getAction());
        assertEquals("tel://5550000", host.otherActivities.get(0).getDataString());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5559999");
        host.awaitEngine("DalCall.CPPCallCallBack idEvent=23 number=5559999");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5559999");
        assertTrue(call.JNI_DAL_CallIsActive());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "5559999");
        // The hang-up after an off-hook call reports event 24 with the off-hook state string where
        // the number would be.
        host.awaitEngine("DalCall.CPPCallCallBack idEvent=24 number=" + TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(call.JNI_DAL_CallIsActive());
        assertTrue(call.JNI_DAL_CallRemoveIntercept("5551234"));
        // Removing an intercept succeeds once; the second removal finds nothing and returns false.
        assertFalse(call.JNI_DAL_CallRemoveIntercept("5551234"));
    }
}
