package com.selvalio.ulive.testing;

import com.selvalio.stubs.CloudStandIn;

import java.io.IOException;

/**
 * Starts the cloud stand-in on a free port and points the JVM's HTTP proxy at it, as
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> would; stop() undoes both.
 */
public final class Cloud {

    public static CloudStandIn start() throws IOException {
        CloudStandIn standIn = new CloudStandIn(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
        return standIn;
    }

    public static void stop(CloudStandIn standIn) {
        standIn.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
