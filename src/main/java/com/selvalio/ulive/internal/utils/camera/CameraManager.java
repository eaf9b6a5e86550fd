/*
 * Opens an Android camera through the legacy Camera API and configures it for streaming from the
 * AVOptions held by the singleton. open(id) drives the sequence. It first writes direction flags
 * and the resolution preset into options, then opens the device. It then chooses preview format,
 * preview size, capture size, buffer size, fps range and focus, and computes a crop ratio between
 * the capture and output aspect ratios before applying the parameters. The camera, parameters,
 * options and listener fields are shared state: options must be set before open, and the buffer,
 * callback, flash, zoom, stop and release calls act on whatever camera the last open left.
 * Failures reach the listener through onCameraError and show up as a null or false return.
 */
package com.selvalio.ulive.internal.utils.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.utils.b.MediaCodecHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class CameraManager {
    /**
     * Formats looked up in the device's supported list by chooseColorFormat; only the presence of
     * NV21 decides whether that check passes.
     */
    private static int[] previewFormats = new int[]{ImageFormat.NV21, ImageFormat.YV12};
    /**
     * Static index of the selected camera, shared by nextCameraId, openCamera, the listener
     * callbacks and getCameraId; it starts at -1 until a call assigns it.
     */
    private static int cameraId = -1;
    private static CameraManager instance;
    /**
     * Set by openCamera and nulled by release; every public operation checks it before touching
     * the device.
     */
    public Camera camera;
    public AVOptions options;
    public UCameraSessionListener listener;
    /**
     * Target for both ends of the preview fps range, in the Camera API's thousandths of fps, so
     * 30000 stands for 30 fps; selectFpsRange ranks supported ranges by distance from it.
     */
    public static int targetFpsRange = 30000;
    /**
     * Parameters snapshot read once in openCamera. configureFocus and open edit this object, and
     * it reaches the device only through the setParameters calls. release clears it.
     */
    private Camera.Parameters parameters;

    private CameraManager() {

    }

    /**
     * 获取 CameraManager 的单例
     */
    public synchronized static CameraManager getInstance() {
        // Lazy creation under the class lock, so concurrent first calls still share a single
        // instance.
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * 获取在多个摄像头中自增的 id
     *
     * @return 自增后的 CameraId
     */
    public static synchronized int nextCameraId() {
        // Cycles through 0..count-1: from the initial -1 the first call gives 0, and with two
        // cameras successive calls give 1, 0, 1. With zero cameras the remainder by zero throws
        // ArithmeticException.
        cameraId++;
        cameraId %= Camera.getNumberOfCameras();
        return cameraId;
    }

    /**
     * 获取摄像头的数量
     *
     * @return 摄像头的数量
     */
    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * 根据 cameraId 打开对应的 camera
     *
     * @param id 期望打开的 id
     */
    private Camera openCamera(int id) {
        // In every failure case (no cameras, Camera.open returning null, SecurityException mapped
        // to NO_PERMISSION, any other exception mapped to UNKNOWN) the listener is told and null
        // is returned.
        try {
            if (Camera.getNumberOfCameras() <= 0) {
                if (listener != null) {
                    UCameraSessionListener.Error error = UCameraSessionListener.Error.UNKNOWN;
                    error.setDetails("no camera.");
                    listener.onCameraError(error, null);
                }
                return null;
            }
            // cameraId may take options.cameraIndex here before opening. It stays that way on failure and is
            // overwritten below on success.
            if ((Camera.getNumberOfCameras() - 1) >= options.cameraIndex || options.cameraIndex == -1) {
                cameraId = options.cameraIndex;
            }
            // An id inside 0..count-1 opens that camera; anything else, including -1, goes to
            // Camera.open(), which opens the first back-facing camera.
            if (id >= 0 && id < Camera.getNumberOfCameras()) {
                camera = Camera.open(id);
            } else {
                camera = Camera.open();
            }
            if (camera != null) {
                L.d("CameraManager", "create camera succeed, cameraId = " + (id == -1 ? 0 : id) + ", camera num = " + Camera.getNumberOfCameras());
            } else {
                L.e("CameraManager", "create open failed -> camera no exist or other process or device policy manager has disabled the camera -> camera id = " + (id == -1 ? 0 : id) + ", camera nums = " + Camera.getNumberOfCameras());
                if (listener != null) {
                    UCameraSessionListener.Error error = UCameraSessionListener.Error.UNKNOWN;
                    error.setDetails("create open failed -> camera no exist or other process or device policy manager has disabled the camera -> camera id = " + (id == -1 ? 0 : id) + ", camera nums = " + Camera.getNumberOfCameras());
                    listener.onCameraError(error, null);
                }
                return null;
            }
            // Cached here so later configuration steps edit one shared parameters object instead
            // of fetching new copies.
            parameters = camera.getParameters();
            // For the default open, cameraId becomes the index of the first back-facing camera,
            // matching what Camera.open() picked; if no camera faces back, the loop leaves it at
            // cameraCount.
            if (id == -1) {
                int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                int i;
                for (i = 0; i < cameraCount; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == facing) {
                        break;
                    }
                }
                cameraId = i;
            } else {
                cameraId = id;
            }
        } catch (SecurityException exception) {
            if (listener != null) {
                UCameraSessionListener.Error error = UCameraSessionListener.Error.NO_PERMISSION;
                error.setDetails("no permission.");
                listener.onCameraError(error, null);
            }
            return null;
        } catch (Exception exception) {
            L.e("CameraManager", "create open failed -> camera no exist or other process or device policy manager has disabled the camera -> camera id = " + (id == -1 ? 0 : id) + ", camera nums = " + Camera.getNumberOfCameras());
            if (listener != null) {
                UCameraSessionListener.Error error = UCameraSessionListener.Error.UNKNOWN;
                error.setDetails("create open failed -> camera no exist or other process or device policy manager has disabled the camera -> camera id = " + (id == -1 ? 0 : id) + ", camera nums = " + Camera.getNumberOfCameras());
                listener.onCameraError(error, null);
            }
            return null;
        }
        return camera;
    }

    /**
     * Lets the listener override the preset sizes. onPreviewSizeChoose receives the device's
     * supported sizes (null when none are listed) and may return {captureSize, outputSize}. A
     * capture size absent from the supported list yields NO_SUPPORT_PREVIEW_SIZE and false. A null
     * or one-element result, or no listener, keeps the preset and returns true.
     */
    private boolean choosePreviewSize(AVOptions options) {
        if (camera == null || parameters == null) {
            return false;
        }
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        List<USize> sizes = null;
        if (supportedSizes != null && supportedSizes.size() > 0) {
            sizes = new ArrayList<USize>(supportedSizes.size());
            for (Camera.Size size : supportedSizes) {
                sizes.add(new USize(size.width, size.height));
            }
        }
        if (listener != null) {
            USize[] result = listener.onPreviewSizeChoose(cameraId, sizes);
            if (result != null && result.length >= 2) {
                USize cameraSize = result[0];
                USize outSize = result[1];
                boolean pass = false;
                // When the device lists no sizes there is nothing to check against, so the
                // listener's capture size is accepted as given.
                if (sizes != null) {
                    for (USize size : sizes) {
                        if (cameraSize.getWidth() == size.getWidth() && cameraSize.getHeight() == size.getHeight()) {
                            pass = true;
                            break;
                        }
                    }
                    if (!pass) {
                        if (listener != null) {
                            UCameraSessionListener.Error error = UCameraSessionListener.Error.NO_SUPPORT_PREVIEW_SIZE;
                            error.setDetails("camera no support preview size:" + cameraSize.getWidth() + "x" + cameraSize.getHeight());
                            listener.onCameraError(error, null);
                        }
                        return false;
                    }
                }
                // Both sizes go into options; open later passes the capture size to
                // selectCaptureSize and may swap the output dimensions for orientation.
                options.videoCaptureWidth = cameraSize.getWidth();
                options.videoCaptureHeight = cameraSize.getHeight();
                options.videoOutputWidth = outSize.getWidth();
                options.videoOutputHeight = outSize.getHeight();
            }
        }
        return true;
    }

    /**
     * Call this after open(), since mode 0 sizes buffers from previewBufferSize, which open() computes. Two
     * buffers let the camera fill one while the other is processed. In mode 1 each buffer is width
     * * height * 3 / 2, e.g. 1280x720 gives 1382400 bytes. Other modes add nothing.
     */
    public final boolean prepareCallbackBuffers(AVOptions options) {
        if (camera == null || options == null) {
            return true;
        }
        if (options.filterMode == 0) {
            byte[] buffer1 = new byte[options.previewBufferSize];
            byte[] buffer2 = new byte[options.previewBufferSize];
            camera.addCallbackBuffer(buffer1);
            camera.addCallbackBuffer(buffer2);
        } else if (options.filterMode == 1) {
            // Mode 1 reads the preview size back from the device rather than from options, so it
            // reflects what the last applied parameters set.
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = params.getPreviewSize();
            byte[] buffer1 = new byte[size.width * size.height * 3 / 2];
            byte[] buffer2 = new byte[size.width * size.height * 3 / 2];
            camera.addCallbackBuffer(buffer1);
            camera.addCallbackBuffer(buffer2);
        }
        return true;
    }

    /**
     * Returns the configured camera, or null after the listener has been notified; every exception
     * inside, including the missing-options one thrown below, ends in the catch at the bottom.
     */
    public final Camera open(int id) {
        try {
            if (options == null) {
                throw new IllegalArgumentException("Please call CameraHelper.getInstance().configure(AVOptions)");
            }
            // detect camera directions
            detectDirections(options);
            // The order matters. chooseResolution seeds the sizes, chooseColorFormat sets previewFormat, and
            // selectCaptureSize fixes the capture size; only then can the frame size previewBufferSize be
            // computed. selectFpsRange must run before previewMinFps and previewMaxFps are applied below.
            chooseResolution(options);
            // openCamera's return value is not used; its outcome is read back through the camera
            // and parameters fields it assigns, and it has already reported its own failures.
            openCamera(id);
            if (camera == null || parameters == null) {
                return null;
            }
            if (!chooseColorFormat(options)) {
                if (listener != null) {
                    UCameraSessionListener.Error error = UCameraSessionListener.Error.NO_NV21_PREVIEW_FORMAT;
                    error.setDetails("select camera color format failed.");
                    listener.onCameraError(error, null);
                }
                return null;
            }
            // choosePreviewSize has already notified the listener when it fails, so this exit adds
            // no second error.
            if (!choosePreviewSize(options)) {
                return null;
            }
            // The chosen capture size is the request and the output size is the minimum, so
            // selectCaptureSize may move to a larger supported size that still covers the output.
            selectCaptureSize(options, new USize(options.videoCaptureWidth, options.videoCaptureHeight), new USize(options.videoOutputWidth, options.videoOutputHeight));
            if (options != null) {
                // One preview frame's byte size for the final capture size and format;
                // prepareCallbackBuffers mode 0 allocates exactly this much per buffer.
                options.previewBufferSize = MediaCodecHelper.getFrameSize(options.videoCaptureWidth, options.videoCaptureHeight, options.previewFormat);
            }
            selectFpsRange(camera, options);
            configureFocus();
            float orientedCaptureWidth;
            float orientedCaptureHeight;
            // Output is forced to the orientation's shape, and capture dimensions are swapped for
            // portrait only for the aspect comparison. Example: portrait with output 1280x720
            // becomes 720x1280, and capture 1280x720 is compared as 720 wide by 1280 high.
            if (options.isPortrait) {
                if (options.videoOutputWidth > options.videoOutputHeight) {
                    int h = options.videoOutputHeight;
                    options.videoOutputHeight = options.videoOutputWidth;
                    options.videoOutputWidth = h;
                }
                orientedCaptureWidth = options.videoCaptureHeight;
                orientedCaptureHeight = options.videoCaptureWidth;
            } else {
                if (options.videoOutputWidth < options.videoOutputHeight) {
                    int w = options.videoOutputHeight;
                    options.videoOutputHeight = options.videoOutputWidth;
                    options.videoOutputWidth = w;
                }
                orientedCaptureWidth = options.videoCaptureWidth;
                orientedCaptureHeight = options.videoCaptureHeight;
            }
            // crop factor between the capture and output aspect ratios
            float captureAspectRatio = orientedCaptureHeight / orientedCaptureWidth;
            float outputAspectRatio = (float) options.videoOutputHeight / options.videoOutputWidth;
            // Ratios are height over width. Capture 1280x960 (0.75) against output 1280x720
            // (0.5625) gives standard 0.75 and cropRatio +0.125. Capture 1280x720 (0.5625) against
            // output 640x480 (0.75) gives standard 0.75 and cropRatio -0.125. The sign tells which
            // ratio was larger.
            if (captureAspectRatio == outputAspectRatio) {
                options.cropRatio = 0.0f;
            } else if (captureAspectRatio > outputAspectRatio) {
                float standardRatio = outputAspectRatio / captureAspectRatio;
                options.cropRatio = (1 - standardRatio) / 2;
            } else {
                float standardRatio = captureAspectRatio / outputAspectRatio;
                options.cropRatio = -((1 - standardRatio) / 2);
            }
            // Only here are the chosen size and fps range written to the device; configureFocus
            // already pushed this same parameters object earlier with focus and white balance.
            parameters.setPreviewSize(options.videoCaptureWidth, options.videoCaptureHeight);
            parameters.setPreviewFpsRange(options.previewMinFps, options.previewMaxFps);
            camera.setParameters(parameters);
            if (listener != null) {
                // The listener receives every index from 0 to count-1 as the available ids,
                // together with the final capture size and the current cameraId.
                final int count = Camera.getNumberOfCameras();
                List<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; i < count; i++) {
                    ids.add(i);
                }
                listener.onCameraOpenSucceed(cameraId, ids, options.videoCaptureWidth, options.videoCaptureHeight);
            }
        } catch (Exception exception) {
            L.e("CameraManager", exception.toString());
            if (listener != null) {
                UCameraSessionListener.Error error = UCameraSessionListener.Error.UNKNOWN;
                error.setDetails("Camera open failed.");
                listener.onCameraError(error, null);
            }
            // After any exception the listener gets UNKNOWN and the open counts as failed.
            return null;
        }
        return camera;
    }

    /**
     * Sets auto white balance and prefers continuous-picture focus, else the first listed mode,
     * then applies the parameters at once. A rejected setParameters only returns false, and open
     * does not check the result.
     */
    private boolean configureFocus() {
        if (camera == null || parameters == null) {
            return false;
        }
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes != null) {
            if (supportedFocusModes.contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
            } else if (supportedFocusModes.size() > 0) {
                parameters.setFocusMode(supportedFocusModes.get(0));
            }
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @TargetApi(5)
    private void selectCaptureSize(final AVOptions options, final USize video, final USize min) {
        if (camera == null || parameters == null) {
            options.videoCaptureWidth = video.getWidth();
            options.videoCaptureHeight = video.getHeight();
        }
        // Searching needs the parameters snapshot and its supported list; without either the
        // request is kept unchanged.
        if (parameters != null) {
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) {
                // ascending
                Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size src, Camera.Size dst) {
                        if (src.width * src.height > dst.width * dst.height) {
                            return 1;
                        }
                        return -1;
                    }
                });
                // first search a size with the requested width and at least the requested height
                for (Camera.Size size : supportedPreviewSizes) {
                    if (size.width == video.getWidth() && size.height >= video.getHeight()) {
                        options.videoCaptureWidth = size.width;
                        options.videoCaptureHeight = size.height;
                        return;
                    }
                }

                // then search a size not smaller than min size
                for (Camera.Size size : supportedPreviewSizes) {
                    if (size.width >= min.getWidth() && size.height >= min.getHeight()) {
                        options.videoCaptureWidth = size.width;
                        options.videoCaptureHeight = size.height;
                        return;
                    }
                }

                // can't find right resolution to config,use exactly
                options.videoCaptureWidth = video.getWidth();
                options.videoCaptureHeight = video.getHeight();
            } else {
                options.videoCaptureWidth = video.getWidth();
                options.videoCaptureHeight = video.getHeight();
            }
        } else {
            options.videoCaptureWidth = video.getWidth();
            options.videoCaptureHeight = video.getHeight();
        }
    }

    @TargetApi(5)
    private boolean chooseColorFormat(AVOptions options) {
        if (camera == null) {
            options.previewFormat = 1;
            return true;
        }
        if (parameters != null) {
            List<Integer> colorFormats = new LinkedList<Integer>();
            List<Integer> deviceFormats = parameters.getSupportedPreviewFormats();
            for (int target : previewFormats) {
                if (deviceFormats.contains(target)) {
                    colorFormats.add(target);
                }
            }
            if (!colorFormats.contains(ImageFormat.NV21)) {
                return false;
            }
            options.previewFormat = 1;
        }
        return true;
    }

    @TargetApi(9)
    private boolean selectFpsRange(Camera camera, AVOptions options) {
        try {
            if (camera != null && camera.getParameters() != null && options != null && Build.VERSION.SDK_INT >= 9) {
                int[] range = null;
                if (camera != null && camera.getParameters() != null) {
                    List<int[]> fpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
                    if (fpsRanges != null) {
                        Collections.sort(fpsRanges, new Comparator<int[]>() {
                            @Override
                            public int compare(int[] o1, int[] o2) {
                                int distance1 = Math.abs(o1[0] - targetFpsRange) + Math.abs(o1[1] - targetFpsRange);
                                int distance2 = Math.abs(o2[0] - targetFpsRange) + Math.abs(o2[1] - targetFpsRange);
                                if (distance1 > distance2) {
                                    return 1;
                                }
                                if (distance1 < distance2) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                        // A range with fewer than two entries leaves whatever min and max options
                        // already held.
                        if (fpsRanges.size() > 0) {
                            range = fpsRanges.get(0);
                            if (range.length >= 2) {
                                options.previewMinFps = range[0];
                                options.previewMaxFps = range[1];
                            }
                        } else {
                            options.previewMinFps = 15;
                            options.previewMaxFps = 30;
                        }
                    } else {
                        options.previewMinFps = 15;
                        options.previewMaxFps = 30;
                    }
                }
                // Range ends are in thousandths of fps, so previewMaxFps / 1000 is the upper fps bound that
                // videoFPS is clamped to.
                if (options.videoFPS > options.previewMaxFps / 1000) {
                    options.videoFPS = options.previewMaxFps / 1000;
                }
            } else {
                options.previewMinFps = 15;
                options.previewMaxFps = 30;
            }
        } catch (Exception e) {
            L.e("CameraManager", e.toString());
        }
        return true;
    }

    /**
     * Static so it can run before any camera exists. It writes the preset's capture and output
     * sizes into options, resolving RATIO_AUTO against the screen first; these are starting values
     * that the listener and selectCaptureSize in open may replace.
     */
    public static void chooseResolution(AVOptions options) {
        UVideoProfile.Resolution resolutionType = options.resolution;
        int captureOrientation = options.captureOrientation;
        // AUTO picks whichever of 4:3 or 16:9 is nearest the screen width/height ratio, using
        // ratios above 1 when captureOrientation is 0 and below 1 otherwise; a tie goes to 4:3. For example, a
        // 1080x2340 screen (about 0.46) with captureOrientation 1 is nearer 0.5625, so it selects 16:9.
        if (resolutionType == UVideoProfile.Resolution.RATIO_AUTO) {
            float screenRatio = ((float) Utils.screenWidth(UStreamingContext.APP_CONTEXT) / Utils.screenHeight(UStreamingContext.APP_CONTEXT));
            float ratio16x9 = captureOrientation == 0 ? 1.7777778f : 0.5625f;
            float ratio4x3 = captureOrientation == 0 ? 1.3333334f : 0.75f;

            if (Float.compare(ratio4x3, screenRatio) == 0) {
                resolutionType = UVideoProfile.Resolution.RATIO_4x3;
            } else if (Float.compare(ratio16x9, screenRatio) == 0) {
                resolutionType = UVideoProfile.Resolution.RATIO_16x9;
            } else {
                if (Math.abs(ratio4x3 - screenRatio) > Math.abs(ratio16x9 - screenRatio)) {
                    resolutionType = UVideoProfile.Resolution.RATIO_16x9;
                } else {
                    resolutionType = UVideoProfile.Resolution.RATIO_4x3;
                }
            }
        }
        options.videoCaptureWidth = resolutionType.captureWidth;
        options.videoCaptureHeight = resolutionType.captureHeight;
        options.videoOutputWidth = resolutionType.outputWidth;
        options.videoOutputHeight = resolutionType.outputHeight;
    }

    /**
     * The back and front direction flags are derived from each sensor's orientation and from captureOrientation;
     * the front flag always carries bit 0. A camera whose info lookup throws is logged and
     * skipped. A facing with no camera falls back to 32 or 16 (back) and 33 or 17 (front).
     */
    private void detectDirections(AVOptions options) {
        int backDir = -1;
        int frontDir = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            try {
                Camera.getCameraInfo(i, info);
                final int facing = info.facing;
                // Each camera of a facing overwrites that facing's flag, so the last one found
                // decides. For both facings, captureOrientation 1 only ever produces 32 or 128,
                // and any other value only 16 or 64, whether detected or from the fallbacks below.
                if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Camera.getCameraInfo(i, info);
                    backDir = info.orientation;
                    if (options.captureOrientation == 1) {
                        options.backCameraDirection = backDir == 90 ? 32 : 128;
                    } else {
                        options.backCameraDirection = backDir == 90 ? 16 : 64;
                    }
                } else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Camera.getCameraInfo(i, info);
                    frontDir = info.orientation;
                    if (options.captureOrientation == 1) {
                        options.frontCameraDirection = (1 | (frontDir == 90 ? 128 : 32));
                    } else {
                        options.frontCameraDirection = (1 | (frontDir == 90 ? 64 : 16));
                    }
                }
            } catch (Throwable e) {
                L.e("UEasyStreaming", "direction error & camera index = " + i + ", " + e.toString());
            }
        }
        // Example: back sensor at 90 and front at 270 with captureOrientation 1 give back 32 and
        // front 1|32 = 33, the same values the fallbacks would give.
        if (backDir == -1) {
            if (options.captureOrientation == 1) {
                options.backCameraDirection = 32;
            } else {
                options.backCameraDirection = 16;
            }
        }
        if (frontDir == -1) {
            if (options.captureOrientation == 1) {
                options.frontCameraDirection = 33;
            } else {
                options.frontCameraDirection = 17;
            }
        }
        validateDirections(options);
        L.d("UEasyStreaming", "front direction mode =" + options.frontCameraDirection);
        L.d("UEasyStreaming", "back direction mode =" + options.backCameraDirection);
    }

    /**
     * Checks the two direction flags and derives options.isPortrait. After the default fill, bits
     * 4 to 8 must hold exactly one set bit per camera, else a RuntimeException. A camera counts as
     * portrait when neither 16 nor 64 is set, and both must agree. Example: back 32 and front 33
     * each have one bit and neither 16 nor 64, so isPortrait becomes true.
     */
    private static void validateDirections(AVOptions options) {
        int frontFlags = options.frontCameraDirection;
        int backFlags = options.backCameraDirection;
        int rotation0Flag = 16;
        int frontFlagsNum = 0;
        int backFlagsNum = 0;
        // A value below 16 has no rotation bit at all; adding 16 gives it one, which counts as
        // landscape.
        if (frontFlags >> 4 == 0) {
            frontFlags |= rotation0Flag;
        }
        if (backFlags >> 4 == 0) {
            backFlags |= rotation0Flag;
        }
        for (int i = 4; i <= 8; i++) {
            int frontBit = frontFlags >> i;
            if ((frontBit & 1) == 1) {
                frontFlagsNum++;
            }
            int backBit = backFlags >> i;
            if ((backBit & 1) == 1) {
                backFlagsNum++;
            }
        }
        boolean frontPortrait = false;
        if (frontFlagsNum != 1 || backFlagsNum != 1) {
            throw new RuntimeException("invalid direction rotation flag:frontFlagNum=" + frontFlagsNum + ",backFlagNum=" + backFlagsNum);
        }
        if ((frontFlags & 16) == 0 && (frontFlags & 64) == 0) {
            frontPortrait = true;
        }
        boolean backPortrait = false;
        if ((backFlags & 16) == 0 && (backFlags & 64) == 0) {
            backPortrait = true;
        }
        if (backPortrait != frontPortrait) {
            if (!backPortrait) {
                throw new RuntimeException("invalid direction rotation flag:back camera is landscape but front camera is portrait");
            } else {
                throw new RuntimeException("invalid direction rotation flag:back camera is portrait but front camera is landscape");
            }
        }
        if (frontPortrait) {
            options.isPortrait = true;
        } else {
            options.isPortrait = false;
        }
        // Writes back the flags, including any 16 added above.
        options.backCameraDirection = backFlags;
        options.frontCameraDirection = frontFlags;
    }

    /**
     * Flips between torch and off according to the current mode: not torch goes to torch if
     * supported; torch goes to off if supported. Every other outcome, including unsupported modes
     * or an exception such as a missing mode list, reports REQUEST_FLASH_MODE_FAILED and returns
     * false.
     */
    public final boolean toggleFlash() {
        try {
            if (camera == null) {
                return false;
            }
            // Fresh parameters from the device rather than the cached field, so the current flash
            // mode is read.
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            String flashMode = parameters.getFlashMode();
            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    if (listener != null) {
                        listener.onCameraFlashSwitched(cameraId, true);
                    }
                    return true;
                }
            } else if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    if (listener != null) {
                        listener.onCameraFlashSwitched(cameraId, false);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                UCameraSessionListener.Error error = UCameraSessionListener.Error.REQUEST_FLASH_MODE_FAILED;
                error.setDetails("no support flash camera index = " + cameraId);
                listener.onCameraError(error, null);
            }
            return false;
        }
        if (listener != null) {
            UCameraSessionListener.Error error = UCameraSessionListener.Error.REQUEST_FLASH_MODE_FAILED;
            error.setDetails("no support flash camera index = " + cameraId);
            listener.onCameraError(error, null);
        }
        return false;
    }

    /**
     * Maps the value, clamped to 0..1, linearly onto 0..getMaxZoom and truncates; 0.5 with max 30
     * gives step 15, and 1.7 is clamped to the maximum. Device errors are swallowed and true is
     * still returned; only a missing camera gives false.
     */
    public final boolean setZoom(float value) {
        if (camera == null) {
            return false;
        }
        try {
            value = Math.max(0, value);
            value = Math.min(1, value);
            Camera.Parameters params = camera.getParameters();
            int max = params.getMaxZoom();
            int step = (int) (max * value);
            params.setZoom(step);
            camera.setParameters(params);
        } catch (Exception e) {
            // ignore.
        }
        return true;
    }

    public final void stopPreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (Exception e) {
            // ignore.
        }
    }

    /**
     * Nulling both fields makes later calls see no camera; if release throws, both keep their
     * previous values.
     */
    public final void release() {
        try {
            if (camera != null) {
                camera.release();
                camera = null;
                parameters = null;
            }
        } catch (Exception e) {
            // ignore.
        }
    }

    /**
     * The buffered variant delivers frames only into buffers queued by prepareCallbackBuffers or
     * re-added by the callback.
     */
    public final void setPreviewCallback(Camera.PreviewCallback cb) {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(cb);
        }
    }

    public static synchronized int getCameraId() {
        return cameraId;
    }
}
