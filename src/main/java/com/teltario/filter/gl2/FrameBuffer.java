/*
 * Wraps an offscreen framebuffer whose only color attachment is an RGBA texture, so a filter can
 * draw into it and its texture can feed the next stage. allocate must run before bind, readPixels
 * or toBitmap. bind and unbind bracket drawing by pushing and popping the framebuffer binding and
 * viewport through GlStateManager. release frees both GL objects so allocate can run again at a
 * new size.
 */
package com.teltario.filter.gl2;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import static android.opengl.GLES30.*;

public class FrameBuffer {

    private int width;
    private int height;
    private int framebufferId = -1;
    private int textureId = -1;
    private boolean allocated;

    public void allocate(int width, int height) {
        this.width = width;
        this.height = height;

        // Save current state of bound FBO and viewport.
        GlStateManager.saveState();

        // Generate FBO.
        int[] temp = new int[1];
        glGenFramebuffers(1, temp, 0);
        framebufferId = temp[0];
        glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId);
        // Blending is enabled in the current context with a premultiplied-alpha function;
        // GlStateManager saves only viewport and binding, so this setting stays in effect after
        // restoreState.
        glEnable(GLES30.GL_BLEND);
        glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // Generate texture.
        glGenTextures(1, temp, 0);
        textureId = temp[0];
        glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // Set size and parameters.
        glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA,
                GLES30.GL_UNSIGNED_BYTE, null);
        glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        // Connect texture to FBO.
        glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, textureId, 0);
        glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        GlStateManager.restoreState();

        allocated = true;
    }

    public void readPixels(Bitmap bitmap) {
        bind();
        // Four bytes per RGBA pixel, so 640 by 480 needs 1,228,800 bytes; copyPixelsFromBuffer
        // throws if the bitmap needs more bytes than this, so it should be ARGB_8888 and no larger
        // than width by height.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        ((Buffer) buffer).position(0);
        // Rows arrive in GL order, starting with the bottom row of the framebuffer.
        glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buffer);
        bitmap.copyPixelsFromBuffer(buffer);
        unbind();
    }

    public boolean isAllocated() {
        return allocated;
    }

    public void bind() {
        GlStateManager.saveState();

        GlStateManager.bindFramebuffer(framebufferId);
        GlStateManager.setViewport(0, 0, width, height);
    }

    public void unbind() {
        GlStateManager.restoreState();
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        // Resetting the ids to -1 makes a second release a no-op for the GL objects.
        if (framebufferId != -1) {
            glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = -1;
        }
        if (textureId != -1) {
            glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }

        allocated = false;
    }

    /**
     * Allocates a new bitmap on every call and fills it from the framebuffer.
     */
    public Bitmap toBitmap() {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        readPixels(result);

        return result;
    }
}
