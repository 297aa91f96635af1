/*
 * Draws photos as a loose stack of rotated, scaled prints with a white border and a drop shadow,
 * and lets one finger drag a photo and two fingers scale and rotate it. Item locations are
 * fractions of clipBounds, and items are drawn in list order, so the last item is on top.
 * drawContent first derives the canvas-wide scale from the clip size and, when no item has been
 * placed yet, lays the items out on a grid. onTouch hit-tests with findItemAt, which inverts the
 * same rotate and scale used for drawing and checks the bounds written during the last draw, so a
 * draw must come before touches.
 */
package com.teltario.collage.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.photo.PhotoItem;
import com.teltario.selfiemaster.R;

public class CollageLayoutView extends BaseCollageView
{
    /**
     * Entry n-1 lists how many photos go in each row when there are n photos; for example, 5
     * photos use {2, 1, 2}, which is two rows of two with one photo between them. Covers one to
     * nine photos.
     */
    private static final int[][] GRID_LAYOUTS = new int[][]{
            {1},
            {1, 1},
            {1, 2},
            {2, 2},
            {2, 1, 2},
            {2, 2, 2},
            {2, 3, 2},
            {3, 2, 3},
            {3, 3, 3},
    };

    /**
     * Tilt in degrees given to the item at each grid index, repeating every four items.
     */
    private static final float[] ROTATION_ANGLES = new float[]{5f, -5f, -10f, 10f};

    private Paint fillPaint = new Paint();

    private Paint shadowPaint = new Paint();

    private Matrix matrix;

    /**
     * Canvas-wide factor: the longer clip side divided by 2048. It is set in drawContent and
     * reused by findItemAt.
     */
    private float scale = 1.0f;

    /**
     * Values captured when a gesture starts, so each move is applied relative to the start of the
     * gesture rather than added on step by step.
     */
    private PointF dragStartPoint = new PointF();
    private PointF touchOrigin = new PointF();

    private float startScale = 1.0f;
    private float startDistance = 0.0f;

    private float startRotation = 0.0f;
    private float startAngle = 0.0f;

    /**
     * List index of the item being dragged or pinched, or -1 when none is; drawContent outlines
     * the item at these indexes.
     */
    private int dragIndex = -1;
    private int scaleIndex = -1;

    public CollageLayoutView(Context context)
    {
        super(context);

        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setShadowLayer(context.getResources().getDimension(R.dimen.clg_collage_shadow_size), 0f, 0f,
                context.getResources().getColor(R.color.clg_collage_shadow_color));

        matrix = new Matrix();
    }

