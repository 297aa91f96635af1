/*
 * Static builders turn a parameter object or a set of parallel per-segment arrays into a
 * BasicEffect. Each one loops over the input that sets the segment count, builds one
 * TransitionControl per index and applies optional color, pivot, positions and flags. It then
 * hands the finished list to BasicEffect, whose constructor derives delays and duration, and sets
 * offset, type and presentation flags afterwards. Finally it attaches a SparseArray recording the
 * inputs, with key 0 holding a per-builder constant and key 2 the offset. Every array read by
 * index must have at least as many entries as the array that sets the count.
 */
package com.teltario.microfilm.effect;

import android.util.SparseArray;

import com.teltario.microfilm.project.FilmFrameStyle;
import com.teltario.microfilm.project.FilmLayoutParams;
import com.teltario.microfilm.project.FilmRenderParams;
import com.teltario.microfilm.project.FrameData;
import com.teltario.microfilm.project.SceneData;

import java.util.ArrayList;

public class EffectFactory {

    /**
     * Builds a looping, mirrored type-6 effect with one segment per data.weights entry;
     * startPoints and endPoints, and levels when controlPoints is set, must be at least that long.
     */
    public static Effect createFromTransformParams(int offset, SceneData data) {

        Effect returnEffect;
        ArrayList<TransitionControl> segments;

        segments = new ArrayList<TransitionControl>();
        for (int i = 0; i < data.weights.length; i++) {

            // Without controlPoints both position values default to 1; with them, the start comes
            // from controlPoints and the end from levels at the same index.
            float start_position = 1;
            float end_position = 1;
            if (data.controlPoints != null) {
                start_position = data.controlPoints[i];
                end_position = data.levels[i];
            }

            // The last nine constructor arguments are zero for this kind of segment.
            segments.add(
                new TransitionControl(
                    data.weights[i],
                    2069,
                    start_position,
                    end_position,
                    data.startPoints[i],
                    data.endPoints[i],
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                )
            );
        }

        // The list must be complete before this call, because the constructor derives timing from
        // it; effect-level flags set afterwards leave that timing unchanged.
        returnEffect = new BasicEffect(segments);
        returnEffect.setOffset(offset);
        ((BasicEffect) returnEffect).setLooping(true);
        ((BasicEffect) returnEffect).setMirrored(true);
        ((BasicEffect) returnEffect).setTransformParams(data);
        ((BasicEffect) returnEffect).setType(6);

        // Only key 0, here 7, and key 2, the offset, are recorded for this kind.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 7);
        sparseParams.put(2, offset);
        ((BasicEffect) returnEffect).setSparseParams(sparseParams);

        return returnEffect;
    }

    /**
     * Builds a looping type-4 effect with one segment per data.durations entry; each other
     * per-segment array read here uses the same index.
     */
    public static Effect createFromFilmParams(int offset, FilmLayoutParams data) {

        Effect returnEffect;
        ArrayList<TransitionControl> segments;

        segments = new ArrayList<TransitionControl>();
        // data.durations sets the segment count.
        for (int i = 0; i < data.durations.length; i++) {

            TransitionControl mSegment =  new TransitionControl(
                data.durations[i],
                2075,
                data.startScale[i],
                data.endScale[i],
                data.startAlpha[i],
                data.endAlpha[i],
                data.startX[i],
                data.endX[i],
                data.startY[i],
                data.endY[i],
                data.startZ[i],
                data.endZ[i],
                data.modes[i],
                data.endFlags[i],
                data.startFlags[i]
            );

            // Positions are applied only when matricesT is present; matricesU supplies the end
            // values when it is present, otherwise the end stays null.
            if (data.matricesT != null) {
                float[] css = null;
                float[] ces = null;
                if (data.matricesU != null) {
                    css = data.matricesT[i];
                    ces = data.matricesU[i];
                } else {
                    css = data.matricesT[i];
                }
                mSegment.setPositions(css, ces);
            }

            segments.add(
                mSegment
            );
        }

        // Mirroring is not set here, so it keeps the BasicEffect default of false.
        returnEffect = new BasicEffect(segments);
        returnEffect.setOffset(offset);
        ((BasicEffect) returnEffect).setLooping(true);
        ((BasicEffect) returnEffect).setFilmParams(data);
        ((BasicEffect) returnEffect).setType(4);

        // Key 0 holds 3 for this kind.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 3);
        sparseParams.put(2, offset);
        ((BasicEffect)returnEffect).setSparseParams(sparseParams);

        return returnEffect;
    }

