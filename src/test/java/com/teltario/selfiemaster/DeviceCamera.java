package com.teltario.selfiemaster;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device stand-in for a camera API 1 camera, on top of Robolectric's ShadowCamera: it reports the
 * parameter lists a phone camera has (focus and flash modes, 4:3 and 16:9 preview and video sizes)
 * and, like the device, hands out copies of its parameters, so only setParameters changes what the
 * camera runs with. Tests use it with @Config(shadows = DeviceCamera.class).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject
    private Camera camera;
    private Camera.Parameters applied;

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
}
