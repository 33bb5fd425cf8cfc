/*
 * Keeps Android file watchers grouped by session and by path, and passes file events to native
 * code. Start makes a watcher for an existing path and adds it to both maps. Stop takes a
 * session's watchers off their path lists and restarts the watchers still left on each path. When
 * a watcher gets an event that names a file, every watcher listed under its path reports to the
 * native callback.
 */
package com.ixnotec.nmc.sihome;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DalMonitorfiles 
{
	SIHome m_sihome;
	/**
	 * Keyed by session id; one session may hold watchers on several paths.
	 */
	HashMap<String,ArrayList<FileMonitorSimple>> fileMonitorsSimple = new HashMap<String,ArrayList<FileMonitorSimple>>();
	/**
	 * Keyed by watched path and holding the same watcher objects, so two sessions watching one
	 * path give two entries in one list.
	 */
	HashMap<String,ArrayList<FileMonitorSimple>> fileMonitorsSimpleByPath = new HashMap<String,ArrayList<FileMonitorSimple>>();
	public native void CPPFileMonitoringCallback(String sessionId,String path,int event);
	public native void CPPFileMonitoringAdvancedCallback(String sessionId,String path,String pattern,int event);
	native boolean CPPinit();
	
	DalMonitorfiles(SIHome sihome)
	{
		CPPinit();
		m_sihome=sihome;
	}
	
	// start watching path for the given session; returns false if the path does not exist. Start,
	// stop and the watchers' events take this object's lock for the maps.
	public synchronized boolean JNI_DAL_MonitorFilesStart(String sessionId, String path, int event)
	{		
		boolean ret = false;
		File file = new File(path);
		// A missing path creates and records nothing.
		if(!file.exists())//path does not exist
		{
			ret=false;
		}
		else
		{
			// The constructor starts watching at once, before the watcher is put into either map;
			// an event meanwhile waits for the lock.
			FileMonitorSimple monitor = new FileMonitorSimple(sessionId, event, path);
			ArrayList<FileMonitorSimple> sessionMonitors = fileMonitorsSimple.get(sessionId);
			if(sessionMonitors==null)
			{
				sessionMonitors = new ArrayList<FileMonitorSimple>();
				fileMonitorsSimple.put(sessionId, sessionMonitors);
			}
			sessionMonitors.add(monitor);
			

			ArrayList<FileMonitorSimple> pathMonitors = fileMonitorsSimpleByPath.get(path);
			if(pathMonitors==null)
			{
				pathMonitors=new ArrayList<FileMonitorSimple>();
				fileMonitorsSimpleByPath.put(path, pathMonitors);
			}			
			pathMonitors.add(monitor);						
			ret=true;
		}
		return ret;
	}	

	public synchronized boolean JNI_DAL_MonitorFilesStop(String sessionId)
	{		
		boolean ret = false;
		// The session is removed first, so a second stop for the same id returns false.
		ArrayList<FileMonitorSimple> toStop = fileMonitorsSimple.remove(sessionId);
		if(toStop==null)
		{
			ret=false;
		}
		else
		{
			FileMonitorSimple[] stopped = toStop.toArray(new FileMonitorSimple[1]);
			for(int i=0;i<stopped.length;i++)
			{
				ArrayList<FileMonitorSimple> pathMonitors = fileMonitorsSimpleByPath.get(stopped[i].getPath());
				if(pathMonitors==null)
				{
					SiLog.e("Unexpected error in JNI_DAL_MonitorFilesStop!");
				}
				else
				{
					pathMonitors.remove(stopped[i]);
				}
				stopped[i].stopWatching();			
				// When no watchers remain, toArray returns the passed one-slot array holding null,
				// so remaining[0] is null and the restart below is skipped.
				FileMonitorSimple[] remaining=pathMonitors.toArray(new FileMonitorSimple[1]);
				
				// restart the remaining observers on the same path
				if(remaining[0] != null){
					for (int j=0; j< remaining.length; j++){
						remaining[j].stopWatching();
						remaining[j].startWatching();		
					}	
				}
			}
			toStop.clear();
			ret=true;
		}
		return ret;
	}


	abstract class FileMonitor extends FileObserver
	{
		int m_event;
		String m_path;
		String m_sessionId;
		String m_pattern;
		public FileMonitor(String sessionId, int event, String path, int mask, String pattern)
		{
			super(path,mask);
			m_event=event;
			m_pattern=pattern;
			m_sessionId=sessionId;
			m_path=path;
			startWatching();
		}
		public FileMonitor(String sessionId, int event, String path)
		{
			// Mask used when no mask is given.
			super(path,FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE);//0x302
			m_event=event;
			m_sessionId=sessionId;
			m_path=path;			
			startWatching();
		}
		public String getPath(){
			return m_path;
		}
	}

	class FileMonitorSimple extends FileMonitor
	{				
		public FileMonitorSimple(String sessionId, int event, String path)
		{
			super(sessionId,event,path);
		}
		@Override
		public void onEvent(int event, String path)
		{
			SiLog.enter("FileMonitorSimple::onEvent");
			SiLog.d("m_path: "+m_path);
			SiLog.d("m_sessionId: "+m_sessionId);
			SiLog.d("m_event: "+m_event);
			SiLog.d("path: "+path);
			// Events that carry no file name are not forwarded.
			if(path!=null)
			{
				// This watcher's event is fanned out to every watcher on the same path, this one
				// included; none are left there once they all stopped.
				FileMonitorSimple[] fmsarray;
				synchronized (DalMonitorfiles.this) {
					fmsarray = fileMonitorsSimpleByPath.get(m_path).toArray(new FileMonitorSimple[0]);
				}
				for(int i=0;i<fmsarray.length;i++)
				{
					fmsarray[i].runEvent(event,path);
				}

			}
		}
		
		public void runEvent(int event, String path)
		{
			SiLog.enter("FileMonitorSimple::runEvent");
			SiLog.d("path: "+path+" m_path: "+m_path);
			SiLog.d("m_sessionId: "+m_sessionId);
			SiLog.d("event: "+event+" m_event: "+m_event);
			// Native code gets the watched path and the event code given at start, not the raw
			// event or file name, which are only logged.
			CPPFileMonitoringCallback(m_sessionId,m_path,m_event);
		}	
	}
}
