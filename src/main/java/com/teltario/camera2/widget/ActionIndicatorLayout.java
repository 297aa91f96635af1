/*
 * Wraps a recording indicator child found after inflation and forwards show, hide, pause and
 * resume calls to it. Showing starts recording and then makes the child visible, and hiding stops
 * it and sets the child to GONE. It also aligns its children left or right from the rotation value
 * given to setMode. Every forwarding method needs onFinishInflate to have run first, because the
 * child reference is null until then.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.selfiemaster.R;

public class ActionIndicatorLayout extends LinearLayout implements ModeSettable {

    RecordingIndicatorLayout indicatorLayout;

    public void startIndicator() {
        indicatorLayout.loadDrawables();
    }

    public ActionIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMode(final int mode, boolean animation) {
        // Values other than 0, 90, 180 and 270 keep this default of false and so align left; only
        // 90 and 180 align right.
        boolean isRight = false;
        switch (mode) {
            case 0:
                isRight = false;
                break;
            case 90:
                isRight = true;
                break;
            case 180:
                isRight = true;
                break;
            case 270:
                isRight = false;
                break;
        }
        setGravity((isRight) ? Gravity.RIGHT : Gravity.LEFT);
    }

    public void setTitle(String title) {
    }

    public void clearState(){
    }

    public void showIndicator() {
        indicatorLayout.startRecording();
        indicatorLayout.setVisibility(View.VISIBLE);
    }
    public void hideIndicator() {
        indicatorLayout.stopRecording();
        indicatorLayout.setVisibility(View.GONE);
    }
    public void pauseIndicator() {
        indicatorLayout.pauseRecording();
    }
    public void resumeIndicator(){
        indicatorLayout.resumeRecording();
    }
    /**
     * clearState runs before the indicator is stopped and hidden, so a dismissed bar ends up with
     * its indicator GONE.
     */
    public void dismiss() {
        clearState();
        hideIndicator();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicatorLayout = (RecordingIndicatorLayout) findViewById(R.id.recording_indicator_layout);
    }
}
