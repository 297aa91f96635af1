/*
 * Broadcasts aspect ratio changes. setRatio passes the ratio to the CameraLayoutHelper, reads back
 * the recomputed preview rect, and hands the ratio and rect to each registered listener in the
 * order they were added. Without a helper, nothing happens, not even the listener calls.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;

import com.teltario.camera2.feature.RatioFeature;

import java.util.ArrayList;

public class LayoutChangeNotifier {
     private Context context;
     private CameraLayoutHelper layoutHelper;

     private final ArrayList<LayoutChangeListener> listeners = new ArrayList<LayoutChangeListener>();
     private RectF previewRect;

     public interface LayoutChangeListener {

         void onLayoutChanged(RatioFeature.AspectRatio ratio, RectF previewRect);
     }

     public LayoutChangeNotifier(Context context, CameraLayoutHelper layoutHelper) {
         this.context = context;
         this.layoutHelper = layoutHelper;
     }

     public void setRatio(RatioFeature.AspectRatio ratio) {
         if (layoutHelper != null) {
             layoutHelper.setRatio(ratio);
             previewRect = layoutHelper.getPreviewRect();
             for (LayoutChangeListener listener : listeners) {
                 listener.onLayoutChanged(ratio, previewRect);
             }
         }
     }

     public void addListener(LayoutChangeListener listener) {
         // Null listeners and ones already registered are ignored, so each listener is called once
         // per change.
         if ((listener != null) && (!listeners.contains(listener))) {
             listeners.add(listener);
         }
     }

 }
