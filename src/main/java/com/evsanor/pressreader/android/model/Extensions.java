/*
 * Static string helpers that parse with a fallback value instead of throwing, and that check for
 * blank strings and case-insensitive substrings while tolerating null.
 */
package com.evsanor.pressreader.android.model;

public class Extensions {
	/**
	 * Null or malformed input such as "12a" returns defaultVal, because Integer.parseInt throws
	 * NumberFormatException in both cases.
	 */
	public static int tryParse(String value, int defaultVal) {
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        return defaultVal;
	    }
	}	
	
	public static double tryParse(String value, double defaultVal) {
	    if (value == null) {
	        return defaultVal;
	    }
	    try {
	        return Double.parseDouble(value);
	    } catch (NumberFormatException e) {
	        return defaultVal;
	    }
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, and false for anything
	 * else, null included.
	 */
	public static boolean tryParse(String value, boolean defaultVal) {
	    try {
	        return java.lang.Boolean.parseBoolean(value);
	    } catch (NumberFormatException e) {
	        return defaultVal;
	    }
	}
	
	/**
	 * A whitespace-only string such as "  " counts as empty.
	 */
	public static boolean isNullOrEmpty(String s) {
		return (s == null || s.trim().equals(""));
	}

	/**
	 * Returns false when either argument is null; both sides are lower-cased before the contains
	 * check.
	 */
	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}
}
