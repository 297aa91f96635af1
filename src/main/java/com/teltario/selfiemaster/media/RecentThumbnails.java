/*
 * Finds the newest camera-folder photo or video in the media store, builds a square thumbnail from
 * it, and makes file paths for new captures. getLatestThumbnail runs an image query and a video
 * query, both filtered on paths containing the camera directory, then compares their added dates
 * and decodes the newer one. The camera directory path is static and shared by every instance; the
 * constructor tries to create it.
 */
package com.teltario.selfiemaster.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.selfiemaster.beautylive.AppUtils;
import com.teltario.selfiemaster.beautylive.BitmapUtils;
import com.teltario.selfiemaster.beautylive.ExifUtils;

import java.io.File;

public class RecentThumbnails {

	private static final String TAG = "SelfieMaster";
	private Activity activity;
	/**
	 * Camera folder on primary external storage, ending in a slash so file names can be appended
	 * directly.
	 */
	private static String cameraDir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

	/**
	 * Edge length in pixels of the square thumbnails; setThumbnailSize changes it for later calls.
	 */
	private int thumbnailSize = 100;

	public RecentThumbnails(Activity activity) {
		this.activity = activity;
		ensureCameraDirectory();
	}

	public static String tempFilePathFor(Context context) {
		return context.getFilesDir().getPath() + "/" + newPhotoFileName();
	}

	private static MediaItem findLatestImage(Context context) {
		// Matches rows whose path contains the camera directory and whose MIME type is JPEG or
		// PNG. The %2$s placeholder reuses the MIME column name for both comparisons.
		String selection = String.format("%1$s like ? AND (%2$s = ? OR %2$s = ?)",
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE);
		String[] selectionArgs = new String[]{
				"%" + cameraDir + "%",
				"image/jpeg",
				"image/png"
		};
		ImageQuery query = new ImageQuery(context, selection, selectionArgs);
		return query.queryFirst();
	}

	private static MediaItem findLatestVideo(Context context) {
		// Videos are filtered only by path, with no MIME restriction.
		String selection = MediaStore.Video.Media.DATA + " like ? ";
		String[] selectionArgs = new String[]{
				"%" + cameraDir + "%",
		};
		VideoQuery query = new VideoQuery(context, selection, selectionArgs);
		return query.queryFirst();
	}

	/**
	 * Return null if create directory failed.
	 */
	public static String newCameraFilePath() {
		if (ensureDirectory(cameraDir)) {
			// The name is the stamp prefixed with a dot and has no extension.
			return cameraDir + "." + newFileStamp();
		}
		return null;
	}

	/**
	 * An existing path counts as success even if it is a regular file, since only exists() is
	 * checked.
	 */
	private static boolean ensureDirectory(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			return true;
		}
		if (dir.mkdirs()) {
			return true;
		}
		Log.w(TAG, "Can't create directory! path = " + path);
		return false;
	}

	private void ensureCameraDirectory() {
		ensureDirectory(cameraDir);
	}

	private static String newPhotoFileName() {
		return AppUtils.formatPhotoName(System.currentTimeMillis()) + ".jpg";
	}

	private static String newFileStamp() {
		return AppUtils.formatSelfName(System.currentTimeMillis());
	}

	public Bitmap getLatestThumbnail() {
		MediaItem latestImage = findLatestImage(activity);
		MediaItem latestVideo = findLatestVideo(activity);
		if (latestImage != null || latestVideo != null) {
			boolean first;
			if (latestImage != null && latestVideo != null) {
				// Equal dates pick the video because the comparison is strict; for example, both
				// 1000 gives first = false.
				first = latestImage.dateAdded > latestVideo.dateAdded;
			} else {
				// With a single result, first is true exactly when the image is the non-null one.
				first = latestImage != null;
			}
			if (first) {
				return getImageThumbnail(latestImage.path);
			} else {
				return getVideoThumbnail(latestVideo.path);
			}
		}
		return null;
	}

	public Bitmap getImageThumbnail(String filePath) {
		// Decodes a reduced bitmap through BitmapUtils. ThumbnailUtils.extractThumbnail then
		// center-crops and scales it to a thumbnailSize square.
		Bitmap temp = BitmapUtils.decodeSampledBitmap(filePath, 8);
		if (temp == null) {
			Log.e(TAG, "failed to getImageThumbnail, filePath = " + filePath);
			return null;
		}
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(temp, thumbnailSize, thumbnailSize);
		// EXIF rotation is applied after cropping, so the whole square is rotated. A rotation of 0
		// avoids making another bitmap.
		int rotation = ExifUtils.getRotation(filePath);
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			thumbnail = BitmapUtils.cropBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(),
					matrix, true);
		}
		return thumbnail;
	}

	public void setThumbnailSize(int size) {
		this.thumbnailSize = size;
	}

	public Bitmap getVideoThumbnail(String filePath) {
		int kind = MediaStore.Video.Thumbnails.MICRO_KIND;
		Bitmap temp = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		if (temp == null) {
			Log.e(TAG, "failed to getVideoThumbnail, filePath = " + filePath);
			return null;
		}
		// Scales the micro-kind frame to thumbnailSize on each side, with filtering.
		return Bitmap.createScaledBitmap(temp, thumbnailSize, thumbnailSize, true);
	}

	public String getTempFilePath() {
		// Gives the same result as tempFilePathFor(activity): a new time-based .jpg name in
		// app-private storage.
		return activity.getFilesDir().getPath() + "/" + newPhotoFileName();
	}
}
