/*
 * Supplies the aspect ratios offered for this setting and the float arithmetic that sorts a width
 * and height pair into one of them. AspectRatio gives each entry its long-side over short-side
 * value. findMatchingRatio computes that value through getAspectRatio and compares it, within
 * isApproximately's tolerance, against the known ratios. configure fills the inherited items list
 * with the four real ratios by default, and getOptions copies that list back out as an AspectRatio
 * array.
 */
package com.teltario.camera2.feature;

import android.util.Size;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class RatioFeature extends FeatureSetting {

    public enum AspectRatio {
        /**
         * Each value is the long side divided by the short side, so portrait and landscape sizes
         * of the same shape share one entry. RATIO_UNSUPPORTED carries -1, which is more than 1
         * away from every valid ratio and so never matches one.
         */
        RATIO_SIXTEEN_TO_NINE(1.7777778f),
        RATIO_FOUR_TO_THREE(1.3333334f),
        RATIO_ONE_TO_ONE(1.000000f),
        RATIO_EIGHTEEN_TO_NINE(2.000000f),
        RATIO_UNSUPPORTED(-1.000000f);

        private static final AspectRatio[] VALUES = AspectRatio.values();

        private final float ratio;

        AspectRatio(float ratio) {
            this.ratio = ratio;
        }

        public float getRatio() {
            return ratio;
        }

        public boolean matches(float ratio) {
            // Uses the 0.02 tolerance, so 1.77 matches the 16:9 entry (difference about 0.008) but
            // 1.75 does not (about 0.028).
            return isApproximately(this.ratio, ratio);
        }

        /**
         * Ignores orientation because the larger side is divided by the smaller, so 1080x1920 and
         * 1920x1080 both give 1.7777778. A zero or negative side returns -1, the RATIO_UNSUPPORTED
         * value.
         */
        public static float getAspectRatio(int width, int height) {
            AspectRatio ratio = RATIO_ONE_TO_ONE;
            if (width > 0 && height > 0) {
                int w = Math.max(width, height);
                int h = Math.min(width, height);
                if (h > 0) {
                    return (float) w / h;
                }
            } else {
                ratio = RATIO_UNSUPPORTED;
            }
            return ratio.getRatio();
        }

        public static float getAspectRatio(Size size) {
            if (size == null) {
                return RATIO_UNSUPPORTED.getRatio();
            }
            return getAspectRatio(size.getWidth(), size.getHeight());
        }

        public static boolean isApproximately(float ratio1, float ratio2) {
            // The comparison is a strict less-than on the absolute difference, so two values
            // exactly 0.02 apart count as different.
            return Math.abs(ratio1 - ratio2) < 0.02f;
        }

        /**
         * Unlike getAspectRatio, this keeps the orientation: 1080x1920 gives 0.5625 while
         * 1920x1080 gives 1.7777778. A non-positive side returns -1.
         */
        public static float getWidthToHeightRatio(int width, int height) {
            if (width <= 0 || height <= 0) {
                return RATIO_UNSUPPORTED.getRatio();
            }
            if (height > 0) {
                return (float) width / height;
            }
            return RATIO_ONE_TO_ONE.getRatio();
        }

        public static float getWidthToHeightRatio(Size size) {
            if (size == null) {
                return RATIO_UNSUPPORTED.getRatio();
            }
            return getWidthToHeightRatio(size.getWidth(), size.getHeight());
        }

        public static AspectRatio findMatchingRatio(int width, int height) {
            // Tests run in the order 4:3, 16:9, 1:1, 18:9 and stop at the first one within
            // tolerance. The entries are at least 0.22 apart, so at most one can match. For
            // example, 2160x1080 gives 2.0 and falls through to RATIO_EIGHTEEN_TO_NINE, while
            // 0x1080 gives -1 and ends at RATIO_UNSUPPORTED.
            float ratio = getAspectRatio(width, height);
            if (isApproximately(ratio, RATIO_FOUR_TO_THREE.getRatio())) {
                return RATIO_FOUR_TO_THREE;
            } else if (isApproximately(ratio, RATIO_SIXTEEN_TO_NINE.getRatio())) {
                return RATIO_SIXTEEN_TO_NINE;
            } else if (isApproximately(ratio, RATIO_ONE_TO_ONE.getRatio())) {
                return RATIO_ONE_TO_ONE;
            } else if (isApproximately(ratio, RATIO_EIGHTEEN_TO_NINE.getRatio())) {
                return RATIO_EIGHTEEN_TO_NINE;
            }
            return RATIO_UNSUPPORTED;
        }

        public static AspectRatio findMatchingRatio(Size size) {
            if (size == null) {
                return RATIO_UNSUPPORTED;
            }
            return findMatchingRatio(size.getWidth(), size.getHeight());
        }
    }

    public RatioFeature(CapabilityProvider provider, CameraDefaults defaults, AspectRatio[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.RATIO_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, AspectRatio[] options) {
        items.clear();
        // The defaults list every entry except RATIO_UNSUPPORTED, in this order.
        if (options == null || options.length == 0) {
            items.add(AspectRatio.RATIO_SIXTEEN_TO_NINE);
            items.add(AspectRatio.RATIO_FOUR_TO_THREE);
            items.add(AspectRatio.RATIO_ONE_TO_ONE);
            items.add(AspectRatio.RATIO_EIGHTEEN_TO_NINE);
        } else {
            for (AspectRatio option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is AspectRatio[]. A null array
        // passes the cast and gets the default list.
        configure(provider, defaults, (AspectRatio[]) options);
    }

    public AspectRatio[] getOptions() {
        AspectRatio[] items = new AspectRatio[super.items.size()];
        return (AspectRatio[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
