/*
 * A stand-in of Google Tag Manager's ContainerHolder (com.google.android.gms:play-services-tagmanager, not served
 * by Maven Central): holds the container loaded last; refresh() loads it again from its local file and tells the
 * listener.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

public interface ContainerHolder extends Result {
    Container getContainer();

    void refresh();

    void setContainerAvailableListener(ContainerAvailableListener listener);

    interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }
}
