/*
 * Shows purchased bundles as an expandable list: each bundle is a group, and its purchased
 * flexible cids are the children. Child rows show the newspaper title and, when present, the issue
 * date range. The dates are stored as yyyy-MM-dd strings and reformatted into the localized
 * date_format_2 pattern. getChild fills in each child's title from the bundle's cid-to-title map,
 * so getChildView reads the title that was set just before.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BundleExpandableListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "BundleExpandableListAdapter";
	private Context mContext;
	private ArrayList<Bundle> mBundles;
	private SimpleDateFormat mFormatter;
	/**
	 * Parses the stored issue dates; mFormatter writes them for display.
	 */
	private SimpleDateFormat mDateFormatter;
	
	public BundleExpandableListAdapter(Context context, ArrayList<Bundle> purchasedBundles) {
		mContext = context;
		mBundles = purchasedBundles;
		mFormatter = new SimpleDateFormat(mContext.getString(R.string.date_format_2), Locale.getDefault());
		mDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Bundle bundle = mBundles.get(groupPosition);
		// Sets the title on the stored object itself each time it is fetched, so the bundle's
		// purchased cid keeps the title as a side effect.
		PurchasedBundleCid purchasedBundleCid = bundle.getPurchasedFlexibleCids().get(childPosition);
		
		purchasedBundleCid.setTitle(bundle.getNewspaperIdTitlePair().get(purchasedBundleCid.getCid()));
		
		return purchasedBundleCid;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within their group, so a child id is unique only together with its
		// group id.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Bundle bundle = mBundles.get(groupPosition);		
		return bundle.getPurchasedFlexibleCids().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mBundles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mBundles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Recycled views are reused as they are; only the bundle name is rewritten.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Bundle bundle = (Bundle) getGroup(groupPosition);
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.purchased_bundle_list_item, null);        	
        }
		
		TextView tv = (TextView) convertView.findViewById(R.id.purchased_bundle_name);
        tv.setText(bundle.getName());
        
        return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		PurchasedBundleCid purchasedBundleCid = (PurchasedBundleCid) getChild(groupPosition, childPosition);
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.purchased_bundle_list_cid, null);        	
        }
		
		TextView tv = (TextView) convertView.findViewById(R.id.purchased_bundle_cid);
        tv.setText("   " + purchasedBundleCid.getTitle());
        
        // Rows without a start date skip the limits line.
        if (purchasedBundleCid.getIssueStartDate() != null) {
	        try {
	        	tv = (TextView) convertView.findViewById(R.id.purchased_bundle_limits);
	        	String startDate =  purchasedBundleCid.getIssueStartDate();
	        	String endDate =  purchasedBundleCid.getIssueEndDate();
	        	startDate = mFormatter.format(mDateFormatter.parse(startDate));
	        	
	        	// When the start and end strings match, one formatted date is shown. Otherwise
	        	// both are formatted and joined as "start - end".
	        	boolean oneDateIssue = purchasedBundleCid.getIssueStartDate().equals(purchasedBundleCid.getIssueEndDate());
	        	if (!oneDateIssue) {
	        		endDate = mFormatter.format(mDateFormatter.parse(endDate));
	        		startDate += " - " + endDate;
	        	}
	        	tv.setText(startDate);
			} catch (Exception e) {	
				Log.d(TAG, e.getMessage());
			}
	        
		}
        
        return convertView;
	}

}