    /**
     * Builds a looping type-5 effect with one segment per data.timestamps entry, mirrored exactly
     * when data.visible is true.
     */
    public static Effect createFromFrameParams(int offset, FrameData data) {

        Effect returnEffect;
        ArrayList<TransitionControl> segments;

        segments = new ArrayList<TransitionControl>();
        for (int i = 0; i < data.timestamps.length; i++) {

            TransitionControl mSegment = new TransitionControl(
                data.timestamps[i],
                2068,
                data.startScale[i],
                data.endScale[i],
                data.startAlpha[i],
                data.endAlpha[i],
                data.startX[i],
                data.endX[i],
                data.startY[i],
                data.endY[i],
                data.startAngle[i],
                data.endAngle[i],
                data.easing[i],
                data.interpolator[i],
                data.motionType[i]
            );

            // Same optional start and end position rule as the film builder, taken from
            // startPositions and endPositions.
            if (data.startPositions != null) {
                float[] css = null;
                float[] ces = null;
                if (data.endPositions != null) {
                    css = data.startPositions[i];
                    ces = data.endPositions[i];
                } else {
                    css = data.startPositions[i];
                }
                mSegment.setPositions(css, ces);
            }

            segments.add(
                mSegment
            );
        }

        returnEffect = new BasicEffect(segments);
        returnEffect.setOffset(offset);
        ((BasicEffect) returnEffect).setLooping(true);
        ((BasicEffect) returnEffect).setMirrored(data.visible);
        ((BasicEffect) returnEffect).setFrameParams(data);
        ((BasicEffect) returnEffect).setType(5);

        // Key 0 holds 6 for this kind.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 6);
        sparseParams.put(2, offset);
        ((BasicEffect)returnEffect).setSparseParams(sparseParams);

        return returnEffect;
    }

    /**
     * Builds a looping type-8 effect with one segment per data.sizes entry; the data object itself
     * becomes the config, so FilmRenderParams must be assignable to DateStamp.
     */
    public static Effect createFromAnimationParams(int offset, FilmRenderParams data) {

        Effect returnEffect;
        ArrayList<TransitionControl> segments;
        segments = new ArrayList<TransitionControl>();

        for (int i = 0; i < data.sizes.length; i++) {

            TransitionControl mSegment = new TransitionControl(
                data.sizes[i],
                2072,
                data.valuesY[i],
                data.valuesZ[i],
                data.valuesA[i],
                data.valuesB[i],
                data.valuesS[i],
                data.valuesT[i],
                data.valuesU[i],
                data.valuesV[i],
                data.valuesW[i],
                data.valuesX[i],
                data.indicesC[i],
                data.indicesE[i],
                data.indicesD[i]
            );

            // Flagged segments are mirrored before the list reaches the BasicEffect constructor,
            // which leaves mirrored segments out of its duration search; setting this after
            // construction would not affect getDuration.
            if (data.flags != null) {
                if (data.flags[i]) {
                    mSegment.setMirrored(true);
                }
            }

            if (data.matricesG != null) {
                float[] css = null;
                float[] ces = null;
                if (data.matricesH != null) {
                    css = data.matricesG[i];
                    ces = data.matricesH[i];
                } else {
                    css = data.matricesG[i];
                }
                mSegment.setPositions(css, ces);
            }

            segments.add(mSegment);
        }

        returnEffect = new BasicEffect(segments);
        // Effect-level mirroring follows data.loop.
        returnEffect.setOffset(offset);
        ((BasicEffect) returnEffect).setLooping(true);
        ((BasicEffect) returnEffect).setMirrored(data.loop);
        ((BasicEffect) returnEffect).setConfig(data);
        ((BasicEffect) returnEffect).setType(8);

        // Key 0 holds 5 for this kind.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 5);
        sparseParams.put(2, offset);
        ((BasicEffect)returnEffect).setSparseParams(sparseParams);

        return returnEffect;
    }

