/*
 * Pairs a PCM ByteBuffer with its format and presentation time; the buffer is allocated with the
 * given capacity, and pts is 0 when omitted.
 */
package com.selvalio.ulive.framework;

import java.nio.ByteBuffer;

/**
 * One frame of PCM audio with its presentation time.
 */
public class AudioBufferFrame {

    public final AudioBufferFormat format;
    public ByteBuffer buffer;
    public long pts;

    public AudioBufferFrame(AudioBufferFormat format, int size) {
        this(format, size, 0L);
    }

    public AudioBufferFrame(AudioBufferFormat format, int size, long pts) {
        this.format = format;
        this.buffer = ByteBuffer.allocate(size);
        this.pts = pts;
    }
}
