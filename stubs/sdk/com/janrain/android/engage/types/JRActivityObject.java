// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves: an activity to publish.
package com.janrain.android.engage.types;

public class JRActivityObject {
}
