/*
 * Base for anything that supplies a texture to a filter stage. Subclasses report readiness, create
 * and destroy their GL objects, and expose a texture id; width and height default to what setSize
 * stores.
 */
package com.teltario.filter.layer;

/**
 * Input for region on gl surface.
 */
public abstract class FilterInput {

    private int width, height;
    private ScaleType scaleType = ScaleType.FIT;

    public enum ScaleType {
        FIT, CROP,
    }

    public abstract int getTextureId();

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract boolean isReady();

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public abstract void create();

    public abstract void destroy();
}
