package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.view.WindowManager;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DalSystemTest {
    @Test
    public void engineDrivesTheScreenAndSystemAndActivityEventsReachItUntilExit() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();
        DalSystem system = home.m_dalSystem;
        UilDisplay display = UilDisplay.getInstance();
        host.awaitEngine("SIHome.CPPScreenChanged width=" + display.getWidth() + " height=" + display.getHeight());
        host.awaitEngine("SIHome.CPPEventOnFocus");
        assertEquals(display.getWidth(), system.JNI_DAL_SystemGetDisplayWidth());
        assertEquals(display.getWidth() > display.getHeight() ? "landscape" : "portrait",
                system.JNI_DAL_SystemGetDisplayState());

        host.onDispatcher(() -> home.JNI_SetFullScreen(true));
        host.await("full screen", () -> display.isFullscreen()
                && (host.activity.get().getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        SiDebug.hideFunctionalityEnabled = true;
        host.onDispatcher(system::JNI_DAL_SystemHide);
        host.await("hidden", () -> shadowOf(host.activity.get()).isTaskMovedToBack());
        Intent before = host.activity.get().getIntent();
        host.onDispatcher(system::JNI_DAL_SystemShow);
        host.await("shown again", () -> host.activity.get().getIntent() != before
                && !host.activity.get().getIntent().getBooleanExtra("isBackground", true));

        host.activity.pause();
        host.awaitEngine("SIHome.CPPEventOnBlur");

        system.JNI_DAL_SystemSetSuspendPrevention(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        system.JNI_DAL_SystemSetSuspendPrevention(false);
        assertTrue(!lock.isHeld());

        system.JNI_DAL_SystemRunApp("a:action:android.intent.action.VIEW\r\ncomponent:com.example.mail/.Inbox\r\nextras:folder:in", "mailto:a@b.c", false);
        host.await("other app", () -> !host.otherActivities.isEmpty());
        Intent run = host.otherActivities.get(0);
        assertEquals("com.example.mail.Inbox", run.getComponent().getClassName());
        assertEquals("mailto:a@b.c", run.getDataString());
        assertEquals("in", run.getStringExtra("folder"));

        // a reboot stops the service, starts it again and ends the process
        system.JNI_DAL_SystemShutdown(true);
        assertTrue(shadowOf(home).isStoppedBySelf());
        assertEquals(SIHome.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            system.JNI_DAL_SystemExit(3);
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 3", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
