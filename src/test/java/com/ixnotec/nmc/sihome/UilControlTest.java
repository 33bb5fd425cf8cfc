/*
 * Checks UilControl against an edit box created with handle 51. A key offered to handle 51 is
 * typed into that box, and the focus queries treat handle 1 as the layout that contains the box.
 * Focusing the box leaves the layout reported as focused. Clearing the layout's focus takes focus
 * off the box, while the layout is still reported as focused.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UilControlTest {
    @Test
    public void engineOffersKeysToAnEditBoxAndFocusIsWithinTheLayout() throws Exception {
        AndroidHost host = new AndroidHost().start();
        UilControl control = UilControl.getInstance();
        UILEditBox boxes = UILEditBox.getInstance();
        // The box starts empty, so after the offered key its whole text is the single letter s,
        // compared without regard to case.
        host.onDispatcher(() -> boxes.JNI_Create(51, 200, 40, "", "abc", 0, 10));
        host.await("edit box", () -> "".equals(boxes.JNI_GetText(51)));

        host.onDispatcher(() -> control.JNI_OfferStimulus(51, KeyEvent.KEYCODE_S));
        host.await("key typed", () -> "s".equalsIgnoreCase(boxes.JNI_GetText(51)));

        host.onDispatcher(() -> control.JNI_SetFocus(1, true));
        host.await("layout focused", () -> control.JNI_IsFocused(1));
        host.onDispatcher(() -> control.JNI_SetFocus(51, true));
        host.await("box focused", () -> control.JNI_IsFocused(51));
        // Handle 1 still reports focus while the box inside it is focused.
        assertTrue(control.JNI_IsFocused(1)); // the box lies within the layout
        // clearing takes focus off the box; for this target SDK the window gives it back to the
        // layout's first focusable view
        host.onDispatcher(() -> control.JNI_SetFocus(1, false));
        host.await("box not focused", () -> !control.JNI_IsFocused(51));
        assertTrue(control.JNI_IsFocused(1));
    }
}
