/*
 * Names the in-app purchase store. getIssuesAppendix maps AMAZON to its own flag element and every
 * other value to the Google Play element; passing null throws NullPointerException at the switch.
 */
package com.evsanor.pressreader.android.core.iap.model;

public enum IapType {
    GOOGLE_PLAY,
    AMAZON;

    public static String getIssuesAppendix(IapType iapType) {
        String iapTypeTag;

        switch (iapType) {
            case AMAZON:
                iapTypeTag = "<amazon-store>1</amazon-store>";
                break;
            case GOOGLE_PLAY:
            default:
                iapTypeTag = "<google-store>1</google-store>";
        }

        return iapTypeTag;
    }
}
