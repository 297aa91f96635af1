/*
 * Glide bitmap transformation that rotates a loaded image to match the EXIF orientation tag of the
 * file at a given path. The tag is read once, in the constructor, and every transform call passes
 * that value with the bitmap pool to Glide's TransformationUtils.rotateImageExif.
 */
package com.teltario.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.io.IOException;

public class ExifOrientationTransformation extends BitmapTransformation {

	private int orientation = ExifInterface.ORIENTATION_UNDEFINED;

	/**
	 * When the file's EXIF data cannot be read, the IOException is printed and orientation keeps
	 * its ORIENTATION_UNDEFINED default.
	 */
	public ExifOrientationTransformation(Context context, String path) {
		super(context);
		try {
			ExifInterface exif = new ExifInterface(path);
			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		return TransformationUtils.rotateImageExif(toTransform, pool, orientation);
	}

	@Override
	public String getId() {
		return getClass().getName();
	}
}
