/*
 * Defines the contract through which a camera controller drives the on-screen UI: lifecycle,
 * preview, capture, video, focus, face and feature-change events all arrive as calls on a
 * subclass. The base keeps the context, the controller and a LayoutInflater taken from the system
 * service, so subclasses can inflate their views in their own constructors. Nearly every callback
 * is abstract; only the zoom and scene hooks have empty defaults, and onStateChanged from
 * StateChangeListener is left for subclasses to supply.
 */
package com.teltario.camera2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CaptureStateHolder;
import com.teltario.camera2.feature.AiSceneDetectFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature;
import com.teltario.camera2.feature.PortraitFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.widget.StateChangeListener;

import java.util.List;

public abstract class CameraUiBase implements StateChangeListener {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Assigned from the constructor argument; the null initialiser runs before the constructor
     * body and is always overwritten there.
     */
    protected CameraController controller = null;

    /**
     * root is not used here; subclass constructors receive it to inflate their views into, after
     * this constructor has set the inflater they need.
     */
    public CameraUiBase(Context context, CameraController controller, ViewGroup root) {
        this.context = context;
        this.controller = controller;

        // Init inflater
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public abstract void onSizeChanged(int width, int height);
    public abstract void onThumbnailReady(Bitmap bitmap);
    public abstract void playTransition(TransitionDrawable transition);
    public abstract void addOverlayView(View view);
    public abstract void setModeListener(AiSceneDetectFeature.SceneType sceneType);
    public abstract void onPortraitOptionSelected(PortraitFeature.PortraitOption type);
    public abstract void onAspectRatioChanged(RatioFeature.AspectRatio ratio);
    public abstract void onFlashModeChanged(FlashFeature.FlashMode flashMode);
    public abstract void onHdrModeChanged(HdrFeature.HdrMode hdrMode);
    public abstract void onCameraModeChanged(CameraModes.CaptureMode captureMode);
    public abstract void attachMode(CaptureStateHolder infoHolder, int version);
    public abstract void onFocusAreasChanged(List<Point> points);
    public abstract void setPreviewActive(boolean isPreviewActive);
    public abstract void onMeteringAreasChanged(Rect[] areas);
    public abstract void initViews();
    public abstract void onOptionSelected(int selected);
    public abstract void onRatioSelected(RatioFeature.AspectRatio ratio);
    public abstract void onTapPointsChanged(List<Point> points);
    public abstract void releaseMode();
    public abstract void onFacesDetected(List<Point> points);
    public abstract void stopFadeAnimation();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStop();
    public abstract void onPreviewReady();
    public abstract void onPreviewPause();
    public abstract void onShutterPressed();
    public abstract void onCaptureStart();
    public abstract void onCaptureEnd();
    public abstract void onVideoStart();
    public abstract void onVideoStop();
    public abstract void onVideoReady();
    public abstract void onVideoPause();
    public abstract void onVideoResume();
    public abstract void onRecordToggle();
    public abstract void onBeautyToggle();
    public abstract void onFilterChanged();

    /**
     * The zoom and scene-change hooks have empty bodies, so a subclass overrides only the ones it
     * reacts to.
     */
    public void onZoomStart() {
    }

    public void onZoomEnd() {
    }

    public void onSceneChange() {
    }
}
