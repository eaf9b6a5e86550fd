/*
 * Builds and runs one live-streaming session. prepare turns a UStreamingProfile into AVOptions,
 * then creates the camera and audio sessions and an RTMP publisher that runs on its own handler
 * thread. It also exposes packetSink, the entry point for outgoing frames. Publisher results come
 * back through the PublisherListener callbacks, which become state and error events posted to the
 * stream state listener through MainExecutor. One lock guards the lifecycle state and the session
 * references: prepare runs only from idle, and destroy tears everything down and returns to idle
 * so prepare can run again.
 */
package com.selvalio.ulive.stream;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.HandlerThread;

import com.selvalio.ulive.UBuild;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.cloud.CloudAdapter;
import com.selvalio.ulive.core.MainExecutor;
import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.helper.AVOptionsHelper;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.audio.AudioConfig;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;
import com.selvalio.ulive.internal.audio.AudioCore;
import com.selvalio.ulive.internal.camera.session.CameraStreamer;
import com.selvalio.ulive.internal.utils.a.StreamErrorEvent;
import com.selvalio.ulive.internal.utils.a.StreamStateEvent;
import com.selvalio.ulive.packets.rtmp.AmfWriter;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;
import com.selvalio.ulive.internal.IMediaStreamer;

public final class StreamSession implements RtmpPublisher.PublisherListener {
    //当前状态与部分回调提示均使用TAG
    static final String TAG = "UEasyStreaming";

    //视频子会话
    CameraStreamer videoSession;
    //音频子会话
    AudioCore audioSession;

    /**
     * the object for synchronizing between threads
     */
    final Object lock = new Object();

    /**
     * Filled from the profile in prepare, then possibly replaced by the object CloudAdapter
     * returns, so other code should read this field again after prepare rather than keep an
     * earlier reference.
     */
    AVOptions options = new AVOptions();

    //接受音视频数据的类
    RtmpPublisher publisher;
    /**
     * Built in prepare; each send looks up the current publisher field at call time, so frames
     * sent after destroy has cleared the publisher are dropped instead of queued.
     */
    RtmpPacket packetSink;

    private boolean active = false;

    //101 idle, 102 previewing, 103 previewed, 104 recording, 105 recorded, 106 prepared
    int state;

    //参数
    UCameraSessionListener cameraListener;
    /**
     * Receives every state and error event; when it is null, notifyState and notifyError post
     * nothing.
     */
    UStreamStateListener streamStateListener;

    /**
     * Kept from the last prepare call; nothing in this class reads it after that assignment.
     */
    UStreamingProfile profile;

    /**
     * Streaming module common constructor
     */
    public StreamSession() {
        // A new session starts idle, which is the only state from which prepare proceeds.
        this.state = IMediaStreamer.STATE_IDLE;
        //初始化分发线程
        MainExecutor.getInstance();
    }

