/*
 * Keeps one shared scrollbar object whose native side is set up, with tracing on, when it is first
 * created, and released when it is finalized. Its JNI_ entry points each take a zrc handle and
 * mostly do nothing, returning false or zero. JNI_SetPosition passes the position and screen size
 * on to the UilDisplay singleton, and JNI_SetObserver keeps the observer that scrolls are reported to.
 */
package com.ixnotec.nmc.sihome;

import android.graphics.Canvas;

public class UilScrollbar {

	//Singleton pattern
	private UilScrollbar(){
		Init();
		SetTrace(true);
	}
	private static UilScrollbar _instance = null;
	public static UilScrollbar getInstance(){
		// Created on the first request; later calls return that same object.
		if (_instance == null){
			_instance = new UilScrollbar();
		}
		return _instance;
	} 
	@Override
	public Object clone() throws CloneNotSupportedException{
		// Cloning is refused, so getInstance stays the only way to obtain an instance.
		throw new CloneNotSupportedException();
	}
	
	@Override
	protected void finalize(){
		Uninit();
	}
	
	native private boolean Init();
	native private void Uninit();
	native private void SetTrace(boolean trace);
	public synchronized void onNewActivity(SiActivity activity){
	}
	public void draw(Canvas canvas){ 
	}
	
    public boolean JNI_Create(long zrc){
    	return false;
    }
    public void JNI_Destroy(long zrc){
    }
    public void JNI_Show(long zrc, boolean show){
    }
    public void JNI_SetThumbPosition(long zrc, int pos){
    }
    public void JNI_SetPosition(long zrc, int size, int pos, int screen_size, 
    							int doc_size, int screen_height, int max_scroll){
    	// Only pos and screen_size are passed on; size, doc_size, screen_height and max_scroll are
    	// not used.
    	UilDisplay.getInstance().showStripArea(pos, screen_size);
    }
    public void JNI_ShowIndicator(long zrc){
    }
    public void JNI_HideIndicator(long zrc){
    }
    public int JNI_GetWidth(long zrc){
    	return 0;
    }
    // The native observer that SiScrollView reports scroll positions to.
    private long observer = 0L;
    public void JNI_SetObserver(long zrc, long observer){
    	this.observer = observer;
    }
    public long JNI_GetObserver(long zrc){
    	return observer;
    }
}
