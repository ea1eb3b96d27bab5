/*
 * Stores countries per service and reads them back with a count of linked newspapers.
 * insertCountries and deleteAll each have a form that opens the shared database itself and a form
 * that works on a handle the caller passes in. getCountries joins the countries table to the
 * newspapers_to_countries link table and groups the result per country. getCountry fetches one
 * country by ISO code. Both readers return open cursors that the caller must close.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Country;

import java.util.Collection;

public class CountryDbAdapter {
    public static final String TABLE_NAME = "countries";

    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    Columns.SERVICE_ID + " INTEGER NOT NULL," +
                    Columns.ISO_CODE + " TEXT NOT NULL," +
                    Columns.NAME + " TEXT NOT NULL," +
                    "CONSTRAINT primary_key_constraint PRIMARY KEY (" + Columns.SERVICE_ID + "," + Columns.ISO_CODE + ")" +
                    ");";

    /**
     * The first three names are table columns; COMPUTED_NEWS_COUNT exists only as an alias in the
     * getCountries result.
     */
    public final static class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String ISO_CODE = "iso_code";
        public static final String NAME = "name";
        public static final String COMPUTED_NEWS_COUNT = "news_count";
    }

    /**
     * Runs the bulk insert in one transaction; if an insert throws, the batch is rolled back and
     * the exception is printed.
     */
    public static void insertCountries(final Collection<Country> countriesList) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                insertCountries(db, countriesList);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                DatabaseHelper.closeDatabase();
            }
        }
    }

    public static void insertCountries(final SQLiteDatabase db, final Collection<Country> countryList) {
        final ContentValues values = new ContentValues();
        for (Country country : countryList) {
            values.clear();
            values.put(Columns.SERVICE_ID, country.getServiceId());
            values.put(Columns.ISO_CODE, country.getISOCode());
            values.put(Columns.NAME, country.getName());
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Opens the shared database, deletes the service's countries without a transaction, and closes
     * it even if the delete throws.
     */
    public static void deleteAll(long serviceId) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                deleteAll(db, serviceId);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }
        }
    }

    /**
     * Deletes every country row of one service on the caller's handle; no link rows are removed
     * here.
     */
    public static void deleteAll(final SQLiteDatabase db, final long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
    }

    /**
     * The inner join drops any country with no link row for the same service. The count is the
     * number of matching link rows, so a country with three linked newspapers gets news_count 3.
     * Results are sorted by country name.
     */
    public static Cursor getCountries(long serviceId) {
        Cursor cursor = null;
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                String query = "SELECT c.*, count(news.country_iso_code)  " + Columns.COMPUTED_NEWS_COUNT +
                        " FROM " + TABLE_NAME + " c" +
                        " INNER JOIN newspapers_to_countries news" +
                        " ON " + "c." + Columns.SERVICE_ID + "=news.service_id" +
                        " AND " + "c." + Columns.ISO_CODE + "=news.country_iso_code" +
                        " WHERE " + "c." + Columns.SERVICE_ID + "=" + serviceId +
                        " GROUP BY " + "c." + Columns.SERVICE_ID + "," + "c." + Columns.ISO_CODE + "," + "c." + Columns.NAME +
                        " ORDER BY c." + Columns.NAME;
                // The service id is inlined into the SQL, so no arguments are bound.
                cursor = db.rawQuery(query, null);
            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.closeDatabase();
            }
        }
        return cursor;
    }

    /**
     * The ISO code is bound as a parameter, and the key on (service_id, iso_code) limits the
     * cursor to at most one row.
     */
    public static Cursor getCountry(long serviceId, String countryIsoCode) {
        Cursor cursor = null;
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                String where = Columns.SERVICE_ID + "=" + serviceId + " AND " + Columns.ISO_CODE + "=?";
                cursor = db.query(TABLE_NAME, null, where, new String[]{countryIsoCode}, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.closeDatabase();
            }
        }
        return cursor;
    }
}