    /**
     * prepare Audio and Video environments（音视频环境预处理）
     *
     * @param profile
     *                 streaming configuration
     * @return true/false result
     */
    public boolean prepare(UStreamingProfile profile) {
        // The whole prepare sequence holds the lock, so destroy and the getters cannot see
        // half-built sessions.
        synchronized (lock) {
            if (this.state != IMediaStreamer.STATE_IDLE) {
                // A second prepare without destroy in between lands here and changes nothing.
                Logger.debug(TAG, "lifecycle->streaming->prepare-> not in idle state, ignore, current state = " + getStateName());
                return false;
            }

            notifyState(UStreamStateListener.State.PREPARING.details("start init audio and video streaming env."), null);

            //1 config to options
            this.profile = profile;
            this.options.filterMode = profile.getFilterProfile().getFilterMode();
            this.options.audioAacProfile = 2;
            this.options.audioSampleRate = profile.getAudioProfile().getSamplerate();
            this.options.audioChannels = profile.getAudioProfile().getChannels();
            this.options.audioBitrate = profile.getAudioProfile().getBitrate();
            // Queue depth has a floor of two: a configured 1 becomes 2, while 4 stays 4; the video
            // queue below follows the same rule.
            if (profile.getAudioProfile().getBufferQueueNums() >= 2)
                this.options.audioBufferQueueNum = profile.getAudioProfile().getBufferQueueNums();
            else
                this.options.audioBufferQueueNum = 2;
            this.options.audioFormat = profile.getAudioProfile().getFormat();
            if (profile.getAudioProfile().getChannels() == 1)//通道->通道数
                this.options.audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            else
                this.options.audioChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
            // One tenth of the sample rate, so at 44100 Hz the buffer holds 4410 samples; the
            // shift on the next line doubles that to 8820 bytes, which is also used as the encode
            // buffer size.
            this.options.audioBufferSamples = this.options.audioSampleRate / 10;
            this.options.audioBufferBytes = this.options.audioBufferSamples << 1;
            this.options.audioEncodeBufferSize = this.options.audioBufferBytes;
            this.options.audioSource = MediaRecorder.AudioSource.DEFAULT;
            this.options.audioCodecSampleRate = this.options.audioSampleRate;
            this.options.renderingMode = profile.getFilterProfile().getRenderingMode();
            this.options.videoBitrate = profile.getVideoProfile().getBitrate();
            if (profile.getCameraProfile().getVideoBufferQueueNum() >= 2)
                this.options.videoBufferQueueNum = profile.getCameraProfile().getVideoBufferQueueNum();
            else
                this.options.videoBufferQueueNum = 2;
            this.options.iFrameInterval = profile.getVideoProfile().getIFrameInterval();
            this.options.sendQueueSize = 150;
            this.options.captureOrientation = profile.getVideoProfile().getCaptureOrientation();
            this.options.isFrontCameraOutputNeedFlip = profile.getCameraProfile().isFrontCameraFlip();
            this.options.verbose = false;

            //apply cloud adapter config
            Logger.debug(TAG, "lifecycle->AVOptions->before nimbus adapter->" + options.toString());
            // The adapter may return a different object, which is why the result is assigned back
            // before normalize, validate and applyProfile run on it.
            this.options = CloudAdapter.applyCloudConfig(this.options);
            Logger.debug(TAG, "lifecycle->AVOptions->after nimbus adapter->" + options.toString());


            AVOptionsHelper.normalize(this.options);
            AVOptionsHelper.validate(this.options);
            AVOptionsHelper.applyProfile(this.options, profile);
            Logger.debug(TAG, "lifecycle->AVOptions->final->" + options.toString());


            //2 init audio video session
            //视频会话
            videoSession = new CameraStreamer(options);
            // The camera listener is attached only if it was set before prepare; setting it later
            // does not reach this session.
            if (cameraListener != null) {
                videoSession.listener = this.cameraListener;
            }
            //音频会话
            audioSession = new AudioCore(new AudioStreamConfig(new AudioConfig(options.audioCodecSampleRate, options.audioSource,
                    options.audioChannelConfig, options.audioFormat), options.audioBitrate, options.audioAacProfile, options.audioBufferQueueNum));

            //3 prepare video audio session
            boolean ret = videoSession.prepare();
            // On video failure nothing has been started yet, so only an error is posted and the
            // state stays idle.
            if (!ret) {
                notifyError(UStreamStateListener.Error.VIDEO_PREPARE_FAILED.details("sorry, video streaming env prepare failed."), null);
                Logger.debug(TAG, options.toString());
                return false;
            }
            ret = audioSession.start();
            // Audio starts after video, so an audio failure must release the already prepared
            // video session before returning.
            if (!ret) {
                videoSession.release();
                notifyError(UStreamStateListener.Error.AUDIO_PREPARE_FAILED.details("sorry, audio streaming env prepare failed."), null);
                Logger.debug(TAG, options.toString());
                return false;
            }

            //4 init rtmp publisher
            publisher = new RtmpPublisher();
            //建立WorkHandler
            synchronized (publisher.lock) {
                // The work thread and its handler are created under the publisher lock, so a
                // packetSink send running at the same time sees either no handler or a complete
                // one.
                publisher.workThread = new HandlerThread("RtmpPublisher-WorkHandlerThread");
                publisher.workThread.start();
                publisher.workHandler = new RtmpPublisher.WorkHandler(options.sendQueueSize, new AmfWriter(options), publisher.workThread.getLooper());
            }
            //注册发布监听器类
            synchronized (publisher.lock) {
                publisher.workHandler.setListener(this);
            }
            packetSink = new RtmpPacket() {
                @Override
                public void send(final RtmpFrame packet, final int type) {
                    RtmpPublisher publisher = StreamSession.this.publisher;
                    if (publisher != null) {
                        //回调发包消息
                        synchronized (publisher.lock) {
                            if (publisher.workHandler != null) {
                                publisher.workHandler.enqueue(packet, type);
                            }
                        }
                    }
                }
            };

            //通知Prepared，本次start成功
            notifyState(UStreamStateListener.State.PREPARED.details("audio and video streaming env prepare succeed."), null);
            // The PREPARED event is posted before the state changes, but the listener runs later
            // through the executor, so it normally observes STATE_PREPARED.
            setState(IMediaStreamer.STATE_PREPARED);
            this.options.prepared = true;
            Logger.debug(TAG, "lifecycle->config->" + options.toString());
            return true;
        }
    }

