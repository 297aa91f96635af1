/*
 * Builds a comma-separated beauty parameter string for the camera or video scene from a 13-slot
 * level array. create() scales one level into the smoothing slot (times 12) and the face-slim slot
 * (times 10). toParameterString() emits one-based index and value pairs for all slots in CAMERA
 * mode, but only slots 0 and 7 in VIDEO mode.
 */
package com.teltario.selfiemaster.camera;

public class BeautyParams {
    private int[] beautyLevels = new int[13];
    private Mode mode;

    private BeautyParams(Mode mode) {
        this.mode = mode;
        beautyLevels[7] = 50; // for every mode, default face slim level is 5 (50)
    }

    public static BeautyParams create(Mode mode, int level) {
        BeautyParams params = new BeautyParams(mode);
        params.setSmoothLevel(level);
        params.setFaceSlimLevel(level);
        return params;
    }

    private boolean isIndexEnabled(int index) {
        return mode == Mode.CAMERA || index == 0 || index == 7;
    }

    public String getSceneName() {
        return mode == Mode.CAMERA ? "asus_beauty" : "asus_beauty_video";
    }

    public void setSmoothLevel(int level) {
        beautyLevels[0] = level * 12;
    }

    public String toParameterString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < beautyLevels.length; i++) {
            if (isIndexEnabled(i)) {
                // Slot 0 is enabled in both modes, so skipping the comma only there never leaves a
                // leading comma.
                if (i != 0) {
                    builder.append(",");
                }

                // Indexes are written one-based: in VIDEO mode at level 3 the output is
                // "1,36,8,30".
                builder.append(i + 1);
                builder.append(",");
                builder.append(beautyLevels[i]);
            }
        }
        return builder.toString();
    }

    public void setFaceSlimLevel(int level) {
        beautyLevels[7] = level * 10;
    }

    public enum Mode {
        CAMERA, VIDEO
    }
}
