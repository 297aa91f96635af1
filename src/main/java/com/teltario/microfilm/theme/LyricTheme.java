/*
 * Builds a four-scene slideshow theme by packing per-clip values into parallel arrays and passing
 * them to EffectFactory, which returns Effect objects. The constructor sets inherited playback
 * fields and the theme's icon. getSceneElements(index) picks scene-specific arrays in a switch,
 * fills arrays shared by every scene, and returns one effect made of three clips. getElements
 * builds two FilmLayoutParams layers, then returns four effects: two built from clip arrays and
 * two built from the layers. Each call allocates fresh arrays and lists, so calls do not share
 * mutable state.
 */
package com.teltario.microfilm.theme;

import android.app.Activity;

import com.teltario.microfilm.media.ColorConstants;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.effect.Effect;
import com.teltario.microfilm.effect.EffectFactory;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;

/**
 * A SlideshowBase subclass: the superclass supplies activity, settings and getEnglishString, and
 * this class fills in the theme-specific values.
 */
public class LyricTheme extends SlideshowBase {
    /**
     * Only read by getDuration, which returns it unchanged.
     */
    private long styleId = 615110002L;

    public LyricTheme(Activity activity) {
        super(activity);
        volume = 2;
        alpha = 2;
        fadeOutDuration = 3;
        minDuration = 5;
        maxDuration = 7;
        settings.enabled = true;
        settings.iconResId = R.drawable.mov_asus_micromovie_slideshow_lyric;
    }

    /**
     * Must stay in step with the cases in getSceneElements: indices 0 to 3 each build an effect,
     * and any other index gets an empty list.
     */
    @Override
    public int getSceneCount() {
        return 4;
    }

    @Override
    public long getDuration() {
        return styleId;
    }

    /**
     * When true, the title comes from getEnglishString so it does not follow the device locale;
     * when false, it comes from activity.getString in the current locale.
     */
    @Override
    public String getLocalizedTitle(boolean useDefaultLanguage) {
        if (useDefaultLanguage)
            return getEnglishString(R.string.lyric);
        else
            return activity.getString(R.string.lyric);
    }

