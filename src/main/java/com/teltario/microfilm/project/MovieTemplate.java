/*
 * Builds a timeline of Effect clips for a film template and answers playback queries against it.
 * refresh() fills clips from the list sources and splices text, scene and photo entries in at
 * their target times. prepareItems() then sums clip offsets into totalDuration and counts looping
 * and invisible clips; getEffectCount() runs refresh() on first use. The time queries walk the
 * same offsets, so before refresh() they see an empty list and a totalDuration of 0. sortFrames
 * and filterFrames pair clips with ElementLayout entries by index, and reset() paints the cached
 * background bitmap from gradient colors or an image.
 */
package com.teltario.microfilm.project;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;

import java.util.ArrayList;
import java.util.Locale;

public class MovieTemplate extends FilmPlayer {

    private String logTag = "BasicScript";

    protected String imagePath;
    protected Activity activity;

    /**
     * Sum of each clip's getTotalDuration(), built in prepareItems() and zeroed by refresh(); it
     * counts full clip lengths rather than offsets.
     */
    protected int totalSpan = 0;
    /**
     * Sum of the clip offsets, which is the timeline length; indexOfTime() and alignTime() divide
     * by it, so while it is 0 their handlers return 0.
     */
    protected int totalDuration = 0;

    protected int orientation = 0;
    protected boolean previewing = false;
    protected boolean prepared = false;
    protected boolean enabled = true;
    protected boolean flagged = false;
    protected boolean coverVisible = false;
    protected boolean loopEnabled = false;

    protected int extraCount = 0;

    /**
     * Counts looping clips plus reversed inserts; getEffectCount() subtracts it.
     */
    protected int sequenceCount = 0;
    /**
     * Counts clips whose isVisible() is false; getEffectCount() subtracts it.
     */
    protected int skipCount = 0;

    /**
     * Ordered timeline; getOffset() is the time a clip takes before the next one starts, and the
     * index-based getters and layout methods read clips by these positions.
     */
    protected ArrayList<Effect> clips = new ArrayList<Effect>();
    protected TitleInfo background = new TitleInfo();
    /**
     * Channel values on a 0 to 255 scale that getScale(), getRotation() and getAlpha() divide by
     * 255.
     */
    protected float[] colorFactors = new float[] { 255.0f, 255.0f, 255.0f };

    /**
     * A value of 1 makes reset() draw nothing; reset() sets it back to 1 when it finds no gradient
     * case or image.
     */
    protected int mode = 1;
    protected int gradientType = 1;
    protected int scaleMode = 1;
    protected int resourceId = -1;
    protected int[] startColor = new int[] { 255, 255, 255 };
    protected int[] endColor = new int[] { 255, 255, 255 };

    protected long startTime = -1;

    protected String defaultTitle = "Your Life Made Awesome";

    protected int layoutType = 1;
    protected int variant = 1;

    /**
     * Keyed by clip position; prepareItems() inserts each entry as a reversed photo clip and then
     * rekeys the map to where those clips ended up.
     */
    protected SparseArray<FilmRenderParams> photoSlots = new SparseArray<FilmRenderParams>();
    protected SparseArray<FrameData> textSlots = new SparseArray<FrameData>();

    protected SparseArray<SceneData> sceneSlots = new SparseArray<SceneData>();

    public MovieTemplate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Text entries that refresh() and getTransitionFrames() splice into the timeline; this body
     * returns an empty list, so nothing is added from it.
     */
    public ArrayList<FrameData> getTexts() {
        return new ArrayList<FrameData>();
    }

    public ArrayList<SceneData> getScenes() {
        return new ArrayList<SceneData>();
    }

    @Override
    public ArrayList<Effect> getFrames() {
        return new ArrayList<Effect>();
    }

    public ArrayList<Effect> getBaseClips() {
        return new ArrayList<Effect>();
    }

    @Override
    public ArrayList<Effect> getPreviewFrames() {
        return new ArrayList<Effect>();
    }

