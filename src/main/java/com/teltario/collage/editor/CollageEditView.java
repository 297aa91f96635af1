/*
 * Draws an editable photo collage in which each photo is clipped to its own polygon slot, and
 * turns touches into edits of those photos. onTouch changes each photo's location, scale, angle
 * and polygon, and keeps the active gesture in index fields; drawContent reads the same state when
 * it draws. A double tap resets a photo, one finger pans it, two fingers scale and rotate it, and
 * a long press followed by a drag swaps two slots. Every pan or pinch step is tested by calling
 * updateClipRegion, which fills cornerPoints and clipRegion, and then fitsInRegion, which reads
 * them. Slot coordinates are fractions of clipBounds.
 */
package com.teltario.collage.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import com.teltario.collage.photo.PhotoItem;

public class CollageEditView extends BaseCollageView {
	/**
	 * Rebuilt in drawContent whenever borderWidth changes; it rounds the corners of the outline
	 * drawn around the swap target.
	 */
	private CornerPathEffect cornerEffect;
    /**
     * Last accepted drag offset, as a fraction of clipBounds; a rejected move falls back to it,
     * and ACTION_UP sets it to zero.
     */
    private float lastDragX;
    private float lastDragY;
    /**
     * Taken once, from the first canvas drawn while both are zero; updateClipRegion uses them as
     * the bounds of the region.
     */
    private int canvasWidth = 0;
    private int canvasHeight = 0;
	private Paint strokePaint = new Paint();
	private Paint ghostPaint = new Paint();
	private android.graphics.Path clipPath = new android.graphics.Path();
	/**
	 * Starts at -1 so that the first drawContent builds cornerEffect.
	 */
	private float lastStrokeWidth = (float)-1;
	private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	
	/**
	 * -1 means no gesture. selectedIndex is a one-finger pan, pinchIndex a two-finger pinch, and
	 * swapFromIndex/swapToIndex a long-press swap.
	 */
	private int selectedIndex = -1;
	private int pinchIndex = -1;
	private int swapFromIndex = -1;
	private int swapToIndex = -1;
	
	/**
	 * Values captured at touch down. touchStartFraction divides raw view coordinates by the
	 * clipBounds size without subtracting left or top; ACTION_MOVE only uses differences from it,
	 * so that offset cancels.
	 */
	private PointF pieceStartOffset = new PointF();
	private PointF touchStartFraction = new PointF();
	private PointF pieceStartPos = new PointF();
	private float startScale = 1;
	private double startDistance = .0;
	private float startRotation = 0;
	private double startAngle = .0;
	private PointF dragPoint = new PointF();
	private RectF previewRect = new RectF();
	private GestureDetector gestureDetector;
	/**
	 * Nine mapped points in view pixels: four corners, the centre, then four edge midpoints.
	 * updateClipRegion writes them.
	 */
	private float[] cornerPoints = new float[9 * 2];
	private Region clipRegion = new Region();
	
	public CollageEditView(Context context) {
		super(context);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Style.STROKE);
		
		// An alpha of 175 out of 255 makes the swap preview translucent.
		ghostPaint.setAlpha(175);
		
