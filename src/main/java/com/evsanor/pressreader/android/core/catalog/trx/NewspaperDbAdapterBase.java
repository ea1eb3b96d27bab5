/*
 * Declares the newspaper-table operations. Each signature matches an instance method of
 * NewspaperDbAdapter, and that class's two static methods are not included.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public interface NewspaperDbAdapterBase {


    /**
     * The two operations taking a SQLiteDatabase, insertNewspapers and deleteAll, each have an
     * overload without one.
     */
    void insertNewspapers(List<Newspaper> newspapers);

    void insertNewspapers(SQLiteDatabase db, List<Newspaper> newspapers);

    void deleteAll(long serviceId);

    void deleteAll(SQLiteDatabase db, long serviceId);

    Cursor getNewspapers(long serviceId);

    Cursor getNewspaper(long serviceId, String cid);

    int getNewspapersCount(long serviceId);

    Cursor getNewspapersByLanguage(long serviceId, String language);

    Cursor getLanguages(long serviceId);

    int getNewspapersCountByLanguage(long serviceId, String language);

    ArrayList<String> getNewspaperTitles(long serviceId, List<String> newspaperIds);

    ArrayList<String> getAllNewspaperCids(long serviceId);

    /**
     * Of the operations declared here, only updateFavorite takes no service id.
     */
    boolean updateFavorite(String cid, boolean isFav);

    Cursor getSupplements(long serviceId, String cid);

    int getCountSupplements(long serviceId, String cid);

    Hashtable<String, Integer> getCountSupplementsHash(long serviceId, String cid);

    Cursor getFavoriteNewspapers(long serviceId);

    Cursor getFilteredByTitle(long serviceId, String key);

    Cursor getLanguage(long serviceId, String iso);

    ArrayList<String> getFreeNewspaperCids(long serviceId);

}
