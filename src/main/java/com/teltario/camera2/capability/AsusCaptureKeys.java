/*
 * Gathers vendor capture-request keys from one set of camera metadata. The constructor asks
 * KeyLookupBase for every CaptureRequest key whose name starts with "com.teltario.node", then
 * claims each named key from that single list in turn. takeKeyByName removes each match from the
 * list, so the list shrinks as fields are filled and no key object is assigned to two fields. When
 * the registry yields no list, every field ends up null.
 */
package com.teltario.camera2.capability;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import java.util.ArrayList;

/**
 * Vendor capture-request keys, looked up by exact name among the registry's keys under
 * "com.teltario.node". A key the device does not expose stays null, so callers check for null before
 * setting it on a request.
 */
public class AsusCaptureKeys extends KeyLookupBase {
    /**
     * Every field is final and written exactly once in the constructor. Each holds either the key
     * object found in the metadata or null, and is typed for int[] values.
     */
    public final CaptureRequest.Key<int[]> formatConvert;
    public final CaptureRequest.Key<int[]> beautyEnable;
    public final CaptureRequest.Key<int[]> beautySkinSoftLevel;
    public final CaptureRequest.Key<int[]> beautySkinWhitingLevel;
    public final CaptureRequest.Key<int[]> beautySkinToneBrightLevel;
    public final CaptureRequest.Key<int[]> beautySkinToneColorLevel;
    public final CaptureRequest.Key<int[]> beautySkinToneColorRed;
    public final CaptureRequest.Key<int[]> beautySkinToneColorGreen;
    public final CaptureRequest.Key<int[]> beautySkinToneColorBlue;
    public final CaptureRequest.Key<int[]> beautySkinRuddyLevel;
    public final CaptureRequest.Key<int[]> beautySlenderLevel;
    public final CaptureRequest.Key<int[]> beautyEyeLevel;
    public final CaptureRequest.Key<int[]> beautyBlushLevel;
    public final CaptureRequest.Key<int[]> beautyBlushColorRed;
    public final CaptureRequest.Key<int[]> beautyBlushColorGreen;
    public final CaptureRequest.Key<int[]> beautyBlushColorBlue;
    public final CaptureRequest.Key<int[]> videoBeautyEnable;
    public final CaptureRequest.Key<int[]> videoBeautySkinSoftLevel;
    public final CaptureRequest.Key<int[]> videoBeautySkinWhitingLevel;
    public final CaptureRequest.Key<int[]> previewPortraitEnable;
    public final CaptureRequest.Key<int[]> previewPortraitBlurStrength;
    public final CaptureRequest.Key<int[]> sceneMode;

    public AsusCaptureKeys(CameraMetadata map) {
        super(map);

        // One filtered list is shared by all the lookups below. If filterKeysByPrefix returns
        // null, takeKeyByName returns null at once and every field stays null. Names are matched
        // in full, so "com.teltario.node.preview.beauty_enable" and
        // "com.teltario.node.video.beauty_enable" land in different fields.
        ArrayList keys = filterKeysByPrefix(CaptureRequest.Key.class, map, "com.teltario.node");
        // The cast to the raw key type is unchecked, so the int[] value type in the field
        // declaration is not verified against the key found here.
        formatConvert = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.format_convert");
        beautyEnable = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_enable");
        beautySkinSoftLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_soft_level");
        beautySkinWhitingLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_whiting_level");
        beautySkinToneBrightLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_tone_bright_level");
        beautySkinToneColorLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_tone_color_level");
        beautySkinToneColorRed = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_tone_color_red");
        beautySkinToneColorGreen = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_tone_color_green");
        beautySkinToneColorBlue = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_tone_color_blue");
        beautySkinRuddyLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_skin_ruddy_level");
        beautySlenderLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_slender_level");
        beautyEyeLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_eye_level");
        beautyBlushLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_blush_level");
        beautyBlushColorRed = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_blush_color_red");
        beautyBlushColorGreen = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_blush_color_green");
        beautyBlushColorBlue = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.beauty_blush_color_blue");

        // These video keys share their suffixes with the preview keys above but sit under
        // ".video", so each is a separate entry in the list and is claimed separately.
        videoBeautyEnable = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.video.beauty_enable");
        videoBeautySkinSoftLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.video.beauty_skin_soft_level");
        videoBeautySkinWhitingLevel = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.video.beauty_skin_whiting_level");

        // The portrait keys and the scene key below follow the same rule: a name absent from the
        // metadata leaves its field null.
        previewPortraitEnable = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.portrait_enable");
        previewPortraitBlurStrength = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.preview.portrait_blur_strength");

        sceneMode = (CaptureRequest.Key)takeKeyByName(keys, "com.teltario.node.scene.scene_mode");
    }
}
