/*
 * Models a catalog category with a service id, a display name and a name, loaded from database
 * rows or built from XML attributes. The static lookups send adapter cursors through
 * getCategories(Cursor), which closes the cursor and the database when done. The newspaper count
 * is fetched lazily and cached, and the newspaper list is fetched again on every call.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.CategoryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;
import com.evsanor.pressreader.android.se.BaseSE;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Category {
    private long mServiceId;
    private String mDisplayName;
    private String mName;
    /**
     * -1 marks a count that has not been loaded yet, and getNewspapersCount replaces it on first
     * use.
     */
    private int mNewspaperCount = -1;

    public static List<Category> getCategories(long serviceId) {
        return getCategories(CategoryDbAdapter.getCategories(serviceId));
    }

    public static Category getCategory(long serviceId, String name) {
        List<Category> result = getCategories(CategoryDbAdapter.getCategory(serviceId, name));
        // Returns null both when the adapter gives no cursor and when no row matches the name.
        if(result == null || result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * A null cursor gives null rather than an empty list, and the cursor and database are closed
     * even if reading a row throws.
     */
    public static List<Category> getCategories(Cursor cursor) {
        ArrayList<Category> result;
        if(cursor == null) {
            result = null;
        } else {
            result = new ArrayList<Category>();
            try {
                int serviceIdColumn = cursor.getColumnIndex("service_id");
                int displayNameColumn = cursor.getColumnIndex("display_name");
                int nameColumn = cursor.getColumnIndex("name");

                while(cursor.moveToNext()) {
                    Category category = new Category();
                    category.mServiceId = cursor.getLong(serviceIdColumn);
                    category.mDisplayName = cursor.getString(displayNameColumn);
                    category.mName = cursor.getString(nameColumn);
                    result.add(category);
                }
            } finally {
                cursor.close();
                DatabaseHelper.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Reads the "display-name" and "name" attributes of an XML element; the newspaper count stays
     * unloaded.
     */
    public static Category create(long serviceId, Attributes attributes) {
        Category result = new Category();
        result.mServiceId = serviceId;
        result.mDisplayName = attributes.getValue("display-name");
        result.mName = attributes.getValue("name");
        return result;
    }

    public long getServiceId() {
        return mServiceId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getName() {
        return mName;
    }

    public int getIconId() {
        // For example, "Real-Estate News" becomes "real_estate_news", which is then looked up as a
        // drawable resource name.
        String formattedName = mName.toLowerCase().replace(" ", "_").replace("-", "_");
        return BaseSE.getResourceId("drawable", formattedName);
    }

    public int getNewspapersCount() {
        // The adapter is called only the first time, and later calls return the cached value.
        if(mNewspaperCount == -1) {
            mNewspaperCount = NewspapersToCategoriesDbAdapter.getNewspapersCount(mServiceId, mName);
        }
        return mNewspaperCount;
    }

    public List<Newspaper> getNewspapers() {
        return Newspaper.getNewspapers(NewspapersToCategoriesDbAdapter.getNewspapers(mServiceId, mName));
    }
}
