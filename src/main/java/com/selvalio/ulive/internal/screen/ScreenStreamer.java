/*
 * Streams the device screen plus captured audio to an RTMP server, using BaseStreamer's lock,
 * state, publisher and listener helpers. prepareEnvironment checks permissions, builds a
 * ScreenVideoStream and an AudioCore, prepares the video, starts the audio and the publisher, and
 * enters STATE_PREPARED. onAuthorized moves to STATE_RECORDING, starts screen capture into
 * packetListener, connects rtmpPublisher and feeds audio packets to the same listener.
 * stopRecording undoes this back to STATE_PREPARED, and onDestroy releases both pipelines and
 * returns to STATE_IDLE.
 */
package com.selvalio.ulive.internal.screen;

import android.Manifest;
import android.os.Build;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ucommon.xlog.Log;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.UScreenStreaming;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.internal.BaseStreamer;
import com.selvalio.ulive.internal.audio.AudioCore;
import com.selvalio.ulive.internal.audio.AudioConfig;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;
import com.selvalio.ulive.internal.utils.camera.CameraManager;

public final class ScreenStreamer extends BaseStreamer implements UScreenStreaming {

    private static String logTag = "UEasyStreaming";
    /**
     * All three must be granted, or prepareEnvironment reports the missing ones and fails.
     */
    private static final String[] requiredPermissions =
            new String[] { //
                    Manifest.permission.RECORD_AUDIO, //
                    Manifest.permission.READ_PHONE_STATE, //
                    Manifest.permission.WRITE_EXTERNAL_STORAGE //
            };

    /**
     * Both pipelines are null until prepareEnvironment and again after onDestroy; the filter and
     * bitrate methods check for that.
     */
    private AudioCore audioPipeline;
    private ScreenVideoStream screenVideo;

    public ScreenStreamer() {
        super();
    }

    @Override
    public final boolean prepareEnvironment() {
        synchronized (lock) {
            // Checked first, so nothing is built when a permission is missing; the error carries
            // the text from getMissingPermissions.
            if (Utils.lacksPermissions(UStreamingContext.APP_CONTEXT, requiredPermissions)) {
                String msg = getMissingPermissions(requiredPermissions);
                Log.e(logTag, msg);
                sendError(UStreamStateListener.Error.UNKNOWN.details(msg), null);
                return false;
            }

            // 调整分辨率
            CameraManager.chooseResolution(avOptions);
            // 视频采集
            screenVideo = new ScreenVideoStream(avOptions);
            // 音频采集
            AudioConfig audioConfig =
                    new AudioConfig(avOptions.audioSampleRate, //
                            avOptions.audioSource, //
                            avOptions.audioChannelConfig,//
                            avOptions.audioFormat);
            AudioStreamConfig audioStreamConfig = new AudioStreamConfig(audioConfig, avOptions.audioBitrate, avOptions.audioAacProfile, avOptions.audioBufferQueueNum);
            audioPipeline = new AudioCore(audioStreamConfig);
            // audio and video prepare
            if (!screenVideo.prepare()) {
                sendError(UStreamStateListener.Error.VIDEO_PREPARE_FAILED.details("sorry, video streaming env prepare failed."), null);
                L.d(logTag, avOptions.toString());
                return false;
            }

            if (!audioPipeline.start()) {
                screenVideo.release();
                sendError(UStreamStateListener.Error.AUDIO_PREPARE_FAILED.details("sorry, audio streaming env prepare failed."), null);
                L.d(logTag, avOptions.toString());
                return false;
            }

            // The publisher starts at prepare time; the server connection waits for onAuthorized.
            startPublisher();

            sendState(UStreamStateListener.State.PREPARED.details("audio and video streaming env prepare succeed."), null);
            setState(STATE_PREPARED);
            avOptions.prepared = true;
            return true;
        }
    }

