/*
 * Reads a slide theme described in JSON, from the app's assets or from a file on disk, into a
 * SlideshowBuilder. Both loaders walk the same top-level object key by key. They pass plain values
 * to builder setters and nested values to the readers inherited from JsonCodec or to the two
 * script parsers here. Unknown keys are skipped. A parse error stops reading and is logged, and
 * the builder filled so far is still returned.
 */
package com.teltario.microfilm.content;

import android.app.Activity;
import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.theme.SlideshowBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * JsonCodec supplies the activity field and the readers used below: readIntArray, readEffectParams
 * and the item-list readers.
 */
public class SlideConfigLoader extends JsonCodec {
    private final String tag = "SlideConfig";

    /**
     * Both loaders use this activity to build the SlideshowBuilder, and loadFromAssets also uses
     * it to open assets, so it must not be null.
     */
    public SlideConfigLoader(Activity activity) {
        // Field inherited from JsonCodec.
        this.activity = activity;
    }

    /**
     * slideFile is a path inside the app's assets. A missing asset throws IOException, which is
     * caught here, so the caller gets an empty builder rather than null.
     */
    public SlideshowBuilder loadFromAssets(String slideFile) {
        SlideshowBuilder builder = new SlideshowBuilder(activity);

        // try-with-resources closes the reader and the stream even when parsing fails partway
        // through.
        try (InputStream is = activity.getAssets().open(slideFile);
             JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"))) {
            // The document must be one JSON object. A top-level array throws here and leaves the
            // builder untouched.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("SlideID")) {
                    // SlideID is the only key read with nextLong. The numeric keys below use
                    // nextInt, so a value outside int range throws and ends parsing at that key.
                    builder.setDuration(reader.nextLong());
                } else if (name.equals("SlideName")) {
                    builder.setDefaultTitle(reader.nextString());
                } else if (name.equals("SlideCategory")) {
                    builder.setFadeInDuration(reader.nextInt());
                } else if (name.equals("BlendColorA")) {
                    // If readIntArray returns fewer than three values, the indexing throws. The
                    // catch-all then swallows it, and every key after this one goes unread.
                    int[] color = readIntArray(reader);
                    builder.setBorderColor(color[0], color[1], color[2]);
                } else if (name.equals("BlendColorB")) {
                    int[] color = readIntArray(reader);
                    builder.setShadowColor(color[0], color[1], color[2]);
                } else if (name.equals("BlendModeType")) {
                    builder.setSpeed(reader.nextInt());
                } else if (name.equals("BlendColorType")) {
                    builder.setIntensity(reader.nextInt());
                } else if (name.equals("BlendDrawType")) {
                    builder.setBrightness(reader.nextInt());
                } else if (name.equals("BackGroundColor")) {
                    int[] color = readIntArray(reader);
                    builder.setTintColor(color[0], color[1], color[2]);
                } else if (name.equals("MinSpeedTime")) {
                    builder.setFadeOutDuration(reader.nextInt());
                } else if (name.equals("NormalSpeedTime")) {
                    builder.setMinDuration(reader.nextInt());
                } else if (name.equals("MaxSpeedTime")) {
                    builder.setMaxDuration(reader.nextInt());
                } else if (name.equals("Script")) {
                    builder.setSceneGroups(parseScript(reader));
                } else if (name.equals("LogoSet")) {
                    builder.setVolume(reader.nextInt());
                } else if (name.equals("LogoColor")) {
                    builder.setAlpha(reader.nextInt());
                } else if (name.equals("SloganWordCard")) {
                    builder.setClips(readTextItemList(reader));
                } else if (name.equals("SloganSubTitle")) {
                    builder.setStickers(readClipItemList(reader));
                } else if (name.equals("SloganSticker")) {
                    builder.setEffects(readStickerItemList(reader));
                } else if (name.equals("SloganBorder")) {
                    builder.setTexts(readBorderItemList(reader));
                } else if (name.equals("SloganInfo")) {
                    builder.setFilters(readSloganItemList(reader));
                } else if (name.equals("SloganScript")) {
                    builder.setSceneSpecs(parseSloganScript(reader));
                } else if (name.equals("MusicID")) {
                    builder.setThemeId(reader.nextInt());
                } else {
                    // skipValue consumes the whole value, including nested objects and arrays, so
                    // the reader stays in place after a key of any shape.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    // File methods

    public SlideshowBuilder loadFromFile(String folderPath, String fileName) {
        SlideshowBuilder builder = new SlideshowBuilder(activity);

        File file = new File(folderPath, fileName);
        // A missing file gives null rather than an empty builder, so callers must check for null.
        // An existing file that is malformed still returns a partly filled builder.
        if (!file.exists()) {
            Log.e(tag, "File not found!");
            return null;
        }

        // The key handling below is the same as in loadFromAssets. A new key must be added to both
        // loaders to be read from both sources.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("SlideID")) {
                    builder.setDuration(reader.nextLong());
                } else if (name.equals("SlideName")) {
                    builder.setDefaultTitle(reader.nextString());
                } else if (name.equals("SlideCategory")) {
                    builder.setFadeInDuration(reader.nextInt());
                } else if (name.equals("BlendColorA")) {
                    int[] color = readIntArray(reader);
                    builder.setBorderColor(color[0], color[1], color[2]);
                } else if (name.equals("BlendColorB")) {
                    int[] color = readIntArray(reader);
                    builder.setShadowColor(color[0], color[1], color[2]);
                } else if (name.equals("BlendModeType")) {
                    builder.setSpeed(reader.nextInt());
                } else if (name.equals("BlendColorType")) {
                    builder.setIntensity(reader.nextInt());
                } else if (name.equals("BlendDrawType")) {
                    builder.setBrightness(reader.nextInt());
                } else if (name.equals("BackGroundColor")) {
                    int[] color = readIntArray(reader);
                    builder.setTintColor(color[0], color[1], color[2]);
                } else if (name.equals("MinSpeedTime")) {
                    builder.setFadeOutDuration(reader.nextInt());
                } else if (name.equals("NormalSpeedTime")) {
                    builder.setMinDuration(reader.nextInt());
                } else if (name.equals("MaxSpeedTime")) {
                    builder.setMaxDuration(reader.nextInt());
                } else if (name.equals("Script")) {
                    builder.setSceneGroups(parseScript(reader));
                } else if (name.equals("LogoSet")) {
                    builder.setVolume(reader.nextInt());
                } else if (name.equals("LogoColor")) {
                    builder.setAlpha(reader.nextInt());
                } else if (name.equals("SloganWordCard")) {
                    builder.setClips(readTextItemList(reader));
                } else if (name.equals("SloganSubTitle")) {
                    builder.setStickers(readClipItemList(reader));
                } else if (name.equals("SloganSticker")) {
                    builder.setEffects(readStickerItemList(reader));
                } else if (name.equals("SloganBorder")) {
                    builder.setTexts(readBorderItemList(reader));
                } else if (name.equals("SloganInfo")) {
                    builder.setFilters(readSloganItemList(reader));
                } else if (name.equals("SloganScript")) {
                    builder.setSceneSpecs(parseSloganScript(reader));
                } else if (name.equals("MusicID")) {
                    builder.setThemeId(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    /**
     * Expects an object whose "Count" entry is ignored. Every other entry must itself be an object
     * of effect entries, and each one becomes a step. For example,
     * {"Count":2,"A":{"x":{},"y":{}},"B":{"z":{}}} gives two steps, the first holding two
     * parameter sets and the second holding one, in file order.
     */
    protected ArrayList<ArrayList<SparseArray<Object>>> parseScript(JsonReader reader) throws IOException {
        ArrayList<ArrayList<SparseArray<Object>>> steps = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                // The number of steps comes from the entries actually present, not from this
                // value.
                reader.skipValue();
            } else {
                ArrayList<SparseArray<Object>> effects = new ArrayList<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    // The inner key is read only to move past it; an effect's position in the list
                    // is its only identity.
                    reader.nextName();
                    SparseArray<Object> params = readEffectParams(reader);
                    effects.add(params);
                }
                reader.endObject();

                steps.add(effects);
            }
        }
        // endObject checks that the Script object closed, so the top-level loop resumes at the
        // next key.
        reader.endObject();
        return steps;
    }

    /**
     * The same format as parseScript but one level flatter. Each entry other than "Count" goes
     * straight through readEffectParams. For example, {"Count":1,"S0":{}} gives a list with one
     * parameter set.
     */
    protected ArrayList<SparseArray<Object>> parseSloganScript(JsonReader reader) throws IOException {
        ArrayList<SparseArray<Object>> effects = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                SparseArray<Object> params = readEffectParams(reader);
                effects.add(params);
            }
        }
        reader.endObject();
        return effects;
    }
}
