package com.mitedor.abksani;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every interval while running is set. The owner starts it by
 * posting task and setting running, and stops it by removing task and clearing running.
 */
final class BlinkController {

    /**
     * Every run and repost goes through the main looper, so running and interval need no locking
     * when they are set on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    // Half a blink cycle, in ms.
    int interval = 500;

    boolean running;

    final Runnable task;

    BlinkController(final Runnable runnable) {
        task = new Runnable() {

            @Override
            public void run() {
                runnable.run();
                // The flag is checked after the run, so a runnable that clears running gets no
                // further repost.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }

        };
    }
}
