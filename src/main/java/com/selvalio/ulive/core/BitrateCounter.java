/*
 * Measures throughput over a sliding time window. addSample records a timestamped byte count, and
 * getBitrate drops samples older than windowMs and scales the remaining bytes to a per-second
 * rate. Both take the same lock, so samples can be added and read from different threads.
 */
package com.selvalio.ulive.core;

import java.util.LinkedList;

public final class BitrateCounter
{
    private final class Entry
    {
        long timestamp;
        long bytes;

        public Entry(final long timestamp, final long bytes) {
            this.timestamp = timestamp;
            this.bytes = bytes;
        }
    }

    private final Object lock = new Object();
    private int windowMs;

    private LinkedList<Entry> entries = new LinkedList<Entry>();

    public BitrateCounter(final int windowMs) {
        this.windowMs = windowMs;
    }

    public final int getBitrate() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            long bytes = 0L;
            evictExpired(now);
            for (Entry e : entries) {
                bytes += e.bytes;
            }

            // The result is bytes per second: 50000 bytes inside a 2000 ms window gives 50000 *
            // 1000 / 2000 = 25000. windowMs must be nonzero.
            return (int) (bytes * 1000 / windowMs);
        }
    }

    public final void addSample(final int bytes) {
        synchronized (lock) {
            final long now = System.currentTimeMillis();
            entries.addLast(new Entry(now, bytes));
            evictExpired(now);
        }
    }

    private void evictExpired(long now) {
        while (!entries.isEmpty() && now - entries.getFirst().timestamp > windowMs) {
            entries.removeFirst();   //过期数据全部移除
        }
    }


}
