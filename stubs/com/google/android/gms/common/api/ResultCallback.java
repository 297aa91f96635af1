/*
 * A stand-in of Google Play services' common.api.ResultCallback (not served by Maven Central), part of the local
 * Tag Manager replacement in com.google.android.gms.tagmanager.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
