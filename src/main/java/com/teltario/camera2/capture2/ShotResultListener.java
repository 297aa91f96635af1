/*
 * Receives the outcome of a metering task such as AfLockTask, one callback per result kind.
 */
package com.teltario.camera2.capture2;

import com.teltario.camera2.capture4.MeteringRequest;

public interface ShotResultListener {
    void onSuccess(MeteringRequest request);
    void onError(MeteringRequest request);
    void onInterrupted(MeteringRequest request);
}
