/*
 * Static helpers shared by the camera screens: range checks, a circular thumbnail with a border
 * ring, timestamped photo and video file names, system UI and toast placement, launching
 * activities, orientation queries, and choosing the camera anti-banding mode from the device
 * locale. The methods are independent of each other except that the two name formatters share
 * lazily built date formats, and the anti-banding choice falls through to a locale check when no
 * override value is present.
 */
package com.teltario.selfiemaster.beautylive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.teltario.selfiemaster.AntiBandingMapper;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.camera.params.AntiBandingMode;
import com.teltario.selfiemaster.devicecheck.DeviceModelDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility methods for apps
 * **/
public class AppUtils {
	/**
	 * Created on the first call of the matching formatter and then reused by every later call.
	 */
	private static SimpleDateFormat videoDateFormat;
	private static SimpleDateFormat photoDateFormat;

	/**
	 * Both bounds are inclusive, so isInRange(5, 5, 10) is true.
	 */
	public static boolean isInRange(int index, int min, int max) {
		return (index >= min) && (index <= max);
	}

	/**
	 * Max is tested before min, so if min is greater than max, clamp(5, 10, 3) returns 3 because 5
	 * > 3.
	 */
	public static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	public static Bitmap toCircleBitmap(Bitmap bitmap, Context context) {
		if (bitmap == null) {
			return null;
		}
		// Same size as the source and ARGB_8888, so the area outside the circle can stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int border_color = context.getColor(R.color.camera_video_gallery_icon_border_color);;
		final int border_width = context.getResources().getDimensionPixelSize(
				R.dimen.camera_video_gallery_icon_border_width);
		final Paint paint = new Paint();
		final Rect rect =
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		// Only this circle's alpha matters, because the SRC_IN draw below keeps bitmap pixels
		// wherever the circle is opaque and uses none of its colour.
		paint.setColor(0xff424242);
		// The radius is taken from the width alone. For a 100px wide bitmap with a 4px border, the
		// centre is at 50 and the radius is 46.
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2 - border_width, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		/** draw border **/
		Paint borderPaint = new Paint();
		borderPaint.setColor(border_color);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(border_width);
		// The stroke is centred on the same radius. With radius 46 and width 4, the ring covers 44
		// to 48 and so overlaps the clipped image edge.
		canvas.drawCircle(bitmap.getWidth() / 2,
				bitmap.getHeight() / 2,
				bitmap.getWidth() / 2 - border_width,
				borderPaint);
		return output;
	}

	public static DeviceModelDetector.DeviceModel getConfigInstance() {
		return DeviceModelDetector.getInstance().getDeviceModel();
	}

	public static String formatPhotoName(long timeMillis) {
		if (photoDateFormat == null) {
			// The quoted P is a literal prefix, and Locale.US keeps the digits ASCII whatever the
			// device language is.
			photoDateFormat = new SimpleDateFormat("'P'_yyyyMMdd_HHmmss", Locale.US);
		}
		Date date = new Date(timeMillis);
		return photoDateFormat.format(date);
	}

	public static String formatSelfName(long timeMillis) {
		return formatVideoName(timeMillis, ".self");
	}

	private static String formatVideoName(long timeMillis, String format) {
		if (videoDateFormat == null) {
			videoDateFormat = new SimpleDateFormat("'V'_yyyyMMdd_HHmmss", Locale.US);
		}
		Date date = new Date(timeMillis);
		// For formatSelfName the result is V_, an 8-digit date, _ and a 6-digit time, followed by
		// _vBF.self.
		return videoDateFormat.format(date) + "_vBF" + format;
	}

	public static String getAppLabel(Context context, ActivityInfo info) {
		return info.loadLabel(context.getPackageManager()).toString();
	}

	public static void hideSystemUi(Activity activity) {
		if (activity == null) return;
		Window window = activity.getWindow();
		View decorView = window.getDecorView();
		// These flags let the layout extend under the status bar while the bar stays visible, and
		// the transparent colour below lets the content show through it.
		int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(systemUiVisibility);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
	
	public static void showBottomToast(Context context, int message_id) {
		// The bottom offset is the bottom menu height plus the alert margin, each truncated to int
		// separately, so the toast appears above the menu.
		int over_lay_space = 
           (int)context.getResources().getDimension(R.dimen.camera_video_bottom_menu_height) +
           (int)context.getResources().getDimension(R.dimen.camera_alert_text_margin_bottom);
		Toast toast = Toast.makeText(context, message_id, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, over_lay_space);
		toast.show();
	}

	public static void startComponent(Context context, ComponentName component) {
		if((context == null) || (component == null)) return;
		// NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an existing
		// instance of the target by clearing the activities above it.
		Intent intent = new Intent().setComponent(component)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent(context, intent);
	}

	public static void launchIntent(Context context, Intent intent) {
		if ((context != null) && (intent != null)) {
			context.startActivity(intent);
		}
	}

	/**
	 * This takes a rotation in degrees: only 0 and 180 count as portrait, and any other value,
	 * such as 90 or 270, gives false.
	 */
	public static boolean isPortrait(int orientation) {
		return (orientation == 0)
				|| (orientation == 180);
	}

	private static boolean endsWithAnySuffix(String languageCountry) {
		// This is a suffix match against each code from CountryCodes. The caller lowercases the
		// country, so the codes must be lowercase to match.
		for (String code : CountryCodes.getCountryCodes()) {
			if (languageCountry.endsWith(code)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPortrait(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isLandscape(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}


	/**
	 * Get anti-banding setting from locale
	 *
	 * */
	public static AntiBandingMode getAntiBandingMode() {
		String overrideValue = getCountryOverride();
		// getCountryOverride always returns null, so every call currently takes the locale-based
		// default.
		if (overrideValue != null) {
			return AntiBandingMapper.parse(overrideValue);
		}
		return getDefaultAntiBandingMode();
	}

	// no customized override is configured
	private static String getCountryOverride() {
		return null;
	}

	private static AntiBandingMode getDefaultAntiBandingMode() {
		// A match against any listed country code selects 60Hz; every other locale gets 50Hz.
		AntiBandingMode mode = endsWithAnySuffix(Locale.getDefault().getCountry().toLowerCase()) ?
				AntiBandingMode.ANTI_BANDING_60HZ :
				AntiBandingMode.ANTI_BANDING_50HZ;
		return mode;
	}

}
