/*
 * End-to-end start-up check. After the host starts, the activity has a layout and an SiView,
 * prov_image.jpg is copied into the default path, and the engine logs its init and tickler calls.
 * The test then sends a title from the engine to the activity and a key from the activity to the
 * engine. Finally it checks that creating a second activity and then destroying the first ends the
 * first one's looper thread.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodStartTest {
    @Test
    public void launchShowsTheEngineViewAndReachesTheEngine() throws Exception {
        AndroidHost host = new AndroidHost().start();
        assertNotNull(SiActivity.getLayout());
        assertTrue(SiActivity.getView() instanceof SiView);
        File files = new File(host.service.get().m_dalFile.JNI_GetSNAPinDefaultPath());
        // The copy is waited for rather than asserted at once, and a zero-length file does not
        // satisfy the check.
        host.await("prov_image copied", () -> new File(files, "prov_image.jpg").length() > 0);
        host.awaitEngine("SIHome.CPPAndroidInit start=good");
        host.awaitEngine("SIHome.CPPEventTickler tickler=home");

        // engine -> activity, as the engine calls Java from the dispatcher
        host.onDispatcher(() -> host.service.get().JNI_setTitle("Engine title"));
        host.await("title", () -> "Engine title".equals(host.activity.get().getTitle().toString()));

        // activity -> engine
        host.activity.get().onKeyDown(4, new android.view.KeyEvent(0, 4));
        host.awaitEngine("keyCode=4");
        assertEquals(true, AndroidHost.engineLog().contains("SIHome.CPPinit"));

        // a second activity created before the first is destroyed: the first's looper thread ends
        Thread looper = host.activity.get().m_Looper.getThread();
        Robolectric.buildActivity(SiActivity.class).create();
        host.activity.destroy();
        // join waits at most 5000 ms, so a thread that never ends fails the isAlive assertion
        // instead of hanging the test.
        looper.join(5000);
        assertFalse(looper.isAlive());
    }
}
