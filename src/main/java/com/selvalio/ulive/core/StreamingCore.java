/*
 * StreamingCore runs one live-streaming session: prepare turns a UStreamingProfile into AVOptions,
 * passes them through the cloud adapter and AVOptionsHelper, then builds the video pipeline, the
 * audio core and an RtmpPublisher on its own HandlerThread. streamSink hands encoded frames to the
 * publisher's WorkHandler queue. Publisher callbacks become state and error events that
 * MainExecutor posts to the stream listener. Lifecycle fields are guarded by lock and publisher
 * internals by publisher.lock. prepare runs only from the idle state, and release returns the
 * object to it.
 */
package com.selvalio.ulive.core;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.selvalio.ulive.UBuild;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamStateListener.Error;
import com.selvalio.ulive.UStreamStateListener.State;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.cloud.CloudAdapter;
import com.selvalio.ulive.helper.AVOptionsHelper;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.audio.AudioConfig;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;
import com.selvalio.ulive.internal.audio.AudioCore;
import com.selvalio.ulive.internal.utils.a.StreamErrorEvent;
import com.selvalio.ulive.internal.utils.a.StreamStateEvent;
import com.selvalio.ulive.packets.rtmp.AmfWriter;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

public final class StreamingCore implements RtmpPublisher.PublisherListener {

    /**
     * State codes. Within this class setState is only called with STATE_PREPARED, STATE_RECORDED
     * and STATE_IDLE. isActive treats STATE_RECORDING and STATE_RECORDED as streaming.
     */
    static final int STATE_IDLE = 101;
    static final int STATE_PREVIEWING = 102;
    static final int STATE_PREVIEWED = 103;
    static final int STATE_RECORDING = 104;
    static final int STATE_RECORDED = 105;
    static final int STATE_PREPARED = 106;

    final static String TAG = "UEasyStreaming";
    /**
     * Guards state, publisher, videoCore and audioCore for prepare, release, setState and the
     * metric getters.
     */
    final Object lock = new Object();

    /**
     * Replaced during prepare by the object that CloudAdapter.applyCloudConfig returns, so keep no
     * references to the initial instance.
     */
    AVOptions config = new AVOptions();

    RtmpPacket streamSink;
    RtmpPublisher publisher;

    VideoPipelineManager videoCore;
    AudioCore audioCore;

    int state = STATE_IDLE;

    private boolean pending = false;

    UStreamingProfile profile;

    UStreamStateListener streamStateListener;

    UCameraSessionListener cameraSessionListener;

    /**
     * Calls getInstance so the executor singleton is created when the core is built, before any
     * event is posted.
     */
    public StreamingCore() {
        MainExecutor.getInstance();
    }

