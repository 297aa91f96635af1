package com.teltario.stubs;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Test support: one emptied external storage folder for every test of a JVM, as a device has. Robolectric
 * gives each test its own folder, but the app keeps storage paths in static fields that outlive a
 * test; the DCIM public folder is put under the same root, as on a device.
 */
public final class SharedStorage {

    private SharedStorage() {
    }

    public static File reset() {
        File root = new File(System.getProperty("java.io.tmpdir"),
                "teltario-external-storage-" + ProcessHandle.current().pid());
        delete(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        return root;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
