package com.selvalio.ulive.filter;

/**
 * Video filter that works on the camera frames in memory.
 */
public interface UVideoCPUFilter {

    void onInit(int width, int height, int frameFormat);

    /**
     * Called on the video thread for every camera frame, before it is shown and encoded; the filter
     * changes the frame's bytes in place.
     *
     * @param frameFormat android.graphics.ImageFormat.NV21
     */
    void onFrame(byte[] data, int width, int height, int frameFormat);

    void onDestroy();
}