    /**
     * Builds a looping, mirrored type-7 effect from parallel arrays, one segment per sizes entry;
     * it also applies the given scale and enabled flag.
     */
    public static Effect createFromSpriteArrays(int[] sizes, int offset, boolean enabled,
                 int[] easingType, float[] startAngle, float[] endAngle, float[] startScale,
                 float[] endScale, float[] startX, float[] endX, float[] startY, float[] endY,
                 float[] startAlpha, float[] endAlpha, float scaleX, float scaleY,
                 int[] motionType, float[][] startPositions, float[][] endPositions, float[][] color) {

        ArrayList<TransitionControl> segments = new ArrayList<TransitionControl>();

        for (int i = 0; i < sizes.length; i++) {

            // The arguments are positional: after the length and the fixed 2071 come the x, y,
            // angle, scale and alpha start/end pairs, then 0, the easing value and the motion
            // value.
            TransitionControl control = new TransitionControl(
                    sizes[i],
                    2071,
                    startX[i],
                    endX[i],
                    startY[i],
                    endY[i],
                    startAngle[i],
                    endAngle[i],
                    startScale[i],
                    endScale[i],
                    startAlpha[i],
                    endAlpha[i],
                    0,
                    easingType[i],
                    motionType[i]
                    );

            // color may be null as a whole or per entry; only non-null entries are applied.
            if (color != null) {
                if (color[i] != null) {
                    control.setColor(color[i]);
                }
            }

            // When endPositions is absent the end is passed as null, so a start array alone is
            // still applied.
            if (startPositions != null) {
                if (endPositions != null) {
                    control.setPositions(startPositions[i], endPositions[i]);
                } else {
                    control.setPositions(startPositions[i], null);
                }
            }

            segments.add(control);
        }

        Effect returnEffect = new BasicEffect(segments);
        returnEffect.setOffset(offset);
        ((BasicEffect) returnEffect).setScale(scaleX, scaleY);
        ((BasicEffect) returnEffect).setType(7);
        ((BasicEffect) returnEffect).setLooping(true);
        ((BasicEffect) returnEffect).setMirrored(true);

        ((BasicEffect) returnEffect).setEnabled(enabled);

        // The map stores the caller's arrays themselves, not copies, plus boxed scalars such as
        // the scale factors, the segment count under key 33 and the enabled flag under key 37.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 4);
        sparseParams.put(1, sizes);
        sparseParams.put(2, offset);
        sparseParams.put(8, easingType);
        sparseParams.put(12, startAngle);     // rotation1
        sparseParams.put(13, endAngle);       // rotation2
        sparseParams.put(14, startScale);     // scale1
        sparseParams.put(15, endScale);       // scale2
        sparseParams.put(18, startX);         // x value1
        sparseParams.put(19, endX);           // x value2
        sparseParams.put(20, startY);         // y value1
        sparseParams.put(21, endY);           // y value2
        sparseParams.put(22, startAlpha);     // alpha value1
        sparseParams.put(23, endAlpha);       // alpha value2
        sparseParams.put(24, scaleX);
        sparseParams.put(25, scaleY);
        sparseParams.put(27, motionType);
        sparseParams.put(35, startPositions);  // positions start
        sparseParams.put(36, endPositions);    // positions end
        sparseParams.put(32, color);
        sparseParams.put(33, sizes.length);
        sparseParams.put(37, enabled);         // enable flag
        ((BasicEffect) returnEffect).setSparseParams(sparseParams);

        return returnEffect;
    }
    
