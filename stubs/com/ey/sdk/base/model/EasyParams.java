// Stand-in for the SDK core that hosts the plug-in (not served by any registry): only what the plug-in calls.
package com.ey.sdk.base.model;

import java.util.HashMap;

/** A plug-in's settings, as the host reads them from its configuration. */
public class EasyParams {
    private final HashMap<String, String> values = new HashMap<>();

    public EasyParams put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }
}
