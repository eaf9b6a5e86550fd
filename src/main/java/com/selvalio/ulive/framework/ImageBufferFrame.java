package com.selvalio.ulive.framework;

import java.nio.ByteBuffer;

/**
 * A video frame that the app hands to the SDK: RGBA pixels, top row first.
 */
public class ImageBufferFrame {
    public ByteBuffer buffer;
    public int width;
    public int height;

    public ImageBufferFrame(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }
}
