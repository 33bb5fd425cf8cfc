/*
 * Runs timers for native code: handles come from JNI_TimerCreate, JNI_TimerStart picks a mechanism
 * by delay, and expiry is reported through CPPTimerCallBack with the event number rather than the
 * handle. Delays below the threshold run on an in-process java.util.Timer (SiTimer); longer ones
 * use an AlarmManager wakeup alarm (SiAlarm) that sends an intent to the SIHome service, and its
 * callback runs only when alarmTrigger is later called with that handle. timerMap holds each
 * started timer by handle until JNI_TimerStop or JNI_TimerDestroy removes it. Every firing path
 * holds a wakelock from acquire to release around the native callback.
 */
package com.ixnotec.nmc.sihome;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DalTimer {
  
  public static final String ACTION = "com.ixnotec.nmc.sihome.Alarm";
  public static final String ALARM_HANDLE_EXTRA = "alarm_handle";
  
  /**
   * 59 seconds; requested delays at least this long use AlarmManager, and alarmThreshold in
   * timer.properties can replace it.
   */
  public static final int DEFAULT_ALARM_THRESHOLD = 59 * 1000;
  /**
   * Milliseconds taken off every requested delay before scheduling.
   */
  public static final int JNI_LATENCY = 10;
  
  private int alarmThreshold = DEFAULT_ALARM_THRESHOLD;
  
  /**
   * Static, so handles keep rising across DalTimer instances; nothing is stored for a handle until
   * JNI_TimerStart.
   */
  private static int timerHandle = 0;
  
  /**
   * Synchronized because Timer threads, the dispatcher and native callers all reach it.
   */
  private Map<Integer, ITimer> timerMap = Collections.synchronizedMap(new HashMap<Integer, ITimer>());

  private SIHome m_sihome;
  
  public DalTimer(SIHome sihome) {
    m_sihome = sihome;
    CPPinit();
    // alarmThreshold is parsed with Integer.decode, so decimal, 0x-prefixed hex and leading-zero
    // octal are accepted; a read or parse error is logged and the default stays.
    String path = SIHome.getAbsolutePath(sihome);
    File configF = new File(path, "timer.properties");
    if (configF.exists()) {
      try {
        Properties timerProperties = new Properties();
        if (timerProperties != null) {
          try (FileInputStream in = new FileInputStream(configF)) {
            timerProperties.load(in);
          }
          String threshold = timerProperties.getProperty("alarmThreshold");
          SiLog.d("DalTimer alarmThreshold >>> " + threshold);
          if (threshold != null) {
            try {
              Integer value = Integer.decode(threshold);
              if (value != null) {
                alarmThreshold = value;
              }
            } catch (NumberFormatException nfe) {
              SiLog.e("Error loading timer.properties: " + nfe.toString());
            }
          }
        }
      } catch (IOException e) {
        SiLog.e("Error loading timer.properties: " + e.toString());
      }
    }
  }
    
  //-------------------------------------
  // Native
  public native boolean CPPinit();
  
  public native void CPPdeinit();

  public native void CPPTimerCallBack(int handle);
  
  //-------------------------------------
  // Helpers
  
  public int JNI_TimerCreate() {
	// Only advances the counter; no timer exists for the handle until JNI_TimerStart.
	timerHandle++;
    SiLog.i("JNI_TimerCreate >>> Created timer " + timerHandle);
	return timerHandle;
  }
  
  public void JNI_TimerDestroy(int handle) {
    SiLog.i("JNI_TimerDestroy >>> Destroying timer " + handle + " ...");
    timerStop(handle);
  }

  public boolean JNI_TimerStart(int handle, int event, int msec_) {
    boolean result = false;
    // A handle already in timerMap is refused with false; entries stay after firing until stopped,
    // so a handle must be stopped before it can start again.
    if (null != timerMap.get(handle)) {
        SiLog.w("JNI_TimerStart >>> Timer already started");
    } else {
    	
        int msec = msec_;
        // adjust to account for latency in API
        if (msec >= JNI_LATENCY) {
            // Example: 25 ms becomes 15 ms, and anything under 10 ms becomes 0 and fires at once.
            msec -= JNI_LATENCY;
        } else {
            msec = 0;
        }

        SiLog.i("JNI_TimerStart >>> Timer " + handle + " scheduled in " + msec + " msec.");
        ITimer timer;
        // Comparing the adjusted delay with threshold minus latency equals comparing the requested
        // delay with the threshold: by default 59000 ms becomes 58990 and takes SiAlarm, while
        // 30000 becomes 29990 and takes SiTimer.
        if (msec >= alarmThreshold - JNI_LATENCY) {
          timer = new SiAlarm(handle, event, msec);
        } else {
          timer = new SiTimer(handle, event, msec);
        }
        timerMap.put(handle, timer);
        result = true;
    }
    
    return result;
  }

  public boolean JNI_TimerStop(int handle) {
    SiLog.enter("JNI_TimerStop >>> Stopping timer " + handle + " ...");
    return timerStop(handle);
  }

  /**
   * Synchronized on the DalTimer so two stops of one handle cannot both find the entry; the entry
   * is removed before stop, and a missing handle returns false.
   */
  private synchronized boolean timerStop(int handle) {
    boolean result = false;
    if (null == timerMap.get(handle)) {
        SiLog.w("DalTimer::timerStop >>> Failed to stop, timer doesn't exist");
    } else {
        ITimer ref = timerMap.remove(handle);
        ref.stop();
        result = true;
    }
    return result;
  }
 
  /**
   * Only SiAlarm does work in execute; SiTimer's execute is empty because its Timer thread fires
   * it directly.
   */
  public void alarmTrigger(int handle) {
    ITimer ref = timerMap.get(handle);
    if (null == ref) {
        SiLog.w("DalTimer::alarmTrigger >>> Alarm doesn't exist");
    } else {
        ref.execute(); 
    }
  }
  
  private interface ITimer {
      void stop();
      void execute();
      ITimer clone();
  }
  
  /**
   * Runnable body used by SiAlarm: it calls back unless cancelled and always releases the wakelock
   * taken in SiAlarm.execute.
   */
  private class AlarmTask implements Runnable {
      
      protected AtomicBoolean cancelled = new AtomicBoolean(false);

      protected final int handle;
      protected final int event;      

      public AlarmTask(int handle, int event) {
          this.handle = handle;
          this.event = event;
      }

      public void run() {
          SiLog.i("AlarmTask::run >>> CPPTimerCallBack() " + handle);        
          if(!cancelled.get()) {
              CPPTimerCallBack(event);
          }
          // Released even when cancelled, so each acquire in execute is matched.
          DalSystem.releaseWakelock(m_sihome);
      }
  }
  
  private class SiTimer extends TimerTask implements ITimer {
      
      private AtomicBoolean cancelled = new AtomicBoolean(false);

      private final int handle;
      private final int event;
      private final int msec;
      
      private Timer timer;

      public SiTimer(int handle, int event, int msec) {
          this.handle = handle;
          this.event = event;
          this.msec = msec;
          // Each SiTimer owns a daemon Timer thread and schedules itself on it at the current
          // wall-clock time plus msec.
          this.timer = new Timer(true);
          Calendar time = Calendar.getInstance();
          time.add(Calendar.MILLISECOND, msec);
          timer.schedule(this, time.getTime());
          SiLog.i("SiTimer::SiTimer >>> Timer " + handle + " triggering at " + time.getTime().toString());
      }
      
      /**
       * The copy is built and scheduled at once with the same values but is not put into timerMap.
       */
      public SiTimer clone() {
    	  return new SiTimer(handle, event, msec);
      }
      
      /**
       * cancelled is set first so a run already handed to the dispatcher skips the callback; the
       * Timer is cancelled and dropped so its thread can end.
       */
      public synchronized void stop() {
          SiLog.i("SiTimer::stop >>> Timer " + handle + " stopped");  
          cancelled.set(true);
          this.cancel();
          if (null != timer) {
              timer.cancel();
              timer.purge();
              timer = null;
          }        
      }
      
      public void execute() {
          
      }

    @Override
    public void run() {
        SiLog.e("SiTimer::run >>> Timer " + handle + " triggered");  
        if (cancelled.get()) {
            SiLog.w("SiTimer::run >>> Timer " + handle + " already cancelled");
        } else {
            SiLog.i("SiLongTimer::run end >>> CPPTimerCallBack()");
            // The wakelock is taken on the Timer thread before the hand-off and released by the
            // dispatched task whether or not it calls back.
            DalSystem.acquireWakelock(m_sihome);
            SIHome.dispatcher.execute(new Runnable() {
                
                public void run() {
                    
                    SiLog.i("SiTimer::run >>> CPPTimerCallBack() " + handle);        
                    // Checked again because stop may run between the hand-off and this point.
                    if(!cancelled.get()) {
                        CPPTimerCallBack(event);
                    }
                    DalSystem.releaseWakelock(m_sihome);
                }
            });
            
        }
    }
  };
  
  
  private class SiAlarm extends AlarmTask implements ITimer {
      
      private final int msec;
      private PendingIntent pi;

      public SiAlarm(int handle, int event, int msec) {
          super(handle, event);
          this.msec = msec;
          // The timer:<handle> data URI makes each handle's intent distinct, so
          // FLAG_CANCEL_CURRENT with request code 0 replaces only an earlier intent for the same
          // handle.
          Intent intent = new Intent(ACTION, Uri.parse("timer:" + handle), m_sihome, SIHome.class);
          intent.addCategory(Intent.CATEGORY_LAUNCHER);
          intent.putExtra(ALARM_HANDLE_EXTRA, handle);
          intent.setAction(ACTION);
          pi = PendingIntent.getService(m_sihome, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
          AlarmManager am = (AlarmManager) m_sihome.getSystemService(Context.ALARM_SERVICE);
          Calendar time = Calendar.getInstance();
          time.add(Calendar.MILLISECOND, msec);
          // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device; the
          // Calendar value only feeds the log line.
          am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + msec, pi);
          SiLog.i("SiAlarm::SiAlarm >>> Timer " + handle + " triggering at " + time.getTime().toString());
      }
      
      /**
       * Cancels both the scheduled alarm and the PendingIntent; cancelled also stops an already
       * dispatched AlarmTask.run from calling back.
       */
      public synchronized void stop() {
          SiLog.i("SiAlarm::stop >>> Timer " + handle + " stopped");  
          cancelled.set(true);
          AlarmManager am = (AlarmManager) m_sihome.getSystemService(Context.ALARM_SERVICE);
          if (null != pi) {
              am.cancel(pi);
              pi.cancel();
          }
      }

      public synchronized ITimer clone() {
          return new SiAlarm(handle, event, msec);
      }

      /**
       * A live alarm takes the wakelock and queues this object's AlarmTask.run on the dispatcher,
       * which releases it; a cancelled alarm takes none.
       */
      public synchronized void execute() {
          SiLog.d("SiAlarm::execute >>> Timer " + handle + " triggered");  
          if (cancelled.get()) {
              SiLog.w("SiAlarm::execute >>> Timer " + handle + " already cancelled");
          } else {
              DalSystem.acquireWakelock(m_sihome);
              SIHome.dispatcher.execute(this);
          }
      }

  } 
    
}
