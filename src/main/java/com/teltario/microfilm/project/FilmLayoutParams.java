package com.teltario.microfilm.project;

import java.nio.FloatBuffer;

/**
 * Plain holder of layout and rendering parameters.
 */
public class FilmLayoutParams {
    /**
     * Mutable holder with public fields and no copy method. Array and buffer fields stay null
     * until assigned.
     */
    public int sampleCount = 50;
    public int[] colorRgb = {0, 0, 0};
    public float scale = 1.0f;
    public long durationMs = 5114090114754L;
    public int gridSize = 28;
    public int repeatCount = 1;
    public float angle = -1.0f;
    public int[] indicesA;
    public FloatBuffer vertexBuffer = null;
    public FloatBuffer textureBuffer = null;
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
    public int[] indicesB;
    public float[][] matricesT;
    public float[][] matricesU;
    public int[] indicesZ;
    private boolean flipped = false;
    public int layerCount = 1;
    public int[] indicesF;

    public FilmLayoutParams() {
    }
}
