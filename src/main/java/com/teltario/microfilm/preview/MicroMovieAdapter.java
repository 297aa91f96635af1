/*
 * Backs a list whose item count comes from the activity's theme repository and relays numeric
 * event codes to a StateListener. Codes posted through sendMessage reach the handler, which turns
 * them into listener states. refreshItems reloads the repository only when it reports changes,
 * then resets the per-item loaded flags and empties the drawable cache. release cancels running
 * tasks and leaves both the task map and the cache null.
 */
package com.teltario.microfilm.preview;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MicroMovieAdapter extends BaseAdapter {

    private String TAG = "MicroMovieAdapter";
    protected static int sTypeId = 1;
    protected int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * Cache budget in bytes is one tenth of the heap limit, so a 256 MB limit gives about 25.6 MB
     * of bitmap data.
     */
    protected int cacheSize = maxMemory / 10;
    protected LruCache<Long, Drawable> bitmapCache = new LruCache<Long, Drawable>(cacheSize) {
        @Override
        protected int sizeOf(Long key, Drawable value) {
            // Entries are weighed by bitmap byte count to match the byte budget, so every cached
            // value must be a BitmapDrawable or this cast throws.
            return ((BitmapDrawable) value).getBitmap().getByteCount();
        }
    };
    protected SparseArray<AsyncTask> runningTasks = new SparseArray<AsyncTask>();
    protected MicroMovieActivity activity;
    protected ArrayList<Boolean> loadedFlags = new ArrayList<Boolean>();
    protected StateListener stateListener;
    protected long sourceId = -1;

    // Maps incoming message types to listener states
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 0 to 4 map to states 4, 5, 6, 3 and 7. Any other code is dropped, and so is
            // every code while no listener is set.
            switch (msg.what) {
            case 0:
                if(stateListener != null){
                    stateListener.onStateChanged(4);
                }
                break;
            case 1:
                if(stateListener != null){
                    stateListener.onStateChanged(5);
                }
                break;
            case 2:
                if(stateListener != null){
                    stateListener.onStateChanged(6);
                }
                break;
            case 3:
                if(stateListener != null){
                    stateListener.onStateChanged(3);
                }
                break;
            case 4:
                if(stateListener != null){
                    stateListener.onStateChanged(7);
                }
                break;
            default:
                break;
            }
        }
    };


    public static int getTypeId() {
        return sTypeId;
    }

    public void sendMessage(int msgType){
        // Posting queues the event on the looper of the thread that built the adapter, so the
        // listener runs later on that thread rather than inside this call.
        Message msg = new Message();
        msg.what = msgType;
        handler.sendMessage(msg);
    }

    public void setSourceId(long rid) {
        sourceId = rid;
    }

    public void setStateListener(StateListener sl){
        stateListener = sl;
    }

    public void refreshItems(){

        boolean myBool = activity.themeRepository.isDirty();

        if(!myBool)
            return;

        // Updating first makes getCount, and so the number of reset flags, match the refreshed
        // repository.
        activity.themeRepository.update();
        loadedFlags.clear();
        for (int index = 0; index < this.getCount(); ++index) {
            loadedFlags.add(false);
        }

        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    public long getSourceId() {
        return sourceId;
    }

    public void release(){
        if (runningTasks != null) {
            // Walking from the end keeps removeAt from shifting entries not yet visited.
            for (int index = runningTasks.size() - 1; index >= 0; --index) {
                if (runningTasks.valueAt(index) != null
                        && !runningTasks.valueAt(index).isCancelled()) {
                    runningTasks.valueAt(index).cancel(true);
                    runningTasks.removeAt(index);
                }
            }
            runningTasks = null;
        }

        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }

    }

    public int getCount() {
        return activity.themeRepository.getCount();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
