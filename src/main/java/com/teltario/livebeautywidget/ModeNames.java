/*
 * Lists printable names for four modes, indexed from UNKNOWN at 0.
 */
package com.teltario.livebeautywidget;

public class ModeNames {
    public static final String MODE_NAMES[] = {"UNKNOWN", "WIDGET_MODE",
                                               "NOTIFICATION_MODE", "PERMISSION_CHECK_MODE"};
}
