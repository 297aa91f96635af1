/*
 * Turns vendor system properties into per-camera feature switches, all built in the constructor.
 * parseSystemFlags reads properties that list "cameraId:value" pairs separated by ";". It creates
 * an entry per camera id and sets one boolean, or the lens type name, from each pair.
 * parseFpsProperties must run second, because it reads a per-camera frame-rate property only for
 * the ids the first pass created, storing each "name@fps" item. The public queries look up an
 * entry by camera id and fall back to a fresh default entry, so unknown ids read as false or "".
 */
package com.teltario.camera2.capability;

import android.text.TextUtils;

import com.teltario.camera2.util2.SystemPropertyReader;

import java.util.HashMap;

public class FeatureFlags {
    /**
     * Keyed by camera id exactly as written in the properties, so "0" and "00" are distinct
     * cameras. The map also grows whenever a query names a new id.
     */
    private HashMap<String, FeatureEntry> entries;

    public FeatureFlags() {
        entries = new HashMap();
        loadAllFlags();
    }

    private void loadAllFlags() {
        parseSystemFlags();
        parseFpsProperties();
    }

    private void parseSystemFlags() {
        String previewBeauty = SystemPropertyReader.getString("ro.asus.camera.preview_beauty");
        String videoBeauty = SystemPropertyReader.getString("ro.asus.camera.video_beauty");
        String previewYellowTinge = SystemPropertyReader.getString("ro.asus.camera.preview_yellow_tinge_reduce");
        String videoYellowTinge = SystemPropertyReader.getString("ro.asus.camera.video_yellow_tinge_reduce");
        String portrait = SystemPropertyReader.getString("ro.asus.camera.preview_portrait");
        String dualBokeh = SystemPropertyReader.getString("ro.asus.camera.dual_bokeh");
        String sceneMode = SystemPropertyReader.getString("ro.asus.camera.scene_mode");
        String lensType = SystemPropertyReader.getString("ro.asus.camera.lens_type");

        // "0:0" -> ["0:0"]
        String[] previewBeautyEntries = splitSemicolon(previewBeauty);
        String[] videoBeautyEntries = splitSemicolon(videoBeauty);
        String[] previewYellowTingeEntries = splitSemicolon(previewYellowTinge);
        String[] videoYellowTingeEntries = splitSemicolon(videoYellowTinge);
        String[] portraitEntries = splitSemicolon(portrait);
        String[] dualBokehEntries = splitSemicolon(dualBokeh);
        String[] sceneModeEntries = splitSemicolon(sceneMode);
        String[] lensTypeEntries = splitSemicolon(lensType);

        // For "0:1;1:0", camera "0" gets preview beauty on and camera "1" gets it off. Only the
        // exact text "1" enables a feature; "true" or "01" read as false. A later pair for the
        // same id overwrites an earlier one, so "0:1;0:0" ends disabled. The loops below follow
        // the same rules.
        for (String entry : previewBeautyEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            // Pairs that do not split into exactly two parts are skipped. "0" has one part, "0:"
            // also has one because split drops trailing empty strings, and "0:1:2" has three.
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setPreviewBeauty(enabled);
            }
        }

