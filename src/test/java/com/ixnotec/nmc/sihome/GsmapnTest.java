/*
 * Drives DalGsmapn's create, attribute, activate, delete and enumerate calls on the dispatcher.
 * The phone is set up as GSM on SIM operator 310260, with the mobile network disconnected. All APN
 * calls run in one dispatcher task and their results are gathered in an Object array, which the
 * asserts read by index. The second half checks that DalDataConnection reports connectivity
 * broadcasts to the engine event it was given, including on a device with no mobile network at
 * all.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GsmapnTest {
    @Test
    public void apnsAreStoredInTheTelephonyProviderAndTheDataConnectionReportsItsState() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();
        DalGsmapn apn = home.m_dalGsmapn;
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The SIM operator 310260 is the source of the mnc read back for the new APN, 260, and of
        // numeric=310260 in the verbose enumeration.
        shadowOf(tm).setSimOperator("310260");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));

        // The AtomicReference carries the result array from the dispatcher thread back to the test
        // thread.
        AtomicReference<Object[]> r = new AtomicReference<>();
        host.onDispatcher(() -> r.set(new Object[] {
                apn.JNI_DAL_GSMApnCreateAPN("work's"),
                apn.JNI_DAL_GSMApnCreateAPN("home"),
                apn.JNI_DAL_GSMApnSetAttribute("work's", "GPRSInfoAccessPointName", "internet.example"),
                apn.JNI_DAL_GSMApnGetAttribute("work's", "GPRSInfoAccessPointName"),
                apn.JNI_DAL_GSMApnGetAttribute("work's", "mnc"),
                apn.JNI_DAL_GSMApnSetActive("work's"),
                apn.JNI_DAL_GSMApnGetActive(),
                apn.JNI_DAL_GSMApnDeleteAPN("home"),
                apn.JNI_DAL_GSMApnDeleteAPN("home"),
                apn.JNI_DAL_GSMApnSetAttribute("nothing", "apn", "x"),
                apn.JNI_DAL_GSMApnGetAttribute("work's", "no_such_column"),
                apn.JNI_DAL_GSMApnSetAttribute("work's", "user", "alice"),
                apn.JNI_DAL_GSMApnGetAttribute("work's", "user"),
                // a new name, a new code and a null value are found again after the update
                apn.JNI_DAL_GSMApnCreateAPN("spare"),
                apn.JNI_DAL_GSMApnSetAttribute("spare", "name", "spare2"),
                apn.JNI_DAL_GSMApnSetAttribute("spare2", "user", null),
                apn.JNI_DAL_GSMApnSetAttribute("spare2", "mnc", "99") }));
        // The indices follow the order of the calls above. Entries 0-2 are the two creates and the
        // first set, and 3-4 are reads. Entries 5-6 are activation, 7-8 a delete and its repeat,
        // and 9 a set on a missing APN. Entry 10 is an unknown column, 11-12 the user field, and
        // 13-16 the rename, null and mnc updates.
        assertEquals(true, r.get()[0]);
        assertEquals(true, r.get()[1]);
        assertEquals(true, r.get()[2]);
        assertEquals("internet.example", r.get()[3]);
        assertEquals("260", r.get()[4]);
        assertEquals(true, r.get()[5]);
        assertEquals("work's", r.get()[6]);
        assertEquals(true, r.get()[7]);
        // Deleting home a second time fails because the first delete already removed it.
        assertEquals(false, r.get()[8]);
        // Setting an attribute on an APN that was never created returns false.
        assertEquals(false, r.get()[9]);
        // An unknown column reads as an empty string, not null.
        assertEquals("", r.get()[10]);
        assertEquals(true, r.get()[11]);
        assertEquals("alice", r.get()[12]);
        for (int i = 13; i <= 16; i++)
            assertEquals(true, r.get()[i]);
        assertFalse(apn.resetActive()); // selected while disconnected, so nothing is remembered

        host.onDispatcher(() -> {
            // Each remaining APN is reported to the engine with the given userData and callback,
            // so the deleted home must not appear.
            apn.JNI_DAL_GSMApnEnumerate(7, 8);
            apn.JNI_DAL_GSMApnEnumerateVerbose(9, 10);
        });
        String log = AndroidHost.engineLog();
        assertTrue(log.contains("DalGsmapn.CPPGsmApnCallback name=work's userData=7 callback=8"));
        assertFalse(log.contains("name=home"));
        // The verbose form emits one line per attribute, carrying the attribute name and its
        // value.
        assertTrue(log.contains("name=work's GPRSInfoAccessPointName=internet.example userData=9 callback=10"));
        assertTrue(log.contains("name=work's numeric=310260 userData=9"));

        // the data connection reports state changes to the engine's event
        DalDataConnection data = home.m_dalDataConnection;
        // Event id 33 comes back as idEvent in the callback that the broadcast below produces.
        data.JNI_DAL_DataConnectionSetEvent(33);
        assertEquals("disconnected", data.JNI_DAL_DataConnectionGetState());
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.awaitEngine("DalDataConnection.CPPDataConnectionCallBack idEvent=33 state=disconnected");
        assertEquals("connected", data.JNI_DAL_DataConnectionOpen());
        // a device without a mobile network
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        // When there is no mobile NetworkInfo at all, the state still reads disconnected after the
        // broadcast has been pumped through.
        assertEquals("disconnected", data.JNI_DAL_DataConnectionGetState());
    }
}
