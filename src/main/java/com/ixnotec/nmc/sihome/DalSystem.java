/*
 * Answers native queries about the device and carries out system actions on its behalf. Battery
 * level and backlight brightness come from running cat on sysfs files, and the manufacturer comes
 * from scanning getprop output. The remaining getters read Build, the locale, UilDisplay and
 * m_sihome's DPI fields. JNI_DAL_SystemRunApp turns a prefixed app string into an Android intent,
 * a process launch or a file viewer. A static partial wake lock, created lazily and
 * reference-counted, is acquired and released through JNI_DAL_SystemSetSuspendPrevention, while a
 * static counter tracks the balance for logging.
 */
package com.ixnotec.nmc.sihome;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/* 
 * The DalSystem class in SiHome service implements a specific
 * functionality of the speech client framework (Dal System) to be run on Android OS
*/
public class DalSystem {
    /**
     * The service that supplies context, resources, IPC and the m_dalThread used to look up
     * launched apps; it is set once, in the constructor.
     */
    SIHome m_sihome; // This is the main SIHome service.
    public native boolean CPPinit();
    /**
     * Native callback that receives one font name per call from JNI_DAL_SystemFontEnumerate.
     */
    public native void CPPFontCallBack(long UserData,long CallBack,String FontName);
    
    
    public DalSystem(SIHome sihome)
    {
        // The native side is initialised before the service reference is stored.
        CPPinit();
        m_sihome=sihome;
    }

