// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves: the profile map of a signed-in user.
package com.janrain.android.engage.types;

import java.util.HashMap;

public class JRDictionary extends HashMap<String, Object> {
    public JRDictionary getAsDictionary(String key) {
        Object value = get(key);
        return value instanceof JRDictionary ? (JRDictionary) value : null;
    }

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
