/*
 * Shared base for reading-map frames. It holds the start time and duration strings and the reading
 * duration that callers set, and it declares the serialize and isValid pair that each frame type
 * implements for ReadingMapEntity.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFrame {
    protected String mStartTime;
    protected String mDuration;
    protected long mReadingDuration;
    protected ArrayList<String> mActions;

    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public void setReadingDuration(long readingDuration) {
        this.mReadingDuration = readingDuration;
    }

    public abstract JSONObject serialize() throws JSONException;
    public abstract boolean isValid();
}
