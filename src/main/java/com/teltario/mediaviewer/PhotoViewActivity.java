/*
 * Shows media items from the cursor cached by PreloadServiceManager in a swipeable pager, keeps
 * the selected index in step with that service, and routes button taps to share, edit, delete and
 * video or GIF playback. onCreate registers an EventHandler with the service. Its message 501
 * first runs setupViewPager and afterwards runs refreshPhotoList. refreshPhotoList picks an index,
 * swaps the cursor into the adapter and calls onPhotoSelected, which updates the static URI, path
 * and type fields and the button states. A result from the filter editor comes back through
 * onActivityResult and re-enters refreshPhotoList via callbackHandler.
 */
package com.teltario.mediaviewer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.teltario.filter.FilterActivity;
import com.teltario.mediaviewer.a.PhotoPagerAdapter;
import com.teltario.mediaviewer.d.MediaCursorWrapper;
import com.teltario.mediaviewer.b.BasePhotoFragment;
import com.teltario.mediaviewer.e.MagnificationSettings;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.microfilm.preview.ShareTargetAdapter;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.DialogHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PhotoViewActivity extends ViewPagerActivity implements MediaControlCallback {

    /**
     * Each listener gets the new cursor every time refreshPhotoList swaps it in; add, remove and
     * notify are all synchronized on the activity, so iteration cannot overlap a registration.
     */
    private final Set<MediaSelectionListener> cursorListeners = new HashSet<MediaSelectionListener>();
    /**
     * One listener per pager position: a second scheduleTimer for the same index replaces the
     * first, and onPhotoSelected runs the one stored for the position being selected.
     */
    private final Map<Integer, TimerListener>itemListeners= new HashMap<Integer, TimerListener>();
    /**
     * Static, so the values outlive this instance and are shared with any other instance;
     * currentPhotoUri is what the delete dialog passes to the service.
     */
    private static String currentPhotoUri, currentMediaPath, currentMimeType;
    static final String TAG2 = "PhotoViewActivity";
    private CameraAppController lifecycleHelper;
    /**
     * Filled in onCreate from ActivityManager.getMemoryClass, which is the per-app heap limit in
     * megabytes.
     */
    public static int memoryClass;

    protected PhotoPagerAdapter adapter;
    ImageView backgroundView;

    /**
     * Stays -1 until refreshPhotoList first gets a non-empty cursor.
     */
    protected int albumCount= -1;
    /**
     * Restored from the saved state in onCreate and used as the fallback position when the service
     * has no usable index.
     */
    protected int currentIndex = 0;

    /**
     * paused is false only between onResume and onPause; firstEnter stays true until
     * setupViewPager has done its one-time setup.
     */
    protected boolean paused = true, firstEnter = true;
    /**
     * Per-path flag from setFilePathAndReload; a path with no entry counts as enabled.
     */
    private HashMap<String, Boolean> enabledMap = new HashMap<String, Boolean>();
    protected boolean videoMode = false;
    protected boolean isDng = false;
    private EventHandler updateHandler = null;
    protected Runnable reloadTask;
    /**
     * Set by onActivityResult and cleared by refreshPhotoList once it has chosen the index for
     * that URI.
     */
    private String filterReturnUri = null;
    private View mediaviewer_loadingPanel;

    // Reloads the photo list once the filter editor has returned a result.
    private Handler callbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 comes only from onActivityResult, after the service already knows the
            // returned URI.
            if(msg.what == 1){
                refreshPhotoList();
            }
            return false;
        }
    });


    private synchronized void notifySelectionListeners(MediaCursorWrapper cursor){
        for(MediaSelectionListener n: cursorListeners) {
            n.onItemSelected(cursor);
        }
    }

    /**
     * Returns without touching the pager while the service cache is null, and finishes the
     * activity when the cursor is empty, for example after the last item was deleted.
     */
    private void refreshPhotoList() {
        MediaCursorWrapper cursor = PreloadServiceManager.getInstance().getCache();
        if(cursor == null) {
            Log.e(TAG2, "updateAdapterContent(), Warning! Cursor is not ready.");
            return;
        } else {
            Log.e(TAG2, "updateAdapterContent(): Cursor is ready.");
        }

        if(cursor.getCount() == 0) {
            finish();
            return;
        }
        albumCount = cursor.getCount();
        int outIndex = PreloadServiceManager.getInstance().getCurrentIndex();
        // A pending selected path wins over a filter return URI; the list is cleared so that path
        // is applied only once.
        if (selectedPaths!= null && selectedPaths .size()!=0){
            outIndex = PreloadServiceManager.getInstance().getIndexOfPath(selectedPaths.get(0));
            if (outIndex != -1){
                currentIndex = outIndex;
            }
            selectedPaths.clear();
            toggleControls();
        } else if (filterReturnUri != null) {
            outIndex = PreloadServiceManager.getInstance().getIndexOfUri(filterReturnUri);
            Log.e(TAG2,"PhotoViewActivity, updateAdapterContent(), mFilterReturnUri= " + filterReturnUri+", currentPhotoIndex= "+outIndex);
            if (outIndex!= -1){
                currentIndex = outIndex;
            }

            filterReturnUri = null;
            backgroundView.setVisibility(View.GONE);
            mediaviewer_loadingPanel.setVisibility(View.GONE);
        }
        // Index 0 also takes this branch; a found path or URI has already set currentIndex, so only
        // the service's unset index 0 falls back to the restored currentIndex.
        if(outIndex <= 0) {
            Log.e(TAG2,"PhotoViewActivity, updateAdapterContent(), -1 == currentPhotoIndex and reset it with mCurrentPhotoIndex: "+currentIndex+", with mAlbumCount: "+albumCount);
            // Clamps the fallback to the last row: with albumCount 5 and a restored currentIndex
            // of 7, outIndex and currentIndex both become 4.
            if (currentIndex < albumCount){
                outIndex = currentIndex;
            } else {
                outIndex = albumCount -1;
                currentIndex = outIndex;
            }
        } else {
            currentIndex = outIndex;
        }
        // The chosen index is stored in the service before its current URI is read back.
        PreloadServiceManager.getInstance().setCurrentPhotoIndex(outIndex);
        Log.d(TAG2,"PhotoViewActivity, updateAdapterContent(), mCurrentPhotoIndex is"+currentIndex);
        currentPhotoUri = PreloadServiceManager.getInstance().getCurrentUri();

        if(viewPager.getAdapter() == null) {
            viewPager.setAdapter(adapter);
        }

        // The cursor that swapCursor hands back is closed here, so the adapter keeps only the new
        // one.
        final MediaCursorWrapper c = adapter.swapCursor(cursor);
        if(c != null) {
            c.close();
        }
        notifySelectionListeners(cursor);
        viewPager.setCurrentItem(currentIndex, false);

        // Called directly because setCurrentItem does not report onPageSelected when the page is
        // unchanged, and the URI, path and button state still need updating.
        onPhotoSelected(currentIndex);

        if(cursor != null && cursor.getCount() != 0) {
            onViewPagerReady();
        }
        Log.v(TAG2,"PhotoViewActivity photo list onLoadFinished done");
    }

    /**
     * Edit and share are disabled only when enabledMap holds an explicit false for the current
     * path; a missing entry or true leaves them enabled.
     */
    private void updateButtonsEnabled() {
        boolean en = true;
        if (enabledMap.get(currentMediaPath) != null ){
            if (! enabledMap.get(currentMediaPath) ) {
                en=false;
            }
        }
        editButton.setEnabled(en);
        shareButton.setEnabled(en);
    }

    /**
     * The application context is set on MagnificationSettings before its magnification is read for
     * the adapter. setupViewPager passes a null cursor, and the real one arrives later through
     * swapCursor.
     */
    protected PhotoPagerAdapter createAdapter(Context context, FragmentManager fm, MediaCursorWrapper cursor) {
        MagnificationSettings.getInstance().setContext(getApplicationContext());
        return  new PhotoPagerAdapter(context, fm, cursor,
                MagnificationSettings.getInstance().getMagnification());
    }

    @Override
    public void scheduleTimer(int i, TimerListener listener) {
        // Only records the listener; nothing runs until onPhotoSelected selects index i.
        itemListeners.put(i, listener);
    }

    @Override
    public void setFragment(BasePhotoFragment s) {
    }

    @Override
    public void setMediaListAnimated(BasePhotoFragment f, boolean animate) {
    }

    @Override
    public synchronized void addSelectionListener(MediaSelectionListener l) {
        cursorListeners.add(l);
    }

    @Override
    public void playVideo(String filePath) {

        // Besides the file path, the player gets the service's current URI, not the field
        // currentPhotoUri.
        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.putExtra("video_path", filePath);
        intent.putExtra("video_play_mode", 3);
        intent.putExtra("video_uri", getCurrentUri());
        startActivity(intent);
    }

    @Override
    public void setFilePathAndReload(String filePath, boolean isEnabled) {
        // Only records the flag; the edit and share buttons reflect it the next time
        // updateButtonsEnabled runs, via onPhotoSelected.
        enabledMap.put(filePath, isEnabled);
    }

    /**
     * Returns the service's single shared cursor, moved to pos, or null while the cache is not
     * loaded; each call moves that same cursor, so read the row before anything else repositions
     * it.
     */
    public MediaCursorWrapper getCursorAtPosition(int pos){
        MediaCursorWrapper cursor = PreloadServiceManager.getInstance().getCache();
        if(cursor != null) {
            cursor.moveToPosition(pos);
        } else {
            Log.w(TAG2, "getCursorAtPosition - Cursor is null, position: " + pos);
        }
        return cursor;
    }

    @Override
    public synchronized void removeSelectionListener(MediaSelectionListener l) {
        cursorListeners.remove(l);
    }

    @Override
    public void playGif(String filePath) {

        // Tries an explicit gallery component first; if starting it throws, the catch block falls
        // back to an implicit action that carries the URI under the "fileUri" extra instead of
        // "uri".
        try {
            Intent gifIntent = new Intent();
            gifIntent.setComponent(new ComponentName(
                    "com.teltario.gallery",
                    "com.teltario.gallery.gifplayer.MainActivity"));
            gifIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Uri uri = Uri.parse(filePath);
            gifIntent.putExtra("uri", uri);

            startActivity(gifIntent);
        } catch (Exception e) {
            Log.e(TAG2, "PhotoViewActivity, Git activity not found, "+e.toString());
            Intent gifIntent = new Intent();
            gifIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            gifIntent.setAction("asusstudio.animatedgif_player2");
            Uri uri = Uri.parse(filePath);
            gifIntent.putExtra("fileUri", uri);
            startActivity(gifIntent);
        }
    }

    @Override
    public boolean popFragment(Fragment f) {
        // Reports true only while the controls are hidden.
        return !controlsVisible;
    }

    protected String getMediaFilePath(int i) {
        String path = null;
        // Reads the content data column of row i; the result is null while the cache is missing.
        MediaCursorWrapper cursorWrapper = getCursorAtPosition(i);
        if(cursorWrapper != null) {
            path = cursorWrapper.getContentData();
        } else {
            Log.w(TAG2, "getMediaFilePath - Cursor is null, pos: " + i);
        }
        return path;
    }

    @Override
    public boolean pushFragment(Fragment f) {
        // True only when f is the adapter's fragment at the pager's current item.
        return viewPager!= null && adapter!= null && viewPager.getCurrentItem() == adapter.indexOfFragment(f);
    }


    /**
     * Runs the timer listener registered for this index without removing it; cancelTimer
     * removes it. If the cache is not ready, the current URI, path and type keep their old values.
     */
    public synchronized void onPhotoSelected(int i) {
        // Runs the timer listener before reading the cursor, so it fires even while the cache is
        // null.
        currentIndex= i;
        TimerListener t = itemListeners.get(currentIndex);
        if(t != null) {
            t.onTimeout();
        }
        MediaCursorWrapper cursor = getCursorAtPosition(currentIndex);
        if(cursor == null) {
            return;
        }
        currentPhotoUri = cursor.getUri();
        currentMediaPath = cursor.getContentData();

        currentMimeType = cursor.getContentType();
        // The MIME type prefix sets videoMode, which decides whether button 1 is shown and,
        // through canEdit, which share mode is used.
        videoMode = currentMimeType.startsWith("video");
        if(videoMode){
            setButtonVisibility(1, false);
        }else{
            setButtonVisibility(1, true);
        }

        // Compares the text after the last dot, case-sensitively: "IMG_1.dng" gives true and
        // "IMG_1.DNG" gives false; a path with no dot compares the whole path.
        isDng = (currentMediaPath.substring(currentMediaPath.lastIndexOf('.')+1)).equals("dng");
        onViewPagerReady();
        updateButtonsEnabled();
    }

    @Override
    public void cancelTimer(int i) {
        itemListeners.remove(i);
    }

    @Override
    protected void setupViewPager() {
        Log.d(TAG2, "PhotoViewActivity initialize: "+firstEnter);
        // Runs only once: firstEnter is cleared before refreshPhotoList, so later 501 messages
        // only reload the list.
        if (firstEnter) {
            super.setupViewPager();
            reloadTask = new ReloadTask();

            adapter = createAdapter(this,getSupportFragmentManager(),null);
            if (adapter != null) {
                Log.d(TAG2, "PhotoViewActivity mAdapter: " + adapter.toString() + ", activity=" + this);
            }
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(new PageChangeListener());
            // Keeps two pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(2);
            // These views are looked up only here, which is why onActivityResult touches them only
            // after firstEnter is false.
            mediaviewer_loadingPanel= findViewById(R.id.mediaviewer_loadingPanel);
            backgroundView= (ImageView)findViewById(R.id.mediaviewer_activity_background);

            firstEnter = false;
            refreshPhotoList();
        }
    }

    @Override
    protected void onViewPagerReady() {
        super.onViewPagerReady();
    }

    @Override
    protected Uri getCurrentUri() {
        // Parses the service's current URI string, so the result follows the service's index
        // rather than currentPhotoUri.
        return Uri.parse(PreloadServiceManager.getInstance().getCurrentUri());
    }

    @Override
    protected boolean canEdit() {
        // True for video, which makes shareCurrentMedia share in video mode.
        return videoMode;
    }

    protected void shareCurrentMedia() {
        // The shared item is the service's current URI, and the mode depends on canEdit, which is
        // true for video.
        AnalyticsUtils.sendEvent("MediaViewer", "PhotoShare", null);
        final Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.setData(getCurrentUri());

        shareIntent.putExtra("SHARE_MODE", canEdit() ? ShareTargetAdapter.ShareMode.VIDEO_MODE : ShareTargetAdapter.ShareMode.PHOTO_MODE);
        startActivity(shareIntent);
    }

    @Override
    public PhotoPagerAdapter getAdapter() {

        return adapter;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageSelected(int i) {

            // The swiped-to index goes to the service as well as the field, then onPhotoSelected
            // refreshes the URI, path and buttons for it.
            currentIndex= i;
            PreloadServiceManager.getInstance().setCurrentPhotoIndex(currentIndex);
            onPhotoSelected(i);
        }

        @Override
        public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    @Override
    public void refresh() {
        toggleControls();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code that the edit button uses to start FilterActivity.
        if (requestCode == 100){
            if (data != null) {
                Uri uri = data.getData();
                Log.d(TAG2,"Filter onActivityResult uri= "+uri+", mCurrentPhotoUri= "+currentPhotoUri+", mFirstEnter: "+firstEnter);
                // The views are bound only in setupViewPager, so the loading UI is shown only
                // after that has run.
                if (!firstEnter){
                    backgroundView.setVisibility(View.VISIBLE);
                    mediaviewer_loadingPanel.setVisibility(View.VISIBLE);
                }
                filterReturnUri=uri.toString();
                int currentPhotoIndex = PreloadServiceManager.getInstance().getIndexOfUri(filterReturnUri);
                // If the service does not yet know the URI, filterReturnUri stays set and is used
                // by the next refreshPhotoList, for example when a 501 message arrives.
                if (currentPhotoIndex  != -1){
                    callbackHandler.sendEmptyMessage(1);
                }
                Log.d(TAG2, "Filter changed mediaStore: index= " + currentPhotoIndex);
            } else {
                Log.d(TAG2,"Filter return cancel 2");

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mediaviewer_actionbar_home:
                // The home button pops the framework fragment back stack, not the support one used
                // by the pager, and finishes when that stack is empty.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                break;
            case R.id.mediaviewer_share_action:
                shareCurrentMedia();
                break;
            case R.id.mediaviewer_edit_action:
                Intent i = new Intent();
                i.setClass(this, FilterActivity.class);
                // Edits the file at the pager's current item; nothing is launched when its path is
                // null.
                String filename = getMediaFilePath(viewPager.getCurrentItem());
                Log.d(TAG2, "edit click: " + filename);
                if (filename!= null) {
                    AnalyticsUtils.sendEvent("MediaViewer", "PhotoEdit", null);
                    i.putExtra("path_name", filename);
                    startActivityForResult(i, 100);
                }
                break;
            case R.id.mediaviewer_delete_action:
                AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                        .setMessage(getResources().getString(R.string.mv_delete_message))
                        .setPositiveButton(getResources().getString(R.string.mv_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                toggleControls();
                                // Deletion is given both the current index and the URI recorded by
                                // onPhotoSelected.
                                PreloadServiceManager.getInstance().deleteByIndex(currentIndex, currentPhotoUri);
                            }
                        }).setNegativeButton(getResources().getString(R.string.mv_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).setCancelable(true).create();

                dialog.show();
                DialogHelper.styleDialog(dialog);
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ignored while paused; otherwise the adapter is reattached and the position restored
        // without animation.
        if(paused) return;

        if (adapter == null) {
            Log.w(TAG2, "PhotoViewActivity, onConfigurationChanged mAdapter is null.");
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex, false);
        // After 500 ms, reloadTask re-runs onPhotoSelected for the current index on the UI thread.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(reloadTask);
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG2, "PhotoViewActivity onCreate");
        // Read before super.onCreate, so memoryClass is already set by the time the superclass's
        // onCreate runs.
        memoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored before the progress handler is registered, so the first refresh can fall
            // back to it.
            currentIndex = savedInstanceState.getInt("current_index");
        }

        updateHandler = new EventHandler();
        PreloadServiceManager.getInstance().setProgressHandler(updateHandler);

        lifecycleHelper = new CameraAppController();
        lifecycleHelper.startMiniViewerService(this);

    }

    @Override
    protected void onDestroy() {
        Log.v(TAG2,"PhotoViewActivity, onDestroy()");
        // Unregisters from the service before the handler's pending callbacks, including a delayed
        // reload, are cleared, so no message reaches a destroyed activity.
        PreloadServiceManager.getInstance().setProgressHandler((Handler)null);
        if(updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
        if(lifecycleHelper != null) lifecycleHelper.stopMiniViewerService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
        Log.v(TAG2,"PhotoViewActivity, onPause()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("current_index", currentIndex);
    }

    private class ReloadTask implements Runnable {
        @Override
        public void run() {
            // Re-runs the selection logic for the current index without changing it.
            onPhotoSelected(currentIndex);
        }
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled on the UI thread.
     */
    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
            Log.i(TAG2, "EventHandler, handleMessage(), msg.what: "+msg.what);
            switch(msg.what) {
                // 501 from the service builds the pager on the first message and reloads the list
                // on every later one.
                case 501:
                    if(firstEnter) {
                        setupViewPager();
                    } else{
                        refreshPhotoList();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
