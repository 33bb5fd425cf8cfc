/*
 * Stand-in for the parts of Android that host the app under Robolectric: the launcher that starts
 * SiEntryPoint, the system that creates and starts the SIHome service and SiActivity for the
 * intents the app sends, the telephony provider (TelephonyProvider), a device's default settings and
 * status bar, and the engine log that the libnmc stand-in (stubs/nmc) writes.
 */
package com.ixnotec.nmc.sihome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<SIHome> service;
    public ActivityController<SiActivity> activity;
    /** Activities of other apps that the app started. */
    public final List<Intent> otherActivities = new ArrayList<Intent>();

    public AndroidHost() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        // a device's default: flight mode off
        Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, "0");
    }


    /** Launches the app as the launcher does, and waits for the service to be up. */
    public AndroidHost launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SiEntryPoint.class.getName());
        Robolectric.buildActivity(SiEntryPoint.class, intent).setup();
        return this;
    }

    /** Hands the started services and activities on, and runs the main looper. */
    public void pump() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!SIHome.class.getName().equals(i.getComponent().getClassName()))
                continue;
            if (service == null)
                service = Robolectric.buildService(SIHome.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && SiActivity.class.getName().equals(i.getComponent().getClassName())) {
                if (activity == null) {
                    activity = Robolectric.buildActivity(SiActivity.class, i).create();
                    // a 24-pixel status bar takes the top of the window, so the content is shorter than the display
                    activity.get().findViewById(android.R.id.content).setPadding(0, 24, 0, 0);
                    activity.start().postCreate(null).resume().visible();
                } else
                    activity.newIntent(i);
            } else {
                otherActivities.add(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (SiActivityException | NullPointerException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok))
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Runs the job on the dispatcher, where the engine calls Java, and waits for it. */
    public void onDispatcher(final Runnable job) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        SIHome.dispatcher.execute(new Runnable() {
            public void run() {
                job.run();
                done.set(true);
            }
        });
        await("dispatcher job", done::get);
    }

    /** All the engine stand-in has logged so far. */
    public static String engineLog() throws Exception {
        StringBuilder all = new StringBuilder();
        File[] files = new File(SiLog.getLogPath()).listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().startsWith("debug_nmc_c"))
                    all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return all.toString();
    }

    /** Waits until the engine log holds the line part. */
    public void awaitEngine(final String part) throws Exception {
        await("engine: " + part, () -> engineLog().contains(part));
    }

    /** Launches and waits for SiActivity with its view. */
    public AndroidHost start() throws Exception {
        launch();
        await("SiActivity shown", () -> activity != null && SiActivity.getView() != null);
        return this;
    }
}
