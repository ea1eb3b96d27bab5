/*
 * Collects reading-map frames for one view type and turns them into the JSON text that is pushed.
 * Frames are queued with addFrame, which signals when a batch is large enough. serializeFrames
 * yields a bare frames array for storage, while the serialize overloads wrap frames, either the
 * current ones or ones from stored arrays, in an object with the user's time, time offset and view
 * name. updateDateBeforePush must run before serialize for the time fields to appear. Instances
 * come only from the static factories, which fix the view name and type.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingMapEntity {
    private static final int RECOMMENDED_FRAME_LIST_SIZE = 30;
    public static final int TYPE_PAGES = 0;
    public static final int TYPE_ARTICLES = 1;
    public static final int TYPE_RADIO = 2;
    public static final int TYPE_SMART_FLOW = 3;
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");


    /**
     * A concurrent queue lets frames be added and iterated from different threads; its iterator
     * does not throw if frames are added during iteration.
     */
    protected final ConcurrentLinkedQueue<BaseFrame> mFrames;
    protected String mUserCurrentTime;
    protected String mUserTimeOffset;
    protected final String mView;
    protected final int mType;

    private ReadingMapEntity(String view, int type) {
        mView = view;
        mFrames = new ConcurrentLinkedQueue<>();
        mType = type;
    }

    public ConcurrentLinkedQueue<BaseFrame> getFrames() {
        return mFrames;
    }

    public void clearFrames() {
        mFrames.clear();
    }

    /**
     * Always enqueues the frame. Returns true once the queue holds RECOMMENDED_FRAME_LIST_SIZE
     * (30) or more frames, for example on the 30th call on an empty queue, as a cue to flush.
     */
    public boolean addFrame(BaseFrame frame) {
        mFrames.add(frame);
        return mFrames.size() >= RECOMMENDED_FRAME_LIST_SIZE;
    }

    /**
     * Returns only the JSON array of frames, without the envelope, in the form that
     * serialize(ArrayList) later reads back. Returns null if any frame fails to serialize.
     */
    public String serializeFrames() {
        try {
            JSONArray framesList = new JSONArray();
            for (BaseFrame frame : mFrames) {
                framesList.put(frame.serialize());
            }
            return framesList.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String serialize() {
        try {
            JSONArray framesList = new JSONArray();
            for (BaseFrame frame : mFrames) {
                framesList.put(frame.serialize());
            }

            return serialize(framesList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each string must be the text of a JSON array. Their elements are joined in order, so strings
     * holding 2 and 3 frames give one frames array of 5. A single malformed string makes the whole
     * result null.
     */
    public String serialize(ArrayList<String> pendingFrames) {
        try {
            JSONArray framesList = new JSONArray();
            for (String pendingFrame : pendingFrames) {

                JSONArray frames = new JSONArray(pendingFrame);
                for (int i = 0; i < frames.length(); i++) {
                    framesList.put(frames.get(i));
                }
            }

            return serialize(framesList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String serialize(JSONArray framesList) throws JSONException {
        JSONObject entity = new JSONObject();
        // org.json drops a key whose value is null, so userCurrentTime and userTimeOffset are
        // absent until updateDateBeforePush has run.
        entity.put("userCurrentTime", mUserCurrentTime);
        entity.put("userTimeOffset", mUserTimeOffset);
        entity.put("view", mView);
        entity.put("frames", framesList);
        return entity.toString();
    }

    public int getType() {
        return mType;
    }

    public void updateDateBeforePush() {
        Calendar cal = Calendar.getInstance();
        mUserCurrentTime = sDateFormat.format(cal.getTime());
        // Offset in minutes with the sign flipped, for example UTC+2 gives -120. ZONE_OFFSET
        // plus DST_OFFSET includes daylight saving.
        mUserTimeOffset = String.valueOf(-(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000);
    }

    public static ReadingMapEntity createEntity(int type) throws IllegalArgumentException{

        switch (type) {
            case TYPE_PAGES:
                return createNewspaperEntity();
            case TYPE_ARTICLES:
                return createArticleEntity();
            case TYPE_RADIO:
                return createRadioEntity();
            // Smart flow shares the article entity, so getType on the result reports
            // TYPE_ARTICLES, not TYPE_SMART_FLOW.
            case TYPE_SMART_FLOW:
                return createArticleEntity();
        }

        throw new IllegalArgumentException();
    }

    public static ReadingMapEntity createNewspaperEntity() {
        return new ReadingMapEntity("Pages", TYPE_PAGES);
    }

    public static ReadingMapEntity createArticleEntity() {
        return new ReadingMapEntity("Articles", TYPE_ARTICLES);
    }

    public static ReadingMapEntity createRadioEntity() {
        return new ReadingMapEntity("Radio", TYPE_RADIO);
    }

    public boolean isValid() {
        boolean valid = true;

        // An empty entity is invalid, and a single invalid frame makes the whole entity invalid.
        valid &= getFrames().size() > 0;
        for (BaseFrame frame : getFrames()) {
            valid &= frame.isValid();
        }
        return valid;
    }
}
