// Stand-in for the Gigya socialize SDK, which no registry serves: an error response, of which the app reads nothing.
package com.gigya.socialize;

public class GSResponse {
    public GSResponse(int errorCode, String errorMessage) {
    }
}
