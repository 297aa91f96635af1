package com.teltario.microfilm.content;

import android.util.SparseArray;

import com.teltario.microfilm.project.FilmRenderParams;

import java.util.ArrayList;

/**
 * Plain mutable holder with public fields and no checks. The colour arrays stay null until
 * assigned, so readers must handle null.
 */
public class SlideData {

    public long slideId;
    public int slideCount;

    public String slideName;
    public String slideTitle;

    public int[] blendColorA;
    public float[] blendColorB;
    public float[] backgroundColor;

    public long musicId;
    public boolean enabled;

    public boolean reversed = false;

    public int blendMode = 0;
    public int blendType = 0;

    public ArrayList<ArrayList<String>> wordCards = new ArrayList<>();
    public SparseArray<FilmRenderParams> subTitles = new SparseArray<>();
}
