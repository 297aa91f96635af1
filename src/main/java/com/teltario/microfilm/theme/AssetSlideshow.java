/*
 * Builds a slideshow theme from bundled asset files. The constructor loads the theme's scene
 * description through SlideConfigLoader into a SlideshowBuilder, then attaches locale titles read
 * from the theme's language file. Scene count, title, elements and duration are all delegated to
 * that builder. The timing, volume and alpha values returned by the inherited getters come from
 * this object's own constructor settings.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;
import android.util.JsonReader;

import com.teltario.microfilm.content.SlideConfigLoader;
import com.teltario.microfilm.effect.Effect;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class AssetSlideshow extends SlideshowBase {
	
	/**
	 * Taken from the theme's style id; getThemeId returns this rather than asking the builder.
	 */
	private int themeId;
	private SlideshowBuilder builder;

	public AssetSlideshow(Activity activity, SlideshowTheme theme) {
		super(activity);
		volume = 2;
		alpha = 2;
		fadeOutDuration = 3;
		minDuration = 5;
		maxDuration = 7;
		settings.enabled = true;
		settings.iconResId = theme.getIconRes();
		SlideConfigLoader loader = new SlideConfigLoader(activity);
		builder = loader.loadFromAssets(theme.getInfoPath());
		themeId = theme.getStyleId();
		// Runs after the builder is loaded because the titles are stored on it, and the builder's
		// getLocalizedTitle reads them there.
		builder.setTitles(loadTitles(theme.getLangPath()));
	}

	// Reads a flat JSON object mapping locale tags to titles
	private HashMap<String, String> loadTitles(String langPath) {
		HashMap<String, String> result = new HashMap<String, String>();
		try (InputStream is = activity.getAssets().open(langPath);
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));) {
			reader.beginObject();
		    while (reader.hasNext()) {
		      result.put(reader.nextName(), reader.nextString());
		    }
		    reader.endObject();
		} catch (Exception e) {
			// On a missing file or malformed JSON the failure is only printed, and the map keeps
			// whatever pairs were read before it, possibly none.
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public int getSceneCount() {
		return builder.getSceneCount();
	}

	@Override
	public String getLocalizedTitle(boolean system) {
		return builder.getLocalizedTitle(system);
	}

	@Override
	public ArrayList<Effect> getSceneElements(int scene) {
		return builder.getSceneElements(scene);
	}

	@Override
	public ArrayList<Effect> getElements() {
		return builder.getElements();
	}

	@Override
	public long getDuration() {
		return builder.getDuration();
	}

	@Override
	public int getThemeId() {
		return themeId;
	}
	
}
