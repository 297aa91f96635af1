package com.teltario.microfilm.content;

import android.util.SparseArray;

import com.teltario.microfilm.project.FilmRenderParams;

import java.util.ArrayList;

/**
 * Plain mutable holder with public fields and no checks: the saved state of one theme (order,
 * centres, music choice, user texts). The arrays stay null until assigned, so readers must handle
 * null.
 */
public class SlideData {

    public long themeId;
    public int orderType;

    public String musicFileName;
    public String pattern;

    public int[] orderList;
    public float[] centerX;
    public float[] centerY;

    public long createDate;
    public boolean needReScan;

    public boolean userSelectMusic = false;

    public int musicStartTime = 0;
    public int musicEndTime = 0;

    public ArrayList<ArrayList<String>> userStrings = new ArrayList<>();
    public SparseArray<FilmRenderParams> subtitles = new SparseArray<>();
}