    // 开始录制
    @Override
    public final void onAuthorized() {
        synchronized (lock) {
            stopNotified = ioErrorNotified = true;
            // Any state but prepared, such as already recording, is logged and ignored.
            if (state != STATE_PREPARED) {
                L.w(logTag, "stream start failed & not in prepared state ignore & current state = " + getStateName());
                return;
            }
            // url info
            // 重置RTMP Url变量
            avOptions.streamUrl = streamingProfile.getStreamUrl();
            // State becomes recording before capture starts, and each failure path below sets it
            // back to prepared.
            setState(STATE_RECORDING);
            avOptions.publishParams = urlInfo.url;
            sendState(UStreamStateListener.State.CONNECTING.details("start connecting stream server."), null);
            // Capture starts before connect, so the server is contacted only when
            // requestScreenCapture succeeds; packetListener receives the video packets.
            boolean videoStarted = screenVideo.startRtmp(packetListener);
            if (!videoStarted) {
                setState(STATE_PREPARED);
                sendError(UStreamStateListener.Error.UNKNOWN.details("screen capture need system version >= Android 5.0."), null);
                return;
            } else {
                rtmpPublisher.connect(avOptions.streamUrl, avOptions.publishParams);
            }

            // Audio feeding starts after connect. If it fails, the capture and the connection
            // stop and the state goes back to 106 so authorization can run again.
            boolean audioStarted = audioPipeline.feedPacket(packetListener);
            boolean started = (audioStarted && videoStarted);

            if (!started) {
                if (!audioStarted) {
                    screenVideo.stopRtmp();
                    rtmpPublisher.stop();
                    setState(STATE_PREPARED);
                    sendError(UStreamStateListener.Error.IOERROR.details("start audio error."), null);
                }
                if (!videoStarted) {
                    setState(STATE_PREPARED);
                    sendError(UStreamStateListener.Error.IOERROR.details("start video error."), null);
                }

            }
        }
    }

    @Override
    public final void stopRecording() {
        synchronized (lock) {
            // authorized is cleared on every call, before the recording check.
            authorized = false;

            if (!isRecording()) {
                return;
            }
            // Teardown runs screen capture, then audio, then the publisher, and skips any that is
            // null.
            if (null != screenVideo) {
                screenVideo.stopRtmp();
            }
            if (null != audioPipeline) {
                audioPipeline.stop();
            }
            if (null != rtmpPublisher) {
                rtmpPublisher.stop();
            }
            sendState(UStreamStateListener.State.STOP.details("streaming stop."), null);
            // The state check in onAuthorized accepts prepared, so it can be called again.
            setState(STATE_PREPARED);
        }
    }

    @Override
    public final void onDestroy() {
        // Base teardown runs first, outside this class's lock, and then both pipelines are
        // released and nulled.
        super.onDestroy();
        synchronized (lock) {
            if (null != screenVideo) {
                screenVideo.release();
                screenVideo = null;
            }
            if (null != audioPipeline) {
                audioPipeline.release();
                audioPipeline = null;
            }
            setState(STATE_IDLE);
        }
    }

    @Override
    public final void setAudioCPUFilter(UAudioCPUFilter filter) {
        // The three filter methods do not take lock and do nothing without an audio pipeline;
        // acquire then returns null.
        if (null != audioPipeline) {
            audioPipeline.setAudioFilter(filter);
        }
    }

    @Override
    public final UAudioCPUFilter acquireAudioCPUFilter() {
        if (null != audioPipeline) {
            return audioPipeline.acquireAudioFilter();
        }
        return null;
    }

    @Override
    public final void releaseAudioCPUFilter() {
        if (null != audioPipeline) {
            audioPipeline.releaseAudioFilter();
        }
    }


    @Override
    public void takeScreenShot(final UScreenShotListener listener) {
        if (null != screenVideo) {
            // 录屏模式下截图不做处理
            synchronized (screenVideo.lock) {
            }
        }
    }

    @Override
    public void adjustVideoBitrate(final int bitrate) {
        // Skipped below API 19 (KitKat) or without screenVideo. The recorder is read under
        // screenVideo.lock because release nulls it under that lock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || null == screenVideo) return;
        synchronized (screenVideo.lock) {
            if (null != screenVideo.recorder) {
                screenVideo.recorder.setBitrate(bitrate);
            }
        }
    }

    @Override
    public void adjustVideoFps(int fps) {

    }



    @Override
    public int getVideoBitrate() {
        // Returns 0 before prepareEnvironment or after onDestroy.
        return screenVideo != null? screenVideo.getBitrate() : 0;
    }

    @Override
    public int getAudioBitrate() {
        // Reads the bitrate field of the pipeline's audioConfig, or 0 without a pipeline.
        return audioPipeline != null ? audioPipeline.audioConfig.bitrate : 0;
    }

    @Override
    public int getCodecMode() {
        // Returns -1 when no options are set.
        return avOptions == null ? -1 : avOptions.codecMode;
    }
}
