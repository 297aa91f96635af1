package com.teltario.microfilm.util;

import android.content.Context;

/**
 * Reads string resources (the shaders keep their GLSL sources there).
 */
public class ResourceUtil {
    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }
}
