package com.teltario.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.a.a.d.d.a.r;

import java.io.IOException;

/**
 * Rotates a bitmap by the EXIF orientation of the file at path, read once when the object is
 * built.
 */
public class ExifOrientationTransformation extends com.a.a.d.d.a.d {

	private int orientation = ExifInterface.ORIENTATION_UNDEFINED;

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
	protected Bitmap a(com.a.a.d.b.a.c pool, Bitmap toTransform, int outWidth, int outHeight) {
		return r.a(toTransform, pool, orientation);
	}

	@Override
	public String a() {
		// Every instance returns the same string, whatever its path or orientation.
		return getClass().getName();
	}
}