    /**
     * Builds a looping type-1 effect. Here the second constructor argument comes from
     * easingIndices for each segment rather than from a fixed number. flags, keys, keys3,
     * interpolateIndices and the value arrays are read without null checks.
     */
    public static Effect createFromLayerList(int[] sizes, int offset,
                      int[] easingIndices, int direction, ArrayList<FilmFrameStyle> frames,
                      boolean[] flags, int[] keys, int action, int length, float[] rotation1,
                      float[] rotation2, float[] scale1, float[] scale2, float[] alpha1, float[] alpha2,
                      float[] pos1, float[] pos2, float[] pos3, float[] pos4, float mipX, float mipY,
                      int[] keys3, boolean croped, boolean reverse, int[] interpolateIndices,
                      float[][] loop, float[][] end, boolean[] enables, float[][] color) {
        ArrayList<TransitionControl> segments = new ArrayList<TransitionControl>();

        for (int i = 0; i < sizes.length; i++) {
            // The argument order is pos1 to pos4, then the rotation, scale and alpha pairs, then
            // keys3, keys and interpolateIndices.
            TransitionControl control = new TransitionControl(
                    sizes[i],
                    easingIndices[i],
                    pos1[i],
                    pos2[i],
                    pos3[i],
                    pos4[i],
                    rotation1[i],
                    rotation2[i],
                    scale1[i],
                    scale2[i],
                    alpha1[i],
                    alpha2[i],
                    keys3[i],
                    keys[i],
                    interpolateIndices[i]
                    );

            if (color != null) {
                if (color[i] != null) {
                    control.setColor(color[i]);
                }
            }
            // Only true entries call setEnabled, so a false entry leaves the segment's own default
            // in place.
            if (enables != null) {
                if (enables[i]) {
                    control.setEnabled(enables[i]);
                }
            }
            // Mirrored segments are set before construction, so the BasicEffect constructor skips
            // them when it picks the duration.
            if (flags[i]) {
                control.setMirrored(true);
            }
            
            if (loop != null) {
                if (end != null) {
                    control.setPositions(loop[i], end[i]);
                } else {
                    control.setPositions(loop[i], null);
                }
            }

            segments.add(control);
        }
        
        Effect mEffect = new BasicEffect(segments);
        // direction is an index into frames for the config; a value of -1 or lower means no
        // config, and any other value must be a valid index.
        mEffect.setOffset(offset);
        ((BasicEffect)mEffect).setConfig(direction > -1 ? frames.get(direction) : null);
        ((BasicEffect)mEffect).setScale(mipX, mipY);
        ((BasicEffect)mEffect).setLooping(true);
        ((BasicEffect)mEffect).setType(1);
        
        // Mirroring and clipping are set only when their flags are true; a false flag gives the
        // same result as the BasicEffect default of false.
        if (reverse) {
            ((BasicEffect)mEffect).setMirrored(reverse);
        }

        // Key 0 holds 0 for this kind; direction, action, length, croped and reverse are recorded
        // under keys 5, 9, 10, 30 and 34.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 0);
        sparseParams.put(1, sizes);
        sparseParams.put(2, offset);
        sparseParams.put(4, easingIndices);
        sparseParams.put(5, direction);
        sparseParams.put(6, flags);
        sparseParams.put(7, enables);         // enable flag
        sparseParams.put(8, keys);
        sparseParams.put(9, action);
        sparseParams.put(10, length);
        sparseParams.put(12, rotation1);      // rotation1
        sparseParams.put(13, rotation2);      // rotation2
        sparseParams.put(14, scale1);         // scale1
        sparseParams.put(15, scale2);         // scale2
        sparseParams.put(22, alpha1);         // alpha1
        sparseParams.put(23, alpha2);         // alpha2
        sparseParams.put(18, pos1);
        sparseParams.put(19, pos2);
        sparseParams.put(20, pos3);
        sparseParams.put(21, pos4);
        sparseParams.put(24, mipX);
        sparseParams.put(25, mipY);
        sparseParams.put(26, keys3);
        sparseParams.put(30, croped);
        sparseParams.put(32, color);
        sparseParams.put(33, sizes.length);
        sparseParams.put(34, reverse);
        sparseParams.put(27, interpolateIndices);
        sparseParams.put(35, loop);
        sparseParams.put(36, end);
        ((BasicEffect)mEffect).setSparseParams(sparseParams);
        if (croped) {
            ((BasicEffect)mEffect).setClipped(croped);
        }
        
        // A position is set only for a positive action, with action as x and length as y;
        // otherwise both stay 0.
        if (action > 0) {
            ((BasicEffect)mEffect).setPosition(action, length);
        }
        
        return mEffect;
    }
    
