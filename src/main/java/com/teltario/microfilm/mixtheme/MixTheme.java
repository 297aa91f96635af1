/*
 * Joins several FilmPlayer scripts into one mixed movie timeline, with a background sprite per
 * script and a one-second colour mask between neighbours. setScripts stores the scripts and picks
 * the inherited look: the first script's when there is one script or all share one id, otherwise
 * the defaults. refresh fills the inherited clip list from buildLayers, or once from
 * restoredLayers after updateBoundaries has rebuilt them with overridden clip types. Each
 * buildLayers call also refills the per-script boundaries, types, names and savedThemes lists,
 * which the getters hand out directly. Call setScripts before refresh, and call updateBoundaries
 * only after a build, when savedThemes has one slot per script.
 */
package com.teltario.microfilm.mixtheme;

import android.app.Activity;
import android.util.Log;

import com.teltario.microfilm.media.MusicManager;
import com.teltario.microfilm.project.FilmPlayer;
import com.teltario.microfilm.project.MovieTemplate;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

public class MixTheme extends MovieTemplate {
    private static String TAG = "MuxTheme";
    /**
     * Returned unchanged by getId.
     */
    private long duration = 9999999999999L;

    private float defaultR = 255;
    private float defaultG = 255;
    private float defaultB = 255;
    /**
     * Default gradient colours, reused by applyScript(null) and the constructor.
     */
    private int[] startColors = new int[] {168,129,91};
    private int[] endColors = new int[] {168,129,91};

    /**
     * One ThemeSlot per script from the last buildLayers call; read by getSavedTimes,
     * updateBoundaries and release.
     */
    private ArrayList<ThemeSlot> savedThemes = new ArrayList();
    /**
     * Clips prebuilt by updateBoundaries and consumed by the next refresh.
     */
    private ArrayList<Effect> restoredLayers = new ArrayList();
    private ArrayList<FilmPlayer> scripts = new ArrayList();
    /**
     * Per script, the sumDurations of that script's own clips only, because the collection is
     * cleared after each script.
     */
    private ArrayList<Integer> boundaries = new ArrayList();
    private ArrayList<Integer> types = new ArrayList();
    private ArrayList<String> names = new ArrayList();

    /**
     * Compared against a duration in randomType; at -1 any non-negative duration meets it.
     */
    private int threshold = -1;

    /**
     * buildLayers clears names and refills them from the scripts, so names set here last only
     * until the next build.
     */
    public void setSubtitles(ArrayList<String> subtitles) {
        names.clear();
        if (subtitles != null) {
            names.addAll(subtitles);
        }
    }

    /**
     * Set by updateBoundaries so buildLayers reuses saved slot data; refresh clears it after using
     * restoredLayers once.
     */
    private boolean restoring = false;
    /**
     * True only when setScripts got two or more scripts that all share one id; it switches the
     * background sprite parameters in buildLayers.
     */
    private boolean uniform = false;

    /**
     * Sets the same defaults as applyScript(null) except resourceId and imagePath, disables the
     * template and enables its background with an icon.
     */
    public MixTheme(Activity activity) {
        super(activity);
        this.colorFactors = new float[] {defaultR, defaultG, defaultB};
        this.startColor = startColors;
        this.endColor = endColors;
        this.mode = 2;
        this.gradientType = 1;
        this.scaleMode = 1;
        this.enabled = false;
        this.background.enabled = true;
        this.background.iconResId = R.drawable.mov_asus_micromovie_theme_00;
    }

    /**
     * Copies the script's look into inherited fields, or the defaults for null, then calls
     * reset().
     */
    private void applyScript(FilmPlayer s) {
        if (s != null) {
            this.colorFactors = s.getScaleFactors();
            this.resourceId = s.getMinSize();
            this.imagePath = s.getName();
            // The offsets list holds the start colour at index 0 and the end colour at index 1.
            this.startColor = (int[])s.getOffsets().get(0);
            this.endColor = (int[])s.getOffsets().get(1);
             this.mode = s.getTextSize();
            this.gradientType = s.getColumnCount();
            this.scaleMode = s.getRowCount();
        } else {
            this.colorFactors = new float[] {defaultR, defaultG, defaultB};
            this.resourceId = -1;
            this.imagePath = null;
            this.startColor = startColors;
            this.endColor = endColors;
            this.mode = 2;
            this.gradientType = 1;
            this.scaleMode = 1;
        }

        reset();
    }

    @Override
    public void refresh() {
        // All counters are zeroed so a rebuild never accumulates onto old clips.
        this.clips.clear();
        this.totalSpan = 0;
        this.totalDuration = 0;
        this.sequenceCount = 0;
        this.skipCount = 0;
        this.prepared = true;

        // restoredLayers is used once; the next refresh builds fresh layers.
        if (!restoring) {
            this.clips.addAll(buildLayers(null));
        } else {
            this.clips.addAll(this.restoredLayers);
            restoring = false;
        }

        for (int i = 0; i < this.clips.size(); i++) {
            if (((Effect)this.clips.get(i)).getConfig() != null) {
                refreshDate(((Effect)this.clips.get(i)).getConfig());
            }
        }

        prepareItems();
    }

