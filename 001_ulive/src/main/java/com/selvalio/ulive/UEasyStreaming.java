package com.selvalio.ulive;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;

import com.selvalio.ulive.core.StreamingEngine;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;

public interface UEasyStreaming {

    /**
     * Also used as the log tag by UStreamingContext and UStreamingProfile.
     */
    String TAG = "UEasyStreaming";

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
     * Every call returns a new StreamingEngine; no instance is shared between calls.
     */
    class Factory {
        public static UEasyStreaming newInstance() {
            return new StreamingEngine();
        }
    }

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
     * Live cutting camera
     */
    boolean switchCamera();

    /**
     * Toggle flash mode
     */
    boolean toggleFlashMode();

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
     * zoom the camera by percent
     *
     * @param value: 1-100
     */
    boolean setZoomByPercent(float value);

    /**
     * the video size of camera, the method only return output size
     * {@link com.selvalio.ulive.UVideoProfile#resolution}
     */
    USize getVideoOutputSize();

    /**
     * The preview size chosen for the camera, see
     * {@link UCameraSessionListener#onPreviewSizeChoose}
     * <p/>
     * preview filter set in {@link #setOnCameraSessionListener(UCameraSessionListener)}
     *
     * @return the preview size.
     */
    USize getCameraPreviewSize();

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
     * get the real FPS in video processing chain, after rendered.
     *
     * @return FPS
     */
    float getDrawFps();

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
     * @param cameraSessionListener call back for camera when selected camera
     */
    void setOnCameraSessionListener(UCameraSessionListener cameraSessionListener);

    /**
     * Network state callback
     */
    void setOnNetworkStateListener(UNetworkListener networkStateListener);

    /**
     * take a screen shot, the bitmap is passed to the listener
     */
    void takeScreenShot(UScreenShotListener screenShot);

    /**
     * 重新开始预览
     */
    void startPreview(SurfaceTexture surfaceTexture, int previewWidth, int previewHeight);

    /**
     * 停止预览
     *
     * @param release 是否释放
     */
    void stopPreview(boolean release);

    void updatePreview(int rotation, int mirror);

    /**
     * The CPU and GPU video filters and the CPU audio filter each have their own set, release and
     * acquire methods.
     */
    void setVideoGPUFilter(UVideoGPUFilter source);

    void releaseVideoGPUFilter();

    void setVideoCPUFilter(UVideoCPUFilter source);

    void releaseVideoCPUFilter();

    void setAudioCPUFilter(UAudioCPUFilter source);


    void releaseAudioCPUFilter();


    /**
     * @param enable true if you need front camera mirror preview effect
     */
    void frontCameraFlipHorizontal(boolean enable);

    /**
     * adjust the video FPS while running, it does not change the value set by {@link UVideoProfile#fps}
     *
     * @param fps the video fps
     */
    void adjustVideoFps(int fps);

    int getFilterMode();

    int getVideoBitrate();

    int getAudioBitrate();

    UAudioCPUFilter acquireAudioCPUFilter();

    UVideoCPUFilter acquireVideoCPUFilter();

    UVideoGPUFilter acquireVideoGPUFilter();
}
