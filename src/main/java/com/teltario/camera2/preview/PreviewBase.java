/*
 * Holds the common state of a preview surface: the size the caller asks for, the size the surface
 * actually reports, a listener for surface lifecycle events and a usage mode. Subclasses supply
 * the view and the surface, and update width and height from their own surface callbacks.
 */
package com.teltario.camera2.preview;

import android.content.Context;
import android.view.Surface;
import android.view.View;

public abstract class PreviewBase {

    public interface PreviewListener {
        void onSurfaceCreated(Surface surface);
        void onSurfaceChanged(int w, int h);
        void onSurfaceDestroyed();
    }

    public enum PreviewUsage {
        USAGE_CAMERA_DIRECT,
        USAGE_PREVIEW_FRAME_PROCESSOR,
    }

    protected Context context = null;
    protected PreviewListener listener = null;
    /**
     * This is the reported size. The constructor calls reset, so it reads -1 from construction
     * until a subclass records a real size, never the 0 written here.
     */
    protected int width = 0;
    protected int height = 0;
    /**
     * The requested size is kept apart from the reported size so that subclasses can compare the
     * two.
     */
    protected int requestedWidth = 0;
    protected int requestedHeight = 0;
    protected PreviewUsage usage;

    public PreviewBase(Context context) {
        this.context = context;
        this.reset();
    }

    public abstract View getView();
    public abstract Surface getSurface();
    public abstract Class getHolderClass();

    //setup
    public void setRequestedSize(int w, int h) {
        this.requestedWidth = w;
        this.requestedHeight = h;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    public abstract void setUsage(PreviewUsage usage);

    // getter
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PreviewUsage getUsage() { return usage; }

    // helper tool
    protected void reset() {
        this.width = -1;
        this.height = -1;
    }
}
