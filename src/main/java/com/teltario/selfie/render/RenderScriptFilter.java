package com.teltario.selfie.render;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 *
 * Script used to downscale RGBA frames by 2^level
 *
 */
public class RenderScriptFilter extends ScriptC {
    // Constructor
    public RenderScriptFilter(RenderScript rs) {
        super(rs, "render_script_filter", RenderScriptFilterConfig.getBitCode32(), RenderScriptFilterConfig.getBitCode64());
    }

    private FieldPacker packer;

    /**
     * Binds script global 0 (input allocation).
     */
    public synchronized void setInput(Allocation val) {
        setVar(0, val);
    }

    /**
     * Sets script global 1 (downscale level): each output pixel averages 2^level x 2^level input
     * pixels.
     */
    public synchronized void setDownscaleLevel(int val) {
        if (packer != null) {
            packer.reset();
        } else {
            packer = new FieldPacker(4);
        }
        packer.addI32(val);
        setVar(1, packer);
    }

    /**
     * Runs kernel 1 from ain into aout.
     */
    public void process(Allocation ain, Allocation aout) {
        forEach(1, ain, aout, null);
    }
}
