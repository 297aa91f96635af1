package com.teltario.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that host support-library fragments (getSupportFragmentManager).
 */
public class BaseActivity extends FragmentActivity {
}
