/*
 * A stand-in of Google Tag Manager's Container (com.google.android.gms:play-services-tagmanager, not served by
 * Maven Central): the values of one container version, as read from its local file by TagManager.
 */
package com.google.android.gms.tagmanager;

import java.util.Properties;

public class Container {
    private final Properties values;

    Container(Properties values) {
        this.values = values;
    }

    /** The value of key, or "" when the container has no such key (as the library does). */
    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