    private float distance(float x1, float y1, float x2, float y2)
    {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Walks from the end of the list so that where photos overlap, the topmost drawn one wins;
     * returns -1 on a miss.
     */
    private int findItemAt(float x, float y)
    {
        for (int i = items.size() - 1; i >= 0; --i)
        {
            PhotoItem item = items.get(i);
            // Items without a bitmap are skipped here just as drawContent skips them, so they
            // can't be touched.
            if (item.getBitmap() == null || item.getBitmap().isRecycled()) continue;
            // maxD normalises the bitmap so its longer side counts as 1024 units; for example, a
            // 2048x1024 bitmap in a 1000x800 clip with item scale 0.5 gives maxD 2, scale about
            // 0.488 and itemScale about 0.122.
            float maxD = Math.max(item.getBitmap().getWidth(), item.getBitmap().getHeight()) / 1024f;
            float itemScale = item.getScale() * scale / maxD;
            float px = clipBounds.left + item.getLocation().x * clipBounds.width();
            float py = clipBounds.top + item.getLocation().y * clipBounds.height();

            matrix.reset();
            matrix.postRotate(item.getAngle(), px, py);
            matrix.postScale(itemScale, itemScale, px, py);
            // The inverse maps the touch point back into the item's unrotated, unscaled space,
            // where its bounds can be tested directly.
            matrix.invert(matrix);

            float src[] = new float[2];
            float dst[] = new float[2];
            src[0] = x;
            src[1] = y;
            matrix.mapPoints(dst, src);

            // The bounds are stored centred on the origin during drawing, so they are offset by
            // the pivot before the test.
            RectF bound = new RectF(item.getBounds());
            bound.offset(px, py);
            if (bound.contains(dst[0], dst[1])) return i;
        }

        return -1;
    }

    /**
     * Places items on the GRID_LAYOUTS grid only when every item is still at (0,0); if any item
     * has been placed, all positions are kept.
     */
    private void arrangeItems()
    {
        if (items.size() == 0) return;

        for (PhotoItem item : items)
        {
            // if already arranged, return directly
            if (!(item.getLocation().x == 0 && item.getLocation().y == 0))
            {
                return;
            }
        }

        int[] rows = GRID_LAYOUTS[items.size() - 1];
        // Example with 3 photos, rows {1, 2}: sy is 0.5, so item 0 goes to (0.5, 0.25), and items
        // 1 and 2 go to (0.25, 0.75) and (0.75, 0.75).
        float sy = 1.0f / rows.length;
        int index = 0;
        for (int i = 0; i < rows.length; ++i)
        {
            float sx = 1.0f / rows[i];
            for (int j = 0; j < rows[i]; ++j)
            {
                PhotoItem item = items.get(index);
                item.getLocation().set((j + 0.5f) * sx, (i + 0.5f) * sy);
                item.setScale(isLargeSlot(items.size(), index) ? 0.75f : 0.5f);
                item.setAngle(ROTATION_ANGLES[index % ROTATION_ANGLES.length]);

                ++index;
            }
        }
    }

    /**
     * True for a photo that sits alone in its row: the only photo, the first of three, or the
     * middle one of five.
     */
    private boolean isLargeSlot(int maxSize, int index)
    {
        return maxSize == 1 ||
                (maxSize == 3 && index == 0) || (maxSize == 5 && index == 2);
    }

    @Override
    protected void drawContent(Canvas canvas)
    {
        float sx = clipBounds.left;
        float sy = clipBounds.top;
        float width = clipBounds.width();
        float height = clipBounds.height();

        // The longer side of a 2048-unit reference square maps onto the longer clip side; for
        // example, a 1024-pixel-wide clip gives 0.5.
        scale = Math.max(width, height) / 2048f;

        arrangeItems();

        // Resets the style, because the highlight outline below leaves fillPaint in STROKE style.
        fillPaint.setStyle(Paint.Style.FILL);

        // In preview mode the filter is asked first with count 1 and, after k items are handled,
        // with count k+1; a true answer stops drawing right there. After the loop it is called
        // once more with (total, total), and that result is ignored.
        if (previewMode && highlightFilter != null && highlightFilter.isSlotHighlighted(1, items.size()))
        {
            return;
        }

        int index = 0;
        for (PhotoItem item : items)
        {
            PointF percentLocation = item.getLocation();
            Bitmap bitmap = item.getBitmap();
            // skip items without a usable bitmap
            if(bitmap == null || bitmap.isRecycled())
            {
                // Index still advances for skipped items, so it keeps matching list positions,
                // which dragIndex and scaleIndex refer to.
                ++index;
                continue;
            }

            float maxD = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 1024f;
            float itemScale = item.getScale() * scale / maxD;
            float hw = bitmap.getWidth() / 2f;
            float hh = bitmap.getHeight() / 2f;

            canvas.save();

            float px = sx + percentLocation.x * width;
            float py = sy + percentLocation.y * height;
            // Rotation and scale pivot on the item centre, and the translate then makes the origin
            // that centre, so the rectangles below are centred on (0,0).
            canvas.rotate(item.getAngle(), px, py);
            canvas.scale(itemScale, itemScale, px, py);
            canvas.translate(px, py);
            // Shadow rectangle covers the bitmap plus the border.
            item.getBounds().set(
                    -hw - borderWidth,
                    -hh - borderWidth,
                    hw + borderWidth,
                    hh + borderWidth);
            canvas.drawRect(item.getBounds(), shadowPaint);

            fillPaint.setColor(Color.WHITE);
            // Reuses the bounds for a white frame one unit wider. This larger rectangle is the one
            // left in the bounds for findItemAt and the outline.
            item.getBounds().set(
                    -hw - borderWidth - 1,
                    -hh - borderWidth - 1,
                    hw + borderWidth + 1,
                    hh + borderWidth + 1);
            canvas.drawRect(item.getBounds(), fillPaint);

            canvas.drawBitmap(bitmap, null, new RectF(-hw, -hh, hw, hh), null);

            if (!previewMode && (index == dragIndex || index == scaleIndex))
            {
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setColor(highlightColor);
                // Divided by itemScale so the outline is about 5 pixels wide after the canvas
                // scaling.
                fillPaint.setStrokeWidth(5.0f / itemScale);
                canvas.drawRect(item.getBounds(), fillPaint);
            }

            canvas.restore();

            ++index;

            if (previewMode && highlightFilter != null && highlightFilter.isSlotHighlighted(index + 1, items.size()))
            {
                return;
            }
        }

        if (previewMode && highlightFilter != null)
            highlightFilter.isSlotHighlighted(items.size(), items.size());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // One finger starts a drag on the photo under it.
                if (event.getPointerCount() == 1)
                {
                    dragIndex = findItemAt(event.getX(), event.getY());
                    if (dragIndex >= 0)
                    {
                        int lastIndex = items.size() - 1;
                        if (dragIndex != lastIndex)
                        {
                            // Adding first and then removing the earlier position moves the item
                            // to the end so it draws on top; with 4 items, touching index 1 leaves
                            // that item at index 3, which is lastIndex.
                            items.add(items.get(dragIndex));
                            items.remove(dragIndex);
                            dragIndex = lastIndex;
                        }

                        dragStartPoint.set(items.get(dragIndex).getLocation());
                        touchOrigin.set(event.getX(), event.getY());

                        if (editStateListener != null) {
                            editStateListener.onEditStateChanged(true);
                        }
                        return true;
                    }
                }
                else if (event.getPointerCount() == 2)
                {
                    dragIndex = -1;
                    scaleIndex = findItemAt(event.getX(0), event.getY(0));
                    if (scaleIndex >= 0)
                    {
                        int lastIndex = items.size() - 1;
                        if (scaleIndex != lastIndex)
                        {
                            items.add(items.get(scaleIndex));
                            items.remove(scaleIndex);
                            scaleIndex = lastIndex;
                        }

                        startScale = items.get(scaleIndex).getScale();
                        startDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                        startRotation = items.get(scaleIndex).getAngle();
                        // Starting finger angle in radians, measured from pointer 0 to pointer 1.
                        startAngle = (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));

                        if (editStateListener != null) {
                            editStateListener.onEditStateChanged(true);
                        }
                        return true;
                    }
                }
            }
            // A down event that hits no photo falls through and returns false.
            break;

