/*
 * Camera streaming session that ties a CameraStreamer (capture, filtering and video encoding) and
 * an AudioCore (microphone capture and AAC encoding) to the RTMP publisher and lock inherited from
 * BaseStreamer. prepareEnvironment checks the platform, permissions and GPU support, builds both
 * engines from avOptions and sets STATE_PREPARED. startPreview moves that to STATE_PREVIEWED, and
 * onAuthorized starts video, the publisher and audio and sets STATE_RECORDING. stopRecording
 * returns to STATE_PREVIEWED and onDestroy releases both engines and sets STATE_IDLE. Runtime
 * tweaks go through cameraStreamer.videoPipeline, and the filter methods cast it to CpuFilterEnv
 * or GpuFilterEnv by avOptions.filterMode (0 CPU, 1 GPU), doing nothing in the other mode.
 */
package com.selvalio.ulive.internal.camera.session;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.os.Build;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ucommon.xlog.Log;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UPosition;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.framework.AudioBufferFormat;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.framework.ImageBufferFrame;
import com.selvalio.ulive.internal.BaseStreamer;
import com.selvalio.ulive.internal.audio.AudioConfig;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;
import com.selvalio.ulive.internal.audio.AudioCore;
import com.selvalio.ulive.internal.utils.gles.GlesSupport;

/**
 * 推流容器默认实现类, 负责关联性的处理视频流推送以及音频流的推送.
 * publicApi:  {@link UEasyStreaming}
 * prepare ---> start --> stop
 * GPU/CPU 视频滤镜的使用方式请参照具体方法说明, 主要是对应的关联性调用问题.
 */
final public class EasyStreamingImpl extends BaseStreamer implements UEasyStreaming {

    private static String logTag = "UEasyStreaming";

    /**
     * All four are checked together in prepareEnvironment; if any is missing,
     * getMissingPermissions builds the message that is logged and sent as an UNKNOWN error.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    //视频推流数据源引擎
    private CameraStreamer cameraStreamer;
    //音频采集分发引擎
    private AudioCore audioCore;

    /**
     * Held here until prepareEnvironment builds the CameraStreamer and passes it on; setting it
     * after preparation only changes this field, not the existing streamer.
     */
    private UCameraSessionListener cameraSessionListener;

    public EasyStreamingImpl() {
    }

    @Override
    public final boolean prepareEnvironment() {
        synchronized (lock) {
            // The error text ties this check to Android 4.3 (API 18), the same level
            // AVOptionsHelper requires for MediaCodec and the GPU filter.
            if (!Utils.hasJellyBeanMr2()) {
                sendError(UStreamStateListener.Error.UNKNOWN
                        .details("live camera need system version >= Android 4.3"), null);
                return false;
            }

            if (Utils.lacksPermissions(UStreamingContext.APP_CONTEXT, requiredPermissions)) {
                String message = getMissingPermissions(requiredPermissions);
                Log.e(logTag, message);
                sendError(UStreamStateListener.Error.UNKNOWN.details(message), null);
                return false;
            }

            //GPU 支持度检测 (滤镜模式 1 为 GPU)
            if (avOptions.filterMode == 1 && !GlesSupport.isGles3Supported(UStreamingContext.APP_CONTEXT)) {
                sendError(UStreamStateListener.Error.UNKNOWN.details("GPU mode need device to support OpenGLES 3.0"), null);
                return false;
            }

            // Both engines read avOptions as it stands now, so the profile must already be
            // applied; the audio values are copied into AudioConfig and AudioStreamConfig, so
            // later avOptions changes do not reach the audio engine.
            cameraStreamer = new CameraStreamer(avOptions);
            if(cameraSessionListener != null) {
                cameraStreamer.listener = cameraSessionListener;
            }
            AudioConfig audioConfig = new AudioConfig(avOptions.audioSampleRate, avOptions.audioSource,
                    avOptions.audioChannelConfig, avOptions.audioFormat);
            AudioStreamConfig audioStreamConfig = new AudioStreamConfig(audioConfig, avOptions.audioBitrate,
                    avOptions.audioAacProfile, avOptions.audioBufferQueueNum);
            audioCore = new AudioCore(audioStreamConfig);

            // Video is prepared first; if audio then fails to start, the video streamer is
            // released. On a video failure audioCore exists but was never started, so nothing is
            // undone; the options are logged to help diagnose either failure.
            if (!cameraStreamer.prepare()) {
                sendError(UStreamStateListener.Error.VIDEO_PREPARE_FAILED.details("sorry, video streaming env prepare failed."), null);
                L.d(logTag, avOptions.toString());
                return false;
            }

            if (!audioCore.start()) {
                cameraStreamer.release();
                sendError(UStreamStateListener.Error.AUDIO_PREPARE_FAILED.details("sorry, audio streaming env prepare failed."), null);
                L.d(logTag, avOptions.toString());
                return false;
            }

            // The publisher starts only after both engines succeed, and prepared is set last, so
            // it is true only on a full success.
            startPublisher();
            sendState(UStreamStateListener.State.PREPARED.details("audio and video streaming env prepare succeed."), null);
            setState(STATE_PREPARED);
            avOptions.prepared = true;
            return true;
        }
    }

