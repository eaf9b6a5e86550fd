package com.selvalio.ulive;

/**
 * A width and height pair
 */
public final class USize {
    private final int width;
    private final int height;

    public USize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * get the width of USize
     *
     * @return the width
     */
    public final int getWidth() {
        return width;
    }

    /**
     * get the height of USize
     *
     * @return the height
     */
    public final int getHeight() {
        return height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof USize) {
            USize other = (USize) obj;
            // Equality uses width and height only, matching hashCode().
            return width == other.width && height == other.height;
        }
        return false;
    }

    @Override
    public final String toString() {
        return "width = " + width + ", height = " + height;
    }

    @Override
    public final int hashCode() {
        // Swaps the 16-bit halves of width before XOR with height, so swapped sizes differ. For
        // example, 1280x720 gives (1280 << 16) ^ 720 = 83886800, while 720x1280 gives (720 << 16)
        // ^ 1280.
        return (width << 16 | width >>> 16) ^ height;
    }
}
