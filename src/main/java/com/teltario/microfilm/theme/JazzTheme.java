/*
 * Builds a slideshow theme entirely from fixed data: the constructor sets inherited playback
 * settings and the icon, getSceneElements returns one Effect per scene index, and getElements
 * returns the effects layered over the whole show. Every Effect is made by EffectFactory from
 * parallel arrays or from FilmLayoutParams, so no timing logic lives here. The scene count of 5
 * and the switch cases 0 to 4 must stay in step, because any other index yields an empty list.
 * Apart from inherited fields, the only state is the duration that getDuration reports.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;

import com.teltario.microfilm.media.ColorConstants;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

public class JazzTheme extends SlideshowBase {

    /**
     * Private and never written after initialisation, so getDuration always returns this same
     * value for every instance.
     */
    private long duration = 615110003L;

    /**
     * Runs the base constructor first, so the assignments below overwrite whatever the base class
     * set for these inherited fields.
     */
    public JazzTheme(Activity activity) {
        super(activity);
        this.volume = 2;
        this.alpha = 2;
        this.fadeOutDuration = 3;
        this.minDuration = 5;
        this.maxDuration = 7;
        // The theme is enabled and given its icon drawable, which the base class's settings object
        // carries to whatever reads it.
        this.settings.enabled = true;
        this.settings.iconResId = R.drawable.mov_asus_micromovie_slideshow_jazz;
    }

    @Override
    public int getThemeId() {
        // Fixed identifier for this theme; it has no link to the scene count or to any array
        // below.
        return 9;
    }

    @Override
    public int getSceneCount() {
        // Must equal the number of non-default cases in getSceneElements; raising it without
        // adding a case makes the new index return an empty list.
        return 5;
    }

    @Override
    public ArrayList<Effect> getSceneElements(int index) {

        ArrayList<Effect> list = new ArrayList<Effect>();

        switch (index) {

            case 0: {

                // The three entries sum to 5000 and sit beside a separate totalDuration of 4000;
                // both values go to the factory unchanged.
                int durations[] = new int[]{1000, 3000, 1000};
                int totalDuration = 4000;

                int types[] =
                        new int[]{2057,
                                2057,
                                2057
                                };

                boolean shadow[] = new boolean[]{false, false, false};

                // Only the first phase carries the ColorConstants.TITLE id, and the other two
                // phases pass 0.
                int textId[] = new int[]{ColorConstants.TITLE, 0, 0};

                float posX[] = new float[]{0, 0, 0};

                // The third phase alone moves: it has posY 2, rotX 2.2, rotZ 180 and a coorCount
                // of 6, while the first two phases keep these at 0.
                float posY[] = new float[]{0, 0, 2};

                float posZ[] = new float[]{2, 0, 0};

                float rotX[] = new float[]{0, 0, 2.2f};

                float rotY[] = new float[]{0, 0, 0};

                float rotZ[] = new float[]{0, 0, 180};

                float scaleX[] = new float[]{1, 1, 1};

                float scaleY[] = new float[]{1, 1, 1};

                float scaleZ[] = new float[]{1, 1, 1};

                float alphaA[] = new float[]{1, 1, 1};

                float alphaB[] = null;

                int coorIndexA[] = new int[]{0, 0, 0};

                int coorIndexB[] = new int[]{0, 0, 0};

                int coorCount[] = new int[]{0, 0, 6};

                // Unlike cases 1 and 2, this case passes all-zero rows for colorRgbA and colorRgbB
                // instead of null.
                float colorRgbA[][] =
                        new float[][]{new float[]{0, 0, 0},
                                new float[]{0, 0, 0},
                                new float[]{0, 0, 0}};

                float colorRgbB[][] =
                        new float[][]{new float[]{0, 0, 0},
                                new float[]{0, 0, 0},
                                new float[]{0, 0, 0}};

                float colorRgbC[][] = null;

                // Both call sites in this class that read alphaB pass a literal null here, so the
                // local alphaB, which is also null, is never read.
                Effect filter =
                        EffectFactory.createFromMaskArrays(durations, totalDuration, types, shadow,
                                textId, 0, 0, true, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ,
                                alphaA, 1, 1, null, coorIndexA,
                                coorIndexB, coorCount, colorRgbA, colorRgbB, null, colorRgbC);

                list.add(filter);

                break;
            }
            case 1: {

                // Summing gives 1000 + 3200 + 800 = 5000, while totalDuration is 4100; both are
                // passed through as written.
                int durations[] = new int[]{1000, 3200, 800};
                int totalDuration = 4100;

                int types[] =
                        new int[]{2001,
                                2001,
                                2001
                                };

                // Only the first phase has shadow set.
                boolean shadow[] = new boolean[]{true, false, false};

                int textId[] = new int[]{0, 0, 0};

                float posX[] = new float[]{0, 0, 0};

                float posY[] = new float[]{0, 0, -2};

                float posZ[] = new float[]{-2.2f, 0, 0};

                float rotX[] = new float[]{0, 0, 0};

                float rotY[] = new float[]{0, 0, 0};

                float rotZ[] = new float[]{0, 0, 0};

                // For scaleX and scaleY, the first phase scales both axes by 1.2, the second keeps
                // 1.2 only on X, and the third is back to 1 on both axes.
                float scaleX[] = new float[]{1.2f, 1.2f, 1};

                float scaleY[] = new float[]{1.2f, 1, 1};

                float scaleZ[] = new float[]{1, 1, 1};

                float alphaA[] = new float[]{1, 1, 1};

                float alphaB[] = null;

                int coorIndexA[] = new int[]{0, 0, 0};

                int coorIndexB[] = new int[]{0, 0, 0};

                int coorCount[] = new int[]{0, 0, 0};

                float colorRgbA[][] = null;

                float colorRgbB[][] = null;

                float colorRgbC[][] = null;

                Effect filter =
                        EffectFactory.createFromMaskArrays(durations, totalDuration, types, shadow,
                                textId, 0, 0, true, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ,
                                alphaA, 1, 1, null, coorIndexA,
                                coorIndexB, coorCount, colorRgbA, colorRgbB, null, colorRgbC);

                list.add(filter);

                break;
            }
            case 2: {

                // This is the one scene with four phases, so every array in this case has four
                // entries.
                int durations[] = new int[]{800, 3200, 600, 400};
                int totalDuration = 4000;

                int types[] =
                        new int[]{2057,
                                2057,
                                2057,
                                2057
                                };

                boolean shadow[] = new boolean[]{false, false, false, false};

                int textId[] = new int[]{0, 0, 0, 0};

                // The first and fourth phases are the only ones offset on X, at 1.7 and -0.8.
                float posX[] = new float[]{1.7f, 0, 0, -0.8f};

                float posY[] = new float[]{0, 0, -0.8f, -1.2f};

                float posZ[] = new float[]{0, 0, 0, 0};

                float rotX[] = new float[]{0, 0, 0, -2.05f};

                float rotY[] = new float[]{180, 0, 0, -90};

                float rotZ[] = new float[]{0, 0, -90, -180};

                float scaleX[] = new float[]{1, 1, 1, 1};

                float scaleY[] = new float[]{1, 1, 1, 1};

                // The first phase has a Z scale of 0, while every later phase uses 1.
                float scaleZ[] = new float[]{0, 1, 1, 1};

                float alphaA[] = new float[]{1, 1, 1, 1};

                float alphaB[] = null;

                int coorIndexA[] = new int[]{0, 0, 0, 0};

                int coorIndexB[] = new int[]{0, 0, 0, 0};

                // The second phase is the only one with a coorCount of 0; the others use 6.
                int coorCount[] = new int[]{6, 0, 6, 6};

                float colorRgbA[][] = null;

                float colorRgbB[][] = null;

                float colorRgbC[][] = null;

                Effect filter =
                        EffectFactory.createFromMaskArrays(durations, totalDuration, types, shadow,
                                textId, 0, 0, true, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ,
                                alphaA, 1, 1, null, coorIndexA,
                                coorIndexB, coorCount, colorRgbA, colorRgbB, null, colorRgbC);

                list.add(filter);


                break;
            }
            case 3: {

                int durations[] = new int[]{1000, 3000, 1000};
                int totalDuration = 4000;

                int types[] =
                        new int[]{2001,
                                2001,
                                2001
                                };

                boolean shadow[] = new boolean[]{false, false, false};

                int textId[] = new int[]{0, 0, 0};

                float posX[] = new float[]{0, 0, 0};

                float posY[] = new float[]{0, 0, 0};

                float posZ[] = new float[]{0, 0, 0};

                float rotX[] = new float[]{0, 0, 0};

                float rotY[] = new float[]{90, 0, 0};

                // The first phase is rotated 90 about Y and the last 90 about Z, and the middle
                // phase has no rotation.
                float rotZ[] = new float[]{0, 0, 90};

                float scaleX[] = new float[]{1.2f, 1.2f, 1};

                float scaleY[] = new float[]{1.2f, 1, 1};

                float scaleZ[] = new float[]{1, 1, 1};

                float alphaA[] = new float[]{1, 1, 1};

                float alphaB[] = null;

                int coorIndexA[] = new int[]{0, 0, 0};

                int coorIndexB[] = new int[]{0, 0, 0};

                // Only the first and last phases have coorCount 9, and those are also the only
                // rows in colorRgbA and colorRgbB that are non-zero.
                int coorCount[] = new int[]{9, 0, 9};

                float colorRgbA[][] =
                        new float[][]{new float[]{1, -1, 0},
                                new float[]{0, 0, 0},
                                new float[]{1, -1, 0}};

                float colorRgbB[][] =
                        new float[][]{new float[]{1, -1, 0},
                                new float[]{0, 0, 0},
                                new float[]{1, -1, 0}};

                float colorRgbC[][] = null;

                Effect filter =
                        EffectFactory.createFromMaskArrays(durations, totalDuration, types, shadow,
                                textId, 0, 0, true, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ,
                                alphaA, 1, 1, null, coorIndexA,
                                coorIndexB, coorCount, colorRgbA, colorRgbB, null, colorRgbC);

                list.add(filter);

                break;
            }
            case 4: {

                int durations[] = new int[]{1000, 3000, 1000};
                int totalDuration = 4000;

                int types[] =
                        new int[]{2001,
                                2001,
                                2001
                                };

                boolean shadow[] = new boolean[]{false, false, false};

                // The title id moves to the last phase here, mirroring scene 0 where it sat in the
                // first phase.
                int textId[] = new int[]{0, 0, ColorConstants.TITLE};

                float posX[] = new float[]{0, 0, 0};

                float posY[] = new float[]{0, 0, 0};

                float posZ[] = new float[]{0, 0, 0};

                float rotX[] = new float[]{0, 0, -2.5f};

                float rotY[] = new float[]{-90, 0, 0};

                float rotZ[] = new float[]{0, 0, 0};

                float scaleX[] = new float[]{1, 1, 1};

                float scaleY[] = new float[]{1, 1, 1};

                float scaleZ[] = new float[]{1, 1, 1};

                // The last phase, which carries the title id, has an alphaA of 0.
                float alphaA[] = new float[]{1, 1, 0};

                float alphaB[] = null;

                int coorIndexA[] = new int[]{0, 0, 0};

                int coorIndexB[] = new int[]{0, 0, 0};

                int coorCount[] = new int[]{9, 0, 0};

                float colorRgbA[][] =
                        new float[][]{new float[]{-1, -1, 0},
                                new float[]{0, 0, 0},
                                new float[]{0, 0, 0}};

                float colorRgbB[][] =
                        new float[][]{new float[]{-1, -1, 0},
                                new float[]{0, 0, 0},
                                new float[]{0, 0, 0}};

                float colorRgbC[][] = null;

                Effect filter =
                        EffectFactory.createFromMaskArrays(durations, totalDuration, types, shadow,
                                textId, 0, 0, true, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ,
                                alphaA, 1, 1, null, coorIndexA,
                                coorIndexB, coorCount, colorRgbA, colorRgbB, null, colorRgbC);

                list.add(filter);

                break;
            }
            // Returns the still-empty list, which gives the same result as breaking out, so
            // callers must handle an empty list for any out-of-range index.
            default:
                return list;
        }

        return list;
    }

    @Override
    public String getLocalizedTitle(boolean englishTitle) {
        // The flag picks the base class's English lookup. Otherwise Activity.getString resolves
        // R.string.jazz against the device's current locale.
        if (englishTitle) {
            return getEnglishString(R.string.jazz);
        } else {
            return activity.getString(R.string.jazz);
        }
    }

    @Override
    public ArrayList<Effect> getElements() {

        ArrayList<FilmLayoutParams> filmParams = new ArrayList<FilmLayoutParams>();

        FilmLayoutParams f = new FilmLayoutParams();
        // Two phases lasting 1600 and 3500. Position and scale have equal start and end values in
        // both phases, so the element holds still at (0.74, -0.91) with scale 1.4. Only alpha
        // changes: it goes from 0 to 1 in the first phase and stays at 1 in the second.
        f.durations = new int[]{1600, 3500};
        f.startX = new float[]{0.74f, 0.74f};
        f.endX = new float[]{0.74f, 0.74f};
        f.startY = new float[]{-0.91f, -0.91f};
        f.endY = new float[]{-0.91f, -0.91f};
        f.startZ = new float[]{0f, 0f};
        f.endZ = new float[]{0f, 0f};
        f.startScale = new float[]{1.4f, 1.4f};
        f.endScale = new float[]{1.4f, 1.4f};
        f.startAlpha = new float[]{0f, 1f};
        f.endAlpha = new float[]{1f, 1f};
        f.modes = new int[]{0, 0};
        f.startFlags = new int[]{0, 0};
        f.endFlags = new int[]{0, 0};
        // This first film layout repeats 6 times, against 2 for the second layout.
        f.repeatCount = 6;
        filmParams.add(f);

        // Same two-phase timing and alpha ramp as the first layout, but placed at x -0.63 with
        // scale 0.8, and it adds colour fields that the first layout leaves unset.
        f = new FilmLayoutParams();
        f.durations = new int[]{1600, 3500};
        f.startX = new float[]{-0.63f, -0.63f};
        f.endX = new float[]{-0.63f, -0.63f};
        f.startY = new float[]{-0.91f, -0.91f};
        f.endY = new float[]{-0.91f, -0.91f};
        f.startZ = new float[]{0f, 0f};
        f.endZ = new float[]{0f, 0f};
        f.startScale = new float[]{0.8f, 0.8f};
        f.endScale = new float[]{0.8f, 0.8f};
        f.startAlpha = new float[]{0f, 1f};
        f.endAlpha = new float[]{1f, 1f};
        f.modes = new int[]{1, 7};
        f.startFlags = new int[]{0, 0, 0};
        f.endFlags = new int[]{0, 0, 0};
        f.repeatCount = 2;
        // Each of the three channels is set to 255, and the primary and secondary arrays have one
        // ColorConstants entry per phase.
        f.colorRgb = new int[]{255, 255, 255};
        f.primaryColors = new int[]{ColorConstants.PRIMARY, ColorConstants.PRIMARY};
        f.secondaryColors = new int[]{ColorConstants.SECONDARY, ColorConstants.SECONDARY};
        filmParams.add(f);

        ArrayList<Effect> clips = new ArrayList<Effect>();

        // The three phases total 500 + 2000 + 2600 = 5100, which matches the 1600 + 3500 of each
        // film layout.
        int durations[] = new int[]{500, 2000, 2600};

        int types[] = new int[]{2001,
                2001,
                2001};

        boolean shadow[] = new boolean[]{false, false, false};

        int textId[] = new int[]{0, 0, 0};

        float posX[] = new float[]{0, 0, 0};

        float posY[] = new float[]{0, 0, 0};

        float posZ[] = new float[]{0, 0, 0};

        float rotX[] = new float[]{0, 0, 0};

        float rotY[] = new float[]{0, 0, 0};

        float rotZ[] = new float[]{0, 0, 0};

        float scaleX[] = new float[]{1.1f, 1.08f, 1};

        float scaleY[] = new float[]{1.08f, 1, 1};

        float scaleZ[] = new float[]{0, 0.8f, 0.8f};

        // All three phases use a constant alphaA of 0.8.
        float alphaA[] = new float[]{0.8f, 0.8f, 0.8f};

        float alphaB[] = null;

        int coorIndexA[] = new int[]{0, 0, 0};

        int coorIndexB[] = new int[]{0, 0, 0};

        int coorCount[] = new int[]{0, 0, 0};

        float colorRgbA[][] = null;

        float colorRgbB[][] = null;

        float colorRgbC[][] = null;

        // totalDuration is passed as a literal 0 here rather than a computed value, unlike the
        // scene effects above.
        Effect clip =
                EffectFactory.createFromMaskArrays(durations, 0, types, shadow, textId, 0, 0, true, posX,
                        posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ, alphaA, 1, 1,
                        null, coorIndexA, coorIndexB, coorCount, colorRgbA, colorRgbB,
                        null, colorRgbC);

        clips.add(clip);


        // The locals are reused for a second clip. createFromClipArrays takes no shadow, scaleZ or
        // coorCount argument, so those three arrays are not reassigned.
        durations = new int[]{500, 2000, 2600};
        types = new int[]{2060,
                2060,
                2060};

        textId = new int[]{0, 0, 0};

        posX = new float[]{0, 0, 0};

        posY = new float[]{0, 0, 0};

        posZ = new float[]{0, 0, 0};

        rotX = new float[]{0, 0, 0};

        rotY = new float[]{0, 0, 0};

        rotZ = new float[]{0, 0, 0};

        scaleX = new float[]{1f, 1f, 1f};

        scaleY = new float[]{1f, 1f, 1f};

        // In alphaA the first phase is 0, while alphaB is 0.4 in every phase; from the second
        // phase on, both arrays hold 0.4.
        alphaA = new float[]{0f, 0.4f, 0.4f};

        alphaB = new float[]{0.4f, 0.4f, 0.4f};

        coorIndexA = new int[]{0, 0, 0};

        coorIndexB = new int[]{0, 0, 0};

        colorRgbA = null;

        colorRgbB = null;

        // The same colour triple, with each component between 0 and 1, is repeated for all three
        // phases. It is passed as colorRgbC while colorRgbA and colorRgbB are null.
        colorRgbC =
                new float[][]{new float[]{1, 0.7098f, 0.1411f},
                        new float[]{1, 0.7098f, 0.1411f},
                        new float[]{1, 0.7098f, 0.1411f}};

        clip =
                EffectFactory.createFromClipArrays(durations, 0, types, textId, posX, posY, posZ, rotX,
                        rotY, rotZ, scaleX, scaleY, alphaA, alphaB, coorIndexA, coorIndexB, colorRgbA,
                        colorRgbB, colorRgbC,false);
        clips.add(clip);

        // The two film effects differ in their first argument, 0 for this one and 5000 for the
        // next.
        clips.add(EffectFactory.createFromFilmParams(0, filmParams.get(0)));

        clips.add(EffectFactory.createFromFilmParams(5000, filmParams.get(1)));

        return clips;
    }

    @Override
    public long getDuration() {
        // Reports the fixed field value rather than a sum of the scene or clip durations.
        return duration;
    }

}
