package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TextureManager.TextureSlot;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.ResourceUtil;

public abstract class BaseShader {
    private static final String TAG = "Shader";

    protected MicroMovieActivity activity;

    public BaseShader(MicroMovieActivity activity) {
        this.activity = activity;
    }

    /**
     * Resolved through the activity's application context.
     */
    protected String loadString(int id) {
        return ResourceUtil.getString(activity.getApplicationContext(), id);
    }

    /**
     * glGetError returns and clears one flag per call, so only the first pending error is logged
     * and reported to the activity. Any others stay queued for the next check.
     */
    protected void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            activity.showProcessError();
        }
    }

    public abstract void draw(float[] modelView, float[] camera, float[] projection,
                              TextureSlot slot, ElementLayout element, int effect);

}
