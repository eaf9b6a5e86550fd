package com.selvalio.ulive.filter;

/**
 * Video filter that works on the camera frames in memory.
 */
public interface UVideoCPUFilter {

    void onInit(int width, int height, int frameFormat);

    void onDestroy();
}
