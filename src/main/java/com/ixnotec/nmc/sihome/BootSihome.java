/*
 * Handles broadcasts sent to the app: the boot-completed action starts SIHome through startService
 * with a background flag in its extras, and a set of custom actions switch process-wide debug and
 * logging settings in SiDebug and SiLog. Other actions are only logged.
 */
package com.ixnotec.nmc.sihome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BootSihome extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{    
		SiLog.enter("BootSihome::onReceive Started!!!");
		String action = intent.getAction();
		// An intent without an action is ignored; only the entry log is written.
		if(action != null)
		{
			// The boot action is matched exactly, but each custom action below is matched with
			// equalsIgnoreCase, so "COM.IXNOTEC.NMC.ENABLELOG" also enables logging.
			if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
				SiLog.d("BOOTSIHOME ACTION_BOOT_COMPLETED");
				Intent i = new Intent(context, SIHome.class); 
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    i.addCategory(Intent.CATEGORY_LAUNCHER); 
			    i.setAction(Intent.ACTION_MAIN); 
				// The extras carry isBackground=true so the started component can tell a boot
				// start from other starts.
				Bundle b = new Bundle();
			    b.putBoolean("isBackground", true);
			    i.putExtras(b);
				context.startService(i);
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableDumpAllocStats")) {
					SiDebug.enableDumpAllocStats();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableDumpAllocStats")) {
					SiDebug.disableDumpAllocStats();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableDumpStats")) {
					SiDebug.enableDumpStats();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableDumpStats")) {
					SiDebug.disableDumpStats();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableMethodTracing")) {
					SiDebug.enableMethodTracing();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableMethodTracing")) {
					SiDebug.disableMethodTracing();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLogFilterVerbose")) {
				SiLog.enableLogFilterVerbose();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLogFilterVerbose")) {
				SiLog.disableLogFilterVerbose();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLogFilterDebug")) {
				SiLog.enableLogFilterDebug();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLogFilterDebug")) {
				SiLog.disableLogFilterDebug();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLogFilterInfo")) {
				SiLog.enableLogFilterInfo();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLogFilterInfo")) {
				SiLog.disableLogFilterInfo();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLogFilterWarning")) {
				SiLog.enableLogFilterWarning();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLogFilterWarning")) {
				SiLog.disableLogFilterWarning();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLogFilterError")) {
				SiLog.enableLogFilterError();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLogFilterError")) {
				SiLog.disableLogFilterError();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLog")) {
				SiLog.enableLog();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLog")) {
				SiLog.disableLog();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.enableLogToFile")) {
				SiLog.enableLogToFile();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.disableLogToFile")) {
				SiLog.disableLogToFile();
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.copyToAppRoot")) {
				// The copy actions need the receiver's context, unlike the toggles above.
				SiDebug.copyToAppRoot(context);
			} else if(action.equalsIgnoreCase("com.ixnotec.nmc.copyFromAppRoot")) {
				SiDebug.copyFromAppRoot(context);
			} else {
				// Unrecognised actions change nothing and are only logged.
				SiLog.d("BOOTSIHOME " + intent.getAction());
			}
		}
		
		
    }	
}
