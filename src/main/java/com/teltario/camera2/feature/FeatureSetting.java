/*
 * Defines the shared base for a camera feature setting. Each subclass names its feature through a
 * FeatureType constant, fills the protected items list with the values it offers, and returns them
 * as an array. The constructor creates the empty list and then calls configure, so configure runs
 * once per instance, before the subclass constructor body or its field initializers.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;
import java.util.LinkedList;
import java.util.List;

/**
 * <p> Setup features according to CapabilityProvider and CameraDefaults. </p>
 *
 * @param <T> Feature value type.
 */
public abstract class FeatureSetting<T> {

	/**
	 * Identifies which feature a setting object stands for; each subclass returns exactly one of
	 * these constants from getFeature.
	 */
	public enum FeatureType {
		FLASH_FEATURE,
		HDR_FEATURE,
		IMAGE_FORMAT_FEATURE,
		RATIO_FEATURE,
		COUNTDOWN_FEATURE,
		SELFIE_COUNTDOWN_FEATURE,
		SWITCH_CAMERA_FEATURE,
		FOCUS_MODE_FEATURE,
		FACE_DETECTION_FEATURE,
		CAPTURE_FEATURE,
		PORTRAIT_FEATURE,
		ZOOM_FEATURE,
		CONTINUOUS_CAPTURE_FEATURE,
		TOUCH_AUTO_FOCUS_FEATURE,
		THREE_A_LOCK_FEATURE,
		TOUCH_SHUTTER_FEATURE,
		CAMCORDER_PROFILE_FEATURE,
		GALLERY_FEATURE,
		AUXILIARY_LINE_FEATURE,
		SAVE_AS_FLIPPED_FEATURE,
		CAMERA_SOUND_FEATURE,
		LOCATION_FEATURE,
		ANTI_BANDING_FEATURE,
		SET_VOLUME_KEY_AS_FEATURE,
		RESET_TO_DEFAULT_FEATURE,
		TIMESTAMP_FEATURE,
		WATERMARK_FEATURE,
		INSTANT_CAMERA_FEATURE,
		TIME_LAPSE_FEATURE,
		RESOLUTION_FEATURE,
		FILE_SAVE_TO_FEATURE,
		EXPOSURE_COMPENSATION_FEATURE,
		AI_SCENE_DETECT_FEATURE,
		QR_CODE_DETECT_FEATURE,
		SLOW_MOTION_FEATURE,
		SAME_FACING_LENS_SWITCH_FEATURE,
		GRADIENTER,
		HISTOGRAM,
		TOUCH_AUTO_EXPOSURE_FEATURE,
		METERING_MODE_FEATURE,
		IMAGE_OPTIMIZATION,
		VIDEO_STABILIZATION,
		SELFIE_BEAUTY_FEATURE,
		AUTO_BEAUTIFY_FEATURE,
		RUDDY_BEAUTIFY_FEATURE,
		SOFT_SKIN_BEAUTIFY_FEATURE,
		WHITE_SKIN_BEAUTIFY_FEATURE,
		EYE_BEAUTIFY_FEATURE,
		SLENDER_BEAUTIFY_FEATURE,
		YELLOW_TINGE_REDUCE_FEATURE,
		PREVIEW_FRAME_PROCESSOR_FEATURE,
		PREVIEW_BEAUTY_FEATURE,
		VIDEO_BEAUTY_FEATURE,
		COLOR_TEMPERATURE_FEATURE,
		SENSITIVITY_FEATURE,
		EXPOSURE_TIME_FEATURE,
		FOCUS_DISTANCE_FEATURE,
		SHOW_CAMERA_SETTING_FEATURE,
		DIT_POST_PROCESS_FEATURE,
		BOKEH_FEATURE,
		TOGGLE_BOKEH_FEATURE,
		FAVORITE_MODE_FEATURE
	}

	/**
	 * Offered values in insertion order; the shown subclasses fill it only inside configure, so it
	 * holds whatever they add, duplicates and nulls included.
	 */
	protected final List<T> items;

	public FeatureSetting(CapabilityProvider capabilityProvider, CameraDefaults defaults, T[] selected) {
		// The list must exist before configure is called on the next line, because every subclass
		// implementation clears it and appends to it.
		this.items = new LinkedList<>();
		this.configure(capabilityProvider, defaults, selected);
	}

	public abstract FeatureType getFeature();

	/**
	 * Fills items from the capability provider, the defaults and the caller's selection; since the
	 * base constructor calls it, an override cannot rely on its own class's instance fields being
	 * set yet.
	 */
	protected abstract void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, T[] selected);

	public abstract T[] getValues();

}
