/*
 * Produces square photo thumbnails and video thumbnails, keeping a JPEG copy of each on disk so
 * later requests for the same path decode the cached file instead. loadThumbnail picks the video
 * or photo route from the MIME type guessed from the file name, and reads the EXIF orientation for
 * photos. Both routes check the cache first, build a bitmap on a miss, then write it back through
 * saveThumbnail. The cache file name is the Base64 of the source path, so an entry is found again
 * by path alone. The target photo size is worked out once from the display width and kept in a
 * static field.
 */
package com.teltario.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * 縮圖讀取器。
 * 支援讀取照片與影片縮圖。會改善讀取效率，對於重複讀取
 * 的縮圖會直接從暫存路徑讀取。
 */
public class ThumbnailLoader {
    /* log tag */
    private static final String TAG = "c";

    /* 縮圖寬度 */
    private static int thumbnailSize;

    /**
     * Loads a video or photo thumbnail, chosen by the file's MIME type from its name.
     * @param context   context
     * @param path      original video or photo path
     * @return          the thumbnail; null on failure
     */
    public static Bitmap loadThumbnail(Context context, String path) {
        // The MIME type comes only from the file extension, so a video with an unknown extension
        // goes down the photo route.
        String mimeType = TextUtils.isEmpty(path) ? null : URLConnection.guessContentTypeFromName(path);
        if (mimeType != null && mimeType.startsWith("video/")) {
            return loadVideoThumbnail(context, path);
        }
        // An empty path skips the EXIF read and passes rotation 0.
        return loadPhotoThumbnail(context, path, TextUtils.isEmpty(path) ? 0 : readExifOrientation(path));
    }

    /* 讀取照片的 EXIF 方向屬性；失敗時回傳 0 */
    private static int readExifOrientation(String path) {
        try {
            // A file without an orientation tag yields ORIENTATION_NORMAL, while a read error
            // yields 0.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.w(TAG, "readExifOrientation: " + e.getMessage());
            return 0;
        }
    }

    /**
     * 讀取影片縮圖。
     * 支援讀取內建縮圖功能。
     * @param context   物件上下文
     * @param path      原始影片檔路徑
     * @return          成功時，回傳縮圖；失敗時回傳空值。
     */
    public static Bitmap loadVideoThumbnail(Context context, String path) {
        Bitmap thumbnail;

        // Cached thumbnails are returned as stored and never rescaled.
        thumbnail = loadCachedThumbnail(context, path);
        if (thumbnail != null) return thumbnail;

        long start = System.currentTimeMillis();

        // The retriever is released after the try blocks, so release runs on both the success and
        // the failure path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] data = retriever.getEmbeddedPicture();
            // The embedded picture, e.g. cover art, is tried first; if it is missing or fails to
            // decode, a frame is taken instead.
            if (data != null) {
                thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            if (thumbnail == null) {
                thumbnail = retriever.getFrameAtTime();
            }

            // Video thumbnails are cached at their native size, with no crop or scale, and a null
            // result is not cached.
            saveThumbnail(context, path, thumbnail);

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "MediaMetadataRetriever.setDataSource() fail: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "loadVideoThumbnail: " + e.getMessage());
        }
        try {
            retriever.release();
        } catch (IOException e) {
            Log.w(TAG, "MediaMetadataRetriever.release() fail: " + e.getMessage());
        }

        Log.d(TAG, "Time cost of loading video thumbnail: " + (System.currentTimeMillis() - start));

        return thumbnail;
    }

