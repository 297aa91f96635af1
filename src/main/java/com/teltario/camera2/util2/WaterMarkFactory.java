/*
 * Builds transparent watermark bitmaps sized to a photo: an icon bitmap for the icon types, and a
 * text bitmap showing the current date for DATETIME. createWatermark runs setupSizes first, which
 * writes the shared static size, scale and density fields that getIconPadding and createIconBitmap
 * then read, so those helpers depend on that call order. The three-entry tables are indexed by
 * aspectCategory, which sorts an image into generic, ratio 17 or square. createDateWatermark
 * computes its scale and density locally and leaves the static fields alone. Failures are logged
 * rather than thrown.
 */
package com.teltario.camera2.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.teltario.selfiemaster.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WaterMarkFactory {
    /**
     * Each table holds one value per aspectCategory result: index 0 for generic, 1 for ratio 17, 2
     * for square.
     */
    private static final float[] paddingBases = { 45f, 30f, 31f };
    private static final float[] iconWidths = { 632f, 435f, 452f };
    private static final float[] iconHeights = { 93f, 65f, 69f };
    private static final float[] referenceLengths = { 4272f, 2160f, 2944f };
    private static final float[] textSizes= { 47f, 33f, 33f };

    /**
     * Written by setupSizes for the current image and read by the helpers called after it.
     */
    private static float maxSide;
    private static float minSide;
    private static int sizeIndex = 0;

    private static int watermarkWidth;
    private static int watermarkHeight;
    private static float density = 1.0f ;
    /**
     * Only updated for ZENFONE4; the other icon types size themselves from maxSide alone.
     */
    private static float scale = 1.0f;

    public static enum WaterMarkType {
        DATETIME,
        ZENFONE4,
        ZENFONE5_AI_CAMERA,
        ZENFONE5_COMMON
    }

    /**
     * Every type resolves to the same drawable, because default falls through into the ZENFONE4
     * case.
     */
    private static int getIconResource(WaterMarkType type) {
        int resId = -1;
        switch(type) {
            default:
            case ZENFONE4:
                resId = R.drawable.asus_ic_cancel;
                break;
        }

        return resId;
    }

    public static Bitmap createWatermark(Context context, int imageWidth, int imageHeight, WaterMarkType type) {
        if (type == WaterMarkType.DATETIME) {
            return createDateWatermark(context, imageWidth, imageHeight, System.currentTimeMillis());
        }

        Bitmap output = null;
        Bitmap watermarkIcon = null;

        try {
            setupSizes(imageWidth, imageHeight, context, type);
            watermarkIcon = createIconBitmap(context, type);
            final float watermarkPadding = getIconPadding(type);

            // The canvas is larger than the icon by the padding in both directions. The icon is
            // drawn at x = padding, y = 0, which leaves a transparent strip on the left and along
            // the bottom.
            float bitmapWidth = watermarkPadding + watermarkIcon.getWidth();
            float bitmapHeight = watermarkPadding + watermarkIcon.getHeight();

            output = Bitmap.createBitmap((int)(bitmapWidth), (int)(bitmapHeight), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(output);
            c.drawColor(Color.TRANSPARENT);

            c.drawBitmap(watermarkIcon, watermarkPadding, 0.0f, null);

        } catch (Exception e) {
            AppLog.logWarning("WaterMarkFactory", "WaterMarkFactory, create watermark bitmap fail", e);
        } finally {
            // The icon has been copied onto output, so it is recycled here whether or not drawing
            // succeeded.
            recycleBitmap(watermarkIcon);
        }

        return output;
    }

    /**
     * For ZENFONE4 the icon scales with the short side relative to the reference length. A
     * 4000x3000 image gives index 0, scale 3000/4272 ≈ 0.702 and a 1331x195 icon. Other types use
     * a sixth and a twenty-fourth of the long side, which is 666x166 for the same image.
     */
    private static void setupSizes(int imageWidth, int imageHeight, Context context, WaterMarkType type) {
        if (imageWidth > imageHeight) {
            maxSide = imageWidth;
            minSide = imageHeight;
        } else {
            maxSide = imageHeight;
            minSide = imageWidth;
        }

        sizeIndex = aspectCategory(imageWidth, imageHeight);
        density = context.getResources().getDisplayMetrics().density;
        switch(type) {
            case ZENFONE4:
                scale = minSide / referenceLengths[sizeIndex];
                watermarkWidth = (int) (scale * iconWidths[sizeIndex] * 3);
                watermarkHeight = (int) (scale * iconHeights[sizeIndex] * 3);
            break;
            default:
                watermarkWidth = (int) (maxSide / 6.0f);
                watermarkHeight = (int) (maxSide / 24.0f);
            break;
        }
    }

    /**
     * Compares ten times the long-to-short ratio in integer arithmetic: 1920x1080 gives 17 and
     * category 1, and 4000x3000 gives 13 and category 0. Equal sides give 2.
     */
    private static int aspectCategory(int imageWidth, int imageHeight) {
        if (imageWidth == imageHeight) {
            return 2;
        }
        final int imageRatio = imageWidth > imageHeight
                ? imageWidth * 10 / imageHeight
                : imageHeight * 10 / imageWidth;
        if (imageRatio == 17) {
            return 1;
        }
        return 0;
    }

    /*
        Helper functions
     */

    private static float getIconPadding(WaterMarkType type) {
        float paddingLength = 0;
        switch(type) {
            case ZENFONE4:
                // Padding grows with screen density as well as image scale; with density 3 and
                // scale 0.702 it is 45*3*0.702+0.5 ≈ 95.3.
                paddingLength = paddingBases[sizeIndex] * density * scale + 0.5f;
                break;
            default:
                paddingLength = maxSide / 24.0f;
                break;
        }
        return paddingLength;
    }

    private static Bitmap createIconBitmap(Context context, WaterMarkType type) {
        // Get icon drawable
        Drawable watermarkIcon = null;
        // The drawable is only loaded on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            watermarkIcon = context.getDrawable(getIconResource(type));
        }

        // Draw drawable into bitmap
        Bitmap watermarkBitmap = Bitmap.createBitmap(watermarkWidth, watermarkHeight, Bitmap.Config.ARGB_8888);
        Canvas watermarkCanvas = new Canvas(watermarkBitmap);

        assert watermarkIcon != null;
        // The drawable is stretched to the full watermarkWidth x watermarkHeight set by
        // setupSizes.
        watermarkIcon.setBounds(0, 0, watermarkCanvas.getWidth(), watermarkCanvas.getHeight());
        watermarkIcon.draw(watermarkCanvas);

        return watermarkBitmap;
    }

    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    /*
        Date-time watermark
     */

    protected static String formatDate(long timestamp, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Dashes in the formatted text become dots, so a pattern written as yyyy-MM-dd renders
        // dot-separated.
        return sdf.format(timestamp).replace('-', '.');
    }

    public static Bitmap createDateWatermark(Context context, int imageWidth, int imageHeight, long timestamp) {
        Bitmap bitmap = null;
        try {
            String dateFormat;
            // A fixed year.month.day pattern is used when the default locale's country matches
            // Taiwan. Otherwise the system date-format setting is used, and if that is empty, the
            // medium date format's localized pattern.
            if (TextUtils.equals(Locale.TAIWAN.getCountry(), Locale.getDefault().getCountry())) {
                dateFormat = "yyyy.MM.dd";
            } else {
                dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            }

            if (TextUtils.isEmpty(dateFormat)) {
                DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
                if (df instanceof SimpleDateFormat) {
                    dateFormat = ((SimpleDateFormat) df).toLocalizedPattern();
                }
            }

            String date = formatDate(timestamp, dateFormat);

            final int category = aspectCategory(imageWidth, imageHeight);
            final float density = context.getResources().getDisplayMetrics().density;
            final float imageShortSide = Math.min(imageWidth, imageHeight);
            // A zero short side falls back to scale 1 instead of 0. For 4000x3000 the scale is
            // 3000/4272 ≈ 0.702 and the text size is 47*3*0.702+0.5 ≈ 99.5.
            final float scale = imageShortSide != 0 ? imageShortSide / referenceLengths[category] : 1.0f;

            final float textMargin = paddingBases[category] * density * scale + 0.5f;

            Paint date_paint = new Paint();
            date_paint.setTextSize(textSizes[category] * 3.0f * scale + 0.5f);
            date_paint.setColor(Color.WHITE);
            date_paint.setStyle(Paint.Style.FILL);
            date_paint.setAntiAlias(true);
            date_paint.setShadowLayer(5.0f, 0.0f, 0.0f, 0xBF000000);
            Typeface font = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
            if (null != font) {
                date_paint.setTypeface(font);
            }

            float dateWidth = date_paint.measureText(date);
            Paint.FontMetrics metrics = date_paint.getFontMetrics();

            // The baseline sits at bottom - top, and the added descent and margin leave room
            // beneath it. Because the text starts at x 0, the margin also pads the right side.
            bitmap = Bitmap.createBitmap((int)(textMargin + dateWidth), (int)(textMargin + (metrics.bottom - metrics.top) + metrics.descent), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);

            canvas.drawText(date, 0.0f, metrics.bottom - metrics.top , date_paint);

        } catch (Exception e) {
            AppLog.logWarning("WaterMarkFactory", "WaterMarkFactory, create date watermark bitmap fail", e);
            // A bitmap created before the failure is recycled, so the method returns null rather
            // than a partial image.
            if (null != bitmap) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();

                bitmap = null;
            }
        }

        return bitmap;
    }
}
