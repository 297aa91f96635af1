/*
 * Hands a fixed list of two package names, Facebook then YouTube, to a listener from a new
 * background thread. start stores the listener before starting the thread, and clear nulls it, so
 * a thread that has not yet read the field delivers nothing.
 */
package com.teltario.selfiemaster.live;

import java.util.ArrayList;
import java.util.List;

public class AppLauncher {

    public interface Listener {
        void onAppsReady(List<String> packageNames);
    }

    private Listener listener;

    private void requestThirdPartyApps() {
        // The field is read once into a local, so a clear() after this point no longer stops
        // delivery.
        Listener listener = this.listener;
        if (listener == null) return;

        // Facebook package
        List<String> packages = new ArrayList<>();
        packages.add("com.facebook.katana");
        // YouTube package
        packages.add("com.google.android.youtube");

        listener.onAppsReady(packages);
    }

    public void clear() {
        listener = null;
    }

    public void start(Listener listener) {
        this.listener = listener;
        Thread thread = new Thread() {
            @Override
            public void run() {
                requestThirdPartyApps();
            }
        };
        thread.start();
    }

    /**
     * Body is empty, so the packages the controller hands over here lead to no action.
     */
    public void onPackageReady(String packageName) {
    }
}
