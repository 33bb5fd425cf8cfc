/*
 * Stand-in for a device's launcher: the README's start command runs this under Robolectric. It
 * launches SiEntryPoint, lets SIHome start the engine stand-in and show SiActivity, and prints
 * what happened.
 */
package com.ixnotec.nmc.sihome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AndroidHost host = new AndroidHost().start();
        host.awaitEngine("SIHome.CPPAndroidInit start=");
        System.out.println("SiActivity shown: " + SiActivity.getInstance()
                + " layout=" + SiActivity.getLayout() + " view=" + SiActivity.getView());
        System.out.println("Engine log:\n" + AndroidHost.engineLog());
    }
}
