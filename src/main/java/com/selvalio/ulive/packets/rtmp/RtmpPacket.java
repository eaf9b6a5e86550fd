package com.selvalio.ulive.packets.rtmp;

/**
 * Receives the FLV tag bodies that the audio and video senders produce.
 */
public interface RtmpPacket {

    /**
     * @param frame the tag body
     * @param type  the sender's stream tag: 6 video, 8 audio
     */
    void send(RtmpFrame frame, int type);
}
