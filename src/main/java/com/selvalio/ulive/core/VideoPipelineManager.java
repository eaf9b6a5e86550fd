/*
 * Gives a camera video pipeline API over one CameraStreamer that shares the caller's internal
 * AVOptions object. prepare hands over the session listener, runs the streamer and keeps its
 * VideoPipeline. Frame rate, bitrate, flip flush and screenshot calls then go to that pipeline,
 * while preview, camera switch, RTMP start and stop, zoom and flash go to the streamer. release
 * drops the pipeline again, so pipeline calls need a prepare first.
 */
package com.selvalio.ulive.core;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.camera.session.CameraStreamer;
import com.selvalio.ulive.internal.camera.session.VideoPipeline;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

/**
 * The 1.4.3 names of the camera video pipeline, handed on to CameraStreamer.
 */
final class VideoPipelineManager {
    final AVOptions config;
    /**
     * Read only when prepare runs, so it must be set before then to reach the streamer.
     */
    UCameraSessionListener cameraSessionListener;
    /** the camera's video environment, set by prepare */
    VideoPipeline pipeline;
    private final CameraStreamer streamer;

    VideoPipelineManager(AVOptions config, Handler handler) {
        this.config = config;
        // The streamer gets the same config object, so later writes to config, as in
        // setFrontCameraFlip, are seen by it.
        this.streamer = new CameraStreamer(config);
    }

    boolean prepare(UStreamingProfile profile) {
        streamer.listener = cameraSessionListener;
        boolean prepared = streamer.prepare();
        pipeline = streamer.videoPipeline;
        return prepared;
    }

    void release() {
        streamer.release();
        // After this, adjustFps, adjustBitrate, setFrontCameraFlip and takeScreenShot throw
        // NullPointerException until prepare runs again.
        pipeline = null;
    }

    float getVideoFps() {
        return streamer.getDrawFps();
    }

    void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        streamer.startVideo(surfaceTexture, width, height);
    }

    void stopPreview(boolean releaseTexture) {
        streamer.stopVideo(releaseTexture);
    }

    boolean switchCamera() {
        return streamer.switchCamera();
    }

    boolean start(RtmpPacket packet) {
        return streamer.startRtmp(packet);
    }

    boolean stop() {
        return streamer.stopRtmp();
    }

    void adjustFps(int fps) {
        pipeline.setFps(fps);
    }

    void adjustBitrate(int bitrate) {
        pipeline.setBitrate(bitrate);
    }

    int getVideoBitrate() {
        return streamer.getVideoBitrate();
    }

    void setFrontCameraFlip(boolean flip) {
        config.isFrontCameraOutputNeedFlip = flip;
        // The flag is written into the shared config first, and then the pipeline is flushed.
        pipeline.flush();
    }

    boolean setZoomByPercent(float percent) {
        return streamer.setZoom(percent);
    }

    boolean toggleFlashMode() {
        return streamer.toggleFlash();
    }

    void takeScreenShot(UScreenShotListener listener) {
        pipeline.takeScreenShot(listener);
    }

    boolean isFlashModeOn() {
        return streamer.isFlashModeOn();
    }
}
