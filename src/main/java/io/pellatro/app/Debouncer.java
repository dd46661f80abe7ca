/*
 * Runs only the most recently posted task, delayMillis after the last post; earlier pending tasks
 * are dropped.
 */
package io.pellatro.app;

import android.os.Handler;

public class Debouncer {


    private Handler handler;
    private long delayMillis;

    public Debouncer(long delayMillis) {
        // The no-argument Handler binds to the constructing thread's Looper, so tasks run on that
        // thread.
        handler = new Handler();
        this.delayMillis = delayMillis;
    }

    public void post(Runnable runnable) {
        // A null token removes every pending callback and message of this handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, delayMillis);
    }
}
