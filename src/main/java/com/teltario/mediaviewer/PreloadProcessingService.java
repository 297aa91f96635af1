/*
 * Keeps one media cursor, loaded from a content provider URI that a bound client sends, and tracks
 * which row is the current photo by index and URI. Client commands arrive as messages on a private
 * handler thread: 105 hands over the client's handler, 101 sets the URI, 106 requeries and 107
 * deletes a file. Media broadcasts and content-observer callbacks all go through scheduleRequery,
 * which collapses bursts into a single 106 sent 150 ms later. Each finished load rebuilds the
 * cursor wrapper, finds the current URI's row again and sends 501 to the client's handler. Deletes
 * pick the next photo on the handler thread and then remove MediaStore rows in an AsyncTask, and
 * the resulting change notifications start the next requery.
 */
package com.teltario.mediaviewer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.mediaviewer.d.MediaCursorWrapper;
import com.teltario.mediaviewer.c.PhotoPagerLoader;

import java.io.File;

/**
 * Reached in-process through LocalBinder. onCreate must run before any command can be posted,
 * because getHandler returns null until then.
 */
public class PreloadProcessingService extends Service {
    /**
     * Static, so every instance and any other class reading it share one value. It is set from the
     * provider URI in updateCurrentInformation2 and decides whether an unmount event triggers a
     * requery.
     */
    public static boolean isSdCard = false;
    /**
     * Set only when the URI lies under the removable volume's /DCIM/Camera/ path on API 23 and
     * above. Cleared only when the first check matches.
     */
    public static boolean isSdCardMPath = false;

    /**
     * Replaced on each launchCursorLoader. releaseCursorLoader cancels and resets the old one
     * first.
     */
    private PhotoPagerLoader cursorLoader = null;
    /**
     * Shared by the handler thread, the loader callback and the public getters. The delete methods
     * and handleCursorLoad hold the service lock around it, but findIndexOfUri and the getters do
     * not.
     */
    private MediaCursorWrapper mediaFileCursor = null;
    /**
     * Position of the current photo in mediaFileCursor. Written only by setCurrentPhotoIndex2.
     */
    private int currentIndex = 0;
    /**
     * Acts as the anchor that survives requeries: refreshCurrentPhoto looks this URI up in each
     * new cursor to restore currentIndex.
     */
    private String currentUri = "";
    /**
     * Only consulted while it is non-empty, and cleared as soon as its row is found.
     */
    private String pendingUri = ""; // used in setCurrentPhotoUri2
    /**
     * Empty until the first 101 message. Case 101 ignores empty values and values equal to this
     * one, compared without case.
     */
    private String contentProviderUri = "";
    /**
     * Passed unchanged to each PhotoPagerLoader.
     */
    private String[] projection = null;

    private LocalBinder binder = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Set only by message 105. While it is null, sendClientMessage logs and drops every message.
     */
    private Handler clientHandler = null;

