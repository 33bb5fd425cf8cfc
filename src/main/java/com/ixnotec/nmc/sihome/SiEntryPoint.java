/*
 * Launcher activity that starts the app and closes itself at once. It hands SIHome.start the
 * launching component's short name and whether the launch came from history.
 */
package com.ixnotec.nmc.sihome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SiEntryPoint extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SiLog.trace("SiEntryPoint::onCreate this="+this);	
		super.onCreate(savedInstanceState);
		
		// With no intent or no component, SIHome.start is skipped and the activity just finishes.
		if( (getIntent() != null) && (getIntent().getComponent() != null) ) {
			SiLog.i("SiEntryPoint::onCreate component="+getIntent().getComponent().flattenToShortString()+" flag="+getIntent().getFlags());	
			SiLog.i("SiEntryPoint::onCreate FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY="+((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0));	

			SIHome.start(this, getIntent().getComponent().flattenToShortString(), ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0));
		}
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// finish is called again on resume, so the activity never stays on screen.
		finish();
		SiLog.trace("SiEntryPoint::onResume this="+this);	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SiLog.trace("SiEntryPoint::onDestroy this="+this);
	}
}
