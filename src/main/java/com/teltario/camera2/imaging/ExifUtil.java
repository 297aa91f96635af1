/*
 * Converts between EXIF orientation codes and degrees, and writes capture metadata into a saved
 * image file. writeDetailExif runs two passes over the same path. First, writeSimpleExif uses the
 * platform ExifInterface to set make, model, date-time, sub-second and orientation tags, and saves
 * them. Then a d instance is given the path and fed exposure, aperture, focal length, location and
 * fixed-value tags through writeTag, before d_exif.c(filePath) is called. Both passes take their
 * sub-second text from one formatted timestamp, so those fields agree.
 */
package com.teltario.camera2.imaging;

import android.graphics.ImageFormat;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Rational;

import com.android.a.d;
import com.android.a.n;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.NumericConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class ExifUtil {
    /**
     * Any code other than the four rotations, such as a flip or transpose code, gives 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        int degrees = 0;

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degrees = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    /**
     * Opening and closing a FileInputStream first makes a missing or unreadable file throw here.
     * Any Exception is logged and yields null instead of an ExifInterface.
     */
    public static android.media.ExifInterface openExif(String filePath) {
        android.media.ExifInterface exif = null;
        try {
            InputStream in = new FileInputStream(filePath);
            in.close();
            exif = new android.media.ExifInterface(filePath);
        } catch (Exception x) {
            AppLog.logError("ExifUtil", "getExifInterface(): " + (x.getMessage() != null ? x.getMessage() : "Error"));
        }
        return exif;
    }

    /**
     * Keeps the denominator and truncates value*denominator toward zero through the long cast, so
     * with a denominator of 100, 1.696 gives a numerator of 169. A null argument gives null, which
     * writeTag then skips.
     */
    private static n toRationalFromDouble(Double value, Long denominator) {
        if (value == null || denominator == null) {
            return null;
        }

        return new n((long) (value * denominator), denominator);
    }

    private static n toRationalFromFloat(Float value, Long denominator) {
        if (value == null || denominator == null) {
            return null;
        }

        return new n((long) (value * denominator), denominator);
    }

    private static n makeRational(Long numerator, Long denominator) {
        if (numerator == null || denominator == null) {
            return null;
        }

        return new n(numerator, denominator);
    }

    /**
     * Divides the natural log by NumericConstants.naturalLogOfTwo. Null stays null, and both
     * callers guard against null before they negate or scale the result.
     */
    private static Double log2(Double number) {
        if (number == null) {
            return null;
        }
        return Math.log(number) / NumericConstants.naturalLogOfTwo;
    }

    private static Double log2(Float number) {
        if (number == null) {
            return null;
        }
        return Math.log(number) / NumericConstants.naturalLogOfTwo;
    }

    /**
     * Does nothing when either argument is null, so an absent frame value leaves its tag
     * unwritten.
     */
    private static void writeTag(d d_exif, int tag, Object value) {
        if (d_exif == null || value == null) {
            return;
        }
        d_exif.a(d_exif.a(tag, value));
    }

    public static boolean writeDetailExif(String filePath, FrameInfo frameInfo) {
        long currentTime = System.currentTimeMillis();
        // The pattern gives seconds-level date-time, a dot, then three millisecond digits.
        // Splitting on the dot gives the date-time text and, say, "042". The split regex escapes
        // the dot because a bare dot would match any character.
        String dateTimeString = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSS", Locale.US).format(currentTime);

        if (frameInfo.getFormat() == ImageFormat.RAW_SENSOR) {
            return false;
        }

        // The platform pass must succeed first; if it fails, the second pass is skipped.
        if (!writeSimpleExif(filePath, frameInfo, dateTimeString)) {
            return false;
        }

        FrameInfo.ExifData data = frameInfo.getExif();
        try {
            d d_exif = new d();
            d_exif.a(filePath);

            d_exif.a(d.O, currentTime, TimeZone.getDefault());

            String[] dateTimeArray = dateTimeString.split("\\.");

            // The same millisecond text that writeSimpleExif stores, taken from the shared string.
            writeTag(d_exif, d.ae, dateTimeArray[1]);
            writeTag(d_exif, d.af, dateTimeArray[1]);
            writeTag(d_exif, d.ag, dateTimeArray[1]);

            Long exposureTime = data.getGpsTimestamp();
            // The value from getGpsTimestamp is written over nanosPerSecond.
            writeTag(d_exif, d.G, makeRational(exposureTime, NumericConstants.nanosPerSecond));
            if (exposureTime != null) {
                // The negated base-2 log of that ratio, so a ratio of 1/8 gives 3. It is stored
                // over millisPerSecond.
                Double shutterSpeedValue = -log2((double) exposureTime / NumericConstants.nanosPerSecond);
                writeTag(d_exif, d.R, toRationalFromDouble(shutterSpeedValue, NumericConstants.millisPerSecond));
            }

            writeTag(d_exif, d.K, data.getIso());

            Float aperture = data.getAperture();
            writeTag(d_exif, d.H, toRationalFromFloat(aperture, NumericConstants.centiScale));
            if (aperture != null) {
                // Twice the base-2 log of the aperture: 2.0 gives 2.0 and 1.8 gives about 1.696.
                // It is stored over centiDivisor.
                Double apertureValue = 2.0 * log2(aperture);
                writeTag(d_exif, d.S, toRationalFromDouble(apertureValue, NumericConstants.centiDivisor));
            }

            Float focalLength = data.getFocalLength();
            writeTag(d_exif, d.aa, toRationalFromFloat(focalLength, NumericConstants.millisDivisor));

            Integer shootingEnvironment;
            Integer aeMode = data.getAeMode();
            // The tests run in order. AE mode 2 is checked before the AE-mode-3 or flash-mode-2
            // test, and only the AE-mode-2 branch looks at the flash state.
            if (aeMode == 2) {
                shootingEnvironment = (data.getFlashState() == 3) ? 25 : 24;
            } else if (aeMode == 3 || data.getFlashMode() == 2) {
                shootingEnvironment = 9;
            } else {
                shootingEnvironment = 16;
            }
            writeTag(d_exif, d.Z, (short) shootingEnvironment.intValue());

            Location location = frameInfo.getLocation();
            // Location tags are written only when the frame carries a location, and the altitude
            // pair only when that fix has an altitude.
            if (location != null) {
                d_exif.a(location.getLatitude(), location.getLongitude());
                d_exif.a(location.getTime());

                if (location.hasAltitude()) {
                    double altitude = location.getAltitude();
                    // Stores the magnitude, and the paired flag is 1 below zero and 0 otherwise,
                    // so -12.5 gives 12.5 and 1.
                    writeTag(d_exif, d.aR, toRationalFromDouble(Math.abs(altitude), NumericConstants.unitOne));
                    writeTag(d_exif, d.aQ, (short) (altitude < 0 ? 1 : 0));
                }
            }

            writeTag(d_exif, d.d, (short) 6);

            writeTag(d_exif, d.P, new byte[]{1, 2, 3, 0});

            writeTag(d_exif, d.z, (short) 1);

            writeTag(d_exif, d.ai, (short) 1);

            writeTag(d_exif, d.q, (short) 2);

            Integer exposureCompensation = data.getExposureCompensation();
            Rational compensationStep = data.getCompensationStep();
            // Written only when both the compensation and its step exist. Brightness is
            // compensation times step, scaled by centiDivisorB, rounded, and stored over the same
            // divisor; for example, -2 steps of 1/3 give -0.667 before scaling.
            if (exposureCompensation != null && compensationStep != null) {
                writeTag(d_exif, d.az, (short) 0);
                writeTag(d_exif, d.I, (short) 0);
                Long brightnessValue = Math.round((exposureCompensation) * compensationStep.doubleValue() * NumericConstants.centiDivisorB);
                writeTag(d_exif, d.U, makeRational(brightnessValue, NumericConstants.centiDivisorB));
            }

            writeTag(d_exif, d.X, (short) 2);
            writeTag(d_exif, d.aA, (short) 0);

            d_exif.c(filePath);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            AppLog.logError("ExifUtil", "Failed to writeDetailEXIF", e);
            return false;
        }
    }

    /**
     * A null from openExif and any IOException, including one from saveAttributes, are logged and
     * returned as false.
     */
    private static boolean writeSimpleExif(String filename, FrameInfo frameInfo, String dateTimeString) {
        try {
            ExifInterface exif = openExif(filename);
            if (exif == null) {
                AppLog.logError("ExifUtil", "ExifUtil::writeSimpleEXIF() -> NULL EXIF");
                return false;
            }

            // The manufacturer is upper-cased; the model is written as reported.
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER.toUpperCase());
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);

            String[] dateTimeArray = dateTimeString.split("\\.");

            exif.setAttribute(ExifInterface.TAG_DATETIME, dateTimeArray[0]);
            exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME, dateTimeArray[1]);
            exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, dateTimeArray[1]);
            exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, dateTimeArray[1]);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, degreesToExifOrientation(frameInfo.getJpegOrientation()));
            exif.saveAttributes();

            return true;
        } catch (IOException e) {
            AppLog.logError("ExifUtil", "Failed to writeSimpleEXIF", e);
            return false;
        }
    }

    /**
     * Degrees other than 0, 90, 180 and 270, including negatives or 360, fall back to the normal
     * orientation code.
     */
    private static String degreesToExifOrientation(int degrees) {
        switch (degrees) {
            case 0:
                return String.valueOf(ExifInterface.ORIENTATION_NORMAL);
            case 90:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
            case 180:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
            case 270:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
        }

        return String.valueOf(ExifInterface.ORIENTATION_NORMAL);
    }
}
