package com.evsanor.pressreader.android.core.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
	/**
	 * Opens an uncached http or https connection; a POST one is ready for its request body.
	 */
	public static HttpURLConnection createConnectionInstance(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Answers of login calls must not be served from a cache.
		conn.setUseCaches(false);
		conn.setRequestMethod(method);
		// Only a POST may write a body; getOutputStream needs doOutput set.
		conn.setDoOutput("POST".equals(method));
		return conn;
	}
}
