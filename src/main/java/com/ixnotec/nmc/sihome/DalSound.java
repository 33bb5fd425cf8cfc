/*
 * Plays sound files through a MediaPlayer on a chosen output route and reports output device names
 * to native code through a native callback. The constructor first runs the native init, then
 * registers a broadcast receiver for headset and Bluetooth events, puts AudioManager in normal
 * mode and snapshots the four routing flags. JNI_DAL_SoundPlay checks the path, refuses to play
 * while m_dalCall reports an active call, maps the device name to a stream type and
 * speakerphone/SCO settings, then hands off to startMediaPlayer. JNI_DAL_SoundStop releases both
 * the SoundPool and the MediaPlayer, and deinit must be called to unregister the receiver the
 * constructor registered.
 */
package com.ixnotec.nmc.sihome;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/* 
 * The DalSound class in SiHome service implements a specific
 * functionality of the speech client framework (Dal Sound) to be run on Android OS
*/
public class DalSound {

    /**
     * Implemented in native code; the constructor calls it before any Java-side setup.
     */
    public native boolean CPPinit();
    /**
     * Native entry that hands one device name back to the caller's UserData/CallBack pair;
     * JNI_DAL_SoundEnumDevices calls it once per reported device.
     */
    public native void CPPSoundCallBack(long UserData, long CallBack, String device, boolean DeviceIsDefault );

    private SIHome m_sihome;
    /**
     * playId is -1 when no sample is loaded and streamId is 0 when nothing plays; stopSoundPool
     * checks these values before stopping or unloading and resets both to them.
     */
    private int playId=-1, streamId=0;
    private AudioManager am = null;
    private MediaPlayer mp = null;
    private SoundPool sp = null;
    private boolean isSpeakerOn = false;
    private boolean isScoOn = false;
    private boolean isA2dpOn = false;
    private boolean isHeadsetOn = false;
    /**
     * Decides whether JNI_DAL_SoundEnumDevices also reports bluetoothsco.
     */
    private boolean isUsingScoOffCall = false;
    private AudioDeviceListener deviceListener = null;
    private int ringerMode = AudioManager.RINGER_MODE_NORMAL;
    private int systemVolume = 0;
    /**
     * One listener instance is shared by every MediaPlayer this class creates, so each finished
     * playback runs the same reset calls.
     */
    private OnCompletionListener completionListener = new OnCompletionListener();

    public DalSound(SIHome sihome) {
        // The native side is initialised before the receiver is registered or AudioManager is
        // queried.
        CPPinit();
        m_sihome = sihome;
        deviceListener = new AudioDeviceListener();
        deviceListener.register();
        
        am = (AudioManager)m_sihome.getSystemService(Context.AUDIO_SERVICE); 
        am.setMode(AudioManager.MODE_NORMAL);
        isSpeakerOn = am.isSpeakerphoneOn();
        isScoOn = am.isBluetoothScoOn();
        isA2dpOn = am.isBluetoothA2dpOn();
        isHeadsetOn = am.isWiredHeadsetOn();
        //default stream = STREAM_SYSTEM
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
   	}    

    /** Called when the service is destroyed. */
    public void deinit() {
        // Pairs with register() in the constructor; one unregisterReceiver call removes all four
        // filter registrations of this receiver, and it throws if the receiver was never
        // registered.
        deviceListener.unregister();
    }

    /**
     * Replaces any current playback with a new MediaPlayer that reads path on the given stream
     * type; if any of the caught exceptions occurs, control falls through to stopMediaPlayer.
     */
    private void startMediaPlayer(String path, float vol, int type) {
        //Check if previous play back is still active
        if(mp != null) stopMediaPlayer();     
        mp = new MediaPlayer();
        
        //Check if file name is invalid; the player keeps its own copy of the descriptor
        try (FileInputStream fis = new FileInputStream(path)) {
            mp.setOnCompletionListener(completionListener);
            mp.setDataSource(fis.getFD());
            // The stream type has to be set before prepare(), because MediaPlayer accepts it only
            // before it is prepared.
            mp.setAudioStreamType(type);
            mp.prepare();
            float maxVol = am.getStreamMaxVolume(type);
            // vol is a percentage, or -1 to follow the stream's current level; e.g. vol 50 gives
            // 0.5, while -1 with stream volume 3 of a maximum of 7 gives about 0.43.
            float volume = (vol == -1)? am.getStreamVolume(type)/maxVol : vol/100f;
            mp.setVolume(volume, volume);
            mp.start();
            // Returning here skips the cleanup below, which runs only after an exception.
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }        
        //if we reach here, then we have an error
        stopMediaPlayer();
    }

