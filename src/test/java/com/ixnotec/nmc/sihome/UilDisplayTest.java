package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UilDisplayTest {
    private static final int NAVY = 0xFF1E3A5F, RED = 0xFFFF0000;

    @Test
    public void engineDrawsIntoTheBitmapWhichTheViewShowsScrollsAndTouchesAndTheEngineHearsIt() throws Exception {
        AndroidHost host = new AndroidHost().start();
        UilDisplay display = UilDisplay.getInstance();
        UilControl control = UilControl.getInstance();
        // the first page is the display's height, measured before the layout knows the status bar
        final int page = host.activity.get().getWindowManager().getDefaultDisplay().getHeight();
        host.awaitEngine("UilControl.Measure frame=1 top=0 left=0 width=" + display.getWidth()
                + " height=" + page);
        host.await("scroll view", () -> SiActivity.getLayout().getParent() == SiActivity.getLayout().getScrollView());
        final int w = display.getWidth(), h = display.getHeight();

        // the engine paints red, then renders into a clip of 10x10 only
        host.onDispatcher(() -> {
            display.JNI_FillRect(0, 0, w, h, 0xFF0000);
            display.JNI_SetClippingRect(0, 0, 10, 10);
            control.JNI_Draw(1);
            display.JNI_UnsetClippingRect();
        });
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        SiActivity.getView().draw(new Canvas(shown));
        assertEquals(NAVY, shown.getPixel(5, 5));
        assertEquals(RED, shown.getPixel(50, 50));

        // content three pages tall: the bitmap holds two first pages, and drawing the last page
        // moves it to the end of the content
        host.onDispatcher(() -> {
            control.JNI_SetContentHeight(3 * h);
            control.JNI_Draw(1);
        });
        assertEquals(2 * page, display.getBitmapHeight());
        Canvas lastPage = new Canvas(shown);
        lastPage.translate(0, -2 * h);
        SiActivity.getView().draw(lastPage);
        assertEquals(3 * h - 2 * page, display.JNI_GetClippingRect()[1]);
        host.onDispatcher(() -> {
            display.JNI_SetClippingRect(0, 2 * h, 10, 2 * h + 10);
            display.JNI_FillRect(0, 0, w, 3 * h, 0xFF0000);
            display.JNI_UnsetClippingRect();
        });
        SiActivity.getView().draw(lastPage);
        assertEquals(RED, shown.getPixel(5, 5));
        assertEquals(NAVY, shown.getPixel(50, 50));

        // the engine's scrollbar brings a strip of the content on screen
        host.await("tall view", () -> SiActivity.getView().getHeight() == 3 * h);
        host.onDispatcher(() -> {
            UilScrollbar.getInstance().JNI_SetObserver(0, 77);
            UilScrollbar.getInstance().JNI_SetPosition(0, 0, 2 * h, h / 4, 3 * h, h, 2 * h);
        });
        host.onDispatcher(() -> control.JNI_DrawDeferred(1));
        // the strip's bottom comes to the bottom of the screen
        host.await("scrolled", () -> SiActivity.getLayout().getScrollView().getScrollY() == h + h / 4);
        host.awaitEngine("SIHome.CPPOnScroll oldx=" + (h + h / 4) + " observer=77");

        // a tap on the view reaches the engine
        long t = SystemClock.uptimeMillis();
        SiView view = SiActivity.getView();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 12, 34, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 34, 0));
        host.awaitEngine("UilDisplay.OnTouchEvent x=12 y=34 stylusStatus=1");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        host.awaitEngine("UilDisplay.OnTouchEvent x=12 y=34 stylusStatus=0");
    }
}
