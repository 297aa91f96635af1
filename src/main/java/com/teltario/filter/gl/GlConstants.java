package com.teltario.filter.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The full-screen quad, drawn as a GL_TRIANGLE_FAN with two floats per vertex. Texture
 * coordinates are not flipped, so FrameBuffer.readPixels gives the rows in bitmap order.
 */
public class GlConstants {

    public static final FloatBuffer VERTICES = floatBuffer( new float[]{
            -1f, -1f,
            1f, -1f,
            1f, 1f,
            -1f, 1f,
    } );

    public static final FloatBuffer TEXTURE_COORDINATES = floatBuffer( new float[]{
            0f, 0f,
            1f, 0f,
            1f, 1f,
            0f, 1f,
    } );

    private static FloatBuffer floatBuffer( float[] values ) {
        FloatBuffer buffer = ByteBuffer.allocateDirect( values.length * 4 )
                .order( ByteOrder.nativeOrder( ) ).asFloatBuffer( );
        buffer.put( values ).position( 0 );
        return buffer;
    }
}
