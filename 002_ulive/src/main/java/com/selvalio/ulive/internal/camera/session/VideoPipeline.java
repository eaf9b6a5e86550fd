package com.selvalio.ulive.internal.camera.session;

import android.graphics.SurfaceTexture;

import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

/**
 * 相机视频处理环境的公共接口
 */
public interface VideoPipeline {
    /**
     * Returns false when the environment cannot be set up; CameraStreamer.prepare then returns
     * false.
     */
    boolean prepare();
    /**
     * Null detaches the current texture; CameraStreamer does this before releasing or replacing
     * it.
     */
    void attachPreviewTexture(final SurfaceTexture surfaceTexture);
    void drawFrame(final SurfaceTexture sourceTexture, int frameWidth, int frameHeight);
    boolean startRtmp(RtmpPacket rptmp);
    boolean stopRtmp();
    void stopVideo(boolean forceEOS);
    boolean release();
    void setResolution(int width, int height);
    void setFps(int fps);
    void setBitrate(int bitrate);
    void takeScreenShot(UScreenShotListener listener);
    void setRotation(int rotation);
    int getBitrate();
    float getSharpness();

    void setProcessedFrameListener(UEasyStreaming.OnProcessedFrameListener listener);
    void flush();
}
