/*
 * Lists flash choices: off, on, automatic, torch and red-eye reduction.
 */
package com.teltario.selfiemaster.camera.params;

public enum FlashMode {
    FLASH_OFF,
    FLASH_ON,
    FLASH_AUTO,
    FLASH_TORCH,
    FLASH_RED_EYE
}
