/*
 * A background Android service that hosts a native engine. The native library is loaded when the
 * class initializes. On creation, a single-threaded dispatcher starts a looper thread and waits on
 * a semaphore until that thread's handler exists. It then initializes native code and platform
 * adapter objects, copies bundled assets to disk, and reports a good or bad start. Messages from
 * the UI activity arrive on the looper handler and are turned into dispatcher tasks that call
 * native entry points one at a time. Calls in the other direction become SiServiceIpc messages,
 * kept in a shared static queue and handed to the activity's handler once it exists.
 */
package com.ixnotec.nmc.sihome;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class SIHome extends Service {
    private static final String TAG = "nmc-java";
    /**
     * Milliseconds since boot, taken when the instance is constructed and passed to CPPinit, so
     * the native side measures from the same start point.
     */
    long CREATION_TIME = SystemClock.elapsedRealtime();
    /**
     * Static, so it holds across service instances in one process. It is set only when
     * CPPAndroidInit returns true, and it decides whether a good or bad start is reported.
     */
    private static boolean m_isNativeLibInit = false;

    /**
     * Both are assigned on SiLooperThread: the handler receives messages meant for the service,
     * and the looper is quit by onDestroy.
     */
    static Handler m_handler = null;
    static Looper m_Looper = null;
    /**
     * Set to this service in onCreate before any dispatcher task runs; runnables and inner classes
     * use it as the Context.
     */
    SIHome me;
    /**
     * Updated only from messages sent by SIACTIVITY that carry positive values; until then both
     * stay 0.
     */
    float xdpi, ydpi;
    /**
     * Every SiServiceIpc that is sent is appended here; only the hide-pruning in send removes
     * entries.
     */
    static SiIpcQueue<SiServiceIpc> m_s2aQueue = null;
    boolean m_bIsfirst = true;

    // Keep track of whether we are currently in background mode or not
    private boolean m_isFullScreen = false;
    /**
     * Starts true, so screen-change messages are ignored until the flag is cleared; its current
     * value is copied into every IPC bundle.
     */
    private boolean m_isBackground = true;

    /**
     * Affects later IPC bundles, the screen-change filter in the looper handler, and the
     * background flag used when send launches the activity.
     */
    void setBackgroundFlag(boolean flag) {
        m_isBackground = flag;
    }

    /**
     * Zero initial permits, so the dispatcher's acquire blocks until SiLooperThread has created
     * m_handler and released a permit. Without this, native init and the start report could run
     * before the service handler exists.
     */
    Semaphore SynchronizationMutex = new Semaphore(0);

    /**
     * Calls native code during instance construction; this works because the static initializer
     * has already run loadLibrary.
     */
    boolean EMULATOR_BUILD = isEmulator();

    // DAL objects
    DalCall m_dalCall;
    DalGsmnet m_dalGsmnet;
    DalGsmapn m_dalGsmapn;
    DalCdma m_dalCdma;
    DalSound m_dalSound;
    DalThread m_dalThread;
    DalTimer m_dalTimer;
    DalMobilenet m_dalMobilenet;
    DalMonitorfiles m_dalMonitorfiles;
    DalSystem m_dalSystem;
    DalSms m_dalSms;
    DalHttp m_dalHttp;
    DalHttpupdate m_dalHttpupdate;
    DalDatetime m_dalDatetime;
    DalFile m_dalFile;
    DalDataConnection m_dalDataConnection;

    /**
     * Created in initNativeLib from the application path and dropped in onDestroy.
     */
    FakeSim fakesim;

    /**
     * A single worker thread runs tasks in submission order, so native calls made through it never
     * overlap. Tasks queued while the onCreate initialization task is running wait until that task
     * finishes.
     */
    static Executor dispatcher = Executors.newSingleThreadExecutor();

    /**
     * Copies each entry of the asset folder base, or base/rpath, into the application path plus
     * rpath. For example, rpath "mo" copies assets under base/mo into <appPath>/mo. Existing files
     * are kept unless copyIfExists is true. A failure on one file is logged and the loop
     * continues; a failure to list the folder skips everything.
     */
    private void prepareAssets(final String rpath,
            final Boolean copyIfExists) {
        SiLog.enter("prepareAssets rpath = " + rpath + " copyIfExists = "
                + copyIfExists);
        // The path comes from DalFile, so m_dalFile must already be constructed; initNativeLib
        // creates it before calling prepareAssets.
        String path = m_dalFile.JNI_GetSNAPinApplicationPath() + "/";
        String fromName;
        if (rpath.length() != 0) {
            path += rpath;
            fromName = "base/" + rpath;
        } else
            fromName = "base";

        File tmpDir = new File(path);
        // Missing parent folders are created too; the result is not checked, so a failure shows up
        // only as per-file errors below.
        tmpDir.mkdirs();

        AssetManager am = me.getResources().getAssets();
        try {
            byte[] tempdata;
            // Directory names are listed alongside files; opening one throws, which the inner
            // catch logs, so subfolders are copied by separate calls with their own rpath.
            String[] filelist = am.list(fromName);
            SiLog.d("Created " + tmpDir + " and populating with "
                    + filelist.length + " files");

            String currfile;
            for (int count = 0, length = filelist.length; count < length; count++) {
                try {
                    currfile = filelist[count];
                    File outfile = new File(path, currfile);
                    if (copyIfExists || !outfile.exists()) {
                        try (InputStream is = am.open(fromName + "/" + currfile,
                                AssetManager.ACCESS_BUFFER)) {
                            // The whole asset is held in memory before the output file is opened.
                            tempdata = new byte[is.available()];
                            is.read(tempdata);
                        }

                        SiLog.d("Copy from " + fromName + "/" + currfile
                                + " TO " + outfile);

                        outfile.createNewFile();
                        // Opening the stream truncates any existing content, so a copy replaces
                        // the old file entirely.
                        try (FileOutputStream fo = new FileOutputStream(outfile)) {
                            fo.write(tempdata);
                        }
                    } else {
                        SiLog.d("Skip prepareAssets " + outfile);
                    }
                } catch (Exception e) {
                    SiLog.e("ERROR! " + e);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Copies the top-level assets, then each cumulative prefix of the slash-separated folder list.
     * With "mo" there is one element, so the calls are "" and "mo"; a list "a/b" would give "",
     * "a", "a/b". Files already on disk are kept. The provisioning image is then rewritten from a
     * raw resource on every call.
     */
    private void prepareAssets() {
        SiLog.enter("prepareAssets");
        String[] pathArray = "mo".split("/");
        int pathArrayLength = pathArray.length;
        prepareAssets("", false);
        String p = "";
        for (int i = 0; i < pathArrayLength; i++) {
            p += pathArray[i];
            prepareAssets(p, false);
            p += "/";
        }

        // Copy R.drawable.prov_image.
        final File f = new File(m_dalFile.JNI_GetSNAPinDefaultPath()
                + "/prov_image.jpg");
        try {
            // Deleting first and then creating gives an empty new file; if creation fails, the
            // method returns before opening the resource.
            f.delete();
            f.createNewFile();
        } catch (IOException ioe) {
            ioe.printStackTrace();

            SiLog.e("SIHome::prepareAssets >> Failed to create file: " + f);
            return;
        }
        InputStream is;
        try {
            is = getResources().openRawResource(R.drawable.prov_image);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();

            SiLog.e("SIHome::prepareAssets >> Failed to open raw resource: R.drawable.prov_image");
            return;
        }
        try (OutputStream out = new FileOutputStream(f)) {
            final byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read reports end of stream.
            while ((len = is.read(buf)) > 0)
                out.write(buf, 0, len);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            SiLog.e(ioe.getMessage());
        }
        // Reached even when the copy above failed, because those exceptions are caught, so the
        // input stream is still closed.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SiLog.exit("prepareAssets");
    }

    /**
     * Tries three sources in order: an absolute path in the app's data lib folder, the system lib
     * folder, then System.loadLibrary by name. Each later attempt runs only if the earlier one
     * threw. All errors are logged, not rethrown, so class initialization goes on even without the
     * library; the native methods then fail with UnsatisfiedLinkError when called.
     */
    public static void loadLibrary() {
        boolean received = false;
        System.currentTimeMillis();

        // Get the value assigned to the system property "java.library.path" and
        // show it
        String currentPath = System
                .getProperty("java.library.path");

        Log.i(TAG, "SIHome::loadLibrary >>> java.library.path=" + currentPath);

        // load library as plain file from the application's data directory
        try {
            Log.i(TAG, "SIHome::loadLibrary >>> Loading '/data/data/com.ixnotec.nmc.sihome/lib/libnmc.so' ...");
            System.load("/data/data/com.ixnotec.nmc.sihome/lib/libnmc.so");
            // Reached only if load returned without throwing.
            received = true;
        } catch (SecurityException e) {
            Log.e(TAG, "SIHome::loadLibrary >>> Security exception: "
                    + e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "SIHome::loadLibrary >>> Unsatisfied link error: "
                    + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "SIHome::loadLibrary >>> Runtime exception: "
                    + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "SIHome::loadLibrary >>> Exception: "
                    + e.getMessage());
        }

        // proceed with next method
        if (received == false) {
            try {
                Log.i(TAG, "SIHome::loadLibrary >>> Loading '/system/lib/libnmc.so' ...");
                System.load("/system/lib/libnmc.so");
                received = true;

            } catch (SecurityException e) {
                Log.e(TAG, "SIHome::loadLibrary >>> Security exception: "
                        + e.getMessage());
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "SIHome::loadLibrary >>> Unsatisfied link error: "
                        + e.getMessage());
            } catch (RuntimeException e) {
                Log.e(TAG, "SIHome::loadLibrary >>> Runtime exception: "
                        + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "SIHome::loadLibrary >>> Exception: "
                        + e.getMessage());
            }

            if (received == false) {
                try {
                    Log.i(TAG, "SIHome::loadLibrary >>> Loading 'nmc' ...");
                    // Last fallback, so its outcome is only logged.
                    System.loadLibrary("nmc");

                } catch (UnsatisfiedLinkError e) {
                    Log.e(TAG, "SIHome::loadLibrary >>> Unsatisfied link error: "
                            + e.getMessage());
                } catch (SecurityException e) {
                    Log.e(TAG, "SIHome::loadLibrary >>> Security exception: "
                            + e.getMessage());
                } catch (RuntimeException e) {
                    Log.e(TAG, "SIHome::loadLibrary >>> Runtime exception: "
                            + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "SIHome::loadLibrary >>> Exception: "
                            + e.getMessage());
                }
            }
        }
    }

    static {
        // Runs once when the class is initialized, before any instance exists, so the native
        // methods and the isEmulator field initializer can be bound.
        loadLibrary();
    }

    public native boolean isDebug();

    public native boolean isEmulator();

    /**
     * Called first in initNativeLib, before any adapter object is built, with the creation time
     * and the logging settings.
     */
    public native boolean CPPinit(long creationTime, boolean logEnabled,
            boolean logToLogFile, String logTag, String logFile);

    /**
     * Its boolean result alone decides m_isNativeLibInit.
     */
    public native boolean CPPAndroidInit();

    public native void CPPAndroidDeInit();

    public native void CPPdeinit();

    public native void CPPEventOnBlur();

    public native void CPPEventOnFocus();

    public native void CPPScreenChanged(int width, int height);

    public native void CPPEventOnMenu(int msgid);

    public native void CPPEventTickler(String tickler);

    public native void CPPOnScroll(int oldx, long observer);

    /**
     * Static, unlike the other entry points; handleEventOnKey passes its repeats value as the
     * unicode argument.
     */
    public static native void CPPEventOnKey(int direction, int keyCode,
            int unicode, int scancode);

    /**
     * The app-private files folder, used for log setup and as the folder searched for
     * tickler.properties.
     */
    public static String getAbsolutePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Sets up the message queue and logging, then hands the rest of startup to the dispatcher, so
     * onCreate returns before native init has finished.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // A new queue for each creation, so messages queued by an earlier instance are not carried
        // over.
        m_s2aQueue = new SiIpcQueue<SiServiceIpc>();
        m_s2aQueue.clear();

        String path = getAbsolutePath(this);
        SiLog.init(this, path);

        SiDebug.dumpStats("onCreate");
        SiLog.trace("Creation Time: " + CREATION_TIME);
        SiLog.trace("onCreate - Enter");

        // Activate Android traces, for debugging
        SiDebug.startMethodTracing(this);

        // Must be set before the dispatcher task runs, because initNativeLib and the adapter
        // constructors receive me.
        me = this;
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.trace("onCreate:dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());
                // The looper thread is started from the dispatcher task, and acquire then blocks
                // until that thread releases the semaphore. If the wait is interrupted,
                // initNativeLib is skipped, but a start status is still reported from the current
                // flag.
                new SiLooperThread().start();
                try {
                    SynchronizationMutex.acquire();
                    initNativeLib();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Queues another task on the same dispatcher, so the status is sent only after
                // this initialization task has ended.
                respondToSiActivityUIRequest();
                SiLog.trace("onCreate:dispatcher:run - Exit - FREE_MEMORY "
                        + Runtime.getRuntime().freeMemory());
            }
        });

        SiLog.trace("onCreate - Exit");
    }

    /**
     * Quits the looper so SiLooperThread leaves its loop, shuts down the call adapter, then kills
     * the whole process, so static state such as the init flag, the queue and the handler does not
     * survive into the next start.
     */
    @Override
    public void onDestroy() {
        SiLog.trace("onDestroy - Enter");

        if (m_Looper != null) {
            m_Looper.quit();
        }

        m_dalCall.deinit();
        m_dalSound.deinit();

        fakesim = null;

        SiDebug.dumpStats("onDestroy");
        super.onDestroy();

        // Terminate the whole process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The order matters: CPPinit runs first; the adapters are built next and each gets the
     * service; FakeSim and prepareAssets both need m_dalFile. CPPAndroidInit runs at most once per
     * process on success. onCreate ignores the return value and reads the static flag later.
     */
    private boolean initNativeLib() {
        CPPinit(CREATION_TIME, SiLog.logEnabled, SiLog.logToFileEnabled,
                SiLog.TAG_C, SiLog.getLogFileCPP(me));
        m_dalSystem = new DalSystem(me);
        m_dalTimer = new DalTimer(me);
        m_dalCall = new DalCall(me);
        m_dalGsmnet = new DalGsmnet(me);
        m_dalGsmapn = new DalGsmapn(me);
        m_dalCdma = new DalCdma(me);
        m_dalSound = new DalSound(me);
        m_dalThread = new DalThread(me);
        m_dalMobilenet = new DalMobilenet(me);
        m_dalMonitorfiles = new DalMonitorfiles(me);
        m_dalSms = new DalSms(me);
        m_dalHttp = new DalHttp(me);
        m_dalHttpupdate = new DalHttpupdate(me);
        m_dalDatetime = new DalDatetime();
        m_dalFile = new DalFile(me);
        m_dalDataConnection = new DalDataConnection(me);

        UilDisplay.getInstance();
        UILEditBox.getInstance();
        UilBitmap.getInstance();
        UilScrollbar.getInstance();
        UilControl.getInstance();
        DalKeyboard.getInstance();
        fakesim = new FakeSim(m_dalFile.JNI_GetSNAPinApplicationPath());

        prepareAssets();

        // A false result leaves the flag false, so a later call would try CPPAndroidInit again.
        if (m_isNativeLibInit == false) {
            try {
                SiLog.trace("CPPAndroidInit() - start");

                if (CPPAndroidInit() == true) {
                    SiLog.d("m_isNativeLibInit is true");
                    m_isNativeLibInit = true;
                    SiDebug.dumpStats("after CPPAndroidInit");
                }
                SiLog.trace("CPPAndroidInit() - end");

            } catch (Exception e) {
                // After an exception the flag stays false, which leads to IPC_BAD_START.
                SiLog.e("Exception in startup: " + e.getMessage());
            }
        }

        return m_isNativeLibInit;
    }

    /**
     * Sends IPC_SET_TITLE with the text under the key "title".
     */
    public void JNI_setTitle(String string) {
        SiServiceIpc ipc = new SiServiceIpc(SiServiceIpc.IPC_SET_TITLE);
        ipc.putString("title", string);
        ipc.send();
    }

    public void JNI_SetFullScreen(boolean isfullscreen) {
        // Stored before the IPC is built because the SiServiceIpc constructor copies
        // m_isFullScreen, so the message carries the new value under "isfullscreen".
        m_isFullScreen = isfullscreen;

        SiServiceIpc ipc = new SiServiceIpc(SiServiceIpc.IPC_SET_FULL_SCREEN);
        ipc.send();
    }

    public void JNI_clearMenu() {
        SiServiceIpc ipc = new SiServiceIpc(SiServiceIpc.IPC_CLEAR_MENU);
        ipc.send();
    }

    /*
     * Called from native code to add an item to the menu.
     */
    public void JNI_addMenuItem(String string) {
        SiServiceIpc ipc = new SiServiceIpc(SiServiceIpc.IPC_ADD_MENU_ITEM);
        ipc.putString("item", string);
        ipc.send();
    }

    /**
     * An inner class, so its constructor reads the service's background and full-screen flags at
     * build time. Each bundle holds NMC_CMD, NMC_SENDER and those two flags; later changes to the
     * flags do not reach messages already built.
     */
    class SiServiceIpc {
        public static final String IPC_CLEAR_MENU = "IPC_CLEAR_MENU";
        public static final String IPC_ADD_MENU_ITEM = "IPC_ADD_MENU_ITEM";
        public static final String IPC_BAD_START = "IPC_BAD_START";
        public static final String IPC_GOOD_START = "IPC_GOOD_START";
        public static final String IPC_SET_TITLE = "IPC_SET_TITLE";
        public static final String IPC_SYSTEM_HIDE = "IPC_SYSTEM_HIDE";
        public static final String IPC_SYSTEM_SHOW = "IPC_SYSTEM_SHOW";
        public static final String IPC_SET_FULL_SCREEN = "IPC_SET_FULL_SCREEN";

        private String cmd;
        private Bundle data;

        SiServiceIpc(String cmd) {
            this.cmd = cmd;
            data = new Bundle();
            data.putString("NMC_CMD", cmd);
            data.putString("NMC_SENDER", "SIHOME");

            data.putBoolean("isBackground", m_isBackground);

            data.putBoolean("isfullscreen", m_isFullScreen);
        }

        String getCmd() {
            return cmd;
        }

        void putString(String key, String value) {
            data.putString(key, value);
        }

        void putBoolean(String key, Boolean value) {
            data.putBoolean(key, value);
        }

        Bundle getData() {
            return data;
        }

        /**
         * Appends the message to m_s2aQueue and, if the activity's static handler exists, delivers
         * it at once on the calling thread. Otherwise the message only waits in the queue, and a
         * SHOW command also starts the activity.
         */
        void send() {

            Message msg = Message.obtain();

            // Before a SHOW is queued, pending HIDE entries are found in a snapshot copy of the
            // queue. They are removed only if the queue size still equals the snapshot size;
            // otherwise none are removed.
            if (cmd.equalsIgnoreCase(IPC_SYSTEM_SHOW)) {
                SiIpcQueue<SiServiceIpc> cloneQ = (SiIpcQueue<SiServiceIpc>) m_s2aQueue
                        .clone();

                int length = cloneQ.size();
                List<Integer> list = new ArrayList<Integer>();

                for (int i = 0; i < length; i++) {
                    SiServiceIpc ipc = cloneQ.get(i);
                    if (ipc.getCmd().equalsIgnoreCase(IPC_SYSTEM_HIDE)) {
                        // Save the index and remove after the loop has
                        // completed.
                        list.add(i);
                    }
                }
                SiLog.w("length = " + length + " m_s2aQueue.size()="
                        + m_s2aQueue.size());

                if (length == m_s2aQueue.size()) {
                    // Removal runs from the highest index down so earlier removals do not shift
                    // later ones. For example, with HIDE at 1 and 3 in a queue of 5, index 3 goes
                    // first, then 1; going upward would remove 1 and then the entry that had moved
                    // from 4 to 3.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        SiLog.w("XXX REMOVE FROM QUEUEING MSG XXX --> SiService::SiServiceIpc: "
                                + String.valueOf(list.get(i)));
                        m_s2aQueue.remove(list.get(i).intValue());
                    }
                }

                SiLog.w("m_s2aQueue.size()=" + m_s2aQueue.size());

            }

            // Added even when delivered immediately below.
            m_s2aQueue.add(this);

            msg.setData(data);

            // SiActivity.m_handler != null means SiActivity has been created;
            // otherwise the message only stays in the queue
            if (SiActivity.m_handler != null) {
                SiLog.i("--> SiService::SiServiceIpc: " + cmd);
                // dispatchMessage calls the activity handler's code directly on this thread, often
                // the dispatcher thread, instead of posting to the activity's looper.
                SiActivity.m_handler.dispatchMessage(msg);
            } else {
                SiLog.w("XXX QUEUEING MSG XXX --> SiService::SiServiceIpc: "
                        + cmd);
                if (cmd.equalsIgnoreCase(IPC_SYSTEM_SHOW)) {
                    // Launches the activity with the current background flag when a SHOW arrives
                    // before the activity exists.
                    SiActivity.start(me, me.m_isBackground);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; clients reach the service through start intents and the static
        // handlers.
        return null;
    }

    /**
     * Runs on the dispatcher after any work already queued and sends IPC_GOOD_START if native init
     * succeeded, else IPC_BAD_START. It is called after startup and again when an activity message
     * sets ENABLE_REQUEST_FLAG once init has succeeded.
     */
    private void respondToSiActivityUIRequest() {
        SiLog.enter("respondToSiActivityUIRequest isBackground = "
                + m_isBackground);
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.enter("respondToSiActivityUIRequest:dispatch m_isNativeLibInit = "
                        + m_isNativeLibInit);
                if (m_isNativeLibInit == true) {
                    SiServiceIpc ipc = new SiServiceIpc(
                            SiServiceIpc.IPC_GOOD_START);
                    ipc.send();
                } else {
                    SiServiceIpc ipc = new SiServiceIpc(
                            SiServiceIpc.IPC_BAD_START);
                    ipc.send();
                }
                SiLog.exit("respondToSiActivityUIRequest:dispatch");
            }
        });
    }

    /*
     * Called when the service is launched, tickled or an alarm fires
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // Intents without an action are ignored. Alarms arriving before the dispatcher has built
        // m_dalTimer are dropped by the null check below.
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        SiLog.e("SIHome.onStart >>> action=" + action);

        if (action.equalsIgnoreCase(Intent.ACTION_MAIN)) {
            String componentName = intent.getStringExtra("ComponentName");
            boolean launchedFromHistory = intent.getBooleanExtra("LaunchedFromHistory", false);
            // start(context) sends a null component name, so that form only starts the service and
            // raises no tickler event.
            if (componentName != null)
                handleEventTickler(componentName, launchedFromHistory);
        } else if (action.equalsIgnoreCase(DalTimer.ACTION)) {
            // A missing extra reads as 0, which fails the positive-handle check, so no alarm is
            // triggered.
            int handle = intent.getIntExtra(DalTimer.ALARM_HANDLE_EXTRA, 0);
            if (handle > 0 && m_dalTimer != null)
                m_dalTimer.alarmTrigger(handle);
        }
    }

    /**
     * Queues CPPEventOnBlur so it runs on the dispatcher thread in order with the other native
     * calls.
     */
    public void handleEventOnBlur() {
        SiLog.enter("handleEventOnBlur");

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleEventOnBlur dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());
                CPPEventOnBlur();
                SiLog.i("handleEventOnBlur dispatcher:run - Exit");
            }
        });

        SiLog.exit("handleEventOnBlur");
    }

    /**
     * Queues CPPEventOnFocus on the dispatcher, keeping it ordered with the other native events.
     */
    public void handleEventOnFocus() {
        SiLog.enter("handleEventOnFocus");

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleEventOnFocus dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());
                CPPEventOnFocus();
                SiLog.i("handleEventOnFocus dispatcher:run - Exit");
            }
        });

        SiLog.exit("handleEventOnFocus");
    }

    /**
     * Queues the key event on the dispatcher; repeats goes into the native unicode parameter.
     */
    public void handleEventOnKey(final int direction, final int keyCode,
            final int repeats, final int scancode) {
        SiLog.enter("handleEventOnKey direction=" + direction + " keyCode="
                + keyCode + " repeats=" + repeats + " scancode=" + scancode);

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleEventOnKey dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());
                CPPEventOnKey(direction, keyCode, repeats, scancode);
                SiLog.i("handleEventOnKey dispatcher:run - Exit");
            }
        });

        SiLog.exit("handleEventOnKey");
    }

    /**
     * Queues the menu selection id on the dispatcher for CPPEventOnMenu.
     */
    private void handleEventOnMenu(final int id) {
        SiLog.enter("handleEventOnMenu id=" + id);

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleEventOnMenu dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());
                CPPEventOnMenu(id);
                SiLog.i("handleEventOnMenu dispatcher:run - Exit");
            }
        });

        SiLog.exit("handleEventOnMenu");
    }

    /**
     * Reads tickler.properties from the given folder when it exists. If the file is missing or
     * fails to load, props stays empty and getProp returns null for every key.
     */
    class EntryPointTicklerSelector {
        Properties props = new Properties();

        boolean present;

        public EntryPointTicklerSelector(String path) {

            File f = new File(path, "tickler.properties");
            SiLog.d("Checking for tickler.properties in "
                    + f.getAbsolutePath());
            present = f.exists();
            if (present) {
                SiLog.d("Found tickler.properties");
                try {
                    try (FileInputStream in = new FileInputStream(f)) {
                        props.load(in);
                    }
                } catch (IOException ex) {
                    SiLog.e("Error loading tickler.properties: "
                            + ex.toString());
                }
            }
        }

        /**
         * Returns null for a null key or a key not in the file; props is set at declaration, so
         * the first branch does not trigger from this code.
         */
        public String getProp(String prop) {
            String s = null;
            if (props == null) {
                SiLog.w("EntryPointTicklerSelector: props object null");
            } else if (prop == null) {
                SiLog.w("EntryPointTicklerSelector: prop object null");
            } else {
                SiLog.i("getProp = " + prop + " value = "
                        + props.getProperty(prop));
                s = props.getProperty(prop);
            }
            return s;
        }
    }

    /**
     * Runs on the dispatcher and reloads the properties file on each call, so edits take effect
     * without a restart. Component names with no entry are ignored. For a history launch with
     * RECENT_TASK_WINDOW_STRING defined, that value is appended to the id; for example, id "X" and
     * suffix "_r" send "X_r".
     */
    private void handleEventTickler(final String componentName, final boolean launchedFromHistory) {
        SiLog.enter("handleEventTickler " + "componentName=" + componentName);

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleEventTickler dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());

                String path = getAbsolutePath(me);

                EntryPointTicklerSelector entryPoint = new EntryPointTicklerSelector(
                        path);

                String id = entryPoint.getProp(componentName);
                String recentTaskWindowString = entryPoint.getProp("RECENT_TASK_WINDOW_STRING");

                if (id != null) {

                     if ((true == launchedFromHistory) &&
                         (null != recentTaskWindowString)) {
                         
                     	CPPEventTickler((id + recentTaskWindowString));
                     	
                     } else {
           
                     	 CPPEventTickler(id);
                     }
                }

                SiLog.i("handleEventTickler dispatcher:run - Exit " + "id=" + id +  " launchedFromHistory=" + launchedFromHistory + " recentTaskWindowString=" + recentTaskWindowString);
            }
        });

        SiLog.exit("handleEventTickler");
    }

    /**
     * Queues the new size on the dispatcher; the looper handler only calls this when not in
     * background mode.
     */
    private void handleScreenChanged(final int width, final int height) {
        SiLog.enter("handleScreenChanged width=" + width + " height=" + height);

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleScreenChanged dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());
                CPPScreenChanged(width, height);
                SiLog.i("handleScreenChanged dispatcher:run - Exit");
            }
        });

        SiLog.exit("handleScreenChanged");
    }

    /**
     * Queues the scroll on the dispatcher; position is passed as the native oldx argument.
     */
    private void handleOnScroll(final int position, final long observer) {
        SiLog.enter("handleOnScroll");

        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                SiLog.i("handleOnScroll dispatcher:run - Enter ID: "
                        + Thread.currentThread().getId());

                CPPOnScroll(position, observer);

                SiLog.i("handleOnScroll dispatcher:run - Exit");
            }
        });

        SiLog.exit("handleOnScroll");
    }

    /**
     * Prepares a looper, creates the static m_handler bound to it, releases the semaphore that
     * onCreate's task waits on, then loops until onDestroy quits the looper.
     */
    class SiLooperThread extends Thread {
        @Override
        public void run() {
            SiLog.trace("SiLooperThread:run - Enter ID: "
                    + Thread.currentThread().getId());
            Looper.prepare();
            // Handles the messages sent to the service by SiActivity

            m_handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    SiLog.i("<-- Looper handleMessage " + msg.toString());

                    if (msg == null) {
                        SiLog.e("SiLooperThread: msg is null");
                        return;
                    }

                    Bundle data = msg.getData();

                    if (data == null) {
                        SiLog.e("SiLooperThread: data is null");
                        return;
                    }

                    String nmcCmd = data.getString("NMC_CMD");

                    SiLog.d("NMC_CMD: " + nmcCmd);

                    // Each branch calls a handle* method that queues work on the dispatcher, so
                    // native calls run on the dispatcher thread, not on this looper thread.
                    if (nmcCmd.equalsIgnoreCase(SiActivityToServiceIpc.IPC_EVENT_ON_KEY)) {
                        int direction = data.getInt("direction");
                        int keyCode = data.getInt("keyCode");
                        int repeats = data.getInt("repeats");
                        int scancode = data.getInt("scancode");
                        handleEventOnKey(direction, keyCode, repeats, scancode);
                    } else if (nmcCmd.equalsIgnoreCase(SiActivityToServiceIpc.IPC_ON_EVENT_MENU)) {
                        int id = data.getInt("id");
                        handleEventOnMenu(id);
                    } else if (nmcCmd.equalsIgnoreCase(SiActivityToServiceIpc.IPC_ON_SCROLL)) {
                        int position = data.getInt("x");

                        long observer = data.getLong("observer");
                        handleOnScroll(position, observer);
                    } else if (nmcCmd.equalsIgnoreCase(SiActivityToServiceIpc.IPC_SCREEN_CHANGE)) {
                        int width = data.getInt("width");
                        int height = data.getInt("height");
                        // Screen changes are ignored while in background mode
                        if (!m_isBackground) {
                            handleScreenChanged(width, height);
                        }
                    } else if (nmcCmd.equalsIgnoreCase(SiActivityToServiceIpc.IPC_EVENT_ON_BLUR)) {
                        handleEventOnBlur();
                    } else if (nmcCmd.equalsIgnoreCase(SiActivityToServiceIpc.IPC_EVENT_ON_FOCUS)) {
                        handleEventOnFocus();
                    } else {
                        // Unknown commands return here, so their dpi values and
                        // ENABLE_REQUEST_FLAG are not processed.
                        SiLog.e("Unsupported message");
                        return;
                    }

            		// Messages from SiActivity may carry the screen dpi
            		String nmcSender = data.getString("NMC_SENDER");
            		
            		if ((null != nmcSender) &&
            			nmcSender.equalsIgnoreCase("SIACTIVITY")) {

						// getFloat returns 0 for a missing key, so an absent value leaves the
						// previous dpi unchanged.
						if(data.getFloat("xdpi") > 0) {
							xdpi = data.getFloat("xdpi");
						}
				
						if(data.getFloat("ydpi") > 0) {
							ydpi = data.getFloat("ydpi");
						}			
            		}

                        // The start status is re-sent only after successful native init; before
                        // that, the request is ignored here.
                        if (m_isNativeLibInit
                                && data.getBoolean("ENABLE_REQUEST_FLAG")) {
                            respondToSiActivityUIRequest();
                        }
                    }
            };

            // Released only after m_handler is assigned, so the waiting dispatcher task can
            // proceed.
            SynchronizationMutex.release();

            m_Looper = Looper.myLooper();
            // Blocks this thread until onDestroy calls quit on the looper.
            Looper.loop();

            SiLog.trace("SiLooperThread:run - Exit");
        }
    }

    /**
     * Starts the service without a component name, so onStart raises no tickler event.
     */
    static void start(Context context) {
        start(context, null, false);
    }

    static void start(Context context, String componentName, boolean launchedFromHistory) {

        // Explicit intent to this service; the action and the two extras are what onStart reads to
        // choose the tickler path.
        Intent intent = new Intent(context, SIHome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("ComponentName", componentName);
        intent.putExtra("LaunchedFromHistory", launchedFromHistory);
        ComponentName cn = context.startService(intent);

        SiLog.e("SIHome::start >>>" + cn.toString());
    }
}
