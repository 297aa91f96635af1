package com.teltario.microfilm.media;

import android.opengl.GLES20;

/**
 * Texture management for OpenGL surfaces
 */
public class TextureManager {

    private String      tag         = "LoadTexture";
    private int []      textureIds  = null;
    private TextureSlot []slots     = new TextureSlot[8];

    // Texture slot definitions
    public class TextureSlot {
        public int  index;
        public int  textureId;
        public int  textureUnit;
    }

    // Lazily generates the 8 texture slots and returns the one at the given index
    public TextureSlot getSlot(int id) {
        // Texture names are generated on the first call, so that call must run on a thread with a
        // current GL context.
        if (textureIds == null) {
            // Create empty texture slots
            textureIds = new int[slots.length];
            GLES20.glGenTextures(slots.length, textureIds, 0);

            // Assign slots to texture IDs.
            for (int i = 0; i < slots.length; ++i) {
                slots[i] = new TextureSlot();
                slots[i].index = i;
                // Slot i maps to texture unit GL_TEXTURE0 + i; for example, slot 3 uses
                // GL_TEXTURE3.
                slots[i].textureUnit = (GLES20.GL_TEXTURE0 + i);
                slots[i].textureId = textureIds[i];
            }
        }

        // An id outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return slots[id];
    }

    /**
     * Leaves the texture bound to target. Linear filtering without mipmaps plus edge clamping is
     * what GLES 2.0 needs for non-power-of-two textures.
     */
    public void bindAndConfigure(int target, int texture) {
        // bind the texture
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Clamp texture edges
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