            case MotionEvent.ACTION_MOVE:
            {
                if (dragIndex >= 0)
                {
                    // Pixel movement is turned into a fraction of the clip; for example, moving
                    // 100 pixels across a 1000-pixel-wide clip adds 0.1 to x.
                    float deltaX = (event.getX() - touchOrigin.x) / clipBounds.width();
                    float deltaY = (event.getY() - touchOrigin.y) / clipBounds.height();
                    items.get(dragIndex).getLocation().set(dragStartPoint.x + deltaX, dragStartPoint.y + deltaY);
                    return true;
                }
                else if (scaleIndex >= 0 && event.getPointerCount() == 2)
                {
                    float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // Scale follows the ratio of finger spacing; spreading from 200 to 300 pixels
                    // multiplies the starting scale by 1.5.
                    items.get(scaleIndex).setScale(startScale * (distance / startDistance));

                    // The change in finger angle is converted from radians to degrees and added to
                    // the item's starting rotation.
                    float angle = (float) ((float) (Math.atan2(event.getY(1) - event.getY(0),
                            event.getX(1) - event.getX(0)) - startAngle) * 180f / Math.PI);
                    items.get(scaleIndex).setAngle(startRotation + angle);

                    return true;
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Clearing both indexes removes the outline on the next draw and ends any gesture.
                dragIndex = -1;
                scaleIndex = -1;

                if (editStateListener != null) {
                    editStateListener.onEditStateChanged(false);
                }
                return true;
            }
        }

        return false;
    }
}
