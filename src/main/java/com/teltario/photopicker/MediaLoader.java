/*
 * Lists photos and videos from the device media store and resolves media URIs and thumbnail paths.
 * Each list loader builds a projection, a MIME or bucket filter and a newest-first sort, then
 * hands them to queryMedia, which turns every cursor row into a PhotoItem. The bucket filters
 * compare against IDs computed once in the static initializer from the Camera and SelfieMaster
 * directory paths. Query failures are logged and give back null, an empty result or whatever rows
 * were read before the failure, rather than throwing to the caller.
 */
package com.teltario.photopicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.photopicker.adapter.PhotoItem;

import java.util.ArrayList;

/**
 * 列舉媒體庫檔案信息。
 * 讀取媒體庫檔案清單
 * @see PhotoItem
 */
public class MediaLoader {
    private static final String TAG = "d";

    /* 相機目錄路徑 */
    private static final String cameraDirPath;

    /* 相機目錄編號 */
    private static final String cameraBucketId;

    /* DCIM 目錄路徑 */
    private static final String dcimDirPath;

    /* SelfieMaster 目錄路徑 */
    private static final String selfieMasterDirPath;

    /* SelfieMaster 目錄編號 */
    private static final String selfieBucketId;

    static {
        // Bucket IDs are derived the way MediaStore derives BUCKET_ID, as the hash of the
        // lower-cased directory path, so these strings can be matched directly against the
        // bucket_id column.
        cameraDirPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
        cameraBucketId = String.valueOf(cameraDirPath.toLowerCase().hashCode());

        // The SelfieMaster path is built from the public DCIM directory, while the Camera path
        // above is built from the storage root plus "/DCIM/Camera".
        dcimDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        selfieMasterDirPath = dcimDirPath + "/SelfieMaster";
        selfieBucketId = String.valueOf(selfieMasterDirPath.toLowerCase().hashCode());
    }

