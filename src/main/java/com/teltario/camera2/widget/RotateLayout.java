/*
 * Rotates its first child by 0, 90, 180 or 270 degrees, set through setMode, and reports the
 * child's rotated size as its own. onMeasure measures the child with swapped specs for quarter
 * turns. It then sets a rotation about the child's top-left corner plus a translation that moves
 * the rotated child back into this layout's bounds. onLayout lays the child out in its unrotated
 * orientation, and the mode is also forwarded to the child when it implements ModeSettable.
 * onFinishInflate must have wrapped the child before setMode is called.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * RotateLayout is a layout which can be rotated.
 */
public class RotateLayout extends ViewGroup
        implements ModeSettable {

    /**
     * Wraps one child, forwarding sizing, layout and transform calls to it and passing setMode on
     * only when the child supports it.
     */
    private class RotatedView implements ModeSettable {
        private View view;

        public RotatedView(View view) {
            this.view = view;
        }

        public int getMeasuredWidth() {
            return this.view.getMeasuredWidth();
        }

        public void setPivotX(float px) {
            this.view.setPivotX(px);
        }

        public void layoutView(int l, int t, int r, int b) {
            this.view.layout(l, t, r, b);
        }

        @Override
        public void setMode(int mode, boolean animated) {
            if (this.view instanceof ModeSettable) {
                ((ModeSettable) this.view).setMode(mode, animated);
            }
        }

        public int getMeasuredHeight() {
            return this.view.getMeasuredHeight();
        }

        public void setPivotY(float py) {
            this.view.setPivotY(py);
        }

        public View getView() {
            return this.view;
        }

        public void setTranslationX(float tx) {
            this.view.setTranslationX(tx);
        }

        public void setTranslationY(float ty) {
            this.view.setTranslationY(ty);
        }

        public void setRotation(float rotation) {
            this.view.setRotation(rotation);
        }
    }

    protected RotatedView rotatedView;
    /**
     * -1 means no mode yet. Any value other than 0, 90, 180 or 270 leaves the child unlaid-out and
     * this layout measured at 0x0.
     */
    private int rotation = -1;

    /**
     * The constructor of RotateLayout.
     *
     * @param context The context to access the resources of application.
     * @param attrs The attribute set of RotateLayout view.
     */
    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMode(int mode, boolean animated) {
        // Repeating the same mode does nothing, so the child is neither re-measured nor notified
        // again.
        if (this.rotation != mode) {
            this.rotation = mode;
            this.rotatedView.setMode(this.rotation, animated);
            // Size and translation depend on the rotation, so a new layout pass is needed for them
            // to change.
            requestLayout();
        }
    }

    /**
     * Called after a view and its children have been inflated from XML.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.rotatedView = new RotatedView(getChildAt(0));
        // A pivot at the child's top-left corner lets onMeasure place the rotated child with a
        // plain translation.
        this.rotatedView.setPivotX(0);
        this.rotatedView.setPivotY(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        switch (this.rotation) {
            default:
                return;
            case 90:
            case 270:
                // For quarter turns, the child's width is this layout's height and its height is
                // this layout's width; the rotation then turns it to fill w x h.
                this.rotatedView.layoutView(0, 0, h, w);
                break;
            case 0:
            case 180:
                this.rotatedView.layoutView(0, 0, w, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        switch (this.rotation) {
            case 0:
            case 180:
                measureChild(this.rotatedView.getView(), widthMeasureSpec, heightMeasureSpec);
                width = this.rotatedView.getMeasuredWidth();
                height = this.rotatedView.getMeasuredHeight();
                break;
            case 90:
            case 270:
                // The specs are swapped so the child is measured in its unrotated shape. E.g.
                // offered 200 wide and 1080 tall, the child is measured for 1080 by 200, and this
                // layout reports 200 by 1080.
                measureChild(this.rotatedView.getView(), heightMeasureSpec, widthMeasureSpec);
                width = this.rotatedView.getMeasuredHeight();
                height = this.rotatedView.getMeasuredWidth();
                break;
        }
        setMeasuredDimension(width, height);
        switch (this.rotation) {
            case 0:
                this.rotatedView.setTranslationX(0);
                this.rotatedView.setTranslationY(0);
                break;
            case 90:
                this.rotatedView.setTranslationX(0);
                // A -90 degree rotation about the top-left pivot leaves the child spanning y from
                // -height to 0, so shifting down by height brings it back into bounds.
                this.rotatedView.setTranslationY(height);
                break;
            case 180:
                // A half turn leaves the child above and to the left of the origin, so both axes
                // shift by the full size.
                this.rotatedView.setTranslationX(width);
                this.rotatedView.setTranslationY(height);
                break;
            case 270:
                // Rotating by -270, a quarter turn clockwise, puts the child at x from -width to
                // 0, hence the shift along X.
                this.rotatedView.setTranslationX(width);
                this.rotatedView.setTranslationY(0);
                break;
        }
        // Negated because View rotation is clockwise, so mode 90 turns the child counterclockwise.
        this.rotatedView.setRotation(-this.rotation);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state at once, without the delay used
        // inside scrolling containers.
        return false;
    }
}