    //整个直播环节
    public boolean isStreaming() {
        // Reads state without taking the lock, so the answer can trail a transition that is
        // happening at the same moment.
        return (state == IMediaStreamer.STATE_RECORDED) || (state == IMediaStreamer.STATE_RECORDING);
    }

    //释放全本资源
    public void destroy() {
        synchronized (lock) {
            //停止直播流，注销回调，退出工作线程
            if (publisher != null) {
                synchronized (publisher.lock) {
                    // Passing null removes every pending message and callback before the looper
                    // quits, so queued frames are discarded rather than sent.
                    publisher.workHandler.removeCallbacksAndMessages(null);
                    publisher.workThread.quit();
                }
                // Clearing the field makes later packetSink sends and getters see no publisher.
                publisher = null;
            }
            //释放视频会话
            if (videoSession != null) {
                videoSession.release();
                videoSession = null;
            }
            //释放音频会话
            if (audioSession != null) {
                audioSession.release();
                audioSession = null;
            }
            // Returning to idle lets a later prepare rebuild all three parts from scratch.
            setState(IMediaStreamer.STATE_IDLE);
            Logger.debug(TAG, "EasyStreaming,destroy()");
        }
    }


    //获取服务器IP地址
    public String getServerIPAddress() {
        synchronized (lock) {
            // Stays null until prepare has created a publisher.
            String ipAddress = null;
            if (publisher != null) {
                ipAddress = publisher.getIpAddress();
            }
            return ipAddress;
        }
    }


    public static String getVersion() {
        return UBuild.VERSION;
    }


    /**
     * get capture fps status
     *
     * @return fps
     */
    public float getVideoFps() {
        synchronized (lock) {
            float fps = 0;
            // A local copy is taken so the null check and the call use the same reference; the
            // result is 0 when no session exists.
            CameraStreamer videoSession = this.videoSession;
            if (videoSession != null) {
                fps = videoSession.getDrawFps();
            }
            return fps;
        }
    }

    /**
     * get sending fps
     *
     * @return fps
     */
    public float getSendFps() {
        synchronized (lock) {
            float fps = 0;
            // Without a publisher, the send rate is reported as 0.
            RtmpPublisher publisher = this.publisher;
            if (publisher != null) {
                fps = publisher.getFrameRate();
            }
            return fps;
        }
    }