    /**
     * Every array built here has length 3, and index i describes clip i. The factory reads them as
     * parallel arrays, so a change to one clip's entry must keep all lengths equal.
     */
    @Override
    public ArrayList<Effect> getSceneElements(int index) {
        ArrayList<Effect> elements = new ArrayList<Effect>();
        // These locals start unassigned; Java's definite-assignment rule compiles only because
        // each case assigns all the scene-specific ones and the default case returns before they
        // are read.
        int[] clipDurations;
        int[] assetIds;
        boolean[] transitionFlags;
        int[] clipTypes;

        float[] startXs;
        float[] endXs;
        float[] startYs;
        float[] endYs;
        float[] startRotates;
        float[] endRotates;
        float[] startScales;
        float[] endScales;
        float[] startAlphas;
        float[] endAlphas;
        float[][] pathPoints;
        float[][] maskStarts;
        float[][] maskEnds;
        float[][] colors;
        int[] effectIds;
        int[] effectParams;
        int[] maskModes;

        switch (index) {
            case 0:
                clipDurations = new int[] {
                        1000, 3000, 1000
                };
                assetIds = new int[] {
                        2020, 2020, 2020
                };
                startXs = new float[] {
                        0, 0, 0
                };
                endXs = new float[] {
                        0, 0, 0
                };
                startYs = new float[] {
                        0, 0, 0
                };
                endYs = new float[] {
                        0, 0, 0
                };
                startRotates = new float[] {
                        0, 0, 0
                };
                endRotates = new float[] {
                        0, 0, 0
                };
                // Each clip's end scale equals the next clip's start scale (1→1.03, 1.03→1.15,
                // 1.15→1.17), so the zoom has no jump at clip boundaries; keep these pairs matched
                // when editing.
                startScales = new float[] {
                        1, 1.03f, 1.15f
                };
                endScales = new float[] {
                        1.03f, 1.15f, 1.17f
                };

                // Only the last clip gets a nonzero id, and only in scenes 0 and 1; scenes 2 and 3
                // use 0 for all three clips.
                effectIds = new int[] {
                        0, 0, 9
                };

                break;
            case 1:
                clipDurations = new int[] {
                        1000, 3000, 1000
                };
                assetIds = new int[] {
                        2021, 2021, 2021
                };
                startXs = new float[] {
                        0, 0, 0
                };
                endXs = new float[] {
                        0, 0, 0
                };
                startYs = new float[] {
                        0, 0, 0
                };
                endYs = new float[] {
                        0, 0, 0
                };
                startRotates = new float[] {
                        0, 0, 0
                };
                endRotates = new float[] {
                        0, 0, 0
                };
                // Scene 1 reverses scene 0: it zooms out from 1.23 to 1, and the boundaries still
                // match (1.2 and 1.05).
                startScales = new float[] {
                        1.23f, 1.2f, 1.05f
                };
                endScales = new float[] {
                        1.2f, 1.05f, 1
                };

                effectIds = new int[] {
                        0, 0, 9
                };

                break;
            case 2:
                clipDurations = new int[] {
                        1000, 3000, 1000
                };
                assetIds = new int[] {
                        2022, 2022, 2022
                };
                startXs = new float[] {
                        0, 0, 0
                };
                endXs = new float[] {
                        0, 0, 0
                };
                startYs = new float[] {
                        0, 0, 0
                };
                endYs = new float[] {
                        0, 0, 0
                };
                startRotates = new float[] {
                        0, 0, 0
                };
                endRotates = new float[] {
                        0, 0, 0
                };
                // Same shape as scene 0 but ends slightly larger, at 1.19 instead of 1.17.
                startScales = new float[] {
                        1, 1.03f, 1.16f
                };
                endScales = new float[] {
                        1.03f, 1.16f, 1.19f
                };

                effectIds = new int[] {
                        0, 0, 0
                };

                break;
            case 3:
                clipDurations = new int[] {
                        1000, 3000, 1000
                };
                assetIds = new int[] {
                        2023, 2023, 2023
                };
                startXs = new float[] {
                        0, 0, 0
                };
                endXs = new float[] {
                        0, 0, 0
                };
                startYs = new float[] {
                        0, 0, 0
                };
                endYs = new float[] {
                        0, 0, 0
                };
                startRotates = new float[] {
                        0, 0, 0
                };
                endRotates = new float[] {
                        0, 0, 0
                };
                // Repeats scene 1's scale values; only the asset ids and effect ids differ.
                startScales = new float[] {
                        1.23f, 1.2f, 1.05f
                };
                endScales = new float[] {
                        1.2f, 1.05f, 1
                };

                effectIds = new int[] {
                        0, 0, 0
                };

                break;
            // Any index outside 0..3, negative ones included, returns an empty list rather than
            // throwing.
            default:
                return elements;
        }

        // From here on the values are common to all four scenes; only the first clip is flagged
        // true.
        transitionFlags = new boolean[] {
                true, false, false
        };
        clipTypes = new int[] {
                0, 0, 0
        };
        startAlphas = new float[] {
                1, 1, 1
        };
        endAlphas = new float[] {
                1, 1, 1
        };
        // Null rather than empty arrays are passed for the optional path, mask and color data.
        pathPoints = null;
        maskStarts = null;
        maskEnds = null;
        colors = null;

        effectParams = new int[] {
                0, 0, 0
        };
        maskModes = new int[] {
                3, 3, 3
        };

        // Arguments are positional and many share a type, so swapping two of them (for example
        // startXs and endXs) still compiles but changes the animation. The three clips add up to
        // 1000 + 3000 + 1000 = 5000 ms.
        Effect effect = EffectFactory.createFromMaskArrays(clipDurations, 4000, assetIds,
                transitionFlags, clipTypes, 0, 0, true,
                startXs, endXs, startYs, endYs, startRotates, endRotates,
                startScales, endScales, startAlphas, endAlphas, 1.0f, 1.0f,
                pathPoints, effectIds, effectParams, maskModes,
                maskStarts, maskEnds, null, colors);

        // The returned list always holds exactly one effect for a valid index.
        elements.add(effect);
        return elements;
    }

