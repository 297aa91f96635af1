/*
 * Caches Typeface objects keyed by font family and style, and TypefaceSpan objects keyed by
 * family, so repeated lookups reuse one instance. getTypeface loads an asset file when the
 * family's name ends in .ttf or .otf and asks for a system family otherwise. A failed load returns
 * null and is not stored, so the next call tries again.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;

/**
 * Cache for typeface and type face style
 *
 */

public class FontCache {

    private static HashMap<Pair<FontFamily, Integer>, Typeface> typefaceCache = new HashMap<>();
    /**
     * Created lazily on the first getTypefaceSpan call.
     */
    private static HashMap<FontFamily, TypefaceSpan> spanCache;

    /**
     * Get the specified font's typeface in normal style, caching to improve performance
     */
    public static Typeface getTypeface(Context context, FontFamily font) {
        return getTypeface(context, font, Typeface.NORMAL);
    }

    public static Typeface getTypeface(Context context, FontFamily font, int style) {
        if (typefaceCache == null) {
            typefaceCache = new HashMap<>();
        }

        // A style other than the four Typeface constants falls back to NORMAL, so e.g. style 7
        // shares the NORMAL cache entry.
        if (!isValidStyle(style)) {
            style = Typeface.NORMAL;
        }

        Pair<FontFamily, Integer> key = new Pair<>(font, style);
        Typeface result = typefaceCache.get(key);
        if (result == null) {
            String fontName = font.getFontName();
            try {
                if (isFontFile(fontName)) { // from asset
                    // Asset fonts ignore the style, so DENSE loads the same file once per style
                    // key, each stored as its own entry.
                    result = Typeface.createFromAsset(context.getAssets(), fontName);
                } else { // from system default
                    result = Typeface.create(fontName, style);
                }
            } catch (Exception e) {
                Log.d("SelfieMaster", "FontCache, fail to createFromAsset name = " + fontName);
                return null;
            }
            typefaceCache.put(key, result);
        }
        return result;
    }

    public static TypefaceSpan getTypefaceSpan(FontFamily font) {
        if (spanCache == null) {
            spanCache = new HashMap<>();
        }

        TypefaceSpan result = spanCache.get(font);
        if (result == null) {
            // The span gets the name string, which for DENSE is the asset file name rather than a
            // system family.
            result = new TypefaceSpan(font.getFontName());
            spanCache.put(font, result);
        }
        return result;
    }

    private static boolean isValidStyle(int style) {
        return style == Typeface.NORMAL || style == Typeface.BOLD ||
                style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC;
    }

    private static boolean isFontFile(String fontName) {
        return fontName.endsWith(".ttf") || fontName.endsWith(".otf");
    }

    public enum FontFamily {
        SANS_SERIF, SANS_SERIF_LIGHT, SANS_SERIF_CONDENSED, SANS_SERIF_BLACK,
        SANS_SERIF_THIN, SANS_SERIF_MEDIUM, DENSE;

        /**
         * Each constant maps to a system family name or, for DENSE, an asset file; isFontFile
         * tells these apart by extension.
         */
        private String getFontName() {
            switch (this) {
                case SANS_SERIF: return "sans-serif";
                case SANS_SERIF_LIGHT: return "sans-serif-light";
                case SANS_SERIF_CONDENSED: return "sans-serif-condensed";
                case SANS_SERIF_BLACK: return "sans-serif-black";
                case SANS_SERIF_THIN: return "sans-serif-thin";
                case SANS_SERIF_MEDIUM: return "sans-serif-medium";
                case DENSE: return "dense.ttf";
                default:
                    throw new IllegalStateException("unknown type = " + this);
            }

        }
    }
}
