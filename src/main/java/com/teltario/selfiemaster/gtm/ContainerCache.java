/*
 * Process-wide static map from container ID to ContainerHolder; a missing key and a stored null
 * both read back as null, which GtmModuleBase treats as not loaded.
 */
package com.teltario.selfiemaster.gtm;

import com.google.android.gms.tagmanager.ContainerHolder;

import java.util.HashMap;

public class ContainerCache {
    /* GTM containers cache */
    private static HashMap<String, ContainerHolder> containers = new HashMap<>();

    static public ContainerHolder getContainer(String name) {
        return containers.get(name);
    }

    static public void putContainer(String name, ContainerHolder container) {
        containers.put(name, container);
    }
}
