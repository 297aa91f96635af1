/*
 * Defines a slideshow theme as fixed animation data. The constructor adjusts inherited playback
 * settings, and the overridden methods answer the SlideshowBase contract with constants or
 * resource strings. getSceneElements turns a scene index into one masked transition effect: a
 * switch fills three-entry parallel arrays, and a single EffectFactory.createFromMaskArrays call
 * consumes them. getElements builds the theme-wide overlays: a mask effect, a clip effect and two
 * effects built from FilmLayoutParams. No state is shared between calls, because each call
 * allocates fresh lists and arrays.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;

import com.teltario.selfiemaster.R;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.microfilm.media.ColorConstants;

import java.util.ArrayList;

public class HappyTheme extends SlideshowBase {

    /**
     * Held as a long and returned unchanged by getDuration; nothing else in this class reads or
     * writes it.
     */
    private long themeId = 615110004L;

    /**
     * Runs super(activity) first, so these assignments replace whatever the base constructor put
     * into the inherited alpha, volume, duration and settings fields.
     */
    public HappyTheme(Activity activity) {
        super(activity);
        alpha = 2;
        volume = 2;
        fadeOutDuration = 3;
        minDuration = 5;
        maxDuration = 7;
        settings.enabled = true;
        settings.iconResId = R.drawable.mov_asus_micromovie_slideshow_happy;
    }

    @Override
    public int getThemeId()
    {
        // A fixed identifier for this theme, separate from the themeId field that getDuration
        // returns.
        return 2;
    }

    @Override
    public int getSceneCount()
    {
        // Matches the four cases 0 to 3 in getSceneElements. Any other index there yields an empty
        // list, so raising this count without adding a case produces empty scenes.
        return 4;
    }

    @Override
    public String getLocalizedTitle(boolean isEnglish)
    {
        // The English branch goes through the base-class helper getEnglishString. The other branch
        // uses Activity.getString, which resolves the string in the device's current locale.
        return isEnglish ? getEnglishString(R.string.happy) : activity.getString(R.string.happy);
    }

    @Override
    public long getDuration()
    {
        return themeId;
    }

    @Override
    public ArrayList<Effect> getSceneElements(int effectIndex)
    {
        // The list holds at most one effect: the chosen case fills every array, and one factory
        // call at the end reads them.
        ArrayList<Effect> effects = new ArrayList<Effect>();
        int durations[];
        int totalDuration;
        int effectTypes[];
        boolean reverses[];
        int colors[];
        // Start and end values of each of the three segments
        float startXs[];
        float endXs[];
        float startYs[];
        float endYs[];
        float startZs[];
        float endZs[];
        float startScales[];
        float endScales[];
        float startAlphas[];
        float endAlphas[];
        // Two-dimensional arrays may be left null by a case, and the factory then receives null in
        // that slot.
        float filterValues[][];
        int blendTypes[];
        int blendParams1[];
        int blendParams2[];
        float rgbs1[][];
        float rgbs2[][];
        float rgbas[][];
        // Each case assigns every local before break, because Java's definite-assignment rule
        // would reject the shared factory call below if any branch left one unassigned.
        switch (effectIndex) {
            case 0:
                // Case 0 has three segments of 1500, 3200 and 300, which add up to exactly the
                // totalDuration of 5000 set below.
                durations = new int[] {
                    1500, 3200, 300
                };
                effectTypes = new int[] {
                    2095, 2001, 2055
                };
                reverses = new boolean[] {
                    true, false, true
                };
                colors = new int[] {
                    0, 0, ColorConstants.PRIMARY
                };
                startXs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endXs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startYs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endYs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                // Scale is continuous across boundaries: segment 2 grows from 1.0 to 1.2, and
                // segment 3 starts at that same 1.2 before shrinking to 0.2.
                startScales = new float[] {
                    1.0F, 1.0F, 1.2F
                };
                endScales = new float[] {
                    1.0F, 1.2F, 0.2F
                };
                startAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                endAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                filterValues = null;
                blendTypes = new int[] {
                    0, 0, 5
                };
                blendParams1 = new int[] {
                    0, 0, 0
                };
                blendParams2 = new int[] {
                    0, 0, 0
                };
                rgbs1 = new float[][] {
                    {
                        0.0F, 0.0F, 0.0F
                    }, {
                        0.0F, 0.0F, 0.0F
                    }, {
                        0.0F, 0.0F, 0.0F
                    }
                };
                rgbs2 = new float[][] {
                    {
                        0.0F, 0.0F, 0.0F
                    }, {
                        0.0F, 0.0F, 0.0F
                    }, {
                        0.0F, 0.0F, 0.0F
                    }
                };
                // There is one RGBA row per segment. The first two rows are all ones, and the last
                // is zeros with alpha 1.
                rgbas = new float[][] {
                    {
                        1.0F, 1.0F, 1.0F, 1.0F
                    }, {
                        1.0F, 1.0F, 1.0F, 1.0F
                    }, {
                        0.0F, 0.0F, 0.0F, 1.0F
                    }
                };
                totalDuration = 5000;
                break;
            case 1:
                // Case 1 reverses case 0's segment order (300, 3200, 1500) and moves the colour
                // constant to the first segment, where blend type 8 also sits. Its totalDuration
                // is given separately as 4000.
                durations = new int[] {
                    300, 3200, 1500
                };
                effectTypes = new int[] {
                    2055, 2001, 2097
                };
                reverses = new boolean[] {
                    true, false, true
                };
                colors = new int[] {
                    ColorConstants.SECONDARY, 0, 0
                };
                startXs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endXs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startYs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endYs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startScales = new float[] {
                    1.0F, 1.0F, 1.2F
                };
                endScales = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                startAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                endAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                // This is a chained assignment, so rgbs2, filterValues and rgbs1 all end up null
                // while rgbas keeps its array.
                rgbs2 = null;
                filterValues = rgbs2;
                rgbs1 = rgbs2;
                blendTypes = new int[] {
                    8, 0, 0
                };
                blendParams1 = new int[] {
                    0, 0, 0
                };
                blendParams2 = new int[] {
                    0, 0, 0
                };
                rgbas = new float[][] {
                    {
                        0.0F, 0.0F, 0.0F, 1.0F
                    }, {
                        1.0F, 1.0F, 1.0F, 1.0F
                    }, {
                        1.0F, 1.0F, 1.0F, 1.0F
                    }
                };
                totalDuration = 4000;
                break;
            case 2:
                // Case 2 uses one effect type for all segments and moves the element instead.
                // Segment 1 slides from (-0.2, 0.4) to (0, 0) while alpha rises from 0 to 1.
                // Segment 2 holds position and zooms from 1.0 to 1.2. Segment 3 keeps scale 1.2
                // and drifts to (0.1, -0.1).
                durations = new int[] {
                    1000, 3000, 1000
                };
                totalDuration = 4000;
                effectTypes = new int[] {
                    2001, 2001, 2001
                };
                reverses = new boolean[] {
                    true, false, true
                };
                colors = new int[] {
                    0, 0, 0
                };
                startXs = new float[] {
                    -0.2F, 0.0F, 0.0F
                };
                endXs = new float[] {
                    0.0F, 0.0F, 0.1F
                };
                startYs = new float[] {
                    0.4F, 0.0F, 0.0F
                };
                endYs = new float[] {
                    0.0F, 0.0F, -0.1F
                };
                startZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startScales = new float[] {
                    1.0F, 1.0F, 1.2F
                };
                endScales = new float[] {
                    1.0F, 1.2F, 1.2F
                };
                startAlphas = new float[] {
                    0.0F, 1.0F, 1.0F
                };
                endAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                // Here rgbas joins the chain too, so all four two-dimensional arrays are null.
                rgbs2 = null;
                filterValues = rgbs2;
                rgbas = rgbs2;
                rgbs1 = rgbs2;
                blendTypes = new int[] {
                    0, 0, 0
                };
                blendParams1 = new int[] {
                    0, 0, 0
                };
                blendParams2 = new int[] {
                    0, 0, 0
                };
                break;
            case 3:
                // Case 3 keeps position at 0, and scale and alpha at 1, in every segment, leaving
                // all visible change to the effect types of segments 1 and 3.
                durations = new int[] {
                    1000, 2500, 1500
                };
                totalDuration = 3700;
                effectTypes = new int[] {
                    2087, 2001, 2099
                };
                reverses = new boolean[] {
                    true, false, true
                };
                colors = new int[] {
                    0, 0, 0
                };
                startXs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endXs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startYs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endYs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                endZs = new float[] {
                    0.0F, 0.0F, 0.0F
                };
                startScales = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                endScales = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                startAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                endAlphas = new float[] {
                    1.0F, 1.0F, 1.0F
                };
                rgbs2 = null;
                filterValues = rgbs2;
                rgbas = rgbs2;
                rgbs1 = rgbs2;
                blendTypes = new int[] {
                    0, 0, 0
                };
                blendParams1 = new int[] {
                    0, 0, 0
                };
                blendParams2 = new int[] {
                    0, 0, 0
                };
                break;
            default:
                // An index outside 0 to 3 returns the empty list before any factory call.
                return effects;
        }
        // The two 0 arguments, true, the two 1.0F values and the null before rgbas are the same
        // for every case; only the arrays and totalDuration vary.
        effects.add(EffectFactory.createFromMaskArrays(durations, totalDuration, effectTypes, reverses, colors, 0, 0, true, startXs, endXs, startYs, endYs, startZs, endZs, startScales, endScales, startAlphas, endAlphas, 1.0F, 1.0F, filterValues, blendTypes, blendParams1, blendParams2, rgbs1, rgbs2, null, rgbas));
        return effects;
    }

    @Override
    public ArrayList<Effect> getElements()
    {
        // Two layouts are collected here and read back by position at the end with get(0) and
        // get(1), so their insertion order matters.
        ArrayList<FilmLayoutParams> layouts = new ArrayList<FilmLayoutParams>();
        FilmLayoutParams params0 = new FilmLayoutParams();
        // Every array in a FilmLayoutParams has two entries, so entry i of each one pairs with
        // durations[i] (1600, then 3500).
        params0.durations = (new int[] {
            1600, 3500
        });
        params0.startX = (new float[] {
            0.74F, 0.74F
        });
        params0.endX = (new float[] {
            0.74F, 0.74F
        });
        params0.startY = (new float[] {
            -0.91F, -0.91F
        });
        params0.endY = (new float[] {
            -0.91F, -0.91F
        });
        params0.startZ = (new float[] {
            0.0F, 0.0F
        });
        params0.endZ = (new float[] {
            0.0F, 0.0F
        });
        params0.startScale = (new float[] {
            1.4F, 1.4F
        });
        params0.endScale = (new float[] {
            1.4F, 1.4F
        });
        // Alpha goes from 0 to 1 in the first entry and holds at 1 in the second, while position
        // (0.74, -0.91) and scale 1.4 stay fixed.
        params0.startAlpha = (new float[] {
            0.0F, 1.0F
        });
        params0.endAlpha = (new float[] {
            1.0F, 1.0F
        });
        params0.modes = (new int[] {
            0, 0
        });
        params0.startFlags = (new int[] {
            0, 0
        });
        params0.endFlags = (new int[] {
            0, 0
        });
        // repeatCount differs between the layouts: 6 here and 2 for params1.
        params0.repeatCount = 6;
        layouts.add(params0);
        FilmLayoutParams params1 = new FilmLayoutParams();
        params1.durations = (new int[] {
            1600, 3500
        });
        params1.startX = (new float[] {
            -0.63F, -0.63F
        });
        params1.endX = (new float[] {
            -0.63F, -0.63F
        });
        params1.startY = (new float[] {
            -0.91F, -0.91F
        });
        params1.endY = (new float[] {
            -0.91F, -0.91F
        });
        params1.startZ = (new float[] {
            0.0F, 0.0F
        });
        params1.endZ = (new float[] {
            0.0F, 0.0F
        });
        params1.startScale = (new float[] {
            0.8F, 0.8F
        });
        params1.endScale = (new float[] {
            0.8F, 0.8F
        });
        params1.startAlpha = (new float[] {
            0.0F, 1.0F
        });
        params1.endAlpha = (new float[] {
            1.0F, 1.0F
        });
        // Unlike params0, this layout sets non-zero modes (1, then 7). It also carries colour
        // data: an RGB triple of 255s plus the primary and secondary colour constants, one per
        // entry.
        params1.modes = (new int[] {
            1, 7
        });
        params1.startFlags = (new int[] {
            0, 0
        });
        params1.endFlags = (new int[] {
            0, 0
        });
        params1.repeatCount = 2;
        params1.colorRgb = (new int[] {
            255, 255, 255
        });
        params1.primaryColors = (new int[] {
            ColorConstants.PRIMARY, ColorConstants.PRIMARY
        });
        params1.secondaryColors = (new int[] {
            ColorConstants.SECONDARY, ColorConstants.SECONDARY
        });
        layouts.add(params1);
        ArrayList<Effect> effects = new ArrayList<Effect>();
        // This is the theme-wide mask effect, with segments of 500, 2000 and 2600. Alpha rises
        // from 0 to 0.8 in the first segment and then holds, while scale eases from 1.1 through
        // 1.08 down to 1.0 and stays there.
        int durations[] = {
            500, 2000, 2600
        };
        int effectTypes[] = {
            2001, 2001, 2001
        };
        boolean reverses[] = {
            false, false, false
        };
        int colors[] = {
            0, 0, 0
        };
        float startXs[] = {
            0.0F, 0.0F, 0.0F
        };
        float endXs[] = {
            0.0F, 0.0F, 0.0F
        };
        float startYs[] = {
            0.0F, 0.0F, 0.0F
        };
        float endYs[] = {
            0.0F, 0.0F, 0.0F
        };
        float startZs[] = {
            0.0F, 0.0F, 0.0F
        };
        float endZs[] = {
            0.0F, 0.0F, 0.0F
        };
        float startScales[] = {
            1.1F, 1.08F, 1.0F
        };
        float endScales[] = {
            1.08F, 1.0F, 1.0F
        };
        float startAlphas[] = {
            0.0F, 0.8F, 0.8F
        };
        float endAlphas[] = {
            0.8F, 0.8F, 0.8F
        };
        // filterValues is null, so the chained declarations make rgbas, rgbs1 and rgbs2 null as
        // well.
        float filterValues[][] = null;
        float rgbas[][] = filterValues;
        float rgbs1[][] = filterValues;
        float rgbs2[][] = filterValues;
        int blendTypes[] = {
            0, 0, 0
        };
        int blendParams1[] = {
            0, 0, 0
        };
        int blendParams2[] = {
            0, 0, 0
        };
        // Passes 0 as totalDuration, whereas getSceneElements passes a value chosen per case.
        effects.add(EffectFactory.createFromMaskArrays(durations, 0, effectTypes, reverses, colors, 0, 0, true, startXs, endXs, startYs, endYs, startZs, endZs, startScales, endScales, startAlphas, endAlphas, 1.0F, 1.0F, filterValues, blendTypes, blendParams1, blendParams2, rgbs1, rgbs2, null, rgbas));
        // The clip effect runs on the same 500, 2000, 2600 timeline as the mask above but reaches
        // only 0.4 alpha.
        int clipDurations[] = {
            500, 2000, 2600
        };
        int clipTypes[] = {
            2060, 2060, 2060
        };
        int clipColors[] = {
            0, 0, 0
        };
        float clipStartXs[] = {
            0.0F, 0.0F, 0.0F
        };
        float clipEndXs[] = {
            0.0F, 0.0F, 0.0F
        };
        float clipStartYs[] = {
            0.0F, 0.0F, 0.0F
        };
        float clipEndYs[] = {
            0.0F, 0.0F, 0.0F
        };
        float clipStartZs[] = {
            0.0F, 0.0F, 0.0F
        };
        float clipEndZs[] = {
            0.0F, 0.0F, 0.0F
        };
        float clipStartScales[] = {
            1.0F, 1.0F, 1.0F
        };
        float clipEndScales[] = {
            1.0F, 1.0F, 1.0F
        };
        float clipStartAlphas[] = {
            0.0F, 0.4F, 0.4F
        };
        float clipEndAlphas[] = {
            0.4F, 0.4F, 0.4F
        };
        int clipBlendParams1[] = {
            0, 0, 0
        };
        int clipBlendParams2[] = {
            0, 0, 0
        };
        // The same RGB triple is repeated for all three segments, so the colour stays constant
        // while only alpha changes.
        float clipRgbs[][] = {
            {
                1.0F, 0.7098F, 0.1411F
            }, {
                1.0F, 0.7098F, 0.1411F
            }, {
                1.0F, 0.7098F, 0.1411F
            }
        };
        float clipFilterValues[][] = null;
        float clipRgbas[][] = null;
        boolean isRemoveBackmask = false;
        // createFromClipArrays takes no reverses or blend types, and it receives the RGB triples
        // in the slot after clipRgbas.
        effects.add(EffectFactory.createFromClipArrays(clipDurations, 0, clipTypes, clipColors, clipStartXs, clipEndXs, clipStartYs, clipEndYs, clipStartZs, clipEndZs, clipStartScales, clipEndScales, clipStartAlphas, clipEndAlphas, clipBlendParams1, clipBlendParams2, clipFilterValues, clipRgbas, clipRgbs, isRemoveBackmask));
        // The layout effects are added last, so the list comes back ordered mask, clip, layout 0,
        // layout 1. The first argument is 0 for layout 0 and 5000 for layout 1.
        effects.add(EffectFactory.createFromFilmParams(0, layouts.get(0)));
        effects.add(EffectFactory.createFromFilmParams(5000, layouts.get(1)));
        return effects;
    }
}
