/*
 * Holds a theme's parsed description, filled in through its setters, and turns it into Effect
 * objects on request. Each element is described by a SparseArray spec whose integer keys carry
 * typed values. The scene groups hold one spec list per scene, and sceneSpecs holds the list used
 * by getElements. buildElements dispatches each spec by type to a builder method that unpacks keys
 * into an EffectFactory call; some types also take the next entry from a matching typed list.
 * getLocalizedTitle picks a title from the locale map and falls back to the default title.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;
import android.util.SparseArray;

import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.microfilm.project.FilmFrameStyle;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.project.FilmRenderParams;
import com.teltario.microfilm.project.FrameData;
import com.teltario.microfilm.project.SceneData;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SlideshowBuilder extends SlideshowBase {

	/**
	 * One spec list per scene; its size is the scene count, and its index is the scene argument of
	 * getSceneElements.
	 */
	private ArrayList<ArrayList<SparseArray<Object>>> sceneGroups;
	private ArrayList<SparseArray<Object>> sceneSpecs;
	private ArrayList<FilmFrameStyle> clips;
	private ArrayList<FilmRenderParams> stickers;
	private ArrayList<SceneData> texts;
	private ArrayList<FrameData> effects;
	private ArrayList<FilmLayoutParams> filters;
	/**
	 * Stays 0 until setDuration is called, unlike the base class's -1.
	 */
	private long duration;
	private float tintRed;
	private float tintGreen;
	private float tintBlue;
	private String defaultTitle;
	private String musicPath;
	/**
	 * Keys are locale strings such as "fr", "fr_CA" or "zh_CN". The map is null until setTitles is
	 * called, and getLocalizedTitle allows for that.
	 */
	private HashMap<String, String> titles;
	private String fontPath;
	private int themeId;

	public SlideshowBuilder(Activity activity) {
		super(activity);

		themeId = -1;
		
		sceneGroups = new ArrayList<ArrayList<SparseArray<Object>>>();
		sceneSpecs = new ArrayList<SparseArray<Object>>();
		
		clips = new ArrayList<FilmFrameStyle>();
		stickers = new ArrayList<FilmRenderParams>();
		texts = new ArrayList<SceneData>();
		effects = new ArrayList<FrameData>();
		filters = new ArrayList<FilmLayoutParams>();
		
		// Overrides the base constructor's false, so a builder reports itself enabled.
		enabled = true;
	}
	
	/**
	 * Each key must hold exactly the cast type, or a ClassCastException follows. Keys 2, 9, 10,
	 * 11, 24 and 25 are unboxed, so an absent key, which get returns as null, throws
	 * NullPointerException.
	 */
	private Effect buildImageElement(SparseArray<Object> attr) {
		return EffectFactory.createFromMaskArrays((int[]) attr.get(1),
				((Integer) attr.get(2)).intValue(), (int[]) attr.get(4),
				(boolean[]) attr.get(6), (int[]) attr.get(8), ((Integer) attr.get(9)).intValue(), ((Integer) attr.get(10)).intValue(),
				((Boolean) attr.get(11)).booleanValue(), (float[]) attr.get(12),
				(float[]) attr.get(13), (float[]) attr.get(14),
				(float[]) attr.get(15), (float[]) attr.get(22),
				(float[]) attr.get(23), (float[]) attr.get(18),
				(float[]) attr.get(19), (float[]) attr.get(20),
				(float[]) attr.get(21), ((Float) attr.get(24)).floatValue(),
				((Float) attr.get(25)).floatValue(), (float[][]) attr.get(16),
				(int[]) attr.get(26),
				(int[]) attr.get(29),
				(int[]) attr.get(27), (float[][]) attr.get(35),
				(float[][]) attr.get(36), (boolean[]) attr.get(7), (float[][]) attr.get(32));
	}

	/**
	 * Only key 2 is read from the spec; the content comes from the text entry that buildElements
	 * passes in. The filter, effect and sticker builders below follow the same pattern with their
	 * own lists.
	 */
	private Effect buildTextElement(SparseArray<Object> attr, SceneData scene) {
		return EffectFactory.createFromTransformParams(((Integer)attr.get(2)).intValue(), scene);
	}
	
	private Effect buildFilterElement(SparseArray<Object> attr, FilmLayoutParams filter) {
		return EffectFactory.createFromFilmParams(((Integer)attr.get(2)).intValue(), filter);
	}
	
	private Effect buildEffectElement(SparseArray<Object> attr, FrameData effect) {
		return EffectFactory.createFromFrameParams(((Integer)attr.get(2)).intValue(), effect);
	}
	
	private Effect buildStickerElement(SparseArray<Object> attr, FilmRenderParams sticker) {
		return EffectFactory.createFromAnimationParams(((Integer)attr.get(2)).intValue(), sticker);
	}
	
	/**
	 * Receives the whole style list rather than one entry, so every clip spec sees all styles.
	 * Keys 2, 5, 9, 10, 24, 25, 30 and 34 are unboxed and must be present.
	 */
	private Effect buildClipElement(SparseArray<Object> attr, ArrayList<FilmFrameStyle> styles) {
		return EffectFactory.createFromLayerList((int[])attr.get(1),
				((Integer)attr.get(2)).intValue(), (int[])attr.get(4), ((Integer)attr.get(5)).intValue(), styles, (boolean[])attr.get(6), (int[])attr.get(8), ((Integer)attr.get(9)).intValue(), ((Integer)attr.get(10)).intValue(),
				(float[])attr.get(12), (float[])attr.get(13), (float[])attr.get(14), (float[])attr.get(15), (float[])attr.get(22), (float[])attr.get(23), 
				(float[])attr.get(18), (float[])attr.get(19), (float[])attr.get(20), (float[])attr.get(21), ((Float)attr.get(24)).floatValue(), ((Float)attr.get(25)).floatValue(),
				(int[])attr.get(26), ((Boolean)attr.get(30)).booleanValue(), ((Boolean)attr.get(34)).booleanValue(), (int[])attr.get(27),
				(float[][])attr.get(35), (float[][])attr.get(36), (boolean[])attr.get(7), (float[][])attr.get(32));
	}
	
	// Key 0 of each spec holds the element type; typed lists are consumed in order.
	private ArrayList<Effect> buildElements(ArrayList<SparseArray<Object>> specs, ArrayList<FilmFrameStyle> styles,
			ArrayList<FilmRenderParams> stickers, ArrayList<FrameData> effects,
			ArrayList<SceneData> texts, ArrayList<FilmLayoutParams> filters) {
		ArrayList<Effect> elements = new ArrayList<Effect>();
		// Each typed list has its own cursor, so the nth filter spec takes the nth filter entry,
		// and so on. For example, specs of types 3, 5, 3 use filters 0 and 1 and sticker 0. A list
		// shorter than the number of its specs throws IndexOutOfBoundsException.
		int filterIndex = 0;
		int stickerIndex = 0;
		int effectIndex = 0;
		int textIndex = 0;
		for (int i = 0; i < specs.size(); i++) {
			// A spec without key 0 unboxes null and throws. Types 0, 1, 2 and 4 take no typed list
			// entry, and unknown types add nothing.
			switch((Integer)specs.get(i).get(0)){
			case 0:
				elements.add(buildClipElement(specs.get(i), styles));
				break;
			case 1:
				elements.add(buildImageElement(specs.get(i)));
				break;
			case 2:
				elements.add(buildVideoElement(specs.get(i)));
				break;
			case 3:{
				elements.add(buildFilterElement(specs.get(i), filters.get(filterIndex)));
				filterIndex++;
			}break;
			case 4:
				elements.add(buildAudioElement(specs.get(i)));
				break;
			case 5:{
				elements.add(buildStickerElement(specs.get(i), stickers.get(stickerIndex)));
				stickerIndex++;
			}break;
			case 6:{
				elements.add(buildEffectElement(specs.get(i), effects.get(effectIndex)));
				effectIndex++;
			}break;
			case 7:{
				elements.add(buildTextElement(specs.get(i), texts.get(textIndex)));
				textIndex++;
			}
			default:
				break;
			}
		}
		return elements;
	}

	/**
	 * Keys 2 and 34 are unboxed and must be present; key 31 is read only by this builder.
	 */
	private Effect buildVideoElement(SparseArray<Object> attr) {
		return EffectFactory.createFromClipArrays((int[])attr.get(1),
				((Integer)attr.get(2)).intValue(), (int[])attr.get(4), (int[])attr.get(8), (float[])attr.get(12), (float[])attr.get(13), (float[])attr.get(14), (float[])attr.get(15), 
				(float[])attr.get(22), (float[])attr.get(23), (float[])attr.get(18), (float[])attr.get(19), (float[])attr.get(20), (float[])attr.get(21), 
				(int[])attr.get(26), (int[])attr.get(27), (float[][])attr.get(35), (float[][])attr.get(36), (float[][])attr.get(31), ((Boolean)attr.get(34)).booleanValue());
	}

	/**
	 * Key 37 is read only here and is unboxed together with keys 2, 24 and 25, so all four must be
	 * present.
	 */
	private Effect buildAudioElement(SparseArray<Object> attr) {
		return EffectFactory.createFromSpriteArrays((int[])attr.get(1),
				((Integer)attr.get(2)).intValue(), ((Boolean)attr.get(37)).booleanValue(), (int[])attr.get(8), (float[])attr.get(12), (float[])attr.get(13), (float[])attr.get(14), (float[])attr.get(15),
				(float[])attr.get(18), (float[])attr.get(19), (float[])attr.get(20), (float[])attr.get(21), (float[])attr.get(22), (float[])attr.get(23),
				((Float)attr.get(24)).floatValue(), ((Float)attr.get(25)).floatValue(), (int[])attr.get(27),
				(float[][])attr.get(35), (float[][])attr.get(36), (float[][])attr.get(32));
	}
	
	/**
	 * Builds a new list holding copy() of each entry in the same order, so the order-based
	 * matching in buildElements still lines up. The three helpers below do the same for their
	 * types.
	 */
	private ArrayList<SceneData> copyTexts(ArrayList<SceneData> texts) {
		ArrayList<SceneData> buffer = new ArrayList<SceneData>();
		for (int i = 0; i < texts.size(); i++) {
			buffer.add(texts.get(i).copy());
		}
		return buffer;
	}
	
	private ArrayList<FrameData> copyEffects(ArrayList<FrameData> effects) {
		ArrayList<FrameData> buffer = new ArrayList<FrameData>();
		for (int i = 0; i < effects.size(); i++) {
			buffer.add(effects.get(i).copy());
		}
		return buffer;
	}
	
	private ArrayList<FilmRenderParams> copyStickers(ArrayList<FilmRenderParams> stickers) {
		ArrayList<FilmRenderParams> buffer = new ArrayList<FilmRenderParams>();
		for (int i = 0; i < stickers.size(); i++) {
			buffer.add(stickers.get(i).copy());
		}
		return buffer;
	}
	
	private ArrayList<FilmFrameStyle> copyClips(ArrayList<FilmFrameStyle> clips) {
		ArrayList<FilmFrameStyle> buffer = new ArrayList<FilmFrameStyle>();
		for (int i = 0; i < clips.size(); i++) {
			buffer.add(clips.get(i).copy());
		}
		return buffer;
	}
	
	@Override
	public int getSceneCount() {
		return sceneGroups.size();
	}
	
	@Override
	public String getLocalizedTitle(boolean system) {
		// With system true the lookup starts from English, yet the third step still uses the
		// default locale. For example, with system true on a de_DE device and titles {de_DE: ...},
		// "en" misses twice and the de_DE title is returned.
		Locale locale = system ? Locale.ENGLISH : Locale.getDefault();
		String componentTag = locale.toString();
		// Built from the default locale's language and country only, without script or variant, so
		// it can differ from locale.toString().
		String combTag = Locale.getDefault().getLanguage()
				+ "_" + Locale.getDefault().getCountry();
		// Lookup order is the exact locale string, then its language alone, then the default
		// language_country pair. For example, with system false on fr_CA and titles {fr: ...},
		// "fr_CA" misses and the fr entry is returned.
		if (titles != null && titles.containsKey(locale.toString())) {
			return titles.get(locale.toString());
		}
		if (titles != null && titles.containsKey(locale.getLanguage() 
				.toString())) {
			return titles.get(locale.getLanguage().toString());
		}
		if (titles != null && titles.containsKey(combTag)) {
			String found = titles.get(combTag);
			String spLangTag = Locale.getDefault().toString();
			// Example: the default locale zh-Hans-CN prints as "zh_CN_#Hans". Splitting that gives
			// "zh", "CN" and "#Hans", and removing "#Han" leaves "s", so "zh_CN" is used. If
			// "zh_CN" is absent, the title found for the default locale is kept.
			String[] containTag = spLangTag.split("_|-");
			boolean hasTagHans = false;
			// A Simplified Chinese script tag resolves to the zh_CN entry
			for (String s : containTag) {
				if (s.contains("#Han")) {
					s = s.replace("#Han","");
					if (s.equalsIgnoreCase("s")) {
						hasTagHans = true;
					}
				}
			}
			if (hasTagHans) {
				combTag = "zh_CN";
			}
			return titles.containsKey(combTag) ? titles.get(combTag) : found;
		}
		// Reached only when no title matched. componentTag is "en" when system is true, so this
		// branch needs system false and a fa_IR default locale.
		if (componentTag.equals("fa_IR")) {
			return localize(defaultTitle);
		}
		return defaultTitle;
	}
	
	@Override
	public ArrayList<Effect> getSceneElements(int scene) {
		// Rebuilds on every call from copies of the clip, sticker, effect and text lists, while
		// filters are passed as stored. An index at or past the scene count gives an empty list; a
		// negative index passes the size check and throws from get.
		return sceneGroups.size() > scene ? buildElements(sceneGroups.get(scene), copyClips(clips), copyStickers(stickers), copyEffects(effects), copyTexts(texts), filters) : new ArrayList<Effect>();
	}
	
	public void setTintColor(float red, float green, float blue) {
		tintRed = red;
		tintGreen = green;
		tintBlue = blue;
		// A new array is made on each call, so arrays handed out earlier by getTintColor keep
		// their old values.
		this.tintColor = new float[]{tintRed, tintGreen, tintBlue};
	}
	
	public void setBorderColor(int red, int green, int blue) {
		this.borderColor = new int[]{red, green, blue};
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setDefaultTitle(String title) {
		defaultTitle = title;
	}
	
	public void setClips(ArrayList<FilmFrameStyle> clips) {
		this.clips = clips;
	}
	
	public void setTitles(HashMap<String, String> titles) {
	  this.titles = titles;
	}
	
	@Override
	public ArrayList<Effect> getElements() {
		// Same build as getSceneElements but over sceneSpecs, sharing the typed lists and their
		// order-based matching.
		return buildElements(sceneSpecs, copyClips(clips), copyStickers(stickers), copyEffects(effects), copyTexts(texts), filters);
	}
	
	public void setFadeInDuration(int duration) {
		fadeInDuration = duration;
	}
	
	public void setShadowColor(int red, int green, int blue) {
		this.shadowColor = new int[]{red, green, blue};
	}
	
	/**
	 * The frame file path is kept in settings.text.
	 */
	public void setFrameFile(String file) {
		this.settings.text = file;
	}
	
	public void setStickers(ArrayList<FilmRenderParams> stickers) {
		this.stickers = stickers;
	}
	
	@Override
	public long getDuration() {
		return duration;
	}
	
	public void setFadeOutDuration(int duration) {
		fadeOutDuration = duration;
	}
	
	public void setMusicPath(String absolutePath) {
		musicPath = absolutePath;
	}
	
	public void setEffects(ArrayList<FrameData> effects) {
		this.effects = effects;
	}
	
	@Override
	public int getThemeId() {
		return themeId;
	}
	
	public void setMinDuration(int duration) {
		minDuration = duration;
	}
	
	public void setFontPath(String path) {
		fontPath = path;
	}
	
	public void setTexts(ArrayList<SceneData> texts) {
		this.texts = texts;
	}
	
	public String getMusicPath() {
		return musicPath;
	}
	
	public void setMaxDuration(int duration) {
		this.maxDuration = duration;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setFilters(ArrayList<FilmLayoutParams> filters) {
		this.filters = filters;
	}
	
	/**
	 * Stores the list itself, so later changes by the caller alter the scene count and what
	 * getSceneElements builds.
	 */
	public void setSceneGroups(ArrayList<ArrayList<SparseArray<Object>>> sceneGroup) {
		this.sceneGroups = sceneGroup;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	/**
	 * Maps the known English title names to string resources; any other name returns defaultTitle.
	 * getLocalizedTitle passes defaultTitle here, and a null argument throws NullPointerException
	 * from the switch.
	 */
	protected String localize(String originStr) {
		switch(originStr) {
		case "Motivational":
			return activity.getString(R.string.motivational);
		case "Groovy 1":
			return activity.getString(R.string.groovy_1);
		case "Comedy":
			return activity.getString(R.string.comedy);
		case "Sentimental":
			return activity.getString(R.string.sentimental);
		case "Groovy":
			return activity.getString(R.string.groovy);
		case "Romance 1":
			return activity.getString(R.string.romance_1_Slideshow);
		case "Brightness":
			return activity.getString(R.string.brightness);
		case "Brisk":
			return activity.getString(R.string.brisk);
		case "Joyful":
			return activity.getString(R.string.joyful);
		case "Tender":
			return activity.getString(R.string.tender);
		case "Young":
			return activity.getString(R.string.young);
		}
		return defaultTitle;
	}

	public void setIntensity(int intensity) {
		this.intensity = intensity;
	}

	public void setSceneSpecs(ArrayList<SparseArray<Object>> sceneSpecs) {
		this.sceneSpecs = sceneSpecs;
	}
	
	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	public void setThemeId(int id) {
		this.themeId = id;
	}
	
}
