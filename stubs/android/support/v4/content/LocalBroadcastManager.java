// A small stand-in for the Android support library class of this name, written for this project:
// an in-process broadcaster that delivers matching intents on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocalBroadcastManager {

    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final ArrayList<Registration> registrations = new ArrayList<Registration>();

    // One receiver with the filter it was registered with; removed marks it unregistered.
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // One instance per application; a new application (context) gets a new instance.
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            Context appContext = context.getApplicationContext();
            // The library keeps its first instance for good; this stub replaces it when the
            // application context differs.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    // Removes every registration of the receiver; deliveries already posted to it are dropped.
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    // Posts onReceive to the main thread for each receiver whose filter matches; returns whether any did.
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        boolean matched = false;
        synchronized (registrations) {
            for (final Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matched = true;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            boolean removed;
                            synchronized (registrations) {
                                removed = registration.removed;
                            }
                            if (!removed) {
                                registration.receiver.onReceive(appContext, intent);
                            }
                        }
                    });
                }
            }
        }
        return matched;
    }
}
