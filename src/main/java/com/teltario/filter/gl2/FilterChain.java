/*
 * Keeps ordered lists of sources and filter stages and drives them together. resize sizes and
 * creates the sources, then resizes each filter. render draws the filters in the order they were
 * added, so a filter that samples another filter's texture must be added after it. The last filter
 * added supplies the output.
 */
package com.teltario.filter.gl2;

import android.graphics.Bitmap;

import com.teltario.filter.layer.FilterInput;
import com.teltario.filter.layer.FilteredInput;

import java.util.ArrayList;
import java.util.List;

public class FilterChain {

    private List<FilterInput> sources = new ArrayList<FilterInput>();
    private List<FilteredInput> filters = new ArrayList<FilteredInput>();

    /**
     * Destroy all inputs and filters.
     */
    public void destroyAll() {
        for (FilterInput source : sources) {
            // Only ready items are destroyed, so a call before resize, or a repeated call, skips
            // them.
            if (source.isReady())
                source.destroy();
        }

        for (FilteredInput filter : filters) {
            if (filter.isReady())
                filter.destroy();
        }
    }

    /**
     * Set all inputs to size.
     */
    public void resize(int width, int height) {
        for (FilterInput source : sources) {
            source.setSize(width, height);

            // A source is created only the first time; later resizes only update its stored size.
            if (!source.isReady())
                source.create();
        }

        for (FilteredInput filter : filters) {
            filter.setSize(width, height);
        }
    }

    public void setInput(Bitmap bitmap) {
        // Copies the last filter's framebuffer into the given bitmap; with no filters, get(-1)
        // throws IndexOutOfBoundsException.
        FilteredInput filter = filters.get(filters.size() - 1);
        filter.readPixels(bitmap);
    }

    /**
     * Add a filter.
     */
    public void addFilter(FilteredInput filter) {
        filters.add(filter);
    }

    public void addSource(FilterInput source) {
        if ((source instanceof FilteredInput)) {
            throw new IllegalArgumentException("Please don't do this.");
        }

        sources.add(source);
    }

    public void render() {
        for (FilteredInput filter : filters) {
            filter.render();
        }
    }

    /**
     * The result is created on each getResult() call.
     */
    public Bitmap getResult() {
        FilteredInput filter = filters.get(filters.size() - 1);
        return filter.getResult();
    }
}
