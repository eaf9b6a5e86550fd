/*
 * Holds a listener, an error and an extra value, fixed at construction, so that a later run()
 * hands the same pair to onStreamError on the executing thread.
 */
package com.selvalio.ulive.internal.utils.a;

import com.selvalio.ulive.UStreamStateListener;

/**
 * Delivers one stream error to a listener, on whatever thread runs it.
 */
public final class StreamErrorEvent implements Runnable {
    private final UStreamStateListener listener;
    private final UStreamStateListener.Error error;
    private final Object extra;

    public StreamErrorEvent(UStreamStateListener listener, UStreamStateListener.Error error, Object extra) {
        this.listener = listener;
        this.error = error;
        this.extra = extra;
    }

    @Override
    public void run() {
        // With a null listener run() does nothing, so the error is silently discarded.
        if (listener != null) {
            listener.onStreamError(error, extra);
        }
    }
}
