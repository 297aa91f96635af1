/*
 * Shared loading logic for GTM container modules. loadContainer queues the caller's listener and
 * then either starts an asynchronous Tag Manager load or refreshes a holder that is already
 * cached. The load result caches the holder and tells every queued listener whether it succeeded
 * or failed. Notifying empties the queue, so each queued entry hears one outcome.
 */
package com.teltario.selfiemaster.gtm;

import android.content.Context;
import android.util.Log;

import com.teltario.camera2.util2.SystemPropertyReader;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

abstract public class GtmModuleBase {
    /**
     * Compares the property value, read with default "0", against "1"; subclasses use it to pick
     * their container ID at class load.
     */
    static protected final boolean debugContainer = SystemPropertyReader.getStringWithDefault("debug.beautylivegtm", "0").equals("1");

    /**
     * Listeners waiting for the next outcome; guarded by this and cleared after every
     * notification.
     */
    private ArrayList<GtmListener> pendingListeners = new ArrayList<>();

    private void notifyPendingLoaded() {
        synchronized (this) {
            for (GtmListener l : pendingListeners) {
                l.onLoaded();
            }
            pendingListeners.clear();
        }
    }

    private void addPendingListener(GtmListener l) {
        synchronized (this) {
            pendingListeners.add(l);
        }
    }

    private void notifyPendingFailed() {
        synchronized (this) {
            for (GtmListener l : pendingListeners) {
                l.onFailed();
            }
            pendingListeners.clear();
        }
    }

    /**
     * Without a cached holder, this requests a non-default container with no default resource and
     * waits up to 2000 ms for the result. Otherwise it refreshes the cached holder, and the queued
     * listener then hears only through containerCallback.
     */
    protected void loadContainer(Context context, final String containerName, GtmListener listener) {
        addPendingListener(listener);

        if(ContainerCache.getContainer(containerName) == null) {
            // No default container resource (-1)
            TagManager.getInstance(context)
                    .loadContainerPreferNonDefault(containerName, -1)
                    .setResultCallback(new ResultCallback<ContainerHolder>() {
                        @Override
                        public void onResult(ContainerHolder containerHolder) {
                            // Cached before the status check; on failure the entry is set back to
                            // null after listeners are told, so the next call starts a fresh load
                            // instead of a refresh.
                            ContainerCache.putContainer(containerName, containerHolder);
                            containerHolder.getContainer();
                            Status status = containerHolder.getStatus();
                            if (!status.isSuccess()) {
                                Log.e("GtmModule", "failure loading container");
                                notifyPendingFailed();
                                ContainerCache.putContainer(containerName, null);
                            } else {
                                // Lets later refreshes of this holder notify listeners queued by
                                // later loadContainer calls.
                                containerHolder.setContainerAvailableListener(containerCallback);
                                Log.d("GtmModule", "onResult test, containerHolder: " + containerHolder);
                                notifyPendingLoaded();
                            }
                        }
                    }, 2000, TimeUnit.MILLISECONDS);
        } else {
            ContainerHolder containerHolder = ContainerCache.getContainer(containerName);
            containerHolder.refresh();
            Log.d("GtmModule", "refresh test, containerHolder: " + containerHolder);
        }
    }

    protected ContainerRefreshCallback containerCallback = new ContainerRefreshCallback();

    /**
     * Calls onLoaded on all pending listeners each time the holder reports a container; the name
     * argument is not read.
     */
    private class ContainerRefreshCallback implements ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String name) {
            notifyPendingLoaded();
        }
    }

    public interface GtmListener {
        void onLoaded();
        void onFailed();
    }
}
