/*
 * Drains encoded H.264 output from a MediaCodec on its own thread and turns it into RTMP video
 * frames for an RtmpPacket. When the codec reports a new output format, the SPS and PPS are packed
 * into a configuration record and sent as a header frame with dts 0. Each later data buffer is
 * sent with a timestamp relative to the first buffer seen. quit stops the loop, which checks the
 * flag between dequeues of at most 10 ms.
 */
package com.selvalio.ulive.core.sender;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.packets.rtmp.FlvTagUtils;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.FlvTagUtils.FlvTagHeaders;

import java.nio.ByteBuffer;

public final class VideoSenderThread extends Thread {
	private static final String LOG_TAG = "UEasyStreaming";
	/**
	 * volatile because quit writes it from another thread while run reads it on each pass.
	 */
	private volatile boolean stopped = false;
	private boolean started = false;
	private MediaCodec codec;
	private MediaCodec.BufferInfo bufferInfo;
	private long baseTimestampMs = 0;
	private RtmpPacket sender;

	public VideoSenderThread(String name, MediaCodec codec, RtmpPacket sender) {
		super(name);
		this.bufferInfo = new MediaCodec.BufferInfo();
		this.baseTimestampMs = 0;
		this.codec = codec;
		this.sender = sender;
	}

	public final void quit() {
		stopped = true;
		this.interrupt();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		while (!stopped) {
			// The timeout is in microseconds, so 10000 is 10 ms, and a quit is noticed within
			// about that long even when no output arrives.
			int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
			switch (outputIndex) {
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Logger.debug(LOG_TAG, "lifecycle->video->VideoSenderThread->MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat format = codec.getOutputFormat(); // API >= 16
				ByteBuffer spsb = format.getByteBuffer("csd-0"); // SPS
				// position(4) skips the first four bytes of each parameter set, so only the bytes
				// after them are copied.
				spsb.position(4);
				ByteBuffer ppsb = format.getByteBuffer("csd-1"); // PPS
				ppsb.position(4);
				int spslen = spsb.remaining();
				int ppslen = ppsb.remaining();
				// The 11 extra bytes are six leading bytes, a two-byte SPS length, a one-byte PPS
				// count and a two-byte PPS length. For example, a 10-byte SPS and a 4-byte PPS
				// give 25 bytes: SPS at 8..17, count at 18, PPS length at 19..20 and PPS at
				// 21..24.
				int len = spslen + ppslen + 11;
				// Build the AVC decoder configuration record from SPS and PPS
				byte[] sps = new byte[len];
				spsb.get(sps, 8, spslen);
				ppsb.get(sps, 8 + spslen + 3, ppslen);
				// The copied SPS starts at index 8, so indexes 9 to 11 are its second to fourth
				// bytes, which fill bytes 1 to 3 of the record.
				int profile = sps[9];
				int compatibility = sps[10];
				int level = sps[11];
				sps[0] = 0x01;
				sps[1] = (byte) profile;
				sps[2] = (byte) compatibility;
				sps[3] = (byte) level;
				sps[4] = (byte) 0xFF;
				sps[5] = (byte) 0xE1;
				FlvTagUtils.writeShort(sps, 6, spslen);
				sps[6 + 2 + spslen] = 0x01;
				FlvTagUtils.writeShort(sps, 6 + 3 + spslen, ppslen);
				// Five bytes are reserved in front of the record for the video tag header.
				byte[] head = new byte[5 + sps.length];
				FlvTagHeaders.writeVideoHeader(head, 0, true, true, sps.length);
				System.arraycopy(sps, 0, head, 5, sps.length);
				RtmpFrame headPacket = new RtmpFrame();
				headPacket.realData = false;
				headPacket.data = head;
				headPacket.size = head.length;
				headPacket.dts = 0;
				headPacket.type = 9;
				headPacket.nalType = 5;
				sender.send(headPacket, 6);
				break;
			default:
				if (baseTimestampMs == 0) {
					// The first data buffer fixes the base. For example, a first
					// presentationTimeUs of 5,000,000 gives 5000 ms, and a later 5,040,000 is sent
					// with dts 40.
					baseTimestampMs = bufferInfo.presentationTimeUs / 1000;
				}

				// Buffers whose flags equal BUFFER_FLAG_CODEC_CONFIG and empty buffers are not
				// sent, since the parameter sets go out through the format-change branch.
				if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && bufferInfo.size != 0) {
					ByteBuffer encodedData = codec.getOutputBuffers()[outputIndex];
					// Adding 4 to the offset drops the first four bytes of the frame, and the
					// limit keeps the copy inside this buffer's valid range.
					encodedData.position(bufferInfo.offset + 4);
					encodedData.limit(bufferInfo.offset + bufferInfo.size);

					long timestampMs = bufferInfo.presentationTimeUs / 1000 - baseTimestampMs;
					int remaining = encodedData.remaining();
					// The payload goes in at index 9, leaving the first nine bytes for
					// writeVideoHeader.
					byte[] data = new byte[9 + remaining];

					encodedData.get(data, 9, remaining);

					// NAL unit type of the frame, read before the header is written
					int nalType = data[9] & 0x1F;
					boolean isIdrFrame = nalType == 0x05;
					FlvTagHeaders.writeVideoHeader(data, 0, false, isIdrFrame, remaining);

					RtmpFrame outPacket = new RtmpFrame();
					outPacket.realData = true;
					outPacket.data = data;
					outPacket.size = data.length;
					outPacket.dts = (int) timestampMs;
					outPacket.type = 9;
					outPacket.nalType = nalType;

					sender.send(outPacket, 6);
				}
				// Each dequeued data buffer is released, skipped ones included, so the codec can
				// fill it again.
				codec.releaseOutputBuffer(outputIndex, false);
				break;
			}
		}
		bufferInfo = null;
	}
}
