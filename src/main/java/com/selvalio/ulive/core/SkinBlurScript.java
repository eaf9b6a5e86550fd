/*
 * Wraps a RenderScript kernel loaded from a raw resource looked up by name in the application's
 * package. The setters push values into the script's global slots 0 through 6 and keep a Java-side
 * copy of each. blur checks that both allocations hold U8 elements and have identical shapes, then
 * runs kernel slot 1 from ain to aout.
 */
package com.selvalio.ulive.core;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public final class SkinBlurScript extends ScriptC {
    private Element u8Element;
    private Element intElement;
    private Element floatElement;
    private Element allocationElement;

    public SkinBlurScript(RenderScript rs) {
        // getIdentifier returns 0 when the package has no raw resource of that name.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("ucloud_skinblur", "raw", rs.getApplicationContext().getPackageName()));
    }

    /**
     * The elements are built once from the same RenderScript context the script runs in.
     */
    private SkinBlurScript(RenderScript renderScript,Resources resources, int resourceId) {
        super(renderScript,resources,resourceId);
        allocationElement = Element.ALLOCATION(renderScript);
        intElement = Element.I32(renderScript);
        floatElement = Element.F32(renderScript);
        u8Element = Element.U8(renderScript);
    }

    private Allocation inputAllocation;

    /**
     * Setters are synchronized on this script, so each slot write and its cached field are updated
     * together relative to other setters; blur does not take this lock.
     */
    public final synchronized void setInputAllocation(Allocation in) {
        // Slot numbers must follow the order of the script's globals; slot 0 takes the input
        // allocation.
        setVar(0, in);
        inputAllocation = in;
    }

    private int width;

    public final synchronized void setWidth(int width) {
        setVar(1, width);
        this.width = width;
    }

    private int height;

    public final synchronized void setHeight(int height) {
        setVar(2, height);
        this.height = height;
    }

    private int channels;

    public final synchronized void setChannels(int channels) {
        setVar(3, channels);
        this.channels = channels;
    }

    private float blurRadius;

    public final synchronized void setBlurRadius(float blurRadius) {
        setVar(4, blurRadius);
        this.blurRadius = blurRadius;
    }

    private int skinThreshold;

    public final synchronized void setSkinThreshold(int skinThreshold) {
        setVar(5, skinThreshold);
        this.skinThreshold = skinThreshold;
    }

    private int iterations;

    public final synchronized void setIterations(int iterations) {
        setVar(6, iterations);
        this.iterations = iterations;
    }

    public final void blur(Allocation ain, Allocation aout) {
        // Both checks test isCompatible against U8, so an allocation of I32 or F32 elements is
        // rejected before any dimension check.
        if (!ain.getType().getElement().isCompatible(this.u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        if (!aout.getType().getElement().isCompatible(this.u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        Type inType = ain.getType();
        Type outType = aout.getType();
        // Count, X, Y, Z, faces and mipmaps must all match; a 640x480 input with a 640x360 output
        // throws here.
        if (inType.getCount() == outType.getCount() &&
                inType.getX() == outType.getX() &&
                inType.getY() == outType.getY() &&
                inType.getZ() == outType.getZ() &&
                inType.hasFaces() == outType.hasFaces() &&
                inType.hasMipmaps() == outType.hasMipmaps()) {
            // Launches kernel slot 1 over ain into aout, with no extra usage data and no launch
            // options.
            forEach(1, ain, aout, null, null);
        } else {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
    }
}
