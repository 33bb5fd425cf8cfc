/*
 * Scroll view that hosts the layout, sends key presses to native code on the dispatcher, and
 * replaces focus-driven scrolling with a delta that is applied on the next invalidate.
 * requestRectangleOnScreen adds deltas and invalidate drains them into scrollBy. Back and D-pad
 * keys are consumed, and executeKeyEvent is disabled so the ScrollView base class does not scroll
 * on keys either.
 */
package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.ScrollView;

import java.util.concurrent.atomic.AtomicInteger;

public class SiScrollView extends ScrollView {

	/**
	 * Pending scroll amount, added to by requestRectangleOnScreen and reset to 0 by invalidate.
	 */
	private AtomicInteger scrollDelta;

	public SiScrollView(Context context) {
		super(context);
		this.scrollDelta = new AtomicInteger();
		this.setDrawingCacheEnabled(false);
		this.destroyDrawingCache();
		this.setVerticalScrollBarEnabled(true);
		this.setSmoothScrollingEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);
	}

    /**
     * Copies the key code, repeat count and scan code when it is built, so the runnable holds
     * plain values instead of the event. While the native call runs, UilDisplay's currentKeyCode
     * holds the key, and it is reset to 0 afterwards.
     */
    public static class EventOnKeyHandler implements Runnable {

        private int keyCode;
        private int repeats;
        private int scanCode;

        public EventOnKeyHandler(int keyCode, KeyEvent event) {
            this.keyCode = keyCode;
            this.repeats = event.getRepeatCount();
            this.scanCode = event.getScanCode();
        }

        @Override
        public void run() {
            UilDisplay.getInstance().currentKeyCode.set(this.keyCode);
            SIHome.CPPEventOnKey(1, this.keyCode, this.repeats, this.scanCode);
            UilDisplay.getInstance().currentKeyCode.set(0);
        }

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		int keyCode = event.getKeyCode();

		// Only key-down events are forwarded to native code; up events just go through the switch
		// below.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            SiLog.d("SiScrollView::onKeyDown >>> keyCode=" + keyCode);
            SIHome.dispatcher.execute(new EventOnKeyHandler(keyCode, event));
		}

		// Consume back and D-pad keys instead of letting the scroll view act on them
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				handled = true;
				break;
			default:
				handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	@Override
	public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }

	@Override
	public boolean requestRectangleOnScreen(Rect rectangle) {
		// A rectangle needing, say, 40 pixels of scroll returns true and adds 40, but the scroll
		// itself happens on the next invalidate.
		int delta = this.computeScrollDeltaToGetChildRectOnScreen(rectangle);

		this.scrollDelta.addAndGet(delta);

		return (delta != 0);
	}

	// Reports the new vertical position to the engine's scrollbar observer
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		try {
			SiActivity.SiActivityIpc ipc = SiActivity.getInstance().new SiActivityIpc(SiActivityToServiceIpc.IPC_ON_SCROLL);
			ipc.putInt("x", t);
			ipc.putLong("observer", UilScrollbar.getInstance().JNI_GetObserver(0));
			ipc.send();
		} catch (SiActivityException e) {
			SiLog.e("Failed to get SiActivity instance: " + e.toString());
		}
	}

	// Applies the scroll delta accumulated by requestRectangleOnScreen before redrawing
	@Override
	public void invalidate() {
		// scrollDelta is null while the superclass constructor runs, before it is assigned. With
		// pending deltas of 40 and -15, the view scrolls by 25 and the total goes back to 0.
		if(this.scrollDelta != null) {
			int tdelta = this.scrollDelta.getAndSet(0);
			if (tdelta != 0) {
				super.scrollBy(0, tdelta);
			} else {
				super.invalidate();
			}
		} else {
			super.invalidate();
		}
	}
}
