/*
 * Camera-mode BaseView. BaseView does all control wiring, and the layout step here only sets the
 * capture button's icon.
 */
package com.teltario.selfiemaster.view;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.SurfaceCallback;
import com.teltario.selfiemaster.camera.CameraActivity;
import com.teltario.selfiemaster.camera.CameraActivityController;

public class CameraView extends BaseView {

    public CameraView(CameraActivity activity,
                      CameraActivityController camera,
                      SurfaceCallback callback) {
        super(activity, camera, callback);
    }

    @Override
    public void initLayout() {
        getCaptureButton().setImageResource(R.drawable.asus_selfiemaster_ic_camera_b);
    }
}