    /**
     * Builds a looping type-3 effect with the same per-segment construction as the layer builder,
     * but with no flags, enables, config, scale or position. color must be non-null, because its
     * entries are read without checking the array itself.
     */
    public static Effect createFromClipArrays(int[] sizes, int offset,
                     int[] easingIndices, int[] keys, float[] rotation1, float[] rotation2,
                     float[] scale1, float[] scale2, float[] alpha1, float[] alpha2, float[] pos1, float[] pos2,
                     float[] pos3, float[] pos4, int[] keys3, int[] interpolateIndices, float[][] loop, float[][] end,
                     float[][] color, boolean reverse) {
        ArrayList<TransitionControl> segments = new ArrayList<TransitionControl>();

        for (int i = 0; i < sizes.length; i++) {
            TransitionControl control = new TransitionControl(
                    sizes[i],
                    easingIndices[i],
                    pos1[i],
                    pos2[i],
                    pos3[i],
                    pos4[i],
                    rotation1[i],
                    rotation2[i],
                    scale1[i],
                    scale2[i],
                    alpha1[i],
                    alpha2[i],
                    keys3[i],
                keys[i],
                interpolateIndices[i]
                    );
            
            if (color[i] != null) {
                control.setColor(color[i]);
            }
            
            if (loop != null) {
                if (end != null) {
                    control.setPositions(loop[i], end[i]);
                } else {
                    control.setPositions(loop[i], null);
                }
            }
            
            segments.add(control);
        }
        
        Effect mEffect = new BasicEffect(segments);
        mEffect.setOffset(offset);
        ((BasicEffect)mEffect).setLooping(true);
        ((BasicEffect)mEffect).setType(3);
        
        // Mirroring is set only when reverse is true, which matches the default otherwise.
        if (reverse) {
            ((BasicEffect)mEffect).setMirrored(reverse);
        }

        // Key 0 holds 2 for this kind, and colors are stored under key 31, so readers of this map
        // must look there for them.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 2);
        sparseParams.put(1, sizes);
        sparseParams.put(2, offset);
        sparseParams.put(4, easingIndices);
        sparseParams.put(8, keys);
        sparseParams.put(12, rotation1);      // rotation1
        sparseParams.put(13, rotation2);      // rotation2
        sparseParams.put(14, scale1);         // scale1
        sparseParams.put(15, scale2);         // scale2
        sparseParams.put(22, alpha1);         // alpha1
        sparseParams.put(23, alpha2);         // alpha2
        sparseParams.put(18, pos1);
        sparseParams.put(19, pos2);
        sparseParams.put(20, pos3);
        sparseParams.put(21, pos4);
        sparseParams.put(26, keys3);
        sparseParams.put(31, color);
        sparseParams.put(34, reverse);
        sparseParams.put(33, sizes.length);
        sparseParams.put(27, interpolateIndices);
        sparseParams.put(35, loop);
        sparseParams.put(36, end);
        ((BasicEffect)mEffect).setSparseParams(sparseParams);
        
        return mEffect;
    }
    
