/*
 * Query helpers for newspaper relation tables that take a caller-written SQL string with one "?"
 * bound to a single parameter. getEntitiesCursor returns an open cursor for the caller to consume.
 * getNewspaperCount reads the first column of the first row as an int, then closes the cursor and
 * database.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;

public abstract class AbstractNewspaperRelationDbAdapter {
    /**
     * Returns the open cursor, or null when the database is unavailable or the query throws; in
     * the failure case the database is closed here.
     */
    protected static Cursor getEntitiesCursor(String selectionQuery,
            String param) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.rawQuery(selectionQuery, new String[] { param });
            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.closeDatabase();
            }
        }
        return cursor;
    }
    
    /**
     * The query must return the count in its first column; the result is 0 when there is no row,
     * no database or an error.
     */
    protected static int getNewspaperCount(String selectionQuery,
            String param) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = null;
        int result = 0;
        if (db != null) {
            try {
                cursor = db.rawQuery(selectionQuery, new String[] { param });
                if(cursor != null && cursor.moveToFirst()){
                    result = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                DatabaseHelper.closeDatabase();
            }
        }
        return result;
    }
}
