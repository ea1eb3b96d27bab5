/*
 * Undoes percent-encoding for a fixed set of reserved and unsafe URL characters, applied after
 * standard URL decoding when reading an input parameter.
 */
package com.evsanor.pressreader.android.core.utils;

import java.net.URLDecoder;
import java.util.HashMap;

public class UrlEscapeUtils {

    /**
     * Maps each uppercase escape sequence to its literal character; lowercase forms such as %2f
     * are not in the table.
     */
    private static HashMap<String, String> sEscapeRules = new HashMap<String, String>();
    
    static {
        sEscapeRules.put("%20", " ");
        sEscapeRules.put("%22", "\"");
        sEscapeRules.put("%3C", "<");
        sEscapeRules.put("%3E", ">");
        sEscapeRules.put("%23", "#");
        sEscapeRules.put("%25", "%");
        sEscapeRules.put("%7B", "{");
        sEscapeRules.put("%7D", "}");
        sEscapeRules.put("%7C", "|");
        sEscapeRules.put("%5C", "\\");
        sEscapeRules.put("%5E", "^");
        sEscapeRules.put("%7E", "~");
        sEscapeRules.put("%5B", "[");
        sEscapeRules.put("%5D", "]");
        sEscapeRules.put("%60", "`");
        sEscapeRules.put("%3B", ";");
        sEscapeRules.put("%2F", "/");
        sEscapeRules.put("%3F", "?");
        sEscapeRules.put("%3A", ":");
        sEscapeRules.put("%40", "@");
        sEscapeRules.put("%3D", "=");
        sEscapeRules.put("%26", "&");
        sEscapeRules.put("%24", "$");
    }
    
    public static String reverseEscape(String str) {
        // Each rule is replaced across the whole string in turn, in the HashMap's iteration order.
        for (String rule : sEscapeRules.keySet()) {
            str = str.replace(rule, sEscapeRules.get(rule));
        }
        return str;
    }
    
    public static String getInputParamEncoded(String value) {
        try {
            // URLDecoder has already turned '+' into spaces and decoded escapes. Any exception,
            // such as from a malformed escape or null input, leaves the value returned as it was
            // passed in.
            value = reverseEscape(URLDecoder.decode(value));
        }
        catch (Exception e) {
        }
        return value;
    }
}
