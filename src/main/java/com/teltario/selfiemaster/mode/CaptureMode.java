/*
 * Distinguishes still photo capture from video recording.
 */
package com.teltario.selfiemaster.mode;

public enum CaptureMode {
    CAMERA,
    VIDEO
}
