/*
 * Loads the active service's categories, keeps those with short names, and shows each as a row
 * with its name, its newspaper count and, on large screens, an icon. The constructor calls
 * Category.getCategories up to three times until one call returns non-null. applyFilter then
 * builds the list that getCount, getItem and getView read. When applyFilter returns null, the
 * adapter reports zero rows.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.res.Configuration;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListAdapter extends BaseAdapter {
    /**
     * How many times the constructor asks for categories before giving up.
     */
    private static final int RETRY_COUNT = 3;

    private List<Category> mCategories;


    public CategoriesListAdapter() {
        List<Category> result = null;
        for (int i = 0; i < RETRY_COUNT; i++) {
            result = Category.getCategories(Service.getActive().getId());
            if (result != null) {
                break;
            }
        }
        mCategories = applyFilter(result);
    }

    private List<Category> applyFilter(List<Category> result) {
        // All retries failed: leave the list empty
        if (result == null) {
            return null;
        }
        List<Category> categories = new ArrayList<>();
        // French is detected by the locale's display name, lower-cased, containing "fran".
        boolean isFrench = GApp.sInstance.getResources().getConfiguration().locale.getDisplayName().toLowerCase().contains("fran");

        for (Category category : result) {

            // Names of one or two whitespace-separated words are kept; names of three or more
            // words are dropped.
            if (category.getName().split("\\s+").length <= 2) {
                categories.add(category);
            }

            // Display-name changes run for every fetched category, including ones dropped by the
            // word count.
            if (isFrench) {
                if (category.getDisplayName().equals("Quebec")) {
                    category.setDisplayName("Quebec");
                } else if (category.getName().equals("British Columbia")) {
                    category.setDisplayName("Colombie-Britannique");
                }
            }
        }

        return categories;
    }

    @Override
    public int getCount() {
        return mCategories == null ? 0 : mCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategories == null ? null : mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reached with a null list only by a direct call, since getCount then returns 0.
        if (mCategories == null) {
            return null;
        }

        // Icons need API 11 or later and a screen size of at least large; the same check picks the
        // row layout.
        boolean showIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        View result = null;
        if (convertView == null) {
            result = LayoutInflater.from(GApp.sInstance.getApplicationContext())
                    .inflate(showIcon ? R.layout.category_list_item : R.layout.country_list_item, parent, false);
        } else {
            result = convertView;
        }

        Category category = mCategories.get(position);

        if (category != null) {
            int resourceId = category.getIconId();
            ImageView icon = (ImageView) result.findViewById(R.id.country_flag);
            // An icon id of -1 means there is no icon. The view is hidden so a recycled row's icon
            // does not linger.
            if (resourceId != -1 && showIcon) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(resourceId);

            } else {
                icon.setVisibility(View.GONE);
            }

            ((TextView) result.findViewById(R.id.country_name)).setText(category.getDisplayName());
            ((TextView) result.findViewById(R.id.country_count)).setText("" + category.getNewspapersCount());
        }

        return result;
    }

}
