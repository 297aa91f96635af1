/*
 * Turns a filter's display name into a GL pipeline and runs it on a bitmap. createFilter maps each
 * name in filterNames except "None" to a GlFilter subclass whose two inputs are the source and the
 * source run through a CubeLutFilter, or for two names a VignetteFilter then a CubeLutFilter.
 * Unknown names give null. applyFilter and applyFilterInPlace wrap the source in a BitmapInput,
 * make a temporary GlContext current, render at the source's size and read the result back,
 * releasing filter and context in finally. getMaxTextureSize queries the GL limit once and caches
 * it.
 */
package com.teltario.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.teltario.filter.gl.CubeLutFilter;
import com.teltario.filter.gl.FilterGroup;
import com.teltario.filter.gl.VignetteFilter;
import com.teltario.filter.gl2.GlContext;
import com.teltario.filter.gl.GlFilter;
import com.teltario.filter.layer.BitmapInput;
import com.teltario.filter.layer.FilterInput;
import com.teltario.filter.layer.FilteredInput;

import java.util.Arrays;

public class FilterManager {

    /**
     * The order sets the index FilterAdapter uses. Each string must match a createFilter case
     * exactly to get a filter; "None" at index 0 has no case, so it leaves images unfiltered.
     */
    public static final String[] filterNames = {
            "None",

            "Fei-Yan",
            "Fen-Dai",
            "A-Bao",

            "Tian-Dan",
            "Moonlight",
            "Black White",
            "Nature",
            "Soft Light",
            "Early Summer",
            "Sweet",
            "Cool",

            "Blue",
            "Happy",
            "Perfume",
            "The Hoods",
    };

    /**
     * 0 means not yet queried; a query that returns 0 is repeated on the next call.
     */
    private static int maxTextureSize = 0;

