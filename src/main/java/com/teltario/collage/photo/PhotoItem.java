/*
 * Holds one collage photo's state: its image path, its loaded bitmap, its slot outline as a flat
 * array of x,y pairs, and a translation, scale and rotation. containsPoint hit-tests against the
 * outline by splitting it into a fan of triangles around its first vertex. toJson and loadFromJson
 * use the same keys, with the outline under "frames"; the bitmap and bounds are not written, and
 * restoring goes through the setters so the scale clamp and angle wrap apply.
 */
package com.teltario.collage.photo;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem {
    private Bitmap bitmap;
    private String photoPath = "";
    /**
     * The first pair is the fan center for containsPoint; the array is stored and returned by
     * reference, not copied.
     */
    private float[] polygon;
    private RectF bounds = new RectF();

    private PointF location = new PointF();             // Translation
    private float scale = 1.0f;
    private float angle = 0.f;                          // Rotation

    /**
     * Its sign tells which side of the line through p2 and p1 the point lies on; zero means it is
     * on that line.
     */
    private float crossProduct(PointF point, PointF p1, PointF p2) {
        return (point.x - p2.x) * (p1.y - p2.y) - (p1.x - p2.x) * (point.y - p2.y);
    }

    /**
     * Inside when all three edge tests agree, which holds for either winding order; a zero result
     * groups with the positive ones.
     */
    private boolean isInsideTriangle(PointF point, PointF p1, PointF p2, PointF p3) {
        boolean sign1 = crossProduct(point, p1, p2) < 0.f;
        boolean sign2 = crossProduct(point, p2, p3) < 0.f;
        boolean sign3 = crossProduct(point, p3, p1) < 0.f;
        return sign1 == sign2 && sign2 == sign3;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setPolygon(float[] polygon) {
        this.polygon = polygon;
    }

    public boolean containsPoint(float x, float y) {
        if (polygon == null || polygon.length < 2) {
            return false;
        }

        PointF pos = new PointF(x, y);
        PointF center = new PointF(polygon[0], polygon[1]);
        PointF p1     = new PointF();
        PointF p2     = new PointF();
        // With 4 vertices (8 floats) this tests triangles (v0,v1,v2) and (v0,v2,v3); with 3
        // vertices it tests one, and with fewer it tests none and returns false.
        for (int i = 2, n = polygon.length; i < n - 2; i += 2) {
            p1.set(polygon[i + 0], polygon[i + 1]);
            p2.set(polygon[i + 2], polygon[i + 3]);

            // Check triangle
            if (isInsideTriangle(pos, center, p1, p2)) {
                return true;
            }
        }
        return false;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            // Locale.ROOT keeps '.' as the decimal separator so the text parses as JSON; values
            // round to three places, e.g. 12.34567 becomes 12.346.
            String jsonFormat = String.format(Locale.ROOT, "\"%s\": %.3f,", "angle",      angle)
                    + String.format(Locale.ROOT, "\"%s\": %.3f,", "scale",      scale)
                    + String.format(Locale.ROOT, "\"%s\": %.3f,", "locationX",  location.x)
                    + String.format(Locale.ROOT, "\"%s\": %.3f",  "locationY",  location.y);
            jsonFormat = String.format("{%s}", jsonFormat);
            jsonObject = new JSONObject(jsonFormat);
            jsonObject.put("photoPath", photoPath);

            StringBuilder polygon = new StringBuilder();
            if (this.polygon != null && this.polygon.length > 0) {
                for (float v : this.polygon) {
                    polygon.append(String.format(Locale.ROOT, "%.3f,", v));
                }
                // Removes the trailing comma; a null or empty outline skips this and yields "[]".
                polygon.replace(polygon.length() - 1, polygon.length(), "");
            }

            jsonFormat = String.format(Locale.ROOT, "[%s]", polygon.toString());
            jsonObject.put("frames", new JSONArray(jsonFormat));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null if the formatted text failed to parse; a later failure returns the fields put so
        // far.
        return jsonObject;
    }

    public void loadFromJson(JSONObject json) {
        try {
            // A missing or mistyped key stops the restore there, keeping what was already set.
            setPhotoPath(json.getString("photoPath"));
            setAngle((float) json.getDouble("angle"));
            setScale((float) json.getDouble("scale"));
            getLocation().set(
                    (float) json.getDouble("locationX"),
                    (float) json.getDouble("locationY")
            );

            JSONArray array = json.getJSONArray("frames");

            int n = array.length();
            float[] nums = new float[n];
            for (int i = 0; i < n; ++i) {
                nums[i] = (float)array.getDouble(i);
            }
            setPolygon(nums);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public float[] getPolygon() {
        return polygon;
    }

    public RectF getBounds() {
        return bounds;
    }

    public PointF getLocation() {
        return location;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // Clamps into 0.5..3.0, e.g. 4.0 becomes 3.0 and 0.2 becomes 0.5.
        if (scale < 0.5f || scale > 3.0f) {
            this.scale = scale < 0.5f ? 0.5f : 3.0f;
        } else {
            this.scale = scale;
        }
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        // Java's remainder keeps the sign, so -450 becomes -90 and 370 becomes 10.
        this.angle = angle % 360.f;
    }
}
