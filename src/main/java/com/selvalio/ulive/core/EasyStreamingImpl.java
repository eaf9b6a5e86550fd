/*
 * Wraps a StreamingCore behind the UEasyStreaming API, checking the core's lifecycle state
 * (prepared, previewed, recording) before it forwards preview, camera, filter and bitrate calls to
 * the core's video and audio parts. Starting a stream crosses two threads. startRecording or
 * restart queues an event on the caller's looper, EventHandler checks the RTMP URL and derives the
 * publish domain, and ConnectRunnable runs startPublish on a worker thread, which requests an
 * access key and then starts video, publisher and audio under core.lock. Internal listeners sit
 * between the core and the app's listeners: they start or stop the network monitor on stream state
 * changes and stop recording on any error before forwarding it. Filter access is a lock protocol,
 * where each acquire call leaves the pipeline's filter lock held until the matching release call.
 */
package com.selvalio.ulive.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.selvalio.ucommon.xlog.LoggerManager;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UPosition;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.internal.encoder.AudioEncoder;
import com.selvalio.ulive.internal.camera.session.CpuFilterEnv;
import com.selvalio.ulive.internal.camera.session.GpuFilterEnv;
import com.selvalio.ulive.cloud.SecretkeyDataModel;
import com.selvalio.ulive.cloud.NetworkSpeedWatchDog;
import com.selvalio.ulive.cloud.NetworkWatchable;
import com.selvalio.ulive.cloud.ReportData;
import com.selvalio.ulive.cloud.ReportClient;
import com.selvalio.ulive.cloud.LiveAccessManager;
import com.selvalio.ulive.common.util.DeviceUtils;
import com.selvalio.ulive.common.util.HashUtil;
import com.selvalio.ulive.common.util.StringUtil;
import com.selvalio.ulive.common.util.SystemUtil;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.framework.ImageBufferFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EasyStreamingImpl
        implements Handler.Callback, UEasyStreaming {

    static final Pattern RTMP_URL_PATTERN;
    private static final String TAG = UEasyStreaming.class.getSimpleName();

    static {
        RTMP_URL_PATTERN = Pattern.compile("^rtmp://([^/:]+)(:(\\d+))*/([^/]+)(/(.*))*$");
    }

    /**
     * Sits between the core and the app's stateListener. The core and EventHandler report through
     * it, so monitor bookkeeping and stop-on-error happen before the app hears of a change.
     */
    UStreamStateListener internalStateListener;
    /**
     * Handler on workerThread. Only posted runnables (connect and start report) do work here,
     * because handleMessage below returns false for plain messages.
     */
    Handler workHandler;
    /**
     * Set by prepare and read when a start event is handled and when the start report is built; a
     * start event with no profile throws.
     */
    UStreamingProfile streamingProfile;
    private UStreamStateListener stateListener;
    private UCameraSessionListener cameraListener;
    private UCameraSessionListener internalCameraListener;
    private UNetworkListener networkListener;
    private NetworkWatchable connectionMonitor;
    private Handler eventHandler;
    private HandlerThread workerThread;
    private StreamingCore core;
    /**
     * True once startPublish has an accepted access key, and cleared by stopRecording. A network
     * RECONNECT event schedules restart only while it is true.
     */
    private boolean streamRequested;

    /**
     * Builds the event handler on the calling thread's looper, so the constructor must run on a
     * thread that has a Looper; posted errors and network messages are handled there. It also
     * starts the worker thread and the network monitor at once, so each instance holds a live
     * thread until onDestroy.
     */
    public EasyStreamingImpl() {
        this.streamRequested = false;
        this.internalStateListener = new InternalStreamStateListener();
        this.internalCameraListener = new InternalCameraSessionListener();

        this.eventHandler = new EventHandler(Looper.myLooper());
        // Audio priority runs the access-key request and the report upload off the caller's thread
        // at a raised scheduling priority.
        this.workerThread = new HandlerThread("EasyStreamingImpl:Handle",
                Process.THREAD_PRIORITY_AUDIO);
        this.workerThread.start();
        this.workHandler = new Handler(workerThread.getLooper(), this);

        this.core = new StreamingCore();
        // The core gets the internal listeners, not the app's, so this class sees each core event
        // first; listeners the app sets later are reached through them.
        this.core.streamStateListener = internalStateListener;
        this.core.cameraSessionListener = internalCameraListener;

        // The monitor is handed eventHandler to post to; EventHandler answers
        // EVENT_NETWORK_STATE_NOTIFY messages by stopping or restarting the stream.
        this.connectionMonitor = new NetworkSpeedWatchDog(UStreamingContext.APP_CONTEXT, eventHandler);
        this.connectionMonitor.startWatch();
    }

    /**
     * Keeps the profile for later URL parsing and reporting, then returns whatever the core's own
     * prepare returns.
     */
    @Override
    public boolean prepare(UStreamingProfile streamingProfile) {
        this.streamingProfile = streamingProfile;
        return this.core.prepare(streamingProfile);
    }

    /**
     * Resizes the render pipeline only in the previewed state; in any other state, an active
     * stream included, the call is logged and dropped.
     */
    @Override
    public void updatePreview(int visualWidth, int visualHeight) {
        // 103: previewed state
        if (core.state != StreamingCore.STATE_PREVIEWED) {
            Logger.error(StreamingCore.TAG,
                    "lifecycle->streaming->updatePreview->not in previewed state, ignore, current state = "
                    + core.getStateName());
            return;
        }
        core.videoCore.pipeline.setResolution(visualWidth, visualHeight);
        Logger.debug(StreamingCore.TAG, "EasyStreaming,updatePreview()");
    }

    @Override
    public String getServerIPAddress() {
        return this.core.getServerIpAddress();
    }

    /**
     * Uses the same message code as startRecording, so it replaces any pending start or restart
     * and runs the full start path after 5 seconds.
     */
    @Override
    public void restart() {
        Message message = Message.obtain();
        message.what = Events.EVENT_RESTART;
        this.eventHandler.removeMessages(message.what);
        this.eventHandler.sendMessageDelayed(message, 5 * 1000);
    }

    /**
     * Nothing starts at once. A start event is queued 300 ms ahead, dropping any pending start or
     * restart, so repeated calls within the delay collapse into one. EventHandler then checks
     * state, network and URL before the worker thread connects.
     */
    @Override
    public void startRecording() {
        Message message = Message.obtain();
        message.what = Events.EVENT_START_RECORDING;
        this.eventHandler.removeMessages(message.what);
        this.eventHandler.sendMessageDelayed(message, 300);
    }

    /**
     * Clears streamRequested first, so a later RECONNECT will not restart the stream even when
     * this call is then ignored. Under core.lock it stops video, audio and publisher, reports
     * STOP, and returns the core to previewed so the preview keeps its state.
     */
    @Override
    public void stopRecording() {
        streamRequested = false;
        synchronized (core.lock) {
            if (!core.isActive()) {
                Logger.warn(StreamingCore.TAG, "lifecycle->streaming->not in recording or recorded state, ignore.");
                return;
            }
            if (core.videoCore != null) {
                core.videoCore.stop();
            }
            if (core.audioCore != null) {
                core.audioCore.stop();
            }
            if (core.publisher != null) {
                core.publisher.stop();
            }
            core.notifyState(UStreamStateListener.State.STOP.details("streaming stop."), null);
            core.setState(StreamingCore.STATE_PREVIEWED);
            Logger.debug(StreamingCore.TAG, "lifecycle->streaming-stopStreaming.");
        }
    }

    @Override
    public boolean isRecording() {
        return this.core.isActive();
    }

    /**
     * From prepared it starts the camera preview and moves to previewed. While a stream is active
     * it only starts preview on the given texture and keeps the recording state. Any other state
     * is logged and ignored.
     */
    @Override
    public void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        // 106: preview stopped, 103: previewed
        if (core.state == StreamingCore.STATE_PREPARED) {
            core.videoCore.startPreview(surfaceTexture, visualWidth, visualHeight);
            core.setState(StreamingCore.STATE_PREVIEWED);
        } else {
            if (!core.isActive()) {
                Logger.error(StreamingCore.TAG,
                        "lifecycle->streaming->startPreview->not in prepared state, ignore, current state = "
                        + core.getStateName());
                return;
            }
            core.videoCore.startPreview(surfaceTexture, visualWidth, visualHeight);
        }
        Logger.debug(StreamingCore.TAG, "lifecycle->streaming->startPreview");
    }

    /**
     * Mirror of startPreview. From previewed it stops preview and falls back to prepared; during
     * an active stream it stops preview but keeps the recording state.
     */
    @Override
    public void stopPreview(boolean releaseTexture) {
        if (core.state == StreamingCore.STATE_PREVIEWED) {
            core.videoCore.stopPreview(releaseTexture);
            core.setState(StreamingCore.STATE_PREPARED);
        } else {
            if (!core.isActive()) {
                Logger.warn(StreamingCore.TAG,
                        "lifecycle->streaming->stopPreview, not in previewed state, ignore, current state = "
                        + core.getStateName());
                return;
            }
            core.videoCore.stopPreview(releaseTexture);
        }
        Logger.debug(StreamingCore.TAG, "lifecycle->streaming->stopPreview");
    }

    /**
     * Allowed while previewing or streaming; otherwise it returns false without touching the
     * camera.
     */
    @Override
    public boolean switchCamera() {
        if (core.state != StreamingCore.STATE_PREVIEWED && !core.isActive()) {
            Logger.error(StreamingCore.TAG,
                    "lifecycle->streaming->switchCamera, not in previewed state, ignore, current state = "
                    + core.getStateName());
            return false;
        }
        return core.videoCore.switchCamera();
    }

    /**
     * Filter mode 0 means the pipeline is a CpuFilterEnv. On that path the pipeline's filterLock
     * stays locked after return, even if the returned filter is null, so the caller must call
     * releaseVideoCPUFilter; until then a filter swap from another thread waits. With no video
     * part or another mode, null comes back with no lock taken.
     */
    @Override
    public UVideoCPUFilter acquireVideoCPUFilter() {
        if (core.videoCore != null) {
            // filter mode 0: CPU filter pipeline
            if (core.videoCore.config.filterMode != 0) {
                return null;
            }
            CpuFilterEnv pipeline = (CpuFilterEnv) core.videoCore.pipeline;
            pipeline.filterLock.lock();
            return pipeline.cpuFilter;
        }
        return null;
    }

    /**
     * Unlocks only under the same mode check as acquire, so call it once after each acquire that
     * returned with the lock taken.
     */
    @Override
    public void releaseVideoCPUFilter() {
        if (core.videoCore != null && core.videoCore.config.filterMode == 0) {
            CpuFilterEnv pipeline = (CpuFilterEnv) core.videoCore.pipeline;
            pipeline.filterLock.unlock();
        }
    }

    /**
     * Both sizes are read straight from core.config.
     */
    @Override
    public USize getVideoOutputSize() {
        return new USize(core.config.videoOutputWidth, core.config.videoOutputHeight);
    }

    @Override
    public USize getCameraPreviewSize() {
        return new USize(core.config.videoCaptureWidth, core.config.videoCaptureHeight);
    }

    @Override
    public String getVersion() {
        return StreamingCore.getVersion();
    }

    @Override
    public float getDrawFps() {
        return core.getDrawFps();
    }

    @Override
    public float getSendFps() {
        return core.getSendFps();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Stops an active stream first so its STOP report goes out, then releases the core, the
     * network monitor and the worker thread. Quitting the worker looper drops any connect or
     * report runnable still queued, and nothing here recreates that thread.
     */
    @Override
    public void onDestroy() {
        if (isRecording()) {
            stopRecording();
        }
        this.core.release();
        if (this.connectionMonitor != null) {
            connectionMonitor.stopReporting();
            connectionMonitor.release();
            connectionMonitor = null;
        }
        if (this.workerThread != null) {
            this.workerThread.quit();
            this.workerThread = null;
        }
    }

    /**
     * Callback of workHandler. Returning false hands plain messages on to the Handler's own empty
     * handleMessage, and posted runnables never reach this method.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void setOnStreamStateListener(UStreamStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setOnCameraSessionListener(UCameraSessionListener listener) {
        this.cameraListener = listener;
    }

    @Override
    public void setOnNetworkStateListener(UNetworkListener listener) {
        this.networkListener = listener;
    }

    /**
     * Takes effect only in filter mode 0; in GPU mode the call does nothing.
     */
    @Override
    public void setVideoCPUFilter(UVideoCPUFilter videoCPUFilter) {
        if (core.videoCore.config.filterMode == 0) {
            CpuFilterEnv pipeline = (CpuFilterEnv) core.videoCore.pipeline;
            // The swap happens under filterLock. The old filter is destroyed before the new one is
            // initialized with the upright frame width, height and frame format. Passing null only
            // removes the current filter.
            pipeline.setFilter(videoCPUFilter);
        }
    }

    /**
     * GPU counterpart of acquireVideoCPUFilter. In filter mode 1 it returns with
     * GpuFilterEnv.filterLock held, to be freed by releaseVideoGPUFilter; otherwise it returns
     * null and takes no lock.
     */
    @Override
    public UVideoGPUFilter acquireVideoGPUFilter() {
        if (core.videoCore != null) {
            // filter mode 1: GPU filter pipeline
            if (core.videoCore.config.filterMode != 1) {
                return null;
            }
            GpuFilterEnv pipeline = (GpuFilterEnv) core.videoCore.pipeline;
            pipeline.filterLock.lock();
            return pipeline.gpuFilter;
        }
        return null;
    }

    /**
     * The fps value is passed on unchecked; the call is ignored while the core has no video part.
     */
    @Override
    public void adjustVideoFps(int fps) {
        if (core.videoCore != null) {
            core.videoCore.adjustFps(fps);
        }
    }

    /**
     * Returns 0 while the core has no video part.
     */
    @Override
    public int getVideoBitrate() {
        if (core.videoCore != null) {
            return core.videoCore.getVideoBitrate();
        }
        return 0;
    }

    /**
     * Reads the bitrate from the audio config rather than a measured value, and returns 0 while
     * there is no audio part.
     */
    @Override
    public int getAudioBitrate() {
        if (core.audioCore != null) {
            return core.audioCore.audioConfig.bitrate;
        }
        return 0;
    }

    @Override
    public int getFilterMode() {
        return core.config.filterMode;
    }

    @Override
    public void releaseVideoGPUFilter() {
        if (core.videoCore != null && core.videoCore.config.filterMode == 1) {
            GpuFilterEnv pipeline = (GpuFilterEnv) core.videoCore.pipeline;
            pipeline.filterLock.unlock();
        }
    }

    /**
     * Unlike the CPU setters, this only assigns the new filter under the lock; neither the old nor
     * the new filter gets a destroy or init call.
     */
    @Override
    public void setVideoGPUFilter(UVideoGPUFilter videoGPUFilter) {
        if (core.videoCore != null) {
            if (core.videoCore.config.filterMode == 1) {
                GpuFilterEnv pipeline = (GpuFilterEnv) core.videoCore.pipeline;
                pipeline.filterLock.lock();
                pipeline.gpuFilter = videoGPUFilter;
                pipeline.filterLock.unlock();
            }
        }
    }

    /**
     * Locks the soft encoder's filterLock and returns its filter with the lock still held, so
     * releaseAudioCPUFilter must follow. No mode or null check is made, so the core must already
     * have an audio part.
     */
    @Override
    public UAudioCPUFilter acquireAudioCPUFilter() {
        AudioEncoder pipeline = core.audioCore.softEncoder;
        pipeline.filterLock.lock();
        return pipeline.cpuFilter;
    }

    /**
     * The swap holds the encoder's filterLock. The old filter's onDestroy runs before the new
     * one's onInit with the source sample rate, and null just removes the current filter.
     */
    @Override
    public void setAudioCPUFilter(UAudioCPUFilter audioCPUFilter) {
        if (core.audioCore != null) {
            AudioEncoder pipeline = core.audioCore.softEncoder;
            pipeline.filterLock.lock();
            if (pipeline.cpuFilter != null) {
                pipeline.cpuFilter.onDestroy();
            }
            pipeline.cpuFilter = audioCPUFilter;
            if (pipeline.cpuFilter != null) {
                pipeline.cpuFilter.onInit(pipeline.source.format.sampleRate);
            }
            pipeline.filterLock.unlock();
        }
    }

    /**
     * The flag is written to config before the state check, so it is kept even when the call is
     * otherwise ignored. In the prepared, previewed and active states it also goes to the video
     * part at once.
     */
    @Override
    public void frontCameraFlipHorizontal(boolean isFlip) {
        core.config.isFrontCameraOutputNeedFlip = isFlip;
        if (core.state != StreamingCore.STATE_PREVIEWED && !core.isActive() && core.state != StreamingCore.STATE_PREPARED) {
            Logger.debug(StreamingCore.TAG,
                    "lifecycle->streaming->frontCameraFlipHorizontal, not in previewed state, ignore, current state = "
                    + core.getStateName());
            return;
        }
        core.videoCore.setFrontCameraFlip(isFlip);
    }

    /**
     * Unlocks with no check, so call it only after acquireAudioCPUFilter has returned.
     */
    @Override
    public void releaseAudioCPUFilter() {
        AudioEncoder pipeline = core.audioCore.softEncoder;
        pipeline.filterLock.unlock();
    }

    @Override
    public int getAVSpeed() {
        return this.core.getAVSpeed();
    }

    /**
     * Forwards the percentage unchanged, and returns false while there is no video part.
     */
    @Override
    public boolean setZoomByPercent(float targetPercent) {
        if (core.videoCore != null) {
            return core.videoCore.setZoomByPercent(targetPercent);
        }
        return false;
    }

    /**
     * Needs a video part and a previewed or active core; otherwise it logs and returns false.
     */
    @Override
    public boolean toggleFlashMode() {
        if (core.videoCore != null && (core.state == StreamingCore.STATE_PREVIEWED || core.isActive())) {
            return core.videoCore.toggleFlashMode();
        }
        Logger.error(StreamingCore.TAG,
                "lifecycle->streaming->toggleFlashMode ignore, current state = " + core.getStateName());
        return false;
    }

    @Override
    public void takeScreenShot(UScreenShotListener listener) {
        if (core.videoCore != null) {
            core.videoCore.takeScreenShot(listener);
        }
    }

    @Override
    public void adjustVideoBitrate(int bitrate) {
        if (core.videoCore != null) {
            core.videoCore.adjustBitrate(bitrate);
        }
    }

    /**
     * Runs on the worker thread and first requests a publish access key for the domain. The key is
     * signed from the domain, the secret key and the current Unix time in seconds, and the
     * signature is lowercased; a thrown exception is only logged and counts as a failed request.
     * On failure it posts SIGNATRUE_FAILED and returns false without touching the state. On
     * success it sets streamRequested and, under core.lock, starts streaming only from previewed;
     * in any other state it logs and still returns true.
     */
    private boolean startPublish(String domain, String publishUrl) {
        SecretkeyDataModel authResponse = null;
        try {
            final List<String> domains = new ArrayList<String>();
            domains.add(domain);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            authResponse = LiveAccessManager.getInstance().requestAccessKey(
                    domain,
                    "publish",
                    domains,
                    "1.4.3",
                    timestamp,
                    SecretkeyDataModel.computeSignature(domain, UStreamingContext.SECRET_KEY, timestamp).toLowerCase()
            );
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        // authResponse stays null when the request threw, so the message then uses a fixed reason.
        if (authResponse == null || !authResponse.isSuccessed) {
            String reason = authResponse != null ? authResponse.message : "auth request failed";
            String errMessage = "Sorry " + reason + ", please contact us AE AM.";
            // The error goes back to eventHandler as an int in arg1 instead of being delivered
            // here, so the listener runs on the event looper, where int2Enum turns it back into
            // the enum.
            eventHandler.obtainMessage(Events.EVENT_ERROR,
                    UStreamStateListener.Error.SIGNATRUE_FAILED.details(errMessage).enum2Int(), 0, "").sendToTarget();
            return false;
        }

        streamRequested = true;
        synchronized (core.lock) {
            if (core.state != StreamingCore.STATE_PREVIEWED) {
                Logger.debug(StreamingCore.TAG,
                        "lifecycle->streaming->startRecording-> not in previewed state, ignore, current state = "
                        + core.getStateName());
            } else {
                // 104: recording
                core.setState(StreamingCore.STATE_RECORDING);
                // publisher.connect below receives both the profile's full stream URL and the
                // rebuilt publish URL (domain, port and application only).
                core.config.streamUrl = core.profile.getStreamUrl();
                core.config.serverAddress = publishUrl;
                // Order is video, then publisher, then audio, all feeding core.streamSink. The
                // state is already 104, so a failure below stops all three, drops it back to 103
                // and reports one IOERROR for each part that failed.
                boolean videoStarted = core.videoCore.start(core.streamSink);
                core.publisher.connect(core.config.streamUrl, core.config.serverAddress);
                boolean audioStarted = core.audioCore.feedPacket(core.streamSink);
                core.notifyState(UStreamStateListener.State.CONNECTING.details("start connecting stream server."), null);
                core.audioCore.feedPacket(core.streamSink);
                Logger.debug(StreamingCore.TAG, "lifecycle->streaming->" + core.config.toString());
                if (!(audioStarted && videoStarted)) {
                    // what did start is stopped again, as stopRecording() does
                    core.videoCore.stop();
                    core.audioCore.stop();
                    core.publisher.stop();
                    if (!audioStarted) {
                        core.setState(StreamingCore.STATE_PREVIEWED);
                        core.notifyError(UStreamStateListener.Error.IOERROR.details("start audio error."), null);
                    }
                    if (!videoStarted) {
                        core.setState(StreamingCore.STATE_PREVIEWED);
                        core.notifyError(UStreamStateListener.Error.IOERROR.details("start video error."), null);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Message codes for EventHandler. EVENT_RESTART has the same value as EVENT_START_RECORDING,
     * so both take the same start path and each cancels the other's pending message.
     */
    public static interface Events {

        public static final int EVENT_START_RECORDING = 1;
        public static final int EVENT_ERROR = 2;
        public static final int EVENT_NETWORK_STATE_NOTIFY = 0;
        public static final int EVENT_RESTART = EVENT_START_RECORDING;
    }

    /**
     * Runs on the looper of the thread that built this object. It turns start events into a
     * checked publish URL and a worker-thread connect, forwards posted errors, and reacts to
     * network state changes.
     */
    private final class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Skips when already recording and drops the event silently when there is no
                // network connection; a null profile or context throws from the handler instead.
                case Events.EVENT_START_RECORDING: {
                    if (isRecording()) {
                        break;
                    }

                    UStreamingProfile profile = streamingProfile;
                    if (profile == null) {
                        throw new IllegalArgumentException("UStreamingProfile is null.");
                    }

                    Context context = UStreamingContext.APP_CONTEXT;
                    if (context == null) {
                        throw new IllegalArgumentException("UStreamingContext.appcontext is null.");
                    }

                    if (!SystemUtil.isNetworkConnected(context)) {
                        break;
                    }

                    String url = streamingProfile.getStreamUrl();
                    Matcher matcher = RTMP_URL_PATTERN.matcher(url);

                    // A URL the pattern rejects is reported as INVALID_STREAMING_URL through the
                    // internal listener, which also stops any active stream.
                    if (!matcher.matches()) {
                        if (internalStateListener != null) {
                            internalStateListener.onStreamError(UStreamStateListener.Error.INVALID_STREAMING_URL.details(
                                    "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] " +
                                    "or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"), "");
                        }
                    } else {
                        String domain = matcher.group(1);

                        // an IP address needs the domain from the "host" query parameter
                        if (StringUtil.isIP(domain)) {
                            // Everything after the first '?' is split on '&'. With no '?', indexOf
                            // gives -1 and the whole URL is scanned. Each piece that contains host
                            // replaces the domain with that piece minus host=, so the last such
                            // piece wins; for the query host=h the domain becomes h.
                            String query = url.substring(url.indexOf('?') + 1);
                            String[] params = query.split("\\&");
                            String host = "host";
                            for (String param : params) {
                                if (param.contains(host)) {
                                    domain = param.replace(host + "=", "");
                                }
                            }
                        }

                        // An empty domain, or one that is still an IP because no host parameter
                        // was found, is rejected the same way as a URL that does not match.
                        if (TextUtils.isEmpty(domain) || StringUtil.isIP(domain)) {
                            if (internalStateListener != null) {
                                internalStateListener.onStreamError(UStreamStateListener.Error.INVALID_STREAMING_URL.details(
                                        "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] " +
                                        "or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"), "");
                            }
                        } else {
                            String portGroup = matcher.group(3);
                            // So a URL without a port publishes to port 1935.
                            int port = portGroup != null ? Integer.parseInt(portGroup) : 1935;   // use default port if not set.
                            String application = matcher.group(4);
                            String streamId = matcher.group(6);

                            StringBuilder builder = new StringBuilder();
                            // The publish URL keeps only domain, port and application. The group 6
                            // stream part is left out, and for an IP URL the host parameter takes
                            // the IP's place.
                            builder.append("rtmp://").append(domain).append(':').append(port).append('/').append(application);

                            final String publishUrl = builder.toString();
                            // isRecording is checked again just before the post. The connect runs
                            // on the worker thread because startPublish waits for the access-key
                            // response.
                            if (!isRecording()) {
                                workHandler.post(new ConnectRunnable(domain, publishUrl));
                            }
                        }
                    }

                    break;
                }

                // Errors posted by startPublish arrive here, with the enum packed in arg1 and the
                // extra in obj.
                case Events.EVENT_ERROR:
                    UStreamStateListener.Error error = UStreamStateListener.Error.int2Enum(msg.arg1);
                    if (internalStateListener != null) {
                        internalStateListener.onStreamError(error, msg.obj);
                    }
                    break;

                // DISCONNECT stops the stream; RECONNECT schedules restart, 5 seconds later, only
                // while streamRequested is true. After that handling the app's network listener
                // hears every state.
                case Events.EVENT_NETWORK_STATE_NOTIFY:
                    UNetworkListener.State state = UNetworkListener.State.int2Enum(msg.arg1);
                    switch (state) {
                        case DISCONNECT: {
                            Logger.debug(TAG, "lifecycle->streaming->network->disconnect");
                            stopRecording();
                            break;
                        }
                        case RECONNECT: {
                            Logger.debug(TAG, "lifecycle->streaming->network->reconnect");
                            if (streamRequested) {
                                restart();
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    if (networkListener != null) {
                        networkListener.onNetworkStateChanged(state, msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Lets this class act on each core state before the app's listener, which receives every
     * state, and every error except one filtered code.
     */
    private class InternalStreamStateListener implements UStreamStateListener {

        @Override
        public final void onStateChanged(State state, Object extra) {
            switch (state) {
                // Once connected, a one-off start report is sent from the worker thread, keeping
                // the upload off the notifying thread.
                case CONNECTED:
                    if (workHandler != null) {
                        workHandler.post(new StartReportRunnable());
                    }
                    break;
                case START:
                    Logger.debug(TAG, "lifecycle->streaming->stream state->start");
                    if (connectionMonitor != null) {
                        connectionMonitor.startPublishTimer();
                        connectionMonitor.startSpeedReport();
                    }
                    break;
                case STOP:
                    Logger.debug(TAG, "lifecycle->streaming->stream state->stop");
                    if (connectionMonitor != null) {
                        connectionMonitor.stopPublishTimer();
                        connectionMonitor.stopSpeedReport();
                    }
                    break;
                default:
                    break;
            }

            if (stateListener != null) {
                stateListener.onStateChanged(state, extra);
            }
        }

        /**
         * Any error first stops an active stream, which clears streamRequested, and then the
         * network monitor timers. An IOERROR whose extra is -1003 is not passed on to the app; all
         * other errors are.
         */
        @Override
        public final void onStreamError(Error error, Object extra) {
            Log.e(TAG, "lifecycle->stream->error-> msg = " + error + ", extra = " + extra);

            if (isRecording()) {
                stopRecording();
            }

            // stop monitors
            if (connectionMonitor != null) {
                connectionMonitor.stopPublishTimer();
                connectionMonitor.stopSpeedReport();
            }
            if (stateListener != null) {
                switch (error) {
                    case IOERROR:
                        if (extra != null && (int) extra == -1003) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                stateListener.onStreamError(error, extra);
            }
        }
    }

    /**
     * Builds one report per connection with a fresh vid hashed from a random UUID plus the current
     * time, along with the device id, package name and stream URL. Any exception, such as one from
     * a missing profile, is only logged at debug level.
     */
    private final class StartReportRunnable implements Runnable {

        @Override
        public void run() {
            try {
                ReportData reportData = new ReportData();

                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                reportData.host = parseDomain(streamingProfile.getStreamUrl());
                reportData.loc = streamingProfile.getStreamUrl();
                reportData.pid = SystemUtil.getPackageName(UStreamingContext.APP_CONTEXT);
                reportData.vid = HashUtil.hash(UUID.randomUUID().toString() + System.currentTimeMillis());
                reportData.version = "1.4.3";
                reportData.cmid = DeviceUtils.getDeviceId(UStreamingContext.APP_CONTEXT);
                reportData.env = DeviceUtils.getEnv();
                reportData.platform = 2;
                reportData.timestamp = timestamp;
                reportData.protocol = 1;
                reportData.network = 2;
                reportData.val = null;

                reportData.step = 101;
                reportData.val1 = null;
                reportData.val2 = null;

                reportData.bi = 0;
                reportData.bt = 0;
                ReportClient.getInstance();
                ReportClient.report(reportData);

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
            }
        }
    }

    /**
     * Returns the pattern's host group, or "unknown" for an empty or unmatched URL or on any
     * exception. Unlike the start path it ignores the host query parameter, so an IP URL reports
     * the IP.
     */
    private static String parseDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "unknown";
        }

        try {
            String domain;
            Matcher matcher = RTMP_URL_PATTERN.matcher(url);
            if (matcher.matches()) {
                domain = matcher.group(1);
            } else {
                domain = "unknown";
            }
            return domain;
        } catch (Exception e) {
            Logger.debug(TAG, "lifecycle->parseRtmpUrlDomain failed.");
            return "unknown";
        }
    }

    /**
     * Relays each callback to the app's camera listener. With none set, onPreviewSizeChoose
     * returns null and the other callbacks do nothing.
     */
    private class InternalCameraSessionListener implements UCameraSessionListener {

        @Override
        public final USize[] onPreviewSizeChoose(int cameraId, List<USize> cameraSupportPreviewSize) {
            if (cameraListener != null) {
                return cameraListener.onPreviewSizeChoose(cameraId, cameraSupportPreviewSize);
            }
            return null;
        }

        @Override
        public final void onCameraOpenSucceed(int cameraId, List<Integer> supportCameraIndex, int width, int height) {
            if (cameraListener != null) {
                cameraListener.onCameraOpenSucceed(cameraId, supportCameraIndex, width, height);
            }
        }

        @Override
        public final void onCameraError(Error error, Object extra) {
            if (cameraListener != null) {
                cameraListener.onCameraError(error, extra);
            }
        }

        @Override
        public final void onCameraFlashSwitched(int cameraId, boolean currentState) {
            if (cameraListener != null) {
                cameraListener.onCameraFlashSwitched(cameraId, currentState);
            }
        }

        @Override
        public final void onPreviewFrame(int cameraId, byte[] data, int width, int height) {
            if (cameraListener != null) {
                cameraListener.onPreviewFrame(cameraId, data, width, height);
            }
        }
    }

    /**
     * Carries the domain and publish URL from the event thread to startPublish on the worker
     * thread; the boolean result is dropped.
     */
    private class ConnectRunnable implements Runnable {

        String url;
        String domain;

        public ConnectRunnable(String domain, String url) {
            this.domain = domain;
            this.url = url;
        }

        @Override
        public void run() {
            startPublish(domain, url);
        }
    }


    /**
     * Always returns false and changes nothing.
     */
    @Override
    @Deprecated
    public boolean toggleCodecMode() {
        // The codec mode comes from the profile, as in 1.5.3.
        return false;
    }

    @Override
    public int getCodecMode() {
        return core.config.codecMode;
    }

    @Override
    public boolean isFlashModeOn() {
        return core.videoCore != null && core.videoCore.isFlashModeOn();
    }

    @Override
    public USize getMediaOutputSize() {
        return getVideoOutputSize();
    }

    @Override
    public USize getMediaPreviewSize() {
        return getCameraPreviewSize();
    }

    @Override
    public String getCacheLogPath() {
        return LoggerManager.getCacheLogPath(UStreamingContext.APP_CONTEXT);
    }

    @Override
    public File[] listCacheLogFiles() {
        return LoggerManager.listCacheLogFiles(UStreamingContext.APP_CONTEXT);
    }

    /**
     * Stores the frame and its position on the GPU pipeline without taking filterLock; in CPU mode
     * or with no video part the frame is dropped.
     */
    @Override
    public void deliverRemoteVideoFrame(ImageBufferFrame frame, UPosition position) {
        // Only the GPU filter mode draws a remote frame.
        if (core.videoCore != null && core.videoCore.config.filterMode == 1) {
            GpuFilterEnv pipeline = (GpuFilterEnv) core.videoCore.pipeline;
            pipeline.remoteFrame = frame;
            pipeline.remotePosition = position;
        }
    }

    /**
     * Local audio is passed on only while a stream is active; otherwise the frame is dropped.
     */
    @Override
    public void deliverLocalAudioFrame(AudioBufferFrame frame) {
        if (core.audioCore != null && isRecording()) {
            core.audioCore.deliverLocalAudioFrame(frame);
        }
    }

    /**
     * Does nothing until the video part and its pipeline exist, so a listener set earlier is not
     * kept.
     */
    @Override
    public void setOnProcessedFrameListener(OnProcessedFrameListener listener) {
        if (core.videoCore != null && core.videoCore.pipeline != null) {
            core.videoCore.pipeline.setProcessedFrameListener(listener);
        }
    }
}
