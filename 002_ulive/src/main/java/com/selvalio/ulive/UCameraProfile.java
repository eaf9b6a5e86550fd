package com.selvalio.ulive;

public class UCameraProfile {

    /**
     * @see android.hardware.Camera.CameraInfo
     */
    public static final int CAMERA_ANY = -1;
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /**
     * Bit flags that do not overlap, so they can be OR-ed together: flips are 1 and 2, and
     * rotations are 16, 32, 64 and 128 (FLIP_VERTICAL << 3 = 16).
     */
    public final class DirectionMode {
        public static final int FLIP_HORIZONTAL = 0x00000001;
        public static final int FLIP_VERTICAL = FLIP_HORIZONTAL << 1;

        public static final int ROATATION_0 = FLIP_VERTICAL << 3;
        public static final int ROATATION_90 = ROATATION_0 << 1;
        public static final int ROATATION_180 = ROATATION_90 << 1;
        public static final int ROATATION_270 = ROATATION_180 << 1;
    }

    /**
     * Fixed at 3; there is no setter.
     */
    private int videoBufferQueueNum = 3;
    /**
     * The front camera is used unless setCameraIndex is called.
     */
    private int cameraIndex = CAMERA_FACING_FRONT;

    private boolean isFrontCameraNeedFlip = false;

    /**
     * 是否需要翻转摄像头预览
     *
     * @param flip 摄像头翻转, true: flip false: no
     */
    public UCameraProfile frontCameraFlip(boolean flip) {
        this.isFrontCameraNeedFlip = flip;
        return this;
    }

    public boolean isFrontCameraFlip() {
        return isFrontCameraNeedFlip;
    }

    /**
     * @return 获取当前SDK设置的相机索引
     */
    public int getCameraIndex() {
        return cameraIndex;
    }


    /**
     * 设置启动相机的Index
     * @param cameraIndex 相机索引
     */
    public UCameraProfile setCameraIndex(int cameraIndex) {
        // Not validated. CAMERA_ANY (-1) or an index the device lacks is stored as given.
        this.cameraIndex = cameraIndex;
        return this;
    }

    public int getVideoBufferQueueNum() {
        return videoBufferQueueNum;
    }

    @Override
    public String toString() {
        return "UCameraProfile{" +
                "videoBufferQueueNum=" + videoBufferQueueNum +
                ", cameraIndex=" + cameraIndex +
                ", isFrontCameraNeedFlip=" + isFrontCameraNeedFlip +
                '}';
    }
}
