/*
 * Exercises DalTimer's two paths. A 50 ms timer calls the engine back once. A 60000 ms timer is
 * handed to AlarmManager and calls back only when the alarm's intent is sent. Timers are created
 * and started on the dispatcher through host.onDispatcher, and the results come out through arrays
 * because the lambda can only capture effectively final locals. The last part checks that stopping
 * a timer cancels its pending alarm and suppresses its callback even if the trigger still arrives.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DalTimerTest {
    @Test
    public void shortTimerFiresOnceAndLongTimerGoesThroughTheAlarmService() throws Exception {
        AndroidHost host = new AndroidHost().start();
        DalTimer timer = host.service.get().m_dalTimer;
        int[] h = new int[3];
        boolean[] started = new boolean[3];
        host.onDispatcher(() -> {
            h[0] = timer.JNI_TimerCreate();
            started[0] = timer.JNI_TimerStart(h[0], 41, 50);
            started[1] = timer.JNI_TimerStart(h[0], 41, 50); // already started
            h[1] = timer.JNI_TimerCreate();
            started[2] = timer.JNI_TimerStart(h[1], 42, 60000);
        });
        assertTrue(started[0]);
        assertFalse(started[1]);
        assertTrue(started[2]);
        host.awaitEngine("DalTimer.CPPTimerCallBack handle=41");

        // the long timer is an AlarmManager alarm whose intent starts the service
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is expected to be the one for the 60000 ms timer started with
        // handle 42.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Before the intent is sent, handle 42 must not have reached the engine, which shows its
        // callback depends on the alarm.
        assertFalse(AndroidHost.engineLog().contains("handle=42"));
        alarm.operation.send();
        host.awaitEngine("DalTimer.CPPTimerCallBack handle=42");

        // a stopped alarm no longer calls back, and its alarm is cancelled
        host.onDispatcher(() -> {
            h[2] = timer.JNI_TimerCreate();
            timer.JNI_TimerStart(h[2], 43, 120000);
        });
        PendingIntent third = shadowOf(am).peekNextScheduledAlarm().operation;
        assertTrue(timer.JNI_TimerStop(h[2]));
        assertFalse(timer.JNI_TimerStop(h[2]));
        // Calling alarmTrigger directly acts as a late delivery for the stopped timer; the log
        // check below requires that it makes no engine call.
        timer.alarmTrigger(h[2]);
        assertTrue(shadowOf(third).isCanceled());
        host.pump();
        // Splitting on the marker gives one more piece than there are occurrences, so length - 1
        // counts the callbacks: the 50 ms timer must have fired exactly once even though it was
        // started twice.
        assertEquals(1, AndroidHost.engineLog().split("CPPTimerCallBack handle=41").length - 1);
        assertFalse(AndroidHost.engineLog().contains("handle=43"));
    }
}
