/*
 * Encodes PCM audio frames with a MediaCodec encoder. Callers copy each incoming frame into a
 * pooled AudioBufferFrame and post it to a handler thread. That thread stamps the frame with an
 * uptime-based timestamp and lets an optional CPU filter process it under filterLock. It then
 * copies the frame into a codec input buffer and returns it to the pool. An AudioSenderThread is
 * built around the codec and the RtmpPacket passed to start. prepareCodec must run before start,
 * because start configures the codec from the format that prepareCodec fills.
 */
package com.selvalio.ulive.internal.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.framework.AudioBufferFormat;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.internal.audio.AudioBufferQueue;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;
import com.selvalio.ulive.internal.audio.AudioSenderThread;
import com.selvalio.ulive.internal.utils.b.MediaCodecHelper;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AudioEncoder {
    public static String TAG;
    /**
     * Serializes prepareCodec, start and stop, which create, replace and release codec,
     * handlerThread and senderThread.
     */
    public final Object lock = new Object();
    public AudioSenderThread senderThread;
    public MediaCodec codec;
    public UAudioCPUFilter cpuFilter;
    public AudioStreamConfig source;
    public AudioHandler handler;
    public HandlerThread handlerThread;
    /**
     * Guards cpuFilter. acquireFilter takes this lock and returns with it held. The handler thread
     * tries it for at most 3 ms per frame and sends the frame on unfiltered when it cannot get it.
     */
    public Lock filterLock = null;

    public AudioBufferQueue bufferQueue;
    private AudioBufferFormat bufferFormat;
    /**
     * Counts frames that passed the null checks in queueAudio; it is used only to log every
     * hundredth frame.
     */
    long frameCount = 0;
    private MediaFormat format;

    public AudioEncoder(AudioStreamConfig source) {
        this.source = source;
        TAG = "UEasyStreaming";
        this.filterLock = new ReentrantLock(false);

        if (bufferQueue != null) {
            bufferQueue.clearFrames();
        }
        bufferFormat = new AudioBufferFormat(source.format.audioFormat,
                source.format.sampleRate,
                source.format.channelConfig);
        if (bufferQueue == null) {
            bufferQueue = new AudioBufferQueue();
        }
        // Pooled frames are allocated at frameSize bytes. The handler returns a frame to the pool
        // only when its data length equals frameSize.
        int frameSize = source.computeBufferSize();
        // capacity caps how many free frames the pool keeps; it does not limit how many frames are
        // in flight.
        bufferQueue.capacity = source.bufferQueueNum;
        bufferQueue.format = bufferFormat;
        if (bufferQueue.frames == null) {
            bufferQueue.frames = new LinkedBlockingQueue<>();
        } else {
            bufferQueue.clearFrames();
        }
        bufferQueue.frameSize = frameSize;
    }

    public void queueAudio(AudioBufferFrame buffer, int index) {
        // Until start creates the handler, frames are dropped here.
        if (buffer == null || buffer.buffer == null || handler == null) {
            return;
        }
        frameCount += 1;

        // reuse a pooled frame, or allocate one while the pool is below capacity
        AudioBufferFrame newBuffer;
        if (bufferQueue.frames != null && bufferQueue.frames.size() > 0) {
            newBuffer = bufferQueue.frames.poll();
        } else if (bufferQueue.frames.size() < bufferQueue.capacity) {
            newBuffer = new AudioBufferFrame(bufferQueue.format, bufferQueue.frameSize);
        } else {
            newBuffer = null;
        }
        if (frameCount % 100 == 0) {
            L.d(TAG, "mixer->queueAudio size = " + (bufferQueue.frames != null ? bufferQueue.frames.size() : 0) + ", type = " + index);
        }

        if (newBuffer == null) {
            L.d(TAG, "mix->queueAudio abandon!");
            return;
        }

        // Copies the source from position 0 up to its limit, then flip sets the pooled frame's
        // limit to the bytes copied. For example, a 2048-byte source in a 4096-byte frame leaves
        // limit 2048. A source longer than the frame makes put throw BufferOverflowException.
        newBuffer.buffer.position(0);
        buffer.buffer.position(0);
        newBuffer.buffer.put(buffer.buffer);
        newBuffer.buffer.flip();

        // The frame now belongs to the handler thread, which processes messages one at a time in
        // posting order.
        Message msg = handler.obtainMessage(AudioHandler.MSG_AUDIO);
        msg.obj = newBuffer;

        handler.sendMessage(msg);
    }


    /**
     * Ends what start began: the filter thread, then the sender thread, which dequeues from the codec,
     * then the codec. A later start builds the codec again from the format.
     */
    public void stop() {
        AudioEncoder encoder = this;
        synchronized (encoder.lock) {
            if (encoder.handler != null) {
                // Drops pending MSG_AUDIO messages so that no queued frame reaches a codec that is
                // about to be released.
                encoder.handler.removeCallbacksAndMessages(null);
            }
            try {
                if (encoder.handlerThread != null) {
                    // join waits for a handleMessage call already running, which may be blocked in
                    // dequeueInputBuffer, so the codec is not released under it.
                    encoder.handlerThread.quit();
                    encoder.handlerThread.join();
                }
                if (encoder.senderThread != null) {
                    AudioSenderThread senderThread = encoder.senderThread;
                    // Sets the sender's stopped flag and interrupts it, then join waits for it to
                    // exit before the codec below is stopped.
                    senderThread.stopped = true;
                    senderThread.sentCount = 0L;
                    senderThread.interrupt();
                    encoder.senderThread.join();
                }
            } catch (InterruptedException e) {
                // An interrupt during either join skips the rest of the try, but the codec is
                // still stopped and released below.
                L.w(AudioEncoder.TAG, "AudioCore handle thread ->", new Object[]{e});
            }
            if (encoder.codec != null) {
                encoder.codec.stop();
                encoder.codec.release();
                // With codec null, the next start creates a fresh encoder from the MIME type kept
                // in format.
                encoder.codec = null;
            }
        }
    }

    /**
     * Queues one buffer of PCM, for a capture that has no AudioBufferFrame of its own.
     */
    public void queueAudio(byte[] pcm) {
        // The two-argument overload rewinds this frame itself, so the position that put leaves
        // here does not matter. The bytes are copied again into a pooled frame of frameSize bytes,
        // so pcm.length must not exceed frameSize.
        AudioBufferFrame frame = new AudioBufferFrame(bufferQueue.format, pcm.length);
        frame.buffer.put(pcm);
        queueAudio(frame, 0);
    }

    public boolean prepareCodec() {
        synchronized (lock) {
            // The helper fills format, and format is kept. start reads its MIME type and
            // configures the codec with it, so prepareCodec must run first.
            format = new MediaFormat();
            codec = MediaCodecHelper.createAudioEncoder(source, format);
            if (codec == null) {
                L.e(TAG, "Audio MediaCodec create failed.");
                return false;
            }
        }
        return true;
    }

    public boolean start(RtmpPacket boot) {
        synchronized (lock) {
            try {
                if (codec == null) {
                    codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                }
                try {
                    // A configure failure is only logged. codec.start() below then decides whether
                    // start fails, through the outer catch.
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception e) {
                    L.d(TAG, "Audio mediacodec configuare failed -> " + e.toString());
                }
                codec.start();

                handlerThread = new HandlerThread("AudioFilterHandlerThread");
                senderThread = new AudioSenderThread("AudioSenderThread", codec, boot);

                // Both threads start before handler is assigned. getLooper blocks until the
                // handler thread's looper exists.
                handlerThread.start();
                senderThread.start();

                // Assigning handler last is what opens queueAudio; frames that arrive earlier are
                // dropped.
                handler = new AudioHandler(handlerThread.getLooper());
            } catch (Exception e) {
                L.d(TAG, "Audio start failed -> " + e.toString());
                return false;
            }
        }

        return true;
    }


    /**
     * Returns with filterLock held and never releases it. While it is held, the handler thread
     * cannot run the filter and encodes frames unfiltered. If locking throws, the failure is
     * logged and cpuFilter is returned anyway.
     */
    public UAudioCPUFilter acquireFilter() {
        try {
            if (this.filterLock != null) {
                this.filterLock.lock();
            }
        } catch (Exception e) {
            L.w(TAG, "acquireAudioFilter faield -> " + e.toString());
        }

        return cpuFilter;
    }


    public final class AudioHandler extends Handler {

        static final int MSG_AUDIO = 0x1;

        AudioHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO: {
                    if (msg.obj == null) {
                        break;
                    }
                    AudioBufferFrame buffer = (AudioBufferFrame) msg.obj;
                    if (buffer.buffer == null) {
                        break;
                    }

                    // The timestamp comes from uptimeMillis when the frame is processed, not when
                    // it was queued. For example, 12345 ms becomes 12345000 µs at
                    // queueInputBuffer.
                    long pts = SystemClock.uptimeMillis();
                    buffer.pts = pts;
                    // lockFilter returns true only while holding filterLock with cpuFilter set, so
                    // the unlock below pairs with it.
                    boolean locked = this.lockFilter();
                    if (locked) {
                        cpuFilter.onFrame(buffer);
                        filterLock.unlock();
                    }

                    // A -1 timeout blocks until the codec frees an input buffer, which holds up
                    // every frame behind this one.
                    int index = codec.dequeueInputBuffer(-1);
                    if (index >= 0) {
                        ByteBuffer[] inputs = codec.getInputBuffers();
                        ByteBuffer buffer2 = inputs[index];
                        buffer2.position(0);
                        buffer.buffer.position(0);
                        // len is the frame's limit as left after onFrame, which is normally the
                        // byte count that flip set in queueAudio.
                        int len = buffer.buffer.limit();

                        buffer2.put(buffer.buffer);
                        codec.queueInputBuffer(index, 0, len, pts * 1000, 0);

                        // hand the frame back to the pool, or drop its buffer when it cannot be reused
                        if (bufferQueue != null) {
                            // A frame is reused only when its data is exactly frameSize bytes.
                            // With frameSize 2048, a 1024-byte frame loses its buffer, and a frame
                            // arriving at a full pool loses it too.
                            if (bufferQueue.frames != null && bufferQueue.frames.size() < bufferQueue.capacity
                                    && buffer.buffer.limit() == bufferQueue.frameSize) {
                                // clear resets position to 0 and limit to capacity, ready for the
                                // next copy.
                                buffer.buffer.clear();
                                bufferQueue.frames.offer(buffer);
                            } else {
                                buffer.buffer = null;
                            }
                        }
                    } else {
                        // On this path the frame is neither encoded nor returned to the pool.
                        L.e(TAG, "Audio Encoder dequeueInputBuffer(-1) < 0");
                    }

                    break;
                }
            }
        }

        private boolean lockFilter() {
            try {
                // Waits at most 3 ms, so a filter held through acquireFilter delays audio only
                // briefly. With cpuFilter null the lock is released and false is returned. An
                // interrupt also returns false without holding the lock.
                boolean locked = filterLock.tryLock(3, TimeUnit.MILLISECONDS);
                if (!locked) {
                    return false;
                }

                if (cpuFilter != null) {
                    return true;
                }

                filterLock.unlock();
            } catch (InterruptedException e) {
                L.e(TAG, "lockAudioFilter failed -> " + e.toString());
            }
            return false;
        }
    }
}
