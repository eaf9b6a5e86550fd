/*
 * Declares native routines over byte frames and int pixel arrays, implemented in the ustreaming
 * library, which the static block loads once when the class is first used; if loading fails, that
 * first use throws UnsatisfiedLinkError. The private constructor keeps the class static-only.
 */
package com.selvalio.ulive.internal.utils.camera;

public final class ColorConverter {
    static {
        System.loadLibrary("ustreaming");
    }

    private ColorConverter() {
    }

    public static native void nv21ToYuv420sp(byte[] data, byte[] dst, int length);

    public static native void nv21ToYuv420p(byte[] data, byte[] dst, int length);

    public static native void yuv420spToYuv420p(byte[] yuv_sp, byte[] yuv_p, int length);

    public static native void nv21ToArgb(byte[] data, int[] dst, int width, int heigth);

    public static native void readGlPixel(int[] iat, int[] oat, int width, int heigth);

    public static native void fixNv21(byte[] srcBuffer, byte[] dstBuffer, int rotatedWidth, int rotatedHeight, int rotation);

    public static native void nv21ToYuv(byte[] data, byte[] y, byte[] u, byte[] v, int len, int width);
}
