/*
 * Common contract for the camera's CPU and GPU video processors. CameraStreamer calls prepare and
 * setCameraId first, then attaches the preview texture and calls drawFrame or startRtmp, then
 * stopVideo or stopRtmp; it detaches with a null texture and calls release last.
 */
package com.selvalio.ulive.internal.camera.session;

import android.graphics.SurfaceTexture;

import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

/**
 * 相机视频处理环境的公共接口
 */
public interface VideoPipeline {
    boolean prepare();
    void attachPreviewTexture(final SurfaceTexture surfaceTexture);
    void drawFrame(final SurfaceTexture sourceTexture, int frameWidth, int frameHeight);
    boolean startRtmp(RtmpPacket packet);
    boolean stopRtmp();
    void stopVideo(boolean forceEOS);
    boolean release();
    void setResolution(int width, int height);
    void setFps(int fps);
    void setCameraId(int cameraId);
    void takeScreenShot(UScreenShotListener listener);
    void setBitrate(int bitrate);
    int getBitrate();
    float getDrawFps();

    void setProcessedFrameListener(UEasyStreaming.OnProcessedFrameListener listener);
    void flush();
}
