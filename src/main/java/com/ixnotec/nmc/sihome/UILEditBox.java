/*
 * Bridges native edit-box handles to on-screen SiEditText views, keyed by a long handle in one
 * shared map. Native callers use the JNI_ methods: getters read the map directly on the calling
 * thread, while create, destroy, render, text, width, focus and hide requests are packed into an
 * EditBoxRunner and posted to the UI thread, which alone adds or removes entries. Every map lookup
 * records its key as the last used box, and that key later routes hardware key events and answers
 * the input-mode query. onNewActivity rebuilds the map with each box cloned against a new
 * activity.
 */
package com.ixnotec.nmc.sihome;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;

public class UILEditBox {
	
	private static UILEditBox _instance = null;
	/**
	 * Keyed by native handle; onNewActivity swaps in a whole new map rather than changing this one
	 * in place.
	 */
	private volatile UILEditBoxHashMap editTexts = new UILEditBoxHashMap();
	// Remembers the key of the most recent lookup as the last used edit box.
	private class UILEditBoxHashMap extends HashMap<Long, SiEditText> {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Every lookup goes through here, including isFocused, JNI_GetText, JNI_CalculateHeight
		 * and the polling in JNI_Create, so any of them moves lastId to its key, even when the key
		 * is absent. Lookups come from the native thread while the UI thread puts and removes, so
		 * the three are synchronized on the map.
		 */
		public synchronized SiEditText get(Object key) {
			lastId = key;
			return super.get(key);
		}

		public synchronized SiEditText put(Long key, SiEditText value) {
			return super.put(key, value);
		}

		public synchronized SiEditText remove(Object key) {
			return super.remove(key);
		}
		
	}
	/**
	 * Null until the first lookup; afterwards it holds the Long key of the most recent get, which
	 * need not still be in the map.
	 */
	private volatile Object lastId;
	
	/**
	 * Bit values, so they can be OR-ed together: 3 asks for a multiline password box.
	 */
	public static final int SI_EDIT_MULTILINE = 1; // 0x00000001
	public static final int SI_EDIT_PASSWORD = 2; // 0x00000002
	
	private native boolean Init();
	private native void Uninit();

	/**
	 * Lazily creates the single instance; the private constructor runs native Init once, and
	 * finalize pairs it with Uninit.
	 */
	public static UILEditBox getInstance() {
		if (_instance == null )
			_instance = new UILEditBox();

		return _instance;
	}

	private UILEditBox() {
		Init();
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	protected void finalize() {
		Uninit();
	}
	
	public native void SetSelectedEditBox(long hEditBox);
	
	/**
	 * Each box is cloned against the new activity and re-keyed by the clone's own handle, then the
	 * old map is cleared and replaced. lastId is left as it was, so it finds a box only if a clone
	 * keeps its old handle.
	 */
	public void onNewActivity(SiActivity app) {
		synchronized(this) {
			UILEditBoxHashMap newMap = new UILEditBoxHashMap();
			synchronized(this) {
				for( SiEditText ebox : editTexts.values() ) {
					SiEditText copy = ebox.clone(app);
					newMap.put(copy.getHandle(), copy);
				}
				editTexts.clear();
				editTexts = null;
				editTexts = newMap;
				SiLog.d("UILEditBox::onNewActivity >>> editTexts.size() = "+editTexts.size());
			}
		}
	}
	/**
	 * Returns the mode of the last looked-up box, or "no focus" when the map is empty or that key
	 * has no box.
	 */
	public String getLastInputMode() {
		if (editTexts != null && !editTexts.isEmpty()) {
			SiEditText ebox = editTexts.get(lastId);
			if (ebox != null) {
				return ebox.getMode();
			}
		}
		return "no focus";
	}
	
	/**
	 * Sends the key to the last looked-up box after it takes focus; returns false without a map
	 * entry, so the caller can handle the key itself.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (editTexts != null && !editTexts.isEmpty()) {
			SiEditText ebox = editTexts.get(lastId);
			if (ebox != null) {
				ebox.selfFocus();
				return ebox.dispatchKeyEvent(event);
			}
		}
		return false;
	}
	
	/**
	 * False when the handle is unknown; the lookup also makes this handle the last used one.
	 */
	public boolean isFocused(long hEditBox) {
		SiLog.d("JNI_UIL_ControlIsFocused - "+hEditBox);
		SiEditText ebox = editTexts.get(hEditBox);
		return (ebox == null) ? false : ebox.isFocused();
	}

	public void dispatchKeyEvent(long hEditBox, KeyEvent event) {
		SiEditText ebox = editTexts.get(hEditBox);
		if (ebox != null) {
			ebox.dispatchKeyEvent(event);
		}
	}

	/**
	 * Offers the touch to each box in the map's iteration order, which HashMap leaves undefined,
	 * and stops at the first box that consumes it.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		Iterator<SiEditText> it = editTexts.values().iterator();
		while( it.hasNext() ) {
			SiEditText ebox = it.next();
			if ( ebox.dispatchTouchEvent(event) )
				return true;
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////
	// JNI CALLBACKS
	////////////////////////////////////////////////////////////////////

	private static final int EEditBoxCreate   = 0;
	private static final int EEditBoxDestroy  = 1;
	private static final int EEditBoxRender   = 2;
	private static final int EEditBoxSetText  = 3;
	private static final int EEditBoxSetWidth = 4;
	private static final int EEditBoxSetFocus = 5;
	private static final int EEditBoxHide 	  = 6;
	
	/**
	 * Posts the creation to the UI thread and then polls the map up to 20 times, 10 ms apart, so
	 * it waits about 200 ms at most. It returns true even if the box never appears or the post
	 * failed, and the polling lookups leave this handle as lastId.
	 */
	public boolean JNI_Create(long hEditBox, int iWidth, int iHeight, String szValue, String szMode, int flags, int maxLength) {
		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxCreate );
		if ( ebr == null )
			return false;
		ebr.width   = iWidth;
		ebr.height  = iHeight;
		ebr.value   = szValue;
		ebr.mode    = szMode;
		ebr.flags   = flags;
		ebr.maxLength = maxLength;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
	    //need to wait for creation of associated control before returning
	    try {
		    for (int i = 0; i < 20; i++) {
				if (editTexts.get(hEditBox) != null)
					break;
				Thread.sleep(10);
		    }
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	    return true;
	}
		
	/**
	 * Only posts the removal, so the entry may still be in the map when this returns.
	 */
	public void JNI_Destroy(long hEditBox) {
		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxDestroy );
		if ( ebr == null )
			return;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
	}
	
