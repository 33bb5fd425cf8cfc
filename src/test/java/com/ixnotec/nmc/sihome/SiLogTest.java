/*
 * Writes a user.properties file before the host starts, then checks the logging settings it turns
 * on. These are file logging, a filter without verbose, stats and alloc dumps, method tracing and
 * the hide-functionality switch. After start-up the test logs a byte array and a verbose line. It
 * then reads back the single debug_nmc_j_ log file to see what was written and what was not.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDebug;

@RunWith(RobolectricTestRunner.class)
public class SiLogTest {
    @Test
    public void userPropertiesTurnOnFileLoggingHexDumpsStatsAndTracing() throws Exception {
        AndroidHost host = new AndroidHost();
        try (FileWriter w = new FileWriter(new File(host.app.getFilesDir(), "user.properties"))) {
            // The expected filter is Error, Warning, Info and Debug; Verbose is the level left
            // out, which is why the verbose line below is absent from the file.
            w.write("logEnabled=true\nlogToFileEnabled=true\nlogFilterVerboseEnabled=false\n"
                    + "dumpStatsEnabled=true\ndumpAllocStatsEnabled=true\nmethodTracingEnabled=true\n"
                    + "disableHideFunctionalityEnabled=true\nlogFilterErrorEnabled=yes\n");
        }
        host.start();
        host.awaitEngine("SIHome.CPPAndroidInit");
        assertFalse(SiDebug.hideFunctionalityEnabled);
        assertEquals(SiLog.Error | SiLog.Warning | SiLog.Info | SiLog.Debug, SiLog.logFilter);
        // ShadowDebug keeps the trace file name in a private field, read by reflection to confirm
        // that tracing was started under the log path.
        Field trace = ShadowDebug.class.getDeclaredField("tracingFilename");
        trace.setAccessible(true);
        assertTrue(((String) trace.get(null)).startsWith(SiLog.getLogPath() + "/debug_nmc_j_trace"));

        SiLog.d(new byte[] { 'H', 'i', 0, (byte) 0xFF });
        SiLog.v("a verbose line");
        File[] logs = new File(SiLog.getLogPath()).listFiles((d, n) -> n.startsWith("debug_nmc_j_"));
        // Exactly one debug_nmc_j_ log file is expected in the log path.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("Creation Time"));
        assertTrue(log.contains("after CPPAndroidInit\nAlloc Stats Dump"));
        assertTrue(log.contains("Debug.MemoryInfo"));
        // A dump line has the offset, the bytes in hex, space padding to a fixed column, and then
        // the bytes as text with 0 and 0xFF shown as dots, ending in CRLF.
        assertTrue(log.contains("byte[] =\n0x00000000 48 69 00 FF" + " ".repeat(38) + "Hi..\r\n"));
        assertFalse(log.contains("a verbose line"));
    }
}
