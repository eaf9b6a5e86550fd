package com.selvalio.ulive.packets.rtmp;

/**
 * One FLV tag body handed to the publisher.
 */
public final class RtmpFrame {
    /**
     * False only for the AVC and AAC sequence headers, which the publisher never drops.
     */
    public boolean realData;
    public byte[] data;
    public int size;
    /**
     * RTMP message type: 8 audio, 9 video.
     */
    public int type;
    /**
     * Decoding time stamp in ms.
     */
    public int dts;
    /**
     * H.264 NAL unit type of a video frame; 5 is an IDR (key) frame.
     */
    public int nalType;

    public final boolean isKeyFrame() {
        return nalType == 5;
    }
}
