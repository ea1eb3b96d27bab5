/*
 * Reports reading activity to Google Analytics by turning each replica and text call into a
 * page-view path and passing events through. start must run first: it fetches the tracker, opens a
 * session and sets visitor-scope custom variables. Until then, pageView and event do nothing.
 * Tracking calls are queued on a single background thread, so hits go out in the order they were
 * made, and any exception they throw is printed rather than passed on.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleAnalytics implements AnalyticsTracker {
	/**
	 * Scope codes passed as the last argument of setCustomVar.
	 */
	public static final int SCOPE_VISITOR=1, SCOPE_SESSION=2, SCOPE_PAGE=3;
	
	private GoogleAnalyticsTracker tracker;
	private final ExecutorService tpe = Executors.newSingleThreadExecutor();
	
	@Override
	public void replicaOpen(String cid, Date issueDate) {
		
		pageView("/pressreader/read/page");
	}

	@Override
	public void replicaPage(String cid, Date issueDate, int pageNumber) {
		// Page 3, for example, becomes /pressreader/read/page/3.
		pageView("/pressreader/read/page" + "/" + pageNumber);

	}

	@Override
	public void textOpen(String cid, Date issueDate) {
		pageView("/pressreader/read/text");

	}

	@Override
	public void textArticle(String cid, Date issueDate, int pageNumber,
			String articleTitle) {
		pageView("/pressreader/read/text");
	}

	@Override
	public void webPage(String url) {
	}

	@Override
	public void webArticle(String articleTitle, Date articleDate,
			String referrer) {
	}
	
	@Override
	public void event(final String category, final String action, final String label, final int value) {
		if (tracker != null) {
			if (tpe == null)
			{
				try 
				{
					tracker.trackEvent(category, action,label,value);			
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				tpe.submit(new Runnable() 
				{
					@Override
					public void run() 
					{
						try 
						{
							tracker.trackEvent(category, action,label,value);			
						} 
						catch (Throwable e) 
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	@Override
	public void pageView(final String view) {
		if (tracker != null) {
			// Session-dependent variables are set on the caller's thread before the page view is
			// queued, and only when an active Service exists.
			Service svc = Service.getActive();
			if (svc != null)
			{
				tracker.setCustomVar(5, "Registration Type", svc.isImplicitlyActivated() ? "Device" : "Registered user", SCOPE_PAGE);
				tracker.setCustomVar(5, "Host", svc.getUrl(), SCOPE_PAGE);
			}
			if (tpe == null)
			{
				try 
				{
					tracker.trackPageView(view);				
				} catch (Throwable e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				tpe.submit(new Runnable() 
				{
					@Override
					public void run() 
					{
						try 
						{
							tracker.trackPageView(view);
						} 
						catch (Throwable e) 
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	@Override
	public void start(Context ctx) {
		if (tracker == null) {
			// The tracker and its debug flag are set up once; later start calls reuse it but still
			// open a new session.
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.setDebug(GApp.sInstance.getAppConfiguration().isDebugMode());
		}
		// The second argument is the library's automatic dispatch interval.
		tracker.startNewSession(GApp.sInstance.getAppConfiguration().getGoogleAnalyticsWebId(), 10, ctx);
		
		// Setup custom Vars
		tracker.setCustomVar(1, "Platform", "Android", SCOPE_VISITOR);
		tracker.setCustomVar(2, "Device", GeneralInfo.getSystemManufacturer()+" "+GeneralInfo.getSystemModel(), SCOPE_VISITOR);
		tracker.setCustomVar(3, "OS-version", Build.VERSION.RELEASE, SCOPE_VISITOR);
		tracker.setCustomVar(4, "App-version", GeneralInfo.getAppVersion(), SCOPE_VISITOR);
		
		// Records one launch event per start, with no label and -1 as its value.
		event("Application Android", "Launch Android", null, -1);

	}

}
