/*
 * Writes a frame to disk through ImageSaver, either to a fixed path given by setOutputPath or to a
 * new file that ImageStorage creates from the frame's format.
 */
package com.teltario.camera2.k.fileoutput.filter;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.image.storage.ImageStorage;
import com.teltario.camera2.util2.AppLog;

import java.io.File;

public class SaveFileFilter extends FileOutputFilter {

    /**
     * Null until setOutputPath gets a non-null path; once it is set, every processed frame is
     * written to this same file.
     */
    File outputFile = null;

    @Override
    public void process(FrameInfo frame){
        AppLog.logInfo("PostProcess", "[SaveFileFilter] process+");
        long startMs = System.currentTimeMillis();
        // A null frame returns before the closing timing log.
        if (frame == null) {
            return;
        }

        File saveFile = (outputFile != null)?outputFile:ImageStorage.getInstance().createOutputFile(frame.getFormat());

        ImageSaver.getInstance().saveImage(frame, saveFile);

        AppLog.logInfo("PostProcess", "[SaveFileFilter] process- " + (System.currentTimeMillis() - startMs) + " ms");
    }

    public void setOutputPath(String outputPath){
        // A null path is ignored and keeps any earlier file.
        if (outputPath != null){
            outputFile = new File(outputPath);
        }
    }
}
