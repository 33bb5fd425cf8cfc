/*
 * Exposes keyboard actions to native code through one lazily created instance, whose constructor
 * calls CPPinit. A key press from native code becomes an ACTION_DOWN KeyEvent, which
 * KeyEventRunnable delivers on the UI thread to the UILEditBox instance. The input-mode query
 * reads the last mode that edit box recorded. Handles are not tracked: creation always returns 0
 * and destruction only logs.
 */
package com.ixnotec.nmc.sihome;

import android.view.KeyEvent;

/**
 * Implementation of the interface from the Native Code to access the methods
 * from the Data Access Layer responsible for keyboard services
 */

public class DalKeyboard
{
	native boolean CPPcallback (int keyCode);
	native boolean CPPinit();   
	    
	private static DalKeyboard _instance = null;
	
	private DalKeyboard()
	{
		CPPinit();
	}

	public static DalKeyboard getInstance()
	{
		// The instance is created on first use, so CPPinit runs when getInstance is first called,
		// not when the class loads.
		if (_instance == null)
		      _instance = new DalKeyboard();
		
		return _instance;
	}
	
	/** 
	 * unimplemented to enforce singleton class
	 */
	public Object clone() throws CloneNotSupportedException
	{
	  throw new CloneNotSupportedException(); 
	}
	
	/**
	 * Creating the Handle of the keyboard.
	 * @return The handle created, always 0
	 */
	public int JNI_KeyboardCreateHandle()
	{
		SiLog.enter("JNI_KeyboardCreateHandle");

		return 0;
	}
	
	/**
	 * Destroying the handler. Exists in case that a specific handler is needed
	 * to handle the keyboard 
	 * @param handle - Handle to be destroyed
	 */
	public void JNI_KeyboadDestroyHandle(int handle)
	{
		SiLog.enter("JNI_KeyboadDestroyHandle");
	}
	
	/**
	 * This method is called to press a key. As we can not press a key directly, we
	 * create and dispatch a KeyEvent that will act as if the user would have pressed the key.
	 *
	 * @param handle - The handle of the keyboard. 
	 * @param iKeyCode - values taken from android.view.KeyEvent keycode
	 */
	public void JNI_KeyboardPress(int handle, int iKeyCode)
	{
		SiLog.enter("JNI_KeyboardPress iKeyCode="+iKeyCode);
		try
		{
			// Only a key-down event is posted. If no activity instance is available,
			// SiActivityException is caught and the key is dropped after a warning.
			SiActivity.getInstance().runOnUiThread(new KeyEventRunnable(new KeyEvent(KeyEvent.ACTION_DOWN, iKeyCode)));
		}
		catch (SiActivityException e)
		{
			SiLog.w("SiActivityException: " + e.toString());
		}

	}
	
	/**
	 * @param handle - The handle of the keyboard.
	 * @return the last input mode of the edit box
	 */
	public String JNI_KeyboardGetInputMode(int handle)
	{
		SiLog.enter("JNI_KeyboardGetInputMode");
		
		return UILEditBox.getInstance().getLastInputMode();
	}
	
	class KeyEventRunnable implements Runnable
	{
		KeyEvent event;

		KeyEventRunnable(KeyEvent event)
		{
			this.event = event ;
		}

		public void run()
		{
			
			SiLog.enter("KeyEventRunnable:runOnUiThread");
			//check to see if the edit box consumed it
			if (!UILEditBox.getInstance().dispatchKeyEvent(event))
			{
				SiLog.w("keyEvent not consumed keyevent="+event.getKeyCode());
			};
			
			SiLog.exit("KeyEventRunnable:runOnUiThread");
		}
	};
}
