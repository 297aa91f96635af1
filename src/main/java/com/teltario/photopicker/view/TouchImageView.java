/*
 * Keeps its own Matrix as the image matrix and reapplies it after every change. fitImage resets
 * the matrix to a centred fit whenever the drawable or the view size changes, and sets zoom back
 * to 1. A pinch scales about its focus point, and a one-finger move translates. After either,
 * applyMatrix shifts the image so it covers the view along each axis where it is larger than the
 * view, and is centred where it is smaller.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it with a pinch (1x to 4x the fit) and pans
 * it with one finger while it is larger than the view.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4.0f;

	private final Matrix imageMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * Scale relative to the fitted size, kept in 1..MAX_ZOOM.
	 */
	private float zoom = 1.0f;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is clamped so that zoom × factor stays within 1..MAX_ZOOM. Example:
				// zoom 3.5 with a factor of 1.5 is limited to 4/3.5 ≈ 1.143, giving zoom 4.
				float factor = Math.max(1.0f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				zoom *= factor;
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private void fitImage() {
		if (imageMatrix == null) return; // still inside the super constructor
		Drawable drawable = getDrawable();
		zoom = 1.0f;
		imageMatrix.reset();
		// With no drawable, no size yet, or no intrinsic size, the matrix stays at identity.
		if (drawable != null && getWidth() > 0 && getHeight() > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			imageMatrix.setRectToRect(
					new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(imageMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress reflects the current pinch.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning is skipped during a pinch or with several fingers, but the last position
				// still updates so the next pan does not jump.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					applyMatrix();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger becomes the pan anchor.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				lastY = event.getY(remaining);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Keeps the image covering the view where it is larger than the view, centred where smaller.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			imageMatrix.mapRect(bounds);
			imageMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
					correction(bounds.top, bounds.bottom, getHeight()));
		}
		setImageMatrix(imageMatrix);
	}

	private static float correction(float start, float end, int viewSize) {
		// Example: an image spanning 10..510 in a 1000-wide view moves by 240, to 250..750. A
		// larger image is pulled back so it has no gap at either edge.
		if (end - start <= viewSize) return (viewSize - (end - start)) / 2 - start;
		if (start > 0) return -start;
		if (end < viewSize) return viewSize - end;
		return 0;
	}
}