	public void JNI_SetWidth(long hEditBox, int width) {
		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxSetWidth );
		if ( ebr == null )
			return;
		ebr.width = width;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
	}
	
	/**
	 * Returns 0 for an unknown handle; for example a view 40 pixels high with a font descent of 7
	 * reports 40 - (7 + 1) = 32.
	 */
	public int JNI_CalculateHeight(long hEditBox) {			
		SiEditText ebox = editTexts.get(hEditBox);
		if (ebox == null)
			return 0;
		int realHeight = ebox.getHeight(); 
		// Leave out the font descent plus one pixel.
		realHeight -= UilDisplay.getInstance().getFontDescent() + 1;
		SiLog.e("JNI_CalculateHeight >>> "+realHeight);
		return realHeight;			
	}

	/**
	 * Position and visibility change later on the UI thread.
	 */
	public void JNI_Render(long hEditBox, int x, int y) {
		SiLog.d("JNI_UIL_EditBoxRender (id="+hEditBox+", int x="+x+", int y="+y+")");

		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxRender );
		if ( ebr == null )
			return;
		ebr.x = x;
		ebr.y = y;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
		//need not to wait for display of associated control before returning
	}
	/**
	 * Reads the view on the calling thread, and gives an empty string for an unknown handle.
	 */
	public String JNI_GetText(long hEditBox) {
		SiEditText ebox = editTexts.get(hEditBox);
		return (ebox == null) ? "" : ebox.getText().toString();
	}
	/**
	 * True only means the request was posted; an unknown handle is silently ignored when it runs.
	 */
	public boolean JNI_SetText(long hEditBox, String szText) {
		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxSetText );
		if ( ebr == null )
			return false;
		ebr.value = szText;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
		return true;
	}

	
	
	/**
	 * true asks the box for focus; false moves focus to the activity's layout rather than to
	 * another box.
	 */
	public void JNI_SetFocus(long hEditBox, boolean bActive) {
		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxSetFocus );
		if ( ebr == null )
			return;
		ebr.focused = bActive;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
	}
	
	public void JNI_Hide(long hEditBox) {
		EditBoxRunner ebr = new EditBoxRunner( hEditBox, EEditBoxHide );
		if ( ebr == null )
			return;
		try {
			SiActivity.getInstance().runOnUiThread( ebr );
		} catch (SiActivityException e) {
			SiLog.w( "SiActiviyException: "+e.toString() );
		}
	}
	
	/**
	 * The selection end serves as the cursor; 0 for an unknown handle.
	 */
	public int JNI_GetCursorPosition(long hEditBox) {
		SiEditText ebox = editTexts.get(hEditBox);
		return (ebox == null ? 0 : ebox.getSelectionEnd());
	}
	
	/**
	 * Carries one request from the native caller's thread to the UI thread. The caller sets the
	 * public fields that its action needs before posting, and run uses them once.
	 */
	private class EditBoxRunner implements Runnable {
		public int width;
		public int height;
		public String value;
		public String mode;
		public int flags;
		public int maxLength;
		public int x;
		public int y;
		public boolean focused;
		
		private long hEditBox;
		private int action;    
		
		/**
		 * Numeric fields start at 0; value and mode stay null and focused false unless the caller
		 * sets them.
		 */
		public EditBoxRunner( long hEditBox, int action ) {		
			width = 0;
			height = 0;
			flags = 0;
			maxLength = 0;
			x = 0;
			y = 0;

			this.hEditBox	= hEditBox;
			this.action   	= action;
		}	
		
		private void printout() {
			SiLog.d( "DAL_EditBox >>> Width = "+width+", Heigth = "+height );
			SiLog.d( "DAL_EditBox >>> X = "+x+", Y = "+y );
			SiLog.d( "DAL_EditBox >>> Value = "+value );
			SiLog.d( "DAL_EditBox >>> Mode = "+mode+", Flags = "+flags );
		}
		
		public void run() {
			
			// The action is one of the seven codes above; any other code does nothing.
			switch( action ) {
			case EEditBoxCreate:
				create();
				break;
			case EEditBoxDestroy:
				destroy();
				break;
			case EEditBoxRender:
				render();
				break;
			case EEditBoxSetText:
				setText();
				break;
			case EEditBoxSetWidth:
				setWidth();
				break;
			case EEditBoxSetFocus:
				setFocus();
				break;
			case EEditBoxHide:
				hide();
				break;
			}
		}

		/**
		 * Returns without touching the map if the activity is unavailable, so JNI_Create's polling
		 * then times out.
		 */
		private void create() {
			SiEditText ebox = null;
			try {
				ebox = new SiEditText(SiActivity.getInstance(), hEditBox);
			} catch (SiActivityException e) {
				SiLog.e( "SiActiviyException: "+e.toString() );
			}
			if ( ebox == null )
				return;
			printout();
			ebox.create( width, height, value, mode, flags, maxLength );
			ebox.setLayoutParams();
			// The box goes into the map only after it is created and laid out, so JNI_Create's
			// polling cannot see a half-built box.
			editTexts.put( hEditBox, ebox );
		}

		private void destroy() {
			// remove returns the view so it can be torn down; an unknown handle is ignored.
			SiEditText ebox = editTexts.remove(hEditBox);
			if ( ebox != null ) {
				ebox.destroy();
			}
		}
		
		private void render() {
			SiEditText ebox = editTexts.get(hEditBox);
			if (ebox != null) {
				SiLog.d( "Editbox::Render >>> x = "+x+", y = "+y);
				ebox.setPosition(x, y);
				ebox.setLayoutParams();
				// Only INVISIBLE is switched back to VISIBLE, so a view in any other hidden state
				// stays hidden.
				if (ebox.getVisibility() == View.INVISIBLE) {
					ebox.setVisibility(View.VISIBLE);
				}
			}
		}
		
		private void setWidth() {
			SiEditText ebox = editTexts.get(hEditBox);
			if (ebox != null) {
				SiLog.d( "EditBox::SetWidth >> New width = "+width );
				ebox.setWidth(width);
				ebox.setLayoutParams();
			}
		}

		private void setText() {
			SiEditText ebox = editTexts.get(hEditBox);
			if ( ebox != null )
				ebox.setText(value);
		}
		
		/**
		 * Clearing focus works by giving it to the layout, which takes it off the box.
		 */
		private void setFocus() {
			SiEditText ebox = editTexts.get(hEditBox);
			if (ebox != null) {
				if (focused) {
					SiLog.d("SetFocus - Requesting focus - "+hEditBox);
					ebox.selfFocus();
					ebox.requestFocus();
				}
				else {
					SiLog.d("SetFocus - Clearing focus - "+hEditBox);
					try {
						SiActivity.getLayout().requestFocus();
					} catch (SiActivityException e) {
						SiLog.w( "SiActiviyException: "+e.toString() );
					}
				}
			}
		}
		
		private void hide() {
			SiEditText ebox = editTexts.get(hEditBox);
			// Only a VISIBLE view is hidden; render reverses exactly this.
			if (ebox != null && ebox.getVisibility() == View.VISIBLE) {
				ebox.setVisibility(View.INVISIBLE);
			}
		}

	}
	
}
