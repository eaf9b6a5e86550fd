/*
 * Streams the screen through a surface-input hardware video encoder. init forces that encoder mode
 * and starts a HandlerThread. On Lollipop and later, requestScreenCapture gets capture permission
 * through ScreenCaptureActivity, with this object as ScreenCapture's stopCallback. onStop posts a
 * START message, and requestScreenCapture calls it directly when permission is already granted. On
 * the handler thread, START starts the encoder, points a virtual display at its input surface and
 * runs a VideoSenderThread. STOP ends the sender and the encoder, and bitrate changes travel the
 * same queue. The ScreenCapture singleton keeps the projection and display between STARTs.
 */
package com.selvalio.ulive.internal.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.video.VideoSenderThread;
import com.selvalio.ulive.internal.encoder.VideoEncoder;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.screen.ScreenCaptureActivity;

@TargetApi(18)
public final class ScreenRecorder implements ScreenCapture.StopCallback {
    public static final String TAG = "UEasyStreaming";
    /**
     * Guards options and the handler and thread fields in the public methods. Code on the handler
     * thread reads videoEncoder and options without taking it.
     */
    final Object lock = new Object();
    AVOptions options;
    /**
     * Null until init and again after quit. stopSending and onStop dereference it, so they need
     * init first and must not follow quit.
     */
    ScreenRecordHandler handler;
    /**
     * Stored by requestScreenCapture and read by onStop when it posts START.
     */
    private RtmpPacket rtmpPacket;
    private VideoEncoder videoEncoder;
    private HandlerThread encodeThread;
    private final Object captureLock = new Object();


    public ScreenRecorder(AVOptions options) {
        this.options = options;
    }

    public boolean init() {
        synchronized (lock) {
            // codecMode is forced to 1 so VideoEncoder.create returns a HardVideoEncoder. START casts to
            // that type to get its input surface.
            options.frameRate = options.videoFPS;
            // hardware encoder
            options.codecMode = 1;
            // the encoder takes its input from a surface, which the virtual display draws into
            options.filterMode = 1;
            
            // 调换宽高
            if (options.captureOrientation == 1) {
                // For example, with captureOrientation 1, a capture of 1280x720 and an output of
                // 640x360 become 720x1280 and 360x640.
                int oldCaptureWidth = options.videoCaptureWidth;
                options.videoCaptureWidth = options.videoCaptureHeight;
                options.videoCaptureHeight = oldCaptureWidth;
                int oldOutputWidth = options.videoOutputWidth;
                options.videoOutputWidth = options.videoOutputHeight;
                options.videoOutputHeight = oldOutputWidth;
            }
            
            // The first START reuses the encoder built here. After STOP clears it, START builds
            // another from options.
            videoEncoder = VideoEncoder.create(options);
            if (videoEncoder == null || !videoEncoder.init()) {
                return false;
            }
            
            // All encoder and sender work runs on this thread, so START, STOP and bitrate messages
            // run strictly in posting order.
            encodeThread = new HandlerThread("ScreenRecordThread");
            encodeThread.start();
            handler = new ScreenRecordHandler(encodeThread.getLooper());
            return true;
        }
    }

