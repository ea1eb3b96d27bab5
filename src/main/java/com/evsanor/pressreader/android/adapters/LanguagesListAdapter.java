/*
 * Lists the languages from the active service's catalog, reusing the country row layouts with the
 * flag hidden. Each language's newspaper count is looked up from the catalog the first time a row
 * shows a zero count, and is then stored on the language.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

import java.util.List;

public class LanguagesListAdapter extends BaseAdapter {
	private final static int RETRY_COUNT = 3;
	private final Context mContext;
	/**
	 * Stays null when there is no active service or every attempt returned null, and then the
	 * adapter is empty.
	 */
	private List<Language> mLanguages = null;

	public LanguagesListAdapter(Context ctx) {
		mContext = ctx;
		// The active service is checked once, before the loop, and is read again on each attempt.
		if (Service.getActive() != null)
			for (int i = 0; i < RETRY_COUNT; ++i) {
				mLanguages = Catalog.getCatalog(Service.getActive())
						.getLanguages();
				if (mLanguages != null) {
					break;
				}
			}
	}

	@Override
	public int getCount() {
		return mLanguages == null ? 0 : mLanguages.size();
	}

	@Override
	public Object getItem(int index) {
		return mLanguages == null ? null : mLanguages.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (mLanguages == null)
			return null;

		if (view == null) {
			// Languages share the country layouts, so the same view ids are looked up below.
			int layout = (GlobalConfiguration.GRID_VIEW_SUPPORT)
					? R.layout.country_grid_item : R.layout.country_list_item;

			view = LayoutInflater.from(mContext).inflate(layout, viewGroup,
					false);
		}

		Language language = mLanguages.get(position);

		ImageView img = (ImageView) view.findViewById(R.id.country_flag);
		// Languages have no flag, so the image slot is hidden instead of loaded.
		img.setVisibility(View.GONE);

		TextView txtSection = (TextView) view.findViewById(R.id.country_name);
		txtSection.setText(language.getName());

		// Zero means the count has not been computed. It is fetched by the language's ISO name and
		// cached on the language object, so later binds skip the lookup. A language whose real
		// count is 0 is looked up again on every bind.
		if (language.getNewspaperCount() == 0) {
			language.setNewspaperCount(Catalog.getCatalog(Service.getActive())
					.getNewspapersCountByLanguage(language.getIsoName()));
		}
		txtSection = (TextView) view.findViewById(R.id.country_count);
		txtSection
				.setText(String.format("%d", language.getNewspaperCount()));

		return view;
	}
}
