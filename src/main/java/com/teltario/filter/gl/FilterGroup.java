/*
 * Chains several filters so each one's output feeds the next. All but the last filter render into
 * two framebuffers used in turn, and the last draws with the caller's vertex buffers outside those
 * framebuffers. Size changes, initialisation and destruction are passed on to every child, and the
 * group itself compiles no program.
 */
package com.teltario.filter.gl;

import android.opengl.GLES30;

import com.teltario.filter.gl2.FrameBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends GlFilter {

    protected final List<GlFilter> filters;

    private FrameBuffer[] frameBuffers;

    public FilterGroup( ) {
        this( null );
    }

    public FilterGroup( List<GlFilter> newFilters ) {
        filters = newFilters == null ? new ArrayList<GlFilter>( ) : newFilters;
        frameBuffers = new FrameBuffer[2];
        frameBuffers[0] = new FrameBuffer( );
        frameBuffers[1] = new FrameBuffer( );
    }

    private void releaseFrameBuffers() {
        for( FrameBuffer frameBuffer : frameBuffers ) {
            if( frameBuffer.isAllocated( ) ) {
                frameBuffer.release( );
            }
        }
    }

    private void initFrameBuffers() {
        int frameBufferCount = getFrameBufferCount( );
        for( int i = 0; i < frameBufferCount; ++i ) {
            FrameBuffer frameBuffer = frameBuffers[ i ];
            if( !frameBuffer.isAllocated( ) ) {
                frameBuffer.allocate( getOutputWidth( ), getOutputHeight( ) );
            }
        }
    }

    /**
     * Gives the number of buffers the intermediate passes need: none for zero or one filter, one
     * for two, and two for three or more, since the passes alternate between buffers.
     */
    private int getFrameBufferCount() {
        int bufferNum = 0;
        int sz = filters.size( );
        if( sz < 2 ) {
            bufferNum = 0;
        } else if( sz > 2 ) {
            bufferNum = 2;
        } else {
            bufferNum = 1;
        }
        return bufferNum;
    }

    @Override
    public void setIntensity( float intensity ) {
        throw new UnsupportedOperationException( "Cannot change mixture percentage in FilterGroup." );
    }

    @Override
    public void onOutputSizeChanged( final int width, final int height ) {
        super.onOutputSizeChanged( width, height );
        for( GlFilter filter : filters ) {
            filter.onOutputSizeChanged( width, height );
        }

        // Releasing before reallocating gives every buffer the new size.
        releaseFrameBuffers( );
        initFrameBuffers( );
    }

    @Override
    public void onDraw( final int textureId, final FloatBuffer cubeBuffer,
                        final FloatBuffer textureBuffer ) {
        runPendingOnDrawTasks( );
        if( !isInitialized( ) ) {
            return;
        }
        // Called again here so any buffer still unallocated, such as the second one once the list
        // has grown to three filters, exists before its pass.
        initFrameBuffers( );
        int previousTexture = textureId;
        for( int i = 0; i < filters.size( ) - 1; ++i ) {
            // With four filters, passes 0 and 2 use buffer 0 and pass 1 uses buffer 1; each pass
            // reads the texture written by the pass before, never the buffer it writes to.
            FrameBuffer frameBuffer = frameBuffers[ i % 2 ];
            frameBuffer.bind( );
            GLES30.glClearColor( 0, 0, 0, 1 );
            GLES30.glClear( GLES30.GL_COLOR_BUFFER_BIT );
            filters.get( i ).onDraw( previousTexture, GlConstants.VERTICES, GlConstants.TEXTURE_COORDINATES );
            frameBuffer.unbind( );
            previousTexture = frameBuffer.getTextureId( );
        }
        if( !filters.isEmpty( ) ) {
            filters.get( filters.size( ) - 1 )
                    .onDraw( previousTexture, cubeBuffer, textureBuffer );
        }
    }

    @Override
    public void onInit() {
        for( GlFilter filter : filters ) {
            if( !filter.isInitialized( ) ) filter.init( );
        }
    }

    /**
     * Left empty because GlFilter.onInitialized calls setIntensity, which this class makes throw.
     */
    @Override
    public void onInitialized() {

    }

    @Override
    public void onDestroy() {
        releaseFrameBuffers( );
        for( GlFilter filter : filters ) {
            if( filter.isInitialized( ) ) filter.destroy( );
        }
    }
}
