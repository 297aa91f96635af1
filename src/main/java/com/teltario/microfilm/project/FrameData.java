package com.teltario.microfilm.project;

/**
 * Per-element frame data.
 */
public class FrameData {
    /**
     * startTime stays -1 until set.
     */
    public long startTime = -1;
    public boolean enabled = false;
    public int index = 0;
    public int[] timestamps;
    public boolean visible = true;
    public float[] valuesG;
    public float[] valuesH;
    public float[] valuesI;
    public float[] valuesJ;
    public float[] valuesK;
    public float[] valuesL;
    public float[] valuesM;
    public float[] valuesN;
    public float[] valuesO;
    public float[] valuesP;
    public int[] indicesQ;
    public int[] indicesR;
    public int[] indicesS;
    public float[][] matricesT;
    public float[][] matricesU;
    public int order = 0;

    public FrameData() {
    }

    /**
     * Delegates to copy() instead of super.clone(), so the class needs no Cloneable and never
     * throws CloneNotSupportedException.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Creates a shallow copy of this frame data.
     *
     * Array references are shared; {@link #order} is not copied.
     *
     * @return New {@code FrameData} with the same field values
     */
    public FrameData copy() {
        // Array fields are shared with the original, so writing into an element of an array in the
        // copy changes the original too. The copy's order starts at 0.
        FrameData result = new FrameData();

        result.startTime = this.startTime;
        result.enabled = this.enabled;
        result.index = this.index;
        result.timestamps = this.timestamps;
        result.visible = this.visible;
        result.valuesG = this.valuesG;
        result.valuesH = this.valuesH;
        result.valuesI = this.valuesI;
        result.valuesJ = this.valuesJ;
        result.valuesK = this.valuesK;
        result.valuesL = this.valuesL;
        result.valuesM = this.valuesM;
        result.valuesN = this.valuesN;
        result.valuesO = this.valuesO;
        result.valuesP = this.valuesP;
        result.indicesQ = this.indicesQ;
        result.indicesR = this.indicesR;
        result.indicesS = this.indicesS;
        result.matricesT = this.matricesT;
        result.matricesU = this.matricesU;

        return result;
    }
}
