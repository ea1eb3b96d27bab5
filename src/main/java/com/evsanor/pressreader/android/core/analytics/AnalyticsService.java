/*
 * Sends each reading or navigation event to two back ends. The first is an optional tracker in
 * mProvider, which start creates only when Google Analytics is enabled. The second is the static
 * AdobeOmniture helper, which ignores calls until start has configured it. Page-like events become
 * Omniture view paths, events pass through unchanged, and webPage and webArticle reach only the
 * optional tracker.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import com.evsanor.pressreader.android.GApp;

import java.util.Date;

public class AnalyticsService implements AnalyticsTracker {
	/**
	 * Null until start runs with Google Analytics enabled; each method checks it, so calls made
	 * before start still reach Omniture.
	 */
	private AnalyticsTracker mProvider;

	@Override
	public void replicaOpen(String cid, Date issueDate) {
		if (mProvider != null) {
			mProvider.replicaOpen(cid, issueDate);
		}
		AdobeOmniture.view("/pressreader/read/page");
	}

	@Override
	public void replicaPage(String cid, Date issueDate, int pageNumber) {
		if (mProvider != null) {
			mProvider.replicaPage(cid, issueDate, pageNumber);
		}
		// The page number is appended with no separator, so page 3 is reported as
		// /pressreader/read/page3.
		AdobeOmniture.view("/pressreader/read/page" + pageNumber);
	}

	@Override
	public void textOpen(String cid, Date issueDate) {
		if (mProvider != null) {
			mProvider.textOpen(cid, issueDate);
		}
		AdobeOmniture.view("/pressreader/read/text");
	}

	@Override
	public void textArticle(String cid, Date issueDate, int pageNumber,
			String articleTitle) {
		if (mProvider != null) {
			mProvider.textArticle(cid, issueDate, pageNumber, articleTitle);
		}
		AdobeOmniture.view("/pressreader/read/text");
	}

	@Override
	public void webPage(String url) {
		if (mProvider != null) {
			mProvider.webPage(url);
		}
	}

	@Override
	public void webArticle(String articleTitle, Date articleDate,
			String referrer) {
		if (mProvider != null) {
			mProvider.webArticle(articleTitle, articleDate, referrer);
		}
	}

	@Override
	public void pageView(String pageURL) {
		if (mProvider != null) {
			mProvider.pageView(pageURL);
		}
		AdobeOmniture.view(pageURL);
	}

	@Override
	public void event(String category, String action, String label, int value) {
		if (mProvider != null) {
			mProvider.event(category, action, label, value);
		}
		AdobeOmniture.event(category, action, label, value);
	}

	@Override
	public void start(Context ctx) {
		if (GApp.sInstance.getAppConfiguration().isEnableGoogleAnalytics()) {
			mProvider = new GoogleAnalytics();
			mProvider.start(ctx);
		}
		if (GApp.sInstance.getAppConfiguration().isEnableOmniture()) {
			AdobeOmniture.configureAppMeasurement(ctx);
		}
	}

}
