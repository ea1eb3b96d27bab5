/*
 * Lists subscription plans with a radio button per row, and adds one divider row that cannot be
 * selected before the trailing print plans when there are any. The adapter holds the selected and
 * disabled positions. Its setters store them and trigger a redraw, and getView applies them to
 * every row it binds. A click on a radio button updates the selection directly, unchecks each
 * button gathered so far and passes the adapter position to the optional listener. In smart
 * edition, rows show the radio button and may hide the fee. Otherwise the fee gets an asterisk and
 * the ad-value row is shown.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.settings.SubscriptionPlan;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<SubscriptionPlan> mPlanList;
	/**
	 * Radio buttons from every plan row inflated so far, kept so a click can uncheck buttons in
	 * rows the click handler has no other way to reach; the list only grows and skips buttons
	 * already in it.
	 */
	private ArrayList<RadioButton> mSubscriptionSelectors;
	/**
	 * An adapter position rather than a plan index; it starts at the int default 0, so the first
	 * row counts as selected until a setter or click changes it.
	 */
	private int mSelectedItemPosition;
	private SubscriptionChangedListener mSubscriptionChangedListener;
	private Context mContext;
	/**
	 * Read once at construction; the last this-many entries of the plan list are the ones drawn
	 * after the divider.
	 */
	private int mPrintSubscriptionsCount;
	private int mSimpleSubscriptionsCount;
	/**
	 * Adapter position whose radio button is disabled and whose row is grayed; -1 marks no such
	 * row.
	 */
	private int mDisabledItemPosition;

	public SubscriptionAdapter(Context context, List<SubscriptionPlan> planList) {
		this(context, planList, null);
	}

	public SubscriptionAdapter(Context context, List<SubscriptionPlan> planList, SubscriptionChangedListener listener) {
		mInflater = LayoutInflater.from(context);
		mPlanList = planList;
		mPrintSubscriptionsCount = SubscriptionPlan.getsPrintSubscriptionCount();
		// The split point: plans before this index come before the divider, the rest after it.
		mSimpleSubscriptionsCount = mPlanList.size() - mPrintSubscriptionsCount;
		mContext = context;
		mSubscriptionChangedListener = listener;
		mSubscriptionSelectors = new ArrayList<RadioButton>();
		mDisabledItemPosition = -1;
	}

	public void setSelectedItemPosition(int position) {
		mSelectedItemPosition = position;
		notifyDataSetChanged();
	}
	
	public void disableSelection(int position) {
		mDisabledItemPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With 5 plans of which 2 are print, the count is 6 (5 plans plus the divider); with no
		// print plans there is no divider and the count equals the list size.
		return mPlanList.size() + (mPrintSubscriptionsCount > 0 ? 1 : 0);
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the divider position maps to null, so it is the only row the list treats as
		// disabled.
		return getItem(position) != null;
	}

	@Override
	public SubscriptionPlan getItem(int position) {
		// With 3 simple plans, positions 0 to 2 return plans 0 to 2, position 3 returns null for
		// the divider, and position 4 returns plan 3 because the divider shifts later rows by one.
		return position < mSimpleSubscriptionsCount ?
				mPlanList.get(position) :
				position == mSimpleSubscriptionsCount ?
						null :
						mPlanList.get(position - 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SubscriptionPlan plan = getItem(position);
		View view = null;
		if (plan == null) {
			// The divider is inflated anew on each call and never reuses convertView; the tag lets
			// the plan branch recognise a divider view and refuse to recycle it.
			view = mInflater.inflate(R.layout.registration_plan_print_sub_divider, null);
			view.setTag("summary");
		}
		else {
			// A divider view cannot serve as a plan row, so it is treated like a missing view and
			// a plan layout is inflated.
			if (convertView == null || "summary".equals(convertView.getTag())) {
				view = mInflater.inflate(R.layout.registration_plan_item_se, parent, false);
				
				RadioButton selection = (RadioButton) view.findViewById(R.id.reg_plan_item_selected);
				// Only buttons from freshly inflated rows are collected; recycled rows already
				// contributed theirs.
				if (selection != null && !mSubscriptionSelectors.contains(selection))
					mSubscriptionSelectors.add(selection);
			}
			else 
				view = convertView;

			// The additional issues row is hidden only when the issue balance string equals
			// "10000" exactly, and only in smart edition.
			if (GeneralInfo.isSmartEdition() && plan.getIssueBalance().equals("10000")) {
				view.findViewById(R.id.reg_plan_additional_issues_row).setVisibility(View.GONE);
			}
			
			RadioButton selection = (RadioButton) view.findViewById(R.id.reg_plan_item_selected);
			if (selection != null) {
				selection.setVisibility(GeneralInfo.isSmartEdition() ? View.VISIBLE : View.GONE);
				// Checked, enabled and click state are set on every bind, because a recycled row
				// still carries the state of the position it last showed.
				selection.setChecked(mSelectedItemPosition == position);
				selection.setEnabled(mDisabledItemPosition != position);
				selection.invalidate();
				// The listener captures this call's position, and it is replaced whenever the row
				// is bound again for another position.
				selection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedItemPosition = position;
						// Clears every collected button first, so that only the clicked one
						// remains checked without a full list refresh.
						for (RadioButton radioButton : mSubscriptionSelectors) {
							radioButton.setChecked(false);
							radioButton.invalidate();
						}
						((RadioButton) v).setChecked(true);
						v.invalidate();

						if (mSubscriptionChangedListener != null) {
							// The listener receives the adapter position, so for print plans it is
							// one more than the plan's index in the list.
							mSubscriptionChangedListener.onSubscriptionChanged(mSelectedItemPosition);
						}						
					}
				});
			}
			
			TextView name = (TextView) view.findViewById(R.id.reg_plan_item_name);
			TextView fee = (TextView) view.findViewById(R.id.reg_plan_item_fee);
			TextView additional = (TextView) view.findViewById(R.id.reg_plan_item_additional);
			TextView back = (TextView) view.findViewById(R.id.reg_plan_item_back_issues);
			TextView downloads = (TextView) view.findViewById(R.id.reg_plan_item_auto_downloads);
			TextView advalue = (TextView) view.findViewById(R.id.reg_plan_advalue_report);
			TextView alerts = (TextView) view.findViewById(R.id.reg_plan_item_alerts);

			name.setText(plan.getName());
			// Price keeps only its digits, so "$9.99" becomes "999"; the parse below just tests
			// for zero. A price without digits leaves an empty string, which is not parsed.
			String price = GeneralInfo.isSmartEdition() ? "" : plan.getPrice();
			if (GeneralInfo.isSmartEdition()) {
				for (int i=0; i<plan.getPrice().length(); ++i) {
					char currentChar = plan.getPrice().charAt(i);
					if (Character.isDigit(currentChar))
						price += currentChar;
				}
			}
			
			if (GeneralInfo.isSmartEdition()) {
				// Fee is hidden only when the price had digits and they parse to zero, e.g. "0.00"
				// gives "000", which parses to 0.0; "$9.99" keeps the fee visible.
				fee.setVisibility(!price.isEmpty() && 0.0 == Double.parseDouble(price) ? View.GONE : View.VISIBLE);
			}
			
			fee.setText(plan.getPrice());
			if (!GeneralInfo.isSmartEdition()) {
				// Html.fromHtml(...).toString() drops the markup, so a plain asterisk is appended
				// after the price text.
				fee.setText(fee.getText() + Html.fromHtml("<sup>*</sup>").toString());
			}
			additional.setText(plan.getAdditionalIssuesPrice());
			back.setText(mContext.getString(R.string.registration_plan_access_to_back_issues_format, plan.getBackIssues()));
			downloads.setText(plan.getAutoDownloads());
			// A reading map value of "1" shows the yes string; any other value shows no.
			advalue.setText(plan.getReadingMap().equals("1") ? R.string.btn_yes : R.string.btn_no);
			alerts.setText(plan.getAlerts());
			((View) advalue.getParent()).setVisibility(GeneralInfo.isSmartEdition() ? View.GONE : View.VISIBLE);
			
			// Color 0 is fully transparent, which clears the gray from a recycled row that was
			// once the disabled one.
			view.setBackgroundColor(mDisabledItemPosition == position ? Color.GRAY : 0);
		}
		
		return view;
	}
	
	public SubscriptionPlan getCurrentSubscriptionPlan() {
		// Returns null when the position is -1 and also when it points at the divider row.
		return mSelectedItemPosition != -1 ? getItem(mSelectedItemPosition) : null;
	}

	public interface SubscriptionChangedListener {
		public void onSubscriptionChanged(int subId);
	}
}
