/*
 * Requests hot-zone details from the service and tracks hot-zone status for observers.
 * getHotZoneInfo wires SAX end-text listeners to three response elements, sends the request and
 * returns the filled HotzoneInfo, or null if sending throws. HotzoneObservable broadcasts a status
 * and a network-changed flag to every registered HotzoneObserver. The controller's volatile fields
 * let other threads read the last status and country without locking.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.database.Observable;
import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;

public class HotzoneController
{	
	private volatile boolean mNotifyAsChanged;
	private volatile String mCurrentCountry;
	private final HotzoneObservable mObservable = new HotzoneObservable();
	private volatile boolean mRunning;
	private final static int RELOAD = 0x0001;
	private volatile int mLastDelay;
	/**
	 * Starts as Active, so getLastStatus returns Active until something else assigns it.
	 */
	private volatile Status mLastStatus = Status.Active;
	private volatile long mLastCall;
	private volatile String mLastNetwork;
		
	public HotzoneInfo getHotZoneInfo(Service service)
	{
		// Final because the anonymous listeners below write into it.
		final HotzoneInfo hotzoneInfo = new HotzoneInfo();	
		HttpRequestHelper helper = new HttpRequestHelper("get-hotzone-info");	
		helper.getResponseElement().getChild("sponsorship").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				// Integer.valueOf throws NumberFormatException if the body is not a decimal
				// integer.
				hotzoneInfo.sponsorship = Integer.valueOf(body);
			}			
		});
		helper.getResponseElement().getChild("hotzone-logo").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				hotzoneInfo.logo = body;
			}			
		});
		helper.getResponseElement().getChild("hotzone-message").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				hotzoneInfo.hotZoneMessage = body;
			}			
		});
		try
		{
			helper.sendRequest(service);
		}
		catch (Exception exp)
		{
			// Any failure yields null rather than a partly filled object, so callers must check
			// for null.
			return null;
		}
		return hotzoneInfo;
	}	
	
	public static enum Status
	{
		NotAvailable,
		Active,
		Disabled,
		Busy;
	}
	
	public static interface HotzoneObserver
	{
		public void onChanged(Status status, boolean isNetworkChanged);
	}
		
	private class HotzoneObservable extends Observable<HotzoneObserver>
	{
		public void onChangedAll(Status status, boolean isNetworkChanged)
		{
			synchronized(mObservers)
			{
				for (HotzoneObserver o: mObservers)
				{
					// Caught per observer so that one throwing observer doesn't stop the rest from
					// being notified.
					try
					{
						o.onChanged(status, isNetworkChanged);
					}
					catch (Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}
		}		
		
		public boolean isEmpty()
		{
			return mObservers.isEmpty();
		}
	}

	public Status getLastStatus() {
		return mLastStatus;
	}

	public String getCurrentCountry() {
		return mCurrentCountry;
	}
}