    /**
     * Returns false without side effects unless the state is idle. On a video or audio failure it
     * returns false with the state still idle. Only on success does the state become
     * STATE_PREPARED.
     */
    public final boolean prepare(UStreamingProfile profile) {
        synchronized (lock) {
            if (!(state == STATE_IDLE)) {
                Logger.debug(TAG, "lifecycle->streaming->prepare->"
                        + " not in idle state, ignore, current state = " + getStateName());
                return false;
            }

            notifyState(State.PREPARING.details("start init audio and video streaming env."), null);

            this.profile = profile;
            config.filterMode = profile.getFilterProfile().getFilterMode();
            config.audioAacProfile = 2;

            config.audioSampleRate = profile.getAudioProfile().getSamplerate();
            config.audioChannels = profile.getAudioProfile().getChannels();
            config.audioBitrate = profile.getAudioProfile().getBitrate();
            // Enforces at least two audio buffers: a profile value of 0 or 1 becomes 2, and 4
            // stays 4. The video queue check below follows the same rule.
            if (profile.getAudioProfile().getBufferQueueNums() >= 2) {
                config.audioBufferQueueNum = profile.getAudioProfile().getBufferQueueNums();
            } else {
                config.audioBufferQueueNum = 2;
            }

            config.audioFormat = profile.getAudioProfile().getFormat();
            // Any channel count other than 1 maps to stereo capture.
            if (profile.getAudioProfile().getChannels() == 1) {
                config.audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            } else {
                config.audioChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }

            // One tenth of the sample rate, at two bytes per sample: 44100 Hz gives 4410 samples
            // and 4410 << 1 = 8820 bytes. The byte count does not scale with the channel count.
            config.audioBufferSamples = (config.audioSampleRate / 10);
            config.audioBufferBytes = (config.audioBufferSamples << 1);
            config.audioEncodeBufferSize = config.audioBufferBytes;
            config.audioSource = MediaRecorder.AudioSource.DEFAULT;
            config.audioCodecSampleRate = config.audioSampleRate;

            config.renderingMode = profile.getFilterProfile().getRenderingMode();
            config.videoBitrate = profile.getVideoProfile().getBitrate();
            if (profile.getCameraProfile().getVideoBufferQueueNum() >= 2) {
                config.videoBufferQueueNum = profile.getCameraProfile().getVideoBufferQueueNum();
            } else {
                config.videoBufferQueueNum = 2;
            }
            config.iFrameInterval = profile.getVideoProfile().getIFrameInterval();
            // The capacity of the publisher's send queue, passed to WorkHandler below.
            config.sendQueueSize = 150;
            config.captureOrientation = profile.getVideoProfile().getCaptureOrientation();
            config.isFrontCameraOutputNeedFlip = profile.getCameraProfile().isFrontCameraFlip();
            // Cleared before the adapter runs, so the adapter sees options built only from the
            // profile.
            config.cloudConfigApplied = false;

            Logger.debug(TAG, "lifecycle->AVOptions->before ucloud adapter->"
                    + config.toString());

            // The debug logs on either side record the options before and after this replacement.
            config = CloudAdapter.applyCloudConfig(config);

            Logger.debug(TAG, "lifecycle->AVOptions->after ucloud adapter->"
                    + config.toString());

            // Runs after the cloud adapter, so normalization, validation and profile application
            // act on the adapted values in this fixed order.
            AVOptionsHelper.normalize(config);
            AVOptionsHelper.validate(config);
            AVOptionsHelper.applyProfile(config, profile);

            Logger.debug(TAG, "lifecycle->AVOptions->final->"
                    + config.toString());

            // The video pipeline gets a handler bound to the main looper.
            videoCore = new VideoPipelineManager(config, new Handler(Looper.getMainLooper()));
            // The camera listener is copied only here, so a listener assigned after prepare does
            // not reach this pipeline.
            if (cameraSessionListener != null) {
                videoCore.cameraSessionListener = cameraSessionListener;
            }
            audioCore = new AudioCore(new AudioStreamConfig(new AudioConfig(config.audioSampleRate, config.audioSource,
                    config.audioChannelConfig, config.audioFormat), config.audioBitrate, config.audioAacProfile, config.audioBufferQueueNum));

            // Video is prepared before audio starts, so an audio failure releases the
            // already-prepared video pipeline before returning.
            if (!videoCore.prepare(profile)) {
                notifyError(Error.VIDEO_PREPARE_FAILED.details("sorry, video streaming env prepare failed."), null);
                Logger.debug(TAG, config.toString());
                return false;
            }

            if (!audioCore.start()) {
                videoCore.release();
                notifyError(Error.AUDIO_PREPARE_FAILED.details("sorry, audio streaming env prepare failed."), null);
                Logger.debug(TAG, config.toString());
                return false;
            }

            publisher = new RtmpPublisher();
            // the publisher sends packets from its own worker thread
            synchronized (publisher.lock) {
                // The thread must be started before getLooper is called, or WorkHandler would get
                // no looper.
                publisher.workThread = new HandlerThread("RtmpPublisher-WorkHandlerThread");
                publisher.workThread.start();
                publisher.workHandler = new RtmpPublisher.WorkHandler(config.sendQueueSize,
                        new AmfWriter(config), publisher.workThread.getLooper());
            }
            synchronized (publisher.lock) {
                publisher.workHandler.setListener(this);
            }

            // Reads publisher once into a local, then checks workHandler under that publisher's
            // lock. A frame arriving with no publisher or handler is dropped silently.
            streamSink = new RtmpPacket() {
                @Override
                public final void send(RtmpFrame packet, int packetSize) {
                    RtmpPublisher current = publisher;
                    if (current != null) {
                        synchronized (current.lock) {
                            if (current.workHandler != null) {
                                current.workHandler.enqueue(packet, packetSize);
                            }
                        }
                    }
                }
            };

            // The PREPARED event is posted before the state changes, but both happen while lock is
            // held, so getters that use lock cannot see the intermediate state.
            notifyState(State.PREPARED.details("audio and video streaming env prepare succeed."), null);

            setState(STATE_PREPARED);
            config.prepared = true;
            Logger.debug(TAG, "lifecycle->config->" + config.toString());
            return true;
        }
    }

    public final boolean isActive() {
        return state == STATE_RECORDED || state == STATE_RECORDING;
    }

