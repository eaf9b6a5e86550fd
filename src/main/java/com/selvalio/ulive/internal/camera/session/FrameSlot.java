/*
 * Holds one frame buffer of fixed size, filled with 127 at creation, with its slot index and a
 * ready flag that marks it free to overwrite.
 */
package com.selvalio.ulive.internal.camera.session;

import java.util.Arrays;

/**
 * 预览帧缓存槽,ready 为 true 时可写入新的帧数据
 */
public final class FrameSlot {
    public int			index;
    public byte[]		data;
    public boolean		ready;

    public FrameSlot(int index, int size) {
        this.index = -1;
        ready = true;
        this.index = index;
        data = new byte[size];
        Arrays.fill(data, 0, size, (byte) 127);
    }
}
