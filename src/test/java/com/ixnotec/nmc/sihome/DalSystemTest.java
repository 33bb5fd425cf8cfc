/*
 * Follows SIHome and DalSystem from start to exit. At start the engine gets the screen size and
 * focus. After that come full screen, hide and show, blur on pause and the wake lock for suspend
 * prevention. JNI_DAL_SystemRunApp is checked with an intent spec, an action alone, a file no app
 * opens and a program run by path. A reboot must stop and restart the service and kill the
 * process, and JNI_DAL_SystemExit must call System.exit with its status, caught by a
 * SecurityManager.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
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

        // Hiding is tested with SiDebug.hideFunctionalityEnabled on, and is expected to move the
        // task to the back.
        SiDebug.hideFunctionalityEnabled = true;
        host.onDispatcher(system::JNI_DAL_SystemHide);
        host.await("hidden", () -> shadowOf(host.activity.get()).isTaskMovedToBack());
        Intent before = host.activity.get().getIntent();
        host.onDispatcher(system::JNI_DAL_SystemShow);
        // Showing again gives the activity a new intent whose isBackground extra is false.
        host.await("shown again", () -> host.activity.get().getIntent() != before
                && !host.activity.get().getIntent().getBooleanExtra("isBackground", true));

        host.activity.pause();
        host.awaitEngine("SIHome.CPPEventOnBlur");

        system.JNI_DAL_SystemSetSuspendPrevention(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        system.JNI_DAL_SystemSetSuspendPrevention(false);
        assertTrue(!lock.isHeld());

        // After "a:" each \r\n line is a key and value: component "com.example.mail/.Inbox"
        // becomes the class com.example.mail.Inbox, "extras:at:12:30" keeps the colons after the
        // name, and "extras:flag" with no value gives an empty string.
        system.JNI_DAL_SystemRunApp("a:action:android.intent.action.VIEW\r\ncomponent:com.example.mail/.Inbox\r\nextras:folder:in\r\nextras:at:12:30\r\nextras:flag", "mailto:a@b.c", false);
        host.await("other app", () -> !host.otherActivities.isEmpty());
        Intent run = host.otherActivities.get(0);
        assertEquals("com.example.mail.Inbox", run.getComponent().getClassName());
        assertEquals("mailto:a@b.c", run.getDataString());
        assertEquals("in", run.getStringExtra("folder"));
        assertEquals("12:30", run.getStringExtra("at"));
        assertEquals("", run.getStringExtra("flag"));
        // an app named by its action alone; a file that no app opens
        assertEquals(0, system.JNI_DAL_SystemRunApp("a:action:android.intent.action.VIEW", "http://example.com/", false));
        // With activity checking on, a path that no activity opens makes JNI_DAL_SystemRunApp
        // return -1.
        shadowOf(host.app).checkActivities(true);
        assertEquals(-1, system.JNI_DAL_SystemRunApp("", "/sdcard/notes.xyz", false));
        shadowOf(host.app).checkActivities(false);
        // a program given by its full path, with a parameter
        File program = new File(host.app.getFilesDir(), "bin/writer.sh");
        program.getParentFile().mkdirs();
        Files.write(program.toPath(), "#!/bin/sh\necho ran > \"$1\"\n".getBytes());
        program.setExecutable(true);
        File out = new File(host.app.getFilesDir(), "ran.txt");
        // "e:" runs the file at that path with the second argument as its parameter; the script
        // writes into that file, which is why its length is awaited.
        system.JNI_DAL_SystemRunApp("e:" + program.getPath(), out.getPath(), false);
        host.await("program ran", () -> out.length() > 0);

        // a reboot stops the service, starts it again and ends the process
        system.JNI_DAL_SystemShutdown(true);
        assertTrue(shadowOf(home).isStoppedBySelf());
        assertEquals(SIHome.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // checkPermission allows everything, and checkExit turns System.exit into an exception
        // carrying the status, so the exit call can be checked without ending the test JVM.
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
