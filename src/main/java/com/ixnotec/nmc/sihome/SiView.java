/*
 * Single drawing surface whose size comes from UilDisplay and whose drawing is done by
 * UilDisplay.draw. Touch events go through a GestureDetector. Taps, presses and long presses are
 * sent as UilDisplay.OnTouchEvent calls on the dispatcher with rounded coordinates.
 */
package com.ixnotec.nmc.sihome;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SiView extends View {

	private SimpleGesture simpleGesture;
	private GestureDetector gestureDetector;
	
	public SiView(SiActivity context) {
		super(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setLongClickable(true);
		this.simpleGesture = new SimpleGesture();
		this.gestureDetector = new GestureDetector(context, this.simpleGesture);
		this.setOnLongClickListener(this.simpleGesture);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The measure specs are ignored; with a display height of 800 and a content height of 1200
		// the view is 1200 tall, so the enclosing scroll view has 400 pixels to scroll.
		int height = Math.max(UilDisplay.getInstance().getHeight(), UilDisplay.getInstance().getContentHeight());
		int width = UilDisplay.getInstance().getWidth();

		this.setMeasuredDimension(width, height);				
		SiLog.v("SiView::onMeasure >>> w=" + this.getMeasuredWidth() + " h=" + this.getMeasuredHeight());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {	
		// Every touch event goes through the detector, and its return value decides whether this
		// view keeps the gesture.
		return this.gestureDetector.onTouchEvent(ev);	
	}
	

    @Override
	protected void onDraw(Canvas canvas) {
		UilDisplay.getInstance().draw(canvas);
	}
	
	/**
	 * Acts both as the gesture listener and as the view's long-click listener, which is why
	 * performLongClick in onLongPress reaches onLongClick.
	 */
	private class SimpleGesture extends GestureDetector.SimpleOnGestureListener implements OnLongClickListener {
		
		@Override
		public boolean onLongClick(View v) {
			SiLog.v("onLongClick");
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {		
			SiLog.v("onDown");
			// Returning true here keeps the following events of the gesture coming to this view.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			SiLog.v("onFling");
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// performLongClick runs onLongClick, which returns true, so the press is forwarded
			// with the same stylus status as a confirmed tap.
			if(true == SiView.this.performLongClick()) {
				final int x = Math.round(e.getX());
				final int y = Math.round(e.getY());
				SIHome.dispatcher.execute(new Runnable() {
					@Override
					public void run() {
						UilDisplay.getInstance().OnTouchEvent(x, y, UilDisplay.SI_STYLUS_UP);					
					}
				});				
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			SiLog.v("onSingleTapConfirmed");
			final int x = Math.round(e.getX());
			final int y = Math.round(e.getY());
			SIHome.dispatcher.execute(new Runnable() {
				@Override
				public void run() {
					UilDisplay.getInstance().OnTouchEvent(x, y, UilDisplay.SI_STYLUS_UP);								
				}
			});
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {	
			SiLog.v("onSingleTapUp");
			final int x = Math.round(e.getX());
			final int y = Math.round(e.getY());
			SIHome.dispatcher.execute(new Runnable() {
				@Override
				public void run() {
					UilDisplay.getInstance().OnTouchEvent(x, y, UilDisplay.SI_STYLUS_DOWN);									
				}
			});				
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {	
			SiLog.w("onShowPress");
			final int x = Math.round(e.getX());
			final int y = Math.round(e.getY());
			SIHome.dispatcher.execute(new Runnable() {
				@Override
				public void run() {
					UilDisplay.getInstance().OnTouchEvent(x, y, UilDisplay.SI_STYLUS_DOWN);									
				}
			});			
		}
	}
}
