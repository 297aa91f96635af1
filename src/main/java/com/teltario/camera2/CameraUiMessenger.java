/*
 * Forwards camera events to a MainCameraUi presenter on the main thread. Each call becomes a
 * Handler message, and UiHandler maps the message code to one presenter method. Immediate sends
 * are handled in the order they were posted, and the presenter is driven only from the main
 * looper, except by hidePreview, which calls it directly. Region updates and focus notifications
 * first drop any still-pending message with the same code, so the UI sees only the latest value.
 * Messages that arrive after the presenter has been collected are discarded.
 */
package com.teltario.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.CaptureStateHolder;
import com.teltario.camera2.feature.AiSceneDetectFeature.SceneType;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.feature.PortraitFeature.PortraitOption;
import com.teltario.camera2.feature.RatioFeature.AspectRatio;
import com.teltario.camera2.threea.ThreeAManager.ThreeAListener;
import com.teltario.camera2.ui.CameraUiBase;
import com.teltario.camera2.ui.MainCameraUi;
import com.teltario.camera2.util2.BitmapProcessor.BitmapCallback;

import java.lang.ref.WeakReference;
import java.util.List;

public class CameraUiMessenger implements ThreeAListener, BitmapCallback {

    /**
     * Message codes read by UiHandler.handleMessage. Several codes dispatch to presenter methods
     * whose names differ from the constant, so follow the switch when tracing an event.
     */
    private static final int ADD_OVERLAY = 1;
    private static final int ATTACH_MODE = 2;
    private static final int PREPARE_CAPTURE = 3;
    private static final int REQUEST_AREA_UPDATE = 4;
    private static final int UPDATE_FOCUS_AREAS = 5;
    private static final int THUMBNAIL_READY = 6;
    private static final int FLASH_CHANGED = 7;
    private static final int HDR_CHANGED = 8;
    private static final int RATIO_SELECTED = 9;
    private static final int PORTRAIT_CHANGED = 10;
    private static final int STATE_CHANGED = 11;
    private static final int HW_ZOOM = 12;
    private static final int PLAY_TRANSITION = 13;
    private static final int ON_PREVIEW_CHANGED = 14;
    private static final int SCENE_DETECTED = 15;
    private static final int SET_CONTINUOUS = 16;
    private static final int MODE_CHANGED = 17;
    private static final int ZOOM_START = 101;
    private static final int ONSIZECHANGE = 102;
    private static final int ZOOM_END = 103;
    private static final int VIDEO_START = 104;
    private static final int VIDEO_END = 105;
    private static final int SHUTTER_PRESSED = 106;
    private static final int PREVIEW_STOP = 107;
    private static final int VIDEO_READY = 108;
    private static final int VIDEO_PAUSE = 109;
    private static final int VIDEO_RESUME = 110;
    private static final int PREVIEW_PAUSE = 121;
    private static final int PREVIEW_RESUME = 122;
    private static final int CAF_END = 123;
    private static final int CAPTURE_START = 124;
    private static final int CAPTURE_END = 125;
    private static final int UI_SWITCH_FOCUS_REGION = 131;
    private static final int UI_SWITCH_METER_REGION = 132;
    private static final int CAF_START = 133;
    private static final int FILTER_CHANGED = 134;
    private static final int UI_SWITCH_EXP_REGION = 135;

    /**
     * Bound to the main looper, so every message it handles runs on the UI thread.
     */
    protected Handler handler;
    /**
     * A strong reference that keeps the presenter alive for as long as this messenger lives;
     * UiHandler holds it only weakly.
     */
    private CameraUiBase presenter;

    public CameraUiMessenger(Context context, CameraController controller, ViewGroup overlayParent){
        // The presenter is created first because UiHandler captures it in its constructor.
        presenter = new MainCameraUi(context, controller, overlayParent);
        handler = new UiHandler(presenter, Looper.getMainLooper());
    }

    @Override
    public void onFocusStarted() {
        // Removing a pending CAF_START also cancels the delayed one queued by onContinuousFocus,
        // so onBeautyToggle runs once, now, instead of twice.
        if(handler.hasMessages(CAF_START)){
            handler.removeMessages(CAF_START);
        }
        Message message = handler.obtainMessage(CAF_START);
        handler.sendMessage(message);
    }

