package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

/**
 * Escapes text for the XML bodies of server requests.
 */
public class XmlHelper {
	public static String XmlEncode(String s) {
		// Null becomes the empty string, so callers can append the result directly.
		return s == null ? "" : TextUtils.htmlEncode(s);
	}
}
