package com.selvalio.ulive.filter;

/**
 * Video filter that the GPU filter mode draws with.
 */
public interface UVideoGPUFilter {

    /**
     * Called on the GL thread for every frame, after the camera frame is drawn into the current surface
     * of this size, so the filter can draw over it.
     *
     * @param textureId the camera's external (OES) texture
     */
    void onDraw(int textureId, int width, int height);
}
