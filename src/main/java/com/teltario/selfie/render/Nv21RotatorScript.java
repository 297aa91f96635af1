/*
 * Java binding for the RenderScript kernel nv21_rotator, whose bitcode comes from
 * Nv21RotatorConfig. Callers bind the input and output allocations (globals 0 and 1) and set
 * width, height, Y stride and output stride (globals 2 to 5), then call rotate. rotate passes no
 * input allocation, so the frame and its dimensions reach the kernel only through these globals,
 * which must be set first. The numeric setters share one 4-byte FieldPacker and are synchronized,
 * so two threads cannot interleave reset and addU32 on it.
 */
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
 * Script used to rotate NV21 frames.
 *
 */
public class Nv21RotatorScript extends ScriptC {
    // Constructor
    public  Nv21RotatorScript(RenderScript rs) {
        // Both the 32-bit and 64-bit bitcode are supplied, so the runtime can load the one that
        // matches the process.
        super(rs, "nv21_rotator", Nv21RotatorConfig.getBitCode32(), Nv21RotatorConfig.getBitCode64());
        mElement_ALLOCATION = Element.ALLOCATION(rs);
        mElement_U32 = Element.U32(rs);
        // This U8 element is what rotate checks the output allocation against.
        mElement_U8 = Element.U8(rs);
    }

    private Element mElement_ALLOCATION;
    private Element mElement_U32;
    private Element mElement_U8;

    // Script fields
    private long width;
    private Allocation inputAlloc;
    private Allocation outputAlloc;
    private long height;
    private long yStride;
    private long outStride;

    private FieldPacker packer;

    // Field setters

    /**
     * Sets script global 2 (width).
     */
    public synchronized void setWidth(long val) {
        // The packer is reused: reset empties it, then one U32 fills its 4 bytes before setVar
        // sends it to the script.
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addU32(val);
        setVar(2, packer);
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
     * Runs kernel 1 over the given U8 output allocation.
     */
    public void rotate(Allocation aout, Script.LaunchOptions opt) {
        // check aout
        if (!aout.getType().getElement().isCompatible(mElement_U8)) {
            // Rejects an output whose element is not compatible with U8, such as a U8_4 RGBA
            // allocation, before anything is launched.
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // Kernel slot 1 is launched with a null input, so it iterates over aout's cells, and a
        // null opt covers the whole allocation.
        forEach(1, (Allocation) null, aout, null, opt);
    }

    /**
     * Sets script global 3 (height).
     */
    public synchronized void setHeight(long val) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addU32(val);
        setVar(3, packer);
        height = val;
    }

    /**
     * Binds script global 1 (output allocation).
     */
    public synchronized void setOutput(Allocation val) {
        setVar(1, val);
        outputAlloc = val;
    }

    /**
     * Sets script global 4 (y stride).
     */
    public synchronized void setYStride(long val) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addU32(val);
        setVar(4, packer);
        yStride = val;
    }

    /**
     * Runs kernel 1 with default launch options.
     */
    public void rotate(Allocation aout) {
        rotate(aout, null);
    }


    /**
     * Sets script global 5 (output stride).
     */
    public synchronized void setOutStride(long val) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addU32(val);
        setVar(5, packer);
        outStride = val;
    }
}
