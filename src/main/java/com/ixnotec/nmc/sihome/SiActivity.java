/*
 * Hosts the Android activity that shows the SiLayout and relays its lifecycle, Back key and menu
 * events to the SIHome service as SiActivityIpc messages, while a looper thread drains the
 * service-to-activity queue and applies commands such as fullscreen, menu changes and good or bad
 * start. The most recently created instance is kept in a static field, so other classes reach the
 * activity, its layout and its view through getInstance, getLayout and getView, which throw
 * SiActivityException before onCreate has run. Outgoing messages wait in m_a2sQueue while
 * SIHome.m_handler is null and are flushed in order before the next message once it exists.
 */
package com.ixnotec.nmc.sihome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Enumeration;
import java.util.Vector;

public class SiActivity extends Activity {

	static {
		// Runs once when the class loads, so SIHome.loadLibrary is called before any activity
		// code.
		SIHome.loadLibrary();
	}

	// instance
	private static SiActivity _instance = null;
	/**
	 * Incremented in onCreate and compared with m_instanceDestroyCount in onDestroy, so the static
	 * handler is cleared only when the destroy count catches up, e.g. create, create, destroy
	 * leaves counts 2 and 1 and keeps it.
	 */
	static int m_instanceCount = 0;
	static int m_instanceDestroyCount = 0;
	
	/**
	 * Reports whether onCreate has set _instance; nothing in this class clears it afterwards.
	 */
	public static boolean isStarted(){
		return _instance != null;
	}

	public static SiActivity getInstance() throws SiActivityException {
		if(_instance == null){
			throw new SiActivityException("_instance is null");
		}
		return _instance;
	}

	/**
	 * Layout is set to null by BadImageEvent, so after a bad start callers get SiActivityException
	 * instead of a null layout.
	 */
	public static SiLayout getLayout() throws SiActivityException {
		if(getInstance().layout == null){
			throw new SiActivityException("layout is null");
		}
		return getInstance().layout;
	}

	public static SiView getView() throws SiActivityException {
		return getLayout().getView();
	}

	/** Asks the shown SiView, and so the layouts holding it, to measure and lay out again. */
	public void requestLayout() throws SiActivityException {
		final SiView v = getView();
		runOnUiThread(new Runnable() {
			public void run() {
				v.requestLayout();
			}
		});
	}

	/** Invalidates the shown SiLayout from any thread. */
	public void postInvalidate() throws SiActivityException {
		getLayout().postInvalidate();
	}
	
	/**
	 * Treats the argument as a theme attribute id, not a drawable id: it resolves the attribute
	 * through the current theme and loads the resource it points to, returning null when the
	 * attribute is unset or the resource is missing.
	 */
	public Drawable getThemeDrawable(int resource) {
		Drawable d = null;
		try {
			final TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
			if (theme.resolveAttribute(resource, typedValue, true)) {
				resource = typedValue.resourceId;
				d = getResources().getDrawable(resource);
			}
		} catch (Resources.NotFoundException exception) {
			SiLog.w("Attribute Not Found Exception: " + exception.toString());
		}
		return d;
	}

	/**
	 * Activity-to-service message that adds the sender tag and screen density on every send, and
	 * holds itself back while the service handler does not exist.
	 */
	public class SiActivityIpc extends SiActivityToServiceIpc {
		SiActivityIpc(String cmd){
			super(cmd);
		}
		@Override
		void update() {
			// Called by the base send just before dispatch, so xdpi and ydpi describe the default
			// display at that moment.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			putString("NMC_SENDER", "SIACTIVITY");
			
			putFloat("xdpi", metrics.xdpi);
			putFloat("ydpi", metrics.ydpi);			
		}		
		@Override
		public boolean send(){
			boolean rv = false;
			// Queued messages go out first so the service receives them in the order they were
			// created, then this one.
			if(SIHome.m_handler!=null){
				
				SiActivityIpc ipc;
				while(null != (ipc = m_a2sQueue.remove())){
					ipc.reallySend();
				}
				rv = reallySend();
			}else{
				SiLog.w("-- QUEUING --> SiActivity::SiActivityIpc: " + getCommand());
				m_a2sQueue.add(this);
				SIHome.start(_instance);
			}
			return rv;
		}
		/**
		 * A false result from the base send means the handler was gone at dispatch, so the message
		 * is dropped, not requeued, and the service is restarted.
		 */
		private boolean reallySend(){
			boolean rv = super.send();
			if(!rv){
				SiLog.e("-- LOST --> SiActivity::SiActivityIpc: " + getCommand());
				SIHome.start(_instance); // force a restart
			}
			return rv;
		}
	}
	
