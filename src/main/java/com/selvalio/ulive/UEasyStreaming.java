package com.selvalio.ulive;

import android.graphics.SurfaceTexture;

import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.framework.ImageBufferFrame;
import com.selvalio.ulive.internal.camera.session.EasyStreamingImpl;
import com.selvalio.ulive.internal.IMediaStreamer;

public interface UEasyStreaming extends IMediaStreamer {

    /**
     * UStreamingContext also uses this tag for its config-sync log lines.
     */
    final static String TAG = "UEasyStreaming";

    /**
     * 静态工厂方法，用于获取一个{@link UEasyStreaming}对象
     */
    public static class Factory {
        /**
         * Every call builds a new EasyStreamingImpl; no instance is shared between callers.
         */
        public static UEasyStreaming newInstance() {
            return new EasyStreamingImpl();
        }

        /**
         * Private so that callers go through newInstance().
         */
        private Factory() {
        }
    }

    /**
     * Callback for frames after the SDK has processed them. The frame arrives as a raw byte array
     * together with its width, height, format and timestamp.
     */
    public interface OnProcessedFrameListener {

        void onProcessedFrame(byte[] bytes, int width, int height, long datatime, int format, int identify);
    }


    /**
     * 开始预览
     *
     * 调用该方法后{@link UEasyStreaming#startPreview(SurfaceTexture, int, int)} 之前可以配置任意SDK的API:
     * 例如
     * {@link UEasyStreaming#setOnCameraSessionListener(UCameraSessionListener)} 可以监听相机是否启动成功
     * {@link UEasyStreaming#stopPreview(boolean)} 可以停止预览
     *
     * @param surfaceTexture  当前Activity的UI显示
     * @param videoTextureWidth 当前UITextureWidth
     * @param videoTextureHeight 当前UITextureHeight
     */
    public void startPreview(SurfaceTexture surfaceTexture, int videoTextureWidth, int videoTextureHeight);


    /**
     * 停止预览
     * 停止采集预览并停止推流, 请注意使用场景
     *
     * @param clearLastFrame  关闭预览时,是否清除最后一帧
     */
    public void stopPreview(boolean clearLastFrame);

    /**
     * 切换摄像头
     *
     * @return true：切换成功，false: 切换失败
     */
    public boolean switchCamera();

    /**
     * 切换前后置摄像头时, 左右镜像翻转
     */
    public void frontCameraFlipHorizontal(boolean flip);

    /**
     * 闪光灯开关
     *
     * @return flash闪光灯实际状态: true: 开 false: 不开灯
     */
    public boolean toggleFlashMode();

    /**
     * 按比例无级变倍
     */
    public boolean setZoomByPercent(float targetPercent);

    /**
     * 设置相机事件监听
     *
     * @param listener 相机事件监听器
     * @see UCameraSessionListener
     */
    public void setOnCameraSessionListener(UCameraSessionListener listener);

    /**
     * 设置GPU视频处理滤镜
     *
     * @param filter GPU滤镜  {@link UVideoGPUFilter}
     * @see UVideoGPUFilter
     */
    public void setVideoGPUFilter(UVideoGPUFilter filter);

    /**
     * 获取视频GPU滤镜
     *
     * @return arg the filter need be hold.
     * @see UVideoGPUFilter
     */
    public UVideoGPUFilter acquireVideoGPUFilter();

    /**
     * 释放视频GPU滤镜
     *
     * @see UVideoGPUFilter
     */
    public void releaseVideoGPUFilter();

    /**
     * 视频CPU数据回调
     *
     * @param filter CPU滤镜  {@link UVideoCPUFilter}
     * @see UVideoCPUFilter
     */
    public void setVideoCPUFilter(UVideoCPUFilter filter);

    /**
     * 释放视频CPU滤镜
     *
     * @see UVideoCPUFilter
     */
    public void releaseVideoCPUFilter();

    /**
     * 获取视频CPU滤镜
     *
     * @return arg the filter need be hold.
     * @see UVideoCPUFilter
     */
    public UVideoCPUFilter acquireVideoCPUFilter();

    /**
     * 设置音频CPU数据回调
     *
     * @param filter CPU滤镜 {@link UAudioCPUFilter}
     * @see UAudioCPUFilter
     */
    public void setAudioCPUFilter(UAudioCPUFilter filter);

    /**
     * 获取音频CPU滤镜
     *
     * @return arg the filter need be hold.
     * @see UAudioCPUFilter
     */
    public UAudioCPUFilter acquireAudioCPUFilter();

    /**
     * 释放音频CPU滤镜
     *
     * @see UAudioCPUFilter
     */
    public void releaseAudioCPUFilter();

    /**
     * 切换视频编码模式
     *
     * @see UVideoProfile
     */
    @Deprecated
    public boolean toggleCodecMode();

    /**
     * 相机支持的预览出屏尺寸
     */
    @Deprecated
    public USize getCameraPreviewSize();

    /**
     * 相机支持的输出视频尺寸（编码&&推流）
     */
    @Deprecated
    public USize getVideoOutputSize();


    /**
     * 判断闪光灯是否开启
     *
     * @return flash闪光灯实际状态: true: 开 false: 不开灯
     */
    public boolean isFlashModeOn();

    /**
     * 获取当前视频绘制帧率(GPU绘制帧率)
     *
     * @return 当前视频绘制帧率
     */
    public float getDrawFps();

    /**
     * 更新当前预览SurfaceTexture移动前后台尺寸大小
     *
     * @param width 预览宽度
     * @param surfaceHeight 预览高度
     */
    public void updatePreview(int width, int surfaceHeight);


    /**
     * @return 滤镜模式
     */
    public int getFilterMode();

    /**
     * @param data 远端视频帧
     * @param position 远端视频帧的显示位置
     */
    public void deliverRemoteVideoFrame(ImageBufferFrame data, UPosition position);

    /**
     * @param audioBufferFrame 本地音频帧
     */
    public void deliverLocalAudioFrame(AudioBufferFrame audioBufferFrame);

    /**
     * Registers the receiver of processed frames.
     */
    public void setOnProcessedFrameListener(OnProcessedFrameListener onProcessedFrameListener);
}
