/*
 * A stand-in of Google Play services' common.api.PendingResult (not served by Maven Central): a result that is
 * worked out later and handed to a callback on the looper of the thread that set the callback (the main looper
 * when that thread has none).
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units);
}
