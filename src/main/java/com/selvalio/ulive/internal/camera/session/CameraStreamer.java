/*
 * Owns one camera capture session and shares it between two consumers: a preview surface
 * (startVideo/stopVideo) and an RTMP stream (startRtmp/stopRtmp). prepare must run first. It opens
 * the camera through the CameraManager singleton, builds a CPU or GPU VideoPipeline from
 * filterMode, and sets up the callback buffers. The first consumer to start creates the preview
 * texture, installs the frame callbacks and starts preview; the rtmpStarted and textureStarted
 * flags let the last consumer to stop halt preview and release the texture. Every public method
 * and the frame callbacks serialize on lock, and switchCamera rebuilds the camera and texture in
 * place.
 */
package com.selvalio.ulive.internal.camera.session;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.utils.camera.CameraManager;
import com.selvalio.ulive.internal.utils.camera.ColorConverter;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.io.IOException;

public final class CameraStreamer {
    /**
     * Tag used for the failure logs in openCamera.
     */
    private static String logTag = "UEasyStreaming";

    /**
     * Guards all session state. Public methods and the CPU-path preview and frame-available
     * callbacks take it, and the callbacks take the pipeline's frameLock only while holding it, so
     * the nested order is lock, then frameLock.
     */
    final Object						lock				= new Object();
    // 主要工作：视频和音频推流的管理
    public VideoPipeline				videoPipeline;
    /**
     * prepare copies this into CameraManager, and the preview callbacks read it on each frame, so
     * assign it before prepare for CameraManager to get it.
     */
    public UCameraSessionListener		listener;
    AVOptions							options;
    // 切换摄像头标致位
    boolean								switchingCamera;
    // 编码标致位
    private boolean rtmpStarted;
    /**
     * Together with rtmpStarted, this tracks who uses the shared preview. The camera preview is
     * opened only when both flags are false, and it is torn down only when the last user stops.
     */
    private boolean textureStarted;
    // 采集预览用的
    private SurfaceTexture				previewTexture;
    /**
     * Only stores the options; nothing is opened until prepare, and a null options surfaces there
     * as IllegalArgumentException.
     */
    public CameraStreamer(AVOptions options) {
        this.options = options;
        rtmpStarted = false;
        textureStarted = false;
    }

    /**
     * Returns false when the camera cannot be opened or the pipeline fails to prepare. In the
     * second case the camera stays open and videoPipeline stays set, so release is still needed.
     */
    public final boolean prepare() {
        synchronized (lock) {
            if (options == null) {
                throw new IllegalArgumentException("AVOptions can not be null.");
            }
            // 相机管理
            CameraManager.getInstance().options = options;
            CameraManager.getInstance().listener = listener;
            //  打开相机设备
            if (CameraManager.getInstance().open(options.cameraIndex) == null) {
                return false;
            }
            // the encoder frame rate follows the capture rate that open() settled on
            options.frameRate = options.videoFPS;
            // cpu滤镜，只有cpu才需要做预览处理
            switch (options.filterMode) {
                // filterMode 0 selects CPU processing of the NV21 byte buffers; any other value
                // selects the GPU path, which openCamera feeds through the preview texture.
                case 0:
                    videoPipeline = new CpuFilterEnv(options);
                    break;
                default:
                    videoPipeline = new GpuFilterEnv(options);
                    break;
            }
            // 准备
            if (!videoPipeline.prepare()) {
                return false;
            }
            // The camera id is pushed here and again after each switch; the CPU callback uses it
            // to pick a direction, with id 0 reading backCameraDirection.
            videoPipeline.setCameraId(CameraManager.getCameraId());
            // 准备回调缓冲
            CameraManager.getInstance().prepareCallbackBuffers(options);

            return true;
        }
    }