    /**
     * 讀取照片縮圖。
     * @param context   物件上下文
     * @param path      原始照片檔路徑
     * @param rotation  照片的預設旋轉屬性。 若有效則使用此值來編排照片內容
     * @return          成功時，回傳縮圖；失敗時回傳空值。
     */
    public static Bitmap loadPhotoThumbnail(Context context, String path, int rotation) {
        Bitmap origin;

        // A cache hit skips sizing, cropping and rotation, since the cached copy was stored
        // already rotated.
        origin = loadCachedThumbnail(context, path);
        if (origin != null) return origin;

        long start = System.currentTimeMillis();

        /* 取得縮圖尺寸 */
        if (thumbnailSize == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // One third of the screen width, e.g. 1080 px wide gives 360 px; computed on the first
            // photo load only.
            thumbnailSize = size.x / 3;

            Log.d(TAG, "thumbnail size: " + thumbnailSize);
        }

        /* 讀取照片尺寸資訊 */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions into options without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        /* 設定讀取照片的取樣大小 */
        int size = (thumbnailSize == 0) ? 256 : thumbnailSize;
        int minEdge = Math.min(options.outWidth, options.outHeight);
        // Integer division, e.g. a 4000x3000 photo with size 360 gives 3000/360 = 8; results below
        // 2, including 0, decode at full size.
        options.inSampleSize = minEdge / size;
        options.inJustDecodeBounds = false;

        /* 讀取照片並完成剪裁 */
        Bitmap thumbnail;
        try {
            origin = BitmapFactory.decodeFile(path, options);
            int w = origin.getWidth();
            int h = origin.getHeight();
            // Center crop then scale: 4000x3000 at sample 8 decodes to 500x375, the 375x375 square
            // starts at x = 62, y = 0, then scales to 360x360; a failed decode leaves origin null,
            // which throws here and returns null.
            int minSide = Math.min(w, h);
            // 取中央正方形後縮放至縮圖尺寸
            thumbnail = Bitmap.createScaledBitmap(Bitmap.createBitmap(origin, (w - minSide) / 2, (h - minSide) / 2,
                    minSide, minSide), size, size, false);

        } catch (Exception e) {
            Log.w(TAG, "loadPhotoThumbnail: " + e.getMessage());
            return null;
        }

        /* 校正照片方向 */
        Matrix orientationMatrix = PhotoThumbnailCache.exifOrientationMatrix(rotation);
        // An identity matrix means no orientation change, so the extra bitmap copy is skipped.
        if (!orientationMatrix.isIdentity()) {
            thumbnail = PhotoThumbnailCache.applyMatrix(thumbnail, orientationMatrix);
        }

        saveThumbnail(context, path, thumbnail);

        Log.d(TAG, "Time cost of loading photo thumbnail: " + (System.currentTimeMillis() - start));

        return thumbnail;
    }

    /**
     * 儲存縮圖。
     * @param context   上下文
     * @param path      原始照片/影片路徑
     * @param thumb     縮圖
     */
    private static void saveThumbnail(Context context, String path, Bitmap thumb) {
        // Nothing is written without a context, a path or a bitmap.
        if (context == null || TextUtils.isEmpty(path) || thumb == null) return;

        File cache = getCacheFile(context, path);
        if (cache == null) return;

        try (FileOutputStream fout= new FileOutputStream(cache)) {
            // Stored as JPEG at quality 50 whatever the source format.
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, fout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 讀取暫存縮圖。
     * @param context   上下文
     * @param path      原始照片/影片路徑
     * @return          如果有暫存檔則回傳；否則回傳空值
     */
    private static Bitmap loadCachedThumbnail(Context context, String path) {
        // Entries are looked up by path only, so a file changed at the same path still returns its
        // older cached thumbnail.
        if (context == null || TextUtils.isEmpty(path)) return null;

        File cache = getCacheFile(context, path);

        // 檢查暫存檔是否存在
        if (cache == null || !cache.exists()) return null;

        // 開始讀取暫存
        try (FileInputStream fin = new FileInputStream(cache)) {
            // A file that does not decode yields null, which callers treat as a cache miss.
            return BitmapFactory.decodeStream(fin);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 取得特定檔案的暫存路徑。
     * @param context   上下文
     * @param path      原始照片/影片路徑。
     * @return          路徑格式為 {cache-dir}/picker/{Base64 編碼的 path}
     */
    private static File getCacheFile(Context context, String path) {
        // get cache folder
        File parent = context.getCacheDir();
        // A null return here makes both save and load act as if there were no cache.
        if (!parent.exists() && !parent.mkdir()) return null;

        // get folder
        File child = new File(parent, "picker");
        // Base64 URL_SAFE uses '-' and '_' instead of '+' and '/', so the encoded path forms one
        // file name with no directory separators.
        if (!child.exists() && !child.mkdir()) return null;

        // get cache file
        return new File(child, Base64.encodeToString(path.getBytes(), Base64.URL_SAFE));
    }
}