    public void notifyCameraState(int cState) {
        // The state goes in arg1; arg2 is set to -1 and not read.
        Message message = handler.obtainMessage(STATE_CHANGED, cState, -1);
        handler.sendMessage(message);
    }

    public void notifySizeChanged(int width, int height) {
        // Width travels in arg1 and height in arg2, and onSizeChanged reads them back in that
        // order.
        Message message = handler.obtainMessage(ONSIZECHANGE, width, height);
        handler.sendMessage(message);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // The same Bitmap object travels in msg.obj, so it must stay unrecycled until
        // onThumbnailReady has run on the main thread.
        Message message = handler.obtainMessage(THUMBNAIL_READY, -1, -1, bitmap);
        handler.sendMessage(message);
    }

    public void startTransition(TransitionDrawable transition){
        Message message = handler.obtainMessage(PLAY_TRANSITION, transition);
        handler.sendMessage(message);
    }

    public void showView(View view){
        Message message = handler.obtainMessage(ADD_OVERLAY, view);
        handler.sendMessage(message);
    }

    public void notifyDialogResult(PortraitOption option){
        Message message = handler.obtainMessage(PORTRAIT_CHANGED, -1, -1, option);
        handler.sendMessage(message);
    }

    public void notifyRatioSelected(AspectRatio ratio){
        Message message = handler.obtainMessage(RATIO_SELECTED, -1, -1, ratio);
        handler.sendMessage(message);
    }

    public void notifyFlashModeChanged(FlashMode flashMode){
        Message message = handler.obtainMessage(FLASH_CHANGED, -1, -1, flashMode);
        handler.sendMessage(message);
    }

    public void notifyHdrModeChanged(HdrMode hdrMode){
        Message message = handler.obtainMessage(HDR_CHANGED, -1, -1, hdrMode);
        handler.sendMessage(message);
    }

    public void notifyCaptureMode(CaptureMode mode){
        Message message = handler.obtainMessage(MODE_CHANGED, mode);
        handler.sendMessage(message);
    }

    public void showIndicator(CaptureStateHolder captureStateHolder, int countdown){
        // The countdown rides in arg1 and the state holder in obj, and both reach attachMode
        // together.
        Message message = handler.obtainMessage(ATTACH_MODE, countdown, -1, captureStateHolder);
        handler.sendMessage(message);
    }

    @Override
    public void onFocusRegionsChanged(List<Point> focusRegions) {
        // Only the newest focus region list is kept: a list still queued from an earlier call is
        // dropped, so a burst of updates costs one UI pass.
        if(handler.hasMessages(UI_SWITCH_FOCUS_REGION)){
            handler.removeMessages(UI_SWITCH_FOCUS_REGION);
        }
        Message message = handler.obtainMessage(UI_SWITCH_FOCUS_REGION, focusRegions);
        handler.sendMessage(message);
    }

    public void updateFocusRects(Rect[] areas){
        // This is dispatched to onMeteringAreasChanged. The array reference itself is queued, so
        // the sender must not change it afterwards.
        Message message = handler.obtainMessage(UPDATE_FOCUS_AREAS, areas);
        handler.sendMessage(message);
    }

    @Override
    public void onContinuousFocus() {
        // Cancels any queued filter change and pending beauty toggle, then posts onFilterChanged
        // now and onBeautyToggle 700 ms later. Repeated calls inside that window push the toggle
        // back, so calls at 0 ms and 500 ms yield one toggle near 1200 ms.
        if(handler.hasMessages(FILTER_CHANGED))
            handler.removeMessages(FILTER_CHANGED);
        if(handler.hasMessages(CAF_START))
            handler.removeMessages(CAF_START);
        Message start = handler.obtainMessage(FILTER_CHANGED);
        handler.sendMessage(start);
        Message end = handler.obtainMessage(CAF_START);
        handler.sendMessageDelayed(end, 700);
    }

    public void notifyZoom(int zoomState){
        Message message = handler.obtainMessage(HW_ZOOM, zoomState, -1);
        handler.sendMessage(message);
    }

    public void notifyShutterPressed(AspectRatio ratio){
        // Posts REQUEST_AREA_UPDATE, which calls onAspectRatioChanged with ratio. A null ratio is
        // still posted but is skipped by the handler.
        Message message = handler.obtainMessage(REQUEST_AREA_UPDATE, -1, -1, ratio);
        handler.sendMessage(message);
    }

