/*
 * A read-only content provider that lists camera images and videos as rows of a MatrixCursor.
 * query matches the URI against camera directory paths in a static UriMatcher: internal storage, a
 * fixed microSD mount point, and on M and later a removable-storage root found at query time. It
 * then loads items through MediaLoader, sorts them newest first and turns each one into a row
 * through a Bundle. Writes do nothing, and openAssetFile maps a numeric path segment to a bundled
 * asset.
 */
package com.teltario.mediaviewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.mediaviewer.d.MediaColumns;
import com.teltario.camera2.util2.SystemPropertyReader;
import com.teltario.photopicker.MediaLoader;
import com.teltario.photopicker.adapter.PhotoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoPickerProvider extends ContentProvider {
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Read from a system property at class load, with "/Removable/MicroSD" as the default.
     */
    public static final String microSdDir = SystemPropertyReader.getStringWithDefault("ro.epad.mount_point.microsd", "/Removable/MicroSD");
    /**
     * These two mutable statics are changed only by updateSdCardUriMatcher while holding the
     * sUriMatcher lock.
     */
    public static String sdCardRoot = null;
    public static final String internalCameraDir = externalStorageDir + "/DCIM/Camera/";
    public static final String sdCardCameraDir = microSdDir + "/DCIM/Camera/";
    public static String sdCardMountedCameraDir = null;


    /**
     * Shared by all instances; after the static block, every addURI and match runs while holding
     * its lock.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Directory strings are registered as URI paths; code 1 is the internal camera folder and
        // code 2 the microSD one.
        sUriMatcher.addURI("com.teltario.mediaviewer.PhotoPickerProvider", internalCameraDir, 1);
        sUriMatcher.addURI("com.teltario.mediaviewer.PhotoPickerProvider", sdCardCameraDir, 2);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * The thumbnail ID comes from the cursor's current row, so the cursor must already be
     * positioned. A null or empty cursor gives "". The item timestamp fills both date keys.
     */
    private Bundle buildVideoBundle(PhotoItem item, Cursor thumbnailCursor, String isBurst) {
        Bundle bundle = new Bundle();
        bundle.putString("contentID", Integer.toString(item.getId()));
        if (thumbnailCursor != null && thumbnailCursor.getCount() > 0) {
            bundle.putString("thumbnailID", thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails._ID)));
        } else {
            bundle.putString("thumbnailID", "");
        }
        bundle.putString("contentMIME", "video/mp4");
        bundle.putString("contentDATE", String.valueOf(item.getTimestamp()));
        bundle.putString("contentdata", item.getPath());
        bundle.putString("contentIsBurst", isBurst);
        bundle.putString("date_modified", String.valueOf(item.getTimestamp()));
        return  bundle;
    }

    private Bundle buildImageBundle(PhotoItem item, String isBurst) {
        Bundle bundle = new Bundle();
        bundle.putString("contentID", Integer.toString(item.getId()));
        bundle.putString("contentMIME", "image/jpeg");
        bundle.putString("contentDATE", String.valueOf(item.getTimestamp()));
        bundle.putString("contentIsBurst", isBurst);
        bundle.putString("contentdata", item.getPath());
        bundle.putString("date_modified", String.valueOf(item.getTimestamp()));
        return  bundle;
    }


    /**
     * Finds the first removable external storage.
     * @return the root path of the removable storage, or null if there is none
     */
    public static String getRemovableStoragePath(Context context) {
        // Takes the first removable entry from getExternalMediaDirs and keeps its first two path
        // segments. For example, "/storage/ABCD-1234/Android/media/x" splits into ["", "storage",
        // "ABCD-1234", ...] and gives "/storage/ABCD-1234". Null entries are skipped.
        if (context != null) {
            File[] returnValue = context.getExternalMediaDirs();
            Log.d("MediaViewer", "CheckSDcard, get mounted storage num : "+ returnValue.length);

            for (File f:returnValue) {
                if (f != null && Environment.isExternalStorageRemovable(f)) {
                    String[] split_dir = f.getAbsolutePath().split("/");
                    String path = File.separator + split_dir[1] + File.separator + split_dir[2];
                    Log.d("MediaViewer", "CheckSDcard, get a removable storage. Path:" + path);
                    return path ;
                }
            }
        } else {
            Log.e("MediaViewer", "CheckSDcard, context is null.");
        }

        return null;
    }

    /**
     * Registers code 3 only when the found root differs, ignoring case, from the last one. Earlier
     * paths stay registered, so after a card swap more than one path can match 3. A null path
     * leaves everything as it was.
     */
    private void updateSdCardUriMatcher() {
        String sdPath = getSdCardPath();
        synchronized (sUriMatcher) {
            if (sdPath != null && !sdPath.equalsIgnoreCase(sdCardRoot)) {
                sdCardRoot = sdPath;
                sdCardMountedCameraDir = sdCardRoot+"/DCIM/Camera/";
                Log.d("MediaViewer", "CheckSDcard, add sUriMatcher path:"+sdCardMountedCameraDir);
                sUriMatcher.addURI("com.teltario.mediaviewer.PhotoPickerProvider", sdCardMountedCameraDir, 3);
            } else {
                Log.i("MediaViewer", "CheckSDcard, no need add URI.");
            }
        }
    }

    private void addMediaRows(MatrixCursor cursor, long bucketID) {
        ArrayList<PhotoItem> mediaItems = new ArrayList<>();
        mediaItems.addAll(MediaLoader.loadCameraImages(getContext()));
        mediaItems.addAll(MediaLoader.loadCameraVideos(getContext()));
        // Sorts by timestamp, newest first. Collections.sort is stable, so items with equal
        // timestamps keep their loader order, images before videos.
        Collections.sort(mediaItems, new Comparator<PhotoItem>() {
            @Override
            public int compare(PhotoItem o1, PhotoItem o2) {
                if (o1.getTimestamp() > o2.getTimestamp()) {
                    return -1;
                } else if (o1.getTimestamp() < o2.getTimestamp()) {
                    return 1;
                }

                return 0;
            }
        });

        // Items that are neither IMAGE nor VIDEO produce no row.
        for (PhotoItem mediaItem : mediaItems) {
            if (mediaItem.getType() == PhotoItem.MediaType.IMAGE) {
                addImageRow(cursor, buildImageBundle(mediaItem, "1"));
            }
            if (mediaItem.getType() == PhotoItem.MediaType.VIDEO) {
                addVideoRow(cursor, buildVideoBundle(mediaItem, null, "0"));
            }
        }
    }

    /**
     * Adds fourteen values in order, which must line up with the columns the cursor was built
     * with. Keys never put into the bundle, such as title, height and bucket, make
     * Bundle.getString return null, so those cells are null.
     */
    private void addImageRow(MatrixCursor cursor, Bundle bundle) {
        cursor.newRow()
                .add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI+"/"+bundle.getString("contentID"))
                .add(bundle.getString("contentTITLE"))
                .add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI+"/"+bundle.getString("contentID"))
                .add(bundle.getString("thumbnailID"))
                .add(bundle.getString("contentMIME"))
                .add(bundle.getString("contentDATE"))
                .add(bundle.getString("contentHEIGHT"))
                .add(bundle.getString("contentWIDTH"))
                .add(bundle.getString("contentORIENTATION"))
                .add(bundle.getString("contentBucketID"))
                .add(bundle.getString("contentIsBurst"))
                .add(bundle.getString("contentdata"))
                .add(bundle.getString("contentBucketName"))
                .add(bundle.getString("date_modified"));
    }

    private String getSdCardPath() {
        return getRemovableStoragePath(getContext());
    }


    /**
     * Unlike image rows, the thumbnail column is built from thumbnailID, which ends in "/" when
     * that ID is "". The fourth column holds the content ID, and size, orientation and bucket-name
     * cells are "".
     */
    private void addVideoRow(MatrixCursor cursor, Bundle bundle) {
        cursor.newRow()
                .add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+bundle.getString("contentID"))
                .add(bundle.getString("contentTITLE"))
                .add(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI+"/"+bundle.getString("thumbnailID"))
                .add(bundle.getString("contentID"))
                .add(bundle.getString("contentMIME"))
                .add(bundle.getString("contentDATE"))
                .add("")
                .add("")
                .add("")
                .add(bundle.getString("contentBucketID"))
                .add(bundle.getString("contentIsBurst"))
                .add(bundle.getString("contentdata"))
                .add("")
                .add(bundle.getString("date_modified"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // On M and later the removable root is refreshed before matching, so code 3 can match a
        // newly mounted card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateSdCardUriMatcher();
        }

        long sysTime = System.currentTimeMillis();
        MatrixCursor cursor = new MatrixCursor(MediaColumns.Projection.columns);

        long bucketID = 0;

        final int match;
        synchronized (sUriMatcher) {
            match = sUriMatcher.match(uri);
        }
        // An unmatched URI throws IllegalArgumentException to the caller instead of returning an
        // empty cursor.
        switch (match) {
            case 1:
                bucketID = 1;
                Log.v("MediaViewer", "provider, Internal_Camera");
                break;
            case 2:
                bucketID = 2;
                Log.v("MediaViewer", "provider, SDCard_Camera");
                break;
            case 3:
                bucketID = 3;
                Log.v("MediaViewer", "provider, SDCard_Camera_M");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        addMediaRows(cursor, bucketID);
        Log.v("MediaViewer", "provider, query time="+(System.currentTimeMillis()-sysTime));
        return cursor;
    }

    /**
     * delete and update report zero affected rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * getType returns null for every URI, and insert returns null.
     */
    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        String filename = null;
        // The second path segment must be an integer. A shorter path throws on get(1), and a
        // non-number throws NumberFormatException; numbers not listed give null.
        switch (Integer.parseInt(uri.getPathSegments().get(1))) {
            case 1:
                filename = "blah.png";
                break;
            case 2:
                filename = "johannson.png";
                break;
            case 3:
                filename = "planets.png";
                break;
            case 4:
                filename = "galaxy.png";
                break;
            case 929:
                filename = "P_20140702_103757.jpg";
                break;
        }
        Log.v("MediaViewer", "provider, openAssetFile uri=" + uri);
        if (filename == null) {
            return null;
        }
        try {
            // openFd works only on assets stored uncompressed; otherwise it throws an IOException,
            // which returns null here.
            return getContext().getAssets().openFd(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
