/*
 * Describes a purchasable item with a name, a SKU and three flags, plus an optional subscription
 * start date. The constructor receives the start as a string count of days and turns it into a
 * Date that many days before the current time. It does this only for subscriptions with a
 * non-blank value that parses as an int; in every other case the date stays null.
 */
package com.evsanor.pressreader.android.model;

import java.util.Calendar;
import java.util.Date;

public class IapProduct {
	private String mName;
	private String mSku;
	private boolean mIsSubscription;
	private boolean mNonConsumable;
	private boolean mRenewable;
	private Date mSubscriptionStartDate;
	
	/**
	 * Builds a non-subscription with all flags false, so no start date is computed from the "0".
	 */
	public static IapProduct createTestProduct(String sku) {
		IapProduct product = new IapProduct("Test product " + sku, sku, false, false, false, "0");
		return product;
	}
	
	public IapProduct(String name, String sku, boolean isSubscription, 
			boolean nonConsumable, boolean renewable, String subscriptionStartDate) {
		
		this.mName = name;
		this.mSku = sku;
		this.mIsSubscription = isSubscription;
		this.mNonConsumable = nonConsumable;
		this.mRenewable = renewable;
		
		// For example, "30" gives a date 30 days before now; a non-numeric string parses to -1 and
		// leaves the date null, as does "-1" itself.
		if (mIsSubscription && !Extensions.isNullOrEmpty(subscriptionStartDate)) {
			int subscriptionDaysCount = Extensions.tryParse(subscriptionStartDate, -1);
			if (subscriptionDaysCount != -1) {
				try {
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, -subscriptionDaysCount);
					mSubscriptionStartDate = calendar.getTime();
				} catch (Exception e) {
					// skip start date
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getName() {
		return mName;
	}
	
	public String getSku() {
		return mSku;
	}
	
	public boolean isSubscription() {
		return mIsSubscription;
	}
	
	public boolean isNonConsumable() {
		return mNonConsumable;
	}
	
	public boolean isRenewable() {
		return mRenewable;
	}
	
	public Date getSubscriptionStartDate() {
		return mSubscriptionStartDate;
	}
}
