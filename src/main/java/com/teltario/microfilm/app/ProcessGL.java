package com.teltario.microfilm.app;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.layout.MediaItem;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.TextureManager;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.shader.ShaderManager;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The render state of the movie (a ScreenInfo) and its GL renderer. The elements handed to show()
 * are drawn every frame with the shader their current transition names: the transition style
 * minus 2000 is the ShaderManager type (unknown types fall back to the default shader), and the
 * style itself is the effect code the shader reads. The same object renders the preview surface
 * and, in fixed-time mode, the frames of the exporter.
 */
public class ProcessGL extends ScreenInfo implements GLSurfaceView.Renderer {
    // Slots 0 to 5 hold photos, 6 the overlay bitmap (cache key 5) and 7 the shadow bitmap.
    private static final int PHOTO_SLOTS = 6;

    private final MicroMovieActivity activity;
    private ShaderManager shaderManager;
    private final ArrayList<ElementLayout> shown = new ArrayList<>();
    private final float[] model = new float[16];
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private Bitmap overlayBitmap;
    private final int[] slotTracks = new int[PHOTO_SLOTS];
    private int nextSlot = 0;

    public ProcessGL(MicroMovieActivity activity) {
        this.activity = activity;
        releaseTextures();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        textureManager = new TextureManager();
        overlaySlot = textureManager.getSlot(PHOTO_SLOTS);
        bitmapSlot = textureManager.getSlot(PHOTO_SLOTS + 1);
        shaderManager = new ShaderManager(activity, this);
        overlayBitmap = null;
        releaseTextures();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        setSize(width, height);
        Matrix.orthoM(projection, 0, -aspectRatio, aspectRatio, -1f, 1f, 0.1f, 10f);
        Matrix.setLookAtM(view, 0, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (shaderManager == null) {
            return;
        }
        uploadOverlay();
        ArrayList<ElementLayout> elements;
        synchronized (shown) {
            elements = new ArrayList<>(shown);
        }
        for (ElementLayout element : elements) {
            drawElement(element);
        }
    }

    /**
     * Starts a new run of elements: prepare(null, -1) forgets the shown ones. An element with a
     * slot index is shown in that texture slot.
     */
    public void prepare(Object element, int index) {
        if (element == null) {
            synchronized (shown) {
                shown.clear();
            }
            return;
        }
        ElementLayout layout = (ElementLayout) element;
        layout.slot.index = index;
        show(layout);
    }

    /**
     * Adds an element to those drawn; it is drawn until its transitions end.
     */
    public void show(ElementLayout element) {
        synchronized (shown) {
            if (element.slot.index < 0) {
                element.slot.index = nextSlot;
                nextSlot = (nextSlot + 1) % PHOTO_SLOTS;
            }
            shown.remove(element);
            shown.add(element);
        }
    }

    public void releaseTextures() {
        for (int i = 0; i < slotTracks.length; i++) {
            slotTracks[i] = -1;
        }
    }

    /**
     * The photo of an element as a bitmap of the element's size, made once per track and kept in
     * the application's texture cache.
     */
    private Bitmap getElementBitmap(ElementLayout element) {
        MicroFilmImpl app = (MicroFilmImpl) activity.getApplication();
        Bitmap bitmap = app.textureCache.get(element.trackId);
        if (bitmap == null && element.trackId >= 0 && element.trackId < app.getMediaList().size()) {
            MediaItem item = app.getMediaList().get(element.trackId);
            if (item.getBitmap() != null) {
                int width = Math.max(1, (int) element.sourceWidth);
                int height = Math.max(1, (int) element.sourceHeight);
                bitmap = Bitmap.createScaledBitmap(item.getBitmap(), width, height, true);
                app.textureCache.put(element.trackId, bitmap);
                app.loadedTextures.add(element.trackId);
            }
        }
        return bitmap;
    }

    private void uploadOverlay() {
        Bitmap overlay = BitmapCache.getBitmap(5);
        setOverlay(overlay != null, overlay != null ? 1f : 0f);
        if (overlay != null && overlay != overlayBitmap) {
            textureManager.bindAndConfigure(GLES20.GL_TEXTURE_2D, overlaySlot.textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
            overlayBitmap = overlay;
        }
    }

    private void drawElement(ElementLayout element) {
        long time = element.transform.elapsed();
        TransitionControl control = element.projection.findSegment(time);
        if (control == null) {
            synchronized (shown) {
                shown.remove(element);
            }
            return;
        }
        TextureManager.TextureSlot slot = textureManager.getSlot(element.slot.index);
        if (slotTracks[element.slot.index] != element.trackId) {
            Bitmap bitmap = getElementBitmap(element);
            if (bitmap != null && !bitmap.isRecycled()) {
                GLES20.glActiveTexture(slot.textureUnit);
                textureManager.bindAndConfigure(GLES20.GL_TEXTURE_2D, slot.textureId);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                slotTracks[element.slot.index] = element.trackId;
            }
        }
        float[] transform = control.getTransformMatrix(time - control.getDelay());
        System.arraycopy(transform, 0, model, 0, 16);
        int style = control.getStyle();
        shaderManager.draw(style - 2000, slot, element, model, view, projection, style);
    }
}
