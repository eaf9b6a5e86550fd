package com.selvalio.ulive.filter;

import com.selvalio.ulive.framework.AudioBufferFrame;

/**
 * Audio filter that works on the PCM frames before they are encoded.
 */
public interface UAudioCPUFilter {

    void onInit(int size);

    /**
     * Called on the encoder thread for every frame; the filter changes the frame's buffer in place.
     */
    void onFrame(AudioBufferFrame frame);

    void onDestroy();
}
