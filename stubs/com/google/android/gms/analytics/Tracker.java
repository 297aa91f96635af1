/*
 * A plain stand-in of Google Analytics' Tracker (com.google.android.gms:play-services-analytics, not served by
 * Maven Central). Analytics is not rebuilt here: the tracker takes the app's settings and hits, and nothing
 * leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker(String trackingId) {
    }

    public void setSampleRate(double sampleRate) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
