/*
 * Puts a software encoder and a MediaCodec encoder behind one interface. The software encoder
 * converts NV21 frames to I420 and passes them to native code. The MediaCodec encoder takes
 * converted frames, or, in filterMode 1, input through a Surface. create picks the implementation
 * from options.codecMode. Both implementations call nativeInit and nativeRelease and use native
 * conversions from the library loaded in the static block. AVBuffer is the type nativeDequeue
 * returns.
 */
package com.selvalio.ulive.internal.encoder;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.utils.b.MediaCodecHelper;
import com.selvalio.ulive.internal.utils.camera.CameraManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class VideoEncoder {

    /**
     * Set by create each time it returns an encoder.
     */
    public static String TAG;
    
    /**
     * Shared options object. SoftVideoEncoder.init writes encoderColorFormat back into it.
     */
    protected AVOptions options;

    public static VideoEncoder create(AVOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("AVOptions can not be null.");
        }

        // codecMode picks the implementation: 0 gives SoftVideoEncoder and 1 gives HardVideoEncoder. Any
        // other value gives null, which callers treat as failure.
        switch(options.codecMode) {
            case 0: {
                // software encoder
                if (options.filterMode == 1) {
                    // GPU filter mode is rejected with an exception here, unlike an unknown
                    // codecMode, which yields null.
                    throw new IllegalArgumentException("soft encoder do not support gpu filter mode!");
                }
                SoftVideoEncoder softEncoder = new SoftVideoEncoder(options);
                TAG = "UEasyStreaming";
                return softEncoder;
            }
                
            case 1: {
                // hardware encoder
                HardVideoEncoder hardEncoder = new HardVideoEncoder(options);
                TAG = "UEasyStreaming";
                return hardEncoder;
            }
                
            default:
                return null;
        }
    }

    protected VideoEncoder(AVOptions options) {
        this.options = options;
    }

    /**
     * ScreenRecorder calls init, then start before sending, and stop to end. Both encodeFrame
     * implementations need start to have allocated yuvBuffer first.
     */
    public abstract boolean init();
    public abstract void start();
    public abstract void encodeFrame(byte[] input, long pts);
    public abstract void stop();
    public abstract void setBitrate(int bitrate);


    /**
     * Returns -1 when no options are held; otherwise returns the codecMode value that chose the
     * implementation.
     */
    public final int getEncoderType() {
        return options == null ? -1 : options.codecMode;
    }


    /**
     * nativeEncode takes an int pts, so SoftVideoEncoder.encodeFrame narrows the long value; a pts
     * above 2147483647 wraps to a negative number.
     */
    public native boolean nativeInit(AVOptions options);
    public native int nativeEncode(byte[] data, int offset, int length, int pts);
    public native void nativeNv21ToI420(byte[] srcData, int srcW, int srcH, byte[] dstData, int dstW, int dstH, boolean flip);
    public native void nativeNv21ToNv12(byte[] srcData, int srcW, int srcH, byte[] dstData, int dstW, int dstH, boolean flip);
    public native AVBuffer nativeDequeue();
    public native void nativeRelease();
    public native boolean nativeBitrateReconfig(int bitrate);

    static {
        // Runs when the class is first initialized. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown there, so create fails with it.
        System.loadLibrary("h264encode");
    }

    public final static class SoftVideoEncoder extends VideoEncoder {

        private byte[] yuvBuffer;

        public SoftVideoEncoder(AVOptions options) {
            super(options);
        }

        @Override
        public boolean init() {
            // Sets encoderColorFormat to 2 before nativeInit reads options.
            options.encoderColorFormat = 2;
            return nativeInit(options);
        }

        @Override
        public void start() {
            // Sized for 4:2:0 frames, that is, one full luma plane plus two quarter-size chroma
            // planes; 1280x720 needs 1382400 bytes.
            yuvBuffer = new byte[options.videoOutputWidth * options.videoOutputHeight * 3 / 2];
        }
        
        @Override
        public void encodeFrame(byte[] input, long pts) {
            // Only the front camera can flip, and only when isFrontCameraOutputNeedFlip is false;
            // every other camera passes false.
            boolean needFlip = CameraManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? !options.isFrontCameraOutputNeedFlip : false;
            // In portrait with a landscape capture size, the source width and height are passed
            // swapped, so a 1280x720 capture is read as 720x1280.
            if (options.isPortrait && options.videoCaptureWidth > options.videoCaptureHeight) {
                nativeNv21ToI420(input, options.videoCaptureHeight, options.videoCaptureWidth, yuvBuffer, options.videoOutputWidth, options.videoOutputHeight, needFlip);
            } else {
                nativeNv21ToI420(input, options.videoCaptureWidth, options.videoCaptureHeight, yuvBuffer, options.videoOutputWidth, options.videoOutputHeight, needFlip);
            }
            
            nativeEncode(yuvBuffer, 0, yuvBuffer.length, (int) pts);
        }

        @Override
        public void stop() {
            // Only the native side is released; yuvBuffer stays allocated until start replaces it.
            nativeRelease();
        }

        @Override
        public void setBitrate(int bitrate) {
            L.d(TAG, "sw adjustVideoBitrate = " + bitrate);
            nativeBitrateReconfig(bitrate);
        }
    }

    @TargetApi(18)
    public final static class HardVideoEncoder extends VideoEncoder {

        public MediaCodec codec;
        /**
         * Created in start only in filterMode 1. ScreenRecorder reads it to feed the encoder from
         * a virtual display.
         */
        public Surface inputSurface;
        private MediaFormat format;
        private byte[] yuvBuffer;

        public HardVideoEncoder(AVOptions options) {
            super(options);
        }

        @Override
        public boolean init() {
            format = new MediaFormat();
            // 0: CPU filter mode, 1: GPU filter mode
            if (options.filterMode == 0) {
                // The helper fills format as well as returning the codec; start later configures
                // the codec from that format.
                codec = MediaCodecHelper.createSoftVideoEncoder(options, format);
            } else if (options.filterMode == 1) {
                codec = MediaCodecHelper.createHardVideoEncoder(options, format);
            }

            // nativeInit runs even when no codec was made. init succeeds only if both a codec
            // exists and nativeInit succeeded; a filterMode other than 0 or 1 leaves codec null.
            boolean nativeReady = nativeInit(options);
            return codec != null && nativeReady;
        }

        @Override
        public void start() {
            try {
                // Allocated in every filter mode, at the same 4:2:0 size the software encoder
                // uses.
                yuvBuffer = new byte[options.videoOutputWidth * options.videoOutputHeight * 3 / 2];
                if (codec == null) {
                    // After stop sets codec to null, a new encoder is made from the MIME type kept
                    // in format.
                    codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (options.filterMode == 1) {
                    // MediaCodec requires createInputSurface after configure and before start, and
                    // this order keeps that rule.
                    inputSurface = codec.createInputSurface();
                }
                codec.start();
            } catch (IOException e) {
                // Only IOException, from createEncoderByType, is caught here; exceptions from
                // configure or start reach the caller.
                e.printStackTrace();
            }
        }

        @Override
        public void encodeFrame(byte[] input, long pts) {
            boolean needFlip = CameraManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? !options.isFrontCameraOutputNeedFlip : false;

            // encoderColorFormat picks the layout: 2 converts to NV12 and 4 to I420. With any other value,
            // yuvBuffer keeps its previous contents.
            if (options.isPortrait && options.videoCaptureWidth > options.videoCaptureHeight) {
                if (options.encoderColorFormat == 2) {
                    nativeNv21ToNv12(input, options.videoCaptureHeight, options.videoCaptureWidth, yuvBuffer, options.videoOutputWidth, options.videoOutputHeight, needFlip);
                } else if (options.encoderColorFormat == 4) {
                    nativeNv21ToI420(input, options.videoCaptureHeight, options.videoCaptureWidth, yuvBuffer, options.videoOutputWidth, options.videoOutputHeight, needFlip);
                }
            } else {
                if (options.encoderColorFormat == 2) {
                    nativeNv21ToNv12(input, options.videoCaptureWidth, options.videoCaptureHeight, yuvBuffer, options.videoOutputWidth, options.videoOutputHeight, needFlip);
                } else if (options.encoderColorFormat == 4) {
                    nativeNv21ToI420(input, options.videoCaptureWidth, options.videoCaptureHeight, yuvBuffer, options.videoOutputWidth, options.videoOutputHeight, needFlip);
                }
            }
            // With a timeout of -1, this blocks until an input buffer is free.
            int index = codec.dequeueInputBuffer(-1);
            if (index >= 0) {
                ByteBuffer[] inputs = codec.getInputBuffers();
                ByteBuffer buffer = inputs[index];
                buffer.position(0);
                // The whole yuvBuffer is copied, so the codec's input buffer must hold
                // width*height*3/2 bytes.
                buffer.put(yuvBuffer, 0, yuvBuffer.length);
                // pts times 1000 becomes the presentation time in microseconds, so pts is taken as
                // milliseconds; for example, 40 becomes 40000.
                codec.queueInputBuffer(index, 0, yuvBuffer.length, pts * 1000, 0);
            } else {
                L.e(TAG, "hard video encoder dequeueInputBuffer(-1) < 0");
            }
        }

        @Override
        public void stop() {
            if (codec != null) {
                // The codec is stopped before the surface it reads from is released, and the
                // native side is released last.
                codec.stop();
                codec.release();
                codec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }

            nativeRelease();
        }

        @Override
        public void setBitrate(int bitrate) {
            L.d(TAG, "hw adjustVideoBitrate = " + bitrate);
            // format keeps the new rate, so a codec rebuilt from it in start picks it up. The
            // running codec changes only on API 19 and above, through setParameters.
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && codec != null) {
                Bundle bitrateBundle = new Bundle();
                bitrateBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                codec.setParameters(bitrateBundle);
            }
        }
    }

    /**
     * Holds what nativeDequeue returns: the bytes data[offset, offset+size), a pts and a type
     * code.
     */
    public static class AVBuffer {
        public int type;
        public long pts;
        public int size;
        public byte[] data;
        public int offset;

        public AVBuffer() {
            super();
        }

        public AVBuffer(byte[] data, int offset, int size, long pts, int type) {
            super();
            this.offset = offset;
            this.size = size;
            this.pts = pts;
            this.data = data;
            this.type = type;
        }
    }
}
