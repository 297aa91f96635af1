/*
 * Maps integer shader type ids to BaseShader subclasses and draws an element with the matching
 * one. draw() turns the id into a ShaderType, falling back to DEFAULT for unknown ids, and
 * getShader returns the cached instance for that type or builds one by reflection from its public
 * (MicroMovieActivity, ScreenInfo) constructor. Instances are created on first use and kept one
 * per id, so constructors that compile GL programs, as the shown ones do, run inside the first
 * draw() that needs them.
 */
package com.teltario.microfilm.shader;

import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TextureManager.TextureSlot;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.lang.reflect.Constructor;

public class ShaderManager {
    private static final String TAG = "SingleShader";

    /**
     * Keyed by ShaderType id. A type whose construction failed is never stored, so construction is
     * tried again on every draw that asks for it.
     */
    private SparseArray<BaseShader> shaderCache = new SparseArray<BaseShader>();

    private MicroMovieActivity activity;
    private ScreenInfo settings;

    public ShaderManager(MicroMovieActivity activity, ScreenInfo settings) {
        this.activity = activity;
        this.settings = settings;
    }

    private BaseShader getShader(ShaderType type) {
        BaseShader shader = shaderCache.get(type.getId());
        if (shader == null) {
            try {
                // getConstructor finds only public constructors, so each listed class needs a
                // public (MicroMovieActivity, ScreenInfo) one; the protected no-argument
                // constructors are never used here.
                Constructor<? extends BaseShader> c = type.getShaderClass().getConstructor(MicroMovieActivity.class, ScreenInfo.class);
                shader = c.newInstance(activity, settings);
                // The instance is cached before the extra init below, so if that init throws, the
                // exception is logged and the instance is still cached and returned.
                shaderCache.put(type.getId(), shader);
                if (type == ShaderType.LINE) {
                    ((LineShader) shader).init();
                } else if (type == ShaderType.COVER) {
                    ((CoverEffect) shader).initVertexBuffer();
                }
            } catch (Exception e) {
                // Any Exception from the constructor lookup, the construction or the init lands
                // here and is only logged.
                Log.e(TAG, "initShader: " + e.toString());
            }
        }
        // Fall back to the default shader when construction failed
        if (shader == null) {
            Log.w(TAG, type.getShaderClass().getSimpleName() + " was constructed failed.");
            // The DEFAULT instance is built directly rather than by reflection, and cached under
            // its id 1.
            shader = shaderCache.get(ShaderType.DEFAULT.getId());
            if (shader == null) {
                shader = new DefaultShader(activity, settings);
                shaderCache.put(ShaderType.DEFAULT.getId(), shader);
            }
        }
        return shader;
    }

    /**
     * Linear scan of the enum; e.g. 13 gives ROTATE and 99 gives DEFAULT. Ids must stay unique,
     * because the first match wins and the cache is keyed by id.
     */
    private ShaderType findType(int type) {
        for (ShaderType t : ShaderType.values()) {
            if (t.getId() == type) {
                return t;
            }
        }
        return ShaderType.DEFAULT;
    }

    /**
     * type picks the shader, and effect is passed through as draw's last argument, where
     * RotateShader treats 2073 as a special case.
     */
    public void draw(int type, TextureSlot slot, ElementLayout element, float[] modelView, float[] camera, float[] projection, int effect) {
        getShader(findType(type))
                .draw(modelView, camera, projection, slot, element, effect);
    }

    /**
     * Each entry pairs the id that callers send with the class to instantiate for it; an id not
     * listed here draws with DefaultShader.
     */
    enum ShaderType {
        DEFAULT(1, DefaultShader.class),
        COVER(8, CoverEffect.class),
        LATTICE(9, LatticeSwitchShader.class),
        LATTICE_BAR(10, LatticeBlendShader.class),
        LATTICE_CROSS(11, LatticePulseShader.class),
        MIRROR(12, MirrorShader.class),
        ROTATE(13, RotateShader.class),
        LINE(14, LineShader.class),
        PHOTO(6, PhotoRenderer.class),
        PHOTO_SHADOW(24, PhotoShadowShader.class),
        ROTATE_PHOTO(15, RotatePhotoShader.class),
        HALF_MIRROR(16, HalfMirrorShader.class),
        QUAD_BAR(17, QuadBarShader.class),
        PAGE(18, PageCurlRenderer.class),
        CIRCLE_TOP_ON_DEFAULT(19, CircleTopEffect.class),
        BURST(20, BurstShader.class),
        CIRCLE_BUBBLE(21, CircleBubbleShader.class),
        TILT_COVER(22, TiltCoverShader.class),
        GRID(23, GridShader.class),
        SLIDE(25, SlideShader.class),
        DIAMOND(26, DiamondShader.class);

        private int id;
        private Class<? extends BaseShader> shaderClass;

        ShaderType(int id, Class<? extends BaseShader> shaderClass) {
            this.id = id;
            this.shaderClass = shaderClass;
        }

        int getId() {
            return this.id;
        }

        Class<? extends BaseShader> getShaderClass() {
            return this.shaderClass;
        }
    }
}
