/*
 * Sets up an offscreen EGL context for GL ES 2 rendering. It initializes the default display and
 * picks an 8-bit RGBA config that is ES2-renderable and recordable. It then creates a context that
 * can share objects with a given one, backed by a 1 by 1 pbuffer surface. Construction does not
 * make the context current: callers call makeCurrent on their rendering thread before any GL call,
 * and release when done. An EGL failure during setup surfaces as a RuntimeException.
 */
package com.teltario.filter.gl2;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL context with a 1x1 pbuffer surface.
 */

public class GlContext {

    private static final String TAG = "d";

    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    /**
     * Uses EGL_NO_CONTEXT, so the new context shares no textures or buffers with any other.
     */
    public GlContext() {
        this(EGL14.EGL_NO_CONTEXT);
    }

    public GlContext(EGLContext sharedContext) {
        init(sharedContext);
    }

    private void init(EGLContext sharedContext) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] versions = new int[2];

        // The major version is written to versions[0] and the minor to versions[1].
        if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] configs = new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                0x3142, 1, // EGL_RECORDABLE_ANDROID
                EGL14.EGL_NONE
        };

        // Only the first matching config is requested, and it is used for both the context and the
        // surface.
        EGLConfig[] eglConfigs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, configs, 0, eglConfigs, 0, eglConfigs.length,
                numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] contextAttributes = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // Passing a shared context lets textures created in either context be used in the other.
        context = EGL14.eglCreateContext(display, eglConfigs[0], sharedContext, contextAttributes,
                0);
        // If EGL reported an error, checkEglError throws before the null check is reached.
        checkEglError("eglCreateContext");
        if (context == null) {
            throw new RuntimeException("null context");
        }

        // The surface only has to exist for the context to be made current; its 1 by 1 size does
        // not limit framebuffer objects drawn into.
        int[] pbufferAttributes = new int[]{
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
        };

        surface = EGL14.eglCreatePbufferSurface(display, eglConfigs[0], pbufferAttributes, 0);
        checkEglError("eglCreateVirtualSurface");
        if (surface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    private static void checkEglError(String msg) {
        boolean failed = false;

        int error;
        // eglGetError returns and clears one error per call, so the loop logs every pending error
        // before throwing once.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Log.e(TAG, msg + ": EGL error: 0x" + Integer.toHexString(error));
            failed = true;
        }
        if (failed) {
            throw new RuntimeException("EGL error encountered (see log)");
        }
    }

    /**
     * Call when finished with the context. Destroys the surface and the context.
     */
    public void release() {
        if (EGL14.eglGetCurrentContext().equals(context)) {
            // Unbind the context before destroying it.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
        }

        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);

        display = null;
        context = null;
        surface = null;
    }

    public void makeCurrent() {
        // Binds the context and pbuffer to the calling thread, so later GL calls on that thread go
        // to this context.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }
}
