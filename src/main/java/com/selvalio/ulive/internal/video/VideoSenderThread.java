/*
 * Drains encoded H.264 output on its own thread, from either a MediaCodec-backed hard encoder or a
 * native soft encoder, and hands each NAL unit to the RtmpPacket as an FLV video tag body with
 * stream tag 6. SPS and PPS are packed into an AVC decoder configuration record and sent as a tag
 * marked realData false. The hard path sends one each time the codec reports a new output format;
 * the soft path sends one for its first PPS. The loop polls the encoder until stopSending sets the
 * volatile stop flag. VideoEnv.stopEncoder joins the thread before stopping the encoder, because
 * the loop reads the encoder's buffers.
 */
package com.selvalio.ulive.internal.video;

import android.media.MediaCodec;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.internal.encoder.VideoEncoder;
import com.selvalio.ulive.packets.rtmp.FlvTagUtils;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.nio.ByteBuffer;

public final class VideoSenderThread extends Thread {
    private static String TAG = "UEasyStreaming";
    /**
     * Read from the hard encoder on each pass of case 1; only that path uses it.
     */
    private MediaCodec codec;
    private VideoEncoder encoder;
    private RtmpPacket packetSender;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Presentation time in ms of the first hard output buffer. Hard-path dts values are relative
     * to it, and 0 means it is not yet set.
     */
    private long baseTimeMs = 0;

    private volatile boolean stopped = false;
    /**
     * Counts sent frames so that every 200th one logs its timestamps; stopSending resets it.
     */
    private long sentCount = 0;
    /**
     * Set once the soft path has sent its configuration record, so later SPS/PPS pairs only update
     * the stored buffers.
     */
    private boolean configSent = false;

    /**
     * Latest SPS and PPS from the soft encoder, each positioned at 0 so that sendAvcConfig reads
     * them whole.
     */
    private ByteBuffer spsBuffer, ppsBuffer;

    public VideoSenderThread(String name, VideoEncoder encoder, RtmpPacket packetSender) {
        super(name);
        this.encoder = encoder;
        this.packetSender = packetSender;
        bufferInfo = new MediaCodec.BufferInfo();
        baseTimeMs = 0;
    }