	// android lifecycle
	static Handler m_handler;
	/**
	 * Looper of the SiLooperThread started by this instance; quitting it in onDestroy ends that
	 * thread's loop.
	 */
	Looper m_Looper;
	/**
	 * Static, so messages parked by one instance are flushed by whichever instance sends next.
	 */
	static SiIpcQueue<SiActivityIpc> m_a2sQueue = new SiIpcQueue<SiActivityIpc>();
	/**
	 * Set in onCreate and cleared by BadImageEvent; code on the UI thread checks it for null.
	 */
	SiLayout layout;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SiLog.i("SiActivity::onConfigurationChanged");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		SiLog.i("SiActivity::onKeyDown: " + keyCode);
		
		// Back goes to the dispatcher and is reported as consumed instead of reaching the default
		// Activity handling; every other key gets the default.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			SIHome.dispatcher.execute(new SiScrollView.EventOnKeyHandler(keyCode, event));
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * An isBackground extra moves the task to the back right away; setIntent keeps getIntent in
	 * step with the latest intent from onNewIntent.
	 */
	private void processIntent(Intent intent){
		String action = intent.getAction();
		SiLog.i("SiActivity:processIntent: " + action);
		boolean isBackground = intent.getBooleanExtra("isBackground", false);
		if(isBackground){
			handleSystemHide();
		}
		String component = intent.getStringExtra("component");
		if(component!=null)
			SiLog.d("component " + component);
		setIntent(intent);
	}

	
	@Override
	public void onNewIntent(Intent intent){
		SiLog.trace("SiActivity::onNewIntent - Enter");
		super.onNewIntent(intent);
		if(intent!=null)
			processIntent(intent);
	}
	
	@Override
	public void onStart() {
        SiLog.trace("SiActivity::onStart - Enter"); 
        super.onStart();
	}

	@Override
	public void onResume() {
        SiLog.trace("SiActivity::onResume - Enter");

		// reapply the current fullscreen state
        handleSetFullScreen(UilDisplay.getInstance().isFullscreen(), true);
        SiActivityIpc ipc = new SiActivityIpc(SiActivityToServiceIpc.IPC_EVENT_ON_FOCUS);
        ipc.send(); 
		super.onResume();
	}
	
	@Override
	public void onPause(){
        SiLog.trace("SiActivity::onPause - Enter"); 
		// Blur is reported before super.onPause; if the handler is missing it is queued and the
		// service started.
		SiActivityIpc ipc = new SiActivityIpc(SiActivityToServiceIpc.IPC_EVENT_ON_BLUR);
        ipc.send();
		super.onPause();
	}
	
	@Override
	public void onStop(){
        SiLog.trace("SiActivity::onStop - Enter"); 
		super.onStop();
	}