    public boolean requestScreenCapture(RtmpPacket rtmpPacket) {
        synchronized (lock) {
            this.rtmpPacket = rtmpPacket;
            // Below Lollipop nothing is requested and false is returned.
            if (Utils.hasLollipop()) {
                ScreenCapture capture = ScreenCapture.getInstance();
                Context context = UStreamingContext.APP_CONTEXT;
                // If a request is already pending, the method returns true without showing another
                // prompt.
                if (!capture.awaitingResult && !capture.permissionGranted) {
                    capture.awaitingResult = true;
                    capture.stopCallback = this;
                    // The receiver is registered with the local broadcast manager. NEW_TASK is
                    // needed because an activity is started from the application context rather
                    // than from an Activity.
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(capture.resultReceiver, new IntentFilter("intent.ACTION_REQUEST_SCREEN_CAPTURE"));
                    Intent intent = new Intent(context, ScreenCaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (capture.permissionGranted) {
                    // With permission already granted, START is posted at once.
                    onStop();
                }
                return true;
            }
            return false;
        }
    }

    public boolean stopSending() {
        synchronized (lock) {
            // Returns before STOP has run on the handler thread.
            handler.sendEmptyMessage(
                    ScreenRecordHandler.MSG_STOP_SENDING);
        }

        return true;
    }

    public boolean quit() {
        synchronized (lock) {
            // quitSafely still runs messages already due, such as a posted STOP, before the looper
            // exits, and join waits for that.
            encodeThread.quitSafely();
            try {
                encodeThread.join();
            } catch (InterruptedException e) {
            }
            encodeThread = null;
            handler = null;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setBitrate(int bitrate) {
        synchronized (lock) {
            if (handler != null) {
                // The new rate travels in arg1. options.videoBitrate is updated too, so getBitrate
                // and any encoder built later from options use it. Without a handler the call does
                // nothing.
                handler.sendMessage(handler.obtainMessage(ScreenRecordHandler.MSG_UPDATE_BITRATE, bitrate, 0));
                options.videoBitrate = bitrate;
            }
        }
    }

    public int getBitrate() {
        synchronized (lock) {
            return options.videoBitrate;
        }
    }

    @Override
    public void onStop() {
        synchronized (lock) {
            // START carries the packet as stored when the message is posted, so a later
            // requestScreenCapture does not change this message.
            handler.sendMessage(
                    handler.obtainMessage(
                            ScreenRecordHandler.MSG_START_SENDING, rtmpPacket));
        }
    }

    private final class ScreenRecordHandler extends Handler {
        static final int MSG_START_SENDING = 0x100;
        static final int MSG_STOP_SENDING = 0x200;
        static final int MSG_UPDATE_BITRATE = 0x300;

        /**
         * Touched only on the handler thread.
         */
        private VideoSenderThread senderThread;

        private ScreenRecordHandler(Looper looper) {
            super(looper);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SENDING: {
                    // After a STOP the encoder is null, so it is rebuilt and initialized here.
                    if (videoEncoder == null) {
                        videoEncoder = VideoEncoder.create(options);
                        
                        if (videoEncoder == null || !videoEncoder.init()) {
                            L.e(TAG, "create Video MediaCodec failed.");
                            return;
                        }
                    }

                    // start configures the codec and, because filterMode is 1, creates the input
                    // surface read just below.
                    videoEncoder.start();

                    if (Utils.hasLollipop()) {
                        ScreenCapture capture = ScreenCapture.getInstance();
                        Context context = UStreamingContext.APP_CONTEXT;

                        int captureWidth = options.videoOutputWidth;
                        int captureHeight = options.videoOutputHeight;
                        int dpi = 1;
                        // The cast holds because init forced codecMode 1, so create returns a
                        // HardVideoEncoder.
                        Surface surface = ((VideoEncoder.HardVideoEncoder) videoEncoder).inputSurface;
                        startCapture:
                        {
                            // An existing display is kept only if size, dpi and target surface all
                            // match. A rebuilt encoder has a new surface, so the old display and
                            // projection are released and replaced.
                            if (capture.virtualDisplay != null && capture.mediaProjection != null) {
                                if (capture.width == captureWidth && capture.height == captureHeight
                                        && capture.dpi == dpi && capture.surface == surface) {
                                    Log.w("ScreenCapturer", "Capturing is ongoing!!!");
                                    break startCapture;
                                }
                                Log.w("ScreenCapturer", "Stopping the previous capturing...");
                                if (capture.virtualDisplay != null) {
                                    capture.virtualDisplay.release();
                                    capture.virtualDisplay = null;
                                }
                                if (capture.mediaProjection != null) {
                                    capture.mediaProjection.stop();
                                    capture.mediaProjection = null;
                                }
                            }
                            capture.width = captureWidth;
                            capture.height = captureHeight;
                            capture.dpi = dpi;
                            capture.surface = surface;
                            // Uses the permission result saved in ScreenCapture. If no projection
                            // comes back, no display is made, but the sender thread below still
                            // starts.
                            capture.mediaProjection = ((MediaProjectionManager) context
                                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                                    .getMediaProjection(capture.resultCode, capture.resultData);
                            if (capture.mediaProjection != null) {
                                // a callback must be registered before capturing (API 34+)
                                capture.mediaProjection.registerCallback(new MediaProjection.Callback() {
                                }, this);
                                // The display draws into the encoder's input surface at the output
                                // size, so screen frames reach the codec without encodeFrame.
                                capture.virtualDisplay = capture.mediaProjection.createVirtualDisplay(
                                        "Streamer_ScreenCapture", captureWidth, captureHeight, dpi,
                                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                                Log.i("ScreenCapture", "Capturing for width:" + captureWidth
                                        + " height:" + captureHeight + " dpi:1");
                            }
                        }
                    }

                    // Each START creates a new sender thread for the packet carried in the
                    // message; one still running from an earlier START is stopped first.
                    if (senderThread != null) {
                        senderThread.stopSending();
                    }
                    senderThread = new VideoSenderThread(
                            "VideoSenderThread", videoEncoder, (RtmpPacket) msg.obj);
                    senderThread.start();
                    break;
                }

                case MSG_STOP_SENDING: {
                    if (senderThread != null) {
                        // The sender, built around videoEncoder, is stopped and joined before the
                        // encoder is stopped.
                        senderThread.stopSending();
                        try {
                            senderThread.join();
                        } catch (InterruptedException e) {
                            L.d(TAG, e.toString());
                        }
                        senderThread = null;
                    }
                    
                    if (videoEncoder != null) {
                        videoEncoder.stop();
                        // STOP leaves the virtual display and projection in ScreenCapture; the
                        // next START replaces them through the surface check above.
                        videoEncoder = null;
                    }

                    break;
                }
                
                case MSG_UPDATE_BITRATE: {
                    // Runs on the encode thread, in order with start and stop messages; between a
                    // stop and the next start there is no encoder, and the next one is built from
                    // options.
                    if (videoEncoder != null) {
                        videoEncoder.setBitrate(msg.arg1);
                    }
                    break;
                }
            }
        }
    }


}
