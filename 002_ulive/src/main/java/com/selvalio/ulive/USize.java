package com.selvalio.ulive;

/**
 * 宽高尺寸
 */
public final class USize {

    private int width;
    private int height;

    public USize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Two sizes are equal only when both width and height match; this stays consistent with
     * hashCode().
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if(o instanceof USize) {
            USize size = (USize)o;
            return this.width == size.width && this.height == size.height;
        }
        return false;
    }

    @Override
    public final String toString() {
        return "width = " + width + ", height = " + height;
    }

    /**
     * Rotates width by 16 bits, then XORs in height. For 640x480 this gives 640 << 16 = 41943040,
     * XOR 480 = 41943520. Sizes below 65536 on both sides never collide.
     */
    @Override
    public final int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }
}
