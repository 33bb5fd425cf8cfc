/*
 * Sends BOOT_COMPLETED to the app and waits until the service is up and has called
 * SIHome.CPPAndroidInit. Then it sends the package's debug actions and checks that each one sets
 * its logging or tracing flag in SiLog and SiDebug. copyToAppRoot copies a file from nmc_ext on
 * external storage into the app's files directory, and copyFromAppRoot copies it back under
 * nmc_ext/dst.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootSihomeTest {
    @Test
    public void bootStartsTheServiceAndDebugActionsChangeLoggingAndCopyFiles() throws Exception {
        AndroidHost host = new AndroidHost();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.await("service started by boot", () -> host.service != null);
        host.awaitEngine("SIHome.CPPAndroidInit");

        File ext = new File(Environment.getExternalStorageDirectory(), "nmc_ext");
        new File(ext, "src/pages").mkdirs();
        // The file holds the 7 bytes of "<home/>", which is why both copies are waited on until
        // their length is 7.
        Files.write(new File(ext, "src/pages/home.xml").toPath(), "<home/>".getBytes());
        for (String action : new String[] { "disableLogFilterVerbose", "enableLogToFile", "enableDumpStats",
                "enableDumpAllocStats", "enableMethodTracing", "copyToAppRoot" })
            host.app.sendBroadcast(new Intent("com.ixnotec.nmc." + action).setPackage(host.app.getPackageName()));
        // Lets the broadcast receivers run before the flags are checked.
        host.pump();
        assertEquals(0, SiLog.logFilter & SiLog.Verbose);
        assertTrue(SiLog.logToFileEnabled && SiDebug.m_bDumpStatsEnabled && SiDebug.m_bDumpAllocStatsEnabled
                && SiDebug.m_bMethodTracingEnabled);
        File copied = new File(host.app.getFilesDir(), "pages/home.xml");
        host.await("copied to the app root", () -> copied.length() == 7);

        host.app.sendBroadcast(new Intent("com.ixnotec.nmc.copyFromAppRoot").setPackage(host.app.getPackageName()));
        host.await("copied from the app root", () -> new File(ext, "dst/pages/home.xml").length() == 7);
    }
}
