/*
 * Frames reach the video thread only as slot indices. frameLock guards the slot array and each
 * slot's ready flag, filterLock guards the CPU filter, and encodeLock guards the encoder, the
 * preview surface and the streaming start and stop. prepare must run first: it allocates the
 * slots, starts the handler thread and creates the encoder. release stops streaming, drains and
 * ends the thread, and only then stops the encoder, drops the preview surface and destroys the
 * filter.
 */
package com.selvalio.ulive.internal.camera.session;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.encoder.VideoEncoder;
import com.selvalio.ulive.internal.utils.a.MainThreadExecutor;
import com.selvalio.ulive.internal.utils.camera.ColorConverter;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.util.concurrent.TimeUnit;

/**
 * CPU filter mode (0): CameraStreamer turns each camera frame upright into a free frame slot and sends
 * message 1 with the slot's index; the video thread runs the CPU filter on it, hands it to the
 * processed-frame listener, draws it on the preview surface and encodes it while streaming, then frees
 * the slot.
 */
public final class CpuFilterEnv extends VideoEnv {
    final Object frameLock = new Object();
    FrameSlot[] frameSlots;
    int writeIndex;
    Handler handler;

    private HandlerThread videoThread;
    /**
     * Timing state, reset by startRtmp and used by processFrame for the timestamps and the encode
     * throttle.
     */
    private long startTimeMs;
    private long lastPts;
    private long lastEncodeMs;

    public UVideoCPUFilter cpuFilter;
    /** the preview surface and its size, guarded by encodeLock */
    private Surface previewSurface;
    private int previewWidth;
    private int previewHeight;

    CpuFilterEnv(AVOptions options) {
        super(options);
    }

