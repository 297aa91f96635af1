/*
 * Abstract base for collage renderers that also act as touch listeners. It holds the state every
 * renderer shares: the photo list, the border width, the clip rectangle and three optional
 * callbacks. draw() copies the canvas clip bounds into clipBounds and then hands off to
 * drawContent, so subclasses can only rely on clipBounds after draw has run at least once.
 */
package com.teltario.collage.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.teltario.collage.photo.PhotoItem;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

public abstract class BaseCollageView implements View.OnTouchListener
{
    // Called while drawing in preview mode; returning true stops the drawing
    public static interface OnHighlightFilter
    {
        boolean isSlotHighlighted(int count, int total);
    }

    public static interface OnEditStateListener {
        void onEditStateChanged(boolean dragging);
    }

    public static interface OnChangeListener
    {
        void onChanged();
    }

    /**
     * Static, so every instance shares one value, and each constructor call reloads it from
     * resources.
     */
    protected static int highlightColor;

    protected ArrayList<PhotoItem> items = new ArrayList<>();

    private Context context;

    protected float borderWidth = 0f;

    protected Rect clipBounds = new Rect();

    protected OnEditStateListener editStateListener;

    protected OnHighlightFilter highlightFilter;

    public boolean previewMode = false;

    protected OnChangeListener changeListener;

    public BaseCollageView(Context context)
    {
        this.context = context;
        highlightColor = context.getResources().getColor(R.color.clg_aspect_highlight);
    }

    public void setBorderWidth(float width)
    {
        // Negative widths are clamped to zero, so borderWidth is never below 0.
        if (width < 0) {
            borderWidth = 0;
        } else {
            borderWidth = width;
        }
    }

    protected abstract void drawContent(Canvas canvas);

    public void setChangeListener(OnChangeListener listener)
    {
        this.changeListener = listener;
    }

    public void setHighlightFilter(OnHighlightFilter filter) {
        highlightFilter = filter;
    }

    public void setEditStateListener(OnEditStateListener listener)
    {
        editStateListener = listener;
    }

    public void setItems(ArrayList<PhotoItem> items)
    {
        // Null empties the current list in place; any other list replaces the reference, so the
        // view then works on the caller's own list object.
        if (items == null)
        {
            this.items.clear();
            return;
        }

        this.items = items;
    }

    public void draw(Canvas canvas)
    {
        // Records the clip rectangle before drawing, because drawContent and the touch handling
        // both take their pixel positions from it.
        canvas.getClipBounds(clipBounds);

        drawContent(canvas);
    }
}
