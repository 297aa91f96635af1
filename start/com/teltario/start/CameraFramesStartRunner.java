package com.teltario.start;

import org.robolectric.annotation.GraphicsMode;

/**
 * The start under Robolectric's legacy graphics, where the camera2 stand-in's frames reach the app's ImageReaders, so
 * that a camera2 still capture reaches its file; its screenshots show no pixels.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CameraFramesStartRunner extends StartRunner {
}
