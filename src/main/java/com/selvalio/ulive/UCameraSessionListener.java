package com.selvalio.ulive;

import java.util.List;

/**
 * the callbacks of the camera session
 * <p/>
 * <p/>
 * Example:
<pre class="prettyprint">
//1. choose the preview size
 new USize[] {new USize(1280, 720)};
 //2. call back the preview frame
  onPreviewFrame(int cameraIndex, byte data[], int width, int height)
</pre>
 */
public interface UCameraSessionListener {

    /**
     * Each constant is a single shared instance, so the details set on it are visible to every
     * holder of that constant.
     */
    enum Error {

        /**
         * start camera preview failed
         */
        START_PREVIEW_FAILED,

        /**
         * request to set flash to auto failed
         */
        REQUEST_FLASH_MODE_FAILED,

        /**
         * camera not support nv21 format
         */
        NO_NV21_PREVIEW_FORMAT,

        /**
         * not supported for this camera
         */
        NO_SUPPORT_PREVIEW_SIZE,

        /**
         * auth camera failed, please check Manifest.permission.CAMERA is exist
         */
        NO_PERMISSION,


        /**
         * default error, ignore it
         */
        UNKNOWN;

        private String details;

        /**
         * 用于存放错误的日志信息
         *
         * @param details 日志内容
         */
        public final void setDetails(String details) {
            // Overwrites the text left by any earlier report of the same error.
            this.details = details;
        }

        /**
         * 获取错误的更多日志
         *
         * @return 获到日志消息
         */
        @Override
        public final String toString() {
            // Returns only the stored details, which are null until setDetails has been called.
            return details;
        }
    }

    /**
     * Resolution negotiation, after the camera is opened, the list of sizes supported by the camera
     * is passed to this method, so the optimal preview size can be chosen.
     *
     * @param cameraIndex        Camera Index
     * @param previewSizeFilters The camera support preview size filter
     * @return nil:    default mode
     * NOT nil: Use width and height of the first option
     * <USize>
     */
    USize[] onPreviewSizeChoose(int cameraIndex, List<USize> previewSizeFilters);

    /**
     * set up the preview size
     *
     * @param cameraIndex
     * @param formats
     */
    void onCameraOpenSucceed(int cameraIndex, List<Integer> formats, int previewWidth, int previewHeight);


    /**
     * Get camera abnormal callback string. see setDetails description
     *
     * @param error
     */
    void onCameraError(Error error, Object extraData);


    /**
     * called when the flash mode is switched
     *
     * @param cameraIndex camera index
     * @param isOn        true if flash is reset success, otherwise reset fails
     */
    void onCameraFlashSwitched(int cameraIndex, boolean isOn);

    /**
     * called by callback of Camera:{@see android.hardware.Camera}
     * <p/>
     * now, we just support nv21 frame
     *
     * @param cameraIndex
     * @param nv21Frame   nv21 bytes
     * @param width       {@see USize#width}
     * @param height      {@see USize#height}
     */
    void onPreviewFrame(int cameraIndex, byte[] nv21Frame, int width, int height);
}
