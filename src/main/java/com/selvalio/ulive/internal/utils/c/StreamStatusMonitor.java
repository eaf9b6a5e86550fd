package com.selvalio.ulive.internal.utils.c;

/**
 * Watches the network while streaming: the publish speed, the streaming time and the connectivity.
 */
public interface StreamStatusMonitor {

    void startWatch();

    void stopAll();

    void release();

    void startSpeedWatch();

    void stopSpeedWatch();

    void startPublishWatch();

    void stopPublishWatch();
}
