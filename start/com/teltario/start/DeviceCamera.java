package com.teltario.start;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * Device stand-in for a camera API 1 camera, on top of Robolectric's ShadowCamera: it reports the
 * parameter lists a phone camera has (focus and flash modes, 4:3 and 16:9 preview and video sizes)
 * and, like the device, hands out copies of its parameters, so only setParameters changes what the
 * camera runs with. It sees the picture the camera2 stand-in sees (CameraDeviceStandIn.picture):
 * once the preview starts it sends preview frames (that picture as NV21 of the preview size), and
 * takePicture stops the preview and sends the shutter and a JPEG of that picture in the picture size.
 * Frames and pictures arrive through the main looper. Use it with @Config(shadows = DeviceCamera.class).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    private static final int FRAMES_PER_PREVIEW_START = 3;

    @RealObject
    private Camera camera;
    private Camera.Parameters applied;
    private final Handler events = new Handler(Looper.getMainLooper());
    /** The JPEG of the last picture taken. */
    public byte[] lastPicture;

    private Camera.Parameters copyOf(Camera.Parameters parameters) {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, camera));
        copy.unflatten(parameters.flatten());
        return copy;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        if (applied == null) {
            applied = copyOf(super.getParameters());
            applied.set("preview-size-values", "320x240,640x480,1280x960,1280x720");
            applied.set("video-size-values", "640x480,1280x720,1920x1080");
            applied.set("focus-mode-values", "auto,infinity,continuous-picture");
            applied.set("focus-mode", "auto");
            applied.set("flash-mode-values", "off,on,auto,torch");
            applied.set("flash-mode", "off");
        }
        return copyOf(applied);
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        applied = copyOf(parameters);
        super.setParameters(applied);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        for (int i = 0; i < FRAMES_PER_PREVIEW_START; i++) {
            events.post(new Runnable() {
                @Override
                public void run() {
                    if (isPreviewing() && !isReleased()) {
                        Camera.Size size = applied.getPreviewSize();
                        invokePreviewCallback(CameraDeviceStandIn.nv21(
                                Bitmap.createScaledBitmap(CameraDeviceStandIn.picture, size.width, size.height, true)));
                    }
                }
            });
        }
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(CameraDeviceStandIn.picture, size.width, size.height, true)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        lastPicture = out.toByteArray();
        events.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(lastPicture, camera);
                }
            }
        });
    }
}
