package com.teltario.selfiemaster.beautylive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.SelfieMasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission management for SelfieMaster
 *
 * This class takes care of requesting and handling permissions.
 */
public class PermissionUtils {

    /**
     * Only one dialog exists at a time. showPermissionDialog returns early while this one is
     * showing.
     */
    private static AlertDialog permissionDialog;

    public static void restartMainActivity(Activity sourceActivity) {
        Intent intent = new Intent(sourceActivity, SelfieMasterActivity.class);
        // CLEAR_TOP reuses an existing SelfieMasterActivity in the task and drops the activities
        // above it. The source activity is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sourceActivity.startActivity(intent);
        sourceActivity.finish();
    }

    /**
     * Request the given permission group from the user.
     *
     * This method checks for the current grant status and
     * requests any un-granted permissions.
     *
     * @param activity The Activity that is requesting the permission(s).
     * @param permissionsNeeded An array of permissions to be checked and requested.
     */
    public static void requestPermissions(Activity activity, String[] permissionsNeeded) {
        // Nothing happens when every permission is already granted.
        if (!hasPermissions(activity, permissionsNeeded)) {
            // A denied permission that was asked before and now gets no rationale means the system
            // prompt would not appear again. In that case the Settings dialog is shown instead.
            if (!shouldShowRationale(activity, permissionsNeeded)) {
                // Results come back through handlePermissionResult, which does not check this
                // request code.
                activity.requestPermissions(permissionsNeeded, 123);
            } else {
                showPermissionDialog(activity, permissionsNeeded);
            }
        }
    }

    /**
     * Should be called in all {@Activity#onRequestPermissionsResult(int, String[], int[])} overrides
     * that initiated a permission request.
     *
     * If the user denied any permission, either shows the dialog asking the user to allow
     * the permission in Settings, or restarts the main activity.
     *
     * @param activity The source Activity to handle.
     * @param requestedPermissions The permissions requested by the source Activity.
     * @param grantResults The permission grant status.
     */
    public static void handlePermissionResult(Activity activity, String[] requestedPermissions, int[] grantResults) {
        // Permissions are marked before the results are checked, so later shouldShowRationale
        // calls know they were already asked.
        for(int i = 0; i < requestedPermissions.length; ++i) {
            markPermissionRequested(activity, requestedPermissions[i]);
        }

        // Empty arrays, as from an interrupted request, take no action. Only the first denied
        // permission decides what happens, and the method returns after it.
        for (int i = 0; i < requestedPermissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // No rationale right after a denial means further prompts are blocked, so only
                // Settings can grant the permission. Otherwise the main activity is restarted.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, requestedPermissions[i])) {
                    showPermissionDialog(activity, requestedPermissions);
                } else {
                    PermissionUtils.restartMainActivity(activity);
                }
                return;
            }
        }
    }

    /**
     * Mark a permission request on SharedPreference.
     */
    public static void markPermissionRequested(Context context, String permission) {
        // Stored per permission name in the "permission" prefs file and never cleared. commit
        // writes synchronously and is skipped when the flag is already set.
        SharedPreferences sharedPref = context.getSharedPreferences("permission", Context.MODE_PRIVATE);
        if(!sharedPref.getBoolean(permission, false)) {
            sharedPref.edit().putBoolean(permission, true).commit();
        }
    }

    /**
     * Should be called in all {@Activity#onActivityResult(int, int, Intent)} overrides that may be
     * invoked from the user navigating to the system settings UI.
     *
     * If user is returning from the settings UI and has not granted all permissions,
     * shows the permission dialog again.
     *
     * @return true if the requestCode has been handled; false otherwise
     */
    public static boolean onSettingsResult(Activity activity, int requestCode, String[] permissions) {
        // 456 is the request code showPermissionDialog uses to open Settings. Returns true for it
        // even when the dialog is shown again.
        if (requestCode == 456) {
            if (!PermissionUtils.hasPermissions(activity, permissions)){
                PermissionUtils.showPermissionDialog(activity, permissions);
            }
            return true;
        }
        return false;
    }

    /**
     * An empty array counts as fully granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            int status = ContextCompat.checkSelfPermission(context, permission);
            if(status != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * checks if rational necessary
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        // Returns true only when some denied permission was requested before and now gets no
        // rationale.
        for (String permission : PermissionUtils.getDeniedPermissions(activity, permissions)) {
            boolean permissionRequested = wasPermissionRequested(activity, permission);
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (permissionRequested && !shouldShowRequestPermissionRationale) {
                return true;
            }
        }
        return false;
    }

    public static boolean wasPermissionRequested(Context context, String permission) {
        SharedPreferences sharedPref = context.getSharedPreferences("permission", Context.MODE_PRIVATE);

        return sharedPref.getBoolean(permission, false);
    }

    /**
     * Keeps the input order. The result is empty when everything is granted.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        String[] result = new String[deniedPermissions.size()];
        deniedPermissions.toArray(result);
        return result;
    }


    /**
     * Show the dialog asking the user to grant the listed permissions in the app settings
     */
    public static void showPermissionDialog(final Activity activity, String[] permissions) {
        if (permissionDialog != null && permissionDialog.isShowing()) return;

        String message = "";
        // Builds an HTML list with one "- label" line per known permission, joined by <br> with no
        // separator before the first. Unknown permissions add no label and are only logged.
        for (final String permission : permissions) {
            if (!permission.equals(permissions[0])) {
                message += "<br>";
            }
            switch (permission) {
                case Manifest.permission.CAMERA:
                    message += "- " + activity.getString(R.string.permission_camera);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    message += "- " + activity.getString(R.string.permission_storage);
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    message += "- " + activity.getString(R.string.permission_microphone);
                    break;
                default:
                    Log.e("PermissionUtils", "Unhandled permission: " + permission);
                    break;
            }
        }
        // The list is put into the message string and parsed as HTML. The dialog cannot be
        // cancelled, so the user must press one of its buttons.
        permissionDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(R.string.permission_request_title_2)
                .setMessage(Html.fromHtml(activity.getString(R.string.permission_request_message_2, message)))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns the user to the main activity.
                        PermissionUtils.restartMainActivity(activity);
                    }
                })
                .setPositiveButton(R.string.title_activity_beauty_live_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in Settings. The result arrives with code
                        // 456 for onSettingsResult.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.putExtra(":settings:fragment_args_key", "permission_settings");
                        intent.putExtra(":settings:fragment_args_key_highlight_times", 3);
                        activity.startActivityForResult(intent, 456);
                    }
                })
                .setCancelable(false)
                .show();

        DialogHelper.styleDialog(permissionDialog);
    }

    /**
     * Abstract helper class for any Activity that requires permission runtime request.
     * Must override {@link PermissionActivity#getRequiredPermissions()} and call {@link PermissionActivity#onCreate(Bundle)} at onCreate method.
     */
    public static abstract class PermissionActivity extends Activity {
        /**
         * These permissions are requested in onCreate and checked again on return from Settings.
         */
        protected abstract String[] getRequiredPermissions();

        /**
         * If the need to override, this method MUST be call directly in original implemention.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PermissionUtils.requestPermissions(this, getRequiredPermissions());
        }

        /**
         * If the need to override, this method MUST be call directly in original implemention.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // requestCode is ignored, so every permission result is handled here.
            handlePermissionResult(this, permissions, grantResults);
        }

        /**
         * If the need to override, this method MUST be call directly in original implemention.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every activity result is passed on. Only code 456 acts, and resultCode is ignored.
            onSettingsResult(this, requestCode, getRequiredPermissions());
        }
    }

}
