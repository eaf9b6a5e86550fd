/*
 * Validates a push URL, authenticates its host and publishes encoded frames over RTMP, reporting
 * every state change to listeners. startRecording posts a delayed message to mainHandler, which
 * parses the URL into urlInfo and hands a ConnectTask to workHandler's background thread. A
 * successful authenticate calls the subclass's onAuthorized. startPublisher builds the
 * RtmpPublisher, whose callbacks feed sendState and sendError; these post events to stateCallback,
 * which drives the status monitor and the per-minute block report before forwarding to the user's
 * listeners. prepare must run in the idle state and fills avOptions from the profile before
 * prepareEnvironment, and the fields state and rtmpPublisher are guarded by lock.
 */
package com.selvalio.ulive.internal;

import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.report.DataModelHttpApi;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ucommon.xlog.LoggerManager;
import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UCameraProfile;
import com.selvalio.ulive.UFilterProfile;
import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamStateListener.Error;
import com.selvalio.ulive.UStreamStateListener.State;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.internal.utils.a.MainThreadExecutor;
import com.selvalio.ulive.internal.utils.a.StreamErrorEvent;
import com.selvalio.ulive.internal.utils.a.StreamStateEvent;
import com.selvalio.ulive.internal.utils.c.LiveAccessClient;
import com.selvalio.ulive.internal.utils.c.MobileConfigManager;
import com.selvalio.ulive.internal.utils.c.NetworkWatchDog;
import com.selvalio.ulive.internal.utils.c.SecretKeyDataModel;
import com.selvalio.ulive.internal.utils.c.StreamConnection;
import com.selvalio.ulive.internal.utils.c.StreamStatusMonitor;
import com.selvalio.ulive.packets.rtmp.AmfWriter;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * IMediaStreamer实现的基础类
 * 如果不能满足您的需求，您可以通过继承IMediaStreamer并实现接口来实现自己的IMediaStreamer
 */
public abstract class BaseStreamer implements IMediaStreamer {
	/**
	 * Static and assigned in each constructor, so all instances share one logging tag.
	 */
	private static String TAG;
	protected UStreamingProfile streamingProfile;
	/**
	 * Encoder and capture settings that prepare fills from the profile and then passes through
	 * MobileConfigManager; startPublisher and the size getters read them later.
	 */
	protected AVOptions avOptions;
	protected UNetworkListener networkListener;
	protected UStreamStateListener streamStateListener;