    // Getter Funcs
    public int JNI_DAL_SystemGetBatteryCharge()
    {
        SiLog.enter("JNI_DAL_SystemGetBatteryCharge");
        try {
            String cmd = "cat sys/class/power_supply/battery/capacity";
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), cmd.length() );
            String line = null;
            // Only the first output line is parsed; e.g. "87" returns 87, while no output, a
            // non-numeric line or any exception yields -1.
            while ((line = input.readLine()) != null)
            {
                input.close();
                return Integer.valueOf(line);
            }
            input.close();
        } catch(Exception err) {
            SiLog.e("ERROR!!! " + err );
        }
        return -1;
    }

    public String JNI_DAL_SystemGetManufacturer()
    {
        SiLog.enter("JNI_DAL_SystemGetManufacturer");
        try {
            String cmd = "getprop";
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()),cmd.length() );
            String line = null;
            // getprop prints one property per line; the value is taken from just after ": [" up to
            // the last character, so "[ro.product.manufacturer]: [abc]" gives "abc". The method
            // returns "" when no such line appears or on error.
            while ((line = input.readLine()) != null)
            {
                // [ro.product.manufacturer]: [value]
                if(line.startsWith("[ro.product.manufacturer]:"))
                {
                    int pos = "[ro.product.manufacturer]: [".length();
                    SiLog.d(line.substring(pos,line.length()-1));
                    input.close();
                    return line.substring(pos,line.length()-1);
                }
            }
            input.close();
        } catch(Exception err) {
            SiLog.e("ERROR!!! " + err );
        }
        return "";
    }
    
    public String JNI_DAL_SystemGetModel()
    {
        return Build.MODEL;
    }
    
    public String JNI_DAL_SystemGetRevision()
    {
        return Build.VERSION.RELEASE;
    }

    public String JNI_DAL_SystemGetSoftwareVersion()
    {
        // Build.DISPLAY is the user-visible build ID string.
        return Build.DISPLAY;
    }

    public int JNI_DAL_SystemGetDisplayWidth()
    {
        return UilDisplay.getInstance().getWidth();
    }
    
    public int JNI_DAL_SystemGetDisplayHeight()
    {
        return UilDisplay.getInstance().getHeight();
    }
    
    /**
     * Returns "on" when the brightness read is above 20 and "off" when it is 20 or below, e.g. 255
     * gives on and 10 gives off. It stays "error" if nothing is read or the value is not a number.
     */
    public String JNI_DAL_SystemGetBacklight()
    {
        SiLog.enter("JNI_DAL_SystemGetBacklight");
        String rv= "error";
        try {
            String cmd = "cat /sys/class/leds/lcd-backlight/brightness";
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()),cmd.length());
            String line = null;
            while ((line = input.readLine()) != null)
            {
                input.close();
                SiLog.d("backlight = " + line);
                if(Integer.valueOf(line) > 20) {
                    rv = "on";
                } else {
                    rv = "off";
                }
        
            }
            input.close();
        } catch(Exception err) {
            SiLog.e("ERROR!!! " + err );
        }
        return rv;
    }

    //returns the display name of the locale's language
    public String JNI_DAL_SystemGetLocaleLanguage()
    {
        // The language name is localised for the default locale, e.g. "English" for an en locale
        // on an English device.
        return m_sihome.getResources().getConfiguration().locale.getDisplayLanguage();
    }
    
    public String JNI_DAL_SystemGetLocaleCountry()
    {
        SiLog.enter("JNI_DAL_SystemGetLocaleCountry " + 
                m_sihome.getResources().getConfiguration().locale.toString());
        // Returns the full locale string, such as en_US, rather than only the country code.
        return m_sihome.getResources().getConfiguration().locale.toString();
    }   
    
    public int JNI_DAL_SystemGetDisplayColors()
    {
        // A fixed count, not read from the display hardware.
        return 65536;
    }
    
    public String JNI_DAL_SystemGetDisplayState()
    {
            // Landscape only when the width strictly exceeds the height, so a square display
            // reports portrait.
            return ((UilDisplay.getInstance().getWidth() > 
                UilDisplay.getInstance().getHeight())?"landscape":"portrait");
    }
    
    public void JNI_DAL_SystemCompactMemory()
    {
        // gc() is only a request; the VM may or may not collect.
        Runtime.getRuntime().gc();
    }
    
    public int JNI_DAL_SystemGetRAM()
    {
        SiLog.enter("JNI_DAL_SystemGetRAM");
        JNI_DAL_SystemCompactMemory();
        // After the collection request, returns the free bytes in this process's Java heap, not
        // device RAM, with the long narrowed to int.
        return (int)Runtime.getRuntime().freeMemory();
    }

    
    // Functionality Funcs
    public void JNI_DAL_SystemShow()
    {
        // Clears the background flag, starts SiActivity, then sends IPC_SYSTEM_SHOW, in that
        // order.
        SiLog.enter("JNI_DAL_SystemShow");
        m_sihome.setBackgroundFlag(false);
        SiActivity.start(m_sihome, false);
        SIHome.SiServiceIpc ipc = m_sihome.new SiServiceIpc(SIHome.SiServiceIpc.IPC_SYSTEM_SHOW);
        ipc.send();
    }

    public void JNI_DAL_SystemHide()
    {
        SiLog.enter("JNI_DAL_SystemHide");
        // Sets the background flag and sends IPC_SYSTEM_HIDE; unlike show, it starts or finishes
        // no activity.
        m_sihome.setBackgroundFlag(true);
        SIHome.SiServiceIpc ipc = m_sihome.new SiServiceIpc(SIHome.SiServiceIpc.IPC_SYSTEM_HIDE);
        ipc.send(); 
    }

    //Relaunches the SIHome service.
    public void relaunch(){
        SIHome.start(m_sihome);
    }
    
    /**
     * relaunch has to run before killProcess, because nothing after the kill executes.
     */
    public void JNI_DAL_SystemShutdown(boolean Reboot)  
    {
        SiLog.enter("JNI_DAL_SystemShutdown " + Reboot);
        // NOTE: A quit is executed regardless of if its a reboot or not
        m_sihome.stopSelf();
        if (Reboot)
            relaunch();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * AppName selects the mode: "a:" builds an intent from CR/LF-separated key:value tokens, "e:"
     * runs an executable, and an empty name opens Param in a viewer; anything else returns -1. The
     * result is a pid from JNI_DAL_ThreadFindApp, 0 when no lookup is made or exec fails, or -1
     * when no activity handles the intent.
     */
    public int JNI_DAL_SystemRunApp(String AppName,String Param,boolean hide)
    {
        SiLog.enter("JNI_DAL_SystemRunApp appname = " + AppName + " param = " + Param + " hide = " + hide);
        int pid;
        if(AppName.startsWith("a:"))
        {
            Intent RunIntent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK is required to start an activity from a context that is not an Activity,
            // such as this service.
            RunIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RunIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            
            //Tokens are separated by '\r\n'
            StringTokenizer tk1;
            if(Param == null || Param.length() == 0) tk1 = new StringTokenizer(AppName.substring(2), "\r\n");
            else tk1 = new StringTokenizer(AppName.substring(2) + "\r\n" + "data:" + Param, "\r\n");
            String token;
            
            while(tk1.hasMoreTokens())
            {
                token = tk1.nextToken();
                SiLog.d("token: "+ token);
                if(token.startsWith("action:"))
                {
                    RunIntent.setAction(token.substring("action:".length()));
                }
                else if(token.startsWith("data:"))
                {
                    RunIntent.setData(Uri.parse(token.substring("data:".length())));
                }
                else if(token.startsWith("type:"))
                {
                    // Intent.setType clears the data and setData clears the type, so of a type:
                    // and a data: token only the later one survives.
                    RunIntent.setType(token.substring("type:".length()));
                }
            
                else if(token.startsWith("component:"))
                {
                    String component = token.substring("component:".length());
                    StringTokenizer st2 = new StringTokenizer(component, ":");
                    String cls, pkg;
                    // Three forms are accepted: "pkg:cls" takes the first two ':' parts; "pkg/cls"
                    // expands a leading '.'; otherwise the whole string is the class and the
                    // package is everything before its last '.'. E.g. "com.a/.Main" and
                    // "com.a.Main" both give package com.a and class com.a.Main.
                    if(st2.countTokens() >= 2)
                    {
                        pkg = st2.nextToken();
                        cls = st2.nextToken();
                    }
                    else
                    {
                        StringTokenizer st3 = new StringTokenizer(component, "/");
                        if(st3.countTokens() >= 2)
                        {
                            pkg = st3.nextToken();
                            // a class name that starts with '.' is short for one in the package
                            cls = st3.nextToken();
                            if(cls.startsWith(".")) cls = pkg + cls;
                        }
                        else
                        {
                            pkg = component.substring(0, component.lastIndexOf('.'));
                            cls = component;
                        }
                    }
                    SiLog.d("pkg = " + pkg + " cls = " + cls);
                    if(pkg != null && cls != null) RunIntent.setComponent(new ComponentName(pkg, cls));
                }
                else if(token.startsWith("category:"))
                {
                    RunIntent.addCategory(token.substring("category:".length()));
                }
                else if(token.startsWith("extras:"))
                {
                    // key:value, split at the first ':'; a key without a value gets an empty one
                    StringTokenizer st2 = new StringTokenizer(token.substring("extras:".length()), ":");
                    // nextToken("") switches to no delimiters and returns the rest, leading ':'
                    // included, which substring(1) drops; e.g. "extras:mode:a:b" puts mode =
                    // "a:b".
                    if(st2.hasMoreTokens())
                        RunIntent.putExtra(st2.nextToken(), st2.hasMoreTokens() ? st2.nextToken("").substring(1) : "");
                }
                else
                {
                    SiLog.e("ERROR! Parameter was invalid!");
                }
            }
            
            try {
                m_sihome.startActivity(RunIntent);
                // Gives the launched app a second to start before its process is looked up by
                // package name.
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
                // an intent without a component names no app to look for
                pid = RunIntent.getComponent() == null ? 0 : m_sihome.m_dalThread.JNI_DAL_ThreadFindApp(RunIntent.getComponent().getPackageName());
                SiLog.d("pid = " + pid);
            }
            catch(ActivityNotFoundException e)
            {
                SiLog.e("ERROR!" + e.getMessage());
                pid = -1;
            }
        }
        else if(AppName.startsWith("e:"))
        {
            // this is a program, so execute it
            SiLog.i("Executing " + AppName);
            try
            {
                File f = new File(AppName.substring(2));
                // Runtime.exec(String) splits the command on whitespace, so a Param containing
                // spaces becomes several arguments.
                Runtime.getRuntime().exec(f.getPath() + (Param == null ? "" : " " + Param));
                // The process is looked up by file name alone, e.g. "e:/x/bin/foo" looks for foo.
                pid = m_sihome.m_dalThread.JNI_DAL_ThreadFindApp(f.getName());
            } catch (IOException e) {
                SiLog.e("ERROR! " + e );
                pid = 0;
            }
            
        }
        else if(AppName.equals(""))
        {
            // file, so use default program
            String mimeType="";
            // The extension is everything after the last '.'; with no '.', lastIndexOf gives -1
            // and the whole Param is taken.
            String ext = Param.substring(Param.lastIndexOf('.')+1, Param.length());
            
            // png, gif, jpg and bmp map to image/<ext>, mp3 and wav to audio/<ext>, and htm and
            // html to text/html; e.g. photo.JPG gives image/jpg.
            if (ext.equalsIgnoreCase("PNG") ||
                ext.equalsIgnoreCase("GIF") ||
                ext.equalsIgnoreCase("JPG") ||
                ext.equalsIgnoreCase("BMP") )
            {
                mimeType = "image/"+ext.toLowerCase();
            }
            if (ext.equalsIgnoreCase("MP3") ||
                    ext.equalsIgnoreCase("WAV") )
            {
                mimeType = "audio/"+ext.toLowerCase();
            }
            if (ext.equalsIgnoreCase("HTM") ||
                ext.equalsIgnoreCase("HTML") )
            {
                mimeType = "text/html";
            }
            Intent execIntent = new Intent(Intent.ACTION_VIEW);
            // an unknown extension gives no type, so any app for the file may take it
            execIntent.setDataAndType(Uri.parse("file://"+Param), mimeType.length() == 0 ? null : mimeType);
            try {
                m_sihome.startActivity(execIntent);        
                // Viewer launches do no process lookup, so success returns 0.
                pid = 0;
            }
            catch(ActivityNotFoundException e)
            {
                SiLog.e("ERROR!" + e.getMessage());
                pid = -1;
            }
        }
        else
        {
            //Invalid command, expected a: or e:
            SiLog.e("ERRROR!!! Invalid Name was passed!");
            pid = -1;
        }
        return pid;
    }
    
    /**
     * Reports each .ttf file in /system/fonts by its name without the extension, e.g. Foo-Bold.ttf
     * as Foo-Bold; other files are skipped, and the match is case-sensitive.
     */
    public void JNI_DAL_SystemFontEnumerate(long UserData,long CallBack)
    {
        File fontDir  = new File("/system/fonts/");
        String ext = ".ttf";
        for(File font : fontDir.listFiles())
        {
            String fontName = font.getName();
            if(fontName.endsWith(ext))
            {
                CPPFontCallBack(UserData,CallBack,
                        fontName.subSequence(0, fontName.lastIndexOf(ext)).toString());
            }
        }
    }
    
    public void JNI_DAL_SystemExit(int code)
    {
        SiLog.enter("JNI_DAL_SystemExit");
        // Ends the whole VM with the given status, without stopping the service first as
        // JNI_DAL_SystemShutdown does.
        System.exit(code);
    }
    
    // Wakelock code
    static int wakeLockCount = 0;
    /**
     * One partial wake lock is shared by all instances and created on first use; wakeLockCount
     * counts acquires minus successful releases and is used only for logging.
     */
    private static PowerManager.WakeLock wakeLock = null;
    
    synchronized static void updateWakelock(int amount) { wakeLockCount += amount; }
    
    /**
     * If release throws, e.g. because the lock is not held, the count is left unchanged and only
     * the error is logged.
     */
    synchronized static void releaseWakelock( Context context ) {
        try {
            getLock( context ).release();
            updateWakelock(-1);
            SiLog.i("releaseWakelock count = " + wakeLockCount);
        } catch (Exception e ) {
            SiLog.e("releaseWakelock: " + e.getStackTrace() );
        }
    }
    
    synchronized static void acquireWakelock( Context context ) {
        try {
            getLock(context).acquire();
            updateWakelock(1);
            SiLog.i("acquireWakelock count = " + wakeLockCount);
        } catch (Exception e ) {
            SiLog.e("acquireWakelock: " + e.getStackTrace() );
        }
    }
    
    
    /**
     * Creates the lock lazily; if creation fails, the lock stays null, and the caller's acquire or
     * release then throws, which the caller's catch logs.
     */
    private static synchronized PowerManager.WakeLock getLock( Context context ) {
        if( wakeLock == null ) {
            try{
                PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK,
                    "com.ixnotec.nmc.sihome" );
                // With reference counting, each acquire needs its own release before the CPU may
                // sleep; e.g. two acquires followed by one release keep the lock held.
                wakeLock.setReferenceCounted(true);
            } catch (Exception e ) {
                SiLog.e("getLock: " + e.getStackTrace() );
            }
        }
        return wakeLock;
    }

    //Acquires or releases the wake lock
    public void JNI_DAL_SystemSetSuspendPrevention(boolean prevent){
    
        SiLog.d("JNI_DAL_SystemSetSuspendPrevention " + prevent);
        try{
            // true acquires and false releases; calls need to stay balanced, because the lock is
            // reference-counted.
            if( prevent ){
                acquireWakelock( m_sihome );
            }else{
                releaseWakelock( m_sihome );
            }
        } catch (Exception e ) {
            SiLog.e("JNI_DAL_SystemSetSuspendPrevention: " + e.getStackTrace() );
        }
    }
    
    /**
     * The service's DPI values are truncated to whole numbers, e.g. 320.6 gives 320.
     */
    public int JNI_DAL_SystemGetHorizDPI(){ return (int)m_sihome.xdpi; }
    
    public int JNI_DAL_SystemGetVertDPI() { return (int)m_sihome.ydpi; }
    
} //End of Class DalSystem