    /**
     * Sleeps 100 ms between SoundPool retries; an interrupt is only logged, and the wait then ends
     * early.
     */
    private void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            SiLog.e("DalSound::pause >>> " + e );
        }
    }
    

    /**
     * Loads path into a single-stream SoundPool and plays it, retrying while play() returns 0,
     * which means no stream was started.
     */
    private void startSoundPool(String path, float vol, int type) {
        //Check if previous play back is still active
        if(sp != null) stopSoundPool();        
        
        // The arguments are at most one simultaneous stream, the stream type, and the sample-rate
        // converter quality.
        sp = new SoundPool(1, type, 100);
        playId = sp.load(path, 1);
        if (playId > 0) {
            float maxVol = am.getStreamMaxVolume(type);
            float volume = (vol == -1)? am.getStreamVolume(type)/maxVol : vol/100f;
            //retry playing the sound a limited number of times
            int count = 0;
            streamId = sp.play(playId, volume, volume, 10, 0, 1.0f);
            // load() decodes asynchronously, so play() can return 0 until the sample is ready;
            // count++ <= 20 allows 21 retries, about 2.1 seconds of waiting.
            while(streamId == 0 && count++ <= 20) {
                //Wait for 100 milliseconds
                pause();
                streamId = sp.play(playId, volume, volume, 10, 0, 1.0f);
            }
            //if the sound didn't play, it never will
            //don't let the unplayed sound sit in memory
            if(streamId == 0) stopSoundPool();
        }
        else {
            stopSoundPool();
        }
    }

    /**
     * Passes the stream type to SiActivity's setVolumeControlStream; a SiActivityException is only
     * printed, so playback goes on without it.
     */
    private void setVolumeControlStream(int streamtype) {
        try {
            SiActivity.getInstance().setVolumeControlStream(streamtype);
            } catch (SiActivityException e) {
                e.printStackTrace();
            }
    }
    
    private void overrideSystemVolume() {
    }
    
    private void resetSystemVolume() {
    }

    private void overrideRinger() {
    }

    private void resetRinger() {
    }

    
    /**
     * Plays path on a named output: speaker, bluetoothsco, earpiece or headset. Any other name
     * leaves routing as it is and plays on STREAM_VOICE_CALL; vol follows startMediaPlayer's rule,
     * where -1 means the current stream level.
     */
    public void JNI_DAL_SoundPlay(String path, String device, int vol)  {
        SiLog.enter("JNI_DAL_SoundPlay >>> path=" + path + ", device =" + device + ", volume=" + vol);
        // The string "undefined" is rejected like a null or empty path, in any letter case.
        if(path == null || path.length() == 0 || path.equalsIgnoreCase("undefined")) {
            SiLog.e("JNI_DAL_SoundPlay >>> Path name is invalid");
            return;
        }
        //check if file name is invalid
        File file = new File(path);
        if(file.exists() == false) {
            SiLog.e("JNI_DAL_SoundPlay >>> File '"+ path + "' doesn't exist");
            return;
        }
        //Check if call is active
        if(m_sihome.m_dalCall.JNI_DAL_CallIsActive()) {
            SiLog.w("JNI_DAL_SoundPlay >>> DAL Sound should remain inactive while a call is active.");
            return;
        }
        
        //check which devices are connected
        isSpeakerOn = am.isSpeakerphoneOn();
        isScoOn = am.isBluetoothScoOn();
        isA2dpOn = am.isBluetoothA2dpOn();
        isHeadsetOn = am.isWiredHeadsetOn();
                
        //if headset is on, redirect device to headset
        if(isHeadsetOn && device.equals("speaker")) device = "headset";
        
        //route the audio to the requested device
        int type = AudioManager.STREAM_VOICE_CALL;
        if(device.equals("speaker")) {
            type = AudioManager.STREAM_SYSTEM;
            am.setSpeakerphoneOn(true);
            am.setBluetoothScoOn(false);
            overrideRinger();
            overrideSystemVolume();
        }
        else if(device.equals("bluetoothsco")) {
            am.setBluetoothScoOn(true);
            am.setSpeakerphoneOn(false);
        }
        else if(device.equals("earpiece") || device.equals("headset")) {
            am.setSpeakerphoneOn(false);
            am.setBluetoothScoOn(false);
        }
        
        // Points SiActivity's volume control at the same stream that the sound is about to play
        // on.
        setVolumeControlStream(type);

        startMediaPlayer(path, vol, type);
    }


    /**
     * Does nothing when mp is null; otherwise stops, releases and clears it, so the next
     * startMediaPlayer builds a fresh player.
     */
    private void stopMediaPlayer() {
        if(mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }
    
   
    /**
     * Stops the stream and unloads the sample only when their IDs are set, then releases the pool;
     * the IDs are reset even when sp was already null.
     */
    private void stopSoundPool() {
        if(sp != null) {
            if(streamId != 0) sp.stop(streamId);
            if(playId != -1) sp.unload(playId);
            sp.release();
            sp = null;            
        }
        //reset the play and stream IDs
        playId = -1;
        streamId = 0;
    }
    
    /**
     * Stops both playback paths; each stop does nothing when its player is null.
     */
    public void JNI_DAL_SoundStop()
     {
        //stop the player
       stopSoundPool();
       stopMediaPlayer();
    }
    
    public boolean JNI_DAL_SoundIsEnabled()
    {
        // Sound counts as enabled whenever the system stream volume is above zero; the ringer mode
        // is not consulted.
        return (am.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0);
    }
    
    public void JNI_DAL_SoundEnumDevices(long UserData,long CallBack)
    {
        // Speaker is always reported first and is the only device flagged as default; bluetoothsco
        // is added last, only when isUsingScoOffCall is true.
        CPPSoundCallBack(UserData,CallBack,"speaker",true);
        CPPSoundCallBack(UserData,CallBack,"headset",false);
        CPPSoundCallBack(UserData,CallBack,"earpiece",false);
        if(isUsingScoOffCall) CPPSoundCallBack(UserData,CallBack,"bluetoothsco",false);
    }

    /**
     * Listens on m_sihome for headset-plug, becoming-noisy and Bluetooth ACL connect/disconnect
     * broadcasts; of these, only becoming-noisy changes state.
     */
    private class AudioDeviceListener extends BroadcastReceiver {
        public void register() {
            // The same receiver is registered four times, once per action, so a single unregister
            // removes them all.
            m_sihome.registerReceiver( this, new IntentFilter(Intent.ACTION_HEADSET_PLUG) );
            m_sihome.registerReceiver( this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY) );
            m_sihome.registerReceiver( this,
                new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED) );
            m_sihome.registerReceiver( this,
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED) );
        }

        public void unregister() {
            m_sihome.unregisterReceiver( this );
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SiLog.d("AudioDeviceListener >>> " + action);            
            // Becoming-noisy fires when audio output is about to leave headphones, so the cached
            // routing flags are read again.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) 
            {
                isSpeakerOn = am.isSpeakerphoneOn();
                isScoOn = am.isBluetoothScoOn();
                isA2dpOn = am.isBluetoothA2dpOn();
                isHeadsetOn = am.isWiredHeadsetOn();
            }
            else if (Intent.ACTION_HEADSET_PLUG.equals(action)) 
            {
                //nothing to do for headset plug events
            }
            else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) 
            {
                SiLog.d("Bluetooth device connected : " );
                Bundle extras = intent.getExtras();
                // Logs every extra of the connection intent, one line per key.
                for(String key : extras.keySet()) 
                {
                    SiLog.d("\tExtra: " + extras.get(key).toString());
                }
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) 
            {
                SiLog.d("Bluetooth device disconnected : " );
                Bundle extras = intent.getExtras();
                for(String key : extras.keySet()) 
                {
                    SiLog.d("\tExtra: " + extras.get(key).toString());
                }
            }
            return;
        }
    }
    
    
    /**
     * Attached to each player in startMediaPlayer; when a playback ends, it calls resetRinger and
     * resetSystemVolume, the counterparts of the overrides made for speaker playback.
     */
    private class OnCompletionListener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            resetRinger();
            resetSystemVolume();
        }
    };
    
} //End of Class DalSound
