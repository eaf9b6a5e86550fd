/*
 * Owns one streaming session. prepare turns a UStreamingProfile into shared AVOptions and builds
 * the video client, audio client and RTMP publisher; destroy tears them down and returns to the
 * idle state. Lifecycle calls and the metric getters take the same lock. The publisher reports
 * connection, send, close and buffer events through the PublisherListener methods. These turn the
 * events into state or error notifications posted to the main thread through MainExecutor, so
 * listener callbacks arrive there in posting order.
 */
package com.selvalio.ulive.core;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.cloud.CloudAdapterManager;
import com.selvalio.ulive.helper.AVOptionsHelper;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.internal.utils.a.StreamErrorEvent;
import com.selvalio.ulive.internal.utils.a.StreamStateEvent;
import com.selvalio.ulive.internal.IMediaStreamer;

public final class EasyStreamer implements RtmpPublisher.PublisherListener {

    static final String TAG = "UEasyStreaming";

    /**
     * Guards state, the clients and the publisher across prepare, destroy, setState and the metric
     * getters.
     */
    final Object lock = new Object();
    UStreamStateListener streamStateListener;
    UCameraSessionListener cameraSessionListener;

    AVOptions options = new AVOptions();
    VideoClient videoClient;
    AudioClient audioClient;
    RtmpPublisher publisher;
    /**
     * Built in prepare; wraps publisher so that frames handed to send are queued on its work
     * handler.
     */
    RtmpPacket packetSink;
    /**
     * The streamer starts idle. prepare runs only from this state, and destroy returns it here.
     */
    int state = IMediaStreamer.STATE_IDLE;
    private boolean started = false;

    UStreamingProfile profile;

    /**
     * Creates the MainExecutor singleton early; its Handler is bound to the main looper, so the
     * thread calling this constructor does not matter.
     */
    public EasyStreamer() {
        MainExecutor.getInstance();
    }

