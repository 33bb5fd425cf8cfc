/*
 * Collects bitmap frames and plays them as a looping frame animation inside a FrameLayout placed
 * on the activity's SiLayout at a set position, sized to the largest frame. start and stop do
 * their view work on the UI thread and block the caller on a semaphore until it ends, and the
 * running flag keeps either from acting twice. purge needs two calls before it stops the
 * animation.
 */
package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class SiAnimation {
	
	private class SiFrame {
		Bitmap bitmap;
		int duration;
	}
	
	private ArrayList<SiFrame> frames = new ArrayList<SiFrame>();

	private AnimationDrawable anims = new AnimationDrawable();
    private FrameLayout layout;
    private ImageView iv;

    private int x;
    private int y;
    private int width;
    private int height;
    private int duration = 0;
    
    /**
     * Read and written on both the calling thread and the UI thread.
     */
    private AtomicBoolean running = new AtomicBoolean();
    
    public final String path;
    /**
     * Set by the first purge and cleared by start, so two purges with no start between them stop
     * the animation.
     */
    private boolean gone; 

    public SiAnimation(String path) {
    	this.path = path;
    	running.set(false);
    	gone = false;
    }

	public void start() {	
		this.gone = false;

		SiLog.e("SiAnimation::start >>> Starting ...");
		if (!running.get()) {
			SiActivity activity = null;
			
			try {
				activity = SiActivity.getInstance();
			} catch (SiActivityException e1) {
				SiLog.e("SiActiviyException: " + e1.toString());
				return;
			}
							
			// Released by the runnable on success or when the activity or layout is missing, so
			// the caller returns only after the view work is done.
			final Semaphore mutex = new Semaphore(0);
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!running.get()) {
						Context context = null;
						Resources resources = null;
						SiLayout siLayout = null;
						
						try {
							context = SiActivity.getInstance();
							resources = SiActivity.getInstance().getResources();
							siLayout = SiActivity.getLayout();
						} catch (SiActivityException e1) {
							SiLog.e("SiActiviyException: " + e1.toString());
							// let the waiting caller continue
							mutex.release();
							return;
						}
						
						for (int i = 0; i < frames.size(); i++) {
							SiFrame frame = frames.get(i);
			        		anims.addFrame(new BitmapDrawable(resources, frame.bitmap), frame.duration);
			        	}
			        	
			        	iv = new ImageView(context);		        	
			        	layout = new FrameLayout(context);
			        	layout.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			        	// The frame view gets the largest frame width and height, placed at x, y.
			        	layout.setLayoutParams(new SiLayout.LayoutParams(width, height, x, y));
			        	
			        	iv.setBackgroundDrawable(anims);
			        	siLayout.addView(layout);
			        	// Keeps the animation above the layout's other children.
			        	siLayout.bringChildToFront(layout);
			        	
			            anims.setOneShot(false);
			            anims.setVisible(true, true);
			            anims.start();
	
			            running.set(true);
			            mutex.release();
						SiLog.e("SiAnimation::start >>> Started!");
					}
				}
			});
			
			try {
				mutex.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void purge() {
		if(gone){
			stop();
		}else{
			// stop only on the second purge
			gone = true;			
		}
	}

	/**
	 * Stops the animation and removes its view from the layout on the UI thread, waiting until
	 * that is finished.
	 */
	public void stop() {
		SiLog.e("SiAnimation::stop >>> Stopping ...");
		if (running.get()) {
			SiActivity activity = null;
			
			try {
				activity = SiActivity.getInstance();
			} catch (SiActivityException e1) {
				SiLog.e("SiActiviyException: " + e1.toString());
				return;
			}
							
			final Semaphore mutex = new Semaphore(0);
		
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (running.get()) {
						anims.stop();
						anims.setVisible(false, false);
						try {
							SiActivity.getLayout().removeView(layout);
						} catch (SiActivityException e1) {
							SiLog.e("SiActiviyException: " + e1.toString());
						}
						iv.setVisibility(View.GONE);
						layout.removeAllViews();
						layout.setVisibility(View.GONE);
						running.set(false);
						mutex.release();
						SiLog.e("SiAnimation::stop >>> Stopped!");
					}
				}
			});
			
			try {
				mutex.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void addFrame(Bitmap bitmap, int duration) {
		SiFrame frame = new SiFrame();
		frame.bitmap = bitmap;
		// Durations are doubled when stored, e.g. 50 becomes 100, and getFrameTime and getDuration
		// report the doubled values.
		frame.duration = duration * 2;
		frames.add(frame);
		this.duration += frame.duration;
		// Width and height grow to the largest frame seen, e.g. frames of 40x20 and 30x50 give
		// 40x50.
		if(bitmap.getWidth() > width){
			width = bitmap.getWidth();
		}
		if(bitmap.getHeight() > height){
			height = bitmap.getHeight();
		}
	}
	
	/**
	 * Read only when start builds the layout parameters, so a change affects the next start.
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameCount() {
		return frames.size();
	}
	
	public int getFrameTime(int index) {
		// Out-of-range indexes give 0 instead of throwing.
		if (index < 0 || index >= frames.size()) return 0;
		return frames.get(index).duration;
	}
	
	public int getDuration(){
		return duration;
	}

}
