/*
 * A romance slideshow theme built on SlideshowBase: the constructor sets the inherited playback
 * and settings fields, and the getters hand the engine scene effects, overlay effects and theme
 * metadata. getSceneElements turns a scene index into one effect by filling three-entry parallel
 * arrays, one entry per phase, and passing them to EffectFactory.createFromMaskArrays. getElements
 * builds the overlays that span the whole slideshow: a mask effect, a clip effect, and two film
 * effects made from FilmLayoutParams. getSceneCount must stay in step with the switch cases in
 * getSceneElements.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;

import com.teltario.microfilm.media.ColorConstants;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

public class RomanceTheme extends SlideshowBase {
	
	private long themeId = 615110001L;
	
    /**
     * Writes this theme's values into fields inherited from SlideshowBase, then enables the theme
     * and gives it its icon; the activity is passed up because getLocalizedTitle later calls
     * activity.getString.
     */
    public RomanceTheme(Activity activity) {
		super(activity);
		volume = 2;
		alpha = 2;
		fadeOutDuration = 3;
		minDuration = 5;
		maxDuration = 7;
		settings.enabled = true;
		settings.iconResId = R.drawable.mov_asus_micromovie_slideshow_romance;
	}

	/**
	 * Returns a list holding one effect for scene indexes 0 to 4. Any other index reaches the
	 * default case and returns the list empty, without calling the factory.
	 */
	@Override
	public ArrayList<Effect> getSceneElements(int index) {
		ArrayList<Effect> sceneElements = new ArrayList<Effect>();
		int duration = 0;
		int[] durations = null;
		int[] types = null;
		boolean[] is3D = null;
		int[] files = null;
		float[] posX = null;
		float[] posY = null;
		float[] posZ = null;
		float[] rotX = null;
		float[] rotY = null;
		float[] rotZ = null;
		float[] scaleX = null;
		float[] scaleY = null;
		float[] alphaStart = null;
		float[] alphaEnd = null;
		
		// Never assigned in any case, so filterIntensity always reaches the factory as null.
		float[][] filterIntensity = null;
		int[] filterSelect = null;
		int[] directionX = null;
		int[] directionY = null;
		// Only cases 0 and 4 assign fillColors and goggleData; cases 1 to 3 pass both as null.
		float[][] fillColors = null;
		float[][] goggleData = null;
		
		switch(index) {
			case 0: {
				// Case 0 has three phases with lengths 1000, 3000 and 1000. The
				// alphaStart/alphaEnd pairs per phase are 0 to 1, 1 to 1, then 1 to 0. Position,
				// rotation and scale differ in the first and last phases, and the middle phase
				// holds all of them at neutral values.
				durations = new int[] {1000, 3000, 1000};
				duration = 4000;
				types = new int[] {2001, 2001, 2001};
				is3D = new boolean[] {false, false, false};
				files = new int[] {0, 0, 0};
				posX = new float[] {-1.0f, 0.0f, 0.0f};
				posY = new float[] {0.0f, 0.0f, -1.0f};
				posZ = new float[] {-1.0f, 0.0f, 0.0f};
				rotX = new float[] {0.0f, 0.0f, 1.0f};
				rotY = new float[] {-45.0f, 0.0f, 0.0f};
				rotZ = new float[] {0.0f, 0.0f, 45.0f};
				scaleX = new float[] {0.2f, 1.0f, 1.2f};
				scaleY = new float[] {1.0f, 1.2f, 0.2f};
				alphaStart = new float[] {0.0f, 1.0f, 1.0f};
				alphaEnd = new float[] {1.0f, 1.0f, 0.0f};
				filterSelect = new int[] {0, 0, 0};
				directionX = new int[] {0, 0, 0};
				directionY = new int[] {6, 0, 6};
				
				fillColors = new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}};
				goggleData = new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}};
			}
			break;
			
			case 1: {
				// Case 1 keeps position and rotation at zero in every phase, so scale is the only
				// thing that changes: scaleX goes 1.5, 1.1, 1.0 and scaleY goes 1.1, 1.0, 0.7.
				durations = new int[] {1000, 3000, 1000};
				duration = 4000;
				types = new int[] {2001, 2001, 2001};
				is3D = new boolean[] {false, false, false};
				files = new int[] {0, 0, 0};
				posX = new float[] {0.0f, 0.0f, 0.0f};
				posY = new float[] {0.0f, 0.0f, 0.0f};
				posZ = new float[] {0.0f, 0.0f, 0.0f};
				rotX = new float[] {0.0f, 0.0f, 0.0f};
				rotY = new float[] {0.0f, 0.0f, 0.0f};
				rotZ = new float[] {0.0f, 0.0f, 0.0f};
				scaleX = new float[] {1.5f, 1.1f, 1.0f};
				scaleY = new float[] {1.1f, 1.0f, 0.7f};
				alphaStart = new float[] {0.0f, 1.0f, 1.0f};
				alphaEnd = new float[] {1.0f, 1.0f, 0.0f};
				filterSelect = new int[] {0, 0, 0};
				directionX = new int[] {0, 0, 0};
				directionY = new int[] {3, 3, 3};
			}
			break;
			
			case 2: {
				// Cases 2 and 3 match except for type, 2082 here and 2081 in case 3. Only the
				// first phase is flagged 3D. alphaEnd stays 1 in the last phase, so unlike cases
				// 0, 1 and 4 these scenes do not fade out.
				durations = new int[] {1000, 3000, 1000};
				duration = 4000;
				types = new int[] {2082, 2082, 2082};
				is3D = new boolean[] {true, false, false};
				files = new int[] {0, 0, 0};
				posX = new float[] {0.0f, 0.0f, 0.0f};
				posY = new float[] {0.0f, 0.0f, 0.0f};
				posZ = new float[] {0.0f, 0.0f, 0.0f};
				rotX = new float[] {0.0f, 0.0f, 0.0f};
				rotY = new float[] {0.0f, 0.0f, 0.0f};
				rotZ = new float[] {0.0f, 0.0f, 0.0f};
				scaleX = new float[] {1.0f, 1.0f, 1.0f};
				scaleY = new float[] {1.0f, 1.0f, 1.0f};
				alphaStart = new float[] {0.0f, 1.0f, 1.0f};
				alphaEnd = new float[] {1.0f, 1.0f, 1.0f};
				filterSelect = new int[] {0, 0, 0};
				directionX = new int[] {0, 0, 0};
				directionY = new int[] {0, 0, 0};
			}
			break;
			
			case 3: {
				durations = new int[] {1000, 3000, 1000};
				duration = 4000;
				types = new int[] {2081, 2081, 2081};
				is3D = new boolean[] {true, false, false};
				files = new int[] {0, 0, 0};
				posX = new float[] {0.0f, 0.0f, 0.0f};
				posY = new float[] {0.0f, 0.0f, 0.0f};
				posZ = new float[] {0.0f, 0.0f, 0.0f};
				rotX = new float[] {0.0f, 0.0f, 0.0f};
				rotY = new float[] {0.0f, 0.0f, 0.0f};
				rotZ = new float[] {0.0f, 0.0f, 0.0f};
				scaleX = new float[] {1.0f, 1.0f, 1.0f};
				scaleY = new float[] {1.0f, 1.0f, 1.0f};
				alphaStart = new float[] {0.0f, 1.0f, 1.0f};
				alphaEnd = new float[] {1.0f, 1.0f, 1.0f};
				filterSelect = new int[] {0, 0, 0};
				directionX = new int[] {0, 0, 0};
				directionY = new int[] {0, 0, 0};
			}
			break;
			
			case 4: {
				// Case 4 copies case 0 except for two values: the first phase's posX is 1.0
				// instead of -1.0, and the overall duration is 3800 instead of 4000.
				durations = new int[] {1000, 3000, 1000};
				duration = 3800;
				types  = new int[] {2001, 2001, 2001};
				is3D = new boolean[] {false, false, false};
				files = new int[] {0, 0, 0};
				posX = new float[] {1.0f, 0.0f, 0.0f};
				posY = new float[] {0.0f, 0.0f, -1.0f};
				posZ = new float[] {-1.0f, 0.0f, 0.0f};
				rotX = new float[] {0.0f, 0.0f, 1.0f};
				rotY = new float[] {-45.0f, 0.0f, 0.0f};
				rotZ = new float[] {0.0f, 0.0f, 45.0f};
				scaleX = new float[] {0.2f, 1.0f, 1.2f};
				scaleY = new float[] {1.0f, 1.2f, 0.2f};
				alphaStart = new float[] {0.0f, 1.0f, 1.0f};
				alphaEnd = new float[] {1.0f, 1.0f, 0.0f};
				filterSelect = new int[] {0, 0, 0};
				directionX = new int[] {0, 0, 0};
				directionY = new int[] {6, 0, 6};
				
				fillColors = new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}};
				goggleData = new float[][] {{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}};
			}
			break;
			
			default:
				return sceneElements;
		}
		
		// The arrays are passed by position, so their order must match the factory's parameter
		// order. The constants between them (0, 0, true, 1.0f, 1.0f and the two trailing nulls)
		// are the same for every scene.
		sceneElements.add(EffectFactory.createFromMaskArrays(durations, duration, types,
																													is3D, files, 0, 0,
																													true, posX, posY, posZ,
																													rotX, rotY, rotZ, scaleX, scaleY,
																													alphaStart, alphaEnd, 1.0f, 1.0f,
																													filterIntensity, filterSelect, directionX, directionY,
																													fillColors, goggleData, null, null));
		
		return sceneElements;
	}
	
	/**
	 * Builds four overlay effects in a fixed order: a mask-array effect, a clip-array effect, and
	 * two film effects that start at 0 and 5000.
	 */
	@Override
	public ArrayList<Effect> getElements() {
		// Holds two film parameter sets, which are read back by index 0 and 1 when the film
		// effects are created at the end of this method.
		ArrayList<FilmLayoutParams> filmParams = new ArrayList<FilmLayoutParams>();
		FilmLayoutParams filmParam = new FilmLayoutParams();
		// The first set has two segments whose position and scale start and end at the same
		// values, so only alpha changes: it rises 0 to 1 in the 1600 segment and holds at 1 for
		// 3500. repeatCount is 6.
		filmParam.durations = new int[]{1600, 3500};
		filmParam.startX = new float[]{0.74f, 0.74f};
		filmParam.endX = new float[]{0.74f, 0.74f};
		filmParam.startY = new float[]{-0.91f, -0.91f};
		filmParam.endY = new float[]{-0.91f, -0.91f};
		filmParam.startZ = new float[]{0.0f, 0.0f};
		filmParam.endZ = new float[]{0.0f, 0.0f};
		filmParam.startScale = new float[]{1.4f, 1.4f};
		filmParam.endScale = new float[]{1.4f, 1.4f};
		filmParam.startAlpha = new float[]{0.0f, 1.0f};
		filmParam.endAlpha = new float[]{1.0f, 1.0f};
		filmParam.modes = new int[]{0, 0};
		filmParam.startFlags = new int[]{0, 0};
		filmParam.endFlags = new int[]{0, 0};
		filmParam.repeatCount = 6;
		filmParams.add(filmParam);
		
		// The second set uses the same y and alpha pattern but sits at x -0.63 with scale 0.8. It
		// uses modes 1 and 7, and unlike the first set it fills in the colour fields.
		filmParam = new FilmLayoutParams();
		filmParam.durations = new int[]{1600, 3500};
		filmParam.startX = new float[]{-0.63f, -0.63f};
		filmParam.endX = new float[]{-0.63f, -0.63f};
		filmParam.startY = new float[]{-0.91f, -0.91f};
		filmParam.endY = new float[]{-0.91f, -0.91f};
		filmParam.startZ = new float[]{0.0f, 0.0f};
		filmParam.endZ = new float[]{0.0f, 0.0f};
		filmParam.startScale = new float[]{0.8f, 0.8f};
		filmParam.endScale = new float[]{0.8f, 0.8f};
		filmParam.startAlpha = new float[]{0.0f, 1.0f};
		filmParam.endAlpha = new float[]{1.0f, 1.0f};
		filmParam.modes = new int[]{1, 7};
		filmParam.startFlags = new int[]{0, 0, 0};
		filmParam.endFlags = new int[]{0, 0, 0};
		filmParam.repeatCount = 2;
		// Each channel is 0xff, which is 255.
		filmParam.colorRgb = new int[]{0xff, 0xff, 0xff};
		filmParam.primaryColors = new int[]{ColorConstants.PRIMARY, ColorConstants.PRIMARY};
		filmParam.secondaryColors = new int[]{ColorConstants.SECONDARY, ColorConstants.SECONDARY};
		filmParams.add(filmParam);
		
		ArrayList<Effect> elements = new ArrayList<Effect>();
		
		// durationETL is 0 and goes in the same overall-duration slot where the scene effects pass
		// 4000 or 3800.
		int[] durationsETL = {500, 2000, 2600};
		int durationETL = 0;
		int[] typesETL = {2001, 2001, 2001};
		boolean[] is3DETL = {false, false, false};
		int[] filesETL = {0, 0, 0};
		float[] posXETL = {0.0f, 0.0f, 0.0f};
		float[] posYETL = {0.0f, 0.0f, 0.0f};
		float[] posZETL = {0.0f, 0.0f, 0.0f};
		float[] rotXETL = {0.0f, 0.0f, 0.0f};
		float[] rotYETL = {0.0f, 0.0f, 0.0f};
		float[] rotZETL = {0.0f, 0.0f, 0.0f};
		float[] scaleXETL = {1.1f, 1.08f, 1.0f};
		float[] scaleYETL = {1.08f, 1.0f, 1.0f};
		// Alpha ramps from 0 to 0.8 in the first phase, then holds at 0.8 for the other two.
		float[] alphaStartETL = {0.0f, 0.8f, 0.8f};
		float[] alphaEndETL = {0.8f, 0.8f, 0.8f};
		
		float[][] filterIntensityETL = null;
		int[] filterSelectETL = {0, 0, 0};
		int[] directionXETL = {0, 0, 0};
		int[] directionYETL = {0, 0, 0};
		float[][] fillColorsETL = null;
		float[][] goggleDataETL = null;
		
		elements.add(EffectFactory.createFromMaskArrays(durationsETL, durationETL, typesETL,
																										is3DETL, filesETL, 0, 0,
																										true, posXETL, posYETL, posZETL,
																										rotXETL, rotYETL, rotZETL, scaleXETL, scaleYETL,
																										alphaStartETL, alphaEndETL, 1.0f, 1.0f,
																										filterIntensityETL, filterSelectETL, directionXETL, directionYETL,
																										fillColorsETL, goggleDataETL, null, null));
		
		// These arrays describe the clip-array effect. Its colour values ramp from 0 to 0.4 in the
		// first phase and then stay at 0.4.
		int[] waveLineDurations = {500, 2000, 2600},
					waveLineTypes  = {2060, 2060, 2060},
					waveLineFiles  = {0, 0, 0};
		float[] waveLinePosX  = {0.0f, 0.0f, 0.0f},
					waveLinePosY  = {0.0f, 0.0f, 0.0f},
					waveLineRotX  = {0.0f, 0.0f, 0.0f},
					waveLineRotY  = {0.0f, 0.0f, 0.0f},
					waveLineRotZ  = {0.0f, 0.0f, 0.0f},
					waveLineOppa  = {0.0f, 0.0f, 0.0f},
					waveLineScaX  = {1.0f, 1.0f, 1.0f},
					waveLineScaY  = {1.0f, 1.0f, 1.0f},
					waveLineColorStart = {0.0f, 0.4f, 0.4f},
					waveLineColorEnd = {0.4f, 0.4f, 0.4f};
		int[] waveLineCropLeft = {0, 0, 0},
					waveLineCropTop = {0, 0, 0};
		// The same three-component colour, written as fractions from 0 to 1, is repeated for all
		// three phases.
		float[][] waveLineColorRGB = {{1.0f, 0.7098f, 0.1411f}, {1.0f, 0.7098f, 0.1411f}, {1.0f, 0.7098f, 0.1411f}};
		elements.add(EffectFactory.createFromClipArrays(waveLineDurations, 0, waveLineTypes, waveLineFiles,
																										waveLinePosX, waveLinePosY, waveLineRotX, waveLineRotY, waveLineRotZ, waveLineOppa, waveLineScaX, waveLineScaY,
																										waveLineColorStart, waveLineColorEnd, waveLineCropLeft, waveLineCropTop,
																										null, null, waveLineColorRGB, false));
		
		// The film effect built from set 0 starts at 0, and the one built from set 1 starts at
		// 5000.
		elements.add(EffectFactory.createFromFilmParams(0, filmParams.get(0)));
		elements.add(EffectFactory.createFromFilmParams(5000, filmParams.get(1)));
		
		return elements;
	}
	
    @Override
    public long getDuration() {
    	return themeId;
    }
	
	/**
	 * The value 5 matches the five cases, 0 through 4, that getSceneElements handles; any higher
	 * index would get an empty list.
	 */
	@Override
	public int getSceneCount() {
		return 5;
	}
	
	/**
	 * Returns the constant 12. This value is unrelated to the themeId field.
	 */
	@Override
	public int getThemeId() {
		return 12;
	}
	
	/**
	 * The English title comes from getEnglishString; otherwise the activity resolves
	 * R.string.romance for the device's current locale.
	 */
	@Override
	public String getLocalizedTitle(boolean isEnglish) {
		if(isEnglish) {
			return getEnglishString(R.string.romance);
		} else {
			return activity.getString(R.string.romance);
		}
	}
}
