package com.teltario.selfie.render;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 *
 * Script used to convert NV21 frames to RGB
 *
 */
public class Nv21ToRgbScript extends ScriptC {
    // Constructor
    public  Nv21ToRgbScript(RenderScript rs) {
        // The script is created from both 32-bit and 64-bit bitcode supplied by Nv21ToRgbConfig.
        super(rs, "nv21_to_rgb", Nv21ToRgbConfig.getBitCode32(), Nv21ToRgbConfig.getBitCode64());
        mElement_ALLOCATION = Element.ALLOCATION(rs);
        mElement_U32 = Element.U32(rs);
        mElement_U8_4 = Element.U8_4(rs);
    }

    private Element mElement_ALLOCATION;
    private Element mElement_U32;
    private Element mElement_U8_4;

    // Script fields
    private long width;
    private Allocation inputAlloc;
    private long height;

    /**
     * One packer is shared by both U32 setters. Synchronization keeps each pack and setVar pair
     * together.
     */
    private FieldPacker packer;

    // Field setters

    /**
     * Sets script global 1 (width).
     */
    public synchronized void setWidth(long val) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addU32(val);
        // Slots here are 0 input, 1 width and 2 height. They differ from the rotator's numbering,
        // so the two cannot be swapped.
        setVar(1, packer);
        width = val;
    }

    /**
     * Binds script global 0 (input allocation).
     */
    public synchronized void setInput(Allocation val) {
        setVar(0, val);
        inputAlloc = val;
    }

    /**
     * Runs kernel 1 over the given output allocation.
     * @param aout the output allocation, U8_4 elements
     * @param opt launch options, may be null
     */
    public void convert(Allocation aout, Script.LaunchOptions opt) {
        // check aout
        if (!aout.getType().getElement().isCompatible(mElement_U8_4)) {
            // The output must have U8_4 elements, four bytes per element.
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Kernel 1 gets no input allocation, so setInput, setWidth and setHeight must be called
        // before converting.
        forEach(1, (Allocation) null, aout, null, opt);
    }

    /**
     * Sets script global 2 (height).
     */
    public synchronized void setHeight(long val) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addU32(val);
        setVar(2, packer);
        height = val;
    }

    /**
     * Runs kernel 1 with default launch options.
     * @param aout the output allocation
     */
    public void convert(Allocation aout) {
        // Null options cover the whole output allocation.
        convert(aout, null);
    }
}
