/*
 * Holds the post-processing options that the scheduler turns into filters, and callers can only
 * read them. Values are set only through the nested Builder. build copies the builder's working
 * object, so later setter calls on the same builder do not change objects already built, and one
 * builder can produce several variants. Fields that have no builder setter keep their declared
 * defaults in every instance.
 */
package com.teltario.camera2.postprocess;

public class PostProcessParams {

    private String styleName = null;
    private boolean styleEnabled = false;
    private boolean smoothEnabled = false;
    private boolean vignetteEnabled = false;
    private int styleLevel = 0;
    /**
     * basicEnabled starts true while the other flags start false. No builder method writes it, so
     * every built object reports true, and the scheduler appends a save filter using styleName
     * each time.
     */
    private boolean basicEnabled = true;
    /**
     * grainEnabled, toneEnabled, blurEnabled, lightEnabled and sharpenEnabled have getters but no
     * builder setter, so they stay false.
     */
    private boolean grainEnabled = false;
    private boolean toneEnabled = false;
    private boolean blurEnabled = false;
    private boolean lightEnabled = false;
    private boolean sharpenEnabled = false;
    private boolean beautifyEnabled = false;
    private boolean styleEffectEnabled = false;
    /**
     * The five ints below default to 0 and are passed on unchecked to the beautify or style-effect
     * filter; no range is enforced here.
     */
    private int intensity = 0;
    private int warmth = 0;
    private int saturation = 0;
    private int brightness = 0;
    private int contrast = 0;
    private boolean mirrored = false;

    public static final class Builder {
        /**
         * The working object that the setters change; it is never handed out directly, only copied
         * by build.
         */
        private final PostProcessParams params = new PostProcessParams();

        public Builder setStyleName(String name) { this.params.styleName = name; return this; }

        public Builder setStyleEnabled(boolean enabled) { this.params.styleEnabled = enabled; return this; }

        public Builder setSmoothEnabled(boolean enabled) { this.params.smoothEnabled = enabled; return this; }

        public Builder setVignetteEnabled(boolean enabled) { this.params.vignetteEnabled = enabled; return this; }

        public Builder setStyleLevel(int level) { this.params.styleLevel = level; return this; }

        public Builder setMirrored(boolean mirrored) { this.params.mirrored = mirrored; return this; }

        public Builder setIntensity(int intensity) { this.params.intensity = intensity; return this; }

        public Builder setWarmth(int warmth) { this.params.warmth = warmth; return this; }

        public Builder setSaturation(int saturation) { this.params.saturation = saturation; return this; }

        public Builder setBrightness(int brightness) { this.params.brightness = brightness; return this; }

        public Builder setContrast(int contrast) { this.params.contrast = contrast; return this; }

        public Builder setStyleEffectEnabled(boolean enabled) { this.params.styleEffectEnabled = enabled; return this; }

        public Builder setBeautifyEnabled(boolean enabled) { this.params.beautifyEnabled = enabled; return this; }

        /**
         * Example: setWarmth(5).build() followed by setWarmth(9).build() gives two objects that
         * report 5 and 9, because each build takes a fresh copy.
         */
        public PostProcessParams build() { return new PostProcessParams(this.params); }
    }

    /**
     * Package-private, so code outside this package must use the Builder.
     */
    PostProcessParams() {
    }

    /**
     * Copies every field one by one; any new field must be added here too, or built objects will
     * carry its default. styleName is shared by reference, which is enough for an immutable
     * String.
     */
    PostProcessParams(PostProcessParams original) {
        this.styleName = original.styleName;
        this.styleEnabled = original.styleEnabled;
        this.smoothEnabled = original.smoothEnabled;
        this.vignetteEnabled = original.vignetteEnabled;
        this.styleLevel = original.styleLevel;
        this.basicEnabled = original.basicEnabled;
        this.grainEnabled = original.grainEnabled;
        this.toneEnabled = original.toneEnabled;
        this.blurEnabled = original.blurEnabled;
        this.lightEnabled = original.lightEnabled;
        this.sharpenEnabled = original.sharpenEnabled;
        this.beautifyEnabled = original.beautifyEnabled;
        this.styleEffectEnabled = original.styleEffectEnabled;
        this.intensity = original.intensity;
        this.warmth = original.warmth;
        this.saturation = original.saturation;
        this.brightness = original.brightness;
        this.contrast = original.contrast;
        this.mirrored = original.mirrored;
    }

    public String getStyleName() { return this.styleName; }

    public boolean getStyleEnabled() { return this.styleEnabled; }

    public boolean getSmoothEnabled() { return this.smoothEnabled; }

    public boolean getBeautifyEnabled() { return this.beautifyEnabled; }

    public boolean getStyleEffectEnabled() { return this.styleEffectEnabled; }

    public boolean getVignetteEnabled() { return this.vignetteEnabled; }

    public int getStyleLevel() { return this.styleLevel; }

    public int getIntensity() { return this.intensity; }

    public int getWarmth() { return this.warmth; }

    public int getSaturation() { return this.saturation; }

    public int getBrightness() { return this.brightness; }

    public int getContrast() { return this.contrast; }

    public boolean getMirrored() { return this.mirrored; }

    public boolean getBasicEnabled() { return this.basicEnabled; }

    public boolean getToneEnabled() { return this.toneEnabled; }

    public boolean getBlurEnabled() { return this.blurEnabled; }

    public boolean getLightEnabled() { return this.lightEnabled; }

    public boolean getGrainEnabled() { return this.grainEnabled; }

    public boolean getSharpenEnabled() { return this.sharpenEnabled; }
}
