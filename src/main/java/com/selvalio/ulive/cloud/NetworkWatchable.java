package com.selvalio.ulive.cloud;

/**
 * Watches the network while streaming: the speed and publish time reports and the connectivity.
 */
public interface NetworkWatchable {

    void startSpeedReport();

    void stopSpeedReport();

    void startPublishTimer();

    void stopPublishTimer();

    void startWatch();

    void stopReporting();

    void release();
}