    @Override
    public ArrayList<Effect> getTransitionFrames() {
        // Builds the same timeline as refresh() but leaves out getFrames(). It works in a fresh
        // list and leaves clips, the counters and the totals untouched.
        ArrayList<Effect> list = new ArrayList<Effect>();
        list.addAll(getBaseClips());
        list = addTextItems(getTexts(), list);
        list = addScenes(getScenes(), list);
        list = addPhotos(getPhotoItems(), list);

        for (int i = 0; i < list.size(); ++i) {
            // Date configs are generated before the list is returned, so a locked stamp already
            // has its lines when a caller reads it.
            if (list.get(i).getConfig() != null) {
                refreshDate(list.get(i).getConfig());
            }
        }
        return list;
    }

    public ArrayList<FilmFrameStyle> getTextItems() {
        return new ArrayList<FilmFrameStyle>();
    }

    public ArrayList<FilmRenderParams> getPhotoItems() {
        return new ArrayList<FilmRenderParams>();
    }

    @Override
    public void refresh() {
        // Without zeroing the counters here, prepareItems() would add onto the totals from the
        // last build.
        clips.clear();
        totalSpan = 0;
        totalDuration = 0;
        sequenceCount = 0;
        skipCount = 0;
        // getEffectCount() and isFinished() see true from here on.
        prepared = true;

        clips.addAll(getBaseClips());
        clips.addAll(getFrames());
        // Each pass walks the list the previous pass left. Texts are placed against base clips and
        // frames, scenes also see the texts already split in, and photos go in last.
        clips = addTextItems(getTexts(), clips);
        clips = addScenes(getScenes(), clips);
        clips = addPhotos(getPhotoItems(), clips);

        for (int i = 0; i < clips.size(); ++i) {
            if (clips.get(i).getConfig() != null) {
                refreshDate(clips.get(i).getConfig());
            }
        }
        // Totals run only after every insertion, so they describe the final list.
        prepareItems();
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getFrameCount() {
        return orientation;
    }

    @Override
    public int getEffectCount() {
        if (!prepared) {
            refresh();
        }
        // Example: 10 clips with 2 looping and 1 invisible give 10 - 2 - 1 = 7.
        return clips.size() - sequenceCount - skipCount;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void reset() {
        if (mode == 1) {
            return;
        }
        Bitmap bitmap = null;

        if (gradientType == 5) {
            // Orientation 2 gives 480 by 480, orientation 1 keeps 640 by 480, and any other
            // orientation gives 640 by 360.
            int widthFrame = 640;
            int heightFrame = 480;
            if (orientation == 2) {
                widthFrame = 480;
            } else if (orientation != 1) {
                heightFrame = 360;
            }

            bitmap = BitmapCache.createBitmap(widthFrame, heightFrame, 5);
            // The bitmap under cache key 5 is reused when it is large enough; a smaller one is
            // recycled and created again at the needed size.
            if (bitmap.getWidth() < widthFrame || bitmap.getHeight() < heightFrame) {
                BitmapCache.recycleKeyFive();
                bitmap = BitmapCache.createBitmap(widthFrame, heightFrame, 5);
            }
        } else {
            // Other types use a fifth of MicroMovieActivity.maxDimension and smallSide; for
            // example, 1920 and 1080 give 384 by 216.
            int widthFrame = MicroMovieActivity.maxDimension/5;
            int heightFrame = MicroMovieActivity.smallSide/5;

            bitmap = BitmapCache.createBitmap(MicroMovieActivity.maxDimension/5, MicroMovieActivity.smallSide/5, 5);
            // This branch replaces a cached bitmap that is larger than needed, unlike the branch
            // above, which replaces a smaller one.
            if (bitmap.getWidth() > widthFrame || bitmap.getHeight() > heightFrame) {
                BitmapCache.recycleKeyFive();
                bitmap = BitmapCache.createBitmap(widthFrame, heightFrame, 5);
            }
        }

        Canvas canvas = new Canvas(bitmap);
        // Wipes pixels left from the previous use of the cached bitmap.
        canvas.drawColor(0x0000000, PorterDuff.Mode.CLEAR);

        Paint paint = new Paint();
        Shader gradient;
        float step;
        Bitmap tmp = null;
        switch (gradientType) {
            case 1:
                // Horizontal gradient from startColor at the left edge to endColor at the right;
                // CLAMP holds the end colors past the line.
                gradient = new LinearGradient(0, 0, bitmap.getWidth(), 0, Color.rgb(
                        startColor[0], startColor[1], startColor[2]), Color.rgb(endColor[0],
                        endColor[1], endColor[2]), Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                break;

            case 2:
                gradient = new LinearGradient(0, 0, 0, bitmap.getHeight(), Color.rgb(
                        startColor[0], startColor[1], startColor[2]), Color.rgb(endColor[0],
                        endColor[1], endColor[2]), Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                break;

            case 3:
                // Diagonal gradient from the top-left corner to the bottom-right corner.
                gradient = new LinearGradient(0, 0, bitmap.getWidth(), bitmap.getHeight(), Color.rgb(
                        startColor[0], startColor[1], startColor[2]), Color.rgb(endColor[0],
                        endColor[1], endColor[2]), Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                break;

            case 4:
            case 5:
                // A resource id takes priority over imagePath; with neither, tmp stays null and
                // the fallback below runs.
                if (resourceId > -1) {
                    tmp = BitmapFactory.decodeResource(activity.getResources(), resourceId);
                } else if (imagePath != null) {
                    tmp = BitmapFactory.decodeFile(imagePath);
                }
                if (tmp != null) {
                    // Scales the image evenly so its height matches the bitmap; a 960-high image
                    // on a 480-high bitmap gets 0.5, and the width follows the same factor.
                    step = (float) bitmap.getHeight() / (float) tmp.getHeight();
                    Matrix m = new Matrix();
                    m.postScale(step, step);
                    canvas.drawBitmap(tmp, m, new Paint());
                    tmp.recycle();
                    // Returns early, so drawPaint() below is not applied over the drawn image.
                    return;
                }
                // With no decodable image, background drawing is switched off and both sources are
                // cleared, so later calls stop at the mode check.
                mode = 1;
                resourceId = -1;
                imagePath = null;
                return;

            default:
                mode = 1;
                return;
        }
        canvas.drawPaint(paint);
    }

    @Override
    public int indexOfTime(long t) {
        try {
            // t / totalDuration is integer division, so index is 0 for t below totalDuration and
            // the loop finds the clip. With offsets 1000, 2000 and 1500 (total 4500) and t 2500,
            // the walk leaves 1500 after clip 0 and -500 after clip 1, giving 1.
            int index = (int) (clips.size() * (t / totalDuration));
            if (t > totalDuration) {
                // A time past the end maps to clips.size(), one past the last index.
                return clips.size();
            }
            t = t % totalDuration;
            for (int i = 0; i < clips.size(); ++i) {
                t -= clips.get(i).getOffset();
                if (t < 0) {
                    return index + i;
                }
            }
            return index;
        } catch (java.lang.ArithmeticException e) {
            Log.w(logTag, "getItemIndexByElapse(): " + e);
            return 0;
        }
    }

    /**
     * Adds up the offsets of the given list, the same sum prepareItems() stores in totalDuration;
     * the parameter hides the clips field.
     */
    public int sumDurations(ArrayList<Effect> clips) {
        int w = 0;
        for (int i = 0; i < clips.size(); ++i) {
            w += clips.get(i).getOffset();
        }
        return w;
    }

    @Override
    public Drawable createBackground(Activity activity) {
        // background.enabled chooses between a file path held in text and a drawable resource id
        // held in iconResId. A missing path or an iconResId of -1 yields null.
        if (!background.enabled && background.text != null) {
            Bitmap bmp = BitmapFactory.decodeFile(background.text);
            return new BitmapDrawable(activity.getResources(), bmp);
        }
        if (background.enabled && background.iconResId > -1) {
            return activity.getResources().getDrawable(background.iconResId);
        }
        return null; 
    }

    @Override
    public ArrayList<ElementLayout> appendFrames(long t, ArrayList<ElementLayout> frames) {
        ArrayList<ElementLayout> list = new ArrayList<ElementLayout>();
        // A time past the end yields an empty list.
        if (t > totalDuration) {
            return list; 
        }
        for (int i = 0; i < frames.size(); ++i) {
            // A frame is kept when its full duration still reaches the remaining time. Once one
            // frame is kept, every following frame is kept until the walk stops, and each kept
            // timer resumes at the time relative to that frame's start.
            if (t <= frames.get(i).projection.getTotalDuration() || list.size() > 0) {
                frames.get(i).transform.resumeFrom(t);
                list.add(frames.get(i));
            }
            // Makes t relative to the next frame's start; a negative value means t fell inside
            // this frame, so the walk ends.
            t = t - (int) frames.get(i).projection.getOffset();
            if ((int) t < 0) {
                break; 
            }
        }
        return list;
    }

    @Override
    public ArrayList<ElementLayout> filterFrames(ArrayList<ElementLayout> list, ScreenInfo screenInfo) {
        // Gives each layout a fresh PlaybackTimer sized by the clip at the same position, so the
        // list must not be longer than clips.
        for (int i = 0; i < list.size(); ++i) {
            list.get(i).transform = new PlaybackTimer(activity, screenInfo);
            list.get(i).transform.setDuration(clips.get(i).getTotalDuration());
            list.get(i).projection.setTarget(screenInfo);
        }
        return list;
    }

    /**
     * Only locked stamps are generated, and generate() returns at once after its first run.
     */
    public void refreshDate(DateStamp dateStamp) {
        if (dateStamp.locked) {
            dateStamp.generate();
        }
    }

    @Override
    public void setPlaying(boolean playing) {
        previewing = playing;
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public boolean isFrameVisible(int idx) {
        return clips.get(idx).isLooping();
    }

    @Override
    public int getCurrentIndex() {
        return variant;
    }

    @Override
    public long alignTime(long t) {
        try {
            // Returns the time left in the clip that contains t. With offsets 1000, 2000 and 1500,
            // t 2500 leaves -500 at clip 1, so rem is 1500 and the result is 500. t 5000 first
            // wraps to 500 and also returns 500.
            t = t % totalDuration;
            for (int i = 0; i < clips.size(); ++i) {
                t -= clips.get(i).getOffset();
                if (t < 0) {
                    long rem = t + clips.get(i).getOffset();
                    return clips.get(i).getOffset() - rem;
                }
            }
            return t;
        } catch (java.lang.ArithmeticException e) {
            Log.w(logTag, "getSleepByElapse(): " + e);
            return 0;
        }
    }

    @Override
    public String getLabel(boolean shorten) {
        return null; 
    }

    @Override
    public ArrayList<ElementLayout> sortFrames(ArrayList<ElementLayout> list, ScreenInfo screenInfo) {
        /** Assign each clip to its layout entry */
        for (int i = 0; i < list.size(); ++i) {
            // Binds clip i to layout i, copying its offset and scales and giving it a new timer;
            // the list must not be longer than clips.
            list.get(i).projection = clips.get(i);
            list.get(i).projection.setTarget(screenInfo);
            list.get(i).frameIndex = clips.get(i).getOffset();
            list.get(i).scaleY = clips.get(i).getScaleY();
            list.get(i).scaleX = clips.get(i).getScaleX();
            list.get(i).transform = new PlaybackTimer(activity, screenInfo);
            list.get(i).transform.setDuration(clips.get(i).getTotalDuration());
            // A clipped clip takes the timestamp and paths of the entry before it, so entry 0 must
            // not hold a clipped clip; updateLayout() runs after the copy.
            if (list.get(i).projection.isClipped()) {
                list.get(i).timestamp = list.get(i - 1).timestamp;
                list.get(i).paths = list.get(i - 1).paths;
            }
            list.get(i).updateLayout(screenInfo);
        }
        return list;
    }

    @Override
    public void insertFrames(long t, ArrayList<ElementLayout> layoutList) {
        // The do-while reads entry 0 before any size check, so the list must be non-empty when t
        // is within the timeline. Entries whose full duration reaches the remaining t are resumed,
        // and the walk stops once t goes negative.
        if (t <= totalDuration) {
            int i = 0;
            do {
                if (t <= layoutList.get(i).projection.getTotalDuration()) {
                    layoutList.get(i).transform.resumeFrom(t);
                }
                t = t - (int) layoutList.get(i).projection.getOffset();
                i++;
            } while ((int) t >= 0 && i < layoutList.size());
        }
    }

    @Override
    public boolean hasEffect(int idx) {
        return clips.get(idx).isVisible();
    }

    @Override
    public boolean needsReload() {
        return false;
    }

    @Override
    public int getLoopCount() {
        return layoutType;
    }

    @Override
    public void seekTo(long millis) {
        startTime = millis;
    }

    @Override
    public float[] getMatrix(int idx) {
        // Widens the x scale by the aspect ratio: 1920 over 1080 is about 1.78, so a scaleX of 1
        // becomes about 1.78 and scaleY passes through.
        float ratio = (float) MicroMovieActivity.maxDimension /
                (float) MicroMovieActivity.smallSide;
        float[] matrix =
                new float[] { clips.get(idx).getScaleX() * ratio, clips.get(idx).getScaleY() };
        return matrix;
    }

    @Override
    public long getFrameTime(int idx) {
        return clips.get(idx).getOffset();
    }

    @Override
    public boolean isFinished() {
        return prepared;
    }

    @Override
    public int getWidth() {
        return clips.size();
    }

    protected String getLocalizedString(int stringId) {
        // Resolves the string against a copy of the configuration set to English, so the result
        // does not follow the device language and the activity's configuration is left as it was.
        Configuration conf = new Configuration(activity.getResources().getConfiguration());
        conf.setLocale(new Locale("en"));
        Context localizedContext = activity.createConfigurationContext(conf);
        return localizedContext.getResources().getString(stringId);
    }

    @Override
    public int getHeight() {
        return sequenceCount;
    }

    @Override
    public int getPadding() {
        return skipCount;
    }

    @Override
    public boolean isLooping() {
        return flagged;
    }

    @Override
    public int getBorderWidth() {
        // Example: a totalDuration of 4500 gives 4400, and before refresh() the result is -100.
        return totalDuration - 100;
    }

    /**
     * Subtracts clip offsets from data.duration until it reaches the clip holding that time, then
     * splices a new effect in there. With offsets 1000 and 2000 and duration 1500, clip 1 is cut
     * to 500 and followed by a 1500 effect, so the total stays 3000. A time past the last clip
     * inserts nothing.
     */
    private ArrayList<Effect> insertScene(SceneData data, ArrayList<Effect> clips, boolean reversed) {
        int t = data.duration;
        int offset = 0;
        for (int i = 0; i < clips.size(); i++) {
            t -= clips.get(i).getOffset();
            if (t <= 0) {
                // Keeps a new effect from sitting directly before a clipped clip; t stays at or
                // below 0, so the insert moves to a later clip.
                if (i + 1 < clips.size() && clips.get(i + 1).isClipped()) {
                    continue;
                }

                if (data.extraFrames > 0) {
                    // |t| equal to the clip's offset means the target is exactly the start of clip
                    // i, so the effect goes in before it with length extraFrames.
                    if (Math.abs(t) == clips.get(i).getOffset()) {
                        clips.add(i, EffectFactory.createFromTransformParams(data.extraFrames, data));
                        clips.get(i).setReversed(reversed);
                        // Reversed inserts are counted in sequenceCount, so getEffectCount()
                        // leaves them out.
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    } else if (Math.abs(t) + data.extraFrames > clips.get(i).getOffset()) {
                        // Reached when extraFrames exceeds the part of clip i before the target;
                        // an offset of 2000 with t at -1500 is cut to 500, and the effect follows
                        // it.
                        clips.get(i).setOffset(clips.get(i).getOffset() - Math.abs(t));
                        clips.add(i + 1, EffectFactory.createFromTransformParams(data.extraFrames, data));
                        clips.get(i + 1).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    } else {
                        // Otherwise the effect goes in before clip i with its length taken from
                        // offset, which holds 0.
                        clips.add(i, EffectFactory.createFromTransformParams(offset, data));
                        clips.get(i).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    }
                } else {
                    // With no extraFrames, the clip is split at the target and the remainder
                    // becomes the new effect's length, so the timeline length is unchanged.
                    clips.get(i).setOffset(clips.get(i).getOffset() - Math.abs(t));
                    clips.add(i + 1,
                            EffectFactory.createFromTransformParams(Math.abs(t), data));
                    clips.get(i + 1).setReversed(reversed);
                    if (reversed) {
                        sequenceCount += 1;
                    }
                }
                break;
            }
        }
        return clips;
    }

    /**
     * Same placement rules as insertScene(), with params.index as the target time and params.order
     * as the extra length.
     */
    private ArrayList<Effect> insertText(FrameData params, ArrayList<Effect> clips, boolean reversed) {
        int t = params.index;
        int offset = 0;
        for (int i = 0; i < clips.size(); i++) {
            t = t - clips.get(i).getOffset();
            if (t <= 0) {
                /**
                 * Never insert in front of a clipped clip; keep walking instead
                 */
                if (i + 1 < clips.size() && clips.get(i + 1).isClipped()) {
                    continue;
                }

                if (params.order > 0) {
                    if (Math.abs(t) == clips.get(i).getOffset()) {
                        clips.add(i, EffectFactory.createFromFrameParams(params.order, params));
                        clips.get(i).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    } else if (Math.abs(t) + params.order > clips.get(i).getOffset()) {
                        clips.get(i).setOffset(clips.get(i).getOffset() - Math.abs(t));
                        clips.add(i + 1, EffectFactory.createFromFrameParams(params.order, params));
                        clips.get(i + 1).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    } else {
                        clips.add(i, EffectFactory.createFromFrameParams(offset, params));
                        clips.get(i).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    }
                } else {
                    clips.get(i).setOffset(clips.get(i).getOffset() - Math.abs(t));
                    clips.add(i + 1,
                            EffectFactory.createFromFrameParams(Math.abs(t), params));
                    clips.get(i + 1).setReversed(reversed);
                    if (reversed) {
                        sequenceCount += 1;
                    }
                }
                break;
            }
        }
        return clips;
    }

    private boolean adjustSlot(Object slot, int elapsed) {
        /**
         * Returns false if the slot starts less than a second before the end.
         * Otherwise trims the slot's second duration so it ends with the film.
         */
        if (elapsed + 1000 > totalDuration) {
            return false;
        }

        // This default applies only when slot is none of the three known types.
        int[] list = new int[] { Integer.MAX_VALUE };
        int total = 0;
        int skip = 0;
        boolean photo = slot instanceof FilmRenderParams;
        if (photo) {
            list = ((FilmRenderParams) slot).sizes;
        } else if (slot instanceof FrameData) {
            list = ((FrameData) slot).timestamps;
        } else if (slot instanceof SceneData) {
            list = ((SceneData) slot).weights;
        }

        for (int i = 0; i < list.length; ++i) {
            total += list[i];
            // Entries of exactly 100 count as fixed parts that keep their length when trimming.
            if (list[i] == 100) {
                skip++;
            }
        }
        // When elapsed + 1000 equals totalDuration, the first check passes but this strict test
        // fails, so the method returns true without trimming.
        if (elapsed + 1000 < totalDuration && total + elapsed > totalDuration) {
            // Example: totalDuration 10000, elapsed 7000 and {100, 5000, 100} total 5200, which
            // runs past the end. remain is 3000 and sum is 200, so entry 1 becomes 2800 and the
            // list totals 3000. Entry 1 is written in place, so a trimmed list needs at least two
            // entries.
            int remain = totalDuration - elapsed;
            int sum = skip * 100;
            list[1] = remain - sum;
            // Photo slots also get fontSize set to the trimmed total, 3000 in the example above.
            if (photo) {
                ((FilmRenderParams) slot).sizes = list;
                ((FilmRenderParams) slot).textStyle.fontSize = sum + list[1];
            } else if (slot instanceof FrameData) {
                ((FrameData) slot).timestamps = list;
            } else if (slot instanceof SceneData) {
                ((SceneData) slot).weights = list;
            }
        }
        return true;
    }

    /**
     * Entries go in one at a time in list order, so each later entry is placed against the list
     * that earlier ones already split.
     */
    private ArrayList<Effect> addTextItems(ArrayList<FrameData> data, ArrayList<Effect> clips) {
        for (int i = 0; i < data.size(); ++i) {
            clips = insertText(data.get(i), clips, false);
        }
        return clips;
    }

    private ArrayList<Effect> addScenes(ArrayList<SceneData> data, ArrayList<Effect> clips) {
        for (int i = 0; i < data.size(); ++i) {
            clips = insertScene(data.get(i), clips, false);
        }
        return clips;
    }

    private ArrayList<Effect> addPhotos(ArrayList<FilmRenderParams> data, ArrayList<Effect> clips) {
        for (int i = 0; i < data.size(); ++i) {
            clips = insertPhoto(data.get(i), clips, false);
        }
        return clips;
    }

    /**
     * Same placement rules as insertScene(), with params.count as the target time and
     * params.frameIndex as the extra length.
     */
    private ArrayList<Effect> insertPhoto(FilmRenderParams params, ArrayList<Effect> clips, boolean reversed) {
        int t = params.count;
        int offset = 0;
        for (int i = 0; i < clips.size(); i++) {
            t = t - clips.get(i).getOffset();
            if (t <= 0) {
                /**
                 * Never insert in front of a clipped clip; keep walking instead
                 */
                if (i + 1 < clips.size() && clips.get(i + 1).isClipped()) {
                    continue;
                }

                if (params.frameIndex > 0) {
                    if (Math.abs(t) == clips.get(i).getOffset()) {
                        clips.add(i, EffectFactory.createFromAnimationParams(params.frameIndex, params));
                        clips.get(i).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    } else if (Math.abs(t) + params.frameIndex > clips.get(i).getOffset()) {
                        clips.get(i).setOffset(clips.get(i).getOffset() - Math.abs(t));
                        clips.add(i + 1, EffectFactory.createFromAnimationParams(params.frameIndex, params));
                        clips.get(i + 1).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    } else {
                        clips.add(i, EffectFactory.createFromAnimationParams(offset, params));
                        clips.get(i).setReversed(reversed);
                        if (reversed) {
                            sequenceCount += 1;
                        }
                    }
                } else {
                    clips.get(i).setOffset(clips.get(i).getOffset() - Math.abs(t));
                    clips.add(i + 1,
                            EffectFactory.createFromAnimationParams(Math.abs(t), params));
                    clips.get(i + 1).setReversed(reversed);
                    if (reversed) {
                        sequenceCount += 1;
                    }
                }
                break;
            }
        }
        return clips;
    }

    /**
     * Sums and counts over the finished list, then inserts the pending photo slots; adjustSlot()
     * compares against totalDuration, so the sums must come first.
     */
    protected void prepareItems() {
        float ratio = -1;
        if (activity instanceof MicroMovieActivity) {
            int mode = ((MicroMovieActivity) activity).getThemeMode();
            // The ratio applies only for theme mode 1002, when this is a FilmPreviewPlayer and the
            // slide speed is not 1.0; otherwise it stays -1 and no clip is scaled.
            if (mode == 1002 &&
                    this instanceof FilmPreviewPlayer &&
                            ((MicroMovieActivity) activity).getSlideSpeed() != 1.0f) {
                ratio = ((FilmPreviewPlayer) this).getSlideSpeedScale();
            }
        }
        for (int i = 0; i < clips.size(); ++i) {
            /**
             * Apply the slide speed ratio when one was set.
             */
            if (ratio > 0) {
                // Scaling comes before the sums, so totalSpan and totalDuration describe the
                // scaled clips.
                clips.get(i).scale(ratio);
            }

            totalSpan += clips.get(i).getTotalDuration();
            totalDuration += clips.get(i).getOffset();
            if (clips.get(i).isLooping()) {
                sequenceCount++;
            }
            if (!clips.get(i).isVisible()) {
                skipCount++;
            }
        }

        if (photoSlots.size() > 0) {
            for (int i = 0; i < photoSlots.size(); ++i) {
                if (adjustSlot(photoSlots.valueAt(i), photoSlots.valueAt(i).count)) {
                    // Slots starting within a second of the end are skipped, and the rest go in as
                    // reversed clips; totalDuration is not recomputed after these inserts.
                    insertPhoto(photoSlots.valueAt(i), clips, true);
                }
            }
            photoSlots.clear();
            // Rebuilds the map keyed by where each reversed clip with a config now sits, casting
            // that config to FilmRenderParams.
            for (int i = 0; i < clips.size(); ++i) {
                if (clips.get(i).getConfig() != null && clips.get(i).isReversed()) {
                    photoSlots.put(i, (FilmRenderParams) clips.get(i).getConfig());
                }
            }
        }
    }

    @Override
    public int getFrameIndex() {
        return -1;
    }

    @Override
    public int getFrameSpacing() {
        return 0;
    }

    @Override
    public int getTextSize() {
        return mode;
    }

    @Override
    public int getColumnCount() {
        return gradientType;
    }

    @Override
    public int getRowCount() {
        return scaleMode;
    }

    @Override
    public int getMinSize() {
        return resourceId;
    }

    @Override
    public float[] getScaleFactors() {
        return colorFactors;
    }

    @Override
    public float getScale() {
        // When shouldDimColors() is true the factor is 1.0; otherwise colorFactors[0] / 255, so 51
        // gives 0.2.
        if (shouldDimColors()) {
            return 1.0f; 
        }
        return colorFactors[0] / 255;
    }

    @Override
    public float getRotation() {
        if (shouldDimColors()) {
            return 1.0f; 
        }
        return colorFactors[1] / 255;
    }

    @Override
    public float getAlpha() {
        if (shouldDimColors()) {
            return 1.0f; 
        }
        return colorFactors[2] / 255;
    }

    /**
     * False while previewing; otherwise true unless the activity is a MicroMovieActivity that
     * reports isPlayingNow().
     */
    protected boolean shouldDimColors() {
        if (previewing) {
            return false; 
        }
        return !(activity instanceof MicroMovieActivity) ||
            !((MicroMovieActivity) activity).isPlayingNow();
    }

    @Override
    public ArrayList<int[]> getOffsets() {
        // Returns the startColor and endColor fields themselves, so a caller that changes them
        // changes the gradient the next reset() draws.
        ArrayList<int[]> list = new ArrayList<int[]>();
        list.add(startColor);
        list.add(endColor);
        return list;
    }

    @Override
    public String getName() {
        return imagePath;
    }

    @Override
    public boolean isVisible() {
        return previewing;
    }
}
