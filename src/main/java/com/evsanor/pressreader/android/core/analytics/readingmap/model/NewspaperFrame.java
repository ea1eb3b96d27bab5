/*
 * Records one reading-map frame for the page view: the issue id given at construction plus the
 * on-screen geometry of each page visible in that frame. Pages arrive in batches through addPage
 * and keep their order. serialize emits startTime, duration, issueId and a pages array, in which
 * each page is a JSON object with its position, size, scale, zoom, visibility rate and page
 * number.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewspaperFrame extends BaseFrame {
    protected final String mIssueId;
    protected final ArrayList<Page> mPages;

    public NewspaperFrame(String issueId) {
        mIssueId = issueId;
        mPages = new ArrayList<>();
    }

    /**
     * Appends every element of the array in order, so repeated calls add to the pages already held
     * rather than replacing them.
     */
    public void addPage(Page[] pages) {
        Collections.addAll(mPages, pages);
    }

    @Override
    public JSONObject serialize() throws JSONException {
        JSONObject frame = new JSONObject();
        frame.put("startTime", mStartTime);
        frame.put("duration", mDuration);
        frame.put("issueId", mIssueId);
        JSONArray pages = new JSONArray();
        for (Page page : mPages) {
            // Null slots in an added array are skipped, so the JSON pages array holds only real
            // entries.
            if(page != null) {
                pages.put(page.serialize());
            }
        }
        frame.put("pages", pages);
        return frame;
    }

    @Override
    public boolean isValid() {
        // The frame is valid once any added array has had at least one element.
        return mPages.size() > 0;
    }

    public static class Page {
        public final float mLeft;
        public final float mTop;
        public final float mWidth;
        public final float mHeight;
        public final float mScale;
        public final float mZoom;
        public final float mVisibilityRate;
        public final int mPageNumber;

        public Page(float left, float top, float width, float height, float scale, float zoom, float visibilityRate, int pageNumber) {
            mLeft = left;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mScale = scale;
            mZoom = zoom;
            mVisibilityRate = visibilityRate;
            mPageNumber = pageNumber;
        }

        public JSONObject serialize() throws JSONException {
            JSONObject page = new JSONObject();
            page.put("left", mLeft);
            page.put("top", mTop);
            page.put("width", mWidth);
            page.put("height", mHeight);
            page.put("scale", mScale);
            page.put("zoom", mZoom);
            page.put("visibilityRate", mVisibilityRate);
            page.put("pageNumber", mPageNumber);

            return page;
        }

    }
}