	@Override
	public void onRestart(){
        SiLog.trace("SiActivity::onRestart - Enter"); 
        // Registers this activity with UilDisplay again when it returns from the stopped state.
        UilDisplay.getInstance().onNewActivity(this);
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		m_instanceDestroyCount++;
		SiLog.trace("SiActivity::onDestroy - Enter this=" + this);
		super.onDestroy();
		
		// Each instance quits its own looper; only the destroy that matches the create count
		// clears the static handler, so a newer instance created first keeps its handler.
		if(m_Looper!=null)
			m_Looper.quit();
		m_Looper = null;
		if( m_instanceDestroyCount == m_instanceCount){
			SiLog.trace("SiActivity::onDestroy - removing handler");
			m_handler = null;
		}
		
		SiDebug.dumpStats("SiActivity::onDestroy");
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start the activity from a Context that is not an Activity;
	 * isBackground is read back in processIntent.
	 */
	static void start(Context context, boolean isBackground) {
		// start as a task
		Intent intent = new Intent(context, SiActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("isBackground", isBackground);
		
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_instanceCount++;
		SiLog.trace("SiActivity::onCreate - Enter this=" + this);
		super.onCreate(savedInstanceState);

		// Published before the looper thread and service start, so anything they trigger that
		// calls getInstance finds this activity.
		_instance = this;

		// m_handler is assigned on that thread, so it may still be null when onCreate continues.
		new SiLooperThread().start();
		
		// start the SIHome service
		SIHome.start(this);
		
		// create the layout
		layout = new SiLayout(this);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		UilDisplay.getInstance().onNewActivity(this);
		UILEditBox.getInstance().onNewActivity(this);
		UilScrollbar.getInstance().onNewActivity(this); 

		// The launching intent is handled last, so a background start can move the task back after
		// the layout exists.
		processIntent(getIntent());
	}

	/**
	 * Dispatches one empty message once m_handler exists; dispatchMessage calls handleMessage
	 * directly, so processMsg runs on this short thread and drains commands queued before the
	 * handler was made.
	 */
	class SiLooperThreadStartEvent extends Thread {
		@Override
		public void run() {
			if(m_handler != null){
				Message message = Message.obtain();
				m_handler.dispatchMessage(message);
			}
		}
	}

	/**
	 * Prepares a Looper so m_handler can be created here; Looper.loop blocks until onDestroy quits
	 * m_Looper.
	 */
	class SiLooperThread extends Thread {
		@Override
		public void run() {
			SiLog.trace("SiActivity:SiLooperThread:run - Enter ID: " + Thread.currentThread().getId());
			Looper.prepare();

			m_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					SiLog.i("<-- SiActivity:Looper handleMessage notified");
					processMsg();
				}
			};
			SiLog.trace("SiActivity:SiLooperThread:run handler: " + m_handler);
			
			m_Looper = Looper.myLooper();
			// Started after m_handler and m_Looper are assigned, so the startup drain sees the
			// handler.
			new SiLooperThreadStartEvent().start();
			Looper.loop();
			SiLog.trace("SiLooperThread:run - Exit");		
		}
		
		/**
		 * Takes service messages until the queue is empty or absent; getBoolean returns false for
		 * isfullscreen or isBackground when a message omits them.
		 */
		void processMsg(){
			SIHome.SiServiceIpc ipc;
			while(SIHome.m_s2aQueue!=null && (ipc = SIHome.m_s2aQueue.remove())!=null){
				Bundle data = ipc.getData();
				
				if( data == null ){
					SiLog.e("SiLooperThread: data is null");
				}else{
					
					String nmcCmd = data.getString("NMC_CMD");
					SiLog.i("SiActivity:NMC_CMD: " + nmcCmd);

					boolean isfullscreen = data.getBoolean("isfullscreen");
					boolean isBackground = data.getBoolean("isBackground");
	
					if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_ADD_MENU_ITEM)){
						String item = data.getString("item");
						handleAddMenuItem(item);
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_BAD_START)) {
						handleBadStart();						
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_CLEAR_MENU)){
						handleClearMenu();
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_GOOD_START)){
						// A good start shows the window, applies fullscreen only if it differs,
						// and shows the system UI unless the start is in the background.
						handleGoodStart();
						handleSetFullScreen(isfullscreen, false);
						if(isBackground==false){
							handleSystemShow();
						}
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_SET_FULL_SCREEN)){
						handleSetFullScreen(isfullscreen, true);
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_SET_TITLE)){
						String title = data.getString("title");
						handleSetTitle(title);
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_SYSTEM_HIDE)){
						handleSystemHide();
					}else if(nmcCmd.equalsIgnoreCase(SIHome.SiServiceIpc.IPC_SYSTEM_SHOW)){
						handleSystemShow();
					}else{
						// An unknown command stops draining; messages still queued wait for the
						// next notification.
						SiLog.e("SiActivity:Unsupported message");
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Static menu titles in the order they were added; an item's index is the id sent back with
	 * IPC_ON_EVENT_MENU.
	 */
	static Vector<String> menuItems = new Vector<String>();

	private int dumpMemoryMenuId=-1;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		
		int id = 0;
		// A copy, so the looper thread may clear or fill the list while this walks it.
		Enumeration<String> e = new Vector<String>(menuItems).elements();
		while(e.hasMoreElements()){
			String s = e.nextElement();
			menu.add(Menu.NONE, id, Menu.NONE, s);
			id++;
		}
		SiLog.d("onCreateOptionsMenu # of elements=" + id);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Rebuilds the menu each time it opens, so IPC_CLEAR_MENU and IPC_ADD_MENU_ITEM changes
		// appear; ids run 0, 1, 2 in list order.
		menu.clear();

		int id = 0;
		// A copy, so the looper thread may clear or fill the list while this walks it.
		Enumeration<String> e = new Vector<String>(menuItems).elements();
		while(e.hasMoreElements()){
			String s = e.nextElement();
			menu.add(Menu.NONE, id, Menu.NONE, s);
			id++;
		}
		SiLog.d("onPrepareOptionsMenu # of elements=" + id);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SiLog.enter("SiActivity::onOptionsItemSelected - Enter");

		// The id is the item's position in menuItems, e.g. the third title added sends id 2.
		int id = item.getItemId();

		SiActivityIpc ipc = new SiActivityIpc(SiActivityToServiceIpc.IPC_ON_EVENT_MENU);
		ipc.putInt("id", id);
		ipc.send();

		return false; 
		// true, indicate that the menu is consumed
		// false, indicate that the menu is not consumed 
	}

	public void handleSetFullScreen(final boolean isfullscreen, boolean bForceRefresh){
		SiLog.enter("SiActivity::handleSetFullScreen isfullscreen = " + isfullscreen);
		
		// The UI work is skipped only when UilDisplay already matches and no refresh is forced.
		if(UilDisplay.getInstance().isFullscreen() == isfullscreen && bForceRefresh == false){
			SiLog.exit("SiActivity::handleSetFullScreen - ignore request");
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					// A bad start may already have cleared layout by the time this runs.
					if( layout != null ){
						layout.setFullscreen(isfullscreen, _instance);
					}
				}
			});
			SiLog.exit("SiActivity::handleSetFullScreen");
		}
	}

	public void handleSetTitle(final String title) {
		SiLog.enter("SiActivity::handleSetTitle title=" + title);
		runOnUiThread(new Runnable() {
			public void run() {
				setTitle(title);
			}
		});
	}
	
	public void handleClearMenu(){
		SiLog.enter("SiActivity::handleClearMenu");
		menuItems.clear();
	}

	public void handleAddMenuItem(String item){
		SiLog.enter("SiActivity::handleAddMenuItem - " + item);
		// Null titles are ignored; duplicate titles are kept and get their own ids.
		if(item!=null)
			menuItems.addElement(item);
	}

	public void handleSystemShow(){
		SiLog.enter("SiActivity::handleSystemShow");
		
		runOnUiThread(new Runnable() {
			public void run() {
				start(SiActivity.this, false);
			}
		});
	}

	public void handleSystemHide(){
		SiLog.enter("SiActivity::handleSystemHide");
		// Moves the whole task to the back, and only when SiDebug.hideFunctionalityEnabled is set.
		if(SiDebug.hideFunctionalityEnabled==true){
			moveTaskToBack(true);
		}
	}

	/**
	 * Replaces the whole content with a full-size no_service image; clearing layout first makes
	 * getLayout throw and the fullscreen runnable skip its work.
	 */
	class BadImageEvent implements Runnable {
		@Override
		public void run() {
			SiLog.enter("BadImageEvent:runOnUiThread");
			layout = null;
			
			ImageView imageView = new ImageView(_instance);
			imageView.setImageResource(R.drawable.no_service);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
			
			LinearLayout ll = new LinearLayout(_instance);
			ll.addView(imageView);
			setContentView(ll);
			SiLog.exit("BadImageEvent:runOnUiThread");
		}
	}

	/**
	 * Makes the activity's window visible, on the UI thread.
	 */
	public void handleGoodStart(){
		SiLog.enter("SiActivity::handleGoodStart");
		runOnUiThread(new Runnable() {
			public void run() {
				SiLog.enter("handleGoodStart:runOnUiThread");
				setVisible(true);
				SiLog.exit("handleGoodStart:runOnUiThread");
			}
		});
	}

	public void handleBadStart(){
		SiLog.enter("SiActivity::handleBadStart");
		runOnUiThread(new BadImageEvent());
	}

}