    /**
     * 准备推流器
     */
    public final boolean prepare(UStreamingProfile profile) {
        synchronized (lock) {
            // A second prepare without destroy is rejected, so live clients and the publisher are
            // never rebuilt over.
            if (state != IMediaStreamer.STATE_IDLE) {
                Logger.debug(TAG,  "lifecycle->streaming->prepare-> not in idle state, ignore, current state = "+this.getStateName());
                return false;
            }

            // Posted rather than called directly, so the listener sees PREPARING on the main
            // thread, possibly after this method has already returned.
            notifyState(UStreamStateListener.State.PREPARING.details("start init audio and video streaming env."), null);

            this.profile = profile;

            options.filterMode = profile.getFilterProfile().getFilterMode();

            // AAC LC
            options.mediacodecAACProfile = 2;
            options.mediacodecAACSampleRate = profile.getAudioProfile().getSamplerate();
            options.mediacodecAACChannelCount = profile.getAudioProfile().getChannels();
            options.mediacodecAACBitRate = profile.getAudioProfile().getBitrate();
            // Queue depths below 2 are raised to 2: a profile value of 0 or 1 becomes 2, while 4
            // stays 4.
            if (profile.getAudioProfile().getBufferQueueNums() >=2) {
                options.audioBufferQueueNum = profile.getAudioProfile().getBufferQueueNums();
            } else {
                options.audioBufferQueueNum = 2;
            }

            options.audioRecoderFormat = profile.getAudioProfile().getFormat();
            // A channel count of 1 selects mono input; any other count selects stereo.
            options.audioRecoderChannelConfig = profile.getAudioProfile().getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            // Derived audio sizes: a sample rate of 44100 gives a slice of 4410, a read buffer of
            // 8820 bytes, and the same 8820 as the AAC encoder's max input size.
            options.audioRecoderSliceSize = options.mediacodecAACSampleRate / 10;
            options.audioRecoderBufferSize = options.audioRecoderSliceSize << 1;
            options.mediacodecAACMaxInputSize = options.audioRecoderBufferSize;
            options.audioRecoderSource = MediaRecorder.AudioSource.DEFAULT;
            options.audioRecoderSampleRate = options.mediacodecAACSampleRate;
            options.renderingMode = profile.getFilterProfile().getRenderingMode();

           options.mediacodecAVCBitRate = profile.getVideoProfile().getBitrate();

            if (profile.getCameraProfile().getVideoBufferQueueNum() >= 2) {
                options.videoBufferQueueNum = profile.getCameraProfile().getVideoBufferQueueNum();
            } else {
                options.videoBufferQueueNum = 2;
            }

            options.mediacodecAVCIFrameInterval = profile.getVideoProfile().getIFrameInterval();

            options.senderQueueLength = 150;

            options.videoCaptureOrientation = profile.getVideoProfile().getCaptureOrientation();
            options.isFrontCameraNeedFlip = profile.getCameraProfile().isFrontCameraFlip();

            options.printDetailMsg = false;
            // UCloud Adaptering ====>

            Logger.debug(TAG, "lifecycle->AVOptions->before ucloud adapter->"+options.toString());
            // The field is reassigned to whatever the adapter returns, so the checks, the clients
            // and the publisher below all work on that instance.
            options = CloudAdapterManager.applyCloudAdapter(options);
            Logger.debug(TAG, "lifecycle->AVOptions->after ucloud adapter->"+options.toString());
            AVOptionsHelper.checkOptions(options);

            AVOptionsHelper.checkEncoderOptions(options);

            AVOptionsHelper.applyProfile(options, profile);
            Logger.debug(TAG, "lifecycle->AVOptions->final->"+options.toString());

            // The video client gets a main-looper Handler; the camera session listener is attached
            // only if it was set before prepare.
            videoClient = new VideoClient(options, new Handler(Looper.getMainLooper()));
            if (null != cameraSessionListener) {
                videoClient.setCameraSessionListener(cameraSessionListener);
            }
            audioClient = new AudioClient(options);


            // On failure the state stays idle and the clients created so far remain assigned;
            // destroy releases them.
            if (!videoClient.prepare(profile)) {
                notifyError(UStreamStateListener.Error.VIDEO_PREPARE_FAILED.details("sorry, video streaming env prepare failed."), null);
                Logger.debug(TAG, options.toString());
                return false;
            }

            if (!audioClient.prepare()) {
                notifyError(UStreamStateListener.Error.AUDIO_PREPARE_FAILED.details("sorry, audio streaming env prepare failed."), null);
                Logger.debug(TAG, options.toString());
                return false;
            }

            // The publisher is created only when both clients prepared, so after a failed prepare
            // publisher stays null and getStreamInfo returns null.
            publisher = new RtmpPublisher();
            publisher.setup(options);

            // Registers this object for the connect, send, close and overflow callbacks below.
            publisher.workHandler.setListener(this);

            // The publisher field is read on every send, so packets that arrive after destroy
            // cleared it are dropped.
            packetSink = new RtmpPacket() {
                @Override
                public void send(RtmpFrame x, int type) {
                    if (null != publisher) {
                        publisher.workHandler.enqueue(x, type);
                    }
                }
            };
            notifyState(UStreamStateListener.State.PREPARED.details("audio and video streaming env prepare succeed."), null);
            // The notification and the state change both happen under the lock, so a concurrent
            // prepare or destroy cannot run between them.
            setState(IMediaStreamer.STATE_PREPARED);

            // done becomes true only here, after every earlier step succeeded.
            options.done = true;

            Logger.debug(TAG, "lifecycle->config->"+options.toString());
            return true;
        }
    }


    /**
     * Reads state without the lock; true only after onConnected reported success (STATE_RECORDED)
     * or in STATE_RECORDING.
     */
    public final boolean isStreaming() {
        return state == IMediaStreamer.STATE_RECORDED || state == IMediaStreamer.STATE_RECORDING;
    }

    /**
     * 停止推流器，准备下一次推流
     */
    public final void destroy() {
        // Tears down the publisher, then the video client, then the audio client, nulling each so
        // a second destroy finds nothing to release. It always ends in STATE_IDLE, even after a
        // failed prepare, so prepare can run again.
        synchronized (lock) {
            if (null != publisher) {
                publisher.destroy();
                publisher = null;
            }
            if (null != videoClient) {
                videoClient.destroy();
                videoClient = null;
            }
            if (null != audioClient) {
                audioClient.release();
                audioClient = null;
            }
            setState(IMediaStreamer.STATE_IDLE);
            Logger.debug(TAG, "EasyStreaming,destroy()");
        }
    }

    /**
     * The publisher's address, or null before prepare succeeds and after destroy.
     */
    public final String getStreamInfo() {
        synchronized (lock) {
            return null == publisher ? null : publisher.getIpAddress();
        }
    }

