package com.selvalio.ulive.internal.camera.session;

import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.encoder.VideoEncoder;
import com.selvalio.ulive.internal.utils.camera.FpsCounter;
import com.selvalio.ulive.internal.video.VideoSenderThread;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What the CPU and the GPU filter environments share: the encoder with its sender thread, the filter
 * lock, the listeners and the frame and byte counters.
 */
public abstract class VideoEnv implements VideoPipeline {
    static String logTag = "UEasyStreaming";

    public final AVOptions options;
    public final Lock filterLock = new ReentrantLock(false);
    int cameraId;
    /** Guards the encoder and the sender thread. */
    final Object encodeLock = new Object();
    VideoEncoder encoder;
    volatile boolean streaming;
    volatile UEasyStreaming.OnProcessedFrameListener frameListener;
    volatile UScreenShotListener screenShotListener;
    final FpsCounter drawCounter = new FpsCounter(3000);
    private final FpsCounter byteCounter = new FpsCounter(3000);
    private VideoSenderThread senderThread;

    VideoEnv(AVOptions options) {
        this.options = options;
    }

    /**
     * Starts the encoder (built again after a stop) and the thread that sends its output to the packet.
     */
    boolean startEncoder(final RtmpPacket packet) {
        if (encoder == null) {
            encoder = VideoEncoder.create(options);
            if (encoder == null || !encoder.init()) {
                encoder = null;
                return false;
            }
        }
        encoder.start();
        senderThread = new VideoSenderThread("VideoSenderThread", encoder, new RtmpPacket() {
            @Override
            public void send(RtmpFrame frame, int type) {
                byteCounter.addSample(frame.size);
                packet.send(frame, type);
            }
        });
        senderThread.start();
        streaming = true;
        return true;
    }

    /** The sender reads the encoder's output, so it stops first. */
    void stopEncoder() {
        streaming = false;
        senderThread.stopSending();
        try {
            senderThread.join();
        } catch (InterruptedException ignored) {
        }
        senderThread = null;
        encoder.stop();
        encoder = null;
    }

    @Override
    public void setFps(int fps) {
        options.videoFPS = fps;
    }

    /**
     * The camera in use changed.
     */
    @Override
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void takeScreenShot(UScreenShotListener listener) {
        screenShotListener = listener;
    }

    /**
     * Changes the encoder's bitrate while running.
     */
    @Override
    public void setBitrate(int bitrate) {
        synchronized (encodeLock) {
            options.videoBitrate = bitrate;
            if (encoder != null) {
                encoder.setBitrate(bitrate);
            }
        }
    }

    /**
     * @return the bitrate sent over the last seconds, kbit/s
     */
    @Override
    public int getBitrate() {
        return byteCounter.computeFps() * 8 / 1000;
    }

    /**
     * @return the frames drawn per second
     */
    @Override
    public float getDrawFps() {
        return drawCounter.computeFps();
    }

    @Override
    public void setProcessedFrameListener(UEasyStreaming.OnProcessedFrameListener listener) {
        frameListener = listener;
    }

    @Override
    public void flush() {
        // The encoders read options.isFrontCameraOutputNeedFlip at every frame.
    }

    /**
     * Ends an acquireFilter.
     */
    public void releaseFilter() {
        filterLock.unlock();
    }
}
