/*
 * Defines a slideshow theme that fixes its playback settings in the constructor and builds its
 * visuals as Effect lists from parallel arrays passed to EffectFactory. Each scene array holds
 * three entries, where entry i sets step i's duration, mask index, motion, alpha and scale.
 * getSceneElements returns one such Effect for scenes 0 to 5, matching getSceneCount. getElements
 * builds four theme-wide effects: a mask effect, a tinted clip effect, and two film effects taken
 * from FilmLayoutParams objects that it fills first.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;

import com.teltario.microfilm.media.ColorConstants;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

/**
 * Subclass of SlideshowBase that supplies all its values as constants, so every call returns
 * freshly built lists with the same contents.
 */
public class GracefulTheme extends SlideshowBase {
	/**
	 * Only getDuration reads this value, and nothing reassigns it after initialization.
	 */
	private long themeId = 615110005L;
	
	/**
	 * Overwrites inherited fields after the SlideshowBase constructor runs: minDuration 5 and
	 * maxDuration 7, plus volume, alpha and fade-out values, an enabled flag and the icon resource
	 * shown for the theme.
	 */
	public GracefulTheme(Activity activity) {
		super(activity);
		volume = 2;
		alpha = 2;
		fadeOutDuration = 3;
		minDuration = 5;
		maxDuration = 7;
		settings.enabled = true;
		settings.iconResId = R.drawable.mov_asus_micromovie_slideshow_graceful;
	}
	
	/**
	 * Must match the cases in getSceneElements: scenes 0 to 5 yield an effect, and any other
	 * number gets an empty list.
	 */
	@Override
	public int getSceneCount() {
		return 6;
	}
	
	/**
	 * When isEnglish is true, the title comes from getEnglishString whatever the device locale is;
	 * otherwise it is resolved through the activity's resources for the current locale.
	 */
	@Override
	public String getLocalizedTitle(boolean isEnglish) {
		if(isEnglish) {
			return getEnglishString(R.string.graceful);
		}
		else {
			return activity.getString(R.string.graceful);
		}
	}
		
