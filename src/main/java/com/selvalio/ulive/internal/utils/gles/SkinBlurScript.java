package com.selvalio.ulive.internal.utils.gles;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * Wrapper for the "ucloud_skinblur" RenderScript kernel.
 */
public final class SkinBlurScript extends ScriptC {

    private Element allocationElement = null;
    private Element int32Element = null;
    private Element float32Element = null;
    private Element uint8Element = null;


    public SkinBlurScript(RenderScript rs) {
        // Resolves the kernel by name among the app's raw resources; getIdentifier returns 0 when
        // no such resource exists.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("ucloud_skinblur", "raw", rs.getApplicationContext().getPackageName()));
    }

    private SkinBlurScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        // Elements are created once per RenderScript context and reused by the type checks in
        // blur().
        allocationElement = Element.ALLOCATION(rs);
        int32Element = Element.I32(rs);
        float32Element = Element.F32(rs);
        uint8Element = Element.U8(rs);
    }

    private Allocation inputAllocation;
    private int width;
    private int height;
    private int radius;
    private float strength;
    private int offset;
    private int mode;

    /**
     * setter for the input allocation (script variable 0)
     */
    public synchronized void setInputAllocation(Allocation inputAllocation) {
        // The setVar slot numbers must match the order of the kernel's globals. The Java field
        // only mirrors the last value sent.
        setVar(0, inputAllocation);
        this.inputAllocation = inputAllocation;
    }

    /**
     * setter for width (script variable 1)
     */
    public synchronized void setWidth(int width) {
        setVar(1, width);
        this.width = width;
    }

    /**
     * setter for height (script variable 2)
     */
    public synchronized void setHeight(int height) {
        setVar(2, height);
        this.height = height;
    }

    /**
     * setter for radius (script variable 3)
     */
    public synchronized void setRadius(int radius) {
        setVar(3, radius);
        this.radius = radius;
    }

    /**
     * setter for strength (script variable 4)
     */
    public synchronized void setStrength(float strength) {
        setVar(4, strength);
        this.strength = strength;
    }

    /**
     * setter for offset (script variable 5)
     */
    public synchronized void setOffset(int offset) {
        setVar(5, offset);
        this.offset = offset;
    }

    /**
     * setter for mode (script variable 6)
     */
    public synchronized void setMode(int mode) {
        setVar(6, mode);
        this.mode = mode;
    }

    /**
     * Invoke the RS kernel
     *
     * @param ain  Input Allocation
     * @param aout Output Allocation
     */
    public void blur(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(uint8Element)) {
            // Both allocations must hold U8 elements, or the kernel would read and write the wrong
            // element size.
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(uint8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // Verify dimensions
        Type inType = ain.getType();
        Type outType = aout.getType();
        // The kernel maps input to output element by element, so count, every dimension, faces and
        // mipmaps must all match.
        if ((inType.getCount() != outType.getCount()) || (inType.getX() != outType.getX()) ||
                (inType.getY() != outType.getY()) || (inType.getZ() != outType.getZ()) ||
                (inType.hasFaces() != outType.hasFaces()) || (inType.hasMipmaps() != outType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Runs kernel slot 1 over the range the launch options give; null processes the whole
        // allocation.
        forEach(1, ain, aout, null, sc);
    }

}
