package com.mitedor.abksani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the platform's part for the app under Robolectric, which only records started and bound
 * services: one instance per service class, started intents handed to it, IntentService workers
 * run, bindings connected, the main looper idled. It also sets the device's stand-ins: a mounted
 * external storage and a media player that knows each track's duration.
 */
final class AppHost {
    /**
     * The duration that every track reports.
     */
    static final int TRACK_DURATION_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Linked, so settle visits the services in the order they were created.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** Robolectric records a bind among the started services; these are the binds, not starts. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Rises by 1 with each delivered start.
     */
    private int startId;

    AppHost() {
        // A new process: no cache held in memory from an earlier run.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Cleared for the same reason as the cache registry: static state outlives a test in the
        // same JVM.
        Audio439389_PlaylistManager.setCurrentPlaylist(null);
        // Mounted, so code that checks the storage state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Second argument 0: preparing takes no delay.
                return new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0);
            }
        });
        // The two bound services exist before anything binds them, so a bind connects at once:
        // the screen binds the player with its START intent and the cache with a plain one.
        bindable(new Intent("com.mitedor.abksani.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        // The player is also bound by component name alone, so a bind with any other player intent
        // connects to the same instance.
        AudioService player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
    }

    private void bindable(Intent intent) {
        ComponentName name = intent.getComponent();
        Service service;
        try {
            // The same instance that starts are handed to, as on a device.
            service = service(Class.forName(name.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Each bind gets the binder that onBind returned for that exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        // Recorded so that deliverStartedServices skips these.
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later calls reuse the instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    ActivityController<Audio439389> launch(Intent intent) {
        ActivityController<Audio439389> controller = Robolectric.buildActivity(Audio439389.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs everything the app started until nothing is left to do. */
    void settle() {
        // Capped at 200 rounds, so an app that keeps starting work fails the test instead of
        // hanging it.
        for (int round = 0; round < 200; round++) {
            boolean busy = deliverStartedServices();
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Its worker handles every intent, then the platform destroys it.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    service.onDestroy();
                    // Dropped, so the next start makes a new instance, as the platform re-creates
                    // a destroyed service.
                    services.remove(service.getClass());
                }
            }
            // Waiting first puts the tasks' results on the main looper; waiting again catches
            // tasks that the main looper's callbacks started.
            busy |= waitForAsyncTasks();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= waitForAsyncTasks();
            // Settled only when no task ran, no start is pending and the main looper has nothing
            // left.
            if (!busy && shadowOf(app).peekNextStartedService() == null
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A bind must never reach onStartCommand.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    private static boolean waitForAsyncTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean waited = false;
        // At most 2000 waits of 5 ms, about 10 s.
        for (int i = 0; i < 2000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskActive()); i++) {
            waited = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return waited;
    }

    /**
     * A task that execute() hands to the pool is the serial executor's active one until it has run
     * and posted its result; a new pool thread shows neither as active nor as queued before it starts.
     */
    private static boolean serialTaskActive() {
        // Locked like the executor's own methods that change mActive.
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
        }
    }
}
