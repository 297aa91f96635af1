/*
 * Chooses one image size level for the whole process from the API level and
 * PhotoViewActivity.memoryClass, fixed when this class is first loaded.
 */
package com.teltario.mediaviewer.e;

import android.os.Build;

import com.teltario.mediaviewer.PhotoViewActivity;

public class DisplayMode {
	
	public static enum SizeLevel {
		EXTRA_SMALL,
		SMALL,
		NORMAL
	};
	
	/**
	 * Example: before Honeycomb, a memoryClass of 24 gives SMALL and 16 gives EXTRA_SMALL.
	 */
	public static final SizeLevel viewSize =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || PhotoViewActivity.memoryClass >= 32) ? SizeLevel.NORMAL : 
			((PhotoViewActivity.memoryClass >= 24 ? SizeLevel.SMALL : SizeLevel.EXTRA_SMALL));

}
