/*
 * Holds per-id music track settings in a LongSparseArray and maps built-in theme ids to asset
 * paths and durations. Getters return null, 0 or false for an id with no track, while each setter
 * writes through the stored track directly, so addTrack must run for an id before its setters. The
 * static theme lookups do not use the instance: ids 2, 3, 4, 9 and 12 have a pattern, a duration
 * and a theme file, ids 13 to 17 only a theme file, and any other id gets null or 0.
 */
package com.teltario.microfilm.media;

import android.util.LongSparseArray;

public class MusicManager {

    private final String tag = "MusicManager";

    /**
     * Mutable record for one track; its public fields are changed in place by the manager's
     * setters.
     */
    public class MusicTrack {
        public String  path;
        public String  patternPath;
        public int     duration;
        public int     loopCount;
        public boolean enabled;
        public boolean loop;

        public MusicTrack(String path, String patternPath, int duration, int loopCount, boolean enabled, boolean loop) {
            this.path = path;
            this.patternPath = patternPath;
            this.duration = duration;
            this.loopCount = loopCount;
            this.enabled = enabled;
            this.loop = loop;
        }
    }

    /**
     * Keyed by track id; public, so callers can read or change it without going through the
     * accessors.
     */
    public LongSparseArray<MusicTrack> tracks;

    public MusicManager() {
        // Maintain key value pair
        tracks = new LongSparseArray<>();
    }

    public MusicTrack getTrack(long id) {
        return (tracks.get(id) == null)? null : tracks.get(id);
    }

    public void clear() {
        tracks.clear();
    }

    public void setDuration(long id, int duration) {
        // Requires a track already added under id; otherwise get returns null and the assignment
        // throws NullPointerException.
        tracks.get(id).duration = duration;
    }

    public static String getPatternPathForTheme(int id) {
        switch (id) {
            // Unlisted ids fall to default and get no pattern.
            default:
                return null;
            case 2:
                return "themes/Kids/music_pattern_kids.txt";
            case 3:
                return "themes/Life/music_pattern_life.txt";
            case 4:
                return "themes/Memory/music_pattern_memory.txt";
            case 9:
                return "themes/Leisure/music_pattern_leisure.txt";
            case 12:
                return "themes/Romance/music_pattern_romance.txt";
        }
    }

    public static int getThemeDuration(int id) {
        switch (id) {
            default:
                // Ids with no pattern in getPatternPathForTheme also get 0 here, so both lookups
                // cover the same five themes.
                return 0;
            case 2:
                return 38100;
            case 3:
                return 34900;
            case 4:
                return 46200;
            case 9:
                return 39200;
            case 12:
                return 73000;
        }
    }

    public static String getThemePath(int id) {
        switch (id) {
            default:
                return null;

            case 2:
                return "themes/Kids/asus_kids.mfim";
            case 3:
                return "themes/Life/asus_life.mfim";
            case 4:
                return "themes/Memory/asus_memory.mfim";
            case 9:
                return "themes/Leisure/asus_leisure.mfim";
            case 12:
                return "themes/Romance/asus_romance.mfim";

            // Ids 13 to 17 have a theme file but no pattern path or duration in the other two
            // lookups.
            case 13:
                return "themes/romance_1/bgm.mfim";
            case 14:
                return "themes/sentimental/bgm.mfim";
            case 15:
                return "themes/groovy/bgm.mfim";
            case 16:
                return "themes/comedy/bgm.mfim";
            case 17:
                return "themes/young/bgm.mfim";
        }

    }

    public void setPath(long id, String path) {
        tracks.get(id).path = path;
    }

    public void addTrack(long id, String filepath, String patternPath, int duration, int loopCount, boolean enabled, boolean loop) {
        // Replaces any track already stored under id rather than merging with it.
        tracks.put(id, new MusicTrack(filepath, patternPath, duration, loopCount, enabled, loop));
    }

    public void setEnabled(long id, boolean enable) {
        tracks.get(id).enabled = enable;
    }

    public String getPath(long id) {
        return (tracks.get(id) == null)? null : tracks.get(id).path;
    }

    public void setLoopCount(long id, int count) {
        tracks.get(id).loopCount = count;
    }

    public void setPatternPath(long id, String patternPath) {
        tracks.get(id).patternPath = patternPath;
    }

    public String getPatternPath(long id) {
        return (tracks.get(id) == null)? null : tracks.get(id).patternPath;
    }

    public int getDuration(long id) {
        // A missing track reads as 0, the same value getThemeDuration gives an unknown theme.
        return (tracks.get(id) == null)? 0 : tracks.get(id).duration;
    }

    public int getLoopCount(long id) {
        return (tracks.get(id) == null)? 0 : tracks.get(id).loopCount;
    }

    public boolean isEnabled(long id) {
        return (tracks.get(id) == null)? false : tracks.get(id).enabled;
    }

    public boolean isLooping(long id) {
        return (tracks.get(id) == null)? false : tracks.get(id).loop;
    }
}
