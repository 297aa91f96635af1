/*
 * Manages where camera output is written and finds the latest saved media. updateDirectory sets
 * the shared storageDir to DCIM/Camera under external storage, and file naming, free-space checks
 * and the MediaStore filters all depend on that value. Output names are P_ or V_ plus a
 * second-resolution timestamp with a per-second counter suffix, or, inside a burst folder, the
 * folder's stamp plus a three-digit sequence. The latest image and video are read from MediaStore
 * newest first. updateSourceMode compares their dates to choose which one getThumbnail and
 * getLatestMetadata report, and burst images are redirected to the newest file in their folder.
 */
package com.teltario.camera2.image.storage;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;

import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.BitmapUtils;
import com.teltario.camera2.util2.CapturedImageInfo;
import com.teltario.camera2.util2.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class for managing the image storage on disk
 */
public class ImageStorage {

    private static final String TAG = "ImageStorage";

    // Source modes of the latest media
    private static final int SOURCE_NONE = 0;
    /**
     * Also written into the rotation field of image metadata, so that field holds a source marker
     * rather than an angle.
     */
    private static final int SOURCE_IMAGE = 1;
    private static final int SOURCE_VIDEO = 2;

     // used to read the content of images table
    final private static Uri imagesUri = Images.Media.EXTERNAL_CONTENT_URI;

    // Space kept free on the storage
    private static long lostStorage      = 200 * 1024 * 1024;

    // The dateformat of file name
    private static SimpleDateFormat dateFormat = null;
    /**
     * Time of the first name issued in the current second; it is updated only when a new second
     * starts.
     */
    private static long lastTimeMillis = 0;
    /**
     * Extra names issued within the same second as lastTimeMillis; reset to 0 on a new second.
     */
    private static int sameSecondCount = 0;

    // used to read the content of videos table
    final private static Uri videosUri = Video.Media.EXTERNAL_CONTENT_URI;

    // Default DCIM directory
    private static final String dcimDirName = Environment.DIRECTORY_DCIM;
    /**
     * Stays null until updateDirectory runs. While it is null, the latest-media queries fall back
     * to a filter on MIME type alone.
     */
    private static String storageDir = null;
    /**
     * Kept so updateDirectory can tell whether the external root has changed.
     */
    private static String dcimPath = null;
    /**
     * Static, so every caller sees the mode chosen by the last updateSourceMode or setSourceMode
     * call.
     */
    private static int currentSource = SOURCE_NONE;
    private static int maxSequence = 999;
    private static ImageStorage instance = null;

    private boolean dirChecked = false;
    private int pendingSource = SOURCE_NONE;

    private ImageStorage() {
    }

    public static ImageStorage getInstance() {
        if (instance == null) {
            instance = new ImageStorage();
        }
        return instance;
    }

    /**
     * Only paths containing P_ twice, such as storageDir/P_S/P_S_003.jpg, are changed: the path
     * becomes the newest file FileUtils finds for it, the URI is looked up for that file, and its
     * numeric last segment becomes the start time. A null argument is logged and returned as null;
     * other metadata is returned untouched.
     */
    private CapturedImageInfo fillBurstMetadata(ContentResolver resolver, CapturedImageInfo metadata) {
        if (metadata == null) {
            AppLog.logError(TAG, "processBurstImageMetadata: null metadata is passed. ignore.");
        } else if (isBurstName(metadata.getPath())) {
            String pickedPath = FileUtils.findLatestFile(metadata.getPath());
            Uri pickedUri = FileUtils.queryUriByPath(resolver, pickedPath);
            int sequenceId = Integer.parseInt(pickedUri.getLastPathSegment());
            metadata.setPath(pickedPath);
            metadata.setUri(pickedUri);
            metadata.setStartTime(sequenceId);
        }
        return metadata;
    }

    /**
     * Compares the first and last positions of "P_". In .../P_S/P_S_001.jpg they differ, so the
     * result is true. In .../P_S.jpg there is one occurrence, and a path without P_ gives -1
     * twice, so both give false.
     */
    private boolean isBurstName(String path) {
        if (path == null) {
            return false;
        }
        return path.indexOf("P_") != path.lastIndexOf("P_");
    }

