package com.selvalio.ulive.cloud;

/**
 * One step report; the field names are the query keys ReportClient sends.
 */
public class ReportData {
    public String vid;
    public String host;
    public int step;
    public String loc;
    public String pid;
    public String version;
    public String env;
    public String cmid;
    public int platform;
    public String timestamp;
    public int protocol;
    public int network;
    public String val;
    public int bi;
    public int bt;
    public String val1;
    public String val2;
}
