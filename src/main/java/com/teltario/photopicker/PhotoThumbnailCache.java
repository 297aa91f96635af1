/*
 * Holds a static, process-wide cache of photos keyed by file path, decoded so the longer side is
 * 1280 pixels and rotated to their EXIF orientation. loadThumbnails queues each uncached item on
 * one background thread, where decodeThumbnail subsamples, scales and rotates it. When scaling
 * collapses a side to 0 pixels, Glide with ExifOrientationTransformation decodes the photo
 * instead. The results go in through cacheBitmap, and the cache methods synchronize on the class.
 */
package com.teltario.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.LruCache;
import com.teltario.photopicker.adapter.PhotoItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoThumbnailCache {

	private static LruCache<String, Bitmap> bitmapCache;

	private static final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();

	static {
		// The limit is the smaller of one eighth of the maximum heap in KiB and 10. For example, a
		// 256 MiB heap gives 262144 / 8 = 32768, so 10 is used.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = Math.min(maxMemory / 8, 10);
		bitmapCache = new LruCache<>(cacheSize);
	}

	/**
	 * Maps the source bounds through the matrix to size the output, then shifts the result so it
	 * starts at the origin. For example, a 90 degree rotation of 1280x960 maps to left -960, top 0
	 * and 960x1280, and postTranslate moves it right by 960. The output is RGB_565, so it has no
	 * alpha. The source is recycled and must not be used after this call.
	 */
	public static Bitmap applyMatrix(Bitmap source, Matrix matrix) {
		RectF boundsOfSource = new RectF(0, 0, source.getWidth(), source.getHeight());
		matrix.mapRect(boundsOfSource);
		Bitmap output = Bitmap.createBitmap(
				Math.round(boundsOfSource.width()),
				Math.round(boundsOfSource.height()),
				Bitmap.Config.RGB_565);
		matrix.postTranslate(-boundsOfSource.left, -boundsOfSource.top);
		new Canvas(output).drawBitmap(source, matrix, new Paint());
		source.recycle();
		return output;
	}

	public static synchronized Bitmap getCachedBitmap(String key) {
		return bitmapCache.get(key);
	}

	/**
	 * ROTATE_270 uses -90 degrees, which is the same turn. Any other value, including flips and
	 * undefined, returns an identity matrix, which decodeThumbnail checks with isIdentity before
	 * calling applyMatrix.
	 */
	public static Matrix exifOrientationMatrix(int orientation) {
		Matrix matrix = new Matrix();
		float degree = 0.0f;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90.0f;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180.0f;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = -90.0f;
				break;
			default:
				return matrix;
		}
		matrix.setRotate(degree);
		return matrix;
	}

	public static synchronized void clearCache() {
		bitmapCache.clearMemory();
	}

	static synchronized void loadThumbnails(final Context context, ArrayList<PhotoItem> photos) {
		if (null == photos || 0 == photos.size()) return;
		for (final PhotoItem item : photos) loadThumbnailAsync(context, item);
	}

	public static synchronized void cacheBitmap(String key, Bitmap bitmap) {
		if (TextUtils.isEmpty(key) || null == bitmap || bitmap.isRecycled()) return;
		bitmapCache.put(key, bitmap);
	}

	/**
	 * Missing items decode one at a time on a background thread; errors are printed and nothing is cached.
	 */
	private static synchronized void loadThumbnailAsync(final Context context, final PhotoItem item) {
		// An item whose path is already cached is not queued. Because the executor has a single
		// thread, decodes run one at a time in the order they were queued.
		if (null != getCachedBitmap(item.getPath())) return;
		thumbnailExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = decodeThumbnail(context, item);
					cacheBitmap(item.getPath(), bitmap);
				} catch (Exception | OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static Bitmap decodeThumbnail(Context context, PhotoItem item) throws InterruptedException, ExecutionException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(item.getPath(), options);
		// The first pass reads only the dimensions. A 4000x3000 photo gives 4000 / 1280 = 3, which
		// BitmapFactory rounds down to 2. Anything under 1280 pixels gives 0, which BitmapFactory
		// treats as 1.
		options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 1280;
		options.inJustDecodeBounds = false;
		Bitmap decoded = BitmapFactory.decodeFile(item.getPath(), options);

		// Scale so that the longer side becomes 1280 pixels
		float ratio = 1280.0f / Math.max(decoded.getWidth(), decoded.getHeight());
		int destWidth = (int) (decoded.getWidth() * ratio);
		int destHeight = (int) (decoded.getHeight() * ratio);
		Bitmap bitmap;
		// A very thin image can round one side to 0, e.g. 5000x1 gives a ratio of 0.256 and a
		// height of 0, so Glide decodes and rotates that one instead.
		if (destWidth > 0 && destHeight > 0) {
			bitmap = Bitmap.createScaledBitmap(decoded, destWidth, destHeight, false);
			Matrix matrix = exifOrientationMatrix(item.getExifOrientation());
			if (!matrix.isIdentity()) bitmap = applyMatrix(bitmap, matrix);
		} else { // Fallback: let the image loader decode and rotate it
			bitmap = Glide.with(context)
					.load(item.getPath())
					.asBitmap()
					.fitCenter()
					.transform(new BitmapTransformation[]{new ExifOrientationTransformation(context, item.getPath())})
					.into(1280, 1280)
					.get();
		}

		return bitmap;
	}
}
