package com.selvalio.ulive;

/**
 * the camera profile that you can set special configs
 * <p/>
 * <p/>
 * Example:
<pre class="prettyprint">
UCameraProfile cameraProfile = new UCameraProfile()
        .frontCameraFlip(true)
        .setCameraIndex(UCameraProfile.CAMERA_ANY);
</pre>
 */
public class UCameraProfile {

    /**
     * The video source of camera
     */
    public static final int CAMERA_ANY = -1;
    /**
     * CAMERA_ANY is -1. The other two indexes are 0 for the back camera and 1 for the front.
     */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /**
     * No setter exists, so the video buffer queue count is always 2.
     */
    private int videoBufferQueueNum = 2;

    /**
     * Defaults to the front camera with no flip.
     */
    private int cameraIndex = CAMERA_FACING_FRONT;

    private boolean frontCameraFlipped = false;

    public UCameraProfile() {

    }

    /**
     * flip the front facing camera
     *
     * @param isFlip if flip
     */
    public UCameraProfile frontCameraFlip(boolean isFlip) {
        this.frontCameraFlipped = isFlip;
        return this;
    }

    public boolean isFrontCameraFlip() {
        return frontCameraFlipped;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    /**
     * setting the cameraIndex
     *
     * @param cameraIndex camera index
     */
    public UCameraProfile setCameraIndex(int cameraIndex) {
        // Any int is stored; it is not checked against the CAMERA_ constants.
        this.cameraIndex = cameraIndex;
        return this;
    }

    public int getVideoBufferQueueNum() {
        return videoBufferQueueNum;
    }

    /**
     * Flip flags use the low bits (0x01, 0x02) and rotations use 0x10 to 0x80. One flip and one
     * rotation can therefore be OR-ed, e.g. 0x01 | 0x20 = 0x21 for mirrored 90 degrees.
     */
    public class DirectionMode {
        /**
         * mirror the camera preview image
         */
        public static final int FLAG_DIRECTION_FLIP_HORIZONTAL = 0x01;

        /**
         * mirror the camera preview image
         */
        public static final int FLAG_DIRECTION_FLIP_VERTICAL = 0x02;

        /**
         * Portrait camera preview image
         */
        public static final int FLAG_DIRECTION_ROATATION_0 = 0x10;

        /**
         * Landscape(rotate 90) camera preview image
         */
        public static final int FLAG_DIRECTION_ROATATION_90 = 0x20;

        /**
         * Portrait(inverted) camera preview image
         */
        public static final int FLAG_DIRECTION_ROATATION_180 = 0x40;

        /**
         * Landscape(inverted rotate 90) camera preview image
         */
        public static final int FLAG_DIRECTION_ROATATION_270 = 0x80;
    }

    @Override
    public String toString() {
        return "UCameraProfile{" +
                "videoBufferQueueNum=" + videoBufferQueueNum +
                ", cameraIndex=" + cameraIndex +
                ", isFrontCameraNeedFlip=" + frontCameraFlipped +
                '}';
    }
}
