/*
 * Full-screen pager of media items with an action bar and an edit, share and delete control bar.
 * onCreate requests storage permissions, takes SELECTED_PATHS from the intent on first creation or
 * from saved state after recreation, and sets the layout. The pager is set up from
 * onWindowFocusChanged each time the window gains focus, unless a permission was refused with no
 * rationale offered. toggleControls shows or hides both bars together. onViewPagerReady and
 * onClick do nothing here, and getCurrentUri and canEdit return null and false.
 */
package com.teltario.mediaviewer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.teltario.ui.BaseActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.beautylive.PermissionUtils;

import java.util.ArrayList;

public class ViewPagerActivity extends BaseActivity
                               implements View.OnClickListener{
    static final String TAG = ViewPagerActivity.class.getSimpleName();
    /**
     * Read and write external storage, requested in onCreate and passed to PermissionUtils on
     * return from settings.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
   
    ViewPager viewPager;

    protected ImageButton editButton;
    protected ImageButton shareButton;
    protected ImageButton deleteButton;
    protected ImageButton homeButton;
    protected View controlBar;

    protected View actionBarContainer;

    /**
     * Reset to false by initViews; toggleControls flips it together with both bars.
     */
    protected boolean controlsVisible;

    /**
     * Saved under SELECTED_PATHS so recreation keeps the list.
     */
    protected ArrayList<String> selectedPaths = null;

    /**
     * Set when a refusal offers no rationale; while true, onWindowFocusChanged skips pager setup.
     */
    protected boolean permissionDenied;

    /**
     * Starts with the control bar hidden; the action bar keeps the visibility it has in the
     * layout.
     */
    private void initViews() {
        controlBar = this.findViewById(R.id.mediaviewer_activity_control);
        this.controlsVisible = false;
        controlBar.setVisibility(View.INVISIBLE);
        editButton = (ImageButton)findViewById(R.id.mediaviewer_edit_action);
        editButton.setOnClickListener(this);
        shareButton = (ImageButton)findViewById(R.id.mediaviewer_share_action);
        shareButton.setOnClickListener(this);
        deleteButton = (ImageButton)findViewById(R.id.mediaviewer_delete_action);
        deleteButton.setOnClickListener(this);

        // actionbar
        actionBarContainer = findViewById(R.id.mediaviewer_actionbar_container);
        actionBarContainer.setBackgroundColor(getResources().getColor(R.color.mediaviewer_pcv_background, null));
        homeButton = (ImageButton)findViewById(R.id.mediaviewer_actionbar_home);
        homeButton.setOnClickListener(this);

        applyNotchPadding();
    }

    private void applyNotchPadding() {
        if (DeviceInfo.hasNotch(this)) {
            View padding = actionBarContainer.findViewById(R.id.view_notch_feature);
            ViewGroup.LayoutParams layoutParams = padding.getLayoutParams();
            layoutParams.height = ScreenUtils.getStatusBarHeight(this);
            padding.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only type 1, the edit button, is handled, and other types are ignored; false uses GONE, so
     * the button gives up its space.
     */
    protected void setButtonVisibility(int type, boolean visibility) {
        if(type == 1) {
            editButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    protected void onViewPagerReady() {
    }

    /**
     * Runs on every focus gain, so initViews finds the views again, re-sets listeners and hides
     * the control bar each time.
     */
    protected void setupViewPager() {
        initViews();
        // The view is cast to MediaViewPager, so the layout must declare that type.
        viewPager = (MediaViewPager)findViewById(R.id.mediaviewer_viewpager);

        Log.d(TAG, "test2");
    }

    protected Uri getCurrentUri() {
        return null;
    }

    protected boolean canEdit() {
        return false;
    }

    protected void toggleControls() {
        if(this.controlsVisible) {
            this.controlsVisible = false;
            actionBarContainer.setVisibility(View.INVISIBLE);
            controlBar.setVisibility(View.INVISIBLE);
        } else {
            this.controlsVisible = true;
            actionBarContainer.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When PermissionUtils.onSettingsResult returns true for this result, the activity
        // finishes.
        if (PermissionUtils.onSettingsResult(this, requestCode, PERMISSIONS)) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ViewPagerActivity onCreate");
        // Permission results arrive later in onRequestPermissionsResult.
        PermissionUtils.requestPermissions(this, PERMISSIONS);

		if (getActionBar() != null) {
	        getActionBar().hide();
	        getWindow().getDecorView().invalidate();
	    }
		
		Intent intent = getIntent();
	    // Extras are read only on first creation. After recreation the saved paths are restored.
	    if (intent != null && savedInstanceState == null) {
	    	Log.d(TAG, "ViewPagerActivity onCreate: get selectedFile params");
	        // The extra must be an ArrayList of strings for this unchecked cast to hold.
	        selectedPaths = (ArrayList<String>) intent.getSerializableExtra("SELECTED_PATHS");
	    } else if (savedInstanceState != null) {
	        selectedPaths = savedInstanceState.getStringArrayList("SELECTED_PATHS");
	    }
	    super.onCreate(savedInstanceState);
        // set full screen flags
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.mediaviewer_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Home pops one entry from getFragmentManager's back stack if there is one,
            	// otherwise finishes.
            	if(getFragmentManager().getBackStackEntryCount() > 0) {
            		getFragmentManager().popBackStack();
            	} else {
                    finish();
            	}
                return true;
            default:
                break;
        }

        return false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtils.handlePermissionResult(this, permissions, grantResults);
        // only the first refused permission is checked
        boolean denied = false;
        // Empty results leave granted false, so the activity finishes.
        boolean granted = grantResults.length > 0;
        // The loop indexes grantResults by position in permissions, stopping at the first refusal.
        for(int i = 0;i < permissions.length; i ++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    denied = true;
                }
                break;
            }
        }

        // Any other outcome, except every permission granted, finishes the activity.
        if(denied) {
            // Example: read granted and write refused with no rationale sets this flag and keeps
            // the activity open; a refusal where a rationale can be shown finishes it instead.
            permissionDenied = true;
        } else {
            permissionDenied = false;
            if (!granted) {
                finish();
            }
        }
    }

	@Override
    protected void onResume() {
		Log.d(TAG, "ViewPagerActivity onResume");
        super.onResume();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putStringArrayList("SELECTED_PATHS", selectedPaths);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        Log.d(TAG, "onWindowFocusChanged: hasFocus" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain, not just the first, for as long as permissions were not
        // refused without rationale.
        if (hasFocus && !permissionDenied) {
           setupViewPager();
        }
    }
}
