/*
 * Singleton that hands each posted Runnable to a Handler bound to the main Looper, so the command
 * runs later on the main thread in the order it was queued.
 */
package com.selvalio.ulive.internal.utils.a;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor {

    private static MainThreadExecutor instance;
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };
    /**
     * The anonymous executor above reads this field only when execute runs, which is after
     * construction has assigned it, so the declaration order of the two fields is harmless.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
            return instance;
        }

        return instance;
    }

    private MainThreadExecutor() {
    }

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