        for (String entry : videoBeautyEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setVideoBeauty(enabled);
            }
        }

        for (String entry : previewYellowTingeEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setPreviewYellowTinge(enabled);
            }
        }

        for (String entry : videoYellowTingeEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setVideoYellowTinge(enabled);
            }
        }

        for (String entry : portraitEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setPortraitEnabled(enabled);
            }
        }

        for (String entry : dualBokehEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setDualBokeh(enabled);
            }
        }

        for (String entry : sceneModeEntries) {
            // "0:0" -> ["0", "0"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                boolean enabled = TextUtils.equals("1", token[1]);
                getOrCreateEntry(cameraId).setSceneModeEnabled(enabled);
            }
        }

        // The text after the colon is kept as is; a camera with no lens pair keeps "".
        for (String entry : lensTypeEntries) {
            // "0:RGB_TELE" -> ["0", "RGB_TELE"]
            String[] token = splitColon(entry);
            if (token.length == 2) {
                String cameraId = token[0];
                String lensTypeName = token[1];
                getOrCreateEntry(cameraId).setLensType(lensTypeName);
            }
        }
    }

    private void parseFpsProperties() {
        // Iterates only the ids created by parseSystemFlags, so a camera named only in its fps
        // property, and in no flag property, gets no fps values.
        for (String cameraId : entries.keySet()) {
            String propertyName = buildFpsPropertyKey(cameraId);
            String propertyValue = SystemPropertyReader.getString(propertyName);
            String[] tokens = splitComma(propertyValue);

            FeatureEntry entry = entries.get(cameraId);
            for (int i = 0; i < tokens.length; i++) {
                // "auto@23" -> { "auto", "23" }
                String[] keyValue = tokens[i].split("@");
                if (keyValue.length == 2)
                    entry.putFps(keyValue[0], Integer.parseInt(keyValue[1]));
            }
        }
    }

    /**
     * Shared by parsing and by the queries. A new entry starts with every flag false and an empty
     * lens type.
     */
    private FeatureEntry getOrCreateEntry(String cameraId) {
        FeatureEntry entry = entries.get(cameraId);
        if (entry == null) {
            entry = new FeatureEntry();
            entry.setName(cameraId);
            entries.put(cameraId, entry);
        }

        return entry;
    }

    /**
     * String.split drops trailing empty strings, so "0:1;" yields ["0:1"]. An empty value yields
     * [""], which the callers then skip as a one-part pair.
     */
    private String[] splitSemicolon(String value) {
        String[] result = value.split(";");
        if (result != null)
            return result;

        return new String[] { "" };
    }

    private String[] splitColon(String value) {
        String[] result = value.split(":");
        if (result != null)
            return result;

        return new String[] { "" };
    }

    private String[] splitComma(String value) {
        // Splits the fps list the same way: "auto@23,hdr@30" yields two items.
        String[] result = value.split(",");
        if (result != null)
            return result;

        return new String[]{""};
    }

    public boolean isPreviewBeautyEnabled(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isPreviewBeauty();
    }

    public boolean isVideoBeautyEnabled(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isVideoBeauty();
    }

    public boolean isPreviewYellowTingeReduced(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isPreviewYellowTinge();
    }

    public boolean isVideoYellowTingeReduced(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isVideoYellowTinge();
    }

    public boolean isPortraitEnabled(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isPortraitEnabled();
    }

    public boolean isDualBokehEnabled(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isDualBokeh();
    }

    public boolean isSceneModeEnabled(String cameraId) {
        FeatureEntry entry = getOrCreateEntry(cameraId);
        return entry.isSceneModeEnabled();
    }

    public String getLensType(String cameraId) {
        return getOrCreateEntry(cameraId).getLensTypeName();
    }

    /**
     * For camera id "0" this builds "ro.asus.camera.cam0.video_fps".
     */
    public String buildFpsPropertyKey(String cameraId) {
        StringBuilder builder = new StringBuilder();
        builder.append("ro.asus.camera").append(".cam").append(cameraId).append(".");
        builder.append("video_fps");
        return builder.toString();
    }

    /**
     * Holds one camera's switches. Each setter simply replaces the value, so the last pair parsed
     * wins.
     */
    private class FeatureEntry {
        private String name;
        private boolean previewBeauty = false;
        private boolean videoBeauty = false;
        private boolean previewYellowTinge = false;
        private boolean videoYellowTinge = false;
        private boolean portraitEnabled = false;
        private boolean dualBokeh = false;
        private boolean sceneModeEnabled = false;
        private String lensType = "";
        /**
         * Frame rates by name, filled from the per-camera fps property.
         */
        private HashMap<String, Integer> fpsByName;

        FeatureEntry() {
            fpsByName = new HashMap<>();
        }

        void setName(String name) {
            this.name = name;
        }

        void putFps(String name, int fps) {
            // putIfAbsent keeps the first rate given for a name: "auto@23,auto@30" stores 23.
            fpsByName.putIfAbsent(name, fps);
        }

        void setPreviewBeauty(boolean preview) {
            previewBeauty = preview;
        }

        void setLensType(String lensTypeName) {
            lensType = lensTypeName;
        }

        void setVideoBeauty(boolean video) {
            videoBeauty = video;
        }

        public boolean isPreviewBeauty() {
            return previewBeauty;
        }

        public boolean isVideoBeauty() {
            return videoBeauty;
        }

        void setPreviewYellowTinge(boolean reduce) {
            previewYellowTinge = reduce;
        }

        public boolean isPreviewYellowTinge() {
            return previewYellowTinge;
        }

        void setVideoYellowTinge(boolean reduce) {
            videoYellowTinge = reduce;
        }

        public boolean isVideoYellowTinge() {
            return videoYellowTinge;
        }

        void setPortraitEnabled (boolean enabled) {
            portraitEnabled = enabled;
        }

        public boolean isPortraitEnabled() {
            return portraitEnabled;
        }

        void setDualBokeh(boolean enabled) {
            dualBokeh = enabled;
        }

        public boolean isDualBokeh() {
            return dualBokeh;
        }

        void setSceneModeEnabled(boolean enabled) {
            sceneModeEnabled = enabled;
        }

        public boolean isSceneModeEnabled() {
            return sceneModeEnabled;
        }

        public String getLensTypeName() {
            return lensType;
        }
    }
}
