/*
 * Mirrors a YUV_420_888 frame in place with YuvImageUtil.flipNV21, passes a JPEG frame to a method
 * that only logs, and leaves other formats untouched; the elapsed time is logged in every case.
 */
package com.teltario.camera2.k.imagefilter.filter;

import android.graphics.ImageFormat;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.lib.YuvImageUtil;
import com.teltario.camera2.postprocess.chain.Filter;
import com.teltario.camera2.util2.AppLog;

public class MirrorFilter extends Filter {
    private void rotateYuv(FrameInfo frame) {
        byte[] data = frame.getImageBuffer().getBytes();
        int width = frame.getRowStride();
        int height = frame.getHeight();
        // Padding per row: with width 4000 and row stride 4032 this is 32, while the variable
        // width holds the stride.
        int widthStride = width - frame.getWidth();
        int cameraOri = frame.getJpegOrientation();
        // True only for 90 and 270, so 0 and 180 give false.
        boolean isOrientationWH = (cameraOri == 90 || cameraOri == 270);

        YuvImageUtil yuvImageUtil = new YuvImageUtil();
        yuvImageUtil.flipNV21(data, width, height, widthStride, isOrientationWH);
    }

    private void mirrorJpeg(FrameInfo frame) {
        AppLog.logInfo("PostProcess", "MirrorFilter, mirrorJpeg not implemented yet, do nothing.");
    }

    @Override
    public void process(FrameInfo frame){
        long startMS = System.currentTimeMillis();
        if (frame.getFormat() == ImageFormat.YUV_420_888) {
            rotateYuv(frame);
        } else if (frame.getFormat() == ImageFormat.JPEG) {
            mirrorJpeg(frame);
        }

        AppLog.logInfo("PostProcess", "[performance] MirrorFilter cost time " +
                (System.currentTimeMillis() - startMS) + " ms.");
    }
}
