/*
 * Holds a single public Type string and has no behavior.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap.model;

public class ReadingMapActions {
    public String Type;
}
