package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.teltario.camera2.feature.RatioFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * PreviewOverlay is a gesture receiver for preview.
 */
public class PreviewOverlay extends View
        implements LayoutChangeNotifier.LayoutChangeListener {

    /**
     * The touch event listener class for preview overlay.
     */
    public interface TouchListener {
        /**
         * This method will receive touch event.
         *
         * @param event The touch event. Other listeners may receive the same event.
         */
        void onTouch(MotionEvent event);
    }

    private List<TouchListener> touchListeners;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    private RectF previewRect;

    /**
     * The constructor to create a {@link PreviewOverlay}.
     *
     * @param context The context to access application's resources.
     * @param attrs The attribute set of this PreviewOverlay view.
     */
    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchListeners = new ArrayList<TouchListener>();
        this.previewRect = new RectF();
    }

    @Override
    public void onLayoutChanged(RatioFeature.AspectRatio previewRatio, RectF previewRect) {
        // A copy is kept, so later changes to the caller's rect do not reach this view.
        this.previewRect = new RectF(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
    }

    /**
     * Add the touch listener to receive the touch event.
     *
     * @param listener The listener to receive the touch event.
     */
    public void addTouchListener(TouchListener listener) {
        // Null and already registered listeners are ignored, so each listener gets each event
        // once.
        if (listener != null) {
            if (this.touchListeners.contains(listener)) {
                return;
            }
            this.touchListeners.add(listener);
        }
    }

    /**
     * Remove the touch listener.
     *
     * @param listener The listener to be removed.
     */
    public void removeTouchListener(TouchListener listener) {
        if (listener != null) {
            this.touchListeners.remove(listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors and then to every listener; none of them can stop the
        // others from seeing it.
        if (this.gestureDetector != null) {
            this.gestureDetector.onTouchEvent(event);
        }
        if (this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(event);
        }
		if (this.touchListeners != null && !this.touchListeners.isEmpty()) {
            // Listeners must not add or remove listeners from inside onTouch, because the list is
            // iterated directly.
            for (TouchListener listener : this.touchListeners) {
                listener.onTouch(event);
            }
        }
		// Always consuming the event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
    }

    /**
     * This method will set gesture listener to create GestureDetector.
     *
     * @param listener The gesture listener.
     */
    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        if (listener != null) {
            // Each call replaces the detector; a null listener keeps the current one.
            this.gestureDetector = new GestureDetector(getContext(), listener);
        }
    }

    /**
     * This method will set scale gesture listener to create ScaleGestureDetector.
     *
     * @param listener The scale gesture listener.
     */
    public void setScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        if (listener != null) {
            this.scaleDetector = new ScaleGestureDetector(getContext(), listener);
        }
    }
}
