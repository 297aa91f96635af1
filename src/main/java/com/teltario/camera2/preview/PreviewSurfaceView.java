/*
 * Backs the preview with a SurfaceView and forwards its holder's lifecycle callbacks to the
 * listener. A requested size is applied through setFixedSize, posted to the view's queue. Size
 * changes reach the listener only once the surface matches that request. surface holds the live
 * Surface between the create and destroy callbacks. setUsage clears it and then toggles the view's
 * visibility to force a redraw.
 */
package com.teltario.camera2.preview;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.teltario.camera2.util2.AppLog;

public class PreviewSurfaceView extends PreviewBase {

    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private Surface surface = null;

    private SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            AppLog.logDebug("PreviewSurfaceView", "surfaceChanged: w=" + width + ", h=" + height);

            PreviewSurfaceView.this.width = width;
            PreviewSurfaceView.this.height = height;

            // Sizes that do not match the request are recorded but not forwarded. For example,
            // with 1440x1080 requested, a change to 1920x1080 is silent, and only a later
            // 1440x1080 change reaches the listener.
            if(PreviewSurfaceView.this.requestedWidth == width && PreviewSurfaceView.this.requestedHeight == height) {
                if(listener != null) {
                    AppLog.logDebug("PreviewSurfaceView", "notify surfaceChanged");
                    listener.onSurfaceChanged(width, height);
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            AppLog.logDebug("PreviewSurfaceView", "surfaceCreated");
            PreviewSurfaceView.this.surface = holder.getSurface();
            // Sizes go back to -1 on both create and destroy, so getWidth and getHeight read -1
            // until the next surfaceChanged.
            reset();
            if(listener != null)
                listener.onSurfaceCreated(holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            AppLog.logDebug("PreviewSurfaceView", "surfaceDestroyed");
            PreviewSurfaceView.this.surface = null;
            reset();
            if(listener != null)
                listener.onSurfaceDestroyed();
        }
    };

    public PreviewSurfaceView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(holderCallback);
    }

    /**
     * tricky method to force SurfaceView to redraw
     */
    private void forceRedraw() {
        this.surfaceView.setVisibility(View.INVISIBLE);
        this.surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void setRequestedSize(final int w, final int h) {
        super.setRequestedSize(w, h);
        if(this.surfaceHolder != null && this.surfaceView != null) {
            // setFixedSize is posted to the view's message queue instead of being called directly,
            // so it runs on the thread that owns the view.
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    surfaceHolder.setFixedSize(w, h);
                }
            });
        }
    }

    @Override
    public void setUsage(PreviewUsage usage) {
        // With no live surface nothing happens, and the new usage is not stored either. Otherwise
        // the surface is cleared first, so getSurface returns null until surfaceCreated sets it
        // again.
        if (this.surfaceView != null && this.surface != null) {
            this.surface = null;
            this.usage = usage;
            this.surfaceView.post(() -> forceRedraw());
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public Class getHolderClass() {
        return SurfaceHolder.class;
    }
}