    /**
     * 当前publish消息堆积的大小
     */
    private float getBufferLevel() {
        synchronized (lock) {
            float bufferLevel = 0;
            RtmpPublisher publisher = this.publisher;
            if (publisher != null) {
                // The returned value is the publisher's queue free ratio, and it becomes the
                // payload of the NETWORK_BLOCK event.
                bufferLevel = publisher.getQueueFreeRatio();
            }
            return bufferLevel;
        }
    }

    /**
     * 每秒发送的音视频字节数
     */
    public int getAVSpeed() {
        synchronized (lock) {
            int speed = 0;
            RtmpPublisher publisher = this.publisher;
            if (publisher != null) {
                // The publisher's bytes-per-second figure, or 0 when nothing is prepared.
                speed = publisher.getSendSpeed();
            }
            return speed;
        }
    }


    /**
     * 建立socket与服务器连接的结果回调
     *
     * @param result 0 表示成功
     */
    @Override
    public void onConnected(int result) {
        // A successful connect posts CONNECTED and then START and moves to STATE_RECORDED, which
        // makes isStreaming true.
        if (result == 0) {
            notifyState(UStreamStateListener.State.CONNECTED.details("connect server succeed."), null);
            notifyState(UStreamStateListener.State.START.details("streaming start."), null);
            setState(IMediaStreamer.STATE_RECORDED);
        } else {
            // On failure the state is left unchanged; the listener gets code -1001 followed by
            // STOP.
            notifyError(UStreamStateListener.Error.IOERROR.details("connect server failed."), -1001);
            notifyState(UStreamStateListener.State.STOP.details("streaming stop."), null);
        }
    }

    /**
     * publish过程中，若出现tcp断开或网络异常，则进行该回调
     */
    @Override
    public void onFrameSent() {
        // Every call is treated as a network failure: it posts error code -1002 and then STOP, and
        // the state is left unchanged.
        notifyError(UStreamStateListener.Error.IOERROR.details("send data to server failed, tcp disconnected or other network error."), -1002);
        notifyState(UStreamStateListener.State.STOP.details("streaming stop."), null);
    }

    /**
     * 停止推流的结果回调
     *
     * @param result 0 表示成功
     */
    @Override
    public void onClosed(int result) {
        // Neither branch changes the state; only the event type differs, with -1003 on failure.
        if (result == 0) {
            notifyState(UStreamStateListener.State.STOP.details("streaming stop successed."), null);
        } else {
            notifyError(UStreamStateListener.Error.IOERROR.details("streaming stop failed."), -1003);
        }
    }

    /**
     * 网络堵塞通知回调，附带当前publish消息堆积的大小
     */
    @Override
    public void onBufferOverflow() {
        // getBufferLevel takes the session lock, so this callback waits while prepare or destroy
        // holds it.
        notifyState(UStreamStateListener.State.NETWORK_BLOCK.details("network block."), getBufferLevel());
    }


    /**
     * Setting the same value again returns early; nothing is notified here, since events are
     * posted separately by the callers.
     */
    void setState(int state) {
        synchronized (lock) {
            if (this.state == state) {
                return;
            }
            this.state = state;
        }
    }

    /**
     * Used for log text; it reads state without locking, and any value outside the six known
     * constants gives "unknown".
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
     * Events are posted to the MainExecutor rather than called directly, so the listener runs on
     * the executor's thread and never inside the session lock.
     */
    void notifyState(UStreamStateListener.State state, Object event) {
        if (this.streamStateListener != null) {
            MainExecutor.getInstance().post(new StreamStateEvent(this.streamStateListener, state, event));
        }
    }

    /**
     * Mirrors notifyState for errors; the event object carries the numeric code, such as -1001, or
     * null.
     */
    void notifyError(UStreamStateListener.Error error, Object event) {
        if (this.streamStateListener != null) {
            MainExecutor.getInstance().post(new StreamErrorEvent(this.streamStateListener, error, event));
        }
    }
}