    public static String getVersion() {
        return "1.4.5";
    }


    /**
     * Each metric getter reads under the lock and returns 0 when its source is null, that is
     * before prepare succeeds or after destroy.
     */
    public final float getPreviewFps() {
        float fps = 0;
        synchronized (lock) {
            fps = null == videoClient ? 0 : videoClient.getPreviewFps();
        }
        return fps;
    }

    public final float getSendFps() {
        float fps = 0;
        synchronized (lock) {
            fps = null == publisher ? 0 : publisher.getFrameRate();
        }
        return fps;
    }

    /**
     * Share of the publisher queue still free, sent as the extra value of NETWORK_BLOCK
     * notifications.
     */
    private float getBufferRatio() {
        float ratio = 0.0f;
        synchronized (lock) {
            ratio = null == publisher ? 0.0f : publisher.getQueueFreeRatio();
        }
        return ratio;
    }


    public final int getAVSpeed() {
        int speed = 0;
        synchronized (lock) {
            speed = null == publisher ? 0 : publisher.getSendSpeed();
        }
        return speed;
    }


    @Override
    public final void onConnected(int result) {
        // A result of 0 posts CONNECTED then START and moves to STATE_RECORDED; any other result
        // posts IOERROR with code -1001, then STOP, and leaves the state unchanged.
        if (0 == result) {
            notifyState(UStreamStateListener.State.CONNECTED.details("connect server succeed."), null);
            notifyState(UStreamStateListener.State.START.details("streaming start."), null);
            setState(IMediaStreamer.STATE_RECORDED);
        } else {
            notifyError(UStreamStateListener.Error.IOERROR.details("connect server failed."), -1001);
            notifyState(UStreamStateListener.State.STOP.details("streaming stop."), null);
        }
    }

    @Override
    public final void onFrameSent() {
        // Posts IOERROR with code -1002 followed by STOP; the state field is not changed here.
        notifyError(UStreamStateListener.Error.IOERROR.details("send data to server failed, tcp disconnected or other network error."), -1002);
        notifyState(UStreamStateListener.State.STOP.details("streaming stop."), null);
    }

    @Override
    public final void onClosed(int result) {
        // 0 posts STOP; any other result posts IOERROR with code -1003 and no STOP.
        if (0 == result) {
            notifyState(UStreamStateListener.State.STOP.details("streaming stop successed."), null);
        } else {
            notifyError(UStreamStateListener.Error.IOERROR.details("streaming stop failed."), -1003);
        }
    }

    @Override
    public final void onBufferOverflow() {
        // getBufferRatio takes the lock, so this callback waits while prepare or destroy is
        // running.
        notifyState(UStreamStateListener.State.NETWORK_BLOCK.details("network block."), getBufferRatio());
    }


    void setState(int state) {
        // The lock is reentrant, so calls from inside prepare and destroy do not block.
        synchronized (lock) {
            this.state = state;
        }
    }

    /**
     * Unlocked read used for log text; values outside the six listed constants print unknown.
     */
    String getStateName() {
        switch (state) {
            case IMediaStreamer.STATE_IDLE:
                return "STATE_IDLE";
            case IMediaStreamer.STATE_PREVIEWING:
                return "STATE_PREVIEWING";
            case IMediaStreamer.STATE_PREVIEWED:
                return "STATE_PREVIEWED";
            case IMediaStreamer.STATE_RECORDING:
                return "STATE_RECORDING";
            case IMediaStreamer.STATE_RECORDED:
                return "STATE_RECORDED";
            case IMediaStreamer.STATE_PREPARED:
                return "STATE_PREPARED";
            default:
                return "unknown";
        }
    }


    /**
     * Without a listener the event is dropped; with one, the listener reference is captured in the
     * event at posting time and invoked later on the main thread.
     */
    void notifyState(UStreamStateListener.State state, Object extra) {
        if (null != streamStateListener) {
            MainExecutor.getInstance().post(new StreamStateEvent(streamStateListener, state, extra));
        }
    }

    /**
     * Same path as notifyState; extra carries the numeric error code, such as -1001, or null.
     */
    void notifyError(UStreamStateListener.Error error, Object extra) {
        if (null != streamStateListener) {
            MainExecutor.getInstance().post(new StreamErrorEvent(streamStateListener, error, extra));
        }
    }

}