    @Override
    public long getId() {
        return duration;
    }

    @Override
    public int getDuration() {
        // Falls back to 6000000 when there is no script or the first is null.
        return (this.scripts.size() > 0) && (this.scripts.get(0) != null) ? ((FilmPlayer)this.scripts.get(0)).getDuration() : 6000000;
    }

    public void release() {
        for (int i = 0; i < this.savedThemes.size(); i++) {
            ((ThemeSlot)this.savedThemes.get(i)).reset();
        }

        this.savedThemes.clear();
        this.restoredLayers.clear();
        this.scripts.clear();
        this.boundaries.clear();
        this.types.clear();
        this.names.clear();
    }

    /**
     * Each slot's time holds the script id passed in by buildLayers, so this lists the script ids
     * in order.
     */
    public ArrayList<Long> getSavedTimes() {
        ArrayList times = new ArrayList();
        for (int i = 0; i < this.savedThemes.size(); i++) {
            times.add(Long.valueOf(((ThemeSlot)this.savedThemes.get(i)).time));
        }
        return times;
    }

    /**
     * This getter and the three after it return the live lists, so a caller's changes alter this
     * object's state.
     */
    public ArrayList<Integer> getTypes() {
        return this.types;
    }

    public ArrayList<String> getNames() {
        return this.names;
    }

    public ArrayList<Integer> getBoundaries() {
        return this.boundaries;
    }

    public ArrayList<FilmPlayer> getScripts() {
        return this.scripts;
    }

    /**
     * Builds one zoom clip whose timeline is {time, duration - time}; e.g. time 1500 and duration
     * 6000 give {1500, 4500}. Type 2 scales 1 to 1.15, type 3 scales 1.15 to 1.0, and type 1 and
     * any other type hold scale 1.
     */
    public Effect buildClip(int type, int time, int duration) {
        int[][] timeline = null;
        float[][] spacing = null;

        // the last two spacing rows hold the start and end scale of the clip
        switch (type) {
            case 2:
                timeline = new int[][] { new int[2], { 2001, 2001 } };
                timeline[0][0] = time;
                timeline[0][1] = (duration - time);

                spacing = new float[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 1, 1.15f } };
                break;
            case 3:
                timeline = new int[][] { new int[2], { 2001, 2001 } };
                timeline[0][0] = time;
                timeline[0][1] = (duration - time);

                spacing = new float[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1.15f, 1.15f }, { 1.15f, 1.0f } };
                break;
            case 1:
                timeline = new int[][] { new int[2], { 2001, 2001 } };
                timeline[0][0] = time;
                timeline[0][1] = (duration - time);