    /**
     * One receiver serves both filters registered in registerReceivers. Camera new-picture,
     * new-video and delete-file actions always requery. Unmount requeries only when the shown
     * folder is on the SD card. A mount event reaches this method but triggers nothing.
     */
    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("android.hardware.action.NEW_PICTURE".equalsIgnoreCase(action) ||
                "com.android.camera.NEW_PICTURE".equalsIgnoreCase(action) ||
                "android.hardware.action.NEW_VIDEO".equalsIgnoreCase(action) ||
                "com.teltario.camera.action.DELETE_FILE".equalsIgnoreCase(action)) {
                scheduleRequery();
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (PreloadProcessingService.isSdCard) {
                    scheduleRequery();
                }
            }
        }
    };
    /**
     * Built in a field initializer, so the Handler it creates binds to the looper of the thread
     * that constructs the service.
     */
    private MediaChangeObserver contentObserver = new MediaChangeObserver();

    /**
     * Starts as true so the first 106 loads at once. launchCursorLoader clears it and the load
     * callback sets it again, which lets case 106 defer requeries while a load is running.
     */
    private boolean cursorLoadComplete = true;
    /**
     * Checked in handleCursorLoad: when set, the next load jumps to row 0 before the current URI
     * is looked up again.
     */
    private boolean resetIndexPending = false;

    /**
     * Registered on the image and video external URIs with descendants included. Any change below
     * them becomes a debounced requery.
     */
    private class MediaChangeObserver extends ContentObserver {
        public MediaChangeObserver() {
            super(new Handler());
        }

        @Override
        public synchronized void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // the bare media root notification is ignored
            if (uri.toString().equals("content://media/")) {
                // Returning here means a change notified only on the root URI causes no reload.
                return;
            }

            scheduleRequery();
        }
    }

    /**
     * Lets a client in the same process call getHandler, getCursor and the index getters directly.
     */
    public class LocalBinder extends Binder {
        public PreloadProcessingService getService() {
            return PreloadProcessingService.this;
        }
    }

    /**
     * Runs on handlerThread, so loader launches, index lookups and delete setup happen off the
     * main thread, one message at a time.
     */
    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i("MediaViewer", "PreloadProcessingService, handleMessage(), msg.what: " + msg.what);

            switch (msg.what) {
                case 101: { // new content provider uri from the client
                    String photoURIString = msg.getData().getString("service_key_content_provider_uri", "");
                    if (photoURIString.equalsIgnoreCase("") != true &&
                        photoURIString.equalsIgnoreCase(PreloadProcessingService.this.contentProviderUri) != true) {
                        PreloadProcessingService.this.contentProviderUri = photoURIString;
                        // The SD flags must be refreshed before the requery so the receiver's
                        // unmount check matches the new folder.
                        PreloadProcessingService.this.updateCurrentInformation2();
                        PreloadProcessingService.this.scheduleRequery();
                    }
                } break;

                case 107: { // delete a file, by path (mode 1) or by index and uri
                    int modeDelete = msg.getData().getInt("service_key_delete_mode", 0);
                    // Mode 1 carries a file path in the URI key. Any other mode, including an
                    // absent key (0), uses the index and URI pair. A missing index gives -1, which
                    // fails moveToPosition.
                    if (1 == modeDelete) {
                        String filePath = msg.getData().getString("service_key_file_uri", "");
                        PreloadProcessingService.this.deleteFileByPath(filePath);
                    } else {
                        int fileIndex = msg.getData().getInt("service_key_file_index", -1);
                        String uri = msg.getData().getString("service_key_file_uri", "");
                        PreloadProcessingService.this.deleteFileAtIndex(fileIndex, uri);
                    }
                } break;

                case 106: {
                    // requery cursor
                    if (true == cursorLoadComplete) {
                        // Safe to start here because no load is running. launchCursorLoader clears
                        // the flag again straight away.
                        launchCursorLoader();
                    } else {
                        if (null != PreloadProcessingService.this.handler) {
                            Log.w("MediaViewer", "PreloadProcessingService, CLIENT_CMD_REQUERY_CONTENT_AGAIN, >>> mCursorLoaderLoadCompleteFlag = false, push to queue again. <<<");
                            // Removing first keeps at most one deferred 106 queued. The service
                            // retries every 150 ms until the load callback or onUnbind sets the
                            // flag.
                            PreloadProcessingService.this.handler.removeMessages(106);
                            PreloadProcessingService.this.handler.sendEmptyMessageDelayed(106, 150);
                        }
                    }
                } break;

                case 105: { // handler of the client
                    // The sender must put a Handler in obj, or this cast throws ClassCastException
                    // on the handler thread.
                    clientHandler = (Handler) msg.obj;
                } break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * delayMS is passed to sendMessageDelayed, and bundle may be null. With doRemoveMessage,
     * queued messages with the same what are dropped first, so repeated refreshes collapse into
     * one.
     */
    private void sendClientMessage(int msgWhat,
                                   Object obj, int arg1, Bundle bundle,
                                   long delayMS,
                                   boolean doRemoveMessage) {
        if (null != clientHandler) {
            if (doRemoveMessage) {
                clientHandler.removeMessages(msgWhat);
            }

            Message msg = clientHandler.obtainMessage();
            msg.what = msgWhat;
            msg.obj = obj;
            msg.arg1 = arg1;
            msg.setData(bundle);

            clientHandler.sendMessageDelayed(msg, delayMS);
        } else {
            Log.w("MediaViewer", "PreloadProcessingService, sendCMDtoClient() , Warning! mMiniViewerHandler == NULL !! Can NOT send cmd = " + msgWhat);
        }
    }

    /**
     * Synchronized with deleteFileByPath and the load callback, so the cursor is not swapped while
     * its position is being read and moved.
     */
    private synchronized void deleteFileAtIndex(int fileIndex, String uri) {
        if (mediaFileCursor == null) {
            return;
        }
        // confirm file index is what we want
        if (!mediaFileCursor.moveToPosition(fileIndex)) {
            Log.e("MediaViewer", "PreloadProcessingService, doDeleteFile(), Error! index out of range: " + fileIndex);
            return;
        }
        // Rejects the request when the cursor was reloaded since the client took its index. For
        // example, after another file was removed, row 3 may now hold a different URI.
        if (mediaFileCursor.getUri().equalsIgnoreCase(uri) != true) {
            Log.e("MediaViewer", "PreloadProcessingService, doDeleteFile(), Error! index and Uri DO NOT match!! ");
            Log.e("MediaViewer", "PreloadProcessingService, fileIndex: " + fileIndex);
            Log.e("MediaViewer", "PreloadProcessingService, mMediaFileCursor.getUri(): " + mediaFileCursor.getUri());
            Log.e("MediaViewer", "PreloadProcessingService, fileUri: " + uri);
            return;
        }
        // Every value is read while the cursor still rests on fileIndex, because the
        // DeleteFileTask constructor moves the cursor away.
        int count = mediaFileCursor.getCount();
        String deletePath = mediaFileCursor.getContentData();
        String isBurstString = mediaFileCursor.getIsBurst();
        String deleteBucketID = mediaFileCursor.getBucketId();
        String deleteMediaKey = mediaFileCursor.getBucketName();

        if (mediaFileCursor != null) {
            // The constructor runs here on the handler thread, under the lock, and moves the
            // cursor and currentUri. Only the MediaStore work runs in the background.
            DeleteFileTask deleteTask = new DeleteFileTask(fileIndex, uri, deletePath, count, isBurstString, deleteBucketID, deleteMediaKey);
            // The array passed here is an Integer[], so the cast to Integer[] in doInBackground
            // succeeds.
            deleteTask.execute(new Integer[0]);
        } else {
            Log.w("MediaViewer", "PreloadProcessingService, doDeleteFile(), Warnning! mMediaFileCursor == NULL !!");
        }
    }

    /**
     * Raw AsyncTask: the typed helpers deleteInBackground and finishDelete sit behind the untyped
     * overrides.
     */
    public class DeleteFileTask extends AsyncTask {
        private int count = 0;
        private int position = -1;
        private String uri = "";
        private String filePath = "";
        /**
         * Burst flag read from the cursor. The value "1" together with a non-null mediaKey deletes
         * the whole bucket.
         */
        private String flag = "";
        private String bucketId = "";
        private String mediaKey = "";
        /**
         * Stays "" when the only row is deleted, so currentUri becomes "" and the next lookup
         * falls back to index 0.
         */
        private String nextUri = "";

        public DeleteFileTask(int position, String uri, String path, int count, String flag, String bucketId, String mediaKey) {
            this.position = position;
            this.uri = uri;
            this.filePath = path;
            this.count = count;
            this.flag = flag;
            this.bucketId = bucketId;
            this.mediaKey = mediaKey;

            if (position == 0) {
                if (1 != count) { // more than one picture
                    // next
                    mediaFileCursor.moveToNext();
                    nextUri = mediaFileCursor.getUri();
                }
            } else {
                if (position == (count-2)) {
                    // last
                    mediaFileCursor.moveToLast();
                } else if (position == (count-1)) {
                    // previous
                    mediaFileCursor.moveToPrevious();
                } else {
                    // next
                    mediaFileCursor.moveToNext();
                }
                nextUri = mediaFileCursor.getUri();
            }
            Log.i("MediaViewer", "PreloadProcessingService, deleteFileTask(), doInBackground. Next Uri should be: " + nextUri);

            // Writes the service's currentUri, so the requery that follows the delete lands on the
            // neighbouring photo instead of the removed one.
            currentUri = nextUri;
        }

        /**
         * The photo the viewer shows once this one is gone is picked in the constructor, which relies
         * on the cursor still resting at position, where the caller left it. With count 5: position 4 steps back to 3,
         * position 3 moves to 4 (the last), and position 1 or 2 steps forward. With count 1 at
         * position 0, nextUri stays "".
         */
        protected Integer deleteInBackground(Integer... integers) {
            Uri delete_uri = Uri.parse(uri);
            Log.d("MediaViewer", "PreloadProcessingService, deleteFileTask(), deletePhotoUri: " + uri);
            Log.d("MediaViewer", "PreloadProcessingService, deleteFileTask(), delete_uri: " + delete_uri);

            // Example: flag "1" with a bucket name deletes every image in the bucket and its
            // folder. Flag "0" or null deletes only this file's rows.
            boolean deleteWholeBucket = flag != null && flag.equals("1") && mediaKey != null;

            deleteMediaEntries(deleteWholeBucket, filePath, bucketId, delete_uri);

            return null;
        }

        protected void finishDelete(Integer result) {
            // Nothing follows the delete here. The on-screen update comes from the requery that
            // the content observer triggers.
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parameters are unwrapped here and the typed helper does the work.
            return deleteInBackground((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDelete((Integer) result);
        }
    }

    /**
     * Like deleteFileAtIndex, but it finds the row by matching the _data path instead of trusting
     * an index from the client.
     */
    private synchronized void deleteFileByPath(String path) {
        if (mediaFileCursor == null) {
            return;
        }

        // get index from path
        int fileIndex = findIndexOfFile(path);
        if (-1 == fileIndex) {
            Log.e("MediaViewer", "PreloadProcessingService, doDeleteFile(), Error! can't find index: " + path);
            return;
        }

        // Puts the cursor back on the match before the task is built, because the constructor
        // relies on that position.
        mediaFileCursor.moveToPosition(fileIndex);
        int count = mediaFileCursor.getCount();
        String deleteUri = mediaFileCursor.getUri();
        String deletePath = mediaFileCursor.getContentData();
        // Only checked when Java assertions are enabled.
        assert(path.equals(deletePath));
        String isBurstString = mediaFileCursor.getIsBurst();
        String deleteBucketID = mediaFileCursor.getBucketId();
        String deleteMediaKey = mediaFileCursor.getBucketName();

        if (mediaFileCursor != null) {
            DeleteFileTask deleteTask = new DeleteFileTask(fileIndex, deleteUri, deletePath, count, isBurstString, deleteBucketID, deleteMediaKey);
            deleteTask.execute(new Integer[0]);
        } else {
            Log.w("MediaViewer", "PreloadProcessingService, doDeleteFile(), Warnning! mMediaFileCursor == NULL !!");
        }
    }

    /**
     * Runs on the AsyncTask thread. Each branch uses substring on filePath, so the path must
     * contain a "/" for the bucket case or a "." for the N-and-above single-file case, or
     * substring throws.
     */
    private void deleteMediaEntries(boolean deleteWholeBucket, String filePath, String currentBucketID, Uri delete_uri) {
        if (deleteWholeBucket) {
            Uri media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri fiels_uri = MediaStore.Files.getContentUri("external");

            // Example: "/s/DCIM/Burst/a.jpg" gives "/s/DCIM/Burst", the folder row removed from
            // the files table below.
            String fileDir = filePath.substring(0, filePath.lastIndexOf("/"));
            getContentResolver().delete(media_uri, "bucket_id = ?", new String[]{currentBucketID});
            getContentResolver().delete(fiels_uri, "_data = ?", new String[]{String.valueOf(fileDir)});
            Log.d("MediaViewer", "fileDir: " + fileDir + " ,currentBucketID: " + currentBucketID);

            // File.delete on a directory succeeds only when it is empty, so the folder stays if
            // other files remain in it.
            File file = new File(fileDir);
            if (file.exists()) {
                file.delete();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                getContentResolver().delete(delete_uri, null, null);
                // On N and above, rows for sibling .png and .dng files are removed too. Example:
                // "/s/DCIM/a.jpg" also removes "/s/DCIM/a.png" and "/s/DCIM/a.dng".
                getContentResolver().delete(media_uri, "_data = ?", new String[]{filePath.substring(0, filePath.lastIndexOf(".")) + ".png"});
                getContentResolver().delete(media_uri, "_data = ?", new String[]{filePath.substring(0, filePath.lastIndexOf(".")) + ".dng"});
            } else {
                getContentResolver().delete(delete_uri, null, null);
            }
            // Posted only for single-file deletes. The observer registered on the media URIs turns
            // it into a requery.
            getContentResolver().notifyChange(delete_uri, null);
        }
    }

    /**
     * Does nothing while the cursor is null or empty. Otherwise it prefers pendingUri, then the
     * given URI, then row 0 when neither is found.
     */
    private void setCurrentPhotoUri2(String photoUriString) {
        if (mediaFileCursor != null && mediaFileCursor.getCount() > 0) {

            if (this.pendingUri.length() != 0) {
                String currentModifiedUri = this.pendingUri;
                int index = findIndexOfUri(currentModifiedUri);

                if (-1 != index) {
                    Log.i("MediaViewer", "PreloadProcessingService, setCurrentPhotoUri(), find index = " + index + "for the new modified photo uri : " + currentModifiedUri + ")");
                    currentUri = currentModifiedUri;
                    setCurrentPhotoIndex2(index);
                    this.pendingUri = "";
                    return;
                } else {
                    Log.i("MediaViewer", "PreloadProcessingService, setCurrentPhotoUri(), SAD. Can Not find the index for the new modified photo uri. Wait for the next time ~ ");
                }
            }

            // Example: the URIs are [a, b, c] and the given one is "c". The index is 2. An unknown
            // URI gives 0, so the first photo becomes current.
            int index = findIndexOfUri(photoUriString);
            if (-1 == index) {
                index = 0;
                Log.e("MediaViewer", "PreloadProcessingService, setCurrentPhotoUri(), Error!! It's impossible that i can not find index for uri: " + photoUriString);
            }
            setCurrentPhotoIndex2(index);
        }
    }

    /**
     * Three sources feed scheduleRequery: camera broadcasts, mount events and content observers on
     * images and videos.
     */
    private void registerReceivers() {
        Log.i("MediaViewer", "PreloadProcessingService, registereBroadCastReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.action.NEW_VIDEO");
        filter.addAction("android.hardware.action.NEW_PICTURE");
        filter.addAction("com.android.camera.NEW_PICTURE");
        filter.addAction("com.teltario.camera.action.DELETE_FILE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With data schemes set, only intents whose data uses the file or content scheme match
        // this filter.
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        // addDataType throws a checked exception for a malformed type. Both patterns here are
        // fixed, so the empty catches never change the filter.
        try {
            filter.addDataType("image/*");
        } catch (Exception e) {
        }

        try {
            filter.addDataType("video/*");
        } catch (Exception e) {
        }

        registerReceiver(receiver, filter);

        IntentFilter mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addDataScheme("file");
        // The same receiver gets a second filter. A single unregisterReceiver call later removes
        // both.
        registerReceiver(receiver, mountFilter);

        ContentResolver r = getContentResolver();
        r.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        r.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    private void unregisterReceivers() {
        ContentResolver r = getContentResolver();
        r.unregisterContentObserver(contentObserver);

        // unregisterReceiver throws when the receiver is not registered, and the catch absorbs
        // that case.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the provider URI as a path. Example: on API 23 and above, a URI containing the
     * removable path followed by "/DCIM/Camera/" sets both flags to true.
     */
    private void updateCurrentInformation2() {
        if (PreloadProcessingService.this.contentProviderUri.contains(PhotoPickerProvider.sdCardCameraDir)) {
            isSdCard = true;
            isSdCardMPath = false;
        } else {
            isSdCard = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String sdCardMainCameraDir = PhotoPickerProvider.getRemovableStoragePath(this) + "/DCIM/Camera/";
            if (null != sdCardMainCameraDir && PreloadProcessingService.this.contentProviderUri.contains(sdCardMainCameraDir)) {
                PreloadProcessingService.isSdCard = true;
                PreloadProcessingService.isSdCardMPath = true;
            }
        }

        Log.i("MediaViewer", "PreloadProcessingService, updateCurrentInformation(), mIsSDCard: " + PreloadProcessingService.isSdCard +
                             " ,mIsSDCard_M_path: " + PreloadProcessingService.isSdCardMPath);
    }

    /**
     * Runs inside the load callback while the service lock is held, so the index and URI are
     * settled before 501 tells the client to re-read them.
     */
    private void refreshCurrentPhoto() {
        // update index by photo uri
        setCurrentPhotoUri2(currentUri);

        // tell the client to update all its information
        boolean refresh = true;
        sendClientMessage(501,
                          null, -1, null,
                          0,
                          refresh);
    }

    /**
     * Unregisters the listener before cancelling, so a result that arrives late is not delivered
     * to loadCompleteListener.
     */
    private void releaseCursorLoader() {
        if (null != cursorLoader) {
            if (null != loadCompleteListener) {
                cursorLoader.unregisterListener(loadCompleteListener);
            }
            cursorLoader.cancelLoad();
            cursorLoader.stopLoading();
            cursorLoader.reset();
        }
    }

    /**
     * Each requery builds a fresh loader, not a reload of the old one.
     */
    private void launchCursorLoader() {
        // Cleared before anything else, so a 106 that arrives during the load is deferred instead
        // of starting a second loader.
        cursorLoadComplete = false;
        Log.i("MediaViewer", "PreloadProcessingService, doLaunchCursorLoader(), mContentProviderURI: " + PreloadProcessingService.this.contentProviderUri);
        releaseCursorLoader();

        cursorLoader = new PhotoPagerLoader(PreloadProcessingService.this,
                                            Uri.parse(PreloadProcessingService.this.contentProviderUri),
                                            this.projection);
        // 100 is the loader id passed back to the listener.
        cursorLoader.registerListener(100, loadCompleteListener);
        cursorLoader.startLoading();
    }

    Loader.OnLoadCompleteListener<Cursor> loadCompleteListener = new Loader.OnLoadCompleteListener<Cursor>() {

        public void handleCursorLoad(Loader<Cursor> loader, Cursor data) {

            Log.v("MediaViewer", "PreloadProcessingService, Loader.OnLoadCompleteListener<MediaFileCursor>(), onLoadComplete() ");
            synchronized (PreloadProcessingService.this) {
                // Wraps each new result. The previous wrapper is not closed here.
                PreloadProcessingService.this.mediaFileCursor = new MediaCursorWrapper(data);

                // Row 0 is set before refreshCurrentPhoto runs, so the URI from row 0 becomes the
                // anchor that refreshCurrentPhoto looks up.
                if (PreloadProcessingService.this.resetIndexPending) {
                    setCurrentPhotoIndex2(0);
                    PreloadProcessingService.this.resetIndexPending = false;
                }

                refreshCurrentPhoto();
            }

            // Set outside the lock. Only after this point does a queued 106 launch a new loader.
            cursorLoadComplete = true;
        }

        @Override
        public void onLoadComplete(Loader loader, Cursor data) {
            handleCursorLoad(loader, data);
        }
    };

    /**
     * Requires a non-null cursor. Leaves the cursor on the match, or past the last row when there
     * is none. Returns -1 for an empty cursor, a null uri or no match.
     */
    public int findIndexOfUri(String uri) {
        int ret = -1;
        int index = 0;
        boolean findTarget = false;

        // Guards the do-while loop below, which reads a row before it checks for moveToNext.
        if (mediaFileCursor.getCount() <= 0) {
            return ret;
        }

        mediaFileCursor.moveToFirst();
        do {
            String currentUri = mediaFileCursor.getUri();
            if (uri != null && uri.equals(currentUri)) {
                Log.i("MediaViewer", "PreloadProcessingService, findTheIndexOfTargetURi(), find index = " + index + " (uri: " + uri + ")");
                findTarget = true;
                break;
            }
            index++;
        } while (mediaFileCursor.moveToNext());

        if (findTarget) {
            ret = index;
        }
        return ret;
    }

    /**
     * Clients post commands 101, 105, 106 and 107 here. Returns null before onCreate and after
     * onDestroy.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Does nothing for a null or empty cursor. The index is not checked against the count before
     * moveToPosition.
     */
    public void setCurrentPhotoIndex2(int index) {
        if (mediaFileCursor != null && mediaFileCursor.getCount() > 0) {
            currentIndex = index;

            mediaFileCursor.moveToPosition(currentIndex);
            this.currentUri = mediaFileCursor.getUri();

            Log.i("MediaViewer", "PreloadProcessingService, setCurrentPhotoIndex(), find index = " + currentIndex + " (uri: " + this.currentUri + ")");
        }
    }

    /**
     * Same scan as findIndexOfUri but compares the _data path. Example: paths [p, q] with q as the
     * target gives 1.
     */
    public int findIndexOfFile(String path) {
        int ret = -1;
        int index = 0;
        boolean findTarget = false;

        if (mediaFileCursor.getCount() <= 0) {
            return ret;
        }

        mediaFileCursor.moveToFirst();
        do {
            String currentfile = mediaFileCursor.getContentData();
            if (path != null && path.equals(currentfile)) {
                Log.i("MediaViewer", "PreloadProcessingService, findTheIndexOfTargetFile(), find index = " + index + " (uri: " + path + ")");
                findTarget = true;
                break;
            }
            index++;
        } while (mediaFileCursor.moveToNext());

        if (findTarget) {
            ret = index;
        }

        return ret;
    }

    /**
     * Debounce: three changes within 150 ms leave one queued 106. Before onCreate and after
     * onDestroy the handler is null and nothing happens.
     */
    public void scheduleRequery() {
        if (null != this.handler) {
            this.handler.removeMessages(106);

            this.handler.sendEmptyMessageDelayed(106, 150);
        }
    }

    /**
     * Returns the live shared wrapper, whose position the handler thread moves.
     */
    public MediaCursorWrapper getCursor() {
        return mediaFileCursor;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getCurrentUri() {
        return currentUri;
    }

    /**
     * Returns null after onDestroy has cleared the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("MediaViewer", "PreloadProcessingService, onBind()");
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("MediaViewer", "PreloadProcessingService, onCreate()");

        PreloadProcessingService.this.binder = new LocalBinder();

        // The thread must be started before getLooper, which waits for the looper to exist.
        PreloadProcessingService.this.handlerThread = new HandlerThread("PreloadProcessingService.Service.HandlerThread");
        PreloadProcessingService.this.handlerThread.start();

        Looper serviceLooper = PreloadProcessingService.this.handlerThread.getLooper();
        PreloadProcessingService.this.handler = new ServiceHandler(serviceLooper);

        // Registered last, so every callback that calls scheduleRequery finds the handler already
        // in place.
        registerReceivers();
    }

    /**
     * Receivers are removed first so no new requery is queued. The handler is then cleared and the
     * thread quit before the cursor is closed.
     */
    @Override
    public void onDestroy() {
        Log.i("MediaViewer", "PreloadProcessingService, onDestroy()");

        unregisterReceivers();

        clientHandler = null;

        if (null != PreloadProcessingService.this.handler) {
            // Passing null removes every pending callback and message, including delayed 106
            // requeries.
            PreloadProcessingService.this.handler.removeCallbacksAndMessages(null);
            PreloadProcessingService.this.handler = null;
        }

        if (null != PreloadProcessingService.this.handlerThread) {
            // quitSafely lets messages already due run. The queue was emptied just above.
            PreloadProcessingService.this.handlerThread.quitSafely();
            PreloadProcessingService.this.handlerThread = null;
        }

        if (null != PreloadProcessingService.this.mediaFileCursor) {
            PreloadProcessingService.this.mediaFileCursor.close();
            PreloadProcessingService.this.mediaFileCursor = null;
        }

        PreloadProcessingService.this.binder = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MediaViewer", "PreloadProcessingService, < onStartCommand >: START_NOT_STICKY");
        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // client has to bind again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("MediaViewer", "PreloadProcessingService, onUnbind()");
        // Stops any load still running when the last client leaves.
        releaseCursorLoader();
        // Without this reset, a cancelled load never calls back and later 106 messages would be
        // deferred every 150 ms indefinitely.
        cursorLoadComplete = true;
        return super.onUnbind(intent);
    }

}
