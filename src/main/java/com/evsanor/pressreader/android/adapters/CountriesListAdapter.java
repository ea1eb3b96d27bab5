/*
 * Supplies country rows to an Android list or grid. The constructor pulls the country list from
 * the catalog of the active service, and getView binds each country's flag, name and newspaper
 * count into a recycled or freshly inflated item view. While the list is null the adapter reports
 * zero items and getItem returns null.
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
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.util.List;

public class CountriesListAdapter extends BaseAdapter {

	private final Context mContext;
	private final ImageLoaderManager mLoader;
	/**
	 * Stays null if no attempt in the constructor produced a list.
	 */
	private List<Country> mCountries;
	private final static int RETRY_COUNT = 3;

	public CountriesListAdapter(Context ctx, ImageLoaderManager loader) {

		mContext = ctx;
		mLoader = loader;
		// Makes up to three attempts, stopping at the first non-null list; a null catalog on one
		// attempt just moves on to the next.
		for (int i = 0; i < RETRY_COUNT; ++i) {
			CatalogBase catalog = Catalog.getCatalog(Service.getActive());
			if (catalog != null)
				mCountries = catalog.getCountries();
			if (mCountries != null) {
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return mCountries == null ? 0 : mCountries.size();
	}

	@Override
	public Object getItem(int index) {
		return mCountries == null ? null : mCountries.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (mCountries == null)
			return null;

		if (view == null) {

			// The same flag drives the layout choice in both modes, so both layouts must contain
			// the country_flag, country_name and country_count views.
			int layout = (GlobalConfiguration.GRID_VIEW_SUPPORT)
					? R.layout.country_grid_item : R.layout.country_list_item;
			view = LayoutInflater.from(mContext).inflate(layout, viewGroup, false);
		}

		Country country = mCountries.get(position);

		ImageView img = (ImageView) view.findViewById(R.id.country_flag);

		// Flag loading is handed to the loader passed into the constructor, which sets the image
		// on this view.
		mLoader.loadFlag(img, country);

		TextView txtSection = (TextView) view.findViewById(R.id.country_name);
		txtSection.setText(country.getName());

		txtSection = (TextView) view.findViewById(R.id.country_count);

		// The count is shown as a plain decimal, for example 42 becomes "42".
		txtSection.setText(String.format("%d", country.getNewspapersCount()));

		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return view;
	}

}
