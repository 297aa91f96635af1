/*
 * Holds text lines with their font, color, shadow and alpha settings. It duplicates itself through
 * copy, which clone also returns.
 */
package com.teltario.microfilm.project;

import java.util.ArrayList;

public class FilmTextStyle {
    public ArrayList<String> texts = new ArrayList<String>();
    public int fontSize = -1;
    /**
     * Opaque white in ARGB, while shadowColor below defaults to opaque black.
     */
    public int fontColor = 0xFFFFFFFF;
    public float shadowX = 0.0F;
    public float shadowY = 0.0F;
    public float shadowRadius = 0.0F;
    public int alpha = 50;
    public long fontId = 5114090135389L;
    public int shadowColor = 0xFF000000;

    public FilmTextStyle() {
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Creates a copy of this style with its own text list.
     *
     * @return New {@code FilmTextStyle} with the same values
     */
    public FilmTextStyle copy() {
        FilmTextStyle result = new FilmTextStyle();

        // A new list is filled element by element, so adding or removing lines in the copy leaves
        // the original's list intact. The String elements themselves are immutable.
        for (int i = 0; i < this.texts.size(); i++) {
            result.texts.add(this.texts.get(i));
        }

        result.fontSize = this.fontSize;
        result.fontColor = this.fontColor;
        result.shadowX = this.shadowX;
        result.shadowY = this.shadowY;
        result.shadowRadius = this.shadowRadius;
        result.alpha = this.alpha;
        result.fontId = this.fontId;
        result.shadowColor = this.shadowColor;
        return result;
    }
}
