/*
 * Binds a list of catalog bundles to bundle_list_item rows, reusing recycled rows. Each row shows
 * the name, the newspaper count, an optional expiry period, a limit that depends on the bundle
 * type, and a price. Bundles disabled for purchase get a grey background. The static getDate
 * helper turns relative offsets such as "-3d" or "6m" into absolute dates for the issue-date
 * range.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.model.Extensions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BundleAdapter extends BaseAdapter {

    /**
     * Held as passed, not copied; positions index straight into it.
     */
    private ArrayList<Bundle> mBundles;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

	private SimpleDateFormat formatter;

    public BundleAdapter(Context applicationContext, ArrayList<Bundle> bundles) {
        mContext = applicationContext;
		// Built once from the localized pattern and reused for every row's date range.
		formatter = new SimpleDateFormat(mContext.getString(R.string.date_format_2), Locale.getDefault());
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBundles = bundles;
    }

    @Override
    public int getCount() {
        return mBundles.size();
    }

    @Override
    public Object getItem(int position) {
        return mBundles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
	            view = mLayoutInflater.inflate(R.layout.bundle_list_item, parent, false);
		}

		Bundle bundle = mBundles.get(position);

		TextView tv = (TextView)view.findViewById(R.id.bundle_title);
		tv.setText((bundle.getName()));
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);

		tv = (TextView)view.findViewById(R.id.bundle_items);
		tv.setText(bundle.getNewspaperIds().size() + " " + mContext.getString(R.string.subscriptions_items));

		tv = (TextView)view.findViewById(R.id.bundle_prepaid_issues_expired_after);
		// Any value other than "1200m" is shown with each "m" replaced by the localized month
		// word, so "6m" becomes "; 6" followed by that word.
		if (!"1200m".equals(bundle.getPrepaidIssuesExpiredAfter())) {
			// A recycled row's old text is cleared in the else branch when this branch is skipped.
			tv.setText("; " + bundle.getPrepaidIssuesExpiredAfter().replace("m", mContext.getString(R.string.bundles_month)));
		} else {
			tv.setText("");
		}
		
		tv = (TextView)view.findViewById(R.id.bundle_limits);
		// Reset to visible first because a recycled row may have been hidden by the GONE branch
		// below.
		tv.setVisibility(View.VISIBLE);
		
		if (Bundle.BundleTypeEnum.PrepaidIssues.equals(bundle.getBundleType())) {
			tv.setText("; " + Integer.toString(bundle.getIssuesLimit()));
		}

		else if (Bundle.BundleTypeEnum.PrepaidIssueDates.equals(bundle.getBundleType())) {
			// Both ends are relative offsets that getDate resolves against the current time, so
			// the range shown depends on the day the row is drawn.
			Date from = getDate(bundle.getIssueDateFrom());
			Date to = getDate(bundle.getIssueDateTo());
			tv.setText("; " + formatter.format(from) + " - " + formatter.format(to));
		}
		else
			tv.setVisibility(View.GONE);

		tv = (TextView)view.findViewById(R.id.bundle_price);
		// The price is hidden when it is empty or the bundle is flexible. Visibility is set in
		// both branches so recycled rows stay correct.
		if (!Extensions.isNullOrEmpty(bundle.getBundlePrice()) && !bundle.isFlexible()) {
			tv.setText(bundle.getCurrency() + " "  + bundle.getBundlePrice());
			tv.setVisibility(View.VISIBLE);
		}
		else
			tv.setVisibility(View.GONE);

		view.setBackgroundResource(bundle.isDisableForPurchase() ? R.color.grey_7 : R.color.transparent);
		view.setClickable(bundle.isDisableForPurchase());
		
		return view;
	}

	/**
	 * Reads the offset as days when it ends in "d", otherwise as months (ending in "m" or with no
	 * suffix), and adds it to now. A "-" anywhere makes it negative and skips the first character.
	 * Example: for "-3d" the sign is -1 and substring(1, 2) is "3", so three days are subtracted;
	 * "6m" adds six months and "12" adds twelve. Non-numeric input throws NumberFormatException.
	 */
	public static Date getDate(String s) {
		Calendar calendar = Calendar.getInstance();
		int sign = s.contains("-") ? -1 : 1;
		if (s.endsWith("d")) {
			calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(s.substring(sign > 0 ? 0 : 1, s.indexOf("d"))) * sign);
		} else {
			int index = s.indexOf("m");
			if (-1 == index) 
				index = s.length();
			calendar.add(Calendar.MONTH, Integer.valueOf(s.substring(sign > 0 ? 0 : 1, index)) * sign);
		}
		return calendar.getTime();
	}
}