    @Override
    public void onMeteringRegionsChanged(List<Point> meteringRegions) {
        // The same latest-only rule as the focus regions, and the list ends up in
        // onTapPointsChanged.
        if(handler.hasMessages(UI_SWITCH_METER_REGION)){
            handler.removeMessages(UI_SWITCH_METER_REGION);
        }
        Message message = handler.obtainMessage(UI_SWITCH_METER_REGION, meteringRegions);
        handler.sendMessage(message);
    }

    public void hidePreview(){
        // Runs initViews synchronously on whatever thread calls this, not through the handler, so
        // it can overtake messages that are still queued.
        presenter.initViews();
    }

    @Override
    public void onWhiteBalanceRegionsChanged(List<Point> wbRegions) {
        // Latest-only like the other region callbacks, and the list ends up in onFacesDetected.
        if(handler.hasMessages(UI_SWITCH_EXP_REGION)){
            handler.removeMessages(UI_SWITCH_EXP_REGION);
        }
        Message message = handler.obtainMessage(UI_SWITCH_EXP_REGION, wbRegions);
        handler.sendMessage(message);
    }

    public void requestCapture(){
        // Handled as presenter.releaseMode.
        Message message = handler.obtainMessage(PREPARE_CAPTURE);
        handler.sendMessage(message);
    }

    public void onPreviewReady(){
        // Handled as presenter.stopFadeAnimation.
        Message message = handler.obtainMessage(ON_PREVIEW_CHANGED);
        handler.sendMessage(message);
    }

    public void notifyZoomStart(){
        Message message = handler.obtainMessage(ZOOM_START);
        handler.sendMessage(message);
    }

    public void notifyZoomEnd(){
        Message message = handler.obtainMessage(ZOOM_END);
        handler.sendMessage(message);
    }

    public void notifyVideoStart(){
        Message message = handler.obtainMessage(VIDEO_START);
        handler.sendMessage(message);
    }

    public void notifyVideoEnd(){
        // Handled as presenter.onVideoStop.
        Message message = handler.obtainMessage(VIDEO_END);
        handler.sendMessage(message);
    }

    public void notifyVideoReady(){
        Message message = handler.obtainMessage(VIDEO_READY);
        handler.sendMessage(message);
    }

    public void notifyVideoPause(){
        Message message = handler.obtainMessage(VIDEO_PAUSE);
        handler.sendMessage(message);
    }

    public void notifyVideoResume(){
        Message message = handler.obtainMessage(VIDEO_RESUME);
        handler.sendMessage(message);
    }

    public void notifyPreviewStop(){
        Message message = handler.obtainMessage(PREVIEW_STOP);
        handler.sendMessage(message);
    }

    public void notifyPreviewPause(){
        Message message = handler.obtainMessage(PREVIEW_PAUSE);
        handler.sendMessage(message);
    }

    public void notifyPreviewResume(){
        Message message = handler.obtainMessage(PREVIEW_RESUME);
        handler.sendMessage(message);
    }

    public void notifySceneChange(){
        // Posts CAF_END, which the handler maps to onSceneChange.
        Message message = handler.obtainMessage(CAF_END);
        handler.sendMessage(message);
    }

    public void notifyCaptureStart(){
        Message message = handler.obtainMessage(CAPTURE_START);
        handler.sendMessage(message);
    }

    public void notifyCaptureEnd(){
        Message message = handler.obtainMessage(CAPTURE_END);
        handler.sendMessage(message);
    }

    // Dispatches UI messages on the main thread without keeping the presenter alive
    private static class UiHandler extends Handler{

