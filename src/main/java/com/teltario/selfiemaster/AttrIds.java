package com.teltario.selfiemaster;

/**
 * Styleable attribute arrays of the custom views, read by index (see res/values/selfiemaster_attrs.xml).
 */
public final class AttrIds {

    private AttrIds() {
    }

    public static final class BeautyStyleable {

        /** 0: counterClockwiseDegree (integer). */
        public static final int[] BeautySelectionBar = R.styleable.BeautySelectionBar;

        /**
         * 0: rotateWithActivity, 1: secondaryIcon, 2: rotationOffset, 3: dimmed, 4: tintColor, 5: alphaPercent,
         * 6: icon, 7: rotationEnabled, 8: animated, 9: displayMode, 10: borderless.
         */
        public static final int[] OptionButton = R.styleable.OptionButton;

        /** 0: outerBorderColor, 1: innerBorderColor, 2: innerBorderWidth, 3: outerBorderWidth. */
        public static final int[] GalleryCircleImageView = R.styleable.GalleryCircleImageView;

        private BeautyStyleable() {
        }
    }
}
