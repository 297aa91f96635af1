/*
 * Known screen aspect ratios as long side over short side, each able to test a width and height
 * pair against itself.
 */
package com.teltario.selfiemaster.beautylive;

public enum ScreenRatio {
    RATIO_4_3(4f / 3f),
    RATIO_16_9(16f / 9f),
    RATIO_18_9(18f / 9f);

    private float ratio;

    ScreenRatio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }

    public boolean matchesRatio(int length0, int length1) {
        int min = Math.min(length0, length1);
        int max = Math.max(length0, length1);

        float ratio = getRatio();
        // E.g. 1080x1920 with 16/9: 1.778*1080/1920 = 1.0, inside 1 ± 0.1; with 4/3 it gives 0.75
        // and fails.
        float result = ratio * min / max;

        final float ratioOffset = 0.1f;
        return result <= 1 + ratioOffset && result >= 1 - ratioOffset;
    }
}
