/*
 * Loads a package whitelist from BeautyLiveDb on a background thread and answers membership
 * queries against it. On weak devices the first Facebook entry is dropped before the list is
 * stored. loadAsync stores the listener, then starts a thread that loads the list and calls
 * onLoaded on that same thread. clear nulls the context, listener and list under the instance
 * lock. A load that finishes after clear therefore stores nothing, and a listener cleared before
 * the callback is not called.
 */
package com.teltario.selfiemaster;

import android.content.Context;
import android.util.Log;

import com.teltario.selfiemaster.beautylive.BeautyLiveDb;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.devicecheck.AppConfig;

import java.util.List;

public class FacebookAppFilter {
    private LoadListener listener;
    private List<String> installedApps;
    private Context context;

    public interface LoadListener {
        void onLoaded();
    }

    public FacebookAppFilter(Context context) {
        this.context = context;
    }

    private void removeFacebookIfLowEnd(List<String> apps) {
        float frequency = DeviceInfo.getMaxCpuFrequency();
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        float memory = DeviceInfo.getTotalMemoryGb(ctx);
        Log.v("SelfieMaster", "customizeForFacebook CpuFrequency = " + frequency + ", MemorySize = " + memory);
        // Both bounds are inclusive. A frequency of exactly 1.3 or a memory value of exactly 1.0
        // is enough to remove the entry.
        if (frequency <= 1.3f || memory <= 1.0f) {
            String facebookPackageName = findFacebook(apps);
            if (facebookPackageName != null) {
                apps.remove(facebookPackageName);
            }
        }
    }

    /**
     * Matches a substring in any case and returns only the first hit. Any later matching entries
     * stay in the list.
     */
    private String findFacebook(List<String> apps) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).toLowerCase().contains("facebook")) {
                return apps.get(i);
            }
        }
        return null;
    }

    private void loadInstalledApps() {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        List<String> apps = BeautyLiveDb.getWhiteListPackages(ctx);
        // A null list skips filtering and leaves installedApps null, so every query answers false.
        if (apps != null) {
            removeFacebookIfLowEnd(apps);
        }
        // The context is rechecked under the lock so that a clear() running during the load wins
        // and the loaded list is discarded.
        synchronized (this) {
            if (context != null) {
                installedApps = apps;
            }
        }
    }

    public synchronized void clear() {
        listener = null;
        context = null;
        installedApps = null;
    }

    public void loadAsync(LoadListener listener) {
        this.listener = listener;

        new Thread() {
            @Override
            public void run() {
                loadInstalledApps();
                LoadListener currentListener = FacebookAppFilter.this.listener;
                if (currentListener != null) {
                    currentListener.onLoaded();
                }
            }
        }.start();
    }

    public boolean containsPackage(String packageName) {
        // Answers false both before the load completes and after clear.
        if (installedApps == null) {
            return false;
        }
        for (String app : installedApps) {
            // An entry equal to "sg.bigo.live" in any case is skipped unless the AppConfig feature
            // flag is on. A query for it then returns false.
            if (app.equalsIgnoreCase("sg.bigo.live") && !AppConfig.getInstance().getFeatureEnabled()) {
                continue;
            }
            if (app.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
