/*
 * Darkens or tints an image toward a colour with distance from its centre. The shader measures
 * each pixel's distance from (0.5, 0.5) in texture coordinates, eases it from 0 to 1 between
 * vignetteStart and vignetteEnd with smoothstep, scales that by the colour's alpha, and mixes
 * toward the colour while keeping the pixel's own alpha. Setters store the value and queue the
 * uniform write, and onInit replays them once the locations are known.
 */
package com.teltario.filter.gl;

import android.opengl.GLES30;

public class VignetteFilter extends GlFilter {

    private int vignetteColorLocation;
    private int vignetteStartLocation;
    private int vignetteEndLocation;

    private float[] vignetteColor;
    private float vignetteStart;
    private float vignetteEnd;

    public VignetteFilter( ) {
        // Defaults are opaque black from 0.3 to 0.75: the centre is untouched, an edge midpoint at
        // distance 0.5 mixes about 42% toward black, and a corner at about 0.707 mixes about 97%.
        this( new float[]{0.0f, 0.0f, 0.0f, 1.0f}, 0.3f, 0.75f );
    }

    public VignetteFilter( final float[] vignetteColor, final float vignetteStart,
                           final float vignetteEnd ) {
        super( "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "uniform sampler2D inputImageTexture;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform lowp vec4 vignetteColor;\n" +
                "uniform highp float vignetteStart;\n" +
                "uniform highp float vignetteEnd;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 rgb = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp float d = distance(textureCoordinate, vec2(0.5,0.5));\n" +
                "    d = smoothstep(vignetteStart, vignetteEnd, d) * vignetteColor.a;\n" +
                "    gl_FragColor = vec4(mix(rgb, vignetteColor, d).rgb, rgb.a);\n" +
                "}" );
        this.vignetteColor = vignetteColor;
        this.vignetteStart = vignetteStart;
        this.vignetteEnd = vignetteEnd;
    }

    /**
     * The array goes to glUniform4fv as one vec4, so it needs at least four floats in RGBA order.
     */
    public void setVignetteColor( float[] vignetteColor ) {
        this.vignetteColor = vignetteColor;
        setFloatVec4Uniform( vignetteColorLocation, this.vignetteColor );
    }

    @Override
    public void onInit() {
        super.onInit( );
        vignetteColorLocation = GLES30.glGetUniformLocation( getProgram( ), "vignetteColor" );
        vignetteStartLocation = GLES30.glGetUniformLocation( getProgram( ), "vignetteStart" );
        vignetteEndLocation = GLES30.glGetUniformLocation( getProgram( ), "vignetteEnd" );
        // The setters run here, after the lookups, so their queued writes use real locations; the
        // shader has no uAlpha, so setIntensity has no effect on this filter.
        setVignetteColor( this.vignetteColor );
        setVignetteStart( this.vignetteStart );
        setVignetteEnd( this.vignetteEnd );
    }

    public void setVignetteStart( float vignetteStart ) {
        this.vignetteStart = vignetteStart;
        setFloatUniform( vignetteStartLocation, this.vignetteStart );
    }

    public void setVignetteEnd( float vignetteEnd ) {
        this.vignetteEnd = vignetteEnd;
        setFloatUniform( vignetteEndLocation, this.vignetteEnd );
    }
}