    /**
     * Tears down in the order publisher, video, audio. Pending send messages are discarded and the
     * worker looper is quit. Each part is null-checked, so calling release on a core that was
     * never prepared just sets the state to idle.
     */
    public final void release() {
        synchronized (lock) {
            if (publisher != null) {
                synchronized (publisher.lock) {
                    publisher.workHandler.removeCallbacksAndMessages(null);
                    publisher.workThread.quit();
                }
                publisher = null;
            }

            if (videoCore != null) {
                videoCore.release();
                videoCore = null;
            }

            if (audioCore != null) {
                audioCore.release();
                audioCore = null;
            }

            setState(STATE_IDLE);
            Logger.debug(TAG, "EasyStreaming,destroy()");
        }
    }

    /**
     * The getters below return null or zero until prepare has created the publisher or video core,
     * and again after release.
     */
    public final String getServerIpAddress() {
        synchronized (lock) {
            return publisher == null ? null : publisher.getIpAddress();
        }
    }

    public static String getVersion() {
        return UBuild.VERSION;
    }

    public final float getDrawFps() {
        synchronized (lock) {
            return videoCore == null ? 0.0f : videoCore.getVideoFps();
        }
    }

    public final float getSendFps() {
        synchronized (lock) {
            return publisher == null ? 0.0f : publisher.getFrameRate();
        }
    }

    /**
     * Reports the publisher queue's free ratio, which onBufferOverflow attaches as the extra of
     * NETWORK_BLOCK.
     */
    private float getBlockLevel() {
        synchronized (lock) {
            return publisher == null ? 0.0f : publisher.getQueueFreeRatio();
        }
    }

    public final int getAVSpeed() {
        synchronized (lock) {
            return publisher == null ? 0 : publisher.getSendSpeed();
        }
    }

    /**
     * A result code of 0 posts CONNECTED then START and moves to STATE_RECORDED. Any other code
     * posts IOERROR with extra -1001, then STOP, and leaves the state unchanged.
     */
    @Override
    public final void onConnected(int resultCode) {
        if (resultCode == 0) {
            notifyState(State.CONNECTED.details("connect server succeed."), null);
            notifyState(State.START.details("streaming start."), null);
            setState(STATE_RECORDED);
        } else {
            notifyError(Error.IOERROR.details("connect server failed."), -1001);
            notifyState(State.STOP.details("streaming stop."), null);
        }
    }

    /**
     * Always posts IOERROR with extra -1002, then STOP. The state is left unchanged.
     */
    @Override
    public final void onFrameSent() {
        notifyError(Error.IOERROR.details("send data to server failed, tcp disconnected or other network error."), -1002);
        notifyState(State.STOP.details("streaming stop."), null);
    }

    /**
     * A non-zero result posts only IOERROR with extra -1003, with no STOP event.
     */
    @Override
    public final void onClosed(int resultCode) {
        if (resultCode == 0) {
            notifyState(State.STOP.details("streaming stop successed."), null);
        } else {
            notifyError(Error.IOERROR.details("streaming stop failed."), -1003);
        }
    }

    @Override
    public final void onBufferOverflow() {
        notifyState(State.NETWORK_BLOCK.details("network block."), getBlockLevel());
    }

    void setState(int state) {
        synchronized (lock) {
            // Both branches end with this.state equal to the argument, so this is an assignment
            // under lock.
            this.state = this.state != state ? state : this.state;
        }
    }

    /**
     * Reads state without lock; used for log text only.
     */
    String getStateName() {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_PREVIEWING:
                return "STATE_PREVIEWING";
            case STATE_PREVIEWED:
                return "STATE_PREVIEWED";
            case STATE_RECORDING:
                return "STATE_RECORDING";
            case STATE_RECORDED:
                return "STATE_RECORDED";
            case STATE_PREPARED:
                return "STATE_PREPARED";
            default:
                return "unknown";
        }
    }

    /**
     * Events are dropped when no listener is set. Otherwise the listener captured at this moment
     * is posted with the event through MainExecutor, so delivery is asynchronous to the caller.
     */
    void notifyState(State event, Object extra) {
        if (streamStateListener != null) {
            MainExecutor.getInstance().post(
                    new StreamStateEvent(streamStateListener, event, extra));
        }
    }

    void notifyError(Error event, Object extra) {
        if (streamStateListener != null) {
            MainExecutor.getInstance().post(
                    new StreamErrorEvent(streamStateListener, event, extra));
        }
    }
}
