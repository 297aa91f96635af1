package com.teltario.selfiemaster.beautylive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

/**
 * CustomBrightnessManager is used to
 * set the brightness of the screen
 */
public class CustomBrightnessManager {
    private static CustomBrightnessManager instance;

    private Context context = null;
    private String packageName = "";
    private int frameworkReferenceCount = 0;
    private boolean autoBrightnessEnabled = false;

    private float currentRatio = 0;
    private float currentMinBrightness = -1;

    private CustomBrightnessManager() {
        // We say that CustomBrightnessManager is a singleton.
        // So we should make its constructor private.
    }

    /**
     * This function is used to get the instance of CustomBrightnessManager.
     *
     * @return instance
     */
    public static CustomBrightnessManager getInstance() {
        if (null == instance) {
            instance = new CustomBrightnessManager();
        }
        return instance;
    }

    /**
     * This function is used to enable the framework have a custom brightness mode
     *
     * <p> It will send a broadcast to notify the framework will take over the brightness of the screen
     *     according to the parameter. </p>
     *
     * @param ratio - the ratio sent to the framework in the broadcast.
     * @param minBrightness - the minimum brightness sent to the framework in the broadcast.
     */
    private void enableFrameworkCustomBrightness(float ratio, int minBrightness) {

        // The values are stored before the checks below, so disableFrameworkCustomBrightness
        // later tests whatever the most recent call passed.
        currentRatio = ratio;
        currentMinBrightness = minBrightness;

        // Ratio 0 or minimum -1 skips the framework path entirely, and the reference count is left
        // unchanged.
        if (true == autoBrightnessEnabled &&
                0 != currentRatio && -1 != currentMinBrightness) {

            // Only the first enable sends the "on" broadcast. Later calls just raise the count.
            // With a null context the broadcast is skipped, but the count still rises.
            if (0 == frameworkReferenceCount && null != context) {
                Intent intent = new Intent("com.teltario.action.appoverride.on");
                intent.addCategory("com.teltario.category.autobrightness");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle b = new Bundle();
                b.putCharArray("FROM", packageName.toCharArray());
                b.putFloat("RATIO", ratio);
                b.putInt("MIN", minBrightness);
                intent.putExtras(b);

                context.sendBroadcast(intent);
            } else {
                Log.w("CustomBrightnessPlugin",
                        "enableFrameworkCustomBrightness(), "
                                + "Warning! custom brightness has been already enabled, "
                                + "(before++) mFrameworkReferenceCount: " + frameworkReferenceCount);
            }

            ++ frameworkReferenceCount;
        }
    }

    /**
     * This function is used to apply invoker desired brightness to the screen
     *
     * @param activity - the target activity to set brightness
     * @param brightness - the invoker desired screen brightness
     */
    private void applyWindowBrightness(Activity activity, float brightness) {
        // -1 means leave the window brightness alone.
        if (-1 == brightness || null == activity) {
            return;
        }

        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();

        // Brightness is a percentage. For example, 80 becomes 0.8f. Values of 0 or below leave the
        // window brightness unchanged.
        if (brightness > 0)
            layout.screenBrightness = brightness / 100.0f;

        activity.getWindow().setAttributes(layout);
    }

    /**
     * This function is used to load the auto brightness feature switch
     *
     * <p>This API reads the global setting - ro.asus.autobrightness. </p>
     * <p>By getting its value, it will know the auto brightness feature is enabled or not in
     * framework. When the auto brightness feature is enabled, the function
     * enableFrameworkCustomBrightness() will be used in the function setBrightness(). </p>
     *
     */
    private void loadAutoBrightnessSetting() {

        autoBrightnessEnabled = false;

        // A missing setting reads as 0, which leaves the feature off. This needs a non-null
        // context.
        if (1 == android.provider.Settings.Global.getInt(context.getContentResolver(),
                "ro.asus.autobrightness", 0)) {
            autoBrightnessEnabled = true;
        }
    }

    /**
     * This function is used to disable the framework custom brightness mode
     *
     * <p> It will send a broadcast to notify the framework to recover the control of brightness
     * of the screen. </p>
     *
     */
    private void disableFrameworkCustomBrightness() {
        if (true == autoBrightnessEnabled && 0 < frameworkReferenceCount &&
                0 != currentRatio && -1 != currentMinBrightness) {

            // The "off" broadcast goes only when the last reference is released, mirroring the
            // single "on" sent at count 0.
            if (1 == frameworkReferenceCount && null != context) {
                Intent intent = new Intent("com.teltario.action.appoverride.off");
                intent.addCategory("com.teltario.category.autobrightness");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle b = new Bundle();
                b.putCharArray("FROM", packageName.toCharArray());
                intent.putExtras(b);

                context.sendBroadcast(intent);
            }

            // The count drops even when no broadcast was sent, such as after release() cleared the
            // context.
            -- frameworkReferenceCount;

            if (frameworkReferenceCount < 0) {
                Log.e("CustomBrightnessPlugin",
                        "disableFrameworkCustomBrightness(), "
                                + "this is impossible! mFrameworkReferenceCount: "
                                + frameworkReferenceCount);
            }
        }
    }

    public boolean isAutoBrightnessEnabled() {
        return autoBrightnessEnabled;
    }

    /**
     * This function is used to control the default behavior when the auto brightness feature
     * is enabled or not.
     *
     * <p> When the auto brightness feature is enabled, it will make the framework have a
     * custom brightness mode through enableFrameworkCustomBrightness(); otherwise the
     * brightness is applied to the activity window by applyWindowBrightness(). </p>
     *
     * @param activity - the target activity of control brightness
     * @param brightness - the invoker desired screen brightness, it's valid when the auto brightness
     *                   feature is disabled.
     * @param ratio - the ratio for the framework, it's valid when the auto brightness
     *                feature is enabled.
     * @param minBrightness - the minimum brightness for the framework,
     *                        it's valid when the auto brightness feature is enabled.
     */
    public void setBrightness(Activity activity, float brightness, float ratio, int minBrightness) {

        // The feature flag is read only in init, so the choice of path reflects the setting at the
        // last init.
        if (isAutoBrightnessEnabled()) {
            enableFrameworkCustomBrightness(ratio, minBrightness);
        } else {
            applyWindowBrightness(activity, brightness);
        }

    }

    /**
     * The context must be set before loadAutoBrightnessSetting, which reads settings through it.
     * The reference count restarts at 0 here.
     */
    public void init(Context context) {
        frameworkReferenceCount = 0;
        this.context = context;
        packageName = this.context.getPackageName();
        loadAutoBrightnessSetting();
    }

    /**
     * After this, enable and disable calls send no broadcasts but still change the reference
     * count.
     */
    public void release() {
        this.context = null;
    }

    public void resetBrightness() {
        if (isAutoBrightnessEnabled()) {
            disableFrameworkCustomBrightness();
        }
    }
}
