/*
 * Publishes FLV tag bodies over RTMP through LibrtmpClient on one HandlerThread, so opening,
 * writing and closing run there in message order. Message 1 opens a connection and writes the
 * stream metadata, 2 carries one frame and 3 closes. enqueue counts queued frames under queueLock
 * against a capacity and drops frames when the queue is full. Under backlog the handler skips
 * video P frames until a key frame arrives with the queue below two thirds of capacity. Listener
 * callbacks are posted to the main thread. setup must run before the other calls; until then they
 * do nothing and the getters return null or 0.
 */
package com.selvalio.ulive.packets.rtmp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.utils.camera.FpsCounter;
import com.selvalio.ulive.core.FrameRateCounter;
import com.selvalio.ulive.internal.utils.a.MainThreadExecutor;

public final class RtmpPublisher {
    private static boolean debugLogging = true;
    /**
     * Guards workHandler and workThread across the public methods; connect and stop take queueLock
     * while holding it.
     */
    public final Object lock = new Object();
    public WorkHandler workHandler;
    public HandlerThread workThread;

    /**
     * Set by a successful open and cleared by close; null before setup.
     */
    public final String getIpAddress() {
        synchronized (lock) {
            return workHandler == null ? null : workHandler.ipAddress;
        }
    }

    /**
     * Rate of video frames written successfully, reset on each connect attempt.
     */
    public final float getFrameRate() {
        synchronized (lock) {
            return workHandler == null ? 0 : (workHandler.frameStats.getFps());
        }
    }

    /**
     * Example: capacity 30 with 12 queued gives 0.6. enqueue accepts up to capacity + 1 frames, so
     * the result is floored at 0.
     */
    public final float getQueueFreeRatio() {
        synchronized (lock) {
            return workHandler == null ? 0 : workHandler.getQueueFreeRatio();
        }
    }

    public final void connect(final String url, final String transaction) {
        synchronized (lock) {
            if (workHandler != null) {
                // This connect replaces any connect not yet handled.
                workHandler.removeMessages(1);

                // Queued frames are discarded and the count is zeroed under queueLock, so an
                // enqueue on another thread cannot post between the two steps and leave the count
                // off.
                synchronized (workHandler.queueLock) {
                    workHandler.removeMessages(2);
                    workHandler.queueSize = 0;
                }
                // The handler ignores this request while already connected.
                workHandler.sendMessage(workHandler.obtainMessage(1, new String[]{url, transaction}));
            }
        }
    }

