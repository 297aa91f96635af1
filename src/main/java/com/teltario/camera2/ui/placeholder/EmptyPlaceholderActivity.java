/*
 * Placeholder activity whose only work on creation is setting empty_layout as its content view.
 */
package com.teltario.camera2.ui.placeholder;

import android.app.Activity;
import android.os.Bundle;

import com.teltario.selfiemaster.R;

public class EmptyPlaceholderActivity extends Activity {

        @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.empty_layout);
    }
}
