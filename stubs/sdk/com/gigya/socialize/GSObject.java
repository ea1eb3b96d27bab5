// Stand-in for the Gigya socialize SDK, which no registry serves: a map of string values.
package com.gigya.socialize;

import java.util.HashMap;
import java.util.Map;

public class GSObject {
    private final Map<String, String> mValues = new HashMap<String, String>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    /** Throws for a missing key, as the app's callers expect. */
    public String getString(String key) {
        if (!mValues.containsKey(key)) {
            throw new IllegalArgumentException("GSObject has no key " + key);
        }
        return mValues.get(key);
    }
}
