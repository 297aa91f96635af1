/*
 * Activity base that plays horizontal slide animations when it starts another activity and when it
 * finishes. Starts slide in from the right and out to the left unless a subclass calls
 * setReverseSlide(true), which flips them. finish always uses the left-to-right pair, whatever the
 * flag says.
 */
package com.teltario.selfie.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.selfiemaster.R;

public class SlidingActivity extends Activity {

    private boolean reverseSlide = false;

    private void applyTransition() {
        int in, out;
        if (reverseSlide) {
            in = R.anim.in_from_left;
            out = R.anim.out_to_right;
        } else {
            in = R.anim.in_from_right;
            out = R.anim.out_to_left;
        }
        // This takes effect only right after a start or finish call, which is why each override
        // calls it after super.
        overridePendingTransition(in, out);
    }

    protected void setReverseSlide(boolean reverseSlide) {
        this.reverseSlide = reverseSlide;
    }

    @Override
    public void finish() {
        super.finish();
        // Always use reverse in and out
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        applyTransition();
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // The caller's options Bundle is replaced by null, so only applyTransition sets the
        // animation.
        super.startActivity(intent, null);
        applyTransition();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        applyTransition();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, null);
        applyTransition();
    }

}
