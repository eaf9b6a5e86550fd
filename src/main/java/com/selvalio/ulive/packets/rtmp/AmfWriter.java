/*
 * Builds AMF0 name-value properties into a list of byte arrays. Each property is the name
 * (two-byte length, then bytes), a type marker byte, then the value: marker 0 with an eight-byte
 * big-endian double for numbers, or marker 2 with a length-prefixed string. propertiesSize keeps
 * the running total so a caller can size buffer, which must be allocated before writeByte and
 * writeBytes copy into it at position.
 */
package com.selvalio.ulive.packets.rtmp;

import android.media.AudioFormat;

import com.selvalio.ucommon.Utils;
import com.selvalio.ulive.internal.AVOptions;

import java.util.ArrayList;

public final class AmfWriter {
    private static final byte[] paddingBytes = new byte[]{0, 0, 0, 0, 0, 0, 0,};
    /**
     * An empty name (two zero length bytes) followed by marker 9, which ends an AMF0 object.
     */
    static final byte[] objectEndMarker = new byte[]{0, 0, 9};

    ArrayList<byte[]> properties = new ArrayList<byte[]>();
    int propertiesSize = 0;
    byte[] buffer;
    int position;

    public AmfWriter() {

    }

    /**
     * Adds a fixed set of stream metadata in this order; stereo is sent as the string "true" or
     * "false", not as a boolean marker.
     */
    public AmfWriter(AVOptions params) {
        this();
        putNumber("audiocodecid", 10);
        putNumber("audiodatarate", params.audioBitrate);
        putNumber("audiosamplerate", params.audioCodecSampleRate);
        putString("stereo", (params.audioChannelConfig == AudioFormat.CHANNEL_IN_STEREO) ? "true" : "false");
        putNumber("videocodecid", 7);
        putString("canSeekToEnd", "false");
        putString("creationdate", Utils.getDateFormatString());
        putNumber("videodatarate", params.videoBitrate);
        putNumber("framerate", params.frameRate);
        putNumber("width", params.videoOutputWidth);
        putNumber("height", params.videoOutputHeight);
    }

    private void putNumber(String name, int value) {
        byte[] nameBytes = encodeString(name);
        // The int is widened to a double and its bit pattern is written as eight big-endian bytes,
        // e.g. 1 becomes 3F F0 00 00 00 00 00 00.
        putProperty(nameBytes, (byte) 0, encodeBigEndian(Double.doubleToLongBits(value), 8));
    }

    private void putString(String name, String value) {
        byte[] nameBytes = encodeString(name);
        byte[] valueBytes = encodeString(value);
        putProperty(nameBytes, (byte) 2, valueBytes);
    }

    byte[] encodeString(String value) {
        byte[] strSizeBytes = encodeBigEndian(value.length(), 2);
        byte[] bytes = new byte[strSizeBytes.length + value.length()];
        System.arraycopy(strSizeBytes, 0, bytes, 0, strSizeBytes.length);
        System.arraycopy(value.getBytes(), 0, bytes, strSizeBytes.length, value.length());
        return bytes;
    }

    private void putProperty(byte[] name, byte type, byte[] value) {
        byte[] property = new byte[name.length + 1 + value.length];
        System.arraycopy(name, 0, property, 0, name.length);
        property[name.length] = type;
        System.arraycopy(value, 0, property, name.length + 1, value.length);
        properties.add(property);
        propertiesSize += property.length;
    }

    void writeByte(int value) {
        buffer[position] = (byte) value;
        position++;
    }

    void writeBytes(byte[] value) {
        System.arraycopy(value, 0, buffer, position, value.length);
        position += value.length;
    }

    static byte[] encodeBigEndian(long value, int bytes) {
        byte[] bigEndian = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Fills from the last index backward, so the low byte ends up last; higher bits are
            // dropped, e.g. (0x10203, 2) gives 02 03.
            bigEndian[bigEndian.length - i - 1] = (byte) (value >> (i * 8) & 0xff);
        }
        return bigEndian;
    }
}
