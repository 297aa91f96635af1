/*
 * Capture mode for bokeh photos. It builds a BokehCaptureState and hands the file-saving base its
 * listeners. The preview listener is a plain ExtSessionAdapter, while save events go to the
 * inherited SaveCallback, which reports progress and saves each frame by format.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capture3.VideoRecorderBase;

public class BokehCaptureMode extends FileSavingCaptureMode {

    /**
     * One instance per mode object; getPreviewCallback returns this same instance on every call.
     */
    private VideoRecorderBase.ExtSessionListener previewListener = new CameraModes.ExtSessionAdapter();
    private VideoRecorderBase.SessionListener saveListener = new SaveCallback();
    private ImageSaver.Listener fileSaver = new CameraModes.ImageSaverAdapter();

    public BokehCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.BOKEH_CAPTURE_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode mode, CapabilityProvider capabilities, CameraDefaults defaults) {
        return new BokehCaptureState(mode, capabilities, defaults);
    }

    @Override
    public VideoRecorderBase.ExtSessionListener getPreviewCallback() {
        return previewListener;
    }

    @Override
    public VideoRecorderBase.SessionListener getSaveListener() {
        return saveListener;
    }
}
