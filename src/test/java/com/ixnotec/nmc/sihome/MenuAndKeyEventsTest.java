/*
 * Checks that menu items the engine adds on the dispatcher appear in the activity's options menu
 * and that choosing one is reported to the engine. Key presses must reach the engine both through
 * onKeyDown and through the window's dispatch. The item added before clearMenu must not survive,
 * which the expected count of two confirms.
 */
package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuAndKeyEventsTest {
    @Test
    public void engineMenuItemsShowAndTheirSelectionAndKeysReachTheEngine() throws Exception {
        AndroidHost host = new AndroidHost().start();
        SIHome home = host.service.get();
        host.onDispatcher(() -> {
            home.JNI_addMenuItem("Old");
            home.JNI_clearMenu();
            home.JNI_addMenuItem("One");
            home.JNI_addMenuItem("Two");
        });
        RoboMenu menu = new RoboMenu();
        // Each retry calls onPrepareOptionsMenu again, and the wait ends once the menu holds
        // exactly two items.
        host.await("menu items", () -> {
            host.activity.get().onPrepareOptionsMenu(menu);
            return menu.size() == 2;
        });
        assertEquals("One", menu.getItem(0).getTitle().toString());
        assertEquals("Two", menu.getItem(1).getTitle().toString());
        // clickMenuItem takes a menu item id, and the engine receives it as msgid.
        shadowOf(host.activity.get()).clickMenuItem(1);
        host.awaitEngine("SIHome.CPPEventOnMenu msgid=1");

        host.activity.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.awaitEngine("keyCode=" + KeyEvent.KEYCODE_BACK);
        // other keys go through the window to the scroll view, which sends them on
        host.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        host.awaitEngine("keyCode=" + KeyEvent.KEYCODE_DPAD_DOWN);
    }
}