    @Override
    public final void onAuthorized() {
        synchronized (lock) {
            // These inherited flags are set before the state check, so they change even when the
            // call is ignored.
            stopNotified = true;
            ioErrorNotified = true;

            // Streaming can start only from the previewed state; a second authorization while
            // recording is logged and ignored.
            if (state != STATE_PREVIEWED) {
                L.w(logTag, "stream start failed & not in previewed state ignore & current state = " + getStateName());
                return;
            }

            // The URL is read from the profile on every start, and the server address from the
            // inherited urlInfo.
            avOptions.streamUrl = streamingProfile.getStreamUrl();
            setState(STATE_RECORDING);
            avOptions.serverAddress = urlInfo.url;

            sendState(UStreamStateListener.State.CONNECTING.details("start connecting stream server."), null);
            // Video starts before the publisher connects and audio is fed after it, both with the
            // same packetListener; connect returns nothing that is checked here.
            boolean videoStartSucceed = cameraStreamer.startRtmp(packetListener);
            rtmpPublisher.connect(avOptions.streamUrl, avOptions.serverAddress);
            boolean audioStartSucceed = audioCore.feedPacket(packetListener);
            // Either failure stops what started and returns to the previewed state. If both fail,
            // both errors are sent, audio first.
            if (!(videoStartSucceed && audioStartSucceed)) {
                cameraStreamer.stopRtmp();
                audioCore.stop();
                rtmpPublisher.stop();
                if (!audioStartSucceed) {
                    setState(STATE_PREVIEWED);
                    // The state is reset before each error is sent, so a listener reacting to the
                    // error already sees the previewed state.
                    sendError(UStreamStateListener.Error.IOERROR.details("start audio error."), null);
                }
                if (!videoStartSucceed) {
                    setState(STATE_PREVIEWED);
                    sendError(UStreamStateListener.Error.IOERROR.details("start video error."), null);
                }
            }
        }
    }

    @Override
    public final void stopRecording() {
        synchronized (lock) {
            // authorized is cleared before the recording check, so it is reset even when the call
            // returns early.
            authorized = false;
            if (!isRecording()) {
                return;
            }

            // Stops video, then audio, then the publisher; each is null-checked so a session whose
            // engines were never built can still stop.
            if (cameraStreamer != null) {
                cameraStreamer.stopRtmp();
            }
            if (audioCore != null) {
                audioCore.stop();
            }
            if (rtmpPublisher != null) {
                rtmpPublisher.stop();
            }

            sendState(UStreamStateListener.State.STOP.details("streaming stop."), null);
            setState(STATE_PREVIEWED);
        }
    }

    @Override
    public final void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        // From the prepared state this starts the preview and moves to previewed; while recording
        // it restarts video on the new surface and leaves the state as it is, so streaming
        // continues.
        if (state == STATE_PREPARED) {
            cameraStreamer.startVideo(surfaceTexture, visualWidth, visualHeight);
            setState(STATE_PREVIEWED);
            return;
        }

        if (isRecording()) {
            cameraStreamer.startVideo(surfaceTexture, visualWidth, visualHeight);
            return;
        }

