/*
 * Base GPU image filter: compiles a vertex and fragment shader pair into a program on init and
 * draws a textured quad with it, while subclasses add uniforms and textures through onInit and the
 * onDrawArraysPre/After hooks. Uniform writes are queued as tasks, possibly from other threads,
 * and run at the start of the next draw once the program is current. The filter can also
 * composite: draw() prepares its inputs and paints each through this program into an owned output
 * framebuffer, which can be read back as a bitmap. Init, draws and release all need the same GL
 * context.
 */
package com.teltario.filter.gl;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.teltario.filter.gl2.FrameBuffer;
import com.teltario.filter.layer.FilterInput;
import com.teltario.filter.layer.FilteredInput;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GlFilter {
    /**
     * Pending GL calls, guarded by locking on this list and drained in FIFO order by
     * runPendingOnDrawTasks.
     */
    private final LinkedList<Runnable> runOnDraw;

    /**
     * Location of uAlpha: -1 until onInit, and it stays -1 when the fragment shader declares no
     * uAlpha.
     */
    protected int alphaUniform;

    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    protected int positionAttribute;
    protected int inputTextureUniform;
    protected int program;
    protected int textureCoordAttribute;
    protected int outputWidth;
    protected int outputHeight;
    protected boolean initialized;
    protected float intensity = 1.0f;

    // Inputs drawn in order into the output framebuffer; the last one lands on top.
    private final List<FilterInput> inputs = new ArrayList<>( );
    private final FrameBuffer outputBuffer = new FrameBuffer( );
    /**
     * Size the output buffer was allocated at, compared with the current output size on each draw.
     */
    private int outputBufferWidth;
    private int outputBufferHeight;

    public GlFilter( ) {
        this( "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + " \n"
                + "varying vec2 textureCoordinate;\n"
                + " \n"
                + "void main()\n"
                + "{\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                + "}", "varying highp vec2 textureCoordinate;\n"
                + " \n"
                + "uniform sampler2D inputImageTexture;\n"
                + " \n"
                + "void main()\n"
                + "{\n"
                + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                + "}" );
    }

    public GlFilter( String vertexShaderSrc, String fragmentShaderSrc ) {
        runOnDraw = new LinkedList<>( );
        alphaUniform = -1;
        vertexShaderSource = vertexShaderSrc;
        fragmentShaderSource = fragmentShaderSrc;
    }

    /**
     * onInitialized runs after the flag is set, so the code it triggers sees the filter as
     * initialised.
     */
    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    /**
     * The location is read when the task is queued, so a call before onInit queues a write to -1,
     * which GL ignores; onInitialized calls this again with the real location.
     */
    public void setIntensity( float intensity ) {
        this.intensity = intensity;
        setFloatUniform( alphaUniform, this.intensity );
    }

    protected void setFloatUniform( final int location, final float floatValue ) {
        runOnDraw( new Runnable( ) {
            @Override
            public void run( ) {
                GLES30.glUniform1f( location, floatValue );
            }
        } );
    }

    public void onOutputSizeChanged( final int width, final int height ) {
        outputWidth = width;
        outputHeight = height;
    }

    public void onDraw( final int textureId, final FloatBuffer cubeBuffer,
                        final FloatBuffer textureBuffer ) {
        if( !initialized ) {
            return;
        }


        // The program must be current before the queued tasks run, because glUniform writes go to
        // the current program.
        GLES30.glUseProgram( program );
        runPendingOnDrawTasks( );


        // Two floats per vertex with an 8-byte stride; the vertex count is capacity / 2, so 8
        // floats draw a four-corner triangle fan covering one quad.
        GLES30.glVertexAttribPointer( positionAttribute, 2, GLES30.GL_FLOAT, false, 2 * 4, cubeBuffer );
        GLES30.glEnableVertexAttribArray( positionAttribute );
        GLES30.glVertexAttribPointer( textureCoordAttribute, 2, GLES30.GL_FLOAT, false, 2 * 4,
                textureBuffer );
        GLES30.glEnableVertexAttribArray( textureCoordAttribute );
        // A texture id of -1 skips binding an input image.
        if( textureId != -1 ) {
            GLES30.glActiveTexture( GLES30.GL_TEXTURE0 );
            GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, textureId );
            GLES30.glUniform1i( inputTextureUniform, 0 );
        }
        onDrawArraysPre( textureId, cubeBuffer, textureBuffer );
        GLES30.glDrawArrays( GLES30.GL_TRIANGLE_FAN, 0, cubeBuffer.capacity( ) / 2 );
        GLES30.glDisableVertexAttribArray( positionAttribute );
        GLES30.glDisableVertexAttribArray( textureCoordAttribute );
        GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, 0 );
        onDrawArraysAfter( textureId, cubeBuffer, textureBuffer );
    }

    protected void setFloatVec4Uniform( final int location, final float[] floatArray ) {
        runOnDraw( new Runnable( ) {

            @Override
            public void run( ) {
                GLES30.glUniform4fv( location, 1, FloatBuffer.wrap( floatArray ) );
            }
        } );
    }

    /**
     * May be called from a thread other than the GL thread because access is synchronised; the
     * task runs at the next onDraw of an initialised filter.
     */
    protected void runOnDraw( final Runnable runnable ) {
        synchronized( runOnDraw ) {
            runOnDraw.addLast( runnable );
        }
    }

    /**
     * Needs a current GL context; createProgram throws if either shader fails to compile or the
     * link fails.
     */
    public void onInit() {
        program = GlUtil.createProgram( vertexShaderSource, fragmentShaderSource );
        positionAttribute = GLES30.glGetAttribLocation( program, "position" );
        inputTextureUniform = GLES30.glGetUniformLocation( program, "inputImageTexture" );
        textureCoordAttribute = GLES30.glGetAttribLocation( program, "inputTextureCoordinate" );
        alphaUniform = GLES30.glGetUniformLocation( program, "uAlpha" );
    }

    protected void onDrawArraysPre( int textureId, FloatBuffer vertexBuffer,
                                    FloatBuffer textureBuffer ) {

    }

    public void onInitialized() {
        setIntensity(this.intensity);
    }

    protected void onDrawArraysAfter( int textureId, FloatBuffer vertexBuffer,
                                      FloatBuffer textureBuffer ) {

    }

    /**
     * Clears the flag first so onDraw returns early from then on; onDestroy then frees subclass
     * resources.
     */
    public final void destroy() {
        initialized = false;
        GLES30.glDeleteProgram( program );
        onDestroy( );
    }

    public void onDestroy() {

    }

    protected void runPendingOnDrawTasks() {
        synchronized( runOnDraw ) {
            while( !runOnDraw.isEmpty( ) ) {
                runOnDraw.removeFirst( ).run( );
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getOutputWidth( ) {
        return outputWidth;
    }

    public int getOutputHeight( ) {
        return outputHeight;
    }

    public int getProgram( ) {
        return program;
    }

    public void addInput( FilterInput input ) {
        inputs.add( input );
    }

    public void setOutputSize( int width, int height ) {
        onOutputSizeChanged( width, height );
    }

    /**
     * Needs a current GL context. Creates the inputs at the output size, renders the filtered
     * ones and draws every input in order into the output framebuffer.
     */
    public void draw( ) {
        if( !initialized ) {
            init( );
        }
        // A buffer of stale size is freed here and reallocated below at the current output size.
        if( outputBuffer.isAllocated( )
                && ( outputBufferWidth != outputWidth || outputBufferHeight != outputHeight ) ) {
            outputBuffer.release( );
        }
        if( !outputBuffer.isAllocated( ) ) {
            outputBuffer.allocate( outputWidth, outputHeight );
            outputBufferWidth = outputWidth;
            outputBufferHeight = outputHeight;
        }
        // Plain inputs are sized and created first, so all of them exist before any FilteredInput
        // renders in the next loop.
        for( FilterInput input : inputs ) {
            if( input instanceof FilteredInput ) continue;
            input.setSize( outputWidth, outputHeight );
            if( !input.isReady( ) ) input.create( );
        }
        for( FilterInput input : inputs ) {
            if( input instanceof FilteredInput ) {
                input.setSize( outputWidth, outputHeight );
                ( (FilteredInput) input ).render( );
            }
        }
        outputBuffer.bind( );
        // Clears to transparent black, so areas that no input covers stay transparent in the
        // bitmap read back.
        GLES30.glClearColor( 0, 0, 0, 0 );
        GLES30.glClear( GLES30.GL_COLOR_BUFFER_BIT );
        for( FilterInput input : inputs ) {
            // Every input is drawn through this filter's own program over the full quad.
            onDraw( input.getTextureId( ), GlConstants.VERTICES, GlConstants.TEXTURE_COORDINATES );
        }
        outputBuffer.unbind( );
    }

    public Bitmap getOutputBitmap( ) {
        return outputBuffer.toBitmap( );
    }

    public void copyOutputTo( Bitmap bitmap ) {
        outputBuffer.readPixels( bitmap );
    }

    /**
     * Frees the inputs, the output framebuffer and the program. Needs the context draw ran in.
     */
    public void release( ) {
        // Inputs are freed first, then the output buffer, then the program via destroy, which also
        // runs onDestroy.
        for( FilterInput input : inputs ) {
            if( input.isReady( ) ) input.destroy( );
        }
        if( outputBuffer.isAllocated( ) ) {
            outputBuffer.release( );
        }
        if( initialized ) {
            destroy( );
        }
    }
}
