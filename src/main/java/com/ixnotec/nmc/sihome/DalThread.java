/*
 * Gives native code process-level services on Android: finding a running process ID by name,
 * finding the name for an ID, finding the ID of the foreground task's package, killing a process,
 * and watching a process until it exits. Each lookup takes a fresh list from
 * ActivityManager.getRunningAppProcesses through the SIHome context held in m_sihome, so a result
 * reflects only the moment of the call. Native setup runs in the constructor, and the exit of a
 * monitored process is reported back through CPPThreadCallBack.
 */
package com.ixnotec.nmc.sihome;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

/**
 * Threads library class.
 */
public class DalThread 
{

    SIHome m_sihome;

    /**
     * CPPinit runs before m_sihome is assigned, so any method reached during native init would see
     * a null context.
     */
    public DalThread(SIHome s) {
        CPPinit();
        m_sihome = s;
    }

    //-------------------------------------
    // Native
    public native boolean CPPinit();
    public native void CPPThreadCallBack(long handle, String pid);

    public int JNI_DAL_ThreadFindApp(String appName) {
        SiLog.enter("JNI_DAL_ThreadFindApp name:" + appName);
        int appPID = 0;
        ActivityManager activityManager = (ActivityManager) m_sihome.getSystemService(Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // matches treats appName as a regular expression that must cover the whole process name,
        // so "a.b" also matches "aXb" but not "a.b:remote"; the first hit wins and 0 means nothing
        // matched.
        for(RunningAppProcessInfo runningInfo : procInfos) {  
            if(runningInfo.processName.matches(appName)) {
                SiLog.d("VALUES FOUND:" + Integer.toString(runningInfo.pid));
                appPID = runningInfo.pid;
                break;
            }
        }
        return appPID;
    }

    /**
     * Only a pid found in the current running list is passed to killProcess; an absent pid returns
     * false without any kill attempt.
     */
    public boolean JNI_DAL_ThreadTerminate(int pid) {
        SiLog.enter("JNI_DAL_ThreadTerminate " + pid);
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) m_sihome.getSystemService(Context.ACTIVITY_SERVICE);
        
        List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(RunningAppProcessInfo runningInfo : procInfos) {  
            if(runningInfo.pid == pid) {
                android.os.Process.killProcess(runningInfo.pid);
                result = true;
                break;
            }
        }
        
        return result;
    }

    public boolean JNI_DAL_ThreadMonitor(final int pid, final long handle) {
        SiLog.enter("JNI_DAL_ThreadMonitor " + pid);
        // Polling runs on its own thread so this call returns at once, always with true whatever
        // the thread later finds.
        Thread monitorThread = new Thread() {
            @Override 
            public void run() {
                SiLog.i("JNI_DAL_ThreadMonitor:run ID: " + Thread.currentThread().getId());
                boolean found = false;
                do {
                    found = false;
                    ActivityManager activityManager = (ActivityManager) m_sihome.getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
                    for(RunningAppProcessInfo runningInfo : procInfos) {  
                        if(runningInfo.pid == pid) {
                            found = true;
                            break;
                        }
                    }
                    // The native callback fires once, with the pid as a decimal string, and then
                    // the thread ends; while the pid is still listed the loop sleeps about a
                    // second and checks again.
                    if(false == found) {
                        CPPThreadCallBack(handle, Integer.toString(pid));
                        break;
                    }
                    try {
                        sleep(1000);
                    }catch(InterruptedException interruptException) {
                        SiLog.e("Error in the Sleep! ->" + interruptException);
                    }
                } while(true);
            }  
        };
        monitorThread.start();

        return true;
    }

    public int JNI_DAL_ThreadTopApp() {
        SiLog.enter("JNI_DAL_ThreadTopApp");
        ActivityManager activityManager = (ActivityManager) m_sihome.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested; its base activity's package name is then looked
        // up as a process name, so the result is 0 if no process has that exact name, or if there
        // is no task, since "" matches only an empty name.
        List<RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        Iterator<RunningTaskInfo> i = taskList.iterator();

        String topAPP = "";
        if (i.hasNext()) {
            RunningTaskInfo task = i.next();
            ComponentName name = task.baseActivity;
            topAPP = name.getPackageName();
        }
        return JNI_DAL_ThreadFindApp(topAPP);
    }

    public String JNI_DAL_ThreadGetAppName(int appID) {
        SiLog.enter("JNI_DAL_ThreadGetAppName");
        String result = "";
        ActivityManager activityManager = (ActivityManager) m_sihome.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // Linear scan that logs every process and returns the name for appID, or an empty string
        // when no running process has that pid.
        for(RunningAppProcessInfo runningInfo : procInfos) {
            SiLog.d("Found APP process: " + Integer.toString(runningInfo.pid) + "=" + runningInfo.processName);
            if(runningInfo.pid == appID) {
                SiLog.i("VALUES FOUND:" + runningInfo.processName);
                result = runningInfo.processName;
                break;
            }
        }

        return result;
    }
}