	/**
	 * Fills the shared locals in one switch case and makes a single createFromMaskArrays call
	 * after it, so each valid scene returns a one-element list. In every case the three durations
	 * add up to 5000, for example 700 + 3300 + 1000 in scene 3.
	 */
	@Override
	public ArrayList<Effect> getSceneElements(int scene) {
		ArrayList<Effect> elements = new ArrayList<Effect>();
		// The locals start as null, so arrays that a case leaves unset reach the factory as null.
		// maskRangeT and maskRangeB stay null in every case, and angles and maskCenter are null in
		// all cases except scene 0. totalTime has no initial value, which compiles because the
		// default branch returns before the call.
		int[] duration = null;
		int totalTime;
		int[] index = null;
		boolean[] revert = null;
		int[] startTime = null;
		float[] startX = null;
		float[] startY = null;
		float[] endX = null;
		float[] endY = null;
		float[] startAlpha = null;
		float[] endAlpha = null;
		float[] startScale = null;
		float[] endScale = null;
		float[] startScaleY = null;
		float[] endScaleY = null;
		float[][] maskRangeT = null;
		float[][] maskRangeB = null;
		int[] countT = null;
		int[] countB = null;
		int[] repeat = null;
		float[][] angles = null;
		float[][] maskCenter = null;
		switch(scene) {
		case 0:
			// Scene 0 is the only case that sets angles and maskCenter, both as all-zero rows, and
			// its totalTime of 3600 is the only one not equal to 4000.
			duration = new int[]{1000, 3000, 1000};
			totalTime = 3600;
			index = new int[] {2001, 2001, 2001};
			revert = new boolean[]{false, false, false};
			startTime = new int[]{0, 0, 0};
			startX = new float[]{0f, 0f, 0f};
			startY = new float[]{0f, 0f, 0f};
			endX = new float[]{-1f, 0f, 0.2f};
			endY = new float[]{0f, 0.2f, 0.4f};
			startAlpha = new float[]{0f, 0f, 0f};
			endAlpha = new float[]{0f, 0f, 0f};
			startScale = new float[]{0.2f, 1f, 1.2f};
			endScale = new float[]{1f, 1.2f, 1.4f};
			startScaleY = new float[]{0f, 1f, 1f};
			endScaleY = new float[]{1f, 1f, 0.6f};
			maskRangeT = null;
			maskRangeB = null;
			countT = new int[]{0, 0, 0};
			countB = new int[]{0, 0, 0};
			repeat = new int[]{6, 0, 6};
			angles = new float[][]{{0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}};
			maskCenter = new float[][]{{0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}};
			break;
		case 1:
			duration = new int[]{1000, 3000, 1000};
			totalTime = 4000;
			index = new int[] {2079, 2079, 2079};
			revert = new boolean[]{true, false, false};
			startTime = new int[]{0, 0, 0};
			startX = new float[]{0f, 0f, 0f};
			startY = new float[]{0f, 0f, 0f};
			endX = new float[]{0f, 0f, 0f};
			endY = new float[]{0f, 0f, 0f};
			startAlpha = new float[]{0f, 0f, 0f};
			endAlpha = new float[]{0f, 0f, 0f};
			startScale = new float[]{1f, 1f, 1f};
			endScale = new float[]{1f, 1f, 1.2f};
			startScaleY = new float[]{0f, 1f, 1f};
			endScaleY = new float[]{1f, 1f, 1f};
			countT = new int[]{0, 0, 0};
			countB = new int[]{0, 0, 0};
			repeat = new int[]{0, 0, 0};
			break;
		case 2:
			duration = new int[]{1000, 3000, 1000};
			totalTime = 4000;
			index = new int[] {2001, 2001, 2001};
			revert = new boolean[]{false, false, false};
			startTime = new int[]{0, 0, 0};
			startX = new float[]{0f, 0f, 0f};
			startY = new float[]{0f, 0f, 0f};
			endX = new float[]{0f, 0f, 0f};
			endY = new float[]{0f, 0f, 0f};
			startAlpha = new float[]{0f, 0f, 0f};
			endAlpha = new float[]{0f, 0f, 0f};
			startScale = new float[]{1.5f, 1.1f, 1f};
			endScale = new float[]{1.1f, 1f, 1f};
			startScaleY = new float[]{0f, 1f, 1f};
			endScaleY = new float[]{1f, 1f, 1f};
			countT = new int[]{0, 0, 0};
			countB = new int[]{0, 0, 0};
			repeat = new int[]{3, 3, 3};
			break;
		case 3:
			// Scene 3 shortens the first step to 700 and lengthens the second to 3300, which keeps
			// the total at 5000.
			duration = new int[]{700, 3300, 1000};
			totalTime = 4000;
			index = new int[] {2020, 2020, 2020};
			revert = new boolean[]{true, false, false};
			startTime = new int[]{0, 0, 0};
			startX = new float[]{0f, 0f, 0f};
			startY = new float[]{0f, 0f, 0f};
			endX = new float[]{0f, 0f, 0f};
			endY = new float[]{0f, 0f, 0f};
			startAlpha = new float[]{0f, 0f, 0f};
			endAlpha = new float[]{0f, 0f, 0f};
			startScale = new float[]{1f, 1f, 1f};
			endScale = new float[]{1f, 1f, 1.5f};
			startScaleY = new float[]{1f, 1f, 1f};
			endScaleY = new float[]{1f, 1f, 1f};
			countT = new int[]{0, 0, 0};
			countB = new int[]{0, 0, 0};
			repeat = new int[]{0, 0, 0};
			break;
		case 4:
			duration = new int[]{1000, 3000, 1000};
			totalTime = 4000;
			// Scene 4 is the only scene that mixes two index values, and the only one with nonzero
			// countT values (9 and 5 in the last two steps).
			index = new int[] {2001, 2055, 2055};
			revert = new boolean[]{true, false, true};
			startTime = new int[]{0, 0, 0};
			startX = new float[]{0f, 0f, 0f};
			startY = new float[]{0f, 0f, 0f};
			endX = new float[]{0f, 0f, 0f};
			endY = new float[]{0f, 0f, 0f};
			startAlpha = new float[]{0f, 0f, 0f};
			endAlpha = new float[]{0f, 0f, 0f};
			startScale = new float[]{0f, 1f, 1.2f};
			endScale = new float[]{1f, 1.2f, 1.2f};
			startScaleY = new float[]{0.6f, 1f, 1f};
			endScaleY = new float[]{1f, 1f, 1f};
			countT = new int[]{0, 9, 5};
			countB = new int[]{0, 0, 0};
			repeat = new int[]{0, 0, 0};
			break;
		case 5:
			duration = new int[]{1000, 3000, 1000};
			totalTime = 4000;
			index = new int[] {2001, 2001, 2001};
			revert = new boolean[]{false, false, false};
			startTime = new int[]{0, 0, 0};
			startX = new float[]{0f, 0f, 0f};
			startY = new float[]{0f, 0f, 0f};
			endX = new float[]{0f, 0f, 0f};
			endY = new float[]{0f, 0f, 1f};
			startAlpha = new float[]{0f, 0f, 0f};
			endAlpha = new float[]{0f, 0f, 0f};
			startScale = new float[]{1.2f, 1.1f, 1f};
			endScale = new float[]{1.1f, 1f, 0.2f};
			startScaleY = new float[]{0f, 1f, 1f};
			endScaleY = new float[]{1f, 1f, 0f};
			countT = new int[]{0, 0, 0};
			countB = new int[]{0, 0, 0};
			repeat = new int[]{3, 3, 3};
			break;
		default:
			return elements;
		}
		// The literal arguments 0, 0, true and 1.0f, 1.0f are the same for all scenes. maskRangeB
		// is passed last, after an explicit null.
		elements.add(EffectFactory.createFromMaskArrays(duration, totalTime, index, revert, startTime, 0, 0, true,
				startX, startY, endX, endY, startAlpha, endAlpha, startScale, endScale,
				startScaleY, endScaleY, 1.0f, 1.0f,
				maskRangeT, countT, countB, repeat, angles, maskCenter, null, maskRangeB));
		return elements;
	}
	
