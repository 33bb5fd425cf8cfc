/*
 * Runs a single-line or multi-line text field for native code. The EditText sits inside its own
 * FrameLayout, and that wrapper is placed in the activity's SiLayout at left/top with
 * width/height. A native handle identifies the field. create sets the input type from a mode
 * string and flag bits, then attaches the wrapper to the activity layout while it is hidden;
 * setPosition later makes it visible, and setLayoutParams applies the stored geometry. When focus
 * changes, the handle is reported to UILEditBox unless selfFocus marked the change, and each key
 * press is first passed on to the main view.
 */
package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class SiEditText extends EditText {

	/**
	 * Minimum side length in density-independent units; the constructor scales it to pixels.
	 */
	public static final int MIN_SIZE = 32;
	
	private FrameLayout layout;
	private int left = 0;
	private int top = 0;
	private int height = 0;
	private int width = 0;
	private long hEditBox = 0;
	private String mode;
	private int flags;
	private int maxLength;
	private boolean selfFocus = false;
	public final int minSize;
	
	public SiEditText(SiActivity activity, long handle) {
		super(activity);         
		layout = new FrameLayout(activity);
		hEditBox = handle;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The int cast truncates; at density 1.5 this gives 48 pixels, and at 1.33 it gives 42.
		minSize = (int)(MIN_SIZE * metrics.density);
	}
	
	public void setLayoutParams() {
		// The wrapper gets the absolute geometry, and the EditText fills the wrapper's width at
		// the stored height.
		layout.setLayoutParams(new SiLayout.LayoutParams(width,height,left,top));
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)); 
	}
	
	public final long getHandle() {
		return hEditBox;
	}

	public SiEditText clone(SiActivity activity) {
		// The copy keeps the same native handle, so UILEditBox selection and native calls still
		// reach it after moving to another activity.
		SiEditText copy = new SiEditText(activity,hEditBox);
		// The new instance starts with empty text, so create sets the current text as it is
		// instead of appending it. create also attaches the copy to the layout.
		copy.create(width, height, this.getText().toString(), mode, flags, maxLength);
		// Copied after create so the original's current input type replaces the one create derived
		// from mode.
		copy.setInputType(this.getInputType());
		copy.setTransformationMethod(this.getTransformationMethod());
		
		copy.setPosition(left, top);
		copy.setLayoutParams();
		copy.setVisibility(this.getVisibility());
		if( this.isFocused())   {
			// selfFocus is set before requestFocus, so the coming focus change does not report the
			// handle to UILEditBox again.
			copy.selfFocus();
			copy.requestFocus();
		}
		printout();
		return copy;
	}
	
	/**
	 * Debug dump
	 */
	private  void printout() {
		SiLog.d("SiEditText >>> width="+width+" heigth="+height+" x="+left+ " y="+top+" mode="+mode+ " flags="+flags);
	}
	
	public void create( int width, int height, String text, String mode, int flags, int maxLength ) {
		this.setTextSize(12.0F);
		this.setCompoundDrawablePadding(0);
		this.setIncludeFontPadding(false);
		this.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		this.setCompoundDrawables(null, null, null, null);
		this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		
		// A negative maxLength installs no filter, so length is unlimited; 10 limits input to ten
		// characters.
		if(maxLength >= 0) {
			  InputFilter[] filters = new InputFilter[1];
			  filters[0] = new InputFilter.LengthFilter(maxLength);
			  this.setFilters(filters);
		}
		int inputType = 0;
		// mode must not be null, because compareTo is called on it; an unrecognised mode falls
		// through to plain text.
		if( 0 == mode.compareTo("Abc") ){
			inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		} else if( 0 == mode.compareTo("ABC") ){
			inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		} else if( 0 == mode.compareTo("123") ){
			// "123" selects the phone keypad class instead of a text class.
			inputType = inputType | InputType.TYPE_CLASS_PHONE;
		} else if( 0 == mode.compareTo("T9") ){
			inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		} else if( 0 == mode.compareTo("t9") ){
			inputType = inputType | InputType.TYPE_CLASS_TEXT;
		} else if( 0 == mode.compareTo("Tt9") ){
			inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		} else {
			inputType = inputType | InputType.TYPE_CLASS_TEXT;
		}
		
		// Single line is the default; the multiline bit below switches it back off.
		this.setSingleLine();
		// flag bit 1: multiline
	    if (0 != (flags & UILEditBox.SI_EDIT_MULTILINE)) {
	    	inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	    	this.setSingleLine(false);
	    }
		SiLog.d( "EditBox::Render >> Height = " + height + ", Width = " + width );
		
		this.flags = flags;
		this.maxLength = maxLength;
		// These overridden setters only store the clamped size; the view gets that size when
		// setLayoutParams runs.
		setHeight(height);
	    setWidth(width);
	    // setInputType runs after the setSingleLine calls, so the type computed above is the one
	    // that stays.
	    setInputType(inputType);
	    setMode(mode);
	    
	    // flag bit 2: password, hide the typed characters
	    if (0 != (flags & UILEditBox.SI_EDIT_PASSWORD)) {
	    	this.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}		
	    
		layout.addView(this,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	    
		try {
			// The wrapper is hidden before it is attached and stays hidden until setPosition is
			// called.
			if( layout.getVisibility() == View.VISIBLE) {
				layout.setVisibility(View.INVISIBLE);
			}
			SiActivity.getLayout().addView(layout);
		} catch (SiActivityException e) {
			e.printStackTrace();
		}
		
		// If the view already holds text, the new text is appended instead of replacing it.
		if (0 == this.getText().length()) {
			this.setText(text);
		} else {
			this.setText(this.getText() + text);
		}
	}
	
	public void destroy() {
		this.setVisibility(View.GONE);
		// The EditText is taken out of the wrapper and the wrapper out of the activity layout,
		// which undoes both addView calls in create.
		layout.removeAllViews();
		layout.setVisibility(View.GONE);
		try {
			SiActivity.getLayout().removeView(layout);
		} catch (SiActivityException e) {
			e.printStackTrace();
		}
	}
	
	public void setPosition(int x,int y) {
		left = x;
		top = y;
		// Only INVISIBLE is switched to VISIBLE, so a field hidden with GONE, for example after
		// destroy, stays hidden.
		if( layout.getVisibility() == View.INVISIBLE ) {
			layout.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Set mode for editbox
	 * @param p_strMode
	 */
	public void setMode(String p_strMode)
	{
		this.mode = p_strMode;	
	}
	
	public String getMode() { return this.mode; }
	
	@Override
	public void setWidth( int p_nWidth ) {
		// Does not call super; values below minSize are raised to minSize.
		this.width = (p_nWidth < minSize) ? minSize : p_nWidth;
	}
	
	@Override
	public void setHeight( int p_nHeight ) {
		this.height = (p_nHeight < minSize) ? minSize : p_nHeight;
	}
	
	/**
	 * right and bottom are absolute edges; (10, 20, 110, 40) gives a width of 100 and a height of
	 * 20, which is then raised to minSize.
	 */
	public void setLayout(int x, int y, int right, int bottom) {
		setPosition(x, y);
		setWidth(right - x);
		setHeight(bottom - y);
		setLayoutParams();
	}
	
	public void selfFocus(){
		this.selfFocus = true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		// The selfFocus mark covers exactly one focus change and is then cleared.
		if(this.selfFocus){
			this.selfFocus = false;
		}else{
			UILEditBox.getInstance().SetSelectedEditBox(hEditBox);
		}
		// When focus is lost, the soft keyboard is hidden.
		if (false == gainFocus ) {
			try {
				InputMethodManager imm = (InputMethodManager)SiActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			} catch (SiActivityException e) {
				SiLog.e("Failed to get SiActivity instance: "+e.toString());
			}
		}
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SiLog.enter("UILEditBox:onKeyDown keyCode=" + keyCode);
		
		// forward the key event to the main view
		try {
			// Every key is passed to the main view first, whatever the field does with it
			// afterwards.
			SiActivity.getView().dispatchKeyEvent(event);
		} catch (SiActivityException e) {
			SiLog.e("Failed to get SiActivity instance: "+e.toString());
		}

		if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
				keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
				keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
				keyCode == KeyEvent.KEYCODE_DPAD_UP ) {
			// Left at position 0 and right at the end of the text are consumed with no effect;
			// other left and right presses move the cursor through super; up and down are always
			// consumed.
			if( (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (super.getSelectionEnd() == 0) ){
				//Do nothing, we are already at min
			}else if((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (super.getSelectionEnd() == super.getText().length()) ){
				//Do nothing, we are already at max
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				return super.onKeyDown(keyCode, event);
			}
			// up/down and cursor at the bounds are consumed
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
