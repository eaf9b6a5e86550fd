/*
 * Keeps a queue of audio frames with their format, frame size and capacity; clearFrames clears and
 * drops each frame's buffer before emptying the queue, and does nothing when the queue is null or
 * empty.
 */
package com.selvalio.ulive.internal.audio;

import com.selvalio.ulive.framework.AudioBufferFormat;
import com.selvalio.ulive.framework.AudioBufferFrame;

import java.util.Queue;

public final class AudioBufferQueue {
    public int frameSize;
    public Queue<AudioBufferFrame> frames;
    public AudioBufferFormat format;
    public int capacity;

    public final void clearFrames() {
        if (frames != null && frames.size() > 0) {
            for (AudioBufferFrame f : frames) {
                if (f.buffer != null) {
                    f.buffer.clear();
                    f.buffer = null;
                }
            }
            frames.clear();
        }
    }
}