                spacing = new float[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 1, 1 } };
                break;
            default:
                timeline = new int[][] { new int[2], { 2001, 2001 } };
                timeline[0][0] = time;
                timeline[0][1] = (duration - time);

                spacing = new float[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 1, 1 } };
        }

        // The two control rows are passed right after the eight spacing rows.
        float[][] control = new float[][] { { 0, 1 }, { 1, 1 } };
        Effect effect = EffectFactory.createFromMaskArrays(timeline[0], duration, timeline[1], new boolean[] { false, false }, new int[] { 0, 0 }, 0, 0, true, spacing[0], spacing[1], spacing[2], spacing[3], spacing[4], spacing[5], spacing[6], spacing[7], control[0], control[1], 1.0F, 1.0F, null, new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 0, 0 }, null, null, null, null);

        return effect;
    }

    @Override
    public String getLabel(boolean isMovieAstro) {
    	// The flag selects getLocalizedString over the activity's own string lookup.
    	if(isMovieAstro)
        return getLocalizedString(R.string.mix_theme);
    	else
    		return this.activity.getString(R.string.mix_theme);
    }

    /**
     * Clears scripts and uniform first. A null or empty list therefore leaves no scripts and does
     * not call applyScript. Two or more scripts with differing ids fall through with s still null,
     * so the defaults are applied.
     */
    public void setScripts(ArrayList<FilmPlayer> sl) {

        scripts.clear();
        this.uniform = false;
        if (sl == null)     {
            Log.e(TAG, "ScriptList = null");
            return;
        }else if (sl.size() == 0)   {
            Log.e(TAG, "ScriptList Size = 0");
            return;
        }

        if (sl.size() <= 0) {
            return;
        }

        this.scripts.addAll(sl);

        FilmPlayer s = null;
        if (this.scripts.size() == 1) {
            s = (FilmPlayer)this.scripts.get(0);
        } else {

            boolean same = true;

            // Every id is compared with the first; one mismatch ends the check.
            long id = ((FilmPlayer)this.scripts.get(0)).getId();
            for (int i = 0; i < this.scripts.size(); i++) {
                if (id != ((FilmPlayer)this.scripts.get(i)).getId()) {
                    same = false;
                    break;
                }
            }

            if (same) {
                applyScript((FilmPlayer)this.scripts.get(0));
                this.uniform = same;
                return;
            }
        }

        applyScript(s);
    }

    /**
     * Output order per script is: background sprite, then its previews and frames or zoom clip.
     * From the second script on, a mask is appended first, after the previous script's last clip.
     */
    public ArrayList<Effect> buildLayers(ArrayList<ThemeSlot> savedata) {
        this.boundaries.clear();
        this.types.clear();
        this.names.clear();
        this.savedThemes.clear();

        ArrayList<Effect> clips = new ArrayList();
        ArrayList<Effect> collection = new ArrayList();

        for (int i = 0; i < this.scripts.size(); i++) {
            ArrayList<Effect> previews = new ArrayList();
            ArrayList<Effect> frames = new ArrayList();

            // Saved previews are reused only while restoring, with one slot per script and a
            // nonzero slot index.
            if ((this.restoring) && (savedata != null) && (savedata.size() == this.scripts.size()) && (((ThemeSlot)savedata.get(i)).index != 0)) {
                ThemeSlot ts = (ThemeSlot)savedata.get(i);

                previews.addAll(ts.clips);
            } else {
                previews = this.scripts.get(i).getTransitionFrames();
            }

            // The mask colour comes from the first preview's segment filter for types 3 and 7, or
            // type 1 with easing 123. Otherwise it is the script's scale factors divided by 255,
            // e.g. 255 becomes 1.0.
            if (i > 0) {
                TransitionControl filter = ((Effect)previews.get(0)).getSegment(0);

                float[] color = null;

                if ((((Effect)previews.get(0)).getType() == 3) || (((Effect)previews.get(0)).getType() == 7) || ((((Effect)previews.get(0)).getType() == 1) && (filter.getEasing() == 123))) {
                    color = filter.getColor();
                } else {
                    float[] current = this.scripts.get(i).getScaleFactors();
                    color = new float[] { current[0] / 255.0F, current[1] / 255.0F, current[2] / 255.0F };
                }

                // shorten the previous clip and insert a one second transition mask
                int n = ((Effect)clips.get(clips.size() - 1)).getOffset();
                ((Effect)clips.get(clips.size() - 1)).setOffset(n - 1000);

                // The mask lasts 1000, matching the 1000 just removed from the previous clip's
                // offset.
                Effect mask = EffectFactory.createFromClipArrays(new int[] { 1100 }, 1000, new int[] { 2060 }, new int[] { 0 }, new float[] { 0.0F }, new float[] { 0.0F }, new float[] { 0.0F }, new float[] { 0.0F }, new float[] { 0.0F }, new float[] { 0.0F }, new float[] { 1.0F }, new float[] { 1.0F }, new float[] { 0.0F }, new float[] { 1.0F }, new int[] { 0 }, new int[] { 0 }, null, null, new float[][] { color }, true);

                clips.add(mask);
            }

            collection.addAll(previews);
            int feature = -1;

            // A script other than the last uses its preview frames if it has any. Otherwise it
            // gets a generated zoom clip spanning from its first frame's segment duration to its
            // total frame duration.
            if (i != this.scripts.size() - 1) {
                if (this.scripts.get(i).getPreviewFrames().size() > 0) {
                    collection.addAll(this.scripts.get(i).getPreviewFrames());
                } else {
                    int minDuration = ((Effect)this.scripts.get(i).getFrames().get(0)).getSegment(0).getDuration();
                    int maxDuration = sumDurations(this.scripts.get(i).getFrames());

                    // A saved type replaces the random pick only while restoring, with a set
                    // boundary and a nonzero slot index.
                    if ((this.restoring) && (savedata != null) && (savedata.get(i).boundary != -1) && (((ThemeSlot)savedata.get(i)).index != 0)) {
                         feature = ((ThemeSlot)savedata.get(i)).boundary;
                    } else {
                         feature = randomType(maxDuration);
                    }

                    collection.add(buildClip(feature, minDuration, maxDuration));
                }
                // A script other than the last stores null as the slot's restClips.
                frames = null;
            } else
            {
                 // The last script restores its saved frames only if its slot was marked last. It
                 // also sets layoutType and variant.
                 if ((this.restoring) && (savedata != null) && (((ThemeSlot)savedata.get(i)).last) && (((ThemeSlot)savedata.get(i)).index != 0)) {
                     frames.addAll(((ThemeSlot)savedata.get(i)).restClips);
                } else {
                    frames = this.scripts.get(i).getFrames();
                }
                collection.addAll(frames);
                this.layoutType = this.scripts.get(i).getLoopCount();
                this.variant = this.scripts.get(i).getCurrentIndex();
            }

            long id = this.scripts.get(i).getId();
            int count = 0;

            // how many scripts up to this one share its id
            for (int k = 0; k <= i; k++) {
                 if (id == scripts.get(k).getId()) {
                     count++;
                }

            }

            // feature stays -1 when no zoom clip was generated.
            ThemeSlot theme = new ThemeSlot(id, count, 0, feature, previews, i == this.scripts.size() - 1, frames);

            this.savedThemes.add(theme);
            
            int total = sumDurations(collection);
             this.boundaries.add(Integer.valueOf(total));

             this.types.add(Integer.valueOf(this.scripts.get(i).getFrameIndex()));
            
            // A frame index of -1 takes the script's title; otherwise the theme path comes from
            // MusicManager.
            if(this.scripts.get(i).getFrameIndex() == -1){  
            this.names.add(((FilmTemplate)this.scripts.get(i)).getTitle());
            }else{
            this.names.add(MusicManager.getThemePath(this.scripts.get(i).getFrameIndex()));   
            }
            

            float[] current = this.scripts.get(i).getScaleFactors();
            float[] color = { current[0] / 255.0F, current[1] / 255.0F, current[2] / 255.0F };

            // Both sprites last total. The non-uniform sprite passes 1.0 where the uniform one
            // passes 0 for four parameters.
            Effect bg = null;
            if (!this.uniform) {
                bg = EffectFactory.createFromSpriteArrays(new int[] { total }, 0, false, new int[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 1.0F }, new float[] { 1.0F }, new float[] { 1.0F }, new float[] { 1.0F }, new float[] { 0 }, new float[] { 0 }, 1.0F, 1.0F, new int[] { 0 }, null, null, new float[][] { color });
            } else {
                bg = EffectFactory.createFromSpriteArrays(new int[] { total }, 0, false, new int[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, new float[] { 0 }, 1.0F, 1.0F, new int[] { 0 }, null, null, new float[][] { color });
            }

            clips.add(bg);
            clips.addAll(collection);
            collection.clear();
        }

        return clips;
    }

    /**
     * Ignores an empty list or one whose size differs from the slot count. Otherwise it writes
     * each value as a slot's boundary type and prebuilds restoredLayers.
     */
    public void updateBoundaries(ArrayList<Integer> list) {
        if ((list.size() == 0) || (list.size() != this.savedThemes.size())) {
            return;
        }

        Log.i(TAG, "UpdateMixThemeBoundary: mSaveThemeListData size:" + this.savedThemes.size());
        for (int i = 0; i < this.savedThemes.size(); i++) {
            ((ThemeSlot)this.savedThemes.get(i)).boundary = ((Integer)list.get(i)).intValue();
        }

        this.restoring = true;
        // buildLayers clears savedThemes at its start, so it reads from a shallow copy of the
        // slots.
        ArrayList tmp = (ArrayList)this.savedThemes.clone();
        
        this.restoredLayers = buildLayers(tmp);
        tmp.clear();
    }

    public void setThreshold(int value) {
         this.threshold = value;
    }

    /**
     * Below the threshold it returns 1 to 3; at or above it returns 2 or 3. For example, random
     * 0.7 with total 3 and min 1 gives (int)2.1 + 1 = 3.
     */
    public int randomType(int duration) {
         int type = 0;
        int total = 3;
        int min = 1;

        if (duration >= this.threshold) {
             total = 2;
             min = 2;
        }

        type = (int) (Math.random() * total) + min;

         return type;
    }

    /**
     * Saved state for one script: its id in time, its occurrence count in index, its zoom type in
     * boundary, its preview clips, and the frames of the last script.
     */
    public class ThemeSlot {
        public long time;
        public int index;
        public int group;
        public ArrayList<Effect> clips;
        public ArrayList<Effect> restClips;
        public boolean last;
        public int boundary;

        public ThemeSlot(long demo, int index, int group, int type, ArrayList<Effect> previews, boolean last, ArrayList<Effect> clips) {
            this.time = demo;
            this.index = index;
            this.group = group;
            this.boundary = type;
            this.clips = previews;
            this.restClips = clips;
            this.last = last;
        }

        /**
         * Marks the slot unset with -1 values and empties its clip lists.
         */
        public void reset() {
            this.time = -1L;
            this.index = -1;
            this.group = -1;
            this.boundary = -1;
            if (this.clips != null) {
                this.clips.clear();
            }
            if (this.restClips != null) {
                this.restClips.clear();
            }
            this.last = false;
        }
    }
}