    /**
     * Builds a type-2 effect that, unlike the other builders here, is not set to loop; flags,
     * direction, keys, keys3 and interpolateIndices are read without null checks.
     */
    public static Effect createFromMaskArrays(int[] sizes, int offset,
                     int[] easingIndices, boolean[] flags, int[] keys, int action, int length,
                     boolean visible, float[] rotation1, float[] rotation2, float[] scale1, float[] scale2,
                     float[] alpha1, float[] alpha2, float[] pos1, float[] pos2, float[] pos3, float[] pos4,
                     float mipX, float mipY, float[][] pivot, int[] keys3, int[] direction, int[] interpolateIndices,
                     float[][] loop, float[][] end, boolean[] enables, float[][] color) {
        ArrayList<TransitionControl> segments = new ArrayList<TransitionControl>();

        for (int i = 0; i < sizes.length; i++) {
            TransitionControl control = new TransitionControl(
                    sizes[i],
                    easingIndices[i],
                    pos1[i],
                    pos2[i],
                    pos3[i],
                    pos4[i],
                    rotation1[i],
                    rotation2[i],
                    scale1[i],
                    scale2[i],
                    alpha1[i],
                    alpha2[i],
                    keys3[i],
                keys[i],
                interpolateIndices[i]
                    );
            
            // A pivot is applied only from entries with at least two values, taken as x and then
            // y; any further values are ignored.
            if (pivot != null) {
                if (pivot[i] != null && pivot[i].length >= 2) {
                    control.setPivot(pivot[i][0], pivot[i][1]);
                }
            }
            if (color != null) {
                if (color[i] != null) {
                    control.setColor(color[i]);
                }
            }
            if (enables != null) {
                if (enables[i]) {
                    control.setEnabled(enables[i]);
                }
            }
            if (flags[i]) {
                control.setMirrored(true);
            }
            // A zero direction entry leaves the segment's layer unset.
            if (0 != direction[i]) {
                control.setLayer(direction[i]);
            }
            if (loop != null) {
                if (end != null) {
                    control.setPositions(loop[i], end[i]);
                } else {
                    control.setPositions(loop[i], null);
                }
            }
            
            segments.add(control);
        }
        
        Effect mEffect = new BasicEffect(segments);
        mEffect.setOffset(offset);
        ((BasicEffect)mEffect).setScale(mipX, mipY);
        ((BasicEffect)mEffect).setType(2);
        
        // Visibility is changed only to hide the effect; true keeps the default.
        if (!visible) {
            ((BasicEffect)mEffect).setVisible(visible);
        }

        // Key 0 holds 1 for this kind, with pivot, visible and direction recorded under keys 16,
        // 11 and 29.
        SparseArray<Object> sparseParams = new SparseArray<Object>();
        sparseParams.put(0, 1);
        sparseParams.put(1, sizes);
        sparseParams.put(2, offset);
        sparseParams.put(8, keys);
        sparseParams.put(6, flags);
        sparseParams.put(7, enables);         // enable flag
        sparseParams.put(4, easingIndices);
        sparseParams.put(9, action);
        sparseParams.put(10, length);
        sparseParams.put(11, visible);
        sparseParams.put(12, rotation1);      // rotation1
        sparseParams.put(13, rotation2);      // rotation2
        sparseParams.put(14, scale1);         // scale1
        sparseParams.put(15, scale2);         // scale2
        sparseParams.put(22, alpha1);         // alpha1
        sparseParams.put(23, alpha2);         // alpha2
        sparseParams.put(18, pos1);
        sparseParams.put(19, pos2);
        sparseParams.put(20, pos3);
        sparseParams.put(21, pos4);
        sparseParams.put(24, mipX);
        sparseParams.put(25, mipY);
        sparseParams.put(16, pivot);
        sparseParams.put(26, keys3);
        sparseParams.put(32, color);
        sparseParams.put(27, interpolateIndices);
        sparseParams.put(35, loop);
        sparseParams.put(36, end);
        sparseParams.put(29, direction);
        sparseParams.put(33, sizes.length);
        ((BasicEffect)mEffect).setSparseParams(sparseParams);
        
        // Same position rule as the layer builder: action becomes x and length becomes y only when
        // action is positive.
        if (action > 0) {
            ((BasicEffect)mEffect).setPosition(action, length);
        }
        
        return mEffect;
    }
}
