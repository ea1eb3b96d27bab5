/*
 * Shared static query helpers for the catalog table adapters. Each helper takes the database from
 * DatabaseHelper.getDatabase() and returns 0 or null when none is available. getCount reads a
 * single number and closes everything itself. The two getEntities variants hand back an open
 * cursor, closing the database only when the query throws.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;

public abstract class AbstractDbAdapter {

    /**
     * Builds "SELECT COUNT(1) FROM t WHERE f=k" by string concatenation; for example tableName
     * "bundles", field "service_id" and key 7 counts the bundles of service 7. Returns 0 when the
     * database is unavailable, no row comes back or the query throws.
     */
    public static int getCount(String tableName, String selectionField, long selectionKey){
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = null;
        int result = 0;

        if (db != null) {
            try{
                cursor = db.rawQuery("SELECT COUNT(1) FROM " + tableName + " WHERE " + selectionField + "=" + selectionKey, null);
                if(cursor != null && cursor.moveToFirst()){
                    result = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if(cursor != null)
                    cursor.close();
                // The database is closed on every path once it was opened, because no cursor
                // outlives this method.
                DatabaseHelper.closeDatabase();
            }
        }
        return result;
    }

    /**
     * On success the cursor is returned still open, and the database stays open for it; the caller
     * must close the cursor. Returns null when the database is unavailable or the query throws.
     */
    public static Cursor getEntities(final String tableName,
            final String where, final String sortBy) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.query(tableName, null, where, null, null,
                        null, sortBy);
            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.closeDatabase();
            }
        }
        return cursor;
    }

    /**
     * Same as the method above, but binds whereArg to the single "?" placeholder that the where
     * text must contain.
     */
    public static Cursor getEntities(final String tableName,
            final String where, final String whereArg, final String sortBy) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.query(tableName, null, where,
                        new String[] { whereArg }, null, null, sortBy);
            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.closeDatabase();
            }
        }
        return cursor;
    }
}
