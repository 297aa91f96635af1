/*
 * Keeps a stack of saved viewport and framebuffer bindings for each EGL context, keyed by
 * whichever context is current on the calling thread. saveState pushes the values read back from
 * GL. restoreState pops the latest snapshot and reapplies it through the same setters callers use,
 * which skip redundant calls, so nested bind and unbind pairs unwind in order. All access holds
 * the class lock, which also guards the shared static scratch arrays.
 */
package com.teltario.filter.gl2;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES30;
import android.util.ArrayMap;

import static android.opengl.GLES30.*;

/**
 * Saves and restores the viewport and framebuffer binding, per EGL context.
 */
public class GlStateManager {

    private static final ArrayMap<EGLContext, StateStack> contextStates = new ArrayMap<EGLContext, StateStack>();

    /**
     * Shared by every thread and context; only touched while holding the class lock.
     */
    private static int[] viewportBuffer = new int[4];
    private static int[] fboBuffer = new int[1];

    private static class StateStack {

        private static class StateSnapshot {

            int viewport[] = new int[4];
            int framebuffer;

            private void store(int[] newViewport, int newFbo) {
                System.arraycopy(newViewport, 0, viewport, 0, 4);
                framebuffer = newFbo;
            }
        }

        private static int[] viewportScratch = new int[4];
        private static int[] fboScratch = new int[1];
        /**
         * Starts with room for 10 snapshots; depth is both the count pushed and the index of the
         * next free slot.
         */
        StateSnapshot[] snapshots = new StateSnapshot[10];
        int depth = 0;

        private void push() {

            glGetIntegerv(GLES30.GL_VIEWPORT, viewportScratch, 0);
            glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, fboScratch, 0);

            // Snapshot objects are reused across pushes, so only the first push into a slot
            // allocates.
            if (snapshots[depth] == null)
                snapshots[depth] = new StateSnapshot();

            snapshots[depth++].store(viewportScratch, fboScratch[0]);

            // Grow the stack when it is full.
            if (depth == snapshots.length) {
                // Growing right after the push keeps snapshots[depth] valid for the next push: the
                // 10th push makes depth 10, so the array becomes 20 long.
                StateSnapshot[] oldSnap = snapshots;
                snapshots = new StateSnapshot[oldSnap.length + 10];
                System.arraycopy(oldSnap, 0, snapshots, 0, oldSnap.length);
            }
        }

        private void pop() {
            // A pop with nothing saved makes depth -1 and throws ArrayIndexOutOfBoundsException.
            StateSnapshot snap = snapshots[--depth];

            setViewport(snap.viewport[0], snap.viewport[1], snap.viewport[2], snap.viewport[3]);
            bindFramebuffer(snap.framebuffer);
        }
    }

    static void saveState() {
        synchronized (GlStateManager.class) {

            EGLContext context = EGL14.eglGetCurrentContext();
            if (!contextStates.containsKey(context)) {
                contextStates.put(context, new StateStack());
            }

            contextStates.get(context).push();
        }
    }

    public static synchronized void bindFramebuffer(int fboHandle) {
        glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, fboBuffer, 0);
        if (fboBuffer[0] != fboHandle)
            glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fboHandle);
    }

    public static synchronized void setViewport(int x, int y, int width, int height) {
        glGetIntegerv(GLES30.GL_VIEWPORT, viewportBuffer, 0);

        // A request of all zeros is ignored and leaves the viewport as it is.
        if (x != 0 || y != 0 || width != 0 || height != 0) {
            if (viewportBuffer[0] != x || viewportBuffer[1] != y ||
                    viewportBuffer[2] != width || viewportBuffer[3] != height) {
                glViewport(x, y, width, height);
            }
        }
    }

    static void restoreState() {
        synchronized (GlStateManager.class) {

            EGLContext context = EGL14.eglGetCurrentContext();
            // With no earlier save for this context, a new empty stack is created and the pop then
            // throws.
            if (!contextStates.containsKey(context)) {
                contextStates.put(context, new StateStack());
            }

            contextStates.get(context).pop();
            pruneContexts();
        }
    }

    private static void pruneContexts() {
        // Once more than 10 contexts are tracked, stacks with nothing saved are dropped; walking
        // backwards keeps removeAt from shifting indices not yet visited.
        if (contextStates.size() > 10) {
            for (int i = contextStates.size() - 1; i >= 0; i--) {
                if (contextStates.valueAt(i).depth == 0)
                    contextStates.removeAt(i);
            }
        }
    }
}