	/**
	 * Built on the constructing thread's looper and also handed to NetworkWatchDog; handles
	 * start-connect (1), network state (0) and error (2) messages.
	 */
	protected Handler mainHandler;
	private final class StreamHandler extends Handler {
		private StreamHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A start request is ignored while recording; checkProfile throws if no profile
				// was stored by prepare or the app context is missing.
				if (!isRecording()) {
					checkProfile(streamingProfile);

					// 如果网络不可用，那么不开启server
					if (!Utils.isNetworkConnected(UStreamingContext.APP_CONTEXT)) {
						// When offline the request is simply dropped, with no error reported.
						break;
					}

					// 校验上传地址的合法性
					String streamUrl = streamingProfile.getStreamUrl();
					// Every field is reset before parsing, so a failed parse never leaves values
					// from an earlier URL in place; the port defaults to 1935.
					urlInfo.url = "";
					urlInfo.host = "";
					urlInfo.port = 1935;
					urlInfo.streamId = "";
					urlInfo.hostFromQuery = false;
					int result;
					// The labeled block lets each failure set a negative result and jump out,
					// while 0 means urlInfo is complete. Every negative value leads to the same
					// INVALID_STREAMING_URL error below.
					parse:
					{
						if (TextUtils.isEmpty(streamUrl)) {
							result = -1;
							break parse;
						}
						Matcher matcher = StreamConnection.RTMP_URL_PATTERN.matcher(streamUrl);
						if (!matcher.matches()) {
							result = -2;
						} else if (matcher.matches()) {
							// As used here, group 1 is the host part, 3 the optional port, 4 the
							// application and 6 the stream id.
							urlInfo.urlHost = matcher.group(1);
							String queryHost = "";
							if (!Utils.isIP(urlInfo.urlHost)) {
								urlInfo.host = urlInfo.urlHost;
							} else {
								// IP地址推流时，域名由参数host给出
								String query = streamUrl.substring(streamUrl.indexOf('?') + 1);
								// Every parameter that contains the text host is taken, the last
								// one wins, and each "host=" is stripped from it; for example, the
								// query "a=1&host=h" gives queryHost "h".
								for (String param : query.split("\\&")) {
									if (param.contains("host")) {
										queryHost = param.replace("host=", "");
									}
								}
								if (TextUtils.isEmpty(queryHost)) {
									result = -3;
									break parse;
								}
								urlInfo.host = queryHost;
								urlInfo.hostFromQuery = true;
							}
							// The effective host must be a name, so an IP given in the host
							// parameter is rejected as well.
							if (Utils.isIP(urlInfo.host)) {
								result = -4;
							} else {
								String port = matcher.group(3);
								urlInfo.port = port != null ? Integer.parseInt(port) : 1935;
								urlInfo.app = matcher.group(4);
								urlInfo.streamId = matcher.group(6);
								urlInfo.url = "rtmp://" + urlInfo.host + ":" + urlInfo.port + "/" + urlInfo.app;
								result = 0;
							}
						} else {
							result = -5;
						}
					}

					if (result < 0) {
						if (stateCallback != null) {
							stateCallback.onStreamError(
									Error.INVALID_STREAMING_URL.details("Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"),
									"");
						}
						break;
					}

					// Checked again after parsing because isRecording reads state under lock, and
					// other threads may have changed state in the meantime.
					if (isRecording()) {
						break;
					}
					// connect server
					workHandler.post(new ConnectTask(urlInfo.host,
                            urlInfo.url));

				}
				break;
			case 0:
				// arg1 carries the network state as an int that int2Enum decodes; obj is passed to
				// the user listener unchanged.
				final UNetworkListener.State state = UNetworkListener.State.int2Enum(msg.arg1);
				switch (state) {
				case DISCONNECT:
					L.d(TAG, "network disconnect");
					stopRecording();
					break;
				case RECONNECT:
					L.d(TAG, "network reconnect");
					// Only a streamer that has passed authenticate is restarted, and restart
					// delays the new connect by five seconds.
					if (authorized) {
						restart();
					}
					break;
				}
				if (networkListener != null) {
					networkListener.onNetworkStateChanged(state, msg.obj);
				}
				break;
			case 2:
				// Errors posted from other threads, such as authenticate, arrive here with the
				// enum in arg1 and are reported on this handler's thread.
				Error error = Error.int2Enum(msg.arg1);
				if (stateCallback != null) {
                    stateCallback.onStreamError(error, msg.obj);
                }
				break;
			}
		}
	}

	/**
	 * Posted to workHandler so that authentication of the parsed host runs off the main handler's
	 * thread.
	 */
	private final class ConnectTask implements Runnable {
		private String host;
		private String streamUrl;

		private ConnectTask(String host, String streamUrl) {
			this.host = host;
			this.streamUrl = streamUrl;
		}

		@Override
		public void run() {
			authenticate(host);
		}
	}

    /**
     * Periodic statistics tick that runs on workHandler's thread as message 120; the START state
     * sends the first one with no delay.
     */
    private final class StatsCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 120:
				// totalBlockCount accumulates each interval's blocks before networkBlockCount is
				// reset below, and STOP zeroes both.
				totalBlockCount = totalBlockCount + networkBlockCount;
				if (UStreamingContext.APP_CONTEXT != null
						&& streamingProfile != null
						&& isRecording()) {
					Utils.isHoneycombTablet(UStreamingContext.APP_CONTEXT);
					// The interval's block count is uploaded only while recording, with the other
					// three counters fixed at 0.
					DataModelHttpApi.getInstance().reportStep120(
							streamingProfile.getStreamUrl(),
							networkBlockCount + "",
							0 + "",
							0 + "",
							0 + "",
							Utils.getPackageName(UStreamingContext.APP_CONTEXT),
							Utils.deviceID(UStreamingContext.APP_CONTEXT),
							2,
							DataModelHttpApi
									.network(UStreamingContext.APP_CONTEXT));
					networkBlockCount = 0;
				}
				// The tick reschedules itself every reportIntervalMs (60 s) whenever workHandler
				// exists, so once started it keeps running after a stop and only the upload is
				// skipped.
				if (workHandler != null) {
					workHandler.removeMessages(120);
					workHandler.sendEmptyMessageDelayed(120, reportIntervalMs);
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// for a plain Handler.
			return false;
		}
	}

    /**
     * These values match the what codes that StreamHandler switches on.
     */
    private static final int MSG_START_CONNECT = 1;
    protected static final int MSG_ERROR_EVENT = 2;

	// statistics
	protected HandlerThread handlerThread;
    protected Handler workHandler;
	/**
	 * Shared by all instances; gives the spacing in milliseconds between report ticks.
	 */
	private static int reportIntervalMs = 60000;
    protected StreamStatusMonitor statusMonitor;
    /**
     * Incremented on each NETWORK_BLOCK state, and reset after each upload and on STOP.
     */
    protected int networkBlockCount = 0;
    protected int totalBlockCount = 0;

	protected boolean ready = false;
	/**
	 * Set once authenticate accepts the host and never cleared in this class; it gates the
	 * automatic restart on network reconnect.
	 */
	protected boolean authorized = false;

	// logic states
	protected boolean stopNotified = false;
	/**
	 * stopNotified and ioErrorNotified act as one-shot permits: sendState drops STOP and sendError
	 * drops IOERROR unless the matching flag is true, and each delivery consumes the flag.
	 */
	protected boolean ioErrorNotified = false;
	/**
	 * isRecording treats RECORDING and RECORDED as active, and prepare accepts only IDLE.
	 */
	private static final int STATE_IDLE = 101;
	private static final int STATE_PREVIEWING = 102;
	private static final int STATE_PREVIEWED = 103;
	private static final int STATE_RECORDING = 104;
	private static final int STATE_RECORDED = 105;
	private static final int STATE_PREPARED = 106;

	// client
	protected StreamConnection urlInfo;
	/**
	 * Frame sink handed to producers; startPublisher creates it, and it forwards each frame to the
	 * current publisher's queue.
	 */
	protected RtmpPacket packetListener;
	protected RtmpPublisher rtmpPublisher;
	protected int state;
	/**
	 * Guards state and rtmpPublisher; RtmpPublisher has its own lock for its thread and handler.
	 */
	protected final Object lock;

	/**
	 * Called last in prepare, under lock, once avOptions is final; its result becomes prepare's
	 * result.
	 */
	public abstract boolean prepareEnvironment();
	/**
	 * Runs on workHandler's thread after authenticate accepts the host.
	 */
	public abstract void  onAuthorized();

	/**
	 * Lists each permission the app lacks, one per line between braces; when none is missing, only
	 * the header and the closing brace remain.
	 */
	protected  static String getMissingPermissions(String[] permission) {
		StringBuilder builder = new StringBuilder(
				"check is granted permissions:{\n");
		for (String p : permission) {
			if (Utils.lacksPermission(UStreamingContext.APP_CONTEXT, p)) {
				builder.append(p).append("\n");
			}
		}
		builder.append("}\n");
		return builder.toString();
	}
	/**
	 * 初始化
	 */
	public BaseStreamer() {
		// UStreamingContext.init must have set APP_CONTEXT, which almost everything below reads.
		if (UStreamingContext.APP_CONTEXT == null) {
			throw new IllegalStateException(
					"Please call after UStreamingContext.init(..)");
		}
		LoggerManager.open(UStreamingContext.APP_CONTEXT, "", "");
		TAG = "UEasyStreaming";

		avOptions = new AVOptions();

		// The constructing thread must have a Looper, and start, network and error messages are
		// handled on that thread.
		mainHandler = new StreamHandler(Looper.myLooper());

        // Background thread at audio priority that carries authentication and the statistics
        // ticks.
        handlerThread = new HandlerThread("BaseStreamer:Handle",
				Process.THREAD_PRIORITY_AUDIO);
		handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper(),
                new StatsCallback());

		// The watchdog receives mainHandler and this streamer, and it starts watching at once,
		// before any prepare.
		statusMonitor = new NetworkWatchDog(UStreamingContext.APP_CONTEXT, mainHandler, this);
		// 开始网络监控
		statusMonitor.startWatch();
		lock = new Object();
		urlInfo = new StreamConnection();

		// Called only to obtain the singleton early, before any event is posted through it.
		MainThreadExecutor.getInstance();
		state = STATE_IDLE;
	}

	@Override
	public void setOnNetworkStateListener(UNetworkListener listner) {
		this.networkListener = listner;
	}

	@Override
	public void setOnStreamStateListener(UStreamStateListener callback) {
		this.streamStateListener = callback;
	}

	@Override
	public boolean prepare(UStreamingProfile streamingProfile) {
		synchronized (lock) {
			// 每次调用prepare打开一次日志
			LoggerManager.open(UStreamingContext.APP_CONTEXT, "", "");
			// 检查profile是否合法
			checkProfile(streamingProfile);
			// 保存profile
			this.streamingProfile = streamingProfile;
			// The profile is saved before this check, so even a rejected call replaces the profile
			// that a later start request parses.
			if (state != STATE_IDLE) {
				L.w(TAG,
						"stream prepare not in idle state, ignore, current state = "
								+ getStateName());
				return false;
			}
			// PREPARING goes through sendState, so listeners receive it through MainThreadExecutor
			// rather than inline.
			sendState(State.PREPARING.details("start init audio and video streaming env."), null);
			UFilterProfile filterProfile = streamingProfile.getFilterProfile();
			UVideoProfile videoProfile = streamingProfile.getVideoProfile();
			UAudioProfile audioProfile = streamingProfile.getAudioProfile();
			UCameraProfile cameraProfile = streamingProfile.getCameraProfile();
			if (audioProfile != null) {
				avOptions.audioAacProfile = 2;
				avOptions.audioCodecSampleRate = audioProfile.getSamplerate();
				avOptions.audioChannels = audioProfile.getChannels();
				avOptions.audioBitrate = audioProfile.getBitrate();
				// Queue depth is at least 2: a profile value of 0 or 1 becomes 2, while 3 stays 3.
				if (streamingProfile.getAudioProfile().getBufferQueueNums() >= 2) {
					avOptions.audioBufferQueueNum = audioProfile.getBufferQueueNums();
				} else {
					avOptions.audioBufferQueueNum = 2;
				}
				avOptions.audioFormat = audioProfile.getFormat();
				// 单声道 / 双声道的录音通道配置
				if (streamingProfile.getAudioProfile().getChannels() == 1) {
					avOptions.audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
				} else {
					avOptions.audioChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
				}
				avOptions.audioSource = audioProfile.getSource();
				avOptions.audioSampleRate = audioProfile.getSamplerate();
				// The codec sample rate set above is overwritten here to equal the capture sample
				// rate.
				avOptions.audioCodecSampleRate = avOptions.audioSampleRate;
			}
			if (videoProfile != null) {
				avOptions.codecMode = videoProfile.getCodecMode();
				avOptions.videoFPS = videoProfile.getFps();
				avOptions.videoBitrate = videoProfile.getBitrate();
				avOptions.iFrameInterval = videoProfile.getIFrameInterval();
				// Capacity of startPublisher's WorkHandler queue; it is set only when a video
				// profile exists.
				avOptions.sendQueueSize = 150;
				avOptions.captureOrientation = videoProfile.getCaptureOrientation();
				avOptions.avcLevel = 512;
				avOptions.avcProfile = 1;
			}
			if (filterProfile != null) {
				avOptions.filterMode = filterProfile.getFilterMode();
				avOptions.filterState = 1;
			}
			if (cameraProfile != null) {
				// The resolution comes from videoProfile, so a camera profile requires a video
				// profile as well.
				avOptions.resolution = videoProfile.getResolution();
				avOptions.cameraIndex = cameraProfile.getCameraIndex();
				avOptions.isFrontCameraOutputNeedFlip = cameraProfile.isFrontCameraFlip();
				if (cameraProfile.getVideoBufferQueueNum() >= 2) {
					avOptions.videoBufferQueueNum = cameraProfile.getVideoBufferQueueNum();
				} else {
					avOptions.videoBufferQueueNum = 2;
				}
			}
			avOptions.verbose = false;
			// Device-specific overrides replace avOptions before the codec checks below, so those
			// checks apply to the overridden values.
			avOptions = MobileConfigManager.applyMobileConfig(avOptions);
			// 系统版本低于18时不使用编码模式1
			if (avOptions.codecMode == 1 && Build.VERSION.SDK_INT < 18) {
				avOptions.codecMode = 0;
			}
			// Filter mode 1 is kept only with codec mode 1; after the downgrade just above, both
			// end up as 0 on SDK versions below 18.
			if (avOptions.codecMode == 0 && avOptions.filterMode == 1) {
				avOptions.filterMode = 0;
			}
			return prepareEnvironment();
		}
	}

	/**
	 * Requests a key for the given host, signed over the host, SECRET_KEY and the Unix time in
	 * seconds. An unsuccessful reply with any code other than -3 posts SIGNATRUE_FAILED to
	 * mainHandler and returns false. Otherwise, including when the request threw and dm stayed
	 * null, authorized is set and onAuthorized runs on this thread.
	 */
	private boolean authenticate(String url) {
		SecretKeyDataModel dm = null;
		try {
			List<String> terminalTypes = new ArrayList<String>();
			terminalTypes.add(url);
			LiveAccessClient.getInstance();
			String timestamp = "" + System.currentTimeMillis() / 1000;
			dm = LiveAccessClient.requestSecretKey(
					url,
					"publish",
					terminalTypes,
					"1.5.3",
					timestamp,
					SecretKeyDataModel
							.generateSignature(
									url,
									UStreamingContext.SECRET_KEY,
									timestamp).toLowerCase());
		} catch (Exception e) {
			L.e(TAG, e.toString());
		}

		if (dm != null) {
			if (!dm.isSuccessed && dm.retCode != -3) {
				String message = "Sorry "
						+ dm.message
						+ ", code = "
						+ dm.retCode
						+ ", please contact us AE AM.";
				// Posted as a message because this runs on workHandler's thread; StreamHandler
				// decodes arg1 back into the Error.
				mainHandler
						.obtainMessage(MSG_ERROR_EVENT,
								Error.SIGNATRUE_FAILED.details(message)
                                        .enum2Int(), 0, "").sendToTarget();
				return false;
			}
		}

		authorized = true;

        onAuthorized();

		return true;
	}
	
	@Override
	public void startRecording() {
		LoggerManager.open(UStreamingContext.APP_CONTEXT, "", "");
		L.d(TAG, "start recording.");
		Message msg = Message.obtain();
		msg.what = MSG_START_CONNECT;
		// Removing pending start messages first collapses repeated calls into one connect attempt,
		// made 300 ms after the last call.
		mainHandler.removeMessages(msg.what);
		mainHandler.sendMessageDelayed(msg, 300);
	}

	@Override
	public abstract void stopRecording();

	@Override
	public void restart() {
		LoggerManager.open(UStreamingContext.APP_CONTEXT, "", "");
		L.d(TAG, "restart");
		Message msg = Message.obtain();
		msg.what = MSG_START_CONNECT;
		mainHandler.removeMessages(msg.what);
		// Same start path as startRecording, but delayed by 5 s; the network RECONNECT case uses
		// it.
		mainHandler.sendMessageDelayed(msg, 5000);
	}

	@Override
	public String getVersion() {
		return "1.5.3";
	}

	@Override
	public void onPause() {
		L.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		L.d(TAG, "onResume");
	}

	@Override
	public void onDestroy() {
		L.d(TAG, "onDestroy");
		// The order matters: stop streaming first, then stop the watchdog so it posts nothing
		// more, then end the statistics thread and the publisher's thread.
		if (isRecording()) {
			stopRecording();
		}

		if (statusMonitor != null) {
			statusMonitor.stopAll();
			statusMonitor.release();
			statusMonitor = null;
		}

		if (handlerThread != null) {
			// quit discards pending messages, which ends the loop of 120 ticks.
			handlerThread.quit();
			handlerThread = null;
		}
		if (rtmpPublisher != null) {
			RtmpPublisher publisher = rtmpPublisher;
			// The publisher's handler and thread are cleared under the publisher's own lock, the
			// same lock that packetListener's send holds.
			synchronized (publisher.lock) {
				publisher.workHandler.removeCallbacksAndMessages(null);
				publisher.workThread.quit();
			}
			rtmpPublisher = null;
		}
		LoggerManager.close();
	}

	@Override
	public String getCacheLogPath() {
		if (UStreamingContext.APP_CONTEXT == null) {
			throw new IllegalStateException(
					"Please call after UStreamingContext.init(..)");
		}
		return LoggerManager.getCacheLogPath(UStreamingContext.APP_CONTEXT);
	}

	@Override
	public File[] listCacheLogFiles() {
		if (UStreamingContext.APP_CONTEXT == null) {
			throw new IllegalStateException(
					"Please call after UStreamingContext.init(..)");
		}
		return LoggerManager.listCacheLogFiles(UStreamingContext.APP_CONTEXT);
	}

	@Override
	public USize getMediaOutputSize() {
		return new USize(avOptions.videoOutputWidth, avOptions.videoOutputHeight);
	}

	@Override
	public USize getMediaPreviewSize() {
		return new USize(avOptions.videoCaptureWidth, avOptions.videoCaptureHeight);
	}

	@Override
	public String getServerIPAddress() {
		synchronized (lock) {
			// Returns null here, and 0 in the getters below, when no publisher exists, such as
			// before startPublisher or after onDestroy.
			return rtmpPublisher == null ? null : rtmpPublisher.getIpAddress();
		}
	}

	@Override
	public int getAVSpeed() {
		synchronized (lock) {
			return rtmpPublisher == null ? 0 : rtmpPublisher.getSendSpeed();
		}
	}

	@Override
	public boolean isRecording() {
		synchronized (lock) {
			return state == STATE_RECORDED || state == STATE_RECORDING;
		}
	}
	
	public final float getNetworkBlockRate() {
		synchronized (lock) {
			// Returns the publisher queue's free ratio, or 0 without a publisher; NETWORK_BLOCK
			// events carry this value as their extra.
			return rtmpPublisher == null ? 0 : rtmpPublisher.getQueueFreeRatio();
		}
	}

	@Override
	public float getSendFps() {
		synchronized (lock) {
			return rtmpPublisher == null ? 0 : rtmpPublisher.getFrameRate();
		}
	}

	/**
	 * Throws IllegalArgumentException instead of returning a flag; both callers run it before they
	 * read the profile.
	 */
	private static void checkProfile(UStreamingProfile profile) {
		if (profile == null) {
			throw new IllegalArgumentException("UStreamingProfile is null.");
		}
		if (UStreamingContext.APP_CONTEXT == null) {
			throw new IllegalArgumentException(
					"UStreamingContext.appcontext is null.");
		}
	}

	public final boolean startPublisher() {
		synchronized (lock) {
			// Builds a fresh publisher with its own looper thread and a WorkHandler whose queue
			// holds avOptions.sendQueueSize frames serialized by an AmfWriter, then wires
			// rtmpCallback to it.
			rtmpPublisher = new RtmpPublisher();
			RtmpPublisher publisher = rtmpPublisher;
			synchronized (publisher.lock) {
				publisher.workThread = new HandlerThread("RtmpPublisher-WorkHandlerThread");
				publisher.workThread.start();
				publisher.workHandler = new RtmpPublisher.WorkHandler(avOptions.sendQueueSize,
						new AmfWriter(avOptions), publisher.workThread.getLooper());
			}
			synchronized (publisher.lock) {
				publisher.workHandler.setListener(rtmpCallback);
			}

			packetListener = new RtmpPacket() {
				@Override
				public void send(RtmpFrame frame, int type) {
					// rtmpPublisher is read at each call, so frames go to the newest publisher and
					// are dropped once onDestroy has set it to null or while its workHandler is
					// absent.
					RtmpPublisher current = rtmpPublisher;
					if (current != null) {
						synchronized (current.lock) {
							if (current.workHandler != null) {
								current.workHandler.enqueue(frame, type);
							}
						}
					}
				}
			};
		}
		return true;
	}

	/**
	 * For connect and close, id 0 means success; failures are reported as IOERROR with codes -1001
	 * (connect), -1002 (send) and -1003 (close).
	 */
	RtmpPublisher.PublisherListener rtmpCallback = new RtmpPublisher.PublisherListener() {
		@Override
		public void onConnected(int id) {
			if (id == 0) {
                sendState(State.CONNECTED.details("connect server succeed."),
						null);
                sendState(State.START.details("streaming start."),
						null);
                // Only a successful connect moves this class into STATE_RECORDED.
                setState(STATE_RECORDED);
			} else {
                sendError(Error.IOERROR.details("connect server failed."),
						-1001);
                sendState(State.STOP.details("streaming stop."), null);
			}
		}

		@Override
		public void onFrameSent() {
            // Reports a send failure as IOERROR -1002, followed by STOP; each still has to pass
            // the one-shot flag checks in sendError and sendState.
            sendError(
							Error.IOERROR
									.details("send data to server failed, tcp disconnected or other network error."),
							-1002);
            sendState(State.STOP.details("streaming stop."), null);
		}

		@Override
		public void onClosed(int id) {
			if (id == 0) {
				sendState(
						State.STOP.details("streaming stop successed."),
						null
						);
			} else {
				sendError(
						Error.IOERROR.details("streaming stop failed."),
						-1003
						);
			}
		}

		@Override
		public void onBufferOverflow() {
			// Each overflow becomes a NETWORK_BLOCK state whose extra is the current queue ratio,
			// and stateCallback counts these for the statistics upload.
			sendState(
					State.NETWORK_BLOCK.details("network block."),
                    getNetworkBlockRate()
					);
		}
	};

	/**
	 * Every sendState and sendError event reaches this internal listener first; it updates the
	 * monitoring and the counters, then forwards to the user's listener.
	 */
	protected UStreamStateListener stateCallback = new UStreamStateListener() {

		@Override
		public void onStateChanged(State state, Object extra) {
			switch (state) {
			case NETWORK_BLOCK:
                networkBlockCount++;
				break;
			case START:
				L.d(TAG, "stream start.");
				if (statusMonitor != null) {
					// Publish and speed watching begin only once streaming has started.
					statusMonitor.startPublishWatch();
					statusMonitor.startSpeedWatch();
				}
				if (workHandler != null) {
					workHandler.removeMessages(120);
					// A delay of 0 sends the first report tick at once, and StatsCallback repeats
					// it every interval after that.
					workHandler.sendEmptyMessageDelayed(120,
							0);
				}
				break;
			case STOP:
				L.d(TAG, "stream stop.");
				if (statusMonitor != null) {
					statusMonitor.stopPublishWatch();
					statusMonitor.stopSpeedWatch();
				}
                /**
				 * 重置网络包阻塞率 
				 */
                networkBlockCount = 0;
				totalBlockCount = 0;
				break;
			case CONNECTED:
				L.d(TAG, "stream connected.");
				break;
			case CONNECTING:
				L.d(TAG, "stream connecting.");
				break;
			case PREPARED:
				L.d(TAG, "stream prepared.");
				break;
			case PREPARING:
				L.d(TAG, "stream preparing.");
				break;
			}

			if (streamStateListener != null) {
                streamStateListener.onStateChanged(state, extra);
			}

		}

		@Override
		public void onStreamError(Error error, Object extra) {
			L.e(TAG,
					"stream error msg = " + error + ", extra = " + extra
							+ ", server = " + getServerIPAddress());
			// Any error stops an active stream and its watches, whether or not a user listener
			// exists.
			if (isRecording()) {
                stopRecording();
			}
			if (statusMonitor != null) {
				statusMonitor.stopPublishWatch();
				statusMonitor.stopSpeedWatch();
			}
			if (streamStateListener != null) {
				switch (error) {
				case IOERROR:
					// A failed close (-1003) stops the stream but is not forwarded to the user;
					// the cast requires IOERROR extras to be Integer codes, as rtmpCallback passes
					// them.
					if (extra != null && ((Integer) extra == -1003)) {
						return;
					}
					break;
				}
				streamStateListener.onStreamError(error, extra);
			}
		}
	};

	protected final void sendError(final Error msg, final Object info) {
		// An IOERROR needs ioErrorNotified to be set: the first one after the flag is set clears
		// it and is delivered, and later ones are dropped until it is set again. Other errors go
		// through whenever stateCallback is non-null.
		if (msg == Error.IOERROR) {
			if (ioErrorNotified) {
				ioErrorNotified = false;
			} else {
				return;
			}
		}
		if (stateCallback != null) {
			MainThreadExecutor
			.getInstance()
			.post(new StreamErrorEvent(stateCallback, msg,
					info));
		}
	}

	protected final void sendState(State msg, Object info) {
		if (stateCallback != null) {
			// STOP is delivered only while stopNotified is set, and delivery clears it, so one set
			// permits exactly one STOP event; other states pass whenever stateCallback exists.
			if (msg == State.STOP) {
				if (stopNotified) {
					stopNotified = false;
				} else {
					return;
				}
			}
			MainThreadExecutor
			.getInstance()
			.post(new StreamStateEvent(stateCallback, msg,
					info));
		}
	}

	protected final String getStateName() {
		// Used in log messages; any value outside the six constants prints as unknown.
		switch (state) {
		case STATE_IDLE:
			return "STATE_IDLE";
		case STATE_PREPARED:
			return "STATE_PREPARED";
		case STATE_PREVIEWING:
			return "STATE_PREVIEWING";
		case STATE_PREVIEWED:
			return "STATE_PREVIEWED";
		case STATE_RECORDING:
			return "STATE_RECORDING";
		case STATE_RECORDED:
			return "STATE_RECORDED";
		default:
			return "unknown";
		}
	}

	protected final void setState(int state) {
		// Stores the new state under lock, so isRecording and the other locked readers see it.
		synchronized (lock) {
			this.state = state != this.state ? state : this.state;
		}
	}
}
