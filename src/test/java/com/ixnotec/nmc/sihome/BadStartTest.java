/*
 * Starts the activity with the system property nmc.engine.start set to "bad" and checks that it
 * ends up without a layout and shows an ImageView made from R.drawable.no_service. findImage walks
 * the window's view tree to find that image.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadStartTest {
    @Test
    public void badEngineStartShowsNoService() throws Exception {
        System.setProperty("nmc.engine.start", "bad");
        AndroidHost host = new AndroidHost();
        host.launch();
        host.await("no_service shown", () -> host.activity != null && host.activity.get().layout == null);
        ImageView image = findImage((ViewGroup) host.activity.get().getWindow().getDecorView());
        assertEquals(R.drawable.no_service, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * Depth-first search that returns the first ImageView found, or null when the tree has none.
     */
    private static ImageView findImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageView)
                return (ImageView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                ImageView found = findImage((ViewGroup) group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
