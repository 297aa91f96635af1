/*
 * Supplies the default state and behaviour shared by slideshow themes. The constructor sets
 * timing, colour and level values that subclasses overwrite. Until a subclass overrides them, the
 * scene methods return empty placeholders: no scenes, a null title, empty effect lists, and -1 for
 * duration and theme id. The remaining methods are plain accessors over the protected fields, plus
 * a helper that resolves a string resource in English.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;
import android.content.res.Configuration;

import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.project.TitleInfo;

import java.util.ArrayList;
import java.util.Locale;

public class SlideshowBase {

	private final String typeName;
	protected String title;
	protected boolean enabled;
	protected int fadeInDuration;
	protected int fadeOutDuration;
	protected int minDuration;
	protected int maxDuration;
	protected float[] tintColor;
	protected Activity activity;
	protected int speed;
	protected int intensity;
	protected int brightness;
	protected int defaultIndex;
	protected int[] borderColor;
	protected int[] shadowColor;
	protected int volume;
	protected int alpha;
	/**
	 * Created here so subclasses can set fields on it directly in their own constructors.
	 */
	protected TitleInfo settings;
	
	public SlideshowBase(Activity activity) {
		typeName = "SlideShow";
		enabled = false;
		fadeInDuration = 0;
		fadeOutDuration = 2;
		minDuration = 5;
		maxDuration = 9;
		tintColor = new float[]{255, 255, 255};
		speed = 1;
		intensity = 1;
		brightness = 1;
		defaultIndex = -1;
		borderColor = new int[]{255, 255, 255};
		shadowColor = new int[]{255, 255, 255};
		volume = 1;
		alpha = 1;
		settings = new TitleInfo();
		this.activity = activity;
	}
	
	public int getSceneCount() {
		return 0;
	}
	
	public String getLocalizedTitle(boolean system) {
		return null;
	}

	public ArrayList<Effect> getSceneElements(int scene) {
		return new ArrayList<Effect>();
	}
	
	public ArrayList<Effect> getElements() {
		return new ArrayList<Effect>();
	}
	
	public long getDuration() {
		return -1;
	}
	
	public int getThemeId() {
		return -1;
	}

	public int getSpeed() {
		return speed;
	}
	
	public int getIntensity() {
		return intensity;
	}
	
	public int getBrightness() {
		return brightness;
	}
	
	/**
	 * Returns the stored array itself, so a caller that writes into it changes this theme's value;
	 * the same holds for the other array getters.
	 */
	public int[] getBorderColor() {
		return borderColor;
	}

	public int[] getShadowColor() {
		return shadowColor;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getDefaultIndex() {
		return defaultIndex;
	}
	
	protected String getEnglishString(int stringResId) {
		// Copies the current configuration before changing its locale, so the activity's own
		// resources keep their language and only the derived context resolves in English.
		Configuration englishConfig = new Configuration(activity.getResources().getConfiguration());
		englishConfig.setLocale(new Locale("en"));
		return activity.createConfigurationContext(englishConfig).getResources().getString(stringResId);
	}
	
	public float[] getTintColor() {
		return tintColor;
	}
	
	public int getAlpha() {
		return alpha;
	}
	
	public int getVolume() {
		return volume;
	}

	public int getFadeOutDuration() {
		return fadeOutDuration;
	}
	
	public int getMinDuration() {
		return minDuration;
	}
	
	public int getMaxDuration() {
		return maxDuration;
	}
	
	public TitleInfo getSettings() {
		return settings;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
}
