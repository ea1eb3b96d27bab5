// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves: the token URL's response headers.
package com.janrain.android.engage.net.async;

public class HttpResponseHeaders {
}
