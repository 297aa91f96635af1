/*
 * Holds a movie template's data as three lists of integer-keyed spec arrays (main, preview and
 * overlay), each paired with its own lists of text, point, sticker and clip items, and turns them
 * into Effect lists on demand. buildLayouts walks a spec list, picks an EffectFactory builder by
 * the spec's type at key 0 and hands it the next unused item of the matching list. The getters
 * that hand out items or effects first build new lists from each item's copy(), so each call gets
 * its own objects; the frames list is the one list passed on without copying. getLabel picks a
 * display name from localizedNames by locale and falls back to defaultName.
 */
package com.teltario.microfilm.mixtheme;

import android.util.SparseArray;

import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.microfilm.project.FilmFrameStyle;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.project.FilmRenderParams;
import com.teltario.microfilm.project.FrameData;
import com.teltario.microfilm.project.MovieTemplate;
import com.teltario.microfilm.project.SceneData;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FilmTemplate extends MovieTemplate {

    private long duration;
    private int pageCount;
    private String title;
    private String defaultName;
    /**
     * Names keyed by locale string (e.g. "fr_FR"), by language alone ("fr"), or by
     * language_country built from the default locale; getLabel tries them in that order.
     */
    private HashMap<String, String> localizedNames;
    private int version;
    /**
     * Spec lists read by buildLayouts: mainSpecs for getBaseClips, altSpecs for getPreviewFrames,
     * overlaySpecs for getFrames. Each SparseArray holds the type Integer at key 0 and builder
     * arguments at fixed keys.
     */
    private ArrayList<SparseArray<Object>> mainSpecs;
    private ArrayList<SparseArray<Object>> altSpecs;
    private ArrayList<SparseArray<Object>> overlaySpecs;
    /**
     * Main item lists; textItems also feeds getBaseClips through getTextItems, while stickers,
     * clips and pointItems are handed out as copies by getTexts, getScenes and getPhotoItems.
     */
    private ArrayList<FilmFrameStyle> textItems;
    private ArrayList<FilmRenderParams> pointItems;
    private ArrayList<FrameData> stickers;
    private ArrayList<SceneData> clips;
    /**
     * Items consumed by altSpecs in getPreviewFrames.
     */
    private ArrayList<FilmFrameStyle> altTextItems;
    private ArrayList<FilmRenderParams> altPointItems;
    private ArrayList<FrameData> altStickers;
    private ArrayList<SceneData> altClips;
    /**
     * Items consumed by overlaySpecs in getFrames, together with frames.
     */
    private ArrayList<FilmFrameStyle> overlayTextItems;
    private ArrayList<FilmRenderParams> overlayPointItems;
    private ArrayList<FrameData> overlayStickers;
    private ArrayList<SceneData> overlayClips;
    /**
     * Consumed in order by type 3 specs; only getFrames supplies it.
     */
    private ArrayList<FilmLayoutParams> frames;

    protected FilmTemplate() {
        super(null);
    }

    /**
     * Builds a type 0 effect from the whole texts list rather than one item, which is why type 0
     * specs move no cursor in buildLayouts. Arguments follow parameter order, which puts keys 22
     * and 23 ahead of 18 to 21; an absent Integer, Float or Boolean key throws
     * NullPointerException on unboxing, and a value of the wrong type throws ClassCastException.
     */
    private Effect buildTextLayout(SparseArray<Object> chunk, ArrayList<FilmFrameStyle> texts) {
        return EffectFactory.createFromLayerList((int[]) (chunk.get(1)), ((Integer) (chunk.get(2))).intValue(), (int[]) (chunk.get(4)), ((Integer) (chunk.get(5))).intValue(), texts, (boolean[]) (chunk.get(6)), (int[]) (chunk.get(8)), ((Integer) (chunk.get(9))).intValue(), ((Integer) (chunk.get(10))).intValue(), (float[]) (chunk.get(12)), (float[]) (chunk.get(13)), (float[]) (chunk.get(14)), (float[]) (chunk.get(15)), (float[]) (chunk.get(22)), (float[]) (chunk.get(23)), (float[]) (chunk.get(18)), (float[]) (chunk.get(19)), (float[]) (chunk.get(20)), (float[]) (chunk.get(21)), ((Float) (chunk.get(24))).floatValue(), ((Float) (chunk.get(25))).floatValue(), (int[]) (chunk.get(26)), ((Boolean) (chunk.get(30))).booleanValue(), ((Boolean) (chunk.get(34))).booleanValue(), (int[]) chunk.get(27), (float[][]) chunk.get(35), (float[][]) chunk.get(36), (boolean[]) chunk.get(7), (float[][]) chunk.get(32));
    }

    /**
     * Builds a new list of copy() results in the same order; an empty list gives an empty list and
     * a null list throws NullPointerException. copyClips, copyStickers and copyPointItems follow
     * the same pattern.
     */
    private ArrayList<FilmFrameStyle> copyTextItems(ArrayList<FilmFrameStyle> texts)
    {
        ArrayList<FilmFrameStyle> copy = new ArrayList<>();
        for(int i = 0; i < texts.size(); i++)
            copy.add(texts.get(i).copy());
        return copy;
    }



    /**
     * Type 7 builder: reads only key 2 from the spec and takes everything else from the clip item.
     */
    private Effect buildClipLayout(SparseArray<Object> chunk, SceneData data)
    {
        return EffectFactory.createFromTransformParams(((Integer)chunk.get(2)).intValue(), data);
    }

    private ArrayList<SceneData> copyClips(ArrayList<SceneData> clips)
    {
        ArrayList<SceneData> copy = new ArrayList<>();
        for(int i = 0; i < clips.size(); i++)
            copy.add(clips.get(i).copy());

        return copy;
    }


    /**
     * Type 6 builder: reads only key 2 and takes the rest from one sticker item.
     */
    private Effect buildStickerLayout(SparseArray<Object> chunk, FrameData item)
    {
        return EffectFactory.createFromFrameParams(((Integer)chunk.get(2)).intValue(), item);
    }

    private ArrayList<FrameData> copyStickers(ArrayList<FrameData> stickers)
    {
        ArrayList<FrameData> copy = new ArrayList<>();
        for(int i = 0; i < stickers.size(); i++)
            copy.add(stickers.get(i).copy());
        return copy;
    }

    /**
     * Type 5 builder: reads only key 2 and takes the rest from one point item.
     */
    private Effect buildPointLayout(SparseArray<Object> chunk, FilmRenderParams item)
    {
        return EffectFactory.createFromAnimationParams(((Integer)chunk.get(2)).intValue(), item);
    }

    /**
     * Type 1 builder: unlike the text builder it has no texts argument and reads the Boolean at
     * key 11, the float[][] at key 16 and the int[] at key 29.
     */
    private Effect buildLayout(SparseArray<Object> chunk) {
        return EffectFactory.createFromMaskArrays((int[]) (chunk.get(1)), ((Integer) (chunk.get(2))).intValue(), (int[]) (chunk.get(4)), (boolean[]) (chunk.get(6)), (int[]) (chunk.get(8)), ((Integer) (chunk.get(9))).intValue(), ((Integer) (chunk.get(10))).intValue(), ((Boolean) (chunk.get(11))).booleanValue(), (float[]) (chunk.get(12)), (float[]) (chunk.get(13)), (float[]) (chunk.get(14)), (float[]) (chunk.get(15)), (float[]) (chunk.get(22)), (float[]) (chunk.get(23)), (float[]) (chunk.get(18)), (float[]) (chunk.get(19)), (float[]) (chunk.get(20)), (float[]) (chunk.get(21)), ((Float) (chunk.get(24))).floatValue(), ((Float) (chunk.get(25))).floatValue(), (float[][]) (chunk.get(16)), (int[]) (chunk.get(26)), (int[]) (chunk.get(29)), (int[]) (chunk.get(27)), (float[][]) (chunk.get(35)), (float[][]) (chunk.get(36)), (boolean[]) (chunk.get(7)), (float[][]) (chunk.get(32)));
    }

    /**
     * Type 3 builder: reads only key 2 and takes the rest from one frame item.
     */
    private Effect buildFrameLayout(SparseArray<Object> chunk, FilmLayoutParams frame)
    {
        return EffectFactory.createFromFilmParams(((Integer)chunk.get(2)).intValue(), frame);
    }

    /**
     * Type 2 builder: takes no Float scalars, adds the float[][] at key 31 and ends with the
     * Boolean at key 34.
     */
    private Effect buildPlainLayout(SparseArray<Object> chunk)
    {
        return EffectFactory.createFromClipArrays((int[])(chunk.get(1)), ((Integer)chunk.get(2)).intValue(), (int[])(chunk.get(4)), (int[])(chunk.get(8)), (float[])(chunk.get(12)), (float[])(chunk.get(13)), (float[])(chunk.get(14)), (float[])(chunk.get(15)), (float[])(chunk.get(22)), (float[])(chunk.get(23)), (float[])(chunk.get(18)), (float[])(chunk.get(19)), (float[])(chunk.get(20)), (float[])(chunk.get(21)), (int[])(chunk.get(26)), (int[])(chunk.get(27)), (float[][])(chunk.get(35)), (float[][])(chunk.get(36)), (float[][])(chunk.get(31)), ((Boolean)(chunk.get(34))).booleanValue());
    }

    /**
     * Type 4 builder: the only one that reads the Boolean at key 37, and it passes keys 18 to 21
     * before 22 and 23, the reverse of the other array-based builders.
     */
    private Effect buildFlaggedLayout(SparseArray<Object> chunk)
    {
        return EffectFactory.createFromSpriteArrays((int[])(chunk.get(1)), ((Integer)chunk.get(2)).intValue(), ((Boolean)chunk.get(37)).booleanValue(), (int[])(chunk.get(8)), (float[])(chunk.get(12)), (float[])(chunk.get(13)), (float[])(chunk.get(14)), (float[])(chunk.get(15)), (float[])(chunk.get(18)), (float[])(chunk.get(19)), (float[])(chunk.get(20)), (float[])(chunk.get(21)), (float[])(chunk.get(22)), (float[])(chunk.get(23)), ((Float)(chunk.get(24))).floatValue(), ((Float)(chunk.get(25))).floatValue(), (int[])(chunk.get(27)), (float[][])(chunk.get(35)), (float[][])(chunk.get(36)), (float[][])(chunk.get(32)));

    }

    // Builds one effect per spec by its type at index 0; typed specs consume the next item of their list, unknown types are skipped
    private ArrayList<Effect> buildLayouts(ArrayList<SparseArray<Object>> chunks, ArrayList<FilmFrameStyle> texts, ArrayList<FilmRenderParams> points, ArrayList<FrameData> stickers, ArrayList<SceneData> clips, ArrayList<FilmLayoutParams> frames)
    {
        ArrayList<Effect> list = new ArrayList<>();
        int i = 0;
        // j, k, l and m are separate cursors into frames, points, stickers and clips. For specs of
        // types 3, 5, 3 in that order, the builders take frames 0 and 1 and points 0. If a list
        // holds fewer items than there are specs of its type, get throws
        // IndexOutOfBoundsException.
        int j = 0;
        int k = 0;
        int l = 0;
        int m = 0;
        for(; i < chunks.size(); i++)
        {
            SparseArray<Object> chunk = chunks.get(i);
            // A spec without an Integer at key 0 throws NullPointerException here.
            int type = ((Integer)chunk.get(0)).intValue();
            Effect effect = null;
            switch (type)
            {
                case 1:
                    effect = buildLayout(chunks.get(i));
                    break;
                case 2:
                    effect = buildPlainLayout(chunks.get(i));
                    break;
                case 3:
                    effect = buildFrameLayout(chunks.get(i), frames.get(j));
                    j++;
                    break;
                case 4:
                    effect = buildFlaggedLayout(chunks.get(i));
                    break;
                case 5:
                    effect = buildPointLayout(chunks.get(i), points.get(k));
                    k++;
                    break;
                case 6:
                    effect = buildStickerLayout(chunks.get(i), stickers.get(l));
                    l++;
                    break;
                case 7:
                    effect = buildClipLayout(chunks.get(i),clips.get(m));
                    m++;
                    break;

                // Type 0 receives the whole texts list and advances no cursor.
                case 0:
                    effect = buildTextLayout(chunks.get(i), texts);
                    break;
                default:
                    // continue skips the add, so no null enters the result and it can be shorter
                    // than chunks; for example, types 0, 9, 2 give two effects.
                    continue;
            }
            list.add(effect);

        }

        return list;
    }

    @Override
    public ArrayList<FrameData> getTexts()
    {
        // Returns copies of the main FrameData list held in stickers.
        return copyStickers(stickers);
    }
    @Override
    public ArrayList<SceneData> getScenes()
    {
        // Returns copies of the main clip list.
        return copyClips(clips);
    }


    @Override
    public ArrayList<Effect> getFrames()
    {
        // Each call copies the overlay items afresh so every effect list gets its own items;
        // frames is passed as is and is the only source for type 3 specs.
        return buildLayouts(overlaySpecs, copyTextItems(overlayTextItems), copyPointItems(overlayPointItems), copyStickers(overlayStickers), copyClips(overlayClips), frames);
    }

    @Override
    public ArrayList<Effect> getBaseClips()
    {
        // Only types 0, 1, 2 and 4 can be built from mainSpecs, since the other typed cases read
        // from lists that are null in this call.
        return buildLayouts(mainSpecs, getTextItems(), null, null, null, null);
    }

    private ArrayList<FilmRenderParams> copyPointItems(ArrayList<FilmRenderParams> points)
    {
        ArrayList<FilmRenderParams> copy = new ArrayList<>();
        for(int i = 0; i < points.size(); i++)
            copy.add(points.get(i).copy());

        return copy;
    }


    @Override
    public ArrayList<Effect> getPreviewFrames()
    {
        // frames is null here, so altSpecs can hold no type 3 spec; the other lists are fresh
        // copies of the alt items.
        return buildLayouts(altSpecs, copyTextItems(altTextItems), copyPointItems(altPointItems), copyStickers(altStickers), copyClips(altClips), null);
    }

    @Override
    public long getId()
    {
        return duration;
    }

    @Override
    public int getDuration()
    {
        return pageCount;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Maps a known English name to its string resource through the activity held by the
     * superclass. Any name not listed returns defaultName rather than the argument; getLabel calls
     * it with defaultName, so the two match there.
     */
    protected String translate(String name)
    {

        switch (name) {
            case "Graduation":
                return activity.getString(R.string.graduation);
            case "For Mom":
                return activity.getString(R.string.for_mom);
            case "Dear Mom":
                return activity.getString(R.string.dear_mom);
            case "Family":
                return activity.getString(R.string.family);
            case "Kids 1":
                return activity.getString(R.string.kids_1);
            case "Romance 1":
                return activity.getString(R.string.romance_1);
            case "New Year 1":
                return activity.getString(R.string.new_year_1);
            case "New Year 2":
                return activity.getString(R.string.new_year_2);
            case "New Year":
                return activity.getString(R.string.new_year);
            case "Xmas 3 (Zenny)":
                return activity.getString(R.string.xmas_3_zenny);
            case "Xmas 1":
                return activity.getString(R.string.xmas_1);
            case "Xmas 2":
                return activity.getString(R.string.xmas_2);
            case "Xmas":
                return activity.getString(R.string.xmas);
            case "Wedding":
                return activity.getString(R.string.wedding);
            case "Friends 1":
                return activity.getString(R.string.friend_1);
            case "Carnival 1":
                return activity.getString(R.string.carnival_1);
            case "Halloween":
                return activity.getString(R.string.halloween);
            case "Sports 1":
                return activity.getString(R.string.sports1);

            case "For Dad":
                return activity.getString(R.string.for_dad);
            case "Friends":
                return activity.getString(R.string.friends);

            case "Birthday":
                return activity.getString(R.string.birthday_1);
            case "Carnival":
                return activity.getString(R.string.carnival);
            case "City":
                return activity.getString(R.string.city);
            case "Country":
                return activity.getString(R.string.country);
            case "Sports":
                return activity.getString(R.string.sports);
            case "Thanks":
                return activity.getString(R.string.thanks);

            case "Tracks":
                return activity.getString(R.string.tracks);
            case "BD-Leo":
                return activity.getString(R.string.bd_leo);
            case "BD-Virgo":
                return activity.getString(R.string.bd_virgo);

            case "BD-Libra":
                return activity.getString(R.string.bd_libra);
            case "BD-Scorpio":
                return activity.getString(R.string.bd_scorpio);
            case "BD-Sagittarius":
                return activity.getString(R.string.bd_sagittarius);
            case "BD-Capricorn":
                return activity.getString(R.string.bd_capricorn);
            case "BD-Aquarius":
                return activity.getString(R.string.bd_aquarius);
            case "BD-Pisces":
                return activity.getString(R.string.bd_pisces);
            case "BD-Aries":
                return activity.getString(R.string.bd_aries);
            case "BD-Taurus":
                return activity.getString(R.string.bd_taurus);
            case "BD-Gemini":
                return activity.getString(R.string.bd_gemini);
            case "BD-Cancer":
                return activity.getString(R.string.bd_cancer);



        }
        return defaultName;
    }

    @Override
    public String getLabel(boolean top) {
        // With top set, the first two lookups use "en" in place of the default locale. localeKey
        // is always built from the default locale.
        Locale labelLocale = Locale.getDefault();
        if (top)
            labelLocale = Locale.ENGLISH;
        String labelLocaleName = labelLocale.toString();
        // For a default locale with no country, such as plain "en", this gives "en_".
        String localeKey = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // The first match wins: the full locale string (e.g. "fr_FR"), then its language ("fr"),
        // then localeKey.
        if ((localizedNames != null) && localizedNames.containsKey(labelLocale.toString()))
            return localizedNames.get(labelLocale.toString());
        if ((localizedNames != null) && localizedNames.containsKey(labelLocale.getLanguage().toString()))
            return localizedNames.get(labelLocale.getLanguage().toString());
        if (localizedNames != null && localizedNames.containsKey(localeKey)) {
            String found = localizedNames.get(localeKey);
            // A simplified Han script tag ("#Hans") selects the zh_CN name when one is present
            String[] loc = Locale.getDefault().toString().split("_|-");
            for (int i = 0; i < loc.length; i++) {
                if (loc[i].contains("#Han") && loc[i].replace("#Han", "").equalsIgnoreCase("s")) {
                    localeKey = "zh_CN";
                }
            }
            return localizedNames.containsKey(localeKey) ? localizedNames.get(localeKey) : found;
        }
        // labelLocaleName is "en" when top is set, so translate only runs when the default locale
        // string is exactly fa_IR and top is false.
        if (labelLocaleName.equals("fa_IR"))
            return translate(defaultName);
        else
            return defaultName;
    }

    @Override
    public int getFrameIndex()
    {
        return version;
    }


    @Override
    public ArrayList<FilmFrameStyle> getTextItems()
    {
        // Returns copies of textItems; getBaseClips also builds its type 0 effects from this copy.
        return copyTextItems(textItems);
    }

    @Override
    public ArrayList<FilmRenderParams> getPhotoItems()
    {
        // Returns copies of the main point items.
        return copyPointItems(pointItems);
    }
}
