/*
 * Computes a rate over a sliding time window. addSample stores a value with the current wall-clock
 * time; computeFps sums the values still inside windowMs and divides by the span between the
 * oldest and newest sample. Both methods lock one private object and drop expired samples first,
 * so the list stays time-ordered and bounded by the window.
 */
package com.selvalio.ulive.internal.utils.camera;

import java.util.LinkedList;

public final class FpsCounter {
    private final Object lock;
    /**
     * The 3000 default is always replaced by the constructor argument.
     */
    private int windowMs = 3000;
    private LinkedList<Sample> samples;

    public FpsCounter(int windowMs) {
        this.lock = new Object();
        this.windowMs = windowMs;
        this.samples = new LinkedList<>();
    }

    public final int computeFps() {
        synchronized (this.lock) {
            this.removeExpired(System.currentTimeMillis());
            int size = this.samples.size();
            long value = 0L;
            long timestamp = 0L;
            long lastTime = 0L;
            for (int i = 0; i < size; i++) {
                value += this.samples.get(i).value;
                if (i == 0) {
                    timestamp = this.samples.get(i).timestamp;
                }
                if (i == size - 1) {
                    lastTime = this.samples.get(i).timestamp;
                }
            }
            // Example: value 1 added every 100 ms from 0 to 1000 ms sums to 11 over 1000 ms,
            // giving 11. A single sample or equal timestamps give 0 instead of dividing by zero.
            return lastTime - timestamp <= 0 ? 0 : (int) (value * 1000 / (lastTime - timestamp));
        }
    }

    public final void addSample(int value) {
        synchronized (this.lock) {
            long now = System.currentTimeMillis();
            this.samples.addLast(new Sample(now, value));
            this.removeExpired(now);
        }
    }

    private void removeExpired(long now) {
        while (!this.samples.isEmpty()) {
            // Samples are kept in time order, so dropping from the head stops at the first sample
            // no older than windowMs.
            if (now - this.samples.getFirst().timestamp > this.windowMs) {
                this.samples.removeFirst();
            } else break;
        }
    }

    private final class Sample {
        private long timestamp;
        private long value;

        private Sample(long timestamp, long value) {
            this.timestamp = timestamp;
            this.value = value;
        }
    }
}
