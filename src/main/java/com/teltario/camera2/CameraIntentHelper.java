/*
 * Interprets the Intent that launched the camera: which capture action it asks for, the output Uri
 * in EXTRA_OUTPUT, and the video duration limit. It also builds a down-scaled preview bitmap.
 * Every query reads the stored Intent, so after reset each mode check returns false, getOutputUri
 * returns null and getDurationLimit returns 0. Only one thumbnail is held at a time, and
 * createThumbnail and reset recycle the previous one.
 */
package com.teltario.camera2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;

import com.teltario.camera2.util2.BitmapUtils;

public class CameraIntentHelper {

    private Intent intent = null;
    private static Size thumbSize = new Size(400, 400);
    private Bitmap thumbnail;
    private Uri outputUri = null;

    public CameraIntentHelper(Intent intent) {
        this.intent = intent;
    }

    private boolean hasAction(String action) {
        // A missing Intent or a missing action counts as a mismatch, so no check can throw on a
        // null Intent.
        return (intent != null && intent.getAction() != null && intent.getAction().equals(action));
    }

    private void clearIntent() {
        intent = null;
        recycleThumbnail();
    }

    private void recycleThumbnail() {
        if (thumbnail != null && !thumbnail.isRecycled()) {
            thumbnail.recycle();
        }
        thumbnail = null;
    }

    public boolean isCameraMode() {
        return hasAction("action_mode_camera");
    }

    public boolean isVideoMode() {
        return hasAction("action_mode_video");
    }

    public boolean isImageCapture() {
        return hasAction(MediaStore.ACTION_IMAGE_CAPTURE) || hasAction(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
    }

    public boolean isVideoCapture() {
        return hasAction(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public boolean isBackCameraStill() {
        return hasAction("com.teltario.camera.action.STILL_IMAGE_BACK_CAMERA") || hasAction("com.teltario.camera.action.STILL_IMAGE_BACK_CAMERA_SECURE");
    }

    public boolean isFrontCameraStill() {
        return hasAction("com.teltario.camera.action.STILL_IMAGE_FRONT_CAMERA") || hasAction("com.teltario.camera.action.STILL_IMAGE_FRONT_CAMERA_SECURE");
    }

    public boolean hasOutputUri() {
        return (getOutputUri() != null);
    }

    public Uri getOutputUri() {
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
        }
        return null;
    }

    public long getSizeLimit() {
        return 0;
    }

    public int getDurationLimit() {
        if (intent != null) {
            return intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
        }
        return 0;
    }

    /**
     * The photo at path scaled to fit thumbSize, kept until the next call or reset: the small
     * bitmap an image capture without EXTRA_OUTPUT returns in "data". Null when it cannot be read.
     */
    public Bitmap createThumbnail(String path) {
        recycleThumbnail();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image dimensions into options, so the sample size can be
        // chosen before any pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, thumbSize.getWidth(), thumbSize.getHeight());
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        // An unreadable or missing file gives null, and the thumbnail field is already null from
        // the recycle above.
        if (decoded == null) {
            return null;
        }
        // The fit-inside scale is capped at 1, so small images are never enlarged. For example, a
        // 1000x750 decode gives min(0.4, 0.533) = 0.4, hence 400x300.
        float scale = Math.min(1f, Math.min((float) thumbSize.getWidth() / decoded.getWidth(),
                (float) thumbSize.getHeight() / decoded.getHeight()));
        // Math.max keeps each side at least 1 pixel. A 4000x2 decode scales by 0.1 to a height of
        // 0.2, which rounds to 0 and is raised to 1.
        thumbnail = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        // createScaledBitmap may return its source when the size is unchanged, and recycling it
        // then would destroy the result.
        if (thumbnail != decoded) {
            decoded.recycle();
        }
        return thumbnail;
    }

    public void reset() {
        clearIntent();
    }

}
