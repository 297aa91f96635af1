/*
 * Drives the live beauty screen: the front camera preview, the page UI in MainPageController and a
 * list of launcher shortcuts. The constructor sets a one-time layout listener, the camera manager,
 * the view and the shortcut loader, in that order. Each resume opens the front camera; once it
 * opens, the preview is set to 1280x720 with continuous focus when supported and antibanding, then
 * started. Each pause closes it and writes level 0. When the loader reports its apps, the full
 * grid is shown and an AppLauncher picks the favorite list from them. Intensity changes go to the
 * file node and the stored preferences.
 */
package com.teltario.selfiemaster.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.SelfieFeature;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.AppUtils;
import com.teltario.selfiemaster.beautylive.BeautyLiveFileNode;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.beautylive.SurfaceCallback;
import com.teltario.selfiemaster.camera.params.AntiBandingMode;
import com.teltario.selfiemaster.camera.params.FocusMode;
import com.teltario.selfiemaster.camera2.CameraEventListener;
import com.teltario.selfiemaster.camera2.CameraManager2;
import com.teltario.selfiemaster.shortcut.ShortcutItem;
import com.teltario.selfiemaster.shortcut.EnableFloatingButtonDialog;
import com.teltario.selfiemaster.shortcut.LauncherAppLoader;
import com.teltario.selfiemaster.settings.BeautyLiveSettingsActivity;
import com.teltario.selfiemaster.view.BeautyIntensityBar;
import com.teltario.selfiemaster.view.MainPageController;

import java.util.ArrayList;
import java.util.List;

