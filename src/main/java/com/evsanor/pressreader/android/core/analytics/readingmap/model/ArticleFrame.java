/*
 * Records one reading-map frame for the article view as a list of items. Each item holds the id of
 * a shown element, with the offset and size of its visible area and the share of it that was
 * visible. Callers add items, and then serialize turns the frame's timing fields from BaseFrame
 * and every item, in the order added, into one JSON object.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFrame extends BaseFrame {
    protected final ArrayList<Item> mItems;

    public ArticleFrame() {
        mItems = new ArrayList<>();
    }

    /**
     * Creates the item, appends it so that serialize emits it in call order, and returns it. On
     * the returned item only the visible area size stays writable; the other values are fixed
     * here.
     */
    public Item addItem(String id, float visibleAreaOffset, float visibleAreaSize, float visibilityRate) {
        Item item = new Item(id, visibleAreaOffset, visibleAreaSize, visibilityRate);
        mItems.add(item);
        return item;
    }

    @Override
    public JSONObject serialize() throws JSONException {
        JSONObject frame =  new JSONObject();
        // readingDuration is written for article frames only; NewspaperFrame.serialize leaves it
        // out.
        frame.put("startTime", mStartTime);
        frame.put("duration", mDuration);
        frame.put("readingDuration", mReadingDuration);
        JSONArray array = new JSONArray();
        for (Item item : mItems) {
            array.put(item.serialize());
        }
        frame.put("items", array);
        return frame;
    }

    @Override
    public boolean isValid() {
       // A frame is valid only once at least one item has been added. ReadingMapEntity.isValid
       // depends on this check for every frame it holds.
       return mItems.size() > 0;
    }

    public static class Item {
        public final String mId;
        public float mVisibleAreaSize;
        public final float mVisibilityRate;
        public final float mVisibleAreaOffset;

        private Item(String id, float visibleAreaOffset, float visibleAreaSize, float visibilityRate) {
            mId = id;
            mVisibleAreaOffset = visibleAreaOffset;
            mVisibleAreaSize = visibleAreaSize;
            mVisibilityRate = visibilityRate;
        }

        public JSONObject serialize() throws JSONException {
            JSONObject item = new JSONObject();
            item.put("id", mId);
            item.put("visibleAreaOffset", mVisibleAreaOffset);
            item.put("visibleAreaSize", mVisibleAreaSize);
            item.put("visibilityRate", mVisibilityRate);
            return item;
        }

    }
}
