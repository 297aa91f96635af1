/*
 * Gates the camera app on the camera, storage and audio permissions. On create and on each resume
 * it checks them. If all are held, it finishes: it either starts SelfieMasterActivity again when
 * the starting intent has needRestartApp, or returns RESULT_OK to its caller. Otherwise it shows
 * an explanation with a grant button. Depending on PermissionUtils.shouldShowRationale, the button
 * either requests the denied permissions from the system or opens this app's page in system
 * settings. After the system permission dialog answers, it finishes whatever the outcome.
 */
package com.teltario.selfiemaster;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.selfiemaster.beautylive.PermissionUtils;

public class PermissionCheckActivity extends Activity implements View.OnClickListener{

    private TextView titleView;
    private TextView descriptionView;
    private Button grantButton;
    private ImageView iconView;
    private Button closeButton;

    /**
     * Shows or hides the explanation controls together. The close button is hidden in every case.
     */
    private void setControlsVisibility(int visibility){
        titleView.setVisibility(visibility);
        descriptionView.setVisibility(visibility);
        grantButton.setVisibility(visibility);
        iconView.setVisibility(visibility);

        closeButton.setVisibility(View.GONE);
    }

    /**
     * Returns true only after the activity has been finished, so callers must stop their own setup
     * when it does.
     */
    private boolean checkPermissionsAndProceed() {
        if(!PermissionUtils.hasPermissions(this, getRequiredPermissions())) {
            return false;
        } else {
            finishWithResult();
        }

        return true;
    }

    private void bindViews(){
        titleView = (TextView)findViewById(R.id.request_permission_alert_title_textview);
        // Both texts are formatted with the app name. The description is parsed as HTML so markup
        // in the string resource is rendered.
        titleView.setText(getString(R.string.permission_request_title_1,getString(R.string.app_name)));

        descriptionView = (TextView)findViewById(R.id.request_permission_alert_descript_textview);
        descriptionView.setText(Html.fromHtml(getString(R.string.permission_request_message_1,getString(R.string.app_name))));

        grantButton = (Button) findViewById(R.id.grantPermissionButton);
        iconView = (ImageView)findViewById(R.id.permission_icon_imageView);
        closeButton = (Button)findViewById(R.id.closePermissionButton);
    }

    private void finishWithResult()
    {
        String err_msg="";
        Intent tmpIntent=getIntent();

        boolean restart_camera=false;

        if(tmpIntent!=null){
            String restart_camera_key="needRestartApp";
            // SelfieMasterActivity sets needRestartApp when it redirects here on first launch. In
            // that case the main screen is started again instead of returning a result.
            restart_camera=tmpIntent.getBooleanExtra(restart_camera_key,false);
        }


        if(restart_camera) {

            Intent i = new Intent();
            i.setClass(this,SelfieMasterActivity.class);

            startActivity(i);

            err_msg="PermissionCheckActivity, Restart CameraApp";
        }else{
            // Hands the starting intent back as the result data.
            setResult(Activity.RESULT_OK,getIntent());
            err_msg="PermissionCheckActivity, Set Result and back to Camera App.";
        }
        Log.i("SelfieMaster", err_msg);


        finish();

    }


    private void requestMissingPermissions()
    {
        String denied_list[]=PermissionUtils.getDeniedPermissions(getApplicationContext(),getRequiredPermissions());
        // With nothing denied there is nothing to ask, so it finishes at once. Otherwise request
        // code 1 routes the answer to onRequestPermissionsResult.
        if(denied_list.length==0)
            finishWithResult();
        else
            requestPermissions(denied_list, 1);
    }

    public void applyLayout(){
        final Configuration configuration = getResources().getConfiguration();
        // Landscape gets its own layout. Both layouts must contain every view id used by
        // bindViews.
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_peremission_check_land);
        }else{
            setContentView(R.layout.activity_peremission_check);
        }
    }

    public String[] getRequiredPermissions()
    {
        String array[];
        array=new String[]
                {
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                };

        return array;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of any started activity, including the settings screen opened with
        // code 456, to PermissionUtils with the full permission list.
        PermissionUtils.onSettingsResult(this, requestCode, getRequiredPermissions());
    }

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.grantPermissionButton){
            // When shouldShowRationale is false, it requests the denied permissions in place and
            // disables the button against repeat taps. Otherwise it opens the app-details settings
            // screen.
            if(!PermissionUtils.shouldShowRationale(this, getRequiredPermissions())){
                    requestMissingPermissions();
                    v.setEnabled(false);
            }else{


                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));

                // Targets the platform Settings app-details component and passes fragment extras
                // naming the permission settings entry. If the start throws, the error is printed
                // and the tap has no further effect.
                intent.setClassName("com.android.settings","com.android.settings.applications.InstalledAppDetails");
                intent.putExtra("package", getPackageName());
                intent.putExtra(":settings:fragment_args_key","permission_settings");
                intent.putExtra(":settings:fragment_args_key_highlight_times", 3);

                try {
                    startActivityForResult(intent, 456);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            }
        }

        if (v.getId() == R.id.closePermissionButton){
            Log.i("SelfieMaster","PermissionCheckActivity, press CLOSE");
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLayout();

        // Everything is already granted and the activity has finished, so no views are bound.
        if(checkPermissionsAndProceed()){
            return;
        }

        bindViews();

        if(grantButton != null) {
            grantButton.setOnClickListener(this);
        }

        setControlsVisibility(View.VISIBLE);



    }


    @Override
    protected void onPause() {
        super.onPause();

        Log.i("SelfieMaster","PermissionCheckActivity, On Pause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
            case 1: {
                // Every requested permission is marked as requested through PermissionUtils,
                // granted or not. The results array is not read, and the activity then finishes.
                for(String perm : permissions){
                    PermissionUtils.markPermissionRequested(this, perm);
                }

                finishWithResult();
                break;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.i("SelfieMaster","PermissionCheckActivity, On Resume");
        // Picks up permissions granted while away, such as in the settings screen, and finishes as
        // soon as all are held.
        if(checkPermissionsAndProceed()){
            return;
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i("SelfieMaster","PermissionCheckActivity, On Stop");
    }
}