public class BeautyLiveController implements View.OnClickListener, LauncherAppLoader.LoadListener,
        AppLauncher.Listener, BeautyIntensityBar.IntensityChangeListener, MainPageController.ShortcutClickListener {

    private static final String TAG = "SelfieMaster";

    /**
     * Used as the analytics category when a shortcut app is launched.
     */
    private static final String featureName = SelfieFeature.BEAUTY_LIVE.name();

    private MainPageController liveView;
    private BeautyLiveActivity activity;
    private CameraManager2 camera;

    private LauncherAppLoader shortcutProvider;
    private AppLauncher appLauncher;
    private View previewView;
    /**
     * Set by onActivityPause and cleared by onActivityResume; it blocks handing a new surface to
     * the camera while paused.
     */
    private boolean paused = false;

    public BeautyLiveController(BeautyLiveActivity activity) {
        this.activity = activity;
        initListeners();
    }

    private void handleClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.main_page_more_live_btn:
                liveView.setPage(MainPageController.PageType.LIVE_SHORTCUT_PAGE);
                break;

            case R.id.mainpage_home_btn:
                // The home button goes through the activity's back handling, so it is also
                // swallowed while the beauty bar is visible.
                activity.onBackPressed();
                break;

            case R.id.live_shortcut_page_back:
                liveView.setPage(MainPageController.PageType.MAIN_PAGE);
                break;

            case R.id.btn_settings:
                openSettings();
                break;

            default:
                Log.w(TAG, "processClickEvent: Unknown clickedView = " + clickedView);
                break;
        }
    }

    /**
     * addLayoutListener runs first and needs the activity's content view already set; the shortcut
     * loader gets its listener later, on each resume.
     */
    private void initListeners() {
        addLayoutListener();
        initCamera();
        initView();
        initShortcutProvider();
    }

    private void initCamera() {
        camera = new CameraManager2(activity);
    }

    /**
     * Focus, size and antibanding are only staged on the camera manager until syncParameters
     * applies them; called once the camera opens, before startPreview.
     */
    private void startCamera() {
        setPreviewSize();
        enableContinuousFocus();
        adjustAntibanding();
        camera.syncParameters();
    }

    private void setPreviewSize() {
        // 1280x720 is the same 16:9 ratio that getAspectRatio uses to size the preview view.
        camera.setPreviewSize(1280, 720);
    }

    private void addLayoutListener() {
        getPreviewView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        layoutPreview();
                        // The listener removes itself, so the preview is sized once, from the
                        // width at the first layout pass.
                        getPreviewView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    private void layoutPreview() {
        View view = getPreviewView();
        // The preview's parent must be a RelativeLayout, or this cast throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int viewWidth = view.getWidth();
        // Height is width times 16/9 truncated to int: a width of 1080 gives 1920, a width of 720
        // gives 1280.
        int previewHeight = (int)(viewWidth * getAspectRatio());
        params.height = previewHeight;
        // On notched devices the preview is pushed down by the status bar height; otherwise it
        // starts at the top.
        params.topMargin = computeTopMargin();
        view.setLayoutParams(params);
    }

    private int computeTopMargin() {
        boolean isNotch = DeviceInfo.hasNotch(activity);
        if (isNotch)
            return ScreenUtils.getStatusBarHeight(activity);
        else
            return 0;
    }

    private float getAspectRatio() {
        return (float)16/9;
    }

    /**
     * Cached after the first lookup, which only succeeds once the activity's layout is set.
     */
    private View getPreviewView() {
        if (previewView == null)
            previewView = activity.findViewById(R.id.camera_preview);
        return previewView;
    }

    /**
     * A surface that arrives while paused is not passed to the camera.
     */
    private SurfaceCallback surfaceCallback = new SurfaceCallback() {
        @Override
        public void onSurfaceReady(SurfaceHolder holder) {
            if (!isPaused()) {
                camera.setSurfaceHolder(holder);
            }
        }
    };

    /**
     * Only these two events are handled; the rest are ignored through NoOpCameraCallback. A
     * failed open closes the activity.
     */
    private CameraEventListener cameraCallback = new NoOpCameraCallback() {

        @Override
        public void onCameraOpened(String cameraId) {
            // Parameters are applied before the preview starts.
            startCamera();
            camera.startPreview();
        }

        @Override
        public void onCameraOpenFailed(String cameraId) {
            Log.e(TAG, "BeautyLiveController: Open camera failed. Finish self!");
            activity.finish();
        }
    };

    private void initView() {
        // The controller serves as both listener arguments, the click and shortcut handlers.
        liveView = new MainPageController(activity, this, this, surfaceCallback);
        bindViewListeners();
    }

    private void initShortcutProvider() {
        shortcutProvider = new LauncherAppLoader(activity);
    }

    /**
     * Created only after the shortcut apps have loaded; start runs onAppsReady on a new thread.
     */
    private void initAppLauncher() {
        appLauncher = new AppLauncher();
        appLauncher.start(this);
    }

    private void bindViewListeners() {
        if (liveView != null) {
            liveView.setClickListeners(this);
            liveView.setIntensityListener(this);
        }
    }

    private void enableContinuousFocus() {
        // Left at the camera's default when continuous-picture focus is not supported.
        if (camera.getSupportedFocusModes().contains(FocusMode.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camera.setFocusMode(FocusMode.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    private void adjustAntibanding() {
        AntiBandingMode mode = AppUtils.getAntiBandingMode();
        camera.setAntibanding(mode);
        Log.d(TAG, "adjust antibanding: "+ mode);
    }

    private boolean isPaused() {
        return paused;
    }

    void onActivityResume() {
        Log.i(TAG, "BeautyLiveController: onActivityResume start");
        paused = false;
        // The callback is set before openFrontCamera so the open result reaches onCameraOpened or
        // onCameraOpenFailed.
        camera.setCameraCallback(cameraCallback);
        camera.openFrontCamera(false);
        // Restores the saved level to the file node, undoing the 0 written on pause.
        BeautyLiveFileNode.writeLevel(activity, BeautyLivePreferences.getLevel(activity));
        shortcutProvider.setListener(this);
        if (liveView != null)
            liveView.restoreBeautyIntensity();
        Log.i(TAG, "BeautyLiveController: onActivityResume end");
    }

    /**
     * The file node gets the caller's context while the preference is saved through the activity.
     */
    @Override
    public void onIntensityChanged(Context context, int intensityLevel) {
        BeautyLiveFileNode.writeLevel(context, intensityLevel);
        BeautyLivePreferences.setLevel(activity, intensityLevel);
    }

    @Override
    public void onShortcutClicked(ShortcutItem item) {
        if (item == null)
            return;
        if (item.getInfo() == null)
            return;
        // With the preference off, a dialog receives the controller and the item instead of
        // launching it.
        boolean serviceEnabled = BeautyLivePreferences.isEnabled(activity);
        if (serviceEnabled)
            launchThirdPartyApp(item);
        else
            EnableFloatingButtonDialog.newInstance(this, item)
                   .show(activity.getFragmentManager(), "EnableFloatingButton");
    }

    /**
     * Runs on the thread started by AppLauncher.start. Keeps the order of packages; a null name
     * never matches. Packages with no loaded item go to appLauncher.onPackageReady.
     */
    @Override
    public void onAppsReady(List<String> packages) {
        // E.g. if the loaded items are Facebook and Maps, usedItems becomes [Facebook] and the
        // YouTube name goes to appLauncher.onPackageReady.
        List<ShortcutItem> loadedItems = shortcutProvider.getApps();
        List<ShortcutItem> usedItems = new ArrayList<>();
        for (String packageName : packages) {
            boolean found = false;
            for (ShortcutItem item : loadedItems) {
                // Each loaded item must have a non-null info here; only the first item matching a
                // package is taken.
                String itemPackageName = item.getInfo().packageName;
                if (packageName != null && packageName.equals(itemPackageName)) {
                    usedItems.add(item);
                    found = true;
                    break;
                }
            }
            if (!found) {
                appLauncher.onPackageReady(packageName);
            }
        }
        // liveView is null after release, so a late callback shows nothing.
        if (liveView != null)
            liveView.showFavoriteList(usedItems);
    }

    void onActivityPause() {
        Log.i(TAG, "BeautyLiveController: onActivityPause start");
        paused = true;
        // The camera is closed before its callback is removed, and the level written to the file
        // node drops to 0 while paused.
        camera.closeCamera();
        camera.setCameraCallback(null);
        BeautyLiveFileNode.writeLevel(activity, 0);
        Log.i(TAG, "BeautyLiveController: onActivityPause end");
    }

    public void launchThirdPartyApp(ShortcutItem shortcutItem) {
        if (shortcutItem == null) return;
        if (shortcutItem.getInfo() == null) return;
        String packageName = shortcutItem.getInfo().packageName;
        // The event is sent before launching and carries the package name, which may be null.
        AnalyticsUtils.sendEvent(featureName,
                "Launch3rdPartyApp", packageName);
        ShortcutItem.ShortcutInfo info = shortcutItem.getInfo();
        if (info == null) return;

        // YouTube is matched ignoring case and opened through YoutubeHelper only when installed;
        // every other item starts its activity by package and activity name.
        if (info.packageName != null && info.packageName.equalsIgnoreCase(
                "com.google.android.youtube") && YoutubeHelper.isInstalled(activity)) {
            Intent intent = YoutubeHelper.createIntent(activity, "");
            AppUtils.launchIntent(activity, intent);
        } else {
            AppUtils.startComponent(activity, new ComponentName(
                    info.packageName, info.activityName));
        }
    }

    public void release() {
        // The camera is shut down with no null check, while the other members are checked first.
        camera.shutdown();
        camera = null;

        if (liveView != null) {
            liveView.release();
            liveView = null;
        }

        if (shortcutProvider != null) {
            shortcutProvider.release();
            shortcutProvider = null;
        }

        if (appLauncher != null) {
            // Nulls the launcher's listener, so a thread that has not yet read it delivers no
            // favorites.
            appLauncher.clear();
            appLauncher = null;
        }
    }

    /**
     * True while the main view's pager is scrolled; the activity uses this to swallow back
     * presses.
     */
    public boolean isBeautyBarVisible() {
        return liveView.isViewPagerScrolled();
    }

    @Override
    public void onAppsLoaded() {
        // Each call creates and starts a new AppLauncher, whose thread then calls onAppsReady.
        initAppLauncher();

        if (liveView != null)
            liveView.showShortcutGrid(shortcutProvider.getApps());
    }

    @Override
    public void onClick(View v) {
        handleClick(v);
    }

    public void openSettings() {
        Intent intent = new Intent();
        intent.setClass(activity, BeautyLiveSettingsActivity.class);
        // Tells the settings screen which section opened it.
        intent.putExtra("Setting", "FBS_BeautyLive");
        activity.startActivity(intent);
    }
}
