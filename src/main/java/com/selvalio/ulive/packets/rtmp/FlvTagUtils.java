package com.selvalio.ulive.packets.rtmp;

public final class FlvTagUtils {

    /**
     * Writes a 16-bit short to the big-endian byte array starting at the given offset.
     *
     * @param b     The byte array.
     * @param pos   The offset into the byte array.
     * @param value The short to write.
     */
    public static void writeShort(byte[] b, int pos, int value) {
        // Only the low 16 bits of value are kept.
        b[pos] = (byte) (value >> 8);
        b[pos + 1] = (byte) value;
    }

    /**
     * Class for headers to be written before FLV tag data.
     */
    public static final class FlvTagHeaders {

        public static void writeVideoHeader(byte[] packet, int timeStamp, boolean extHeader, boolean isKeyFrame, int compositionTime) {
            // High nibble is the frame type (1 key, 2 inter); low nibble is codec 7 (AVC).
            packet[0] = isKeyFrame ? (byte) 0x17 : (byte) 0x27;
            // AVC packet type: 0 for the sequence header, 1 for NAL units.
            packet[1] = (byte) (extHeader ? 0x00 : 0x01);
            packet[2] = 0;
            packet[3] = 0;
            packet[4] = 0;

            if (!extHeader) {
                packet[5] = (byte) (compositionTime >>> 24);
                packet[6] = (byte) (compositionTime >> 16);
                packet[7] = (byte) (compositionTime >> 8);
                packet[8] = (byte) compositionTime;
            }
        }

        public static void writeAudioHeader(byte[] packet, int timeStamp, boolean extHeader) {
            // FLV audio byte: AAC, 44 kHz, 16-bit samples.
            packet[0] = (byte) 0xae;
            // AAC packet type: 0 for the sequence header, 1 for raw frames.
            packet[1] = (byte) (extHeader ? 0x00 : 0x01);
        }
    }
}