    @Override
    public boolean prepare() {
        allocateSlots();
        videoThread = new HandlerThread("CpuFilterEnv");
        videoThread.start();
        // Only message 1 is handled, with arg1 holding the slot index. Other messages are ignored.
        handler = new Handler(videoThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    processFrame(msg.arg1);
                }
            }
        };
        synchronized (encodeLock) {
            encoder = VideoEncoder.create(options);
            // Fails when the encoder cannot be created or cannot be initialised.
            return encoder != null && encoder.init();
        }
    }

    /**
     * One slot per buffered frame, of the camera's frame size; the first frame goes to slot 0.
     */
    private void allocateSlots() {
        synchronized (frameLock) {
            // At least two slots, even if the queue count is 0 or 1. A queue count of 3 gives
            // slots 0 to 2, with writeIndex starting at 2.
            frameSlots = new FrameSlot[Math.max(2, options.videoBufferQueueNum)];
            for (int i = 0; i < frameSlots.length; i++) {
                frameSlots[i] = new FrameSlot(i, options.previewBufferSize);
            }
            writeIndex = frameSlots.length - 1;
        }
    }

    private void processFrame(int index) {
        FrameSlot slot;
        synchronized (frameLock) {
            // A ready slot is free, so a stale index or an already freed slot is skipped.
            if (index >= frameSlots.length || frameSlots[index].ready) {
                return; // the slots were replaced by a camera switch
            }
            slot = frameSlots[index];
        }
        try {
            // the slot holds the frame turned upright, as the encoders read it
            boolean swap = options.isPortrait && options.videoCaptureWidth > options.videoCaptureHeight;
            int width = swap ? options.videoCaptureHeight : options.videoCaptureWidth;
            int height = swap ? options.videoCaptureWidth : options.videoCaptureHeight;
            // If another caller holds the filter for more than 3 ms, the frame goes on unfiltered
            // rather than stalling the video thread.
            if (filterLock.tryLock(3, TimeUnit.MILLISECONDS)) {
                try {
                    if (cpuFilter != null) {
                        cpuFilter.onFrame(slot.data, width, height, ImageFormat.NV21);
                    }
                } finally {
                    filterLock.unlock();
                }
            }
            long now = SystemClock.uptimeMillis();
            // The local copy keeps the listener from turning null between the check and the call.
            // The same holds for the screenshot listener below.
            UEasyStreaming.OnProcessedFrameListener listener = frameListener;
            if (listener != null) {
                listener.onProcessedFrame(slot.data, width, height, now, ImageFormat.NV21, cameraId);
            }
            drawCounter.addSample(1);
            UScreenShotListener shot = screenShotListener;
            synchronized (encodeLock) {
                if (shot != null || previewSurface != null) {
                    // The NV21 to ARGB conversion runs only when a screenshot or the preview needs
                    // it.
                    int[] argb = new int[width * height];
                    ColorConverter.nv21ToArgb(slot.data, argb, width, height);
                    Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
                    if (shot != null) {
                        // Cleared first, so one request yields exactly one bitmap, which is
                        // delivered on the main thread.
                        screenShotListener = null;
                        MainThreadExecutor.getInstance().post(new UScreenShotListener.ScreenShotTask(shot, bitmap));
                    }
                    drawPreview(bitmap);
                }
                // frames come at the camera's rate; the encoder takes them at options.videoFPS
                if (streaming && encoder != null && options.videoFPS > 0
                        && now - lastEncodeMs >= 1000 / options.videoFPS - 5) {
                    // At videoFPS 15 the gap is 1000/15 - 5 = 61 ms. Camera frames at 0, 33, 66,
                    // 99 and 132 ms then encode only at 0, 66 and 132, which is every second
                    // frame.
                    lastEncodeMs = now;
                    // Milliseconds since startRtmp, kept strictly increasing. Two frames in the
                    // same millisecond get 40 and 41. lastPts starts at -1, so the first value is
                    // at least 0.
                    lastPts = Math.max(lastPts + 1, now - startTimeMs);
                    encoder.encodeFrame(slot.data, lastPts);
                }
            }
        } catch (Exception e) {
            L.e(logTag, "cpu video frame failed -> " + e);
        } finally {
            synchronized (frameLock) {
                // Frees the slot for the camera side even when filtering, drawing or encoding
                // threw.
                slot.ready = true;
            }
        }
    }

    /** Draws on the preview surface, scaled to its size; null draws black. */
    private void drawPreview(Bitmap bitmap) {
        // Every caller holds encodeLock, which keeps the surface from being released during the
        // draw.
        if (previewSurface == null) {
            return;
        }
        try {
            Canvas canvas = previewSurface.lockCanvas(null);
            if (bitmap == null) {
                canvas.drawColor(Color.BLACK);
            } else {
                // The whole bitmap is scaled into the preview size set by drawFrame or
                // setResolution.
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, previewWidth, previewHeight), null);
            }
            previewSurface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            L.w(logTag, "cpu preview draw failed -> " + e);
        }
    }

    @Override
    public void attachPreviewTexture(SurfaceTexture surfaceTexture) {
        // CPU frames come from the preview callback, not from the camera texture.
    }

    @Override
    public void drawFrame(SurfaceTexture sourceTexture, int frameWidth, int frameHeight) {
        // Despite the name, this draws nothing. It binds a new preview surface to the texture and
        // records its size, releasing any earlier surface.
        synchronized (encodeLock) {
            if (previewSurface != null) {
                previewSurface.release();
            }
            previewSurface = new Surface(sourceTexture);
            previewWidth = frameWidth;
            previewHeight = frameHeight;
        }
    }

    @Override
    public void stopVideo(boolean forceEOS) {
        synchronized (encodeLock) {
            // forceEOS blanks the preview to black before the surface is released.
            if (forceEOS) {
                drawPreview(null);
            }
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
        }
    }

    @Override
    public boolean startRtmp(final RtmpPacket packet) {
        synchronized (encodeLock) {
            // Repeated calls while streaming change nothing. Otherwise the timing restarts, so
            // timestamps begin near 0.
            if (streaming) {
                return true;
            }
            startTimeMs = SystemClock.uptimeMillis();
            lastPts = -1;
            lastEncodeMs = 0;
            return startEncoder(packet);
        }
    }

    @Override
    public boolean stopRtmp() {
        synchronized (encodeLock) {
            if (streaming) {
                stopEncoder();
            }
            return true;
        }
    }

    @Override
    public boolean release() {
        // quitSafely lets the frame messages already queued finish, and join waits for them. The
        // encoder is stopped only after no processFrame can reach it.
        stopRtmp();
        if (videoThread != null) {
            videoThread.quitSafely();
            try {
                videoThread.join();
            } catch (InterruptedException ignored) {
            }
            videoThread = null;
        }
        synchronized (encodeLock) {
            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }
        }
        stopVideo(false);
        setFilter(null);
        return true;
    }

    @Override
    public void setResolution(int width, int height) {
        // Changes only the preview draw size. Capture and encode sizes stay the same.
        synchronized (encodeLock) {
            previewWidth = width;
            previewHeight = height;
        }
    }


    /**
     * The camera in use changed; its frames may have another size.
     */
    @Override
    public void setCameraId(int cameraId) {
        super.setCameraId(cameraId);
        // Slots are rebuilt only when the frame size changed. Pending messages with old indices
        // are caught by the check in processFrame.
        if (frameSlots != null && frameSlots[0].data.length != options.previewBufferSize) {
            allocateSlots();
        }
    }

    /**
     * Returns with the filter lock held; releaseFilter unlocks it.
     */
    public UVideoCPUFilter acquireFilter() {
        // While the lock is held, processFrame skips filtering after its 3 ms wait.
        filterLock.lock();
        return cpuFilter;
    }

    /**
     * The old filter is destroyed before the new one is initialised with the upright frame size.
     */
    public void setFilter(UVideoCPUFilter filter) {
        filterLock.lock();
        try {
            // The swap happens under the filter lock, so no frame runs a filter that is being
            // destroyed or initialised.
            if (cpuFilter != null) {
                cpuFilter.onDestroy();
            }
            cpuFilter = filter;
            if (cpuFilter != null) {
                boolean swap = options.isPortrait && options.videoCaptureWidth > options.videoCaptureHeight;
                cpuFilter.onInit(swap ? options.videoCaptureHeight : options.videoCaptureWidth,
                        swap ? options.videoCaptureWidth : options.videoCaptureHeight, ImageFormat.NV21);
            }
        } finally {
            filterLock.unlock();
        }
    }
}
