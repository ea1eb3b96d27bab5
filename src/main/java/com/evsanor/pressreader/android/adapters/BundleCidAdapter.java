/*
 * Lists the newspapers of a bundle as selectable rows and tracks which are checked, with an
 * optional single-copy mode where each row also carries an issue date. The constructor splits the
 * cid-to-title map into parallel title and cid lists. It pre-checks the row whose title equals the
 * given selected value and records the given date for it. getView keeps the checked array and the
 * date list in step with what is drawn and forwards clicks to an OnItemClickListener, which can
 * call click and setSingleCopyIssueDate before the list is refreshed.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BundleCidAdapter extends BaseAdapter {

	/**
	 * Callbacks get the row position and its cid. The second fires only in single-copy mode, from
	 * the row's issue checkbox.
	 */
	public interface OnItemClickListener {
		public void onItemClicked(int position, String itemCid);
		public void onSingleCopyCheckBoxClicked(int position, String itemCid);
	}

	private ArrayList<String> mTitles;
	private ArrayList<String> mCids;

	private ArrayList<PurchasedBundleCid> mPurchasedCidsInfo;

	/**
	 * One flag per row, indexed like mTitles and mCids; getView sets entries as well as reading
	 * them.
	 */
	private boolean[] mCheckedItems;

	private OnItemClickListener mListener;

	private LayoutInflater mLayoutInflater;

	private String mSelectedCid;

	private Long mIssueDate;

	private boolean mSingleCopyBundle;

	private boolean mIsSingleCopyBundle;

	private SimpleDateFormat formatter;

	private ArrayList<Date> mSingleCopyIssueDates;

	/**
	 * Keeps the original date after mIssueDate is cleared, so the preselected row stays disabled
	 * on every later bind.
	 */
	private Long mIssueSelectionMarker;

	private String mSelectedIssueCid;

	public BundleCidAdapter(Context context, HashMap<String, String> cids, ArrayList<PurchasedBundleCid> purchasedCids,
			String selectedNewpaperCid, Long date, boolean singlecopyBundle, OnItemClickListener listener) {
		// keySet and values of the same unmodified HashMap iterate in the same order, so index i
		// pairs a title with its cid.
		mTitles = new ArrayList<String>(cids.values());
		mCids = new ArrayList<String>(cids.keySet());
		mPurchasedCidsInfo = new ArrayList<PurchasedBundleCid>();

		if (null != purchasedCids) {
			for (PurchasedBundleCid item : purchasedCids) {
				if (item.isActive())
					mPurchasedCidsInfo.add(item);
			}
		}

		mCheckedItems = new boolean[cids.size()];
		mSelectedCid = selectedNewpaperCid;
		mIssueDate = date;
		mIssueSelectionMarker = date;
		mListener = listener;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSingleCopyBundle = singlecopyBundle;
		mIsSingleCopyBundle = singlecopyBundle;
		formatter = new SimpleDateFormat(context.getString(R.string.date_format_2), Locale.getDefault());
		mSingleCopyIssueDates = new ArrayList<Date>();


		// In single-copy mode the date list gets one null slot per row, so setSingleCopyIssueDate
		// can replace dates by index.
		for (int i = 0; i < mTitles.size(); i++) {

			if (singlecopyBundle) {
				mSingleCopyIssueDates.add(null);
			}

			String title = mTitles.get(i);			
			// The match is against the title, not the cid. A match unboxes mIssueDate, so the date
			// must be non-null in that case.
			if (title.equals(mSelectedCid))
			{
				mCheckedItems[i] = true;
				mSelectedIssueCid = mCids.get(i);
				setSingleCopyIssueDate(i, new Date(mIssueDate));
			}			
		}
	}

	@Override
	public int getCount() {		
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {
		return mTitles.get(position);
	}

	public Date getIssueDate(int position) {
		return mSingleCopyIssueDates.get(position);
	}

	/**
	 * Ignored outside single-copy mode, where the date list has no slots and a set would throw.
	 */
	public void setSingleCopyIssueDate(int position, Date date) {
		if (mIsSingleCopyBundle) {
			mSingleCopyIssueDates.set(position, date);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public boolean isItemChecked(int position) {
		return mCheckedItems[position];
	}

	public void click(int position, boolean isChecked){
		mCheckedItems[position] = isChecked;
	}

	public void click(int position) {
		mCheckedItems[position] = !mCheckedItems[position];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		final int i = position;
		View view = convertView;
		if (view == null) {
			view = mLayoutInflater.inflate(mSingleCopyBundle ? R.layout.purchase_bundle_cid_single_issue_copy : R.layout.purchase_bundle_cid, viewGroup, false);
		}

		final String title = mTitles.get(i);
		final String cid = mCids.get(i);
		CheckBox cidName = (CheckBox)view.findViewById(R.id.bundle_cid);

		if (cidName != null) {
			cidName.setText(title);
			cidName.setChecked(mCheckedItems[i]);
			cidName.setEnabled(true);
			// The checkbox is editable only when the catalog says the cid still needs buying; the
			// preselected title is then forced checked and locked.
			cidName.setEnabled(BundleCatalog.isCidNeedToBePurchased(cid));

			if (title.equals(mSelectedCid))
			{
				cidName.setChecked(true);
				mCheckedItems[i] = true;
				cidName.setEnabled(false);
			}
		}

		final CheckBox singleCopyIssueSelected = (CheckBox) view.findViewById(R.id.bundle_cid_issue_selected);
		if (mSingleCopyBundle) {
			singleCopyIssueSelected.setChecked(mCheckedItems[i]);
		}

		TextView tv = (TextView)view.findViewById(R.id.bundle_cid_title);
		if (tv != null) {
			tv.setText(title);
		}

		tv = (TextView)view.findViewById(R.id.bundle_cid_date);
		if (tv != null) {

			// The stored date is applied once, on the first bind of the preselected cid, and then
			// cleared so later binds keep whatever date the listener set.
			if (null != mIssueDate)
			{
				if (cid.equals(mSelectedIssueCid))
				{		
					setSingleCopyIssueDate(i, new Date(mIssueDate));
					mCheckedItems[i] = true;	
					mIssueDate = null;
				}
			}

			if (null != mIssueSelectionMarker && cid.equals(mSelectedIssueCid))
			{
				singleCopyIssueSelected.setEnabled(false);
				view.setEnabled(false);
			}
			else
			{
				singleCopyIssueSelected.setEnabled(true);
				view.setEnabled(true);
			}

			// Rows without a date show empty text, which also clears text left on a recycled view.
			Date date = mSingleCopyIssueDates.get(i);
			String dateString = date != null ? formatter.format(date) : "";

			tv.setText(dateString);
		}



		// In single-copy mode the adapter only reports clicks and leaves state changes to the
		// listener. Otherwise the checkbox toggles its own flag before notifying.
		if (mSingleCopyBundle) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null)
						mListener.onItemClicked(i, cid);
				}			
			});

			singleCopyIssueSelected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onSingleCopyCheckBoxClicked(i, cid);					
				}
			});
		} else {
			cidName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCheckedItems[i] = !mCheckedItems[i];					
					if (mListener != null)
						mListener.onItemClicked(i, cid);
				}
			});
		}
		return view;
	}
}
