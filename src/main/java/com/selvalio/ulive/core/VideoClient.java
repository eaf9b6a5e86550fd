/*
 * Adapts this package's AVOptions to the camera layer. prepare copies the codec, filter,
 * resolution, camera, orientation, frame rate and encoder settings into a private internal
 * AVOptions that the CameraStreamer was built with. It then runs the streamer's prepare and writes
 * the capture and output sizes, portrait flag and frame rate back. The other methods pass straight
 * to the same streamer.
 */
package com.selvalio.ulive.core;

import android.os.Handler;

import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.internal.camera.session.CameraStreamer;

/**
 * The 1.4.5 camera video client, handed on to CameraStreamer: the 1.4.5 options are copied into the
 * camera's options at prepare, and the sizes the camera settles on are copied back.
 */
final class VideoClient {
    private final AVOptions options;
    private final com.selvalio.ulive.internal.AVOptions cameraOptions = new com.selvalio.ulive.internal.AVOptions();
    /**
     * The streamer keeps this cameraOptions instance, so filling its fields in prepare is how
     * settings reach the camera.
     */
    private final CameraStreamer streamer = new CameraStreamer(cameraOptions);

    VideoClient(AVOptions options, Handler handler) {
        this.options = options;
    }

    void setCameraSessionListener(UCameraSessionListener listener) {
        // The listener is stored on the streamer itself, not kept here.
        streamer.listener = listener;
    }

    boolean prepare(UStreamingProfile profile) {
        cameraOptions.codecMode = profile.getVideoProfile().getCodecMode();
        cameraOptions.filterMode = options.filterMode;
        cameraOptions.resolution = profile.getVideoProfile().getResolution();
        cameraOptions.cameraIndex = profile.getCameraProfile().getCameraIndex();
        cameraOptions.captureOrientation = options.videoCaptureOrientation;
        cameraOptions.videoFPS = options.videoFPS;
        cameraOptions.videoBitrate = options.mediacodecAVCBitRate;
        cameraOptions.iFrameInterval = options.mediacodecAVCIFrameInterval;
        cameraOptions.avcProfile = options.mediacodecAVCProfile;
        cameraOptions.avcLevel = options.mediacodecAVCLevel;
        cameraOptions.isFrontCameraOutputNeedFlip = options.isFrontCameraNeedFlip;
        cameraOptions.videoBufferQueueNum = options.videoBufferQueueNum;
        // The values below are copied back whether this returns true or false, so options may end
        // up holding values the camera chose.
        boolean prepared = streamer.prepare();
        options.videoCaptureWidth = cameraOptions.videoCaptureWidth;
        options.videoCaptureHeight = cameraOptions.videoCaptureHeight;
        options.videoOutputWidth = cameraOptions.videoOutputWidth;
        options.videoOutputHeight = cameraOptions.videoOutputHeight;
        options.isPortrait = cameraOptions.isPortrait;
        // videoFPS is sent to the camera above and read back here, so the caller sees the rate the
        // camera settled on.
        options.videoFPS = cameraOptions.videoFPS;
        return prepared;
    }

    void destroy() {
        streamer.release();
    }

    float getPreviewFps() {
        return streamer.getDrawFps();
    }
}