    /**
     * Three calls in the same second return S, S_1 and S_2, where S is the yyyyMMdd_HHmmss stamp.
     * The first call ever sees lastTimeMillis 0, so it starts a new second with no suffix.
     */
    private String nextTimestampName() {
        long timestampMillis = 0;
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        }
        timestampMillis = System.currentTimeMillis();
        Date date = new Date(timestampMillis);
        String dateString = dateFormat.format(date);
        // Compares whole seconds, so 5100 ms and 5900 ms both give 5 and match.
        if (timestampMillis / 1000 == lastTimeMillis / 1000) {
            sameSecondCount++;
            dateString += "_" + sameSecondCount;
        } else {
            lastTimeMillis = timestampMillis;
            sameSecondCount = 0;
        }
        return dateString;
    }

    /**
     * Available blocks times block size on the filesystem holding storageDir.
     */
    private long getAvailableBytes() {
        StatFs stat = new StatFs(storageDir);
        long blockSize = stat.getBlockSizeLong();
        return stat.getAvailableBlocksLong() * blockSize;
    }

    /**
     *
     * @return metadata of the latest image
     */
    @SuppressLint("DefaultLocale")
    public CapturedImageInfo getLatestImageMetadata(ContentResolver resolver) {
        // Returns null for a null resolver, for no matching row, or when the newest row's file no
        // longer exists. A query failure is logged and returns whatever metadata was built before
        // it.
        if (null == resolver) {
            return null;
        }
        Cursor cursor = null;
        String[] selectionArgs;
        String  selection;
        CapturedImageInfo metadata = null;
        // Limit to 1 result
        Uri images = imagesUri.buildUpon().appendQueryParameter("limit", "1").build();
        // With a storage dir, the filter binds a LIKE on the DATA path containing storageDir and
        // accepts JPEG or PNG. Without one, it inlines the MIME values and accepts any JPEG or GIF
        // in the table.
        if (storageDir != null) {
            selection =String.format("%1$s like ? AND (%2$s = ? OR %2$s = ?)",
                                     Media.DATA,
                                     Media.MIME_TYPE);
            selectionArgs = new String[] { "%" + storageDir + "%", "image/jpeg", "image/png"};
        } else {
            selection =String.format("(%1$s='%2$s' OR %1$s='%3$s' )",
                                     Media.MIME_TYPE,
                                     "image/jpeg",
                                     "image/gif");
            selectionArgs = null;
        }

        try {
            // Newest DATE_TAKEN first, with the higher _ID breaking ties, so the first row is the
            // latest image; the limit parameter asks the provider for one row.
            cursor = resolver.query(images,
                                    null,
                                    selection,
                                    selectionArgs,
                                    Images.Media.DATE_TAKEN + " DESC," +  BaseColumns._ID + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                int dataIdx = cursor.getColumnIndex(Media.DATA);
                String filepath = cursor.getString(dataIdx);
                // Skip the entry if its file no longer exists
                if (filepath == null || new File(filepath).exists()) {
                    // A null DATA value is still accepted, so the metadata may carry a null path.
                    metadata = new CapturedImageInfo();
                } else {
                    // Older rows are not tried; the finally block closes the cursor again.
                    cursor.close();
                    return null;
                }

                metadata.setPath(filepath);
                if (storageDir != null) {
                    // The title holds the storage directory, not a file name.
                    metadata.setTitle(storageDir);
                }
                // Marks the entry as an image by storing SOURCE_IMAGE, which is 1.
                metadata.setRotation(SOURCE_IMAGE);

                if (cursor.moveToFirst() && metadata != null) {
                    int idx = cursor.getColumnIndex(BaseColumns._ID);
                    // Without an _ID column the metadata keeps only path, title and rotation.
                    if(idx >= 0) {
                        long id = cursor.getLong(idx);

                        // Built on the base table URI without the limit parameter; for example, id
                        // 42 gives EXTERNAL_CONTENT_URI/42.
                        Uri uri = ContentUris.withAppendedId(imagesUri, id);
                        metadata.setUri(uri);

                        // A missing orientation column gives orientation 0.
                        int idxOrient = cursor.getColumnIndex("orientation");
                        int idxDate = cursor.getColumnIndex(Media.DATE_TAKEN);

                        // The _ID is passed as startTime
                        metadata.setStartTime(cursor.getLong(idx));

                        metadata.setOrientation(idxOrient >= 0 ? cursor.getInt(idxOrient):0);
                        // The DATE_TAKEN value becomes the end time that updateSourceMode
                        // compares.
                        metadata.setEndTime(cursor.getLong(idxDate));
                    }
                }
            }
        } catch(Exception ex) {
            // Logged at verbose level and swallowed.
            AppLog.logVerbose(TAG, "ImageStorage.getLatestImageMetadata(), getLatestImageMetadata failed", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return metadata;
    }

    /**
     * A timestamped name placed directly in storageDir.
     */
    public File createOutputFile(int format) {
        return createOutputFileNamed(format, null, -1);
    }

    /**
     * Only builds a path: no directory or file is created here.
     */
    public File createOutputFileNamed(int format, String folder, int internalSeqId) {
        String dirPath;
        File dirFile;
        String baseName, extname;
        if (folder != null) {
            dirPath = storageDir + File.separator + folder;
            dirFile = new File(dirPath);
        } else {
            dirFile = new File(storageDir);
        }

        // A sequence id is used only together with a folder. Folder P_S and id 7 give
        // storageDir/P_S/P_S_007.jpg. Ids of 1000 or more print four digits.
        if (internalSeqId >= 0 && folder != null) {
            baseName = folder.replace("P_", "") + "_" + String.format(Locale.US, "%03d", internalSeqId);
        } else {
            baseName = nextTimestampName();
        }

        // YUV_420_888, JPEG and NV21 all become .jpg files with the P_ prefix.
        switch (format) {
            case ImageFormat.YUV_420_888:
            case ImageFormat.JPEG:
            case ImageFormat.NV21: {
                extname = ".jpg";
                dirPath = dirFile.getPath() + File.separator + "P_"  + baseName  + extname;
            } break;
            // Raw sensor frames are written as .dng.
            case ImageFormat.RAW_SENSOR: {
                extname = ".dng";
                dirPath = dirFile.getPath() + File.separator + "P_"  + baseName  + extname;
            } break;
            // Uses the V_ prefix and .mp4 in the same directory as images.
            case 2: { // video
                extname = ".mp4";
                dirPath = dirFile.getPath() + File.separator + "V_"  + baseName  + extname;
            } break;
            default: {
                // Any other format ends the call with an exception instead of returning a file.
                throw new IllegalArgumentException("unknown image format");
            }
        }
        return new File(dirPath);
    }

    @SuppressLint("DefaultLocale")
    public CapturedImageInfo getLatestVideoMetadata(ContentResolver mContentResolver) {
        // Same flow as getLatestImageMetadata, but on the video table.
        if (null == mContentResolver) {
            return null;
        }

        Cursor cursor = null;
        String[] selectionArgs;
        String  selection;
        CapturedImageInfo metadata = null;
        // Limit to 1 result
        Uri videos = videosUri.buildUpon().appendQueryParameter("limit", "1").build();
        if (storageDir != null) {
            // Videos are filtered only by a path containing storageDir, with no MIME check.
            // Without a storage dir, only video/mp4 rows match.
            selectionArgs = new String[] { "%" + storageDir + "%"};
            selection = VideoColumns.DATA + " like ? ";
        } else {
            selection = String.format("(%1$s='%2$s')",
                                      Video.Media.MIME_TYPE,
                                      "video/mp4");
            selectionArgs = null;
        }
        try {
            // Sorts by the images DATE_TAKEN constant; it names the same datetaken column in the
            // video table.
            cursor = mContentResolver.query(videos,
                                            null,
                                            selection,
                                            selectionArgs,
                                            Images.Media.DATE_TAKEN + " DESC," + BaseColumns._ID + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                int dataIdx = cursor.getColumnIndex(VideoColumns.DATA);
                String filepath = cursor.getString(dataIdx);
                // Skip the entry if its file no longer exists
                if (filepath == null || new File(filepath).exists()) {
                    metadata = new CapturedImageInfo();
                } else {
                    cursor.close();
                    return null;
                }

                metadata.setPath(filepath);
                if (storageDir != null) {
                    metadata.setTitle(storageDir);
                }
                // Marks the entry as a video by storing SOURCE_VIDEO, which is 2, in the rotation
                // field.
                metadata.setRotation(SOURCE_VIDEO);

                if (cursor.moveToFirst() && metadata != null) {
                    int idx = cursor.getColumnIndex(BaseColumns._ID);
                    if (idx >= 0) {
                        long id = cursor.getLong(idx);

                        // The URI is built on the video table URI, so its last segment is the
                        // video's _ID.
                        Uri uri = ContentUris.withAppendedId(videosUri, id);
                        metadata.setUri(uri);

                        int idxOrient = cursor.getColumnIndex("orientation");
                        int idxDate = cursor.getColumnIndex(Media.DATE_TAKEN);

                        // The _ID is passed as startTime
                        metadata.setStartTime(cursor.getLong(idx));

                        metadata.setOrientation((idxOrient >= 0? cursor.getInt(idxOrient) : 0));
                        metadata.setEndTime(cursor.getLong(idxDate));
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "ImageStorage.getLatestVideoMetadata(), getLatestVideoMetadata failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metadata;
    }

    /**
     * Returns early when dcimPath already equals, ignoring case, the current root plus DCIM, so
     * storageDir is rebuilt only when the root changes. Otherwise it sets both paths and tries to
     * create the Camera folder; a failure is only logged.
     */
    public void updateDirectory() {
        String rootPath = Environment.getExternalStorageDirectory().toString();
        if (rootPath != null) {
            if (dcimPath != null && dcimPath.equalsIgnoreCase(rootPath + File.separator + dcimDirName)) {
                AppLog.logVerbose(TAG, "updateDirectory(), same directory path registered.");
                return;
            }

            dcimPath = rootPath + File.separator + dcimDirName;
            storageDir = dcimPath + File.separator + "Camera";

            File f = new File(storageDir);
            if (!f.exists()) {
                AppLog.logInfo(TAG, "updateDirectory(), dir not exist, creating: " + storageDir);
                if (f.mkdirs()) {
                    AppLog.logInfo(TAG, "updateDirectory(), dir not exist, create succeeded");
                } else {
                    AppLog.logError(TAG, "updateDirectory(), dir not exist, create failed");
                }
            }
            // Reset after every directory change.
            dirChecked = false;
        }
    }

    /**
     * Expects one of the SOURCE_ constants, which getThumbnail and getLatestMetadata switch on.
     */
    public void setSourceMode(int sourceMode) {
        currentSource = sourceMode;
    }

    /**
     * Returns only the folder name P_ plus a timestamp, relative to storageDir, in the form
     * createOutputFileNamed expects as its folder. The call throws if the folder is missing and
     * mkdirs fails.
     */
    public String createBurstFolder() {
        String subdir = "P_" + nextTimestampName();
        File outputFolder = new File(storageDir + File.separator + subdir);
        if (!outputFolder.exists()) {
            boolean ok = outputFolder.mkdirs();
            if (!ok) {
                throw new RuntimeException("create burst folder failed: " + outputFolder.getAbsolutePath());
            }
        }
        return subdir;
    }

    /**
     * Queries both tables. When both have an entry, the image wins only if its DATE_TAKEN is
     * strictly later, so a tie, for example 5000 against 5000, selects video.
     */
    public void updateSourceMode(ContentResolver resolver) {
        CapturedImageInfo latestImage = getLatestImageMetadata(resolver);
        CapturedImageInfo latestVideo = getLatestVideoMetadata(resolver);

        if (latestImage == null  && latestVideo == null) {
            setSourceMode(SOURCE_NONE);
        } else if (latestImage != null && latestVideo == null) {
            setSourceMode(SOURCE_IMAGE);
        } else if (latestImage == null && latestVideo != null) {
            setSourceMode(SOURCE_VIDEO);
        } else if (latestImage.getEndTime() > latestVideo.getEndTime()) {
            setSourceMode(SOURCE_IMAGE);
        } else {
            setSourceMode(SOURCE_VIDEO);
        }
    }

    public int getSourceMode() {
        return currentSource;
    }

    /**
     * Depends on the mode last set, so updateSourceMode should run first. Returns null for
     * SOURCE_NONE, for missing metadata, or when MediaStore has no thumbnail. The id is the URI's
     * last segment parsed as an int.
     */
    public Bitmap getThumbnail(ContentResolver resolver) {
        Bitmap thumbnail = null;
        if (getSourceMode() == SOURCE_IMAGE) {
            CapturedImageInfo metadata = getLatestImageMetadata(resolver);
            // For a burst, the thumbnail is taken from the newest file in the burst folder.
            metadata = fillBurstMetadata(resolver, metadata);
            if (metadata != null) {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver,
                    Integer.parseInt(metadata.getUri().getLastPathSegment()),
                    Images.Thumbnails.MICRO_KIND,
                    null);
                // Image micro thumbnails are rotated by the stored orientation, for example 90;
                // video thumbnails are not rotated.
                int orientation = metadata.getOrientation();
                if (orientation > 0 && thumbnail != null) {
                    thumbnail = BitmapUtils.rotateBitmap(thumbnail, orientation);
                }
            }
        } else if (getSourceMode() == SOURCE_VIDEO) {
            CapturedImageInfo metadata = getLatestVideoMetadata(resolver);
            if (metadata != null) {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver,
                    Integer.parseInt(metadata.getUri().getLastPathSegment()),
                    Video.Thumbnails.MICRO_KIND,
                    null);
            }
        }

        return thumbnail;
    }

    /**
     * Subtracts a 200 MiB reserve from the free bytes. With 150 MiB free the result is -1, and
     * with 300 MiB free it is 100 MiB in bytes; a result of zero or less is always reported as -1.
     */
    public long getRemainingStorage() {
        long remaining = getAvailableBytes() - lostStorage;
        return (remaining <= 0 ? -1 : remaining);
    }

    /**
     * Uses the same mode dispatch as getThumbnail. SOURCE_NONE or any unknown mode returns null,
     * and images pass through the burst redirect.
     */
    public CapturedImageInfo getLatestMetadata(ContentResolver resolver) {
        CapturedImageInfo metadata = null;
        switch (getSourceMode()) {
            case SOURCE_IMAGE: {
                metadata = getLatestImageMetadata(resolver);
                metadata = fillBurstMetadata(resolver, metadata);
                break;
            }
            case SOURCE_VIDEO: {
                metadata = getLatestVideoMetadata(resolver);
                break;
            }
            default: {
                break;
            }
        }
        return metadata;
    }
}
