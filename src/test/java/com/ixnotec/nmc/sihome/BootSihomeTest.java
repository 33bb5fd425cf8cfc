package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootSihomeTest {
    @Test
    public void bootStartsTheServiceAndLogActionsChangeLogging() throws Exception {
        AndroidHost host = new AndroidHost();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.await("service started by boot", () -> host.service != null);
        host.awaitEngine("SIHome.CPPAndroidInit");

        host.app.sendBroadcast(new Intent("com.ixnotec.nmc.disableLogFilterVerbose").setPackage(host.app.getPackageName()));
        host.app.sendBroadcast(new Intent("com.ixnotec.nmc.enableLogToFile").setPackage(host.app.getPackageName()));
        host.pump();
        assertEquals(0, SiLog.logFilter & SiLog.Verbose);
        assertTrue(SiLog.logToFileEnabled);
    }
}