    /**
     * 解析影片/照片實體位置。
     * @param context   上下文
     * @param uri       指定照片/影片 URI
     * @param isImage   照片/影片類型
     * @return          若能成功解析，則回傳對應檔案在系統的位置；否則回傳空值。
     */
    public static Uri resolveMediaUri(Context context, Uri uri, boolean isImage) {
        /* 取得媒體 ID */
        String id;
        // The media ID is taken as the last path segment, e.g. ".../images/media/42" gives "42"; a
        // null uri throws here and returns null.
        try {
            String[] paths = uri.toString().split("/");
            id = paths[paths.length - 1];
        } catch (Exception ignore) {
            return null;
        }

        /* 查詢媒體檔案位置 */
        ContentResolver contentResolver = context.getContentResolver();
        // Both the image and the video tables name their ID column "_id", so this selection is
        // used for either contentUri.
        String selection = MediaStore.Images.Media._ID + " = ? ";
        String[] selectionArgs = {id};
        Uri contentUri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The single DATA column holds the file's absolute path, which is what gets parsed into
        // the returned Uri.
        String[] projection = {MediaStore.Images.Media.DATA};

        try (Cursor cursor = contentResolver.query(contentUri,
                projection,
                selection,
                selectionArgs, null))
        {
            // Only the first matching row is used; no row, a null cursor or a query error all end
            // in the null return below.
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.parse(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return null;
    }

    /**
     * 查詢特定照片編號的縮圖路徑。
     * @param context       上下文
     * @param imageIds      要查詢的媒體編號
     * @return              縮圖路徑。map::key 為媒體編號；{@link SparseArray#valueAt(int)} 為縮圖絕對路徑。
     */
    static SparseArray<String> queryThumbnailPaths(Context context, int[] imageIds) {
        // Empty or null input returns an empty map without touching the content resolver.
        if (imageIds == null || imageIds.length == 0) return new SparseArray<>();

        Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = {"image_id", MediaStore.Images.Media.DATA};

        // select images in the ID list
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " IN ";
        // The IDs are written straight into an IN list, e.g. {5, 9} gives "image_id IN (5,9)", so
        // no selectionArgs are passed to the query.
        int size = imageIds.length;
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append("(");
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                paramBuilder.append(",");
            }
            paramBuilder.append(imageIds[index]);
        }
        paramBuilder.append(")");
        selection += paramBuilder.toString();

        // If an image has several thumbnail rows, put keeps the last one read; with rows sorted by
        // image_id they arrive grouped per image.
        SparseArray<String> paths = new SparseArray<>();
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                selection,
                null,
                "image_id"))
        {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 0 is image_id and column 1 is the thumbnail file path, matching the
                    // projection order.
                    paths.put(cursor.getInt(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return paths;
    }

    /**
     * 請求讀取非自拍照照片清單。
     * 讀取媒體庫位置為 "/DCIM/SelfieMaster" 以外的照片。
     * @param context       上下文
     * @return              照片清單。
     */
    static ArrayList<PhotoItem> loadNonSelfieImages(Context context) {
        // queryMedia reads columns by position, so the order ID, DATA, DATE_ADDED, ORIENTATION
        // must stay fixed.
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        // only query jpg and png files
        String orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        // Expands to "bucket_id != ? AND (mime_type = ? OR mime_type = ?)": any bucket except
        // SelfieMaster, limited to JPEG and PNG.
        String selection = String.format(
                "%1$s != ? AND (%2$s = ? OR %2$s = ?)",
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.MIME_TYPE
        );
        // Argument order matches the placeholders: bucket first, then the two MIME types.
        String[] selectionArgs = {selfieBucketId, "image/jpeg", "image/png"};
        return queryMedia(
                context,
                PhotoItem.MediaType.IMAGE,
                imageUri,
                projection,
                selection,
                selectionArgs,
                orderBy);
    }

    /**
     * 查詢媒體內容。
     * @param context           上下文
     * @param type              查詢的媒體類型
     * @param contentUri        查詢起始位置
     * @param projection        要回傳的資料欄位
     * @param selection         附加的查詢條件
     * @param selectionArgs     要替換 {@code selection} 的參數清單
     * @param sortOrder         回傳的排序方式
     * @return                  回傳符合條件的媒體清單
     */
    private static ArrayList<PhotoItem> queryMedia(
            Context context,
            PhotoItem.MediaType type,
            Uri contentUri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder)
    {
        /* prepare result list */
        ArrayList<PhotoItem> result = new ArrayList<>();

        /* do query */
        try (Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {
            // The cursor is closed by try-with-resources on every path, including an early
            // exception.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // One PhotoItem per row, read by column position (0 ID, 1 path, 2 date added,
                    // 3 orientation); the path doubles as the thumbnail URI, and a null
                    // orientation becomes 0.
                    PhotoItem item = new PhotoItem();

                    // id
                    item.setId(cursor.getInt(0));
                    // path
                    item.setPath(cursor.getString(1));
                    // thumbnail path
                    item.setThumbnailUri(item.getPath());
                    // date added
                    item.setTimestamp(cursor.getLong(2));
                    // rotation
                    item.setRotation(cursor.isNull(3) ? 0 : cursor.getInt(3));
                    // Every item in one call gets the same type, taken from the caller and not
                    // from the row.
                    item.setType(type);

                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception partway through keeps the items already added, so the caller may get a
            // partial list.
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * 取得相機照片路徑。
     * @param context   上下文
     * @return          相機照片路徑清單。
     */
    public static ArrayList<PhotoItem> loadCameraImages(Context context) {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        // only query jpg and png files
        String orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        // Same filter as the non-selfie query, but with "=" so only the Camera bucket matches.
        String selection = String.format(
                "%1$s = ? AND (%2$s = ? OR %2$s = ?)",
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.MIME_TYPE
        );
        // cameraBucketId comes from the storage-root-based Camera path set in the static
        // initializer.
        String[] selectionArgs = {cameraBucketId, "image/jpeg", "image/png"};
        return queryMedia(
                context,
                PhotoItem.MediaType.IMAGE,
                imageUri,
                projection,
                selection,
                selectionArgs,
                orderBy);
    }

    /**
     * 取得相機影片路徑。
     * @param context   上下文
     * @return          相機影片路徑清單。
     */
    public static ArrayList<PhotoItem> loadCameraVideos(Context context) {
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Same column order as the image projection, because queryMedia reads videos by the same
        // positions.
        String[] projection = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.ORIENTATION,
        };
        String orderBy= MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        // Videos are filtered only by bucket, with no MIME restriction.
        String selection ="bucket_id = ?";
        String[] selectionArgs = {cameraBucketId};
        return queryMedia(
                context,
                PhotoItem.MediaType.VIDEO,
                videoUri,
                projection,
                selection,
                selectionArgs,
                orderBy);
    }
}
