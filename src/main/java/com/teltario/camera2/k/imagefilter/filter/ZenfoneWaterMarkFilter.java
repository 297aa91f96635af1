/*
 * Stamps a device-specific watermark into YUV_420_888 frames in place, choosing among three
 * WaterMarkRenderer draw methods by matching Build.DEVICE against device codes with countMatches.
 * The branches are tried in order and the first match wins; a device that matches none gets
 * drawZenfone5Common. Non-YUV frames skip drawing, and the elapsed time is logged in every case.
 */
package com.teltario.camera2.k.imagefilter.filter;

import android.graphics.ImageFormat;
import android.os.Build;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.postprocess.chain.Filter;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.WaterMarkRenderer;

public class ZenfoneWaterMarkFilter extends Filter {

    private void addWaterMark(FrameInfo frame) {
        String deviceName = Build.DEVICE;
        int cameraOri = frame.getJpegOrientation();
        WaterMarkRenderer waterMarkRenderer = WaterMarkRenderer.getInstance();
        // Because includedString counts 1 and a miss returns 0, each ">= 1" test passes exactly
        // when the device name contains the code, ignoring case; the second argument only raises
        // the count.
        if (countMatches(deviceName, "Z01R", "ASUS") >= 1
                || countMatches(deviceName, "X00QD", "ASUS") >= 1) {
            waterMarkRenderer.drawZenfone5AiCamera(frame.getImageBuffer().getBytes(),
                    frame.getRowStride(),
                    frame.getRowCount(),
                    cameraOri,
                    0);
        } else if ((countMatches(deviceName, "Z01KD", "ASUS") >= 1
                || countMatches(deviceName, "X00LD", "ASUS") >= 1)) {
            waterMarkRenderer.drawZenfone4(frame.getImageBuffer().getBytes(),
                    frame.getRowStride(),
                    frame.getRowCount(),
                    cameraOri,
                    0);
        } else if (countMatches(deviceName, "shamu", "") >= 1) {
            waterMarkRenderer.drawZenfone5AiCamera(frame.getImageBuffer().getBytes(),
                    frame.getRowStride(),
                    frame.getRowCount(),
                    cameraOri,
                    0);
        } else {
            waterMarkRenderer.drawZenfone5Common(frame.getImageBuffer().getBytes(),
                    frame.getRowStride(),
                    frame.getRowCount(),
                    cameraOri,
                    0);
        }
    }

    /**
     * Case-insensitive substring count: returns 0 when input is null, when candidates is null or
     * empty, or when includedString is given but absent; otherwise 1 for a non-null includedString
     * plus 1 for each non-null candidate found. Example: input "abc_z01r" with includedString
     * "Z01R" and one candidate "xyz" gives 1.
     */
    int countMatches(String input, String includedString, String... candidates) {
        int count = 0;

        if (input == null || candidates == null || candidates.length <= 0) {
            // no need to check
            return count;
        }
        String inputUpper = input.toUpperCase();

        // A null includedString skips this gate, so only candidates are counted.
        if (includedString != null) {
            if (inputUpper.contains(includedString.toUpperCase()))
                count++;
            else
                return 0;
        }

        for (String candidate : candidates) {
            if (candidate != null && inputUpper.contains(candidate.toUpperCase())) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void process(FrameInfo frame){
        long startTime = System.currentTimeMillis();
        if (frame.getFormat() == ImageFormat.YUV_420_888) {
            addWaterMark(frame);
        }

        AppLog.logInfo("PostProcess", "[performance] ZenfoneWaterMarkFilter " +
                (System.currentTimeMillis() - startTime) + " ms");
    }
}
