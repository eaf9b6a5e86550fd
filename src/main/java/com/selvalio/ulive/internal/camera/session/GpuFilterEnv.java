/*
 * Renders camera frames with OpenGL ES 2 on one dedicated HandlerThread that owns an EGL context,
 * an offscreen pbuffer and up to two window surfaces: the preview and the video encoder's input.
 * prepare starts that thread and builds the renderer on it, and the surface, size and release
 * methods hop onto it through onGlThread and wait, so EGL objects and cameraTexture are touched
 * only there. Each message 3 latches the newest camera image and draws it into the preview. While
 * streaming, it also draws into the encoder surface with the remote frame on top, and it reads the
 * result back when a screenshot or frame listener is set. A filter guarded by filterLock draws
 * after the camera quad.
 */
package com.selvalio.ulive.internal.camera.session;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UPosition;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.framework.ImageBufferFrame;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.encoder.VideoEncoder;
import com.selvalio.ulive.internal.utils.a.MainThreadExecutor;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * GPU filter mode (1): on its GL thread the camera texture (name 10, CameraStreamer's SurfaceTexture) is
 * drawn turned upright into the preview surface and, while streaming, into the hardware encoder's input
 * surface with the remote frame on top; message 3 draws the newest camera frame.
 */
public final class GpuFilterEnv extends VideoEnv {
    /**
     * Bound without glGenTextures; the SurfaceTexture latched in drawCameraFrame must be built on
     * this same name, since updateTexImage writes into the texture it was created with.
     */
    private static final int CAMERA_TEXTURE = 10;
    /**
     * Shared by both programs: the quad's texture coordinate is multiplied by uTexMatrix, so
     * orientation, crop and flips are all done by one matrix.
     */
    private static final String VERTEX = "uniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\nvoid main() {\n  gl_Position = aPosition;\n  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    /**
     * An external OES sampler is needed to read the image a SurfaceTexture delivers.
     */
    private static final String CAMERA_FRAGMENT = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "varying vec2 vTexCoord;\nuniform samplerExternalOES sTexture;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";
    private static final String IMAGE_FRAGMENT = "precision mediump float;\nvarying vec2 vTexCoord;\nuniform sampler2D sTexture;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n";
    /**
     * Four interleaved vertices of x, y, s, t covering the whole viewport with texture coordinates
     * 0..1, drawn as a triangle strip; stride is 16 bytes.
     */
    private static final FloatBuffer QUAD = floats(-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1);

    /** The GL state; null until the GL thread has it ready, and again after release. */
    volatile Renderer renderer;
    /**
     * Handler of the GL thread; null until prepare, and onGlThread posts to it.
     */
    FrameHandler frameHandler;
    /**
     * Read on the GL thread each time the encoder or readback frame is drawn; the field is read
     * once per draw into a local.
     */
    public ImageBufferFrame remoteFrame;
    public UPosition remotePosition;

    private HandlerThread glThread;
    /**
     * Written and read only on the GL thread, so it needs no volatile.
     */
    private SurfaceTexture cameraTexture;
    /**
     * Viewport size for the preview surface, set on the GL thread by drawFrame and setResolution.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Written under filterLock by setFilter; drawCamera reads it only when its tryLock succeeds.
     */
    public UVideoGPUFilter gpuFilter;

    GpuFilterEnv(AVOptions options) {
        super(options);
    }

    /**
     * EGL objects and GL names used only on the GL thread; EGL_NO_SURFACE in previewSurface or
     * encoderSurface means that target is skipped.
     */
    static final class Renderer {
        EGLDisplay display;
        EGLConfig config;
        EGLContext context;
        EGLSurface offscreen;
        EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
        EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
        int cameraProgram;
        int imageProgram;
        int imageTexture;
    }

    /**
     * Draws on the GL thread; CameraStreamer counts the arrived frames and keeps one message 3 queued.
     */
    final class FrameHandler extends Handler {
        final Object frameLock = new Object();
        int pendingFrameCount;

        FrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The count is reset before drawing, because updateTexImage latches the newest frame;
            // a frame arriving during the draw is then counted afresh and gets its own draw.
            if (msg.what == 3) {
                synchronized (frameLock) {
                    pendingFrameCount = 0;
                }
                drawCameraFrame();
            }
        }
    }

    /**
     * GL reads client-side vertex arrays from direct buffers in native byte order; position is
     * reset so GL starts at the first float.
     */
    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Runs the task on the GL thread and waits for it. */
    private void onGlThread(final Runnable task) {
        // Already on the GL thread, the task runs inline; posting and then waiting would block the
        // looper that has to run it.
        if (Looper.myLooper() == frameHandler.getLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                // The countDown sits in finally so a throwing task still releases the waiting
                // caller.
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // The wait ends after three seconds or on interrupt, whether or not the task has run.
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public boolean prepare() {
        glThread = new HandlerThread("GpuFilterEnv");
        glThread.start();
        frameHandler = new FrameHandler(glThread.getLooper());
        // The renderer is built synchronously on the GL thread, so it is set, or left null on an
        // EGL failure, before the check below.
        onGlThread(new Runnable() {
            @Override
            public void run() {
                createRenderer();
            }
        });
        encoder = VideoEncoder.create(options);
        // True only if EGL setup succeeded and the encoder was created and initialised.
        return renderer != null && encoder != null && encoder.init();
    }

    private void createRenderer() {
        Renderer r = new Renderer();
        r.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the EGL major and minor version into version[0] and version[1].
        if (!EGL14.eglInitialize(r.display, version, 0, version, 1)) {
            L.e(logTag, "gpu env: eglInitialize failed");
            return;
        }
        // RGBA 8888 and ES 2; EGL_RECORDABLE_ANDROID asks for a config whose window surfaces can
        // feed a video encoder's input surface.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(r.display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            L.e(logTag, "gpu env: no EGL config");
            return;
        }
        r.config = configs[0];
        r.context = EGL14.eglCreateContext(r.display, r.config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // Sized to the output so readFrame can draw the output frame here; it also keeps a context
        // current when no window surface exists.
        r.offscreen = EGL14.eglCreatePbufferSurface(r.display, r.config,
                new int[]{EGL14.EGL_WIDTH, options.videoOutputWidth, EGL14.EGL_HEIGHT, options.videoOutputHeight, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(r.display, r.offscreen, r.offscreen, r.context);
        r.cameraProgram = program(CAMERA_FRAGMENT);
        r.imageProgram = program(IMAGE_FRAGMENT);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, CAMERA_TEXTURE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        r.imageTexture = textures[0];
        // Assigned last, after every field is set; the volatile write lets other threads treat
        // non-null as ready. The early returns leave it null, so prepare fails.
        renderer = r;
    }

    /**
     * Compiles the shared vertex shader with the given fragment shader into one linked program and
     * returns its name.
     */
    private static int program(String fragment) {
        int program = GLES20.glCreateProgram();
        int[] shaders = {GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER), GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)};
        String[] sources = {VERTEX, fragment};
        for (int i = 0; i < 2; i++) {
            GLES20.glShaderSource(shaders[i], sources[i]);
            GLES20.glCompileShader(shaders[i]);
            GLES20.glAttachShader(program, shaders[i]);
        }
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * The texture transform that turns the camera frame upright as the direction flags of the camera in
     * use say (mirror first, then rotate clockwise), crops it to the output's aspect, and mirrors it.
     */
    private float[] cameraMatrix(float[] surfaceTransform, boolean mirror) {
        // Back camera is id 0. Rotation bits are tested in order 32, 64, 128 and the first set
        // wins, so a mode of 96 gives 90 degrees.
        int mode = cameraId == 0 ? options.backCameraDirection : options.frontCameraDirection;
        int degrees = (mode & 32) != 0 ? 90 : (mode & 64) != 0 ? 180 : (mode & 128) != 0 ? 270 : 0;
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        // Matrix calls post-multiply, so a texture coordinate goes through them bottom-up: centre
        // at the origin, crop, flip, rotate, move back, then the SurfaceTexture transform.
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0);
        Matrix.rotateM(m, 0, degrees, 0, 0, 1);
        // The horizontal flip is the XOR of direction bit 1 and mirror, so a mode that already
        // mirrors combined with mirror true cancels to no flip.
        Matrix.scaleM(m, 0, ((mode & 1) != 0) != mirror ? -1 : 1, (mode & 2) != 0 ? -1 : 1, 1);
        // Negative cropRatio narrows the sampled width and positive narrows the height, about the
        // centre; -0.1 samples 0.8 of the width, 0.125 samples 0.75 of the height.
        Matrix.scaleM(m, 0, options.cropRatio < 0 ? 1 + 2 * options.cropRatio : 1, options.cropRatio > 0 ? 1 - 2 * options.cropRatio : 1, 1);
        Matrix.translateM(m, 0, -0.5f, -0.5f, 0);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, surfaceTransform, 0, m, 0);
        return result;
    }

    private void drawQuad(int program, int target, int texture, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // Uniform and attribute locations are looked up on every draw, so either program can be
        // passed.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        QUAD.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, QUAD);
        // Texture coordinates start two floats into each 16-byte vertex.
        QUAD.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, QUAD);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The camera frame, then the filter, in a viewport of this size. */
    private void drawCamera(float[] texMatrix, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        drawQuad(renderer.cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, CAMERA_TEXTURE, texMatrix);
        // tryLock keeps the GL thread from blocking while a caller holds the filter through
        // acquireFilter; that frame is drawn without the filter.
        if (filterLock.tryLock()) {
            try {
                if (gpuFilter != null) {
                    gpuFilter.onDraw(CAMERA_TEXTURE, width, height);
                }
            } finally {
                filterLock.unlock();
            }
        }
    }

    /** The remote frame (RGBA), at its own size, in the corner that remotePosition gives. */
    private void drawRemoteFrame() {
        // Read once so a concurrent change of remoteFrame cannot mix two frames in one upload.
        ImageBufferFrame frame = remoteFrame;
        if (frame == null || frame.buffer == null) {
            return;
        }
        UPosition position = remotePosition != null ? remotePosition : new UPosition();
        frame.buffer.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.imageTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // The whole frame is uploaded again on every draw; the buffer must hold width × height × 4
        // bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frame.width, frame.height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame.buffer);
        // UPosition.BOTTOM_RIGHT: the margins are kept from the right and bottom edges
        GLES20.glViewport(options.videoOutputWidth - frame.width - position.getHorizontalMargin(),
                position.getVerticalMargin(), frame.width, frame.height);
        float[] flip = new float[16];
        Matrix.setIdentityM(flip, 0);
        // Maps t to 1 − t, so the buffer's first row, uploaded at t = 0, appears at the top of the
        // viewport.
        Matrix.translateM(flip, 0, 0, 1, 0);
        Matrix.scaleM(flip, 0, 1, -1, 1);
        drawQuad(renderer.imageProgram, GLES20.GL_TEXTURE_2D, renderer.imageTexture, flip);
    }

    private void drawCameraFrame() {
        Renderer r = renderer;
        SurfaceTexture texture = cameraTexture;
        if (r == null || texture == null) {
            return;
        }
        try {
            float[] surfaceTransform = new float[16];
            // updateTexImage needs a current context on this thread; the pbuffer serves when no
            // window surface exists.
            EGL14.eglMakeCurrent(r.display, r.offscreen, r.offscreen, r.context);
            texture.updateTexImage();
            texture.getTransformMatrix(surfaceTransform);
            // Only the encoder and readback paths get needFlip; the preview is drawn with mirror
            // false.
            boolean needFlip = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && !options.isFrontCameraOutputNeedFlip;
            if (r.previewSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(r.display, r.previewSurface, r.previewSurface, r.context);
                drawCamera(cameraMatrix(surfaceTransform, false), previewWidth, previewHeight);
                EGL14.eglSwapBuffers(r.display, r.previewSurface);
            }
            // streaming turns true in startEncoder before the encoder surface exists, so both
            // conditions are tested.
            if (streaming && r.encoderSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(r.display, r.encoderSurface, r.encoderSurface, r.context);
                drawCamera(cameraMatrix(surfaceTransform, needFlip), options.videoOutputWidth, options.videoOutputHeight);
                drawRemoteFrame();
                // Gives the encoder the camera frame's SurfaceTexture timestamp, in nanoseconds,
                // as this frame's presentation time.
                EGLExt.eglPresentationTimeANDROID(r.display, r.encoderSurface, texture.getTimestamp());
                EGL14.eglSwapBuffers(r.display, r.encoderSurface);
            }
            UScreenShotListener shot = screenShotListener;
            UEasyStreaming.OnProcessedFrameListener listener = frameListener;
            if (shot != null || listener != null) {
                // Drawn a third time, off screen, because the window surfaces cannot be read back
                // after their swap.
                readFrame(r, cameraMatrix(surfaceTransform, needFlip), shot, listener);
            }
            // One sample per latched frame, whether or not any surface was drawn.
            drawCounter.addSample(1);
        } catch (Exception e) {
            L.e(logTag, "gpu draw failed -> " + e);
        }
    }

    /** Draws the output frame off screen and reads it back for the screenshot and the frame listener. */
    private void readFrame(Renderer r, float[] texMatrix, UScreenShotListener shot,
                           UEasyStreaming.OnProcessedFrameListener listener) {
        int width = options.videoOutputWidth;
        int height = options.videoOutputHeight;
        EGL14.eglMakeCurrent(r.display, r.offscreen, r.offscreen, r.context);
        drawCamera(texMatrix, width, height);
        drawRemoteFrame();
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // Reads straight after drawing, into a buffer of width × height × 4 bytes.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // GL rows run bottom-up
        byte[] rgba = new byte[width * height * 4];
        // Output row r comes from GL row height − 1 − r; with height 720, output row 0 starts at
        // byte 719 × width × 4.
        for (int row = 0; row < height; row++) {
            pixels.position((height - 1 - row) * width * 4);
            pixels.get(rgba, row * width * 4, width * 4);
        }
        if (listener != null) {
            // Called on the GL thread with the flipped-to-top-down RGBA bytes, uptime in
            // milliseconds and the camera id.
            listener.onProcessedFrame(rgba, width, height, SystemClock.uptimeMillis(), GLES20.GL_RGBA, cameraId);
        }
        if (shot != null) {
            // Cleared so one takeScreenShot yields one bitmap; the listener runs on the main
            // thread.
            screenShotListener = null;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            MainThreadExecutor.getInstance().post(new UScreenShotListener.ScreenShotTask(shot, bitmap));
        }
    }

    @Override
    public void attachPreviewTexture(final SurfaceTexture surfaceTexture) {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                // Set on the GL thread, the only thread that reads it.
                cameraTexture = surfaceTexture;
            }
        });
    }

    @Override
    public void drawFrame(final SurfaceTexture sourceTexture, final int frameWidth, final int frameHeight) {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                Renderer r = renderer;
                if (r == null) {
                    return;
                }
                // Any earlier preview surface is destroyed before a window surface is created on
                // the new SurfaceTexture, whose size becomes the preview viewport.
                destroySurface(r, r.previewSurface);
                r.previewSurface = EGL14.eglCreateWindowSurface(r.display, r.config, sourceTexture, new int[]{EGL14.EGL_NONE}, 0);
                previewWidth = frameWidth;
                previewHeight = frameHeight;
            }
        });
    }

    private static void destroySurface(Renderer r, EGLSurface surface) {
        // EGL_NO_SURFACE is ignored; the pbuffer is made current first so the surface being
        // destroyed is not bound to the context.
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(r.display, r.offscreen, r.offscreen, r.context);
            EGL14.eglDestroySurface(r.display, surface);
        }
    }

    @Override
    public void stopVideo(final boolean forceEOS) {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                Renderer r = renderer;
                if (r == null || r.previewSurface == EGL14.EGL_NO_SURFACE) {
                    return;
                }
                // Clears the preview to opaque black and presents it before the surface goes away.
                if (forceEOS) {
                    EGL14.eglMakeCurrent(r.display, r.previewSurface, r.previewSurface, r.context);
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    EGL14.eglSwapBuffers(r.display, r.previewSurface);
                }
                destroySurface(r, r.previewSurface);
                // Resetting to EGL_NO_SURFACE makes drawCameraFrame skip the preview until
                // drawFrame runs again.
                r.previewSurface = EGL14.EGL_NO_SURFACE;
            }
        });
    }

    @Override
    public boolean startRtmp(final RtmpPacket packet) {
        synchronized (encodeLock) {
            // Already streaming returns true without restarting; the encoder surface is set up
            // only if startEncoder succeeded.
            return streaming || startEncoder(packet) && startEncoderSurface();
        }
    }

    /** The encoder's input surface becomes the second place the GL thread draws to. */
    private boolean startEncoderSurface() {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                Renderer r = renderer;
                // The encoder must be a HardVideoEncoder here; its input surface is what the GL
                // thread draws into.
                android.view.Surface input = ((VideoEncoder.HardVideoEncoder) encoder).inputSurface;
                if (r != null && input != null) {
                    r.encoderSurface = EGL14.eglCreateWindowSurface(r.display, r.config, input, new int[]{EGL14.EGL_NONE}, 0);
                }
            }
        });
        // The result is true even when the renderer or input surface is missing; then no encoder
        // surface exists and frames reach only the preview.
        return true;
    }

    @Override
    public boolean stopRtmp() {
        synchronized (encodeLock) {
            if (!streaming) {
                return true;
            }
            // The GL thread stops drawing into the encoder's input surface before stopEncoder
            // stops the encoder.
            onGlThread(new Runnable() {
                @Override
                public void run() {
                    Renderer r = renderer;
                    if (r != null) {
                        destroySurface(r, r.encoderSurface);
                        r.encoderSurface = EGL14.EGL_NO_SURFACE;
                    }
                }
            });
            stopEncoder();
            return true;
        }
    }

    @Override
    public boolean release() {
        stopRtmp();
        // After a stream stopEncoder has already cleared it; otherwise this stops the encoder
        // prepare built.
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        // A release without prepare has no GL thread, so EGL teardown is skipped.
        if (frameHandler != null) {
            onGlThread(new Runnable() {
                @Override
                public void run() {
                    Renderer r = renderer;
                    // Cleared first so draws still queued on the thread return early.
                    renderer = null;
                    if (r != null) {
                        destroySurface(r, r.previewSurface);
                        EGL14.eglMakeCurrent(r.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                        EGL14.eglDestroySurface(r.display, r.offscreen);
                        EGL14.eglDestroyContext(r.display, r.context);
                        EGL14.eglTerminate(r.display);
                    }
                }
            });
            // quitSafely lets messages already due run first; they find renderer null.
            glThread.quitSafely();
        }
        return true;
    }

    @Override
    public void setResolution(final int width, final int height) {
        // Takes effect from the next preview draw.
        onGlThread(new Runnable() {
            @Override
            public void run() {
                previewWidth = width;
                previewHeight = height;
            }
        });
    }

    /**
     * Returns with the filter lock held; releaseFilter unlocks it.
     */
    public UVideoGPUFilter acquireFilter() {
        // Blocks until any draw using the filter has finished. Because the lock is a
        // ReentrantLock, releaseFilter must run on the calling thread.
        filterLock.lock();
        return gpuFilter;
    }

    public void setFilter(UVideoGPUFilter filter) {
        // The blocking lock waits for an onDraw in progress, so a filter is not swapped out in the
        // middle of a draw.
        filterLock.lock();
        try {
            gpuFilter = filter;
        } finally {
            filterLock.unlock();
        }
    }
}