    /**
     * Creates a new preview texture on every call and installs the frame callbacks; callers hold
     * lock. If setPreviewTexture fails, the camera is released and false is returned; if
     * startPreview fails, false is returned. Either way the new texture is released.
     */
    private boolean openCamera() {
        previewTexture = new SurfaceTexture(10);
        if (options.filterMode == 0) {
            // CPU path: each NV21 buffer from the camera is copied into the pipeline's slot ring
            // and then handed back to the camera.
            CameraManager.getInstance().setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public final void onPreviewFrame(byte[] data, Camera camera) {
                    synchronized (lock) {
                        // The listener gets every non-null frame, including the one that is not
                        // queued while a switch finishes.
                        if (null != data && null != listener) {
                            listener.onPreviewFrame(CameraManager.getCameraId(), data, options.videoCaptureWidth, options.videoCaptureHeight);
                        }
                        // mark switching camera is finished
                        if (switchingCamera) {
                            switchingCamera = false;
                        } else {
                            if (null != videoPipeline && null != data) {
                                // The cast holds because this callback is installed only when
                                // filterMode is 0, the same test that made prepare build a
                                // CpuFilterEnv.
                                CpuFilterEnv cpuFilterEnv = (CpuFilterEnv) videoPipeline;
                                // 写入下一个空闲的帧缓存槽,没有空闲槽则丢弃该帧
                                synchronized (cpuFilterEnv.frameLock) {
                                    // Worked step: with 3 slots and writeIndex 2, targetIndex is
                                    // (2 + 1) % 3 = 0. A slot can be written only while its ready
                                    // flag is true.
                                    int targetIndex = (cpuFilterEnv.writeIndex + 1) % cpuFilterEnv.frameSlots.length;
                                    if (cpuFilterEnv.frameSlots[targetIndex].ready) {
                                        // Camera id 0 uses the back-camera direction and any other
                                        // id the front one; fixNv21 writes the corrected frame
                                        // into the slot's own buffer, not into data.
                                        int fixMode = cpuFilterEnv.cameraId == 0
                                                ? cpuFilterEnv.options.backCameraDirection
                                                : cpuFilterEnv.options.frontCameraDirection;
                                        ColorConverter.fixNv21(data, cpuFilterEnv.frameSlots[targetIndex].data,
                                                cpuFilterEnv.options.videoCaptureWidth,
                                                cpuFilterEnv.options.videoCaptureHeight, fixMode);
                                        // The slot is marked busy and writeIndex is advanced
                                        // before message 1 carries the slot index to the handler.
                                        // Frames landing on this slot are dropped until its ready
                                        // flag is true again.
                                        cpuFilterEnv.frameSlots[targetIndex].ready = false;
                                        cpuFilterEnv.writeIndex = targetIndex;
                                        cpuFilterEnv.handler.sendMessage(cpuFilterEnv.handler.obtainMessage(1, targetIndex, 0));
                                    } else {
                                        L.d(CpuFilterEnv.logTag, "cpu preview queueVideo abandon & targetIndex = " + targetIndex);
                                    }
                                }
                            }
                        }

                        // 回收 buffer
                        if (null != data) {
                            // The buffer goes back to the camera only after fixNv21 has copied it,
                            // so the camera can reuse it for a later frame.
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
        } else {
            // GPU path: frames arrive on the texture and the pipeline is only signalled. The guard
            // skips frames until a GpuFilterEnv with a renderer exists.
            previewTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (lock) {
                        if (null != videoPipeline && videoPipeline instanceof GpuFilterEnv && ((GpuFilterEnv) videoPipeline).renderer != null) {
                            // 只保留最新一帧的绘制消息
                            GpuFilterEnv.FrameHandler frameHandler = ((GpuFilterEnv) videoPipeline).frameHandler;
                            synchronized (frameHandler.frameLock) {
                                // pendingFrameCount counts every arrival. Queued message 3 entries
                                // are removed and one is posted at the front, so the draw request
                                // jumps ahead of other queued work and refers to the newest frame.
                                frameHandler.pendingFrameCount++;
                                frameHandler.removeMessages(3);
                                frameHandler.sendMessageAtFrontOfQueue(frameHandler.obtainMessage(3));
                            }
                        }
                    }
                }
            });
            // In GPU mode the byte-buffer callback only feeds the listener and recycles the
            // buffer; it does not take lock.
            CameraManager.getInstance().setPreviewCallback(
                    new Camera.PreviewCallback() {
                        @Override
                        public final void onPreviewFrame(byte[] data, Camera camera) {
                            if (null != data && null != listener) {
                                listener.onPreviewFrame(CameraManager.getCameraId(), data, options.videoCaptureWidth, options.videoCaptureHeight);
                            }
                            // 回收 buffer
                            camera.addCallbackBuffer(data);
                        }
                    });
        }
        try {
            CameraManager cameraManager = CameraManager.getInstance();
            // With no camera object, both the texture binding and startPreview are skipped, and
            // openCamera still returns true.
            if (cameraManager.camera != null) {
                cameraManager.camera.setPreviewTexture(previewTexture);
            }
        } catch (IOException ex) {
            L.e(logTag, "camera set preview texture failed - >" + ex.toString());
            CameraManager.getInstance().release();
            previewTexture.release();
            return false;
        }
        // 开启预览
        CameraManager cameraManager = CameraManager.getInstance();
        try {
            if (cameraManager.camera != null) {
                cameraManager.camera.startPreview();
            }
        } catch (Exception ex) {
            L.e(logTag, "camera start preview failed - >" + ex.toString());
            previewTexture.release();
            return false;
        }
        return true;
    }
    // 开始推流
    public final boolean startVideo(final SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (lock) {
            // Only the first consumer opens the camera. If RTMP is already running, its texture is
            // reused and only a new draw target is supplied.
            if (!rtmpStarted&&!textureStarted) {
                if (!openCamera()) {
                    return false;
                }
                videoPipeline.attachPreviewTexture(previewTexture);
            }
            // Called again while textureStarted is set, this just hands the pipeline another
            // output surface and size.
            videoPipeline.drawFrame(surfaceTexture, width, height);
            textureStarted = true;
            return true;
        }
    }

