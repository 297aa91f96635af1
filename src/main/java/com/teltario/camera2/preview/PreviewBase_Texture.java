package com.teltario.camera2.preview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.teltario.camera2.util2.AppLog;

/**
 * Preview backed by a TextureView. Surface lifecycle events arrive through the surface texture
 * listener and are passed on to the listener, as PreviewSurfaceView does for its holder.
 */
public class PreviewBase_Texture extends PreviewBase {

    private TextureView textureView = null;
    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            AppLog.logDebug("PreviewBase_Texture", "onSurfaceTextureAvailable: w=" + width + ", h=" + height);
            surfaceTexture = texture;
            // The buffer takes the requested size when there is one, the view's size otherwise.
            int bufferWidth = width;
            int bufferHeight = height;
            if (requestedWidth > 0 && requestedHeight > 0) {
                texture.setDefaultBufferSize(requestedWidth, requestedHeight);
                bufferWidth = requestedWidth;
                bufferHeight = requestedHeight;
            }
            surface = new Surface(texture);
            reset();
            if (listener != null)
                listener.onSurfaceCreated(surface);
            reportBufferSize(bufferWidth, bufferHeight);
        }

        /**
         * The platform resets the buffer to the view's size, so the requested size is set again. The
         * surface itself is unchanged, so the listener is not told again.
         */
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            if (requestedWidth > 0 && requestedHeight > 0) {
                texture.setDefaultBufferSize(requestedWidth, requestedHeight);
            } else {
                reportBufferSize(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            AppLog.logDebug("PreviewBase_Texture", "onSurfaceTextureDestroyed");
            if (surface != null) {
                surface.release();
                surface = null;
            }
            surfaceTexture = null;
            reset();
            if (listener != null)
                listener.onSurfaceDestroyed();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    public PreviewBase_Texture(Context context) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(textureListener);
    }

    @Override
    public View getView() {
        return textureView;
    }

    /**
     * The buffer size is the surface's size, as the holder's fixed size is for the SurfaceView
     * preview. As there, only the requested size is forwarded to the listener.
     */
    private void reportBufferSize(int w, int h) {
        this.width = w;
        this.height = h;
        if (requestedWidth == w && requestedHeight == h && listener != null) {
            listener.onSurfaceChanged(w, h);
        }
    }

    /**
     * The buffer of an existing texture is resized on the view's thread, and the new size is then
     * reported like a changed surface.
     */
    @Override
    public void setRequestedSize(final int w, final int h) {
        super.setRequestedSize(w, h);
        textureView.post(() -> {
            if (surfaceTexture != null) {
                surfaceTexture.setDefaultBufferSize(w, h);
                reportBufferSize(w, h);
            }
        });
    }

    /**
     * A new usage gets a new Surface on the same texture, announced as a newly created surface.
     */
    @Override
    public void setUsage(PreviewUsage usage) {
        this.usage = usage;
        if (surfaceTexture != null) {
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(surfaceTexture);
            if (listener != null)
                listener.onSurfaceCreated(surface);
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public Class getHolderClass() {
        return SurfaceTexture.class;
    }
}
