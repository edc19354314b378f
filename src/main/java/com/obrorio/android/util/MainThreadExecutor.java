package com.obrorio.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the library's tasks on the main looper.
 */
public final class MainThreadExecutor {
    private static MainThreadExecutor instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;
    }

    public final void assertOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("not on the main thread");
        }
    }

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public final void execute(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    public final void post(Runnable task) {
        handler.post(task);
    }

    public final void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Removes every pending run of the task.
     */
    public final void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