    public static int getMaxTextureSize() {
        if (maxTextureSize == 0) {
            // glGetIntegerv needs a current GL context, so a throwaway one is made current for the
            // query and then released.
            GlContext temporaryContext = new GlContext();
            temporaryContext.makeCurrent();
            int[] sizes = new int[1];
            GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, sizes, 0);
            maxTextureSize = sizes[0];
            temporaryContext.release();
        }
        return maxTextureSize;
    }

    /**
     * Returns null for a null or recycled input. A name with no filter returns
     * Bitmap.createBitmap(input), the unfiltered image; otherwise it returns a new bitmap read
     * from the GL output at the input's width and height.
     */
    public static Bitmap applyFilter(Context context, Bitmap input, String filterName) {
        if (input == null || input.isRecycled()) {
            return null;
        }
        FilterInput filterInput = new BitmapInput(input);
        GlFilter filter = createFilter(context, filterInput, filterName);
        if (filter == null) {
            return Bitmap.createBitmap(input);
        }

        // setOutputSize, draw and getOutputBitmap all run while this context is current. finally
        // releases the filter first, then the context, after both success and exception.
        GlContext temporaryContext = new GlContext();
        try {
            temporaryContext.makeCurrent();
            filter.setOutputSize(input.getWidth(), input.getHeight());
            filter.draw();
            return filter.getOutputBitmap();
        } finally {
            filter.release();
            temporaryContext.release();
        }
    }

    /**
     * filterName must be non-null, since a switch on a null String throws NullPointerException.
     * Each call builds a new filter, which the caller owns and releases, as both apply methods do.
     */
    public static GlFilter createFilter(Context context, FilterInput input, String filterName) {
        switch(filterName) {
            case "Fei-Yan":
                return new FeiYanFilter(context, input);
            case "Fen-Dai":
                return new FenDaiFilter(context, input);
            case "A-Bao":
                return new ABaoFilter(context, input);

            case "Moonlight":
                return new MoonlightFilter(context, input);
            case "Black White":
                return new BlackWhiteFilter(context, input);
            case "Nature":
                return new NatureFilter(context, input);
            case "Soft Light":
                return new SoftLightFilter(context, input);
            case "Early Summer":
                return new EarlySummerFilter(context, input);
            case "Sweet":
                return new SweetFilter(context, input);
            case "Cool":
                return new CoolFilter(context, input);

            case "Blue":
                return new BlueFilter(context, input);
            case "Happy":
                return new HappyFilter(context, input);
            case "Perfume":
                return new PerfumeFilter(context, input);

            case "Tian-Dan":
                return new TianDanFilter(context, input);
            case "The Hoods":
                return new TheHoodsFilter(context, input);

            default:
                return null;
        }
    }

    /**
     * Like applyFilter but writes into output, which may be the input itself, as FilterSaver
     * passes. Output is left untouched for a null or recycled input, a null output, or a name with
     * no filter, including "None".
     */
    public static void applyFilterInPlace(Context context, Bitmap input, Bitmap output, String filterName) {
        if (input == null || input.isRecycled() || output == null) return;

        FilterInput filterInput = new BitmapInput(input);
        GlFilter filter = createFilter(context, filterInput, filterName);
        if (filter == null) return;

        GlContext temporaryContext = new GlContext();
        try {
            temporaryContext.makeCurrent();
            filter.setOutputSize(input.getWidth(), input.getHeight());
            filter.draw();
            filter.copyOutputTo(output);
        } finally {
            filter.release();
            temporaryContext.release();
        }
    }

    private static class FeiYanFilter extends GlFilter {

        FeiYanFilter(Context context, FilterInput input) {
            // The same FilterInput object is added directly and also wrapped, so both inputs read
            // the one source bitmap. The other single-stage filters below differ only in the raw
            // resource named.
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_feiyan");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class FenDaiFilter extends GlFilter {

        FenDaiFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_fendai");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class ABaoFilter extends GlFilter {

        ABaoFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_abao");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class MoonlightFilter extends GlFilter {

        MoonlightFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_moonlight");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class BlackWhiteFilter extends GlFilter {

        BlackWhiteFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_blackwhite");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class NatureFilter extends GlFilter {

        NatureFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_nature");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class SoftLightFilter extends GlFilter {

        SoftLightFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_softlight");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class EarlySummerFilter extends GlFilter {

        EarlySummerFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_earlysummer");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class SweetFilter extends GlFilter {

        SweetFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_sweet");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class CoolFilter extends GlFilter {

        CoolFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_cool");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class BlueFilter extends GlFilter {

        BlueFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_blue");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class HappyFilter extends GlFilter {

        HappyFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_happy");
            addInput(new FilteredInput(filter, input));
        }
    }

    private static class PerfumeFilter extends GlFilter {

        PerfumeFilter(Context context, FilterInput input) {
            addInput(input);

            CubeLutFilter filter = new CubeLutFilter(context, "raw/filter_cubemap_perfume");
            addInput(new FilteredInput(filter, input));
        }
    }

    // Vignette followed by a color lookup
    private static class TianDanFilter extends GlFilter {

        TianDanFilter(Context context, FilterInput input) {
            addInput(input);

            FilterGroup filter = new FilterGroup(Arrays.asList(
                    new VignetteFilter(new float[]{0, 0, 0, 0.5f}, 0.25f, 0.75f),
                    new CubeLutFilter(context, "raw/filter_cubemap_tiandan")
            ));
            addInput(new FilteredInput(filter, input));
        }
    }

    /**
     * Same two-stage group as TianDanFilter, with different VignetteFilter arguments and its own
     * raw resource.
     */
    private static class TheHoodsFilter extends GlFilter {

        TheHoodsFilter(Context context, FilterInput input) {
            addInput(input);

            FilterGroup filter = new FilterGroup(Arrays.asList(
                    new VignetteFilter(new float[]{0, 0, 0, 0.75f}, 0.1f, 0.85f),
                    new CubeLutFilter(context, "raw/filter_cubemap_thehoods")
            ));
            addInput(new FilteredInput(filter, input));
        }
    }
}
