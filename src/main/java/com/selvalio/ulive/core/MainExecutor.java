/*
 * Process-wide singleton that runs posted Runnables on the main thread. post hands them to an
 * Executor whose execute forwards to a Handler bound to the main looper, so they run in posting
 * order.
 */
package com.selvalio.ulive.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainExecutor {

    private static MainExecutor instance;

    public static MainExecutor getInstance() {
        if (instance == null) {
            instance = new MainExecutor();
        }
        return instance;
    }

    private final class WorkExecutor
            implements Executor {

        @Override
        public final void execute(final Runnable command) {
            MainExecutor.this.handler.post(command);
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper());

    private final Executor executor;

    private MainExecutor() {
        this.executor = new WorkExecutor();
    }

    public final void post(final Runnable runnable) {
        this.executor.execute(runnable);
    }
}
