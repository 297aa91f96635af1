/*
 * Asks the user for the overlay permission when it is missing, using a dialog built once in
 * onCreate. The positive button opens the system overlay-permission screen for this package, and
 * any activity result then finishes the activity. The negative button, or cancelling the dialog,
 * finishes it at once. If the permission is already granted at creation, nothing is shown. The
 * service launches this activity after setting widget mode 3.
 */
package com.teltario.livebeautywidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.DialogHelper;

public class OverlayCheckActivity extends Activity {
    static final String TAG = "OverlayCheckActivity";

    AlertDialog overlayDialog = null;

    /**
     * Finishes on any result, whatever the request code or result code; the service's next
     * startView handles mode 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Settings.canDrawOverlays(OverlayCheckActivity.this)) {
            if (overlayDialog == null) {
                overlayDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppThemeDialog))
                        .setTitle(R.string.request_permission_alert_title)
                        .setMessage(Html.fromHtml(getString(R.string.permission_denied_system_overlay)))
                        .setPositiveButton(R.string.title_activity_beauty_live_settings,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "onDialog OK");
                                        // The "package:" URI opens the settings page for this app
                                        // instead of the general overlay list.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + OverlayCheckActivity.this.getPackageName()));
                                        startActivityForResult(intent, 300);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "onDialog Cancel");
                                finish();
                            }
                        })
                        .create();

                overlayDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "onDialog CancelListener");
                        finish();
                    }
                });
            }
            overlayDialog.show();
            DialogHelper.styleDialog(overlayDialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog window from outliving the activity.
        if (overlayDialog != null) {
            overlayDialog.dismiss();
        }
    }
}