        L.e(logTag, "startPreview failed & not in prepared state ignore, state = " + getStateName());
    }

    @Override
    public final void updatePreview(int visualWidth, int visualHeight) {
        if (cameraStreamer == null) {
            return;
        }
        // No state check: once the streamer exists, the new view size goes straight to the video
        // pipeline.
        cameraStreamer.videoPipeline.setResolution(visualWidth, visualHeight);
    }

    @Override
    public final void stopPreview(boolean releaseTexture) {
        // Mirrors startPreview: from previewed it returns to prepared, while recording it stops
        // only the video output and keeps the recording state.
        if (state == STATE_PREVIEWED) {
            cameraStreamer.stopVideo(releaseTexture);
            setState(STATE_PREPARED);
            return;
        }

        if (isRecording()) {
            cameraStreamer.stopVideo(releaseTexture);
            return;
        }

        L.w(logTag, "stopPreview failed & not in previewed state ignore, state = " + getStateName());
    }

    @Override
    public final boolean switchCamera() {
        // Allowed only while previewing or recording, since the camera is open only then.
        if (state != STATE_PREVIEWED && !isRecording()) {
            L.w(logTag, "switch camera failed, not in previewed state ignore, state = " + getStateName());
            return false;
        }
        return cameraStreamer.switchCamera();
    }

    @Override
    public final void onDestroy() {
        // The base class is torn down first; the engine fields are then nulled under the lock, so
        // later calls hit their null checks and do nothing.
        super.onDestroy();
        synchronized (lock) {
            if (null != cameraStreamer) {
                cameraStreamer.release();
                cameraStreamer = null;
            }
            if (null != audioCore) {
                audioCore.release();
                audioCore = null;
            }
            setState(STATE_IDLE);
        }
    }

    /**
     * 获取最新修改了的视频分辨率
     */
    @Override
    @Deprecated
    public final USize getVideoOutputSize() {
        // Kept as an alias of getMediaOutputSize for older callers.
        return getMediaOutputSize();
    }

    /**
     * 获取最新修改了的摄像头采集分辨率
     */
    @Override
    @Deprecated
    public final USize getCameraPreviewSize() {
        return getMediaPreviewSize();
    }

    @Override
    public final boolean toggleFlashMode() {
        // Needs the camera open (previewed or recording); otherwise logs and returns false without
        // touching the flash.
        if (cameraStreamer == null || (state != STATE_PREVIEWED && !isRecording())) {
            L.w(logTag, "toggle flash mode failed & current state = " + getStateName());
            return false;
        }
        return cameraStreamer.toggleFlash();
    }

    /**
     * 获取闪光灯是否已开启
     */
    @Override
    public final boolean isFlashModeOn() {
        if (null != cameraStreamer) {
            return cameraStreamer.isFlashModeOn();
        }
        L.w(logTag, "judge flash mode failed & call after camera opened.");
        return false;
    }

    @Override
    public final boolean setZoomByPercent(float targetPercent) {
        // The percent goes to the streamer unchecked here; without a streamer the call returns
        // false.
        if (cameraStreamer != null) {
            return cameraStreamer.setZoom(targetPercent);
        }
        return false;
    }

    @Override
    public final float getDrawFps() {
        synchronized (lock) {
            // Reads under the session lock so onDestroy cannot clear the streamer between the
            // check and the call; 0 means no streamer.
            return cameraStreamer == null ? 0f : cameraStreamer.getDrawFps();
        }
    }

    /**
     * 提供在程序运行期间动态替换视频编码模式与参数, 运行状态{进入时机:activity.resume各阶段状态中}
     *
     * @return 编解码模式被切换, 返回true, 否则返回false
     */
    @Override
    @Deprecated
    public final boolean toggleCodecMode() {
        // Always returns false, so the codec chosen at preparation stays for the whole session.
        return false;
    }

    /**
     * @return 返回当前编码器编码模式, 未初始化时返回 -1
     */
    @Override
    public final int getCodecMode() {
        // -1 before options exist, the same value AVOptions uses for no codec.
        if (null == avOptions) {
            return -1;
        }
        return avOptions.codecMode;
    }

    /**
     * 截取屏幕当前视图
     */
    @Override
    public final void takeScreenShot(UScreenShotListener listener) {
        // The pipeline is checked and used under cameraStreamer.lock; without a streamer or
        // pipeline the listener is never called.
        if (cameraStreamer != null) {
            synchronized (cameraStreamer.lock) {
                if (cameraStreamer.videoPipeline != null) {
                    cameraStreamer.videoPipeline.takeScreenShot(listener);
                }
            }
        }
    }

    /**
     * 动态调整视频码率
     *
     * @param bitrate 非负比特率
     */
    @Override
    public final void adjustVideoBitrate(int bitrate) {
        // Below KitKat the request is dropped silently, matching the interface's TargetApi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (cameraStreamer != null) {
            synchronized (cameraStreamer.lock) {
                if (cameraStreamer.videoPipeline != null) {
                    cameraStreamer.videoPipeline.setBitrate(bitrate);
                }
            }
        }
    }

    /**
     * 动态调整视频帧率, 不超过摄像头支持的最大帧率
     *
     * @param fps 非负帧率
     */
    @Override
    public final void adjustVideoFps(int fps) {
        if (cameraStreamer != null) {
            synchronized (cameraStreamer.lock) {
                int targetFps;
                // 摄像头帧率范围以 1000 为单位
                if (fps > cameraStreamer.options.previewMaxFps / 1000) {
                    targetFps = cameraStreamer.options.previewMaxFps / 1000;
                } else {
                    targetFps = fps;
                }
                if (cameraStreamer.videoPipeline != null) {
                    cameraStreamer.videoPipeline.setFps(targetFps);
                }
            }
        }
    }

    /**
     * 动态调整是否对前置摄像头的采集数据进行水平翻转{左右翻转}
     *
     * @param isFlip true/false
     */
    @Override
    public final void frontCameraFlipHorizontal(boolean isFlip) {
        // The flag is stored before the state check, so in the idle state it is kept for the next
        // preparation even though the warning is logged.
        avOptions.isFrontCameraOutputNeedFlip = isFlip;
        if (state != STATE_PREVIEWED && !isRecording() && state != STATE_PREPARED) {
            L.w(logTag, "front camera flip horizontal failed & not in previewed state & state = " + getStateName());
            return;
        }
        // Flushing the pipeline makes the new flip setting apply from the next frame on.
        synchronized (cameraStreamer.lock) {
            if (cameraStreamer.videoPipeline != null) {
                cameraStreamer.videoPipeline.flush();
            }
        }
    }

    /**
     * 获取指定的滤镜类型: 0 为 cpu, 1 为 gpu
     */
    @Override
    public final int getFilterMode() {
        // -1 before options exist, otherwise the mode fixed at preparation.
        if (null == avOptions) {
            return -1;
        }
        return avOptions.filterMode;
    }

    /**
     * 设置处理后视频帧的回调
     */
    @Override
    public final void setOnProcessedFrameListener(OnProcessedFrameListener listener) {
        // Ignored before the pipeline exists; the listener is not kept for a pipeline created
        // later.
        if (cameraStreamer != null) {
            if (cameraStreamer.videoPipeline != null) {
                cameraStreamer.videoPipeline.setProcessedFrameListener(listener);
            }
        }
    }

    /**
     * 传递外部采集到的音频数据; 传入 null 时切回本地采集
     *
     * @param data 采集到的音频数据
     */
    @Override
    public final void deliverLocalAudioFrame(AudioBufferFrame data) {
        // Frames are dropped without a log unless the mixer exists and streaming is active. The
        // local reference keeps the same mixer object from the check to the call, even if
        // onDestroy clears the field meanwhile.
        AudioCore mixer = audioCore;
        if (null != mixer && isRecording()) {
            mixer.deliverLocalAudioFrame(data);
        }
    }

    /**
     * 以外部接入和上传的方式来替代本地采集的视频{单一上传}, 仅在 GPU 滤镜模式下生效
     *
     * @param videoFrame     - 数据帧
     * @param remotePosition - 远端画面的位置
     */
    @Override
    public final void deliverRemoteVideoFrame(ImageBufferFrame videoFrame, UPosition remotePosition) {
        if (cameraStreamer != null) {
            // Stores the frame and its position on the GPU pipeline; in CPU mode or before
            // preparation the call is ignored.
            if (cameraStreamer.videoPipeline != null && cameraStreamer.options.filterMode == 1) {
                GpuFilterEnv gpuCore = (GpuFilterEnv) cameraStreamer.videoPipeline;
                gpuCore.remoteFrame = videoFrame;
                gpuCore.remotePosition = remotePosition;
            }
        }
    }

    @Override
    public final UVideoCPUFilter acquireVideoCPUFilter() {
        UVideoCPUFilter videoFilter = null;
        // The cast relies on filter mode 0 meaning the pipeline is a CpuFilterEnv; in GPU mode or
        // before preparation null is returned.
        if (cameraStreamer != null && cameraStreamer.options.filterMode == 0) {
            videoFilter = ((CpuFilterEnv) cameraStreamer.videoPipeline).acquireFilter();
        }
        return videoFilter;
    }

    @Override
    public final void releaseVideoCPUFilter() {
        // The CPU-mode counterpart of acquire; in GPU mode nothing happens.
        if (cameraStreamer != null && cameraStreamer.options.filterMode == 0) {
            ((CpuFilterEnv) cameraStreamer.videoPipeline).releaseFilter();
        }
    }

    @Override
    public final void setVideoCPUFilter(UVideoCPUFilter videoCPUFilter) {
        // Only applied in CPU mode; in GPU mode the filter is ignored rather than kept.
        if (cameraStreamer != null && cameraStreamer.options.filterMode == 0) {
            ((CpuFilterEnv) cameraStreamer.videoPipeline).setFilter(videoCPUFilter);
        }
    }

    @Override
    public final UVideoGPUFilter acquireVideoGPUFilter() {
        UVideoGPUFilter videoFilter = null;
        // The GPU-mode counterpart of acquireVideoCPUFilter, returning null in CPU mode or before
        // preparation.
        if (cameraStreamer != null && cameraStreamer.options.filterMode == 1) {
            videoFilter = ((GpuFilterEnv) cameraStreamer.videoPipeline).acquireFilter();
        }
        return videoFilter;
    }

    @Override
    public final void releaseVideoGPUFilter() {
        // Only acts in GPU mode; in CPU mode nothing happens.
        if (cameraStreamer != null && cameraStreamer.options.filterMode == 1) {
            ((GpuFilterEnv) cameraStreamer.videoPipeline).releaseFilter();
        }
    }

    @Override
    public final void setVideoGPUFilter(UVideoGPUFilter videoGPUFilter) {
        // Only applied in GPU mode; in CPU mode the filter is ignored rather than kept.
        if (cameraStreamer != null && cameraStreamer.options.filterMode == 1) {
            ((GpuFilterEnv) cameraStreamer.videoPipeline).setFilter(videoGPUFilter);
        }
    }

    @Override
    public final void setAudioCPUFilter(UAudioCPUFilter audioCPUFilter) {
        // Audio filters do not depend on the video filter mode, only on the audio engine existing.
        if (audioCore != null) {
            audioCore.setAudioFilter(audioCPUFilter);
        }
    }

    @Override
    public final UAudioCPUFilter acquireAudioCPUFilter() {
        UAudioCPUFilter audioFilter = null;
        if (audioCore != null) {
            audioFilter = audioCore.acquireAudioFilter();
        }
        return audioFilter;
    }

    @Override
    public final void releaseAudioCPUFilter() {
        if (audioCore != null) {
            audioCore.releaseAudioFilter();
        }
    }

    /**
     * 获取当前的视频码率（实时空间带宽）, 返回0代表码率统计不可用
     */
    @Override
    public final int getVideoBitrate() {
        // A live measurement from the video engine, unlike getAudioBitrate, which returns the
        // configured value.
        return cameraStreamer == null ? 0 : cameraStreamer.getVideoBitrate();
    }

    /**
     * 获取配置的音频码率, 返回0代表不可用
     */
    @Override
    public final int getAudioBitrate() {
        // The configured AAC bitrate from the stream config, not a measured rate.
        return audioCore == null ? 0 : audioCore.audioConfig.bitrate;
    }

    @Override
    public final void setOnCameraSessionListener(UCameraSessionListener listener) {
        // Takes effect only if set before prepareEnvironment builds the streamer.
        cameraSessionListener = listener;
    }
}
