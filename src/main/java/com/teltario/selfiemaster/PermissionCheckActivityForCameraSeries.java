/*
 * Forwards to a target activity once a set of permissions is held. The permissions, the target
 * class name and an optional action are read from the starting intent. The check runs on create,
 * after any started activity returns, and after a system permission dialog answers.
 * getRequiredPermissions overrides the base PermissionActivity and parses the intent on its first
 * call. Without a usable target it falls back to SelfieMasterActivity with an empty permission
 * list.
 */
package com.teltario.selfiemaster;

import android.content.Intent;
import android.os.Bundle;

import com.teltario.selfiemaster.beautylive.PermissionUtils;

public class PermissionCheckActivityForCameraSeries extends PermissionUtils.PermissionActivity{

    public static String EXTRA_PERMISSIONS = "permission";
    public static String EXTRA_REDIRECT_TARGET = "redirect_target";
    public static String EXTRA_REDIRECT_TARGET_MODE = "redirect_target_mode";

    private Class redirectTarget = SelfieMasterActivity.class;
    private String redirectAction;
    private String[] permissions;

    private void parseIntent(){
        Intent intent = getIntent();
        // The permission list and action are taken only when the target class name resolves. An
        // unknown name leaves targetFound false and triggers the fallback.
        boolean targetFound = false;

        if(intent != null){
            String targetPath = intent.getStringExtra(EXTRA_REDIRECT_TARGET);

            if(targetPath != null){
                try {
                    redirectTarget = Class.forName(targetPath);
                    permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
                    redirectAction = intent.getStringExtra(EXTRA_REDIRECT_TARGET_MODE);
                    targetFound = true;
                    // A target without a permission extra gets an empty list rather than null.
                    if(permissions == null){
                        permissions = new String[0];
                    }
                } catch (ClassNotFoundException e) {

                }
            }
        }

        if(!targetFound){
            redirectTarget = SelfieMasterActivity.class;
            permissions = new String[0];
        }

    }

    private void redirectToTarget(){
        Intent intent = new Intent();

        intent.setClass(PermissionCheckActivityForCameraSeries.this, redirectTarget);
        // CLEAR_TOP reuses an existing instance of the target in the task and closes the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(redirectAction != null){
            intent.setAction(redirectAction);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected String[] getRequiredPermissions() {
        // Parses only on the first call. parseIntent assigns a non-null array on every path, so
        // later calls return the cached list.
        if(permissions == null){
            parseIntent();
        }
        return permissions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(PermissionUtils.hasPermissions(this, getRequiredPermissions())){
            redirectToTarget();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If nothing is missing it redirects immediately. Otherwise the activity stays until a
        // later callback finds all permissions held.
        if(PermissionUtils.hasPermissions(this, getRequiredPermissions())){
            redirectToTarget();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        if(PermissionUtils.hasPermissions(this, getRequiredPermissions())){
            redirectToTarget();
        }
    }

}
