/*
 * Static entry points into the native "ustreaming" library, which is loaded once when the class
 * initializes; open returns a long handle that write, read, getIpAddress and close take.
 */
package com.selvalio.ulive.packets.rtmp;

public final class LibrtmpClient {
    private LibrtmpClient() {
        // empty
    }

    static {
        System.loadLibrary("ustreaming");
    }

    //connect
    public native static long open(String url, String iframe, boolean publish);

    //publish stream
    public native static int write(long handle, byte[] data_pkt, int type, int packet_type, int dts);

    //close
    public native static int close(long handle);

    //get ip
    public native static String getIpAddress(long handle);
    
    public native static int read(long handle, byte[] data_pkt, int size, int plt);
}
