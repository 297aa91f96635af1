/*
 * Applies a colour look-up table on the GPU. The constructor decodes the table from an app
 * resource image into a 20x20x20 array, onInit uploads it as a 3D texture, and each draw binds it
 * to texture unit 1 beside the input image on unit 0. The shader replaces each pixel with its
 * table entry and mixes that with the original by uAlpha.
 */
package com.teltario.filter.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class CubeLutFilter extends GlFilter {

    private int cubeTexture;
    private int cubeLocation;
    private IntBuffer cubeBuffer;

    public CubeLutFilter( Context context, String cubePath ) {
        // Each channel is mapped from 0..1 to 0.025..0.975 before sampling; on a 20-texel axis
        // these are the first and last texel centres, 0.5 / 20 and 19.5 / 20, so black and white
        // hit table entries exactly and values between are interpolated.
        super(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "#extension GL_OES_texture_3D : enable\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform lowp sampler3D cubicTexture;\n" +
                        "\n" +
                        "varying lowp vec2 textureCoordinate;\n" +
                        "\n" +
                        "uniform lowp float uAlpha;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "   lowp vec4 fragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "   lowp vec4 transformColor = texture3D(cubicTexture, fragColor.rgb * vec3(0.95) + vec3(0.025));\n" +
                        "\n" +
                        "\tgl_FragColor = vec4(transformColor.bgr, fragColor.a);\n" +
                        "   gl_FragColor = mix(fragColor, gl_FragColor, uAlpha);\n" +
                        "}" );
        // Parse look up table
        int[] cubes = new int[ 400 * 20 ];
        File cubeFile = new File( cubePath );
        BitmapFactory.Options options = new BitmapFactory.Options( );
        options.inScaled = false; //default is true

        // The path's file name is used as the resource name and its parent directory as the
        // resource type; inScaled off keeps the tiles at their exact pixel size.
        Bitmap cubeBmp = BitmapFactory.decodeResource( context.getResources( ), context
                .getResources( )
                .getIdentifier( cubeFile.getName( ), cubeFile.getParent( ),
                        context.getPackageName( ) ), options );

        for( int i = 0; i < 20; i++ ) {
            // Slices sit four to a row: slice i is read from ((i % 4) * 20, (i / 4) * 20) into
            // offset i * 400, so slice 6 comes from (40, 20) into cubes[2400..2799].
            cubeBmp.getPixels( cubes, i * 20 * 20, 20, i % 4 * 20, i / 4 * 20, 20, 20 );

        }
        // Read as RGBA bytes in native order on a little-endian device, each packed ARGB int gives
        // blue first and red third, which the shader's .bgr undoes.
        cubeBuffer = ByteBuffer.allocateDirect( 400 * 20 * 4 ).order(
                ByteOrder.nativeOrder( ) ).asIntBuffer( );
        cubeBuffer.put( cubes ).position( 0 );
    }

    @Override
    public void onInit( ) {
        super.onInit( );
        cubeLocation = GLES30.glGetUniformLocation( program, "cubicTexture" );
        int[] textures = new int[1];
        GLES30.glGenTextures( 1, textures, 0 );
        GLES30.glBindTexture( GLES30.GL_TEXTURE_3D, textures[ 0 ] );
        GLES30.glTexParameterf( GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR );
        GLES30.glTexParameterf( GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR );
        GLES30.glTexParameterf( GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE );
        GLES30.glTexParameterf( GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE );
        // Dimensions must match the repacked array: 20 texels on every axis, four bytes each.
        GLES30.glTexImage3D( GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGBA, 20, 20, 20, 0, GLES30.GL_RGBA,
                GLES30.GL_UNSIGNED_BYTE, cubeBuffer );
        GLES30.glBindTexture( GLES30.GL_TEXTURE_3D, 0 );
        cubeTexture = textures[ 0 ];
    }

    @Override
    protected void onDrawArraysPre( int textureId, FloatBuffer vertexBuffer,
                                    FloatBuffer textureBuffer ) {
        // Unit 1 keeps the table apart from the input image, which is bound to unit 0.
        GLES30.glActiveTexture( GLES30.GL_TEXTURE1 );
        GLES30.glBindTexture( GLES30.GL_TEXTURE_3D, cubeTexture );
        GLES30.glUniform1i( cubeLocation, 1 );
    }

    @Override
    protected void onDrawArraysAfter( int textureId, FloatBuffer vertexBuffer,
                                      FloatBuffer textureBuffer ) {
        // Makes unit 0 active again so texture binds after this draw do not land on unit 1.
        GLES30.glBindTexture( GLES30.GL_TEXTURE_3D, 0 );
        GLES30.glActiveTexture( GLES30.GL_TEXTURE0 );
    }

    @Override
    public void onDestroy( ) {
        super.onDestroy( );
        GLES30.glDeleteTextures( 1, new int[]{cubeTexture}, 0 );
    }
}