    // 停止推流
    public final boolean stopVideo(boolean force) {
        synchronized (lock) {
            // Repeated calls do no harm: the flag is cleared even when nothing was started, and
            // true is returned either way.
            if (textureStarted) {
                videoPipeline.stopVideo(force);
                // Preview stays on while RTMP still uses it. Teardown stops preview and detaches
                // the texture from the pipeline before releasing it.
                if (!rtmpStarted) {
                    // STOP 释放预览缓存数据
                    CameraManager.getInstance().stopPreview();
                    videoPipeline.attachPreviewTexture(null);
                    previewTexture.release();
                }
            }
            textureStarted = false;
        }
        return true;
    }

    // 开始推流
    public final boolean startRtmp(final RtmpPacket packet) {
        synchronized (lock) {
            // Mirrors startVideo: the camera preview is opened only when neither consumer is
            // active.
            if (!rtmpStarted&&!textureStarted) {
                if (!openCamera()) {
                    return false;
                }
                videoPipeline.attachPreviewTexture(previewTexture);
            }
            videoPipeline.startRtmp(packet);
            rtmpStarted = true;
            return true;
        }
    }

    // 停止推流
    public final boolean stopRtmp() {
        synchronized (lock) {
            if (rtmpStarted) {
                videoPipeline.stopRtmp();
                // Preview is torn down only when no preview surface is still drawing from it.
                if (!textureStarted) {
                    // STOP 释放预览缓存数据
                    CameraManager.getInstance().stopPreview();
                    videoPipeline.attachPreviewTexture(null);
                    previewTexture.release();
                }
            }
            rtmpStarted = false;
        }
        return true;
    }

    public final boolean release() {
        synchronized (lock) {
            // The camera is released before the pipeline. Once videoPipeline is null, getDrawFps and
            // getVideoBitrate return 0.
            CameraManager.getInstance().release();

            // VideoPipeline release
            if (null != videoPipeline) {
                videoPipeline.release();
                videoPipeline = null;
            }
        }
        return true;
    }

    // 切换相机
    public final boolean switchCamera() {
        synchronized (lock) {
            // 只有1个相机不能切换
            if (CameraManager.getCameraCount() < 2) {
                if (null != listener) {
                    UCameraSessionListener.Error error = UCameraSessionListener.Error.UNKNOWN;
                    error.setDetails("switch camera failed: camera size = " + CameraManager.getCameraCount());
                    listener.onCameraError(error, null);
                }
                return false;
            }// mark: switching camera
            // Set before the old camera stops, so the CPU callback skips the next frame it
            // receives.
            switchingCamera = true;
	        CameraManager.getInstance().stopPreview();
			CameraManager.getInstance().release();
            CameraManager.getInstance().options = options;
            // 打开另一个相机
            if (null == CameraManager.getInstance().open(CameraManager.nextCameraId())) {
                if (null != listener) {
                    UCameraSessionListener.Error error = UCameraSessionListener.Error.UNKNOWN;
                    error.setDetails("switch camera failed: unknwon.");
                    listener.onCameraError(error, null);
                }
                return false;
            }
            videoPipeline.setCameraId(CameraManager.getCameraId());
			// 准备回调缓冲
            CameraManager.getInstance().prepareCallbackBuffers(options);

			// The old texture is released and the pipeline detached first; openCamera then creates
			// a new texture, reinstalls the callbacks and starts preview on the new camera, and
			// the pipeline is attached to that texture.
			previewTexture.release();
            videoPipeline.attachPreviewTexture(null);
			if (!openCamera()) {//set preview call back
                return false;
            }
            videoPipeline.attachPreviewTexture(previewTexture);
            return true;
        }
    }

    // 手电筒
    public final boolean toggleFlash() {
        synchronized (lock) {
            return CameraManager.getInstance().toggleFlash();
        }
    }

    // 动态缩放
    public final boolean setZoom(float scale) {
        synchronized (lock) {
            return CameraManager.getInstance().setZoom(scale);
        }
    }

    // 每秒绘制的帧数
    public final float getDrawFps() {
        synchronized (lock) {
            // Returns the pipeline's getDrawFps value, or 0 when there is no pipeline.
            return null == videoPipeline ? 0f : videoPipeline.getDrawFps();
        }
    }

    public final int getVideoBitrate() {
        synchronized (lock) {
            // Returns 0 without a pipeline, as before prepare or after release.
            return (videoPipeline != null ? videoPipeline.getBitrate() : 0);
        }
    }

    public final boolean isFlashModeOn() {
        synchronized (lock) {
            CameraManager cameraManager = CameraManager.getInstance();
            if (cameraManager.camera != null) {
                // "torch" is the value of Camera.Parameters.FLASH_MODE_TORCH, so only torch mode
                // counts as on and any other flash mode reads as off.
                return "torch".equals(cameraManager.camera.getParameters().getFlashMode());
            }
            // Before the camera is opened or after it is released, camera is null and false is
            // returned.
            L.w("CameraManager", "isFlashModeOn method need call after camera opened.");
            return false;
        }
    }

}
