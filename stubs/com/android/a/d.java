/*
 * Tags gather in an insertion-ordered map from ExifInterface attribute names to string values, and
 * nothing touches a file until c(path), which opens it anew, sets each gathered attribute and
 * saves; setting a tag again replaces its earlier value. a(path) only opens the file with
 * ExifInterface and keeps nothing from it, not even the path. Integer tag constants reach
 * attribute names through NAMES, so a constant without an entry builds no tag.
 */
package com.android.a;

import android.media.ExifInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Plain stand-in for the shrunk gallery EXIF writer (com.android.a.d), handing on to
 * android.media.ExifInterface: a(path) names the file, a(tag, value) builds a tag and a(tag) sets
 * it, the date, GPS position and GPS time helpers set their tags, and c(path) writes them into the
 * file. A value whose type the tag cannot take builds no tag, and setting no tag does nothing.
 */
public class d {
    public static final int d = 1;
    public static final int q = 2;
    public static final int z = 3;
    public static final int G = 4;
    public static final int H = 5;
    public static final int I = 6;
    public static final int K = 7;
    public static final int O = 8;
    public static final int P = 9;
    public static final int R = 10;
    public static final int S = 11;
    public static final int U = 12;
    public static final int X = 13;
    public static final int Z = 14;
    public static final int aa = 15;
    public static final int ae = 16;
    public static final int af = 17;
    public static final int ag = 18;
    public static final int ai = 19;
    public static final int az = 20;
    public static final int aA = 21;
    public static final int aQ = 22;
    public static final int aR = 23;

    private static final Map<Integer, String> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put(d, ExifInterface.TAG_COMPRESSION);
        NAMES.put(q, ExifInterface.TAG_RESOLUTION_UNIT);
        NAMES.put(z, ExifInterface.TAG_Y_CB_CR_POSITIONING);
        NAMES.put(G, ExifInterface.TAG_EXPOSURE_TIME);
        NAMES.put(H, ExifInterface.TAG_F_NUMBER);
        NAMES.put(I, ExifInterface.TAG_EXPOSURE_PROGRAM);
        NAMES.put(K, ExifInterface.TAG_ISO_SPEED_RATINGS);
        NAMES.put(O, ExifInterface.TAG_DATETIME_DIGITIZED);
        NAMES.put(P, ExifInterface.TAG_COMPONENTS_CONFIGURATION);
        NAMES.put(R, ExifInterface.TAG_SHUTTER_SPEED_VALUE);
        NAMES.put(S, ExifInterface.TAG_APERTURE_VALUE);
        NAMES.put(U, ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        NAMES.put(X, ExifInterface.TAG_METERING_MODE);
        NAMES.put(Z, ExifInterface.TAG_FLASH);
        NAMES.put(aa, ExifInterface.TAG_FOCAL_LENGTH);
        NAMES.put(ae, ExifInterface.TAG_SUBSEC_TIME);
        NAMES.put(af, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL);
        NAMES.put(ag, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED);
        NAMES.put(ai, ExifInterface.TAG_COLOR_SPACE);
        NAMES.put(az, ExifInterface.TAG_EXPOSURE_MODE);
        NAMES.put(aA, ExifInterface.TAG_WHITE_BALANCE);
        NAMES.put(aQ, ExifInterface.TAG_GPS_ALTITUDE_REF);
        NAMES.put(aR, ExifInterface.TAG_GPS_ALTITUDE);
    }

    /** A built tag: the EXIF attribute name and its value as ExifInterface takes it. */
    public static class Tag {
        final String name;
        final String value;

        Tag(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final Map<String, String> attributes = new LinkedHashMap<>();

    /** Reads the EXIF of the file at path; the tags already there are kept when writing. */
    public void a(String path) throws IOException {
        new ExifInterface(path);
    }

    public Tag a(int tag, Object value) {
        String name = NAMES.get(tag);
        String text = null;
        if (value instanceof n && (ExifInterface.TAG_EXPOSURE_TIME.equals(name) || ExifInterface.TAG_F_NUMBER.equals(name))) {
            // ExifInterface takes these two as decimal numbers.
            text = String.valueOf(((n) value).toDouble());
        } else if (value instanceof n || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof String) {
            text = value.toString();
        } else if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) value) sb.append((char) b);
            text = sb.toString();
        }
        return (name == null || text == null) ? null : new Tag(name, text);
    }

    public Tag a(Tag tag) {
        if (tag != null) {
            attributes.put(tag.name, tag.value);
        }
        return tag;
    }

    public void a(int tag, long timestamp, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone);
        a(new Tag(NAMES.get(tag), format.format(timestamp)));
    }

    public void a(double latitude, double longitude) {
        attributes.put(ExifInterface.TAG_GPS_LATITUDE, toDms(latitude));
        attributes.put(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        attributes.put(ExifInterface.TAG_GPS_LONGITUDE, toDms(longitude));
        attributes.put(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
    }

    private static String toDms(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        long seconds = Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    public void a(long gpsTime) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        attributes.put(ExifInterface.TAG_GPS_DATESTAMP, date.format(gpsTime));
        attributes.put(ExifInterface.TAG_GPS_TIMESTAMP, time.format(gpsTime));
    }

    /** Writes the tags set so far into the file at path. */
    public void c(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            exif.setAttribute(e.getKey(), e.getValue());
        }
        exif.saveAttributes();
    }
}
