/*
 * Pulls encoded audio from a MediaCodec and forwards it as type-8 RTMP frames until stopped is
 * set. A format change sends the codec's csd-0 config, behind a two-byte audio header, as a frame
 * with dts 0. Every other non-empty, non-config output buffer gets the same kind of header and a
 * dts in milliseconds measured from the first output buffer's time.
 */
package com.selvalio.ulive.internal.audio;

import android.media.MediaCodec;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.packets.rtmp.FlvTagUtils;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.nio.ByteBuffer;

public final class AudioSenderThread extends Thread {
    private static String tag = "UEasyStreaming";
    private MediaCodec codec;
    private RtmpPacket packetSender;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Presentation time in ms of the first output buffer; 0 means unset, so dts values start near
     * 0.
     */
    private long baseTimeMs = 0;
    /**
     * Counts frames handed to send, the config frame included; every 200th real frame is logged.
     */
    public long sentCount = 0;

    public AudioSenderThread(String name, MediaCodec codec, RtmpPacket packetSender) {
        super(name);
        this.baseTimeMs = 0;
        this.codec = codec;
        this.packetSender = packetSender;
    }

    /**
     * Checked once per pass; dequeueOutputBuffer waits at most 5000 µs, so a stop takes effect
     * within about 5 ms plus the time of any send in progress.
     */
    public volatile boolean stopped = false;

    @Override
    public final void run() {
        while (!stopped) {
            int outputBufferIndex;
            switch (outputBufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 5000)) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    L.d(tag, "AudioSenderThread->MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    ByteBuffer audioSpecificBuffer = this.codec.getOutputFormat().getByteBuffer("csd-0");
                    // The first two bytes are left free for the header that writeAudioHeader
                    // writes at offset 0; for example, a 2-byte csd-0 gives a 4-byte frame.
                    byte[] specificData = new byte[2 + audioSpecificBuffer.remaining()];
                    audioSpecificBuffer.get(specificData, 2, audioSpecificBuffer.remaining());

                    FlvTagUtils.FlvTagHeaders.writeAudioHeader(specificData, 0, true);
                    RtmpFrame audioSpecificFrame = new RtmpFrame();
                    audioSpecificFrame.realData = false;
                    audioSpecificFrame.data = specificData;
                    audioSpecificFrame.size = specificData.length;
                    audioSpecificFrame.type = 8;
                    audioSpecificFrame.dts = 0;
                    L.d(tag, "audio sendAudioSpecificConfig-> tms = " + 0 + ", flvPacket.dts = " + audioSpecificFrame.dts);
                    this.sentCount ++;
                    this.packetSender.send(audioSpecificFrame, 8);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // Set by the first buffer that reaches this branch, even a codec-config one. A
                    // time under 1 ms leaves it 0, so the next buffer sets it instead.
                    if (this.baseTimeMs == 0) {
                        this.baseTimeMs = (this.bufferInfo.presentationTimeUs / 1000);
                    }
                    // Codec-config buffers are not sent from here, because the config goes out
                    // from the format-change branch; empty buffers carry nothing.
                    if (this.bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && this.bufferInfo.size != 0) {
                        ByteBuffer realDataBuffer = this.codec.getOutputBuffers()[outputBufferIndex];
                        realDataBuffer.position(this.bufferInfo.offset);
                        realDataBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);

                        // Example: a first buffer at 1,000,000 µs sets the base to 1000 ms, so a
                        // buffer at 1,023,219 µs gets dts 1023 - 1000 = 23.
                        long timestampMs = (this.bufferInfo.presentationTimeUs / 1000 - baseTimeMs);
                        byte[] realData = new byte[2 + realDataBuffer.remaining()];
                        realDataBuffer.get(realData, 2, realDataBuffer.remaining());
                        FlvTagUtils.FlvTagHeaders.writeAudioHeader(realData, 0, false);
                        RtmpFrame rtmpFrame = new RtmpFrame();
                        rtmpFrame.realData = true;
                        rtmpFrame.data = realData;
                        rtmpFrame.size = realData.length;
                        rtmpFrame.dts = (int) timestampMs;
                        sentCount ++;
                        if (sentCount % 200 == 0) {
                            L.d(tag, "audio sendRealData-> tms = " + timestampMs + ", flvPacket.dts = " + rtmpFrame.dts);
                        }
                        rtmpFrame.type = 8;
                        if (this.packetSender != null) {
                            this.packetSender.send(rtmpFrame, 8);
                        }
                    }
                    // Every dequeued index is released back to the codec, whether its data was
                    // sent or not.
                    this.codec.releaseOutputBuffer(outputBufferIndex, false);
                    break;
            }
        }
        bufferInfo = null;
    }
}
