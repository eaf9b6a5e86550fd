/*
 * Holds a listener, a state and an extra value, fixed at construction, so that a later run() hands
 * the same pair to onStateChanged on the executing thread.
 */
package com.selvalio.ulive.internal.utils.a;

import com.selvalio.ulive.UStreamStateListener;

/**
 * Delivers one state change to a listener, on whatever thread runs it.
 */
public final class StreamStateEvent implements Runnable {
    private final UStreamStateListener listener;
    private final UStreamStateListener.State state;
    private final Object extra;

    public StreamStateEvent(UStreamStateListener listener, UStreamStateListener.State state, Object extra) {
        this.listener = listener;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public void run() {
        // With a null listener run() does nothing, so the state change is silently discarded.
        if (listener != null) {
            listener.onStateChanged(state, extra);
        }
    }
}
