package com.teltario.microfilm.preview;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.layout.MediaItem;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.PlaybackTimer;

import java.util.ArrayList;

/**
 * The movie preview: a GL ES 2.0 surface drawn by ProcessGL. A PlaybackController thread hands it
 * the elements of the movie order one after the other, on the player's clock, and the states it
 * reaches go to the activity's listener on the UI thread.
 */
public class MicroMoviePlayerView extends GLSurfaceView {
    // State the playback thread sets when the order has played to its end.
    private static final int STATE_END = 4;

    public boolean isStopped = true;
    public boolean isSurfaceCreated = false;

    private final MicroMovieActivity activity;
    private final ProcessGL processGL;
    private final PlaybackTimer timer;
    private final PlaybackController controller;
    private StateListener listener;
    private PreviewControlPanel controlPanel;
    private ArrayList<MediaItem> media = new ArrayList<>();
    private ArrayList<ElementLayout> fileOrder = new ArrayList<>();
    private volatile boolean paused = false;
    private volatile boolean finished = false;

    public MicroMoviePlayerView(MicroMovieActivity activity) {
        super(activity);
        this.activity = activity;
        processGL = new ProcessGL(activity);
        setEGLContextClientVersion(2);
        setRenderer(processGL);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        timer = new PlaybackTimer(activity, processGL);
        controller = new PlaybackController(this);
    }

    /**
     * The preview is active while the player is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        activity.setActive(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        activity.setActive(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        isSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        processGL.setSize(width, height);
        notifyState(2);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
        super.surfaceDestroyed(holder);
    }

    /**
     * The listener first hears state 0 (loading).
     */
    public void setUpdateLintener(StateListener listener) {
        this.listener = listener;
        notifyState(0);
    }

    public void setControlPanel(PreviewControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    public ProcessGL getProcessGL() {
        return processGL;
    }

    public PlaybackTimer getTimer() {
        return timer;
    }

    public FilmPlayer getScript() {
        return activity.currentTheme;
    }

    /**
     * Hands an element to the renderer; restart starts the element's clock now, as when the
     * playback thread reaches it.
     */
    public void showElement(ElementLayout element, boolean restart) {
        if (restart) {
            element.transform.reset();
        }
        processGL.show(element);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * A state of the playback thread; the end of the order is passed on as FINISH_PLAY (3).
     */
    public void setState(int state) {
        if (state == STATE_END) {
            isStopped = true;
            notifyState(3);
        }
    }

    /**
     * Passes a state to the listener through the main looper, after what the caller does next.
     */
    public void notifyState(final int state) {
        final StateListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onStateChanged(state);
                }
            });
        }
    }

    public void setMedia(ArrayList<MediaItem> media) {
        this.media = media;
    }

    public void setFileOrder(ArrayList<ElementLayout> order) {
        this.fileOrder = order;
    }

    public void onMediaLoaded() {
        notifyState(1);
    }

    /**
     * Plays the order from the given time in milliseconds.
     */
    public void startPlayback(int position) {
        stopPlayback();
        isStopped = false;
        finished = false;
        paused = false;
        controller.setItems(fileOrder);
        getScript().insertFrames(Math.max(position, 0), fileOrder);
        if (position > 0) {
            controller.seek(position);
        }
        controller.startThread();
    }

    public void pausePlayback() {
        paused = true;
        if (controller.isRunning()) {
            controller.interruptThread();
        }
    }

    public void resumePlayback() {
        paused = false;
        if (controller.isRunning()) {
            controller.resume();
        }
    }

    public boolean isRunning() {
        return controller.isRunning();
    }

    public void stopPlayback() {
        isStopped = true;
        if (controller.isRunning()) {
            controller.terminate();
            controller.interruptThread();
            controller.waitForExit();
        }
        controller.releaseThread();
        processGL.prepare(null, -1);
    }

    public void release() {
        stopPlayback();
        processGL.releaseTextures();
        listener = null;
    }
}
