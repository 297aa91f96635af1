/*
 * Runs one GlFilter over another input's texture into its own framebuffer and exposes that
 * framebuffer's texture, so stages can be chained by passing one FilteredInput as the input of the
 * next. setSize rebuilds the framebuffer and filter at the new size and is the only place that
 * sets ready. render draws; readPixels or getResult read the output back.
 */
package com.teltario.filter.layer;

import android.graphics.Bitmap;

import com.teltario.filter.gl.GlConstants;
import com.teltario.filter.gl.GlFilter;
import com.teltario.filter.gl2.FrameBuffer;

public class FilteredInput extends FilterInput {

    private FrameBuffer framebuffer = new FrameBuffer();
    private GlFilter filter;
    private FilterInput input;
    private boolean ready;

    public FilteredInput(GlFilter filter, FilterInput input) {
        this.filter = filter;
        this.input = input;
    }

    @Override
    public int getTextureId() {
        return framebuffer.getTextureId();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);

        // create allocates only when the framebuffer is unallocated, so it must be released first
        // or the old size would remain.
        destroy();
        create();

        ready = true;
    }

    public void readPixels(Bitmap bitmap) {
        framebuffer.readPixels(bitmap);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void create() {
        if (!framebuffer.isAllocated())
            framebuffer.allocate(getWidth(), getHeight());

        filter.onOutputSizeChanged(getWidth(), getHeight());

        if (!filter.isInitialized()) {
            filter.init();
        }
    }

    @Override
    public void destroy() {
        ready = false;
        if (framebuffer.isAllocated()) {
            framebuffer.release();
        }

        if (filter.isInitialized()) {
            filter.destroy();
        }
    }

    public void render() {
        framebuffer.bind();
        filter.onDraw(input.getTextureId(), GlConstants.VERTICES, GlConstants.TEXTURE_COORDINATES);
        framebuffer.unbind();
    }

    public Bitmap getResult() {
        return framebuffer.toBitmap();
    }
}