    @Override
    public final void run() {
        while (!stopped) {
            // Type 1 is served only when the encoder is a HardVideoEncoder, and type 0 only when
            // it is a SoftVideoEncoder. On a mismatch the pass does nothing and the loop tries
            // again.
            switch (this.encoder.getEncoderType()) {
                case 1: {
                    if (!(encoder instanceof VideoEncoder.SoftVideoEncoder)) {
                        codec = ((VideoEncoder.HardVideoEncoder) encoder).codec;
                        int outputBufferIndex;
                        ByteBuffer spsByteBuffer;
                        ByteBuffer ppsByteBuffer;

                        // Waits up to 10000 µs (10 ms) for output, so an idle codec still lets the
                        // loop recheck the stop flag about every 10 ms.
                        switch (outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                L.d(TAG, "Video send thread -> MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                                break;

                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                // csd-0 and csd-1 hold the SPS and PPS. Position 4 skips the
                                // 4-byte prefix ahead of each NAL unit, so sendAvcConfig gets only
                                // the NAL bytes and sends them with time 0.
                                spsByteBuffer = this.codec.getOutputFormat().getByteBuffer("csd-0");
                                spsByteBuffer.position(4);
                                ppsByteBuffer = this.codec.getOutputFormat().getByteBuffer("csd-1");
                                ppsByteBuffer.position(4);
                                sendAvcConfig(0, spsByteBuffer, ppsByteBuffer);
                                break;

                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;

                            default:
                                // Worked example: a first buffer at 5,000,000 µs sets the base to
                                // 5000 ms, and a later one at 5,033,000 µs gets dts 33.
                                if (baseTimeMs == 0) {
                                    baseTimeMs = bufferInfo.presentationTimeUs / 1000;
                                }
                                // Buffers whose flags equal exactly BUFFER_FLAG_CODEC_CONFIG, and
                                // empty ones, are not sent, but they still reach
                                // releaseOutputBuffer below.
                                if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && this.bufferInfo.size != 0) {
                                    ByteBuffer realDataBuffer = codec.getOutputBuffers()[outputBufferIndex];
                                    // Starts after the 4-byte prefix, so the byte copied to
                                    // realData[9] is the NAL header; the limit ends at this
                                    // buffer's data.
                                    realDataBuffer.position(this.bufferInfo.offset + 4); // skip 4 bytes
                                    realDataBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);

                                    long timestampMs = this.bufferInfo.presentationTimeUs / 1000 - baseTimeMs;
                                    int remaining = realDataBuffer.remaining();
                                    // The first 9 bytes stay free for the header that
                                    // writeVideoHeader writes at offset 0, with remaining as the
                                    // payload size.
                                    byte[] realData = new byte[remaining + 9];
                                    realDataBuffer.get(realData, 9, remaining);

                                    // The low 5 bits of the NAL header give the NAL type; type 5
                                    // (IDR) marks the tag as a key frame.
                                    int frameType = realData[9] & 0x1F;
                                    FlvTagUtils.FlvTagHeaders.writeVideoHeader(realData, 0, false, frameType == 5, remaining);
                                    RtmpFrame rtmpFrame = new RtmpFrame();
                                    rtmpFrame.realData = true;
                                    rtmpFrame.data = realData;
                                    rtmpFrame.size = realData.length;
                                    rtmpFrame.dts = (int) timestampMs;
                                    rtmpFrame.type = 9;
                                    rtmpFrame.nalType = frameType;
                                    sentCount++;
                                    if (sentCount % 200 == 0) {
                                        L.d(TAG, "video hard sendRealData-> tms = " + timestampMs + ", flvPacket.dts = " + rtmpFrame.dts);
                                    }
                                    this.packetSender.send(rtmpFrame, 6);
                                }
                                // Every dequeued index goes back to the codec, sent or not;
                                // otherwise the codec would run out of output buffers.
                                codec.releaseOutputBuffer(outputBufferIndex, false);
                                break;
                        }
                    }
                }
                break;
                case 0: {
                    if (!(this.encoder instanceof VideoEncoder.HardVideoEncoder)) {
                        VideoEncoder.SoftVideoEncoder e = (VideoEncoder.SoftVideoEncoder) this.encoder;
                        // Null means no encoded unit is ready, and the loop then polls again at
                        // once.
                        VideoEncoder.AVBuffer avBuffer = e.nativeDequeue();
                        if (avBuffer != null) {
                            int frameType = avBuffer.type;
                            int frameSize = avBuffer.size;
                            long framePts = avBuffer.pts;
                            int offset = avBuffer.offset;
                            byte[] frameData = avBuffer.data;
                            // NAL type 7 is SPS, 8 is PPS
                            if (frameType != 7 && frameType != 8) {
                                byte[] realData = new byte[frameSize + 9];
                                System.arraycopy(frameData, offset, realData, 9, frameSize);

                                int nalType = realData[9] & 0x1F;
                                FlvTagUtils.FlvTagHeaders.writeVideoHeader(realData, 0, false, nalType == 5, frameSize);
                                RtmpFrame rtmpFrame = new RtmpFrame();
                                rtmpFrame.realData = true;
                                rtmpFrame.data = realData;
                                rtmpFrame.size = realData.length;
                                // Soft frames use the encoder's pts as dts directly, with no base
                                // subtracted as in the hard path.
                                rtmpFrame.dts = (int) framePts;
                                rtmpFrame.type = 9;
                                rtmpFrame.nalType = nalType;
                                this.packetSender.send(rtmpFrame, 6);

                                sentCount++;

                                if (sentCount % 200 == 0) {
                                    L.d(TAG, "video soft sendRealData-> tms = " + framePts + ", flvPacket.dts = " + rtmpFrame.dts);
                                }
                            } else if (frameType == 7) {
                                // A new SPS replaces the stored one. The PPS branch expects an SPS
                                // to be stored before the first PPS arrives.
                                spsBuffer = ByteBuffer.allocate(frameSize);
                                spsBuffer.put(frameData, offset, frameSize);
                                spsBuffer.position(0);
                            } else if (frameType == 8) {
                                ppsBuffer = ByteBuffer.allocate(frameSize);
                                ppsBuffer.put(frameData, offset, frameSize);
                                ppsBuffer.position(0);
                                // Only the first PPS triggers a configuration record, stamped with
                                // that PPS's pts.
                                if (!configSent) {
                                    sendAvcConfig(framePts, spsBuffer, ppsBuffer);
                                    configSent = true;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        bufferInfo = null;
    }

    /**
     * Builds an AVCDecoderConfigurationRecord: 8 header bytes, the SPS, a one-byte PPS count, a
     * 2-byte PPS length, then the PPS. Worked example: spsSize 20 and ppsSize 4 give 35 bytes,
     * with the SPS at 8..27, the count at 28, the length at 29..30 and the PPS at 31..34. Both
     * buffers are read from their current position, so callers must position them past any prefix
     * first.
     */
    private void sendAvcConfig(long timestamp, ByteBuffer spsBuffer, ByteBuffer ppsBuffer) {
        int spsSize = spsBuffer.remaining();
        int ppsSize = ppsBuffer.remaining();
        byte[] avcConfig = new byte[spsSize + 11 + ppsSize];
        spsBuffer.get(avcConfig, 8, spsSize);
        ppsBuffer.get(avcConfig, spsSize + 8 + 3, ppsSize);

        avcConfig[0] = 0x01;
        // Profile, compatibility and level are copied from SPS bytes 1 to 3 (avcConfig 9..11),
        // which needs an SPS of at least 4 bytes.
        avcConfig[1] = avcConfig[9];
        avcConfig[2] = avcConfig[10];
        avcConfig[3] = avcConfig[11];
        // 0xFF sets 4-byte NAL length fields and 0xE1 declares one SPS, following the AVC
        // configuration record layout.
        avcConfig[4] = (byte) 0xFF;
        avcConfig[5] = (byte) 0xE1;

        FlvTagUtils.writeShort(avcConfig, 6, spsSize);

        avcConfig[8 + spsSize] = 0x01;

        FlvTagUtils.writeShort(avcConfig, 8 + spsSize + 1, ppsSize);

        // The 5-byte sequence-header tag header goes in front of the record.
        byte[] config = new byte[5 + avcConfig.length];
        FlvTagUtils.FlvTagHeaders.writeVideoHeader(config, 0, true, true, avcConfig.length);
        System.arraycopy(avcConfig, 0, config, 5, avcConfig.length);

        RtmpFrame rtmpPacket = new RtmpFrame();
        // realData false keeps the publisher from dropping this tag, and nalType 5 makes
        // isKeyFrame true.
        rtmpPacket.realData = false;
        rtmpPacket.data = config;
        rtmpPacket.size = config.length;
        rtmpPacket.dts = (int) timestamp;
        L.d(TAG, "video sendAVCDecoderConfigurationRecord-> tms = " + timestamp + ", flvPacket.dts = " + rtmpPacket.dts);
        sentCount++;
        rtmpPacket.type = 9;
        rtmpPacket.nalType = 5;
        this.packetSender.send(rtmpPacket, 6);
    }

    /**
     * Only sets the flag and interrupts. The loop ends after its current pass, so callers join the
     * thread before stopping the encoder it reads.
     */
    public final void stopSending() {
        this.stopped = true;
        sentCount = 0;
        interrupt();
    }
}
