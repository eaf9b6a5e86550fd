package com.selvalio.ulive.internal.screen;

import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

/**
 * Wraps the ScreenRecorder; every method here reads or replaces the recorder under lock.
 */
public final class ScreenVideoStream {

    public static String logTag = "UEasyStreaming";

    final Object lock = new Object();

    // 配置参数
    private AVOptions options;
    // status
    private boolean running;

    ScreenRecorder recorder;

    /* constructor */
    public ScreenVideoStream(AVOptions options) {
        this.options = options;
        running = false;
    }

    public final boolean prepare() {
        synchronized (lock) {
            if (null == options) {
                throw new IllegalArgumentException("AVOptions can not be null.");
            }
            recorder = new ScreenRecorder(options);
            if (!recorder.init()) return false;
            return true;
        }
    }

    public final boolean startRtmp(RtmpPacket packet) {
        synchronized (lock) {
            // running records the result of requestScreenCapture; prepare must have created the
            // recorder first.
            running = recorder.requestScreenCapture(packet);
            return running;
        }
    }

    public final boolean stopRtmp() {
        synchronized (lock) {
            // stopSending is called only while running, so a second call only clears the flag.
            if (running) {
                recorder.stopSending();
            }
            running = false;
        }
        return true;
    }

    public final boolean release() {
        synchronized (lock) {
            if (null != recorder) {
                recorder.quit();
                // After the recorder is nulled, getBitrate returns 0 and stopRtmp has nothing to stop.
                recorder = null;
                running = false;
            }
        }
        return true;
    }

    public int getBitrate() {
        synchronized (lock) {
            return recorder != null ? recorder.getBitrate() : 0;
        }
    }
}