	/**
	 * elements here holds FilmLayoutParams, not effects, and is read only at the end through
	 * get(0) and get(1). The returned list keeps insertion order: mask effect, tinted clip effect,
	 * first film, second film.
	 */
	@Override
	public ArrayList<Effect> getElements() {
		ArrayList<FilmLayoutParams> elements = new ArrayList<FilmLayoutParams>();
		
		FilmLayoutParams film = new FilmLayoutParams();
		// In the first film, each array has two entries. Position and scale stay fixed (start
		// equals end at 0.74, -0.91, scale 1.4), while alpha runs from 0 to 1 in the first entry
		// and stays at 1 in the second.
		film.durations = new int[]{1600, 3500};
		film.startX = new float[]{0.74f, 0.74f};
		film.endX = new float[]{0.74f, 0.74f};
		film.startY = new float[]{-0.91f, -0.91f};
		film.endY = new float[]{-0.91f, -0.91f};
		film.startZ = new float[]{0f, 0f};
		film.endZ = new float[]{0f, 0f};
		film.startScale = new float[]{1.4f, 1.4f};
		film.endScale = new float[]{1.4f, 1.4f};
		film.startAlpha = new float[]{0f, 1.0f};
		film.endAlpha = new float[]{1f, 1f};
		film.modes = new int[]{0, 0};
		film.startFlags = new int[]{0, 0};
		film.endFlags = new int[]{0, 0};
		film.repeatCount = 6;
		elements.add(film);
		
		// The second film reuses the variable but gets a new object, so the first film stays
		// untouched in the list. It differs in position (-0.63), scale (0.8), modes 1 and 7,
		// repeatCount 2, and the color fields, which the first film leaves unset.
		film = new FilmLayoutParams();
		film.durations = new int[]{1600, 3500};
		film.startX = new float[]{-0.63f, -0.63f};
		film.endX = new float[]{-0.63f, -0.63f};
		film.startY = new float[]{-0.91f, -0.91f};
		film.endY = new float[]{-0.91f, -0.91f};
		film.startZ = new float[]{0f, 0f};
		film.endZ = new float[]{0f, 0f};
		film.startScale = new float[]{0.8f, 0.8f};
		film.endScale = new float[]{0.8f, 0.8f};
		film.startAlpha = new float[]{0f, 1.0f};
		film.endAlpha = new float[]{1f, 1f};
		film.modes = new int[]{1, 7};
		film.startFlags = new int[]{0, 0, 0};
		film.endFlags = new int[]{0, 0, 0};
		film.repeatCount = 2;
		film.colorRgb = new int[]{255, 255, 255};
		film.primaryColors = new int[]{ColorConstants.PRIMARY, ColorConstants.PRIMARY};
		film.secondaryColors = new int[]{ColorConstants.SECONDARY, ColorConstants.SECONDARY};
		elements.add(film);
		
		ArrayList<Effect> clips = new ArrayList<Effect>();
		
		// These durations add up to 500 + 2000 + 2600 = 5100. totalTime is 0 here, while the
		// scenes pass explicit totals.
		int[] duration = new int[]{500, 2000, 2600};
		int totalTime = 0;
		int[] index = new int[] {2001, 2001, 2001};
		boolean[] revert = new boolean[]{false, false, false};
		int[] startTime = new int[]{0, 0, 0};
		float[] startX = new float[]{0f, 0f, 0f};
		float[] startY = new float[]{0f, 0f, 0f};
		float[] endX = new float[]{0f, 0f, 0f};
		float[] endY = new float[]{0f, 0f, 0f};
		float[] startAlpha = new float[]{0f, 0f, 0f};
		float[] endAlpha = new float[]{0f, 0f, 0f};
		float[] startScale = new float[]{1.1f, 1.08f, 1f};
		float[] endScale = new float[]{1.08f, 1f, 1f};
		float[] startScaleY = new float[]{0f, 0.8f, 0.8f};
		float[] endScaleY = new float[]{0.8f, 0.8f, 0.8f};
		float[][] maskRangeT = null;
		int[] countT = new int[]{0, 0, 0};
		int[] countB = new int[]{0, 0, 0};
		int[] repeat = new int[]{0, 0, 0};
		// Passes null for the last four array arguments, including angles and maskCenter, where
		// scene 0 passes zero-filled arrays.
		clips.add(EffectFactory.createFromMaskArrays(duration, totalTime, index, revert, startTime, 0, 0, true,
				startX, startY, endX, endY, startAlpha, endAlpha, startScale, endScale,
				startScaleY, endScaleY, 1.0f, 1.0f,
				maskRangeT, countT, countB, repeat, null, null, null, null));
		
		// Reuses the locals for the clip effect. revert, repeat and maskRangeT keep their earlier
		// values but are not arguments of createFromClipArrays, so they have no effect on it.
		duration = new int[]{500, 2000, 2600};
		totalTime = 0;
		index = new int[] {2060, 2060, 2060};
		startTime = new int[]{0, 0, 0};
		startX = new float[]{0f, 0f, 0f};
		startY = new float[]{0f, 0f, 0f};
		endX = new float[]{0f, 0f, 0f};
		endY = new float[]{0f, 0f, 0f};
		startAlpha = new float[]{0f, 0f, 0f};
		endAlpha = new float[]{0f, 0f, 0f};
		startScale = new float[]{1f, 1f, 1f};
		endScale = new float[]{1f, 1f, 1f};
		startScaleY = new float[]{0f, 0.4f, 0.4f};
		endScaleY = new float[]{0.4f, 0.4f, 0.4f};
		countT = new int[]{0, 0, 0};
		countB = new int[]{0, 0, 0};
		// Holds one three-component color row per step, identical in all three entries, so the
		// tint does not change between steps.
		float[][] tintColor = new float[][]{{1.0f, 0.7098f, 0.1411f}, {1.0f, 0.7098f, 0.1411f}, {1.0f, 0.7098f, 0.1411f}};
		clips.add(EffectFactory.createFromClipArrays(duration, totalTime, index, startTime,
				startX, startY, endX, endY, startAlpha, endAlpha, startScale, endScale,
				startScaleY, endScaleY, countT, countB, null, null, tintColor, false));
		
		// the two film strips, starting at 0 ms and 5000 ms
		clips.add(EffectFactory.createFromFilmParams(0, elements.get(0)));
		// The only difference between the two film calls is the start value passed with each
		// FilmLayoutParams entry. Swapping the add order above would swap which film starts at
		// 5000.
		clips.add(EffectFactory.createFromFilmParams(5000, elements.get(1)));
		
		return clips;
	}
	
	@Override
	public long getDuration() {
		return themeId;
	}
	
	/**
	 * Returns the constant 4 and does not read the themeId field.
	 */
	@Override
	public int getThemeId() {
		return 4;
	}
}
