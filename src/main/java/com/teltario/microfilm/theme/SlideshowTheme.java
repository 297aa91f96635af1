/*
 * Lists the bundled slideshow themes. Each constant pairs an asset folder with an icon drawable
 * and a numeric style id, which AssetSlideshow reports as its theme id.
 */
package com.teltario.microfilm.theme;

import com.teltario.selfiemaster.R;

public enum SlideshowTheme {
	
	ROMANCE_1("romance_1", R.drawable.mov_asus_micromovie_slideshow_romance_1, 13),
	SENTIMENTAL("sentimental", R.drawable.mov_asus_micromovie_slideshow_sentimental, 14),
	GROOVY("groovy", R.drawable.mov_asus_micromovie_slideshow_groovy, 15),
	COMEDY("comedy", R.drawable.mov_asus_micromovie_slideshow_comedy, 16),
	YOUNG("young", R.drawable.mov_asus_micromovie_slideshow_young, 17);
	
	private String basePath;
	private int iconRes;
	private int styleId;
	
	SlideshowTheme(String path, int icon, int id) {
		// For example, ROMANCE_1 gets "themes/romance_1/", so getInfoPath gives
		// "themes/romance_1/info.txt" and getLangPath gives "themes/romance_1/lang.txt".
		basePath = "themes/" + path + "/";
		iconRes = icon;
		styleId = id;
	}
	
	public String getInfoPath() {
		return basePath + "info.txt";
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public int getStyleId() {
		return styleId;
	}
	
	public String getLangPath() {
		return basePath + "lang.txt";
	}

}
