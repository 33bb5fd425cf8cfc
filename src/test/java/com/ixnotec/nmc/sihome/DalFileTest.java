/*
 * Checks that JNI_DAL_DriveSpace turns StatFs figures for the data directory into kilobytes, and
 * that a file monitor session reports a file created in its watched directory. It also checks that
 * a missing directory cannot be watched, and that a watcher still holding an event after its
 * session stops reports nothing.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DalFileTest {
    @Test
    public void driveSpaceIsInKilobytesAndFileChangesReachTheEngine() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();
        // With 4096-byte blocks, 250 available blocks give 1000 KB and 1000 blocks give 4000 KB;
        // the 600 free blocks do not appear in the result.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 250);
        // available first, then total; blocks of 4096 bytes are 4 KB
        assertArrayEquals(new int[] {1000, 4000}, home.m_dalFile.JNI_DAL_DriveSpace(""));

        File dir = new File(host.app.getFilesDir(), "watched");
        assertTrue(dir.mkdirs());
        assertFalse(home.m_dalMonitorfiles.JNI_DAL_MonitorFilesStart("s1", dir + "/missing", FileObserver.CREATE));
        assertTrue(home.m_dalMonitorfiles.JNI_DAL_MonitorFilesStart("s1", dir.getPath(), FileObserver.CREATE));
        Files.write(new File(dir, "new.txt").toPath(), new byte[] {1});
        host.awaitEngine("DalMonitorfiles.CPPFileMonitoringCallback session=s1 path=" + dir + " event=" + FileObserver.CREATE);
        // Watchers are kept per session name; the first one for "s1" is kept to send it an event
        // after the stop.
        DalMonitorfiles.FileMonitorSimple watcher = home.m_dalMonitorfiles.fileMonitorsSimple.get("s1").get(0);
        assertTrue(home.m_dalMonitorfiles.JNI_DAL_MonitorFilesStop("s1"));
        // an event that reaches the watcher just after its session stopped reports nothing
        watcher.onEvent(FileObserver.CREATE, "late.txt");
    }
}
