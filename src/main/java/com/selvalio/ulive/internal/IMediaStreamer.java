package com.selvalio.ulive.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingProfile;

import java.io.File;

/**
 * The calls shared by camera and screen streaming (the 1.4.x UEasyStreaming surface without its camera
 * and filter methods).
 */
public interface IMediaStreamer {

    /**
     * Plain int state codes from 101 to 106. They are separate from the UStreamStateListener.State
     * enum and its ordinals.
     */
    int STATE_IDLE = 101;
    int STATE_PREVIEWING = 102;
    int STATE_PREVIEWED = 103;
    int STATE_RECORDING = 104;
    int STATE_RECORDED = 105;
    int STATE_PREPARED = 106;

    /**
     * Set Camera and Microphone parameters.
     */
    boolean prepare(UStreamingProfile streamingProfile);

    /**
     * Start streaming
     * <p/>
     * state changes are reported by
     * {@link UStreamStateListener#onStateChanged}
     */
    void startRecording();

    /**
     * Stop streaming
     * <p/>
     * state changes are reported by
     * {@link UStreamStateListener#onStateChanged}
     */
    void stopRecording();

    void restart();

    boolean isRecording();

    /**
     * Activity#onPause
     */
    void onPause();

    /**
     * Activity#onResume()
     */
    void onResume();

    /**
     * Release the resources of Camera and Microphone occupy
     */
    void onDestroy();

    /**
     * adjust the video bitrate when it is running, it is not change the user set
     * {@link UVideoProfile#bitrate}
     *
     * @param bitrate the video bitrate
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void adjustVideoBitrate(final int bitrate);


    /**
     * get realtime audio/video speed(kbps)
     *
     * @return the speed of audio and video
     */
    int getAVSpeed();

    /**
     * get current streaming server ip, if it is running streaming
     * <p>
     * It maybe return empty string
     *
     * @return IP address
     */
    String getServerIPAddress();

    /**
     * get the SDK version
     *
     * @return version
     */
    String getVersion();

    /**
     * get the FPS which it send to streaming server
     *
     * @return FPS
     */
    float getSendFps();

    /**
     * Streaming state, call the method will change,
     * {@link UStreamStateListener#onStateChanged}
     */
    void setOnStreamStateListener(UStreamStateListener streamStateListener);

    /**
     * Network state callback
     */
    void setOnNetworkStateListener(UNetworkListener networkStateListener);

    /**
     * take a screen shot, the bitmap is passed to the listener
     */
    void takeScreenShot(UScreenShotListener screenShot);

    /**
     * adjust the video FPS while running, it does not change the value set by {@link UVideoProfile#fps}
     *
     * @param fps the video fps
     */
    void adjustVideoFps(int fps);

    int getVideoBitrate();

    int getAudioBitrate();

    int getCodecMode();

    String getCacheLogPath();

    File[] listCacheLogFiles();

    USize getMediaOutputSize();

    USize getMediaPreviewSize();
}