    /**
     * Builds the layer parameters first, then adds effects in a fixed order: a clip-array effect
     * with a mask, a tinted clip-array effect, and one effect for each layer. The result list
     * keeps that order.
     */
    @Override
    public ArrayList<Effect> getElements() {
        ArrayList<FilmLayoutParams> layers = new ArrayList<FilmLayoutParams>();
        FilmLayoutParams layer;

        // First layer: two segments of 1600 and 3500 ms at a fixed position and scale. Alpha rises
        // from 0 to 1 during the first segment and stays at 1 during the second.
        layer = new FilmLayoutParams();
        layer.durations = new int[] {
                1600, 3500
        };
        layer.startX = new float[] {
                0.740f, 0.740f
        };
        layer.endX = new float[] {
                0.740f, 0.740f
        };
        layer.startY = new float[] {
                -0.91f, -0.91f
        };
        layer.endY = new float[] {
                -0.91f, -0.91f
        };
        layer.startZ = new float[] {
                0f, 0f
        };
        layer.endZ = new float[] {
                0f, 0f
        };
        layer.startScale = new float[] {
                1.4f, 1.4f
        };
        layer.endScale = new float[] {
                1.4f, 1.4f
        };
        layer.startAlpha = new float[] {
                0f, 1.0f
        };
        layer.endAlpha = new float[] {
                1f, 1f
        };
        layer.modes = new int[] {
                0, 0
        };
        layer.startFlags = new int[] {
                0, 0
        };
        layer.endFlags = new int[] {
                0, 0
        };
        // Set on the layer object; EffectFactory.createFromFilmParams receives it along with the
        // arrays.
        layer.repeatCount = 6;

        layers.add(layer);

        // Second layer: same timing and fade as the first, but mirrored to a negative x, scaled to
        // 0.8, with modes 1 and 7, a repeat count of 2, and color fields the first layer leaves
        // unset.
        layer = new FilmLayoutParams();
        layer.durations = new int[] {
                1600, 3500
        };
        layer.startX = new float[] {
                -0.630f, -0.630f
        };
        layer.endX = new float[] {
                -0.630f, -0.630f
        };
        layer.startY = new float[] {
                -0.910f, -0.910f
        };
        layer.endY = new float[] {
                -0.910f, -0.910f
        };
        layer.startZ = new float[] {
                0f, 0f
        };
        layer.endZ = new float[] {
                0f, 0f
        };
        layer.startScale = new float[] {
                0.8f, 0.8f
        };
        layer.endScale = new float[] {
                0.8f, 0.8f
        };
        layer.startAlpha = new float[] {
                0f, 1.0f
        };
        layer.endAlpha = new float[] {
                1f, 1f
        };
        layer.modes = new int[] {
                1, 7
        };
        layer.startFlags = new int[] {
                0, 0
        };
        layer.endFlags = new int[] {
                0, 0
        };
        layer.repeatCount = 2;
        // Three components, each at 255.
        layer.colorRgb = new int[] {
                255, 255, 255
        };
        // One entry per segment, matching the two-entry durations array.
        layer.primaryColors = new int[] {
                ColorConstants.PRIMARY, ColorConstants.PRIMARY
        };
        layer.secondaryColors = new int[] {
                ColorConstants.SECONDARY, ColorConstants.SECONDARY
        };

        layers.add(layer);

        ArrayList<Effect> elements = new ArrayList<Effect>();
        Effect effect;

        {
            // Clips total 500 + 2000 + 2600 = 5100 ms. Alpha goes from 0 to 0.8 over the first 500
            // ms and then holds, while scale settles from 1.1 through 1.08 to 1.0 and stays flat
            // in the last clip.
            int[] clipDurations = new int[] {
                    500, 2000, 2600
            };
            int[] assetIds = new int[] {
                    2001, 2001, 2001
            };
            boolean[] transitionFlags = new boolean[] {
                    false, false, false
            };
            int[] clipTypes = new int[] {
                    0, 0, 0
            };
            float[] startXs = new float[] {
                    0, 0, 0
            };
            float[] endXs = new float[] {
                    0, 0, 0
            };
            float[] startYs = new float[] {
                    0, 0, 0
            };
            float[] endYs = new float[] {
                    0, 0, 0
            };
            float[] startRotates = new float[] {
                    0, 0, 0
            };
            float[] endRotates = new float[] {
                    0, 0, 0
            };
            float[] startScales = new float[] {
                    1.1f, 1.08f, 1
            };
            float[] endScales = new float[] {
                    1.08f, 1.0f, 1.0f
            };
            float[] startAlphas = new float[] {
                    0f, 0.8f, 0.8f
            };
            float[] endAlphas = new float[] {
                    0.8f, 0.8f, 0.8f
            };
            int[] effectIds = new int[] {
                    0, 0, 0
            };
            int[] effectParams = new int[] {
                    0, 0, 0
            };
            int[] maskModes = new int[] {
                    0, 0, 0
            };
            float[][] pathPoints = null;
            float[][] maskStarts = null;
            float[][] maskEnds = null;
            float[][] colors = null;

            effect = EffectFactory.createFromMaskArrays(clipDurations, 0, assetIds,
                    transitionFlags, clipTypes, 0, 0, true,
                    startXs, endXs, startYs, endYs, startRotates, endRotates,
                    startScales, endScales, startAlphas, endAlphas, 1.0f, 1.0f,
                    pathPoints, effectIds, effectParams, maskModes,
                    maskStarts, maskEnds, null, colors);
            elements.add(effect);
        }

        {
            // Same clip timing as the block above. This block has no transition flags because
            // createFromClipArrays takes none, and alpha only reaches 0.4.
            int[] clipDurations = new int[] {
                    500, 2000, 2600
            };
            int[] assetIds = new int[] {
                    2060, 2060, 2060
            };
            int[] clipTypes = new int[] {
                    0, 0, 0
            };
            float[] startXs = new float[] {
                    0, 0, 0
            };
            float[] endXs = new float[] {
                    0, 0, 0
            };
            float[] startYs = new float[] {
                    0, 0, 0
            };
            float[] endYs = new float[] {
                    0, 0, 0
            };
            float[] startRotates = new float[] {
                    0, 0, 0
            };
            float[] endRotates = new float[] {
                    0, 0, 0
            };
            // Scale stays at 1 throughout, so this effect only fades and never zooms.
            float[] startScales = new float[] {
                    1, 1, 1
            };
            float[] endScales = new float[] {
                    1, 1, 1
            };
            float[] startAlphas = new float[] {
                    0.0f, 0.4f, 0.4f
            };
            float[] endAlphas = new float[] {
                    0.4f, 0.4f, 0.4f
            };

            int[] effectIds = new int[] {
                    0, 0, 0
            };
            int[] effectParams = new int[] {
                    0, 0, 0
            };

            // No gradient data is given; the tint comes only from colors.
            float[][] startGradients = null;
            float[][] endGradients = null;
            // One RGB row per clip, each with components in 0..1. All three rows are the same, so
            // the tint is constant across clips.
            float[][] colors = new float[3][];
            colors[0] = new float[] {
                    1.0f, 0.7098f, 0.1411f
            };
            colors[1] = new float[] {
                    1.0f, 0.7098f, 0.1411f
            };
            colors[2] = new float[] {
                    1.0f, 0.7098f, 0.1411f
            };

            // Unlike createFromMaskArrays, this factory method takes gradients and a trailing
            // boolean in place of masks, transition flags and path points.
            effect = EffectFactory.createFromClipArrays(clipDurations, 0, assetIds, clipTypes,
                    startXs, endXs, startYs, endYs, startRotates, endRotates,
                    startScales, endScales, startAlphas, endAlphas,
                    effectIds, effectParams, startGradients, endGradients, colors, false);
            elements.add(effect);
        }

        FilmLayoutParams layoutParams;

        // layers.get(0) and get(1) depend on the order of the add calls above; reordering those
        // adds swaps which layer starts at 0 and which at 5000.
        layoutParams = layers.get(0);
        effect = EffectFactory.createFromFilmParams(0, layoutParams);
        elements.add(effect);

        layoutParams = layers.get(1);
        // The only difference from the previous call, besides the layer, is the first argument:
        // 5000 here versus 0 above.
        effect = EffectFactory.createFromFilmParams(5000, layoutParams);
        elements.add(effect);

        return elements;
    }

    /**
     * A fixed id that does not depend on any instance state.
     */
    @Override
    public int getThemeId() {
        return 3;
    }
}
