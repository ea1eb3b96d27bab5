/*
 * Declares the analytics calls the app makes, from opening a replica or text issue to raw page
 * views and categorized events, so several back ends can share one interface.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import java.util.Date;

public interface AnalyticsTracker {
	void start(Context ctx);
    void replicaOpen(String cid, Date issueDate);
    void replicaPage(String cid, Date issueDate, int pageNumber);
    void textOpen(String cid, Date issueDate);
    void textArticle(String cid, Date issueDate, int pageNumber, String articleTitle);
    void webPage(String url);
    void webArticle(String articleTitle, Date articleDate, String referrer);
    void pageView(String path);
	void event(String category, String action, String label, int value);
}
