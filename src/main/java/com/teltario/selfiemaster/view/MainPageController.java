/*
 * Sets up the main screen's two-page pager, the main page and the shortcut page, and wires the
 * beauty intensity bar, the favourite shortcut list, the shortcut grid and the header buttons
 * found inside those pages. The pages are inflated first, and the later lookups depend on them.
 * The preview surface's creation is forwarded to the SurfaceCallback. Shortcut lists arrive
 * through showShortcutGrid and showFavoriteList, which post adapter changes to the UI thread.
 * release drops its references afterwards.
 */
package com.teltario.selfiemaster.view;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.beautylive.SurfaceCallback;
import com.teltario.selfiemaster.shortcut.ShortcutItem;
import com.teltario.selfiemaster.shortcut.ShortcutGridAdapter;
import com.teltario.selfiemaster.live.BeautyLiveController;
import com.teltario.selfiemaster.viewpager.MainUIViewPager;
import com.teltario.selfiemaster.viewpager.PageListAdapter;
import com.teltario.selfiemaster.viewpager.PageTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainPageController {

    /**
     * Ordinals double as pager indexes and must match the page order in createPages: MAIN_PAGE 0,
     * LIVE_SHORTCUT_PAGE 1.
     */
    public enum PageType {
        MAIN_PAGE, LIVE_SHORTCUT_PAGE
    }

    private Activity activity;
    private BeautyLiveController liveManager;
    private ShortcutClickListener listener;
    private MainUIViewPager viewPager;
    private View mainPage;
    private View shortcutPage;
    private RecyclerView favoriteList;
    private BeautyIntensityBar beautyBar;
    private LinearLayoutManager favoriteLayoutManager;
    private GridView shortcutGrid;
    private ImageView shortcutBackButton;
    private ImageView homeButton;
    private ImageView moreLiveButton;
    private ImageView settingsButton;
    private SurfaceCallback surfaceCallback;

    public MainPageController(Activity activity,
            BeautyLiveController liveManager, ShortcutClickListener listener,
            SurfaceCallback callback) {
        this.activity = activity;
        this.liveManager = liveManager;
        this.listener = listener;
        this.surfaceCallback = callback;
        initViews();
        // Must follow initViews, because mainPage is only set once the pages are inflated.
        applyStatusBarMargin(this.activity);
    }

    private void applyStatusBarMargin(Activity activity) {
        // Only notched devices get the extra margin. It is added to the layout's existing top
        // margin, so a 24 px status bar on a 16 px margin gives 40 px.
        if (DeviceInfo.hasNotch(activity)) {
            int margin = ScreenUtils.getStatusBarHeight(activity);
            View topBar = mainPage
                    .findViewById(R.id.beauty_live_page_top_bar);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBar
                    .getLayoutParams();
            layoutParams.topMargin += margin;
            topBar.setLayoutParams(layoutParams);
        }
    }

    private void initViews() {
        // setupViewPager must run before the other setups, because it inflates mainPage and
        // shortcutPage, where they look up their views.
        setupPreviewCallback();
        setupViewPager();
        setupBeautyBar();
        setupFavoriteList();
        setupShortcutButtons();
    }

    private void setupPreviewCallback() {
        SurfaceView cameraPreview = (SurfaceView) activity
                .findViewById(R.id.camera_preview);
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Only surface creation is forwarded, and only when a callback was given.
                if (surfaceCallback != null) {
                    surfaceCallback.onSurfaceReady(holder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    private void setupViewPager() {
        List<View> pages = createPages();
        viewPager = (MainUIViewPager) activity
                .findViewById(R.id.main_view_pager);
        // The page tree has to be set before the pages are attached.
        viewPager.setPageTreeStructMap(buildPageTree());
        viewPager.setCurrentItem(PageType.MAIN_PAGE.ordinal());
        viewPager.setAdapter(new PageListAdapter(pages));
        viewPager.setPageTransformer(false, new PageTransformer());
    }

    private List<View> createPages() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, and later added to the pager through PageListAdapter.
        mainPage = inflater.inflate(R.layout.main_page, null);
        shortcutPage = inflater.inflate(R.layout.live_shortcut_page, null);
        List<View> pages = new ArrayList<View>();
        pages.add(mainPage);
        pages.add(shortcutPage);
        return pages;
    }

    private void setupBeautyBar() {
        beautyBar = (BeautyIntensityBar) mainPage
                .findViewById(R.id.beauty_intensity_bar);
        // Starts the bar at the level saved in BeautyLivePreferences.
        beautyBar.setActiveIntensityIndex(BeautyLivePreferences
                .getLevel(activity));
    }

    private void setupFavoriteList() {
        // Created here but attached to the list only in showFavoriteList, after the adapter is
        // set.
        favoriteLayoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false);
        favoriteList = (RecyclerView) mainPage
                .findViewById(R.id.main_page_favorite_shortcut_list);
    }

    private void setupShortcutButtons() {
        shortcutGrid = (GridView) shortcutPage
                .findViewById(R.id.live_shortcut_page_grid);
        shortcutBackButton = (ImageView) shortcutPage
                .findViewById(R.id.live_shortcut_page_back);
        // Auto-mirroring makes the back arrow flip in right-to-left layouts.
        shortcutBackButton.getDrawable().setAutoMirrored(true);
        homeButton = (ImageView) mainPage
                .findViewById(R.id.mainpage_home_btn);
        moreLiveButton = (ImageView) mainPage
                .findViewById(R.id.main_page_more_live_btn);
        settingsButton = (ImageView) mainPage
                .findViewById(R.id.btn_settings);
    }

    public void setBeautyIntensity(int index) {
        beautyBar.setActiveIntensityIndex(index);
    }

    public HashMap<Integer, Integer> buildPageTree() {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        // Maps each page index to its parent index, with -1 for none: {0: -1, 1: 0}, so the
        // shortcut page sits under the main page.
        map.put(PageType.MAIN_PAGE.ordinal(), -1);
        map.put(PageType.LIVE_SHORTCUT_PAGE.ordinal(),
                PageType.MAIN_PAGE.ordinal());
        return map;
    }

    public void setClickListeners(View.OnClickListener clickListener) {
        // Null checks skip buttons that release has cleared.
        if (homeButton != null) {
            homeButton.setOnClickListener(clickListener);
        }
        if (moreLiveButton != null) {
            moreLiveButton.setOnClickListener(clickListener);
        }
        if (shortcutBackButton != null) {
            shortcutBackButton.setOnClickListener(clickListener);
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(clickListener);
        }
    }

    public void setIntensityListener(
            BeautyIntensityBar.IntensityChangeListener onIntensityChangeListener) {
        if (beautyBar != null) {
            beautyBar.setOnIntensityChangeListener(onIntensityChangeListener);
        }
    }

    public void setPage(PageType type) {
        viewPager.setCurrentItem(type.ordinal());
    }

    public void showShortcutGrid(final List<ShortcutItem> items) {
        // Posted to the UI thread, so callers may be on any thread. Each call builds a new adapter
        // for the given list.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (shortcutGrid != null) {
                    shortcutGrid.setAdapter(new ShortcutGridAdapter(activity,
                            items, listener));
                }
            }
        });
    }

    public void showFavoriteList(final List<ShortcutItem> items) {
        // The adapter is set before the horizontal layout manager is attached. Each call replaces
        // the previous adapter.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (favoriteList != null) {
                    favoriteList.setAdapter(new FavoriteAdapter(activity, items,
                            listener));
                    favoriteList.setLayoutManager(favoriteLayoutManager);
                }
            }
        });
    }

    public boolean isViewPagerScrolled() {
        return viewPager.isScrolled();
    }

    /**
     * Re-reads the saved level, discarding any unsaved change shown on the bar.
     */
    public void restoreBeautyIntensity() {
        setBeautyIntensity(BeautyLivePreferences.getLevel(activity));
    }

    public interface ShortcutClickListener {
        void onShortcutClicked(ShortcutItem item);
    }

    public void release() {
        // After this, any method that uses activity, viewPager or beautyBar without a null check
        // throws NullPointerException.
        activity = null;
        liveManager = null;
        moreLiveButton = null;
        shortcutBackButton = null;
        beautyBar = null;
        settingsButton = null;
        shortcutGrid = null;
        listener = null;
        viewPager = null;
        mainPage = null;
        shortcutGrid = null;
    }

}