        private final WeakReference<CameraUiBase> presenterRef;
        public UiHandler(CameraUiBase presenter, Looper mainLooper) {
            super(mainLooper);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected presenter means the owning messenger is gone, and the message is then
            // dropped without effect.
            CameraUiBase presenter = presenterRef.get();
            if (presenter == null) return;
            // Any what value without a case falls out of the switch and is ignored.
            switch (msg.what){
                case ADD_OVERLAY:
                    // Adding the overlay here keeps the view hierarchy change on the main thread.
                    presenter.addOverlayView((View) msg.obj);
                    break;
                case ZOOM_START:
                    presenter.onZoomStart();
                    break;
                case ZOOM_END:
                    presenter.onZoomEnd();
                    break;
                case VIDEO_START:
                    presenter.onVideoStart();
                    break;
                case VIDEO_END:
                    presenter.onVideoStop();
                    break;
                case VIDEO_READY:
                    presenter.onVideoReady();
                    break;
                case VIDEO_PAUSE:
                    presenter.onVideoPause();
                    break;
                case VIDEO_RESUME:
                    presenter.onVideoResume();
                    break;
                case CAF_START:
                    // CAF_START, sent by onFocusStarted and sent late by onContinuousFocus, ends
                    // in onBeautyToggle.
                    presenter.onBeautyToggle();
                    break;
                case CAF_END:
                    presenter.onSceneChange();
                    break;
                case FILTER_CHANGED:
                    presenter.onFilterChanged();
                    break;
                case ATTACH_MODE:
                    presenter.attachMode((CaptureStateHolder)msg.obj,
                            msg.arg1);
                    break;
                case PREPARE_CAPTURE:
                    presenter.releaseMode();
                    break;
                case REQUEST_AREA_UPDATE:
                    // A null ratio from notifyShutterPressed is skipped here rather than passed
                    // on.
                    if(msg.obj!=null) presenter.onAspectRatioChanged((AspectRatio)msg.obj);
                    break;
                case UI_SWITCH_FOCUS_REGION:
                    // This cast is unchecked, so the sender must place a List<Point> in obj, as
                    // the region callbacks do.
                    presenter.onFocusAreasChanged((List<Point>)msg.obj);
                    break;
                case UPDATE_FOCUS_AREAS:
                    presenter.onMeteringAreasChanged((Rect[])msg.obj);
                    break;
                case UI_SWITCH_METER_REGION:
                    presenter.onTapPointsChanged((List<Point>)msg.obj);
                    break;
                case UI_SWITCH_EXP_REGION:
                    presenter.onFacesDetected((List<Point>)msg.obj);
                    break;
                case THUMBNAIL_READY:
                    presenter.onThumbnailReady((Bitmap)msg.obj);
                    break;
                case FLASH_CHANGED:
                    presenter.onFlashModeChanged((FlashMode)msg.obj);
                    break;
                case HDR_CHANGED:
                    presenter.onHdrModeChanged((HdrMode)msg.obj);
                    break;
                case MODE_CHANGED:
                    presenter.onCameraModeChanged((CaptureMode)msg.obj);
                    break;
                case STATE_CHANGED:
                    presenter.onStateChanged(msg.arg1);
                    break;
                case RATIO_SELECTED:
                    presenter.onRatioSelected((AspectRatio)msg.obj);
                    break;
                case PORTRAIT_CHANGED:
                    presenter.onPortraitOptionSelected((PortraitOption)msg.obj);
                    break;
                case HW_ZOOM:
                    // HW_ZOOM delivers the zoom state from notifyZoom's arg1 to onOptionSelected.
                    presenter.onOptionSelected(msg.arg1);
                    break;
                case PLAY_TRANSITION:
                    presenter.playTransition((TransitionDrawable) msg.obj);
                    break;
                case ON_PREVIEW_CHANGED:
                    presenter.stopFadeAnimation();
                    break;
                case SCENE_DETECTED:
                    presenter.setModeListener((SceneType)msg.obj);
                    break;
                case SET_CONTINUOUS:
                    // The cast unboxes obj, so a null obj throws NullPointerException on the main
                    // thread, and the sender must supply a Boolean.
                    presenter.setPreviewActive((boolean)msg.obj);
                    break;
                case ONSIZECHANGE:
                    // arg1 and arg2 carry width and height as packed by notifySizeChanged.
                    presenter.onSizeChanged(msg.arg1, msg.arg2);
                    break;
                case PREVIEW_PAUSE:
                    presenter.onPause();
                    break;
                case PREVIEW_RESUME:
                    presenter.onResume();
                    break;
                case SHUTTER_PRESSED:
                    presenter.onShutterPressed();
                    break;
                case PREVIEW_STOP:
                    presenter.onStop();
                    break;
                case CAPTURE_START:
                    presenter.onCaptureStart();
                    break;
                case CAPTURE_END:
                    presenter.onCaptureEnd();
                    break;
            }
        }
    }
}
