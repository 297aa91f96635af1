/*
 * Singleton that loads one GTM container, picked by the debugContainer flag, and reads a content
 * update version number from it. Callers run initialize first so the holder is cached, and
 * getUpdateVersion then fetches it from ContainerCache by the same ID.
 */
package com.teltario.selfiemaster.gtm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

public class ContentUpdateModule extends GtmModuleBase {
    private static final String containerId =
            debugContainer ? "GTM-K74KSRG"
                           : "GTM-NP3QX7C";

    private static volatile ContentUpdateModule instance = null;
    /**
     * Double-checked locking on the volatile field creates at most one instance, even when several
     * threads make the first call at once.
     */
    public static ContentUpdateModule getInstance() {
        if(instance == null) {
            synchronized (ContentUpdateModule.class) {
                if(instance == null) {
                    instance = new ContentUpdateModule();
                }
            }
        }
        return instance;
    }

    private ContentUpdateModule() { }

    public void initialize(Context context, GtmListener listener) {
        super.loadContainer(context, containerId, listener);
    }

    /**
     * If the container is not yet available, this returns -1. A missing cache entry, or a value
     * that is empty or not numeric, throws, is caught and logged, and also gives -1.
     */
    public int getUpdateVersion() {
        Log.d("GtmModule", "getUpdateVersion");
        int rtnVersion = -1;
        try {
            ContainerHolder container = ContainerCache.getContainer(containerId);
            Container acontainer = container.getContainer();
            if(acontainer != null) {
                String strUpdateVersion = acontainer.getString("content_update_version");
                rtnVersion = Integer.parseInt(strUpdateVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtnVersion;
    }
}
