/*
 * Draws the date into YUV_420_888 frames in place through the shared WaterMarkRenderer, passing
 * row stride, row count and the frame's JPEG orientation; other formats pass through untouched,
 * and the elapsed time is logged either way.
 */
package com.teltario.camera2.k.imagefilter.filter;

import android.graphics.ImageFormat;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.Filter;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.WaterMarkRenderer;

public class TimeStampWaterMarkFilter extends Filter {
    @Override
    public void process(FrameInfo frame){
        long startTime = System.currentTimeMillis();
        if (frame.getFormat() == ImageFormat.YUV_420_888) {
            WaterMarkRenderer.getInstance().drawDate(frame.getImageBuffer().getBytes(),
                    frame.getRowStride(),
                    frame.getRowCount(),
                    frame.getJpegOrientation(),
                    1);
        }

        AppLog.logInfo("PostProcess", "[performance] TimeStampWaterMarkFilter cost Time " +
                (System.currentTimeMillis() - startTime) + " ms.");
    }
}
