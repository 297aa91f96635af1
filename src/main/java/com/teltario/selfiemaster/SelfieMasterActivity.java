/*
 * Entry activity for the main feature page. On the first launch it only records the launch and
 * redirects to PermissionCheckActivity, which starts this activity again when done. On later
 * launches it picks a layout by device capability, resets the beauty-live level and builds the
 * MainPageController. Separately, a database update job is scheduled the first time onCreate sees
 * its flag unset in the "launch" preferences.
 */
package com.teltario.selfiemaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.teltario.selfie.ui.SlidingActivity;
import com.teltario.selfiemaster.beautylive.BeautyLiveFileNode;
import com.teltario.selfiemaster.devicecheck.AppConfig;
import com.teltario.selfiemaster.zenimoji.ZenimojiChecker;
import com.teltario.selfiemaster.job.DbUpdateScheduler;

public class SelfieMasterActivity extends SlidingActivity {

	/**
	 * Keeps the permission redirect from starting twice.
	 */
	boolean redirectStarted=false;
    private MainPageController mainPageController;

    boolean mainPageEnabled=true;

    private void resetBeautyLiveLevel()
    {
        BeautyLiveFileNode.resetLevel(this);
    }


    private void redirectToPermissionCheck()
    {

        if(redirectStarted)
            return;
        mainPageEnabled=false;


        redirectStarted=true;
        Intent intent = new Intent();
        intent.setClass(this, PermissionCheckActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("needRestartApp",true);

        Log.i("SelfieMaster", "Ready redirect to permission request page");


        startActivity(intent);
        // Finishing here removes this instance, so the permission screen later starts a fresh one.
        finish();

    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences("launch",Context.MODE_PRIVATE);
        boolean hasBeenLaunched = pref.getBoolean("has_been_launched",false);
        boolean isDbUpdateJobScheduled = pref.getBoolean("update_db_jb_scheduled",false);

        Log.i("SelfieMaster", "SelfieMasterActivity: onCreate, hasBeenLaunched = " + hasBeenLaunched
        + ", updateDBJobScheduled = " + isDbUpdateJobScheduled);
        if(hasBeenLaunched){
            int resId = R.layout.main_selfiemaster;
            // Layout priority: the variant used when ZenimojiChecker.isZenimojiInstalled returns
            // true, then the one without beauty video when AppConfig reports it unsupported, else
            // the default.
            if (ZenimojiChecker.isZenimojiInstalled(this)) {
                resId = R.layout.main_selfiemaster_zenimoji;
            } else if (!AppConfig.getInstance().isBeautyVideoSupported()) {
                resId = R.layout.main_selfiemaster_without_beautyvideo;
            }
            setContentView(resId);



            resetBeautyLiveLevel();

            mainPageController = new MainPageController(this);
        }else{
        	// The flag is stored before redirecting, so the next onCreate, including the one
        	// started from the permission screen, takes the main-page branch.
        	pref.edit().putBoolean("has_been_launched", true).apply();
        	redirectToPermissionCheck();
        }



        // Runs on both branches, including the first launch that redirects away. The stored flag
        // stops later launches from scheduling the job again.
        if(!isDbUpdateJobScheduled) {
            pref.edit().putBoolean("update_db_jb_scheduled", true).apply();
            DbUpdateScheduler.scheduleDbUpdate(this, 0);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("SelfieMaster","SelfieMasterActivity: onDestroy");
        // The controller is null when onCreate took the redirect branch.
        if(mainPageController != null) {
            mainPageController.logDispatch();
        }
        mainPageController = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        Log.i("SelfieMaster","SelfieMasterActivity: onResume");
        mainPageController.refreshBackground();


    }





}
