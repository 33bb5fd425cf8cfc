/*
 * Reads optional settings from a user.properties file in the given directory and returns each one
 * as raw text. The constructor notes whether the file exists and, if it does, loads it into props.
 * A load failure is logged, and any entries read before the failure are kept. Each getter returns
 * its key's string, or null when the key is absent, the file is missing, or loading failed before
 * reaching that key.
 */
package com.ixnotec.nmc.sihome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class UserOverrider{
	public UserOverrider(String dir){
		File file = new File(dir, "user.properties");
		// present stays true even when the load below fails, so it shows that the file exists, not
		// that its values were read.
		present = file.exists();
		if(present){
			try{
				try (FileInputStream in = new FileInputStream(file)) {
					props.load(in);
				}
			} catch (IOException ex){
				SiLog.e("Error loading user.properties: " + ex.toString());
			}
		}
	}
	/**
	 * Values are not parsed, so a setting such as "true" is returned as a string and the caller
	 * decides what it means.
	 */
	public String getLogEnabled(){
		return props.getProperty("logEnabled");
	}
	
	public String getLogToFileEnabled(){
		return props.getProperty("logToFileEnabled");
	}
	
	public String getLogFilterVerboseEnabled(){
		return props.getProperty("logFilterVerboseEnabled");
	}
	
	public String getLogFilterDebugEnabled(){
		return props.getProperty("logFilterDebugEnabled");
	}
	
	public String getLogFilterInfoEnabled(){
		return props.getProperty("logFilterInfoEnabled");
	}
	
	public String getLogFilterWarningEnabled(){
		return props.getProperty("logFilterWarningEnabled");
	}
	
	public String getLogFilterErrorEnabled(){
		return props.getProperty("logFilterErrorEnabled");
	}
	
	public String getDumpAllocStatsEnabled(){
		return props.getProperty("dumpAllocStatsEnabled");
	}
	
	public String getDumpStatsEnabled(){
		return props.getProperty("dumpStatsEnabled");
	}
	
	public String getMethodTracingEnabled(){
		return props.getProperty("methodTracingEnabled");
	}
	
	public String getDisableHideFunctionalityEnabled() {
		return props.getProperty("disableHideFunctionalityEnabled");
	}
	
	boolean present;
	/**
	 * Stays empty when no user.properties file exists, so every getter then returns null.
	 */
	Properties props = new Properties();
}