    public final void stop() {
        synchronized (lock) {
            if (workHandler != null) {
                // Frames still queued are dropped unsent rather than written before the close.
                workHandler.removeMessages(3);

                synchronized (workHandler.queueLock) {
                    workHandler.removeMessages(2);
                    workHandler.queueSize = 0;
                }
                workHandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * @return the bytes of audio and video sent per second over the last seconds
     */
    public final int getSendSpeed() {
        synchronized (lock) {
            if (workHandler != null) {
                return workHandler.videoBytesWindow.computeFps() + workHandler.audioBytesWindow.computeFps();
            } else {
                return 0;
            }
        }
    }

    /**
     * Starts the work thread for a 1.4.5 session, its metadata taken from the 1.4.5 options.
     */
    public final void setup(com.selvalio.ulive.core.AVOptions options) {
        // Copies the 1.4.5 option fields into the internal AVOptions that the AmfWriter is built
        // from; the writer's properties are written as onMetaData after each successful open.
        AVOptions metadata = new AVOptions();
        metadata.audioBitrate = options.mediacodecAACBitRate;
        metadata.audioCodecSampleRate = options.mediacodecAACSampleRate;
        metadata.audioChannelConfig = options.audioRecoderChannelConfig;
        metadata.videoBitrate = options.mediacodecAVCBitRate;
        metadata.frameRate = options.mediacodecAVCFrameRate;
        metadata.videoOutputWidth = options.videoOutputWidth;
        metadata.videoOutputHeight = options.videoOutputHeight;
        synchronized (lock) {
            // Each setup starts a new thread. The handler is bound to its looper, so every message
            // is handled there in the order posted.
            workThread = new HandlerThread("RtmpPublisher-WorkHandlerThread");
            workThread.start();
            workHandler = new WorkHandler(options.senderQueueLength, new AmfWriter(metadata), workThread.getLooper());
        }
    }

    /**
     * Drops what is queued and ends the work thread.
     */
    public final void destroy() {
        synchronized (lock) {
            if (workHandler != null) {
                // Removes every pending message, including queued frames and any pending close, so
                // nothing still queued runs; quit then ends the looper.
                workHandler.removeCallbacksAndMessages(null);
                workThread.quit();
            }
        }
    }

    /**
     * Runs on the work thread. state, nativeHandle and writeErrorCount are touched only from
     * handleMessage, while queueSize is shared with enqueue callers under queueLock.
     */
    public static final class WorkHandler extends Handler {
        final Object listenerLock = new Object();
        int queueCapacity;
        /**
         * Frame messages posted and not yet handled, counted up by enqueue and down by case 2.
         */
        int queueSize = 0;
        private long nativeHandle = 0;
        private final Object metaLock = new Object();
        final Object queueLock = new Object();
        FpsCounter videoBytesWindow = new FpsCounter(3000);
        FpsCounter audioBytesWindow = new FpsCounter(3000);
        FrameRateCounter frameStats = new FrameRateCounter();
        private int state;
        private int writeErrorCount = 0;
        private PublisherListener listener;
        private AmfWriter metaWriter;
        private volatile long lastOverflowNotifyTime;
        /**
         * Volatile because dropFrame runs both on enqueue callers' threads and on the work thread.
         * While it is true, real video P frames are skipped until a key frame.
         */
        private volatile boolean dropping = false;
        String ipAddress = null;

        /**
         * idle until the first open succeeds, connected once the metadata is written, closed after
         * a close. A connect from closed opens a new handle.
         */
        private static final class PublishState {
            public final static int idle = 1;
            public final static int connected = 2;
            public final static int closed = 3;

            private static final int[] values = {idle, connected, closed};
        }

        public WorkHandler(int queueCapacity, AmfWriter writer, Looper looper) {
            super(looper);
            this.queueCapacity = queueCapacity;
            this.metaWriter = writer;
            this.state = PublishState.idle;
        }

        public final float getQueueFreeRatio() {
            synchronized (queueLock) {
                float freeRatio = (float) (queueCapacity - queueSize) / queueCapacity;
                return freeRatio <= 0 ? 0 : freeRatio;
            }
        }

        /**
         * Accepts while the count is at most the capacity, so capacity 30 lets 31 frames wait.
         * Beyond that the frame is never posted, and dropFrame sets dropping, so the handler then
         * skips video P frames until a key frame.
         */
        public final void enqueue(RtmpFrame frame, int msgType) {
            synchronized (queueLock) {
                if (queueSize <= queueCapacity) {
                    sendMessage(obtainMessage(2, msgType, 0, frame));
                    ++queueSize;
                } else {
                    dropFrame(frame);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Runs from idle or closed, so a connect after stop reopens; frame statistics
                    // restart for the new connection.
                    if (state != PublishState.connected) {
                        // reset frame statistics for the new connection
                        frameStats.count = 0;
                        frameStats.fps = 0.0F;
                        frameStats.lastTimeMs = 0L;
                        String[] urls = (String[]) msg.obj;
                        // A handle of 0 counts as a failed open. The state stays as it was, and
                        // frames dequeued later are discarded.
                        nativeHandle = LibrtmpClient.open(urls[0], urls[1], true);// OPEN
                        boolean openFailed = nativeHandle == 0L;

                        if (!openFailed) {
                            ipAddress = LibrtmpClient.getIpAddress(nativeHandle);
                        }

                        // The listener is read under listenerLock and captured, so the posted
                        // callback uses the listener set at posting time.
                        synchronized (listenerLock) {
                            if (listener != null) {
                                final PublisherListener connectListener = listener;
                                MainThreadExecutor.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports 1 on failure and 0 on success, on the main
                                        // thread, to the listener set when it was posted.
                                        connectListener.onConnected(openFailed ? 1 : 0);
                                    }
                                });
                            }
                        }

                        if (nativeHandle != 0) {
                            // Rebuilt on every open: AMF0 string marker 2 with the name
                            // onMetaData, ECMA-array marker 8 with a 4-byte big-endian property
                            // count, each property, then the end marker.
                            metaWriter.buffer = new byte[metaWriter.propertiesSize + 21];
                            metaWriter.position = 0;
                            metaWriter.writeByte(2);
                            metaWriter.writeBytes(metaWriter.encodeString("onMetaData"));
                            metaWriter.writeByte(8);
                            metaWriter.writeBytes(AmfWriter.encodeBigEndian(metaWriter.properties.size(), 4));
                            for (byte[] var : metaWriter.properties) {
                                metaWriter.writeBytes(var);
                            }
                            metaWriter.writeBytes(AmfWriter.objectEndMarker);
                            // The write result is only logged; the state becomes connected either
                            // way.
                            int result = LibrtmpClient.write(nativeHandle, metaWriter.buffer, metaWriter.buffer.length, 18, 0);
                            L.d("RtmpPublisher", "LibrtmpClient prepare succeed = " + result);
                            state = PublishState.connected;
                        }
                    }
                    break;
                case 2:
                    synchronized (queueLock) {
                        // Decremented on every dequeue, even when not connected, so the count
                        // stays equal to the pending frames; a frame dequeued just before connect
                        // or stop reset the count leaves it at 0.
                        if (queueSize > 0) {
                            --queueSize;
                        }
                    }

                    // Frames dequeued while not connected are discarded with no drop report.
                    if (state == PublishState.connected) {
                        final RtmpFrame frame = (RtmpFrame) msg.obj;

                        // The threshold is two thirds of capacity, so capacity 30 gives 20. Below
                        // it, a dropping stream skips real video P frames and resumes at a key
                        // frame, which clears dropping. At 20 or more, every real video P frame is
                        // dropped and dropping is set, while key frames, audio and sequence
                        // headers (realData false) are still written.
                        if (queueSize < (queueCapacity << 1) / 3) {
                            if (frame.realData && frame.type == 9 && dropping) {
                                if (!frame.isKeyFrame()) {
                                    if (debugLogging) {
                                        L.e("RtmpPublisher", "drop video frame is p frame.");
                                    }

                                    dropFrame(frame);
                                    return;
                                }

                                dropping = false;

                                if (debugLogging) {
                                    L.e("RtmpPublisher", "drop video frame is i frame.");
                                }
                            }
                        } else if (frame.realData && frame.type == 9 && (!frame.isKeyFrame())) {
                            dropping = true;

                            if (debugLogging) {
                                L.e("RtmpPublisher", "drop video frame as cache size >  2/3 & frame is p frame.");
                            }

                            dropFrame(frame);
                            return;
                        }

                        // frame.type is passed as the RTMP message type and dts as the timestamp.
                        final int writeResult = LibrtmpClient.write(nativeHandle, frame.data, frame.data.length, frame.type, frame.dts);
                        // A nonzero result counts as a failure. writeErrorCount is reset on
                        // success, so it counts failures in a row.
                        if (writeResult != 0) {
                            ++writeErrorCount;

                            synchronized (listenerLock) {
                                if (listener != null) {
                                    MainThreadExecutor.getInstance().post(new PublisherListener.FrameSentNotifier(listener, writeResult));
                                }
                            }
                        } else {
                            writeErrorCount = 0;

                            // The byte windows add frame.size, which includes the tag header
                            // bytes; only video frames feed the frame rate.
                            if (frame.type == 9) {
                                videoBytesWindow.addSample(frame.size);
                                frameStats.onFrame();
                            } else {
                                audioBytesWindow.addSample(frame.size);
                            }
                        }
                    }
                    break;
                case 3:
                    // Closed state blocks a second close. nativeHandle 0 means no open has
                    // succeeded yet, so there is nothing to close.
                    if (state != PublishState.closed && nativeHandle != 0L) {
                        writeErrorCount = 0;

                        final int result = LibrtmpClient.close(nativeHandle);
                        ipAddress = null;

                        synchronized (listenerLock) {
                            if (listener != null) {
                                final PublisherListener closeListener = listener;
                                MainThreadExecutor.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeListener.onClosed(result);
                                    }
                                });
                            }
                        }

                        state = PublishState.closed;
                    }
                    break;
            }
        }

        public final void setListener(PublisherListener listeners) {
            synchronized (listenerLock) {
                this.listener = listeners;
            }
        }

        /**
         * Called from enqueue on the producer's thread and from the handler. Sets dropping so that
         * later real video P frames are skipped until a key frame.
         */
        void dropFrame(RtmpFrame frame) {
            dropping = true;

            if (frame.type == 9 && debugLogging) {
                L.e("RtmpPublisher", "drop video frame as cache size > max length frame && is i frame:" + frame.isKeyFrame());
            }

            long time = System.currentTimeMillis();
            // Notifies at most once per 5000 ms: drops at 0, 3000 and 6000 ms notify at 0 and
            // 6000. lastOverflowNotifyTime starts at 0, so the first drop always notifies.
            if (time - lastOverflowNotifyTime > 5000L) {
                synchronized (listenerLock) {
                    if (listener != null) {
                        MainThreadExecutor.getInstance().post(new PublisherListener.BufferOverflowNotifier(listener));
                    }
                }

                lastOverflowNotifyTime = time;
            }

            if (debugLogging) {
                L.e("RtmpPublisher", "cache queue is full, drop frame type = " + frame.type + ", len = " + queueSize + ", queue max len = " + queueCapacity);
            }
        }
    }

    /**
     * Every callback is posted to the main thread through MainThreadExecutor.
     */
    public interface PublisherListener {
        void onConnected(int resultCode);

        void onFrameSent();

        void onClosed(int resultCode);

        void onBufferOverflow();

        final class BufferOverflowNotifier implements Runnable {
            PublisherListener listener;

            public BufferOverflowNotifier(PublisherListener listener) {
                this.listener = listener;
            }

            @Override
            public final void run() {
                if (listener != null) {
                    listener.onBufferOverflow();
                }
            }
        }

        /**
         * Posted only when a write returns nonzero; run calls onFrameSent without the stored
         * result.
         */
        final class FrameSentNotifier implements Runnable {
            PublisherListener listener;
            int result;

            public FrameSentNotifier(PublisherListener listener, int result) {
                this.listener = listener;
                this.result = result;
            }

            @Override
            public final void run() {
                if (listener != null) {
                    listener.onFrameSent();
                }
            }
        }
    }
}
