/*
 * A stand-in of Google Play services' common.api.Result (not served by Maven Central), part of the local
 * Tag Manager replacement in com.google.android.gms.tagmanager.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