		gestureDetector = new GestureDetector(context, new SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				int index = indexAt(e.getX(), e.getY());
				if (index >= 0) {
					resetPiece(items.get(index));
				}
				return super.onDoubleTap(e);
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				// Swapping needs at least two photos.
				if (items.size() <= 1)
					return;
				
				int index = indexAt(e.getX(), e.getY());
				if (index >= 0) {
					// From and to start equal, so a release without moving to another slot swaps
					// nothing. Clearing selectedIndex stops the press from also panning the photo.
					swapFromIndex = index;
					swapToIndex = index;
					dragPoint.set(e.getX(), e.getY());
					selectedIndex = -1;
					
					if (changeListener != null) {
						changeListener.onChanged();
					}
				}
				super.onLongPress(e);
			}
		});
	}
	
	/**
	 * Euclidean distance; for example, (0,0) to (3,4) gives 5.
	 */
	private double distance(float x1, float y1, float x2, float y2) {
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
	
	/**
	 * Turns view coordinates into fractions of clipBounds and returns the first item whose polygon
	 * holds the point, so where slots overlap the earlier one wins. For example, left 100, width
	 * 800 and x 500 give 0.5.
	 */
	private int indexAt(float x, float y) {
		x = (x - clipBounds.left) / clipBounds.width();
		y = (y - clipBounds.top) / clipBounds.height();
		int index = 0;
		for (PhotoItem piece : items) {
			if (piece.containsPoint(x, y))
				return index;
			
			++index;
		}
		return -1;
	}
	
	private void drawPieces(Canvas canvas, float left, float top, float width, float height) {
		if (items == null)
			return;
		
		// In preview mode the filter can stop drawing before slot 1, after any drawn piece, or
		// before the swap outline.
		if (previewMode && highlightFilter != null 
				&& highlightFilter.isSlotHighlighted(1, items.size())) {
			return;
		}
		if (canvasWidth == 0 && canvasHeight == 0) {
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
		}
		
		int pieceNum = 1;
		for (PhotoItem piece : items) {
			Bitmap photo = piece.getBitmap();
			// Missing or recycled bitmaps are skipped without counting toward pieceNum, so
			// pieceNum counts only drawn pieces.
			if (photo == null || photo.isRecycled() == true)
				continue;
			
			clipPath.reset();
			
			float[] polygon = piece.getPolygon();
			int polyLen = polygon.length;
			int i = 0;
			
			// The polygon is a flat list of x,y pairs in the 0..1 range. For example, 0.5 with
			// left 100 and width 800 maps to 500.
			float x = left + polygon[i++] * width;
			float y = top + polygon[i++] * height;
			clipPath.moveTo(x, y);
			
			while (i < polyLen) {
				x = left + polygon[i++] * width;
				y = top + polygon[i++] * height;
				clipPath.lineTo(x, y);
			}
			clipPath.close();
			
			RectF bounds = piece.getBounds();
			PointF offset = piece.getLocation();
			float scale;
			// isRect fills bounds when the path is an axis-aligned rectangle. Those slots are
			// inset by half the border, while other shapes take their bounds from computeBounds.
			boolean isRect = clipPath.isRect(bounds);
			
			if (isRect) {
                bounds.inset(borderWidth / 2, borderWidth / 2);
                clipPath.reset();
                clipPath.addRect(bounds, Path.Direction.CW);
            }
            else {
                clipPath.computeBounds(bounds, true);
            }
			
			// A centre crop, because the larger ratio makes the photo cover the whole slot. For
			// example, a 400x300 slot and an 800x400 photo give ratios 0.5 and 0.75, so the photo
			// is drawn 600x300 at left -100 relative to the slot.
			scale = Math.max(
						bounds.width() / photo.getWidth(),
						bounds.height() / photo.getHeight()
					);
			
			float photoWidth = scale * photo.getWidth();
			float photoHeight = scale * photo.getHeight();
			// The location offset is a fraction of the full width or height, added to the centred
			// position.
			float photoLeft = bounds.left + (bounds.width() - photoWidth) / 2 + offset.x 
					* width;
			float photoTop = bounds.top + (bounds.height() - photoHeight) / 2 + offset.y 
					* height;
			bounds.set(photoLeft, photoTop, photoLeft + photoWidth, photoTop + photoHeight);
			
			int layer;
			canvas.save();
			canvas.clipPath(clipPath);
			if (isRect) {
				canvas.drawColor(Color.WHITE);
				// Scale and rotation are applied about the photo centre after clipping, so the
				// slot shape stays fixed while the photo moves inside it.
				canvas.scale(piece.getScale(), piece.getScale(), bounds.centerX(), bounds.centerY());
				canvas.rotate(piece.getAngle(), bounds.centerX(), bounds.centerY());
				canvas.drawBitmap(photo, null, bounds, strokePaint);
			} else {
				// Clear the border stroke, then draw the photo only where the layer is still opaque
				layer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), 
						strokePaint, Canvas.ALL_SAVE_FLAG);
				canvas.drawColor(Color.WHITE);
				strokePaint.setXfermode(clearMode);
				strokePaint.setStyle(Style.STROKE);
                strokePaint.setStrokeWidth(borderWidth);
				canvas.drawPath(clipPath, strokePaint);
				strokePaint.setStyle(Style.FILL);
				canvas.scale(piece.getScale(), piece.getScale(), bounds.centerX(), bounds.centerY());
				canvas.rotate(piece.getAngle(), bounds.centerX(), bounds.centerY());
				strokePaint.setXfermode(srcInMode);
				canvas.drawBitmap(photo, null, bounds, strokePaint);
				// Clearing the xfermode keeps later strokes on this paint from clearing or
				// masking.
				strokePaint.setXfermode(null);
				// Restoring the layer composites the masked photo back onto the canvas.
				canvas.restoreToCount(layer);
			}
			canvas.restore();
			
			if (previewMode && highlightFilter != null) {
				// pieceNum is incremented before the check, so after the first drawn piece the
				// filter is asked about slot 2.
				if (highlightFilter.isSlotHighlighted(++pieceNum, items.size()))
					return;
			}
		}
		
		if (previewMode && highlightFilter != null) {
			if (highlightFilter.isSlotHighlighted(items.size(), items.size()))
				return;
		}
		
		// Outlines the current swap target in highlightColor at 0.7 of the border width, then sets
		// the colour and path effect back.
		if (swapToIndex >= 0) {
			clipPath.reset();
			
			float[] polygon = items.get(swapToIndex).getPolygon();
			int polyLen = polygon.length;
			int i = 0;
			
			float x = left + polygon[i++] * width;
			float y = top + polygon[i++] * height;
			clipPath.moveTo(x, y);
			
			while (i < polyLen) {
				x = left + polygon[i++] * width;
				y = top + polygon[i++] * height;
				clipPath.lineTo(x, y);
			}
			clipPath.close();
			
			strokePaint.setStyle(Style.STROKE);
			strokePaint.setStrokeWidth(borderWidth * 0.7f);
			strokePaint.setColor(highlightColor);
			strokePaint.setPathEffect(cornerEffect);
			canvas.drawPath(clipPath, strokePaint);
			strokePaint.setPathEffect(null);
			strokePaint.setColor(Color.BLACK);
		}
	}
	
	// Maps the inset, scaled and rotated frame into cornerPoints and builds the region of its outline
	private void updateClipRegion(RectF frame, PhotoItem photo) {
		// The inset is divided by scale so that after scaling it is still 150 px; at scale 2 the
		// frame is inset by 75, which becomes 150. The passed frame is changed in place.
		final float TOUCH_SIZE = 150;
		Matrix matrix = new Matrix();
		matrix.postScale(photo.getScale(), photo.getScale(), frame.centerX(), frame.centerY());
		matrix.postRotate(photo.getAngle(), frame.centerX(), frame.centerY());
		float[] vertices = new float[9 * 2];
		frame.inset(TOUCH_SIZE / photo.getScale(), TOUCH_SIZE / photo.getScale());
		vertices[0] = frame.left; vertices[1] = frame.top;
		vertices[2] = frame.right; vertices[3] = frame.top;
		vertices[4] = frame.right; vertices[5] = frame.bottom;
		vertices[6] = frame.left; vertices[7] = frame.bottom;
		vertices[8] = frame.centerX(); vertices[9] = frame.centerY();
		vertices[10] = frame.centerX(); vertices[11] = frame.top;
		vertices[12] = frame.right; vertices[13] = frame.centerY();
		vertices[14] = frame.centerX(); vertices[15] = frame.bottom;
		vertices[16] = frame.left; vertices[17] = frame.centerY();
		matrix.mapPoints(cornerPoints, vertices);
		
		Path path = new Path();
		path.reset();
		
		// The outline uses only the first four points, the corners. The centre and midpoints are
		// tested only in fitsInRegion.
		int i = 0;
		path.moveTo(cornerPoints[i++], cornerPoints[i++]);
		while (i < 8) {
			path.lineTo(cornerPoints[i++], cornerPoints[i++]);
		}
		path.close();
		// The region is limited to the captured canvas size.
		clipRegion.setPath(path, new Region(0, 0, canvasWidth, canvasHeight));
	}
	
	/**
	 * Centres the photo with no zoom or rotation.
	 */
	private void resetPiece(PhotoItem item) {
		item.getLocation().set(0, 0);
		item.setScale(1);
		item.setAngle(0);
	}
	
	/**
	 * True if any of the nine mapped photo points falls inside the slot polygon, or if any slot
	 * vertex or the slot centre falls inside clipRegion. That is, the photo still overlaps its
	 * slot. Region tests truncate coordinates to ints.
	 */
	private boolean fitsInRegion(int index) {
		for (int i = 0; i < cornerPoints.length; i += 2) {
			if (items.get(index).containsPoint(
					(cornerPoints[i] - clipBounds.left) / clipBounds.width(), 
					(cornerPoints[i + 1] - clipBounds.top) / clipBounds.height()
				))
				return true;
		}
		
		float left = clipBounds.left;
		float top = clipBounds.top;
		float width = clipBounds.width();
		float height = clipBounds.height();
		float[] polygon = items.get(index).getPolygon();
		// Two extra entries hold the centre point.
		float[] vertices = new float[polygon.length + 2];
		int i = 0;
		int size = vertices.length - 2;
		for (; i < size; i += 2) {
			vertices[i] = left + polygon[i] * width;
			vertices[i + 1] = top + polygon[i + 1] * height;
		}
		vertices[size] = left + width / 2;
		vertices[size + 1] = top + height / 2;
		
		for (i = 0; i < vertices.length; i += 2) {
			if (clipRegion.contains((int)vertices[i], (int)vertices[i + 1]))
				return true;
		}
		
		return false;
	}
	
	@Override
	protected void drawContent(Canvas canvas) {
		float left = clipBounds.left;
		float top = clipBounds.top;
		float width = clipBounds.width();
		float height = clipBounds.height();
		
		if (lastStrokeWidth != borderWidth) {
			lastStrokeWidth = borderWidth;
			cornerEffect = new CornerPathEffect(borderWidth);
			strokePaint.setStrokeWidth(borderWidth);
		}
		
		// Shrinks every piece so that an outer border shows; a border of 20 with width 1000 and
		// height 800 gives 0.98.
		float pieceScale = 1 - borderWidth / Math.max(width, height);
		
		canvas.save();
		canvas.scale(pieceScale, pieceScale, clipBounds.centerX(), clipBounds.centerY());
		drawPieces(canvas, left, top, width, height);
		canvas.restore();
		
		if (swapFromIndex >= 0) {
			canvas.save();
			// Before Android P a UNION clip widens the clip to the whole canvas, so the preview
			// can draw past inherited clips; from P, clip operations that expand the clip are not
			// allowed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.UNION);
			}
			Bitmap photo = items.get(swapFromIndex).getBitmap();
			if (photo != null && !photo.isRecycled()) {
			// The preview is centred on the finger and keeps the photo's aspect ratio. Its
			// half-width is width/4, so a width of 800 gives a preview 400 px wide.
			float previewWidth = width / 4;
			float previewHeight = previewWidth * photo.getHeight() / photo.getWidth();
			previewRect.set(dragPoint.x - previewWidth, dragPoint.y - previewHeight, 
					dragPoint.x + previewWidth, dragPoint.y + previewHeight);
			canvas.drawBitmap(photo, null, previewRect, ghostPaint);
			}
			canvas.restore();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The gesture detector sees every event first; when it consumes one, such as a double tap,
		// the switch below is skipped.
		if (gestureDetector.onTouchEvent(event)) {
			if (editStateListener != null)
				editStateListener.onEditStateChanged(true);
			return true;
		}
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A single finger on a photo starts a pan. A second finger lands in the branch below,
			// which ends any pan in favour of a pinch.
			if (event.getPointerCount() == 1) {
				selectedIndex = indexAt(event.getX(), event.getY());
				if (selectedIndex >= 0) {
					PointF pos = items.get(selectedIndex).getLocation();
					pieceStartOffset.set(pos.x, pos.y);
					touchStartFraction.set(event.getX() / clipBounds.width(), 
							event.getY() / clipBounds.height());
					RectF bounds = items.get(selectedIndex).getBounds();
					pieceStartPos.set(bounds.left, bounds.top);
					
					if (editStateListener != null)
						editStateListener.onEditStateChanged(true);
					return true;
				}
			} else if (event.getPointerCount() == 2)  {
				selectedIndex = -1;
				// The first pointer chooses which photo the pinch affects.
				pinchIndex = indexAt(event.getX(0), event.getY(0));
				if (pinchIndex >= 0) {
					startDistance = distance(event.getX(0), event.getY(0),
							event.getX(1), event.getY(1));
					startScale = items.get(pinchIndex).getScale();
					startAngle = Math.atan2(event.getY(0) - event.getY(1),
							event.getX(0) - event.getX(1));
					startRotation = items.get(pinchIndex).getAngle();
					
					if (editStateListener != null)
						editStateListener.onEditStateChanged(true);
				}
			}
			break;
			
		case MotionEvent.ACTION_UP:
			// Swapping exchanges the slot polygons and resets both photos so that each starts
			// centred in its new shape.
			if (swapFromIndex >= 0 && swapToIndex >= 0 
					&& swapFromIndex != swapToIndex) {
				float[] temp = items.get(swapFromIndex).getPolygon();
				items.get(swapFromIndex).setPolygon(items.get(swapToIndex).getPolygon());
				items.get(swapToIndex).setPolygon(temp);
                resetPiece(items.get(swapFromIndex));
                resetPiece(items.get(swapToIndex));
			}
			
			// Lifting the last finger ends every gesture.
			selectedIndex = -1;
			pinchIndex = -1;
			swapFromIndex = -1;
			swapToIndex = -1;

            lastDragX = lastDragY = 0;
			
			if (editStateListener != null)
				editStateListener.onEditStateChanged(false);
			return true;
			
		case MotionEvent.ACTION_MOVE:
			if (selectedIndex >= 0) {
				// Offset since touch down as a fraction of clipBounds; moving 80 px in a width of
				// 800 gives 0.1.
				float offsetX = event.getX() / clipBounds.width() - touchStartFraction.x;
				float offsetY = event.getY() / clipBounds.height() 
						- touchStartFraction.y;
				// The bounds are moved to the dragged spot only so the region can be tested, then
				// moved back at the end of this branch. Only the location keeps the change.
				items.get(selectedIndex).getBounds().offsetTo(pieceStartPos.x + 
						clipBounds.width() * offsetX, pieceStartPos.y + 
						clipBounds.height() * offsetY);
				updateClipRegion(items.get(selectedIndex).getBounds(), items.get(selectedIndex));
				if (fitsInRegion(selectedIndex)) {
					items.get(selectedIndex).getLocation().set(pieceStartOffset.x + 
							offsetX, pieceStartOffset.y + offsetY);
					lastDragX = offsetX;
                    lastDragY = offsetY;
				}
				else
					items.get(selectedIndex).getLocation().set(pieceStartOffset.x + 
							lastDragX, pieceStartOffset.y + lastDragY);
				items.get(selectedIndex).getBounds().offsetTo(pieceStartPos.x, pieceStartPos.y);
				return true;
			} else if (swapFromIndex >= 0) {
				int index = indexAt(event.getX(), event.getY());
				if (index >= 0) {
					swapToIndex = index;
				}
				dragPoint.set(event.getX(), event.getY());
				return true;
			} else if (pinchIndex >= 0) {
				if (event.getPointerCount() == 2) {
					float lastScale = items.get(pinchIndex).getScale();
					float lastAngle = items.get(pinchIndex).getAngle();
					
					double fingerDistance = distance(event.getX(0), 
							event.getY(0), event.getX(1), event.getY(1));
					// Scale follows the ratio of finger distances; spreading from 200 px to 300 px
					// multiplies startScale by 1.5.
					items.get(pinchIndex).setScale((float)(startScale 
							* fingerDistance / startDistance));
					
					double angle = Math.atan2(event.getY(0) - event.getY(1), 
							event.getX(0) - event.getX(1));
					// Radians are converted to degrees; a turn of π/2 adds 90.
					double rotation = 180 / Math.PI * (angle - startAngle);
					items.get(pinchIndex).setAngle((float)(rotation + startRotation));
					
					updateClipRegion(items.get(pinchIndex).getBounds(), items.get(pinchIndex));
					
					// A step that would leave the slot goes back to the previous scale and angle.
					if (!fitsInRegion(pinchIndex)) {
						items.get(pinchIndex).setScale(lastScale);
						items.get(pinchIndex).setAngle(lastAngle);
					}
					return true;
				}
			}
			// A move with no active gesture is not consumed.
			return false;
		}
		return false;
	}
}
