/*
 * Backs a list or grid of newspapers in one of two modes: a single flat list, or two lists that
 * can each be preceded by a title row. getCount and getItem map a flat row position onto the title
 * rows and the two lists, and return null for title rows, so isEnabled and getView treat those
 * rows as disabled headers. getView fills each newspaper row from the newspaper that
 * getNewspaperItem picks, which can be a newer night edition. sort orders both lists, putting
 * configured privileged cids or titles first, and the constructors call it when the app
 * configuration enables sorting.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.se.KioskoymasWebConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NewspapersListAdapter extends BaseAdapter {

	/**
	 * Header texts, used only when mSingleMode is false; a null or empty value adds no header row.
	 */
	public String mTitle;
	public String mAdditionalTitle;
	public enum eSort {
		Title, Rate, Date
	};
	protected final Context mContext;
	protected final ImageLoaderManager mImgLoader;
	private List<Newspaper> mNewspapers;
	/**
	 * When true, mNewspapersAdditional and both titles are ignored and rows map one-to-one onto
	 * mNewspapers.
	 */
	public boolean mSingleMode = true;
	private List<Newspaper> mNewspapersAdditional;
	/**
	 * Defaults for the privileged-sort rules; they stay empty when the configuration has no value,
	 * which turns that rule off.
	 */
	private String[] mPrivilegedSortCids = new String[0];
	private String mPrivilegedSortString = "";
	private String[] mPrivilegedSortTitles = new String[0];
	private LocalStore.LocalStoreCategoryMode mCurrentCategory = LocalStore.LocalStoreCategoryMode.CountryList;


	protected final Animation mSpin;

	public NewspapersListAdapter(Context ctx, ImageLoaderManager imgLoader, eSort currentSortBy, List<Newspaper> newspapers) {
		mContext = ctx;
		mImgLoader = imgLoader;
		mSingleMode = true;
		mNewspapers = newspapers;
		if (mNewspapers == null) {
			mNewspapers = new ArrayList<Newspaper>();
		}
		mSpin = AnimationUtils.loadAnimation(mContext, R.anim.rotation_loading);
		// Must run before sort, because the comparators read the privileged cids, titles and
		// prefix.
		setPrivilegedSorting();
		if (GApp.sInstance.getAppConfiguration().isEnableSort()) {
			// mSingleMode is still true here, so only mNewspapers is sorted; the second
			// constructor sorts again once the additional list is set.
			sort(currentSortBy);
		}
	}

	public NewspapersListAdapter(Context ctx, ImageLoaderManager imgLoader, eSort currentSortBy, List<Newspaper> newspapers, List<Newspaper> additional) {
		this(ctx, imgLoader, currentSortBy, newspapers);
		mNewspapersAdditional = additional;
		// additional must be non-null; an empty list keeps single mode, so the titles are then
		// never shown.
		mSingleMode = mNewspapersAdditional.size() == 0;
		if (!mSingleMode && GApp.sInstance.getAppConfiguration().isEnableSort()) {
			sort(currentSortBy);
		}
	}

	public List<Newspaper> getAllItems() {
		return mNewspapers;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// Example: 3 newspapers, 2 additional and both titles set gives 3 + 2 + 1 + 1 = 7 rows.
		return mSingleMode ? mNewspapers.size() : mNewspapers.size() + mNewspapersAdditional.size() + (TextUtils.isEmpty(mTitle) ? 0 : 1)
				+ (TextUtils.isEmpty(mAdditionalTitle) ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		Object res = null;
		if (mSingleMode) {
			res = mNewspapers.get(position);
		} else {
			// With both titles set, position 0 is the first header and stays null.
			if (TextUtils.isEmpty(mTitle) || position != 0) {
				// Example with 3 newspapers and both titles: position 4 is the second header
				// (null), positions 1–3 map to mNewspapers 0–2, and positions 5–6 map to
				// additional 0–1 (5 − 3 − 1 − 1 = 0).
				if (position == mNewspapers.size() + (TextUtils.isEmpty(mTitle) ? 0 : 1) && !TextUtils.isEmpty(mAdditionalTitle)) {
				} else
					res = position < mNewspapers.size() + (TextUtils.isEmpty(mTitle) ? 0 : 1) ? mNewspapers.get(position
							- (TextUtils.isEmpty(mTitle) ? 0 : 1))
							: mNewspapersAdditional.get(position - mNewspapers.size() - (TextUtils.isEmpty(mTitle) ? 0 : 1)
									- (TextUtils.isEmpty(mAdditionalTitle) ? 0 : 1));
			}
		}

		return res;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows have no item and so cannot be clicked, which matches areAllItemsEnabled
		// returning false.
		return getItem(position) == null ? false : true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View thru = null;
		Newspaper n = (Newspaper) getNewspaperItem(position);

		// A header view is inflated for every header row, whichever of the two titles is set.
		if (n == null) {
			if (!TextUtils.isEmpty(mTitle) || !TextUtils.isEmpty(mAdditionalTitle)) {
				thru = LayoutInflater.from(mContext).inflate(R.layout.newspaper_list_header, parent, false);
				thru.setContentDescription("header");
				TextView text = (TextView) thru.findViewById(R.id.item_header);
				text.setText(position == 0 && !TextUtils.isEmpty(mTitle) ? mTitle : mAdditionalTitle);
			}
		} else {
			// The "item" content description keeps header views from being reused as newspaper
			// rows; header rows are always inflated fresh.
			if (convertView != null && convertView.getContentDescription().equals("item")) {
				thru = convertView;
			} else {
				thru = LayoutInflater.from(mContext).inflate(getListItemLayout(), parent, false);
				thru.setContentDescription("item");
			}

			View supplements_icon = thru.findViewById(R.id.item_contains_suplements);
			View radio = thru.findViewById(R.id.localstore_radio_listen);
			// Hidden first because a recycled row may still show the button from an earlier
			// newspaper; it is turned on again below only when every condition holds.
			radio.setVisibility(View.GONE);

			// With supplements, the date slot shows a title count that includes the main paper,
			// e.g. 2 supplements gives 3.
			if (n.getSupplementsCount() > 0) {

				if (supplements_icon != null) {
					supplements_icon.setVisibility(View.VISIBLE);
				}
				((TextView) thru.findViewById(R.id.localstore_date)).setText(String.format(mContext.getString(R.string.titles_count),
						n.getSupplementsCount() + 1));

			} else {
				if (n.latestIssueDate != null) {
					SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.date_format_1), Locale.getDefault());
					((TextView) thru.findViewById(R.id.localstore_date)).setText(formatter.format(n.latestIssueDate));
				} else {
					((TextView) thru.findViewById(R.id.localstore_date)).setText("");
				}
				if (supplements_icon != null) {
					supplements_icon.setVisibility(View.GONE);
				}
			}

			if (n.getEnableSmart() && n.getSupplementsCount() == 0 && n.latestIssueDate != null && n.isLanguageSupported() && n.soundDisabled == 0 && n.layoutVersion > 0) {

				radio.setVisibility(View.VISIBLE);
				radio.setTag(n);
			}
			// Smart edition hides the listen button, whatever the row conditions say.
			if (GeneralInfo.isSmartEdition()) {
				radio.setVisibility(View.GONE);
			}

			applyAdditionalMarks(n, thru);

			final ImageView spinner = (ImageView) thru.findViewById(R.id.localstore_thumbnail_spinner);
			spinner.setVisibility(View.VISIBLE);
			// The spinner starts on every newspaper row, but a thumbnail is requested only when
			// the newspaper has a latest issue date.
			spinner.startAnimation(mSpin);

			if (n.latestIssueDate != null) {
				final ImageView thumb = (ImageView) thru.findViewById(R.id.localstore_thumbnail);
				mImgLoader.loadThumbnail(thumb, n);
			}

			if (!GlobalConfiguration.GRID_VIEW_SUPPORT) {
				// A colour of 0 or below falls back to the default thumbnail background.
				if (n.getBackgroundColor() > 0) {
					ShapeDrawable custom = new ShapeDrawable();
					RoundRectShape shape = new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null);
					custom.setShape(shape);
					// Forces full opacity on an RGB colour, e.g. 0x336699 becomes 0xFF336699.
					custom.getPaint().setColor(0xFF000000 | n.getBackgroundColor());
					thru.findViewById(R.id.localstore_thumbnail_container).setBackgroundDrawable(custom);
				} else {
					thru.findViewById(R.id.localstore_thumbnail_container).setBackgroundResource(R.drawable.bg_mylibitem_thumb);
				}
			}
			((TextView) thru.findViewById(R.id.localstore_title)).setText(n.getTitle());
			if (n.getEnableSmart() && n.getSupplementsCount() == 0) {
				thru.findViewById(R.id.localstore_smart).setVisibility(View.VISIBLE);
			} else {
				thru.findViewById(R.id.localstore_smart).setVisibility(View.GONE);
			}

			// In the country list the extra text shows the language; in any other category it
			// shows the country.
			switch (getCurrentCategory()) {
			case CountryList:
				if (n.getLanguage() != null) {
					((TextView) thru.findViewById(R.id.localstore_other)).setText(n.getLanguage().getName());
				} else {
					((TextView) thru.findViewById(R.id.localstore_other)).setText("");
				}
				break;
			default:
				if (n.getCountry() != null) {
					((TextView) thru.findViewById(R.id.localstore_other)).setText(n.getCountry().getName());
				} else {
					((TextView) thru.findViewById(R.id.localstore_other)).setText("");
				}
				break;
			}

			// This runs last, so it overrides the smart-mark visibility set above.
			if (!GApp.sInstance.getAppConfiguration().isShowLanguageInStore()) {
				thru.findViewById(R.id.localstore_smart).setVisibility(View.GONE);
				thru.findViewById(R.id.localstore_other).setVisibility(View.GONE);
			}
		}
		return thru;
	}
	
	protected Object getNewspaperItem(int position) {
		// Only the row's display can change; getItem and isEnabled still work on the original
		// newspaper.
		Newspaper item = (Newspaper) getItem(position);
		// header rows have no newspaper
		if (item != null && GApp.sInstance.getAppConfiguration().isKioskoymas()) {
			// In that configuration a newspaper is replaced by its night edition from the active
			// service when that edition's latest issue is strictly newer. If either date is
			// missing, the original newspaper is kept.
			KioskoymasWebConfig.Publication publication = KioskoymasWebConfig.sInstance.get(item.getCid());
			String nightEditionCid = publication.getNightEditionCid();
			if (nightEditionCid != null) {
				long sourceId = Service.getActive().getId();
				Newspaper nightEdition = Newspaper.getNewspaper(sourceId, nightEditionCid);
				if (nightEdition != null && nightEdition.latestIssueDate != null && item.latestIssueDate != null
						&& item.latestIssueDate.before(nightEdition.latestIssueDate)) {
					return nightEdition;
				}
			}
		}
		return item;
	}

	/**
	 * Only the list layout carries these labels. A sample issue shows only the sample label, even
	 * when the newspaper is free. INVISIBLE keeps the label's space in the layout.
	 */
	void applyAdditionalMarks(Newspaper n, View thru) {
		if (!GlobalConfiguration.GRID_VIEW_SUPPORT) {
			View free = thru.findViewById(R.id.localstore_thumbnail_free_label);
			View sample = thru.findViewById(R.id.localstore_thumbnail_sample_label);
			boolean sampleIssue = GApp.sInstance.getAppConfiguration().getSampleIssues().contains(n.getCid());
			sample.setVisibility(sampleIssue ? View.VISIBLE : View.INVISIBLE);
			free.setVisibility(n.isFree() && !sampleIssue ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setAdditionalTitle(String additionalTitle) {
		mAdditionalTitle = additionalTitle;
	}

	protected List<Newspaper> getNewspapers() {
		return mNewspapers;
	}

	/**
	 * Each value is read in its own try block, so a missing resource only turns off that rule.
	 * Example: " a , b,c" becomes ["a", "b", "c"].
	 */
	private void setPrivilegedSorting() {
		try {
			final String preSort = GApp.sInstance.getAppConfiguration().getPrivSortCids().trim();
			if (preSort.length() > 0) {
				mPrivilegedSortCids = preSort.split(",");
				for (int i = 0; i < mPrivilegedSortCids.length; i++) {
					mPrivilegedSortCids[i] = mPrivilegedSortCids[i].trim();
				}
			}
		} catch (Resources.NotFoundException e) {
		}

		try {
			mPrivilegedSortString = GApp.sInstance.getAppConfiguration().getPrivSortString();
		} catch (Resources.NotFoundException e) {
		}

		try {
			final String preSort = GApp.sInstance.getAppConfiguration().getPrivSortTitles().trim();
			if (preSort.length() > 0) {
				mPrivilegedSortTitles = preSort.split(",");
				for (int i = 0; i < mPrivilegedSortTitles.length; i++) {
					mPrivilegedSortTitles[i] = mPrivilegedSortTitles[i].trim();
				}
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	/**
	 * Sorts in place, so the lists passed to the constructors are reordered too.
	 */
	public void sort(eSort mCurrentSortBy) {
		Comparator<Newspaper> comparator = null;
		switch (mCurrentSortBy) {
		case Title:
			comparator = new Comparator<Newspaper>() {

				@Override
				public int compare(Newspaper object1, Newspaper object2) {
					// The sentinel means no privileged rule decided the order, so the comparison
					// falls back to the case-insensitive title.
					int result = -9999;

					// Only one rule applies, in this order: cids, then titles, then the prefix.
					// Example with cids "x,y": x before y (index 0 vs 1), and y before any cid
					// that is not listed.
					if (mPrivilegedSortCids.length > 0) {

						List<String> topCids = Arrays.asList(mPrivilegedSortCids);
						String lhsCid = object1.getCid();
						String rhsCid = object2.getCid();
						boolean lhsPrivileged = topCids.contains(lhsCid);
						boolean rhsPrivileged = topCids.contains(rhsCid);

						if (lhsPrivileged && !rhsPrivileged) {
							result = -1;
						} else if (!lhsPrivileged && rhsPrivileged) {
							result = 1;
						} else if (lhsPrivileged && rhsPrivileged) {
							result = Integer.valueOf(topCids.indexOf(lhsCid)).compareTo(Integer.valueOf(topCids.indexOf(rhsCid)));
						}
					} else if (mPrivilegedSortTitles.length > 0) {
						// Title matching ignores case on both sides because both sides are
						// lower-cased.
						List<String> tempArray = Arrays.asList(mPrivilegedSortTitles);
						List<String> topTitles = new ArrayList<String>();
						for (String temp : tempArray) {
							topTitles.add(temp.toLowerCase());
						}
						String lhsTitle = object1.getTitle().toLowerCase();
						String rhsTitle = object2.getTitle().toLowerCase();
						boolean lhsPrivileged = topTitles.contains(lhsTitle);
						boolean rhsPrivileged = topTitles.contains(rhsTitle);

						if (lhsPrivileged && !rhsPrivileged) {
							result = -1;
						} else if (!lhsPrivileged && rhsPrivileged) {
							result = 1;
						} else if (lhsPrivileged && rhsPrivileged) {
							result = Integer.valueOf(topTitles.indexOf(lhsTitle)).compareTo(Integer.valueOf(topTitles.indexOf(rhsTitle)));
						}
					} else if (mPrivilegedSortString.length() > 0) {

						String lhsTitle = object1.getTitle();
						String rhsTitle = object2.getTitle();

						// When both or neither title starts with the prefix, the result stays at
						// the sentinel and alphabetical order decides.
						boolean lhsPrivileged = lhsTitle.startsWith(mPrivilegedSortString);
						boolean rhsPrivileged = rhsTitle.startsWith(mPrivilegedSortString);

						if (lhsPrivileged && !rhsPrivileged) {
							result = -1;
						} else if (!lhsPrivileged && rhsPrivileged) {
							result = 1;
						}
					}

					if (result == -9999) {
						result = object1.getTitle().compareToIgnoreCase(object2.getTitle());
					}
					return result;
				}
			};
			break;
		case Rate:
			comparator = new Comparator<Newspaper>() {

				@Override
				public int compare(Newspaper object2, Newspaper object1) {
					return Integer.valueOf(object1.getRate()).compareTo(Integer.valueOf(object2.getRate()));
				}
			};
			break;
		case Date:
			comparator = new Comparator<Newspaper>() {

				@Override
				public int compare(Newspaper object1, Newspaper object2) {
					int res = 0;
					if (mPrivilegedSortCids.length > 0) {

						List<String> topCids = Arrays.asList(mPrivilegedSortCids);
						String lhsCid = object1.getCid();
						String rhsCid = object2.getCid();
						boolean lhsPrivileged = topCids.contains(lhsCid);
						boolean rhsPrivileged = topCids.contains(rhsCid);

						if (lhsPrivileged && !rhsPrivileged) {
							res = -1;
						} else if (!lhsPrivileged && rhsPrivileged) {
							res = 1;
						} else if (lhsPrivileged && rhsPrivileged) {
							res = Integer.valueOf(topCids.indexOf(lhsCid)).compareTo(Integer.valueOf(topCids.indexOf(rhsCid)));
						}
					}
					// Reached when neither or both newspapers are privileged under the same index.
					// The newest activation date comes first, and a null date counts as the epoch,
					// so it sorts last.
					if (res == 0) {
						Date lhsDate = object1.latestIssueActivationDate;
						Date rhsDate = object2.latestIssueActivationDate;
						if (lhsDate == null) {
							lhsDate = new Date(0);
						}
						if (rhsDate == null) {
							rhsDate = new Date(0);
						}
						res = rhsDate.compareTo(lhsDate);
					}
					return res;
				}
			};
			break;
		}
		Collections.sort(mNewspapers, comparator);
		// The additional list is only sorted in dual mode, so the first constructor leaves it
		// untouched.
		if (!mSingleMode) {
			Collections.sort(mNewspapersAdditional, comparator);
		}
		this.notifyDataSetChanged();
	}

	public LocalStore.LocalStoreCategoryMode getCurrentCategory() {
		return mCurrentCategory;
	}

	public void setCurrentCategory(LocalStore.LocalStoreCategoryMode category) {
		mCurrentCategory = category;
	}	
	
	/**
	 * Item rows are inflated from this layout, and the GRID_VIEW_SUPPORT checks in getView and
	 * applyAdditionalMarks skip views that only the list layout has.
	 */
	public int getListItemLayout() {
		return GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.newspaper_grid_item : R.layout.newspaper_list_item;
	}
	
	public List<Newspaper> getItems(){
		return mNewspapers;
	}

	/**
	 * Copies both dates from the newspaper with the same cid; newspapers missing from the map keep
	 * their dates. Only mNewspapers is updated, and the rows are not re-sorted.
	 */
	public void updateDates(HashMap<String, Newspaper> data) {
		for (Newspaper n : getItems()) {
			Newspaper src = data.get(n.getCid());
			if (src != null) {
				n.latestIssueActivationDate = src.latestIssueActivationDate;
				n.latestIssueDate = src.latestIssueDate;
			}
		}
		notifyDataSetChanged();
	}
	
}
