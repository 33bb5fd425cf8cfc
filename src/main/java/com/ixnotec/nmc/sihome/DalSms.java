/*
 * Gives native code SMS sending on Android: JNI_DAL_SmsSend hands a text to SmsManager and the
 * radio's sent result comes back to native code through CPPSmsCallBack, on the dispatcher, with
 * the handle the send was given.
 */
package com.ixnotec.nmc.sihome;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

/**
 * SMS library class.
 */
public class DalSms
{
    static final String ACTION_SENT = "com.ixnotec.nmc.sihome.SmsSent";

    SIHome m_sihome;

    public DalSms(SIHome s) {
        CPPinit();
        m_sihome = s;
        m_sihome.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final long handle = intent.getLongExtra("handle", 0);
                final int result = getResultCode();
                SiLog.d("DalSms sent handle=" + handle + " result=" + result);
                SIHome.dispatcher.execute(new Runnable() {
                    public void run() {
                        CPPSmsCallBack(handle, result);
                    }
                });
            }
        }, new IntentFilter(ACTION_SENT));
    }

    //-------------------------------------
    // Native
    public native boolean CPPinit();
    public native void CPPSmsCallBack(long handle, int result);

    /**
     * Sends text to number; the sent result, Activity.RESULT_OK or an SmsManager error, reaches
     * CPPSmsCallBack with handle. Returns false when the send can't be started.
     */
    public boolean JNI_DAL_SmsSend(String number, String text, long handle) {
        SiLog.enter("JNI_DAL_SmsSend number:" + number + " handle:" + handle);
        Intent sent = new Intent(ACTION_SENT).setPackage(m_sihome.getPackageName()).putExtra("handle", handle);
        PendingIntent pi = PendingIntent.getBroadcast(m_sihome, (int) handle, sent, PendingIntent.FLAG_ONE_SHOT);
        try {
            SmsManager.getDefault().sendTextMessage(number, null, text, pi, null);
        } catch (IllegalArgumentException e) {
            SiLog.e("JNI_DAL_SmsSend: " + e.toString());
            return false;
        }
        return true;
    }
}
