/*
 * Uploads a bitmap as a GL texture so it can act as a source for filter stages. create uploads the
 * bitmap and destroy deletes the texture. Width and height come from the bitmap, so sizes set
 * through setSize are not reported.
 */
package com.teltario.filter.layer;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import static android.opengl.GLES30.*;

public class BitmapInput extends FilterInput {

    private int textureId;
    transient private Bitmap bitmap;
    private boolean ready;

    public BitmapInput(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void create() {
        // Without a bitmap nothing is created and isReady stays false.
        if (bitmap == null) return;

        // Deleting first means a repeated create does not keep the old texture; on the first call
        // the id is 0, which glDeleteTextures ignores.
        destroy();

        glEnable(GLES30.GL_BLEND);
        glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        int[] temp = new int[1];
        glGenTextures(1, temp, 0);
        glBindTexture(GLES30.GL_TEXTURE_2D, temp[0]);
        glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_MIRRORED_REPEAT);
        glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_MIRRORED_REPEAT);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        textureId = temp[0];

        ready = true;
    }

    @Override
    public void destroy() {
        glDeleteTextures(1, new int[] { getTextureId() }, 0);
        textureId = 0;

        ready = false;
    }
}
