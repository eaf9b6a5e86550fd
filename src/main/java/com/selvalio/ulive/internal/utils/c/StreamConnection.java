package com.selvalio.ulive.internal.utils.c;

import java.util.regex.Pattern;

/**
 * The parts of the stream URL rtmp://host[:port]/app[/streamId][?host=domain].
 */
public final class StreamConnection {
    /**
     * Groups: 1 host, 3 port, 4 application, 6 stream id.
     */
    public static final Pattern RTMP_URL_PATTERN = Pattern.compile("^rtmp://([^/:]+)(:(\\d+))*/([^/]+)(/(.*))*$");

    /** the RTMP tcUrl rtmp://host:port/app */
    public String url;
    /** the host as written in the URL */
    public String urlHost;
    /** the domain of the stream: the URL host, or the host= parameter of an IP URL */
    public String host;
    public String app;
    public String streamId;
    public int port;
    /** the domain came from the host= parameter */
    public boolean hostFromQuery;
}
