/*
 * Checks the process and time-zone queries that the engine makes through the service's DalThread
 * and date-time objects. Two processes are placed in the shadow activity manager. The test then
 * checks lookups by name and by pid, termination and monitoring against them. A monitored pid has
 * to appear as a callback line in the engine log.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalThreadTest {
    @Test
    public void processesAreFoundNamedMonitoredAndTerminated() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        RunningAppProcessInfo mail = new RunningAppProcessInfo("com.example.mail", 4321, null);
        RunningAppProcessInfo remote = new RunningAppProcessInfo("com.example.mail:remote", 4322, null);
        // The remote process is listed first, so a lookup of com.example.mail that returns 4321
        // shows the match is on the exact name and not on the first entry that begins with it.
        shadowOf(am).setProcesses(Arrays.asList(remote, mail));
        DalThread thread = home.m_dalThread;
        assertEquals(4321, thread.JNI_DAL_ThreadFindApp("com.example.mail"));
        // A name that is only a prefix of running process names finds nothing and gives pid 0.
        assertEquals(0, thread.JNI_DAL_ThreadFindApp("com.example"));
        assertEquals("com.example.mail:remote", thread.JNI_DAL_ThreadGetAppName(4322));
        assertEquals("", thread.JNI_DAL_ThreadGetAppName(1));
        assertTrue(thread.JNI_DAL_ThreadTerminate(4321));
        assertFalse(thread.JNI_DAL_ThreadTerminate(1));
        assertTrue(thread.JNI_DAL_ThreadMonitor(999, 55));
        host.awaitEngine("DalThread.CPPThreadCallBack handle=55 pid=999");

        // With GMT+02:00 as the default zone, the local offset is 2 * 3600 * 1000 = 7,200,000 ms,
        // compared as a double with zero tolerance.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(2 * 3600 * 1000.0, home.m_dalDatetime.JNI_DateTimeGetLocalTZA(), 0);
    }
}
