/*
 * Static helpers for a floating beauty-live widget. They read and write the level, torch and flip
 * state through BeautyLiveFileNode, keep the level and the enabled flag in BeautyLivePreferences,
 * and store a few widget flags in the default shared preferences. setBeautyLiveState reads the
 * current level and torch state and passes them back into setBeautyLiveLevel, so only the flip
 * bits change. syncCountryCodeOverride compares the country-code list in resources with the copy
 * last saved in preferences. When the two differ and the system UI check fails, it realigns the
 * enabled flag with the resource list and then saves that list.
 */
package com.teltario.livebeautywidget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.BeautyLiveFileNode;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class WidgetUtility {
    /**
     * Loads android.os.SystemProperties by name and calls its get(String) through reflection. The
     * result is null when the class can't be loaded or the call throws, so callers must accept
     * null.
     */
    private static String getSystemProperty(String key) {
        String value = null;
        Class SystemProperties = loadClassOrNull("android.os.SystemProperties");
        if (SystemProperties != null) {
            try {
                Method method = SystemProperties.getDeclaredMethod("get",String.class);
                // get is static, so invoke ignores the receiver; passing the Class object is
                // harmless.
                value = (String)method.invoke(SystemProperties, key);
            } catch (Exception e) {
                Log.e("WIDGET_UTILITY", "Failed to get system property: " + key);
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Writes the level, torch and both flip flags in one node write. The level goes to preferences
     * only when needSave is true, which lets setBeautyLiveState rewrite flips without touching the
     * stored level.
     */
    public static void setBeautyLiveLevel(Context context, int level, boolean needSave, boolean torchOn, boolean LR, boolean UD) {
        if (isBeautyLiveReady()) {
            Log.d("WIDGET_UTILITY", "setBeautyLiveLevel: torchOn= " + torchOn + "  LR = " + LR + "  UD = " + UD);
            BeautyLiveFileNode.writeBeautyLiveState(context, level, torchOn, LR, UD);
            Log.d("WIDGET_UTILITY", "setBeautyLiveLevel: torchOn exit");
        } else {
            Log.d("WIDGET_UTILITY", "setBeautyLiveLevel: torchOn= " + torchOn + "  LR = " + LR + "  UD = " + UD);
            // The torch check failed, so the torch flag is forced to false here whatever the
            // caller asked for; the level and flips are still written.
            BeautyLiveFileNode.writeBeautyLiveState(context, level, false, LR, UD);
            Log.d("WIDGET_UTILITY", "setBeautyLiveLevel: level exit");
        }

        if (needSave) {
            BeautyLivePreferences.setLevel(context, level);
        }
    }

    public static void setBeautyLiveState(Context context, boolean LR, boolean UD) {
        // Returns early when both requested flips already match node bits 19 and 20. For example,
        // LR=true and UD=false with bit 19 set and bit 20 clear writes nothing.
        if ((isLeftRightFlipped(context) == LR) && (isUpDownFlipped(context) == UD)) {
            return;
        }
        // The level comes from preferences and the torch state from the node, so the rewrite below
        // keeps both unchanged.
        int level = getBeautyLiveLevel(context);
        boolean torchOn = isTorchOn(context);
        setBeautyLiveLevel(context, level, false, torchOn, LR, UD);
    }

    public static boolean isBeautyLiveAvailable() {
        return BeautyLiveFileNode.supportsFlip();
    }

    public static boolean isBeautyLiveEnabled(Context context) {
        boolean enabled;
        enabled = BeautyLivePreferences.isEnabled(context);
        Log.d("WIDGET_UTILITY", "getBeautyLiveEnabled: " + enabled);
        return enabled;
    }

    /**
     * Reads the hyphen-separated list saved by saveCountryCodePref; for example "AA-BB" gives [AA,
     * BB]. A missing or empty preference means not disabled. Matching is exact and case-sensitive,
     * and a null countryCode never matches.
     */
    private static boolean isCountryDisabledByPref(Context context, String countryCode) {
        String prefListString = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_DISABLE_BEAUTY_LIVE_COUNTRY_CODE_LIST", null);
        if (TextUtils.isEmpty(prefListString)) {
            return false;
        }
        Log.v("WIDGET_UTILITY", "prefListString: " + prefListString);

        List<String> prefList = Arrays.asList(prefListString.split("-"));

        return prefList.contains(countryCode);
    }

    /**
     * Looks up the framework bool by name; an identifier of 0 means the resource is absent and the
     * result is false.
     */
    private static boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static int getBeautyLiveLevel(Context context) {
        return BeautyLivePreferences.getLevel(context);
    }

    /**
     * Returns null for a missing class instead of throwing, so getSystemProperty can skip the
     * reflection call.
     */
    private static Class<?> loadClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * commit writes synchronously, so isTutorialShown sees the new value at once.
     */
    public static void setTutorialShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_tutorial_showed", shown).commit();
    }

    public static boolean isBeautyLiveReady() {
        return BeautyLiveFileNode.supportsTorch();
    }

    /**
     * Splits the resource list the same way as the preference variant but without an empty check;
     * the resource string must be non-null.
     */
    private static boolean isCountryDisabledByRes(Context context, String countryCode) {
        String resListString = context.getString(R.string.disable_beauty_live_country_code_list);
        Log.v("WIDGET_UTILITY", "resListString: " + resListString);
        List<String> resList = Arrays.asList(resListString.split("-"));

        return resList.contains(countryCode);
    }

    private static String getCountryCode() {
        return getSystemProperty("ro.config.versatility");
    }

    /**
     * The left-right flip is read from bit 19 of the node state, and the up-down flip from bit 20.
     */
    public static boolean isLeftRightFlipped(Context context) {
        return BeautyLiveFileNode.isBit19Set(context);
    }

    public static boolean isUpDownFlipped(Context context) {
        return BeautyLiveFileNode.isBit20Set(context);
    }

    /**
     * Defaults to true until setFirstRun(context, false) is stored.
     */
    public static boolean isFirstRun(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_firstrun", true);
    }

    public static boolean isTutorialShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_tutorial_showed", false);
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_firstrun", firstRun).commit();
    }

    /**
     * The torch state is the node's beauty-live mode, not a separate torch flag.
     */
    public static boolean isTorchOn(Context context) {
        return BeautyLiveFileNode.isBeautyLiveMode(context);
    }

    /**
     * Returns false at once when the framework reports no navigation bar. Otherwise it reads a
     * bool from the system UI package's resources. A missing package or resource only logs a
     * warning and leaves the result false.
     */
    public static boolean isSystemUiSupportNavigationBar(Context context) {
        boolean support = false;
        if (!hasNavigationBar(context.getResources())) {
            Log.i("WIDGET_UTILITY", "!hasNavBar");
            return support;
        }
        String pkg = "com.android.systemui";
        // The full "package:type/entry" form lets getIdentifier be called with null type and
        // package.
        String name = pkg + ":bool/navigationbar_support_floating_btn";
        try {
            Resources r = context.getPackageManager().getResourcesForApplication(pkg);
            int id = r.getIdentifier(name, null, null);
            if (id != 0) {
                support = r.getBoolean(id);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("WIDGET_UTILITY", "Can not find " + pkg, e);
        } catch (Resources.NotFoundException e) {
            Log.w("WIDGET_UTILITY", "Can not find " + name, e);
        }
        Log.d("WIDGET_UTILITY", "isSystemUiSupportNavigationBar: " + support);
        return support;
    }

    /**
     * The change check runs first, so the rest runs only when the resource list differs from the
     * saved copy. Returning at the navigation-bar check also skips saveCountryCodePref, so the
     * check repeats on the next call.
     */
    public static void syncCountryCodeOverride(Context context) {
        if (!isCountryCodePrefChanged(context)) {
            return;
        }

        if (isSystemUiSupportNavigationBar(context)) {
            return;
        }

        String countryCode = getCountryCode();
        Log.d("WIDGET_UTILITY", "countryCode: " + countryCode);

        boolean prefDisabled = isCountryDisabledByPref(context, countryCode);
        boolean resDisabled = isCountryDisabledByRes(context, countryCode);

        // The preference changes only when the old and new lists disagree about this country. For
        // example, a code in the new resource list but not the saved list gives resDisabled true
        // and prefDisabled false, so enabled becomes false.
        if (prefDisabled == resDisabled) {
            // no need to take any action
        } else {
            // sync preference with new resource setting
            BeautyLivePreferences.setEnabled(context, !resDisabled);
        }

        // After saving, isCountryCodePrefChanged returns false until the resource string changes
        // again.
        saveCountryCodePref(context);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * TextUtils.equals treats two nulls as equal. On first use the preference is null, so any
     * non-null resource string counts as changed.
     */
    private static boolean isCountryCodePrefChanged(Context context) {
        String resListString = context.getString(R.string.disable_beauty_live_country_code_list);
        String prefListString = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_DISABLE_BEAUTY_LIVE_COUNTRY_CODE_LIST", null);

        return !(TextUtils.equals(resListString, prefListString));
    }

    /**
     * apply writes asynchronously, unlike the commit calls used for the widget flags.
     */
    private static void saveCountryCodePref(Context context) {
        String resListString = context.getString(R.string.disable_beauty_live_country_code_list);

        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("PREF_DISABLE_BEAUTY_LIVE_COUNTRY_CODE_LIST", resListString)
            .apply();
    }
}
