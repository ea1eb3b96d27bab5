/*
 * Stores pending reading-map messages in a SQLite table of type and message rows so they are kept
 * until sent. Each method opens the shared database through DatabaseHelper and closes it in a
 * finally block, so every call stands alone. insert adds one row, getData reads the messages for a
 * type, and delete removes them. A type of -1 in getData or delete means every row, whatever its
 * type.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;

import java.util.ArrayList;

public class ReadingMapDbAdapter {
    public static final String TABLE_NAME = "reading_map_sta";

    public static final String CREATE_TABLE =  "CREATE TABLE " +  TABLE_NAME + " (" +

            Columns.TYPE + " INTEGER" + " NOT NULL," +
            Columns.MESSAGE + " TEXT NOT NULL" + ");" +
            "CREATE INDEX idx_by_type ON " + TABLE_NAME + "("+ Columns.TYPE +");";

    public static final class Columns {
        public static final String MESSAGE = "message";
        public static final String TYPE = "type";
    }

    public static void insert(int type, String message) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Columns.TYPE, type);
        initialValues.put(Columns.MESSAGE, message);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // When no database is available, the message is dropped without an error.
        if (db != null) {
            try {
                db.insert(TABLE_NAME, null, initialValues);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }
        }
    }

    /**
     * Returns an empty list, never null, when the database is unavailable or the query fails. Rows
     * already read before a failure stay in the returned list.
     */
    public static ArrayList<String> getData(int type) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ArrayList<String> data = new ArrayList<>();
        if (db != null) {
            try {
                String where = String.format("select %s from %s ", ReadingMapDbAdapter.Columns.MESSAGE, ReadingMapDbAdapter.TABLE_NAME);
                if(type != -1) {
                    where += "where " + ReadingMapDbAdapter.Columns.TYPE + " = " + type;
                }
                Cursor cursor = db.rawQuery(where, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        data.add(cursor.getString(0));
                    }
                    cursor.close();
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }
        }
        return data;
    }

    public static void delete(int type) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        try {
            String where = null;

            // With a null where clause, SQLiteDatabase.delete removes all rows of the table.
            if(type != -1) {
                where = Columns.TYPE + " = " + type;
            }
            db.delete(TABLE_NAME, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase();
        }
    }
}
