/*
 * Extends the date-stamp element with the arrays, matrices, offsets, flags, texture id, bitmap and
 * buffer references used to render a movie element. It duplicates itself through copy, which clone
 * also returns.
 */
package com.teltario.microfilm.project;

import android.app.Activity;
import android.graphics.Bitmap;

import java.nio.FloatBuffer;

/**
 * Rendering parameters for a movie element.
 */
public class FilmRenderParams extends DateStamp {
    public float[] valuesS;
    public float[] valuesT;
    public float[] valuesU;
    public float[] valuesV;
    public float[] valuesW;
    public float[] valuesX;
    public float[] valuesY;
    public float[] valuesZ;
    public float[] valuesA;
    public float[] valuesB;
    public int[] indicesC;
    public int[] indicesD;
    public int[] indicesE;
    public boolean[] flags;
    public float[][] matricesG;
    public float[][] matricesH;
    public float offsetI = 0.0f;
    public boolean enabledJ = false;
    public float offsetK = 0.0f;
    public float offsetL = 0.0f;
    public float offsetM = 0.0f;
    public int alignment = 0;
    public boolean flagged = false;
    public int[] colorRgb = {0, 0, 0};
    /**
     * Each instance owns a fresh text style, and copy does not carry it over, so the duplicate
     * starts from the FilmTextStyle defaults.
     */
    public FilmTextStyle textStyle = new FilmTextStyle();
    public FloatBuffer colorBuffer = null;
    public FloatBuffer normalBuffer = null;
    private boolean dirty = false;
    public boolean loop = true;
    /**
     * Defaults to -1 and, like dirty, is never assigned in copy, so a duplicate always holds -1
     * here.
     */
    public float alpha2 = -1.0f;
    public int frameIndex = 0;
    public Bitmap bitmap = null;
    public long timeStamp = -1;
    public int count;
    public int[] sizes;
    /**
     * Defaults to -1, and copy carries the same id value into the duplicate.
     */
    public int textureId = -1;

    public FilmRenderParams(Activity activity) {
        super(activity);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Creates a shallow copy of the rendering parameters.
     *
     * Lines are copied into a new list; arrays are shared. The text style,
     * bitmap and buffers are not copied.
     *
     * @return New {@code FilmRenderParams} with the same field values
     */
    public FilmRenderParams copy() {
        FilmRenderParams result = new FilmRenderParams(activity);

        // Lines are appended to the new object's list one by one and extraLines in bulk, so both
        // lists belong to the result while their elements are shared.
        for (int i = 0; i < this.lines.size(); i++) {
            result.lines.add(this.lines.get(i));
        }

        result.extraLines.addAll(this.extraLines);

        result.showTime = this.showTime;
        result.showDate = this.showDate;
        result.alpha = this.alpha;
        result.time = this.time;
        result.dateType = this.dateType;
        result.scale = this.scale;
        result.colorTop = this.colorTop;
        result.colorBottom = this.colorBottom;
        result.padding = this.padding;
        result.count = this.count;
        result.sizes = this.sizes;
        result.frameIndex = this.frameIndex;
        result.loop = this.loop;
        // These array assignments share storage, so writing valuesS[0] through the copy changes
        // the original too.
        result.valuesS = this.valuesS;
        result.valuesT = this.valuesT;
        result.valuesU = this.valuesU;
        result.valuesV = this.valuesV;
        result.valuesW = this.valuesW;
        result.valuesX = this.valuesX;
        result.valuesY = this.valuesY;
        result.valuesZ = this.valuesZ;
        result.valuesA = this.valuesA;
        result.valuesB = this.valuesB;
        result.indicesC = this.indicesC;
        result.indicesD = this.indicesD;
        result.indicesE = this.indicesE;
        result.flags = this.flags;
        result.matricesG = this.matricesG;
        result.matricesH = this.matricesH;
        result.offsetI = this.offsetI;
        result.alignment = this.alignment;
        result.flagged = this.flagged;
        result.textureId = this.textureId;
        result.timeStamp = this.timeStamp;
        result.locked = this.locked;
        result.format = this.format;
        result.enabledJ = this.enabledJ;
        result.offsetK = this.offsetK;
        result.offsetL = this.offsetL;
        result.offsetM = this.offsetM;
        // colorRgb is shared as well, unlike the text style, which stays the fresh default.
        result.colorRgb = this.colorRgb;

        return result;
    }
}
