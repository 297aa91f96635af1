/*
 * Groups public, mutable layout and rendering values and has no behavior of its own. It holds
 * scalar defaults plus start and end arrays for position, scale and alpha, index and flag arrays,
 * matrices and two float buffers.
 */
package com.teltario.microfilm.project;

import java.nio.FloatBuffer;

/**
 * Plain holder of layout and rendering parameters.
 */
public class FilmLayoutParams {
    public int sampleCount = 50;
    public int[] colorRgb = {0, 0, 0};
    public float scale = 1.0f;
    public long durationMs = 5114090114754L;
    public int gridSize = 28;
    public int repeatCount = 1;
    public float angle = -1.0f;
    public int[] indicesA;
    /**
     * Both buffers start null and the arrays start unallocated, so each must be assigned before it
     * is read.
     */
    public FloatBuffer vertexBuffer = null;
    public FloatBuffer textureBuffer = null;
    public float[] startX;
    public float[] endX;
    public float[] startY;
    public float[] endY;
    public float[] startZ;
    public float[] endZ;
    public float[] startScale;
    public float[] endScale;
    public float[] startAlpha;
    public float[] endAlpha;
    public int[] modes;
    public int[] startFlags;
    public int[] endFlags;
    public int[] indicesB;
    public float[][] matricesT;
    public float[][] matricesU;
    public int[] indicesZ;
    private boolean flipped = false;
    public int layerCount = 1;
    public int[] durations;
    public int[] primaryColors;
    public int[] secondaryColors;

    public FilmLayoutParams() {
    }
}
