/*
 * Records when each issue was opened and whether that event has been reported, in a small SQLite
 * table keyed by issue id. insert adds a row with reported=0 only if getItemOpenDate finds none;
 * markReported then sets the flag, and deleteReported removes flagged rows. Two getters return
 * cursors split by that flag. Open times are stored as text in the pattern yyyy-MM-dd HH:mm, and
 * the cursor getters leave the database open on success while the other methods close it.
 */
package com.evsanor.pressreader.android.core.mylibrary.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evsanor.pressreader.android.core.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLibraryStatsDbAdapter {
    public static final String TABLE_NAME = "my_library_stats";
    /**
     * Holds two statements in one string: the table, and an index on issue_id named
     * idx_by_issue_id that serves the lookups, updates and deletes filtering by issue id.
     */
    public static final String CREATE_TABLE =    "CREATE TABLE " +
                                                    TABLE_NAME + " (" +
                                                    Columns.ISSUE_ID + " TEXT NOT NULL," +
                                                    Columns.OPEN_TIME + " TEXT NOT NULL," +
                                                    Columns.REPORTED + " INTEGER NOT NULL" +
                                               ");" +
                                               "CREATE INDEX idx_by_" + Columns.ISSUE_ID +
                                               " ON " + MyLibraryStatsDbAdapter.TABLE_NAME + "(" + Columns.ISSUE_ID + ");";

    public static final class Columns {
        public static final String ISSUE_ID = "issue_id";
        public static final String OPEN_TIME = "open_time";
        public static final String REPORTED = "reported";
    }

    private static final String TAG = "MyLibraryStatsDbAdapter";

    private MyLibraryStatsDbAdapter() { }

    /**
     * Returns issue id at index 0 and open time at index 1 for rows with reported=1. The result is
     * null when no database is available or the query throws, and the database is closed only in
     * that failure case.
     */
    public static Cursor getReportedItems() {
        final SQLiteDatabase database = DatabaseHelper.getDatabase();

        if (database == null) {
            return null;
        }
        
        Cursor cursor = null;

        try {
            cursor = database.query(
                                    TABLE_NAME,
                                    new String[] {Columns.ISSUE_ID,
                                                  Columns.OPEN_TIME},
                                    Columns.REPORTED + "=1",
                                    null,
                                    null,
                                    null,
                                    null
                                );
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        return cursor;
    }

    /**
     * Same as getReportedItems, but for rows still at reported=0, which are the rows insert
     * created and markReported has not yet changed.
     */
    public static Cursor getUnreportedItems() {
        final SQLiteDatabase database = DatabaseHelper.getDatabase();

        if (database == null) {
            return null;
        }
        
        Cursor cursor = null;

        try {
            cursor = database.query(
                                    TABLE_NAME,
                                    new String[] {Columns.ISSUE_ID,
                                                  Columns.OPEN_TIME},
                                    Columns.REPORTED + "=0",
                                    null,
                                    null,
                                    null,
                                    null
                                );
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        return cursor;
    }

    /**
     * Returns the open time of the first row found for the issue. It returns null when the
     * database is unavailable, no row exists, or the stored text fails to parse, since the parse
     * error is caught below. The finally block also runs for the early returns, so once the
     * database is obtained, the cursor and database are closed on every path.
     */
    public static Date getItemOpenDate(String issueId) {
        Cursor cursor = null;
        final SQLiteDatabase database = DatabaseHelper.getDatabase();

        if (database == null) {
            return null;
        }
        
        try {
            cursor = database.query(
                    TABLE_NAME,
                    new String[] {Columns.OPEN_TIME},
                    Columns.ISSUE_ID + "=?",
                    new String[] {issueId},
                    null,
                    null,
                    null
                );
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    return null;
                }
                if (!cursor.moveToNext()) {
                    return null;
                }
                String dateStr = cursor.getString(0);
                // Uses the default locale, unlike the item adapter's shared sFormat.
                SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                return date_format.parse(dateStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.closeDatabase();
        }
        
        return null;
    }

    /**
     * Returns the new ROWID, or -1 when a row for the issue already exists, the database is
     * unavailable, or the insert fails. The existence check opens and closes the database itself,
     * so it completes before the database is fetched again below. A row whose open time fails to
     * parse counts as absent and does not block a second insert.
     */
    public static long insert(String issueId, Date openDate) {
        long id = -1L;
        
        // Check if row already exists
        if (getItemOpenDate(issueId) != null) {
            return id;
        }
        
        final ContentValues values = new ContentValues();
        values.put(Columns.ISSUE_ID, issueId);
        // Precision is minutes: the seconds of openDate are dropped, matching the pattern
        // getItemOpenDate parses.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = date_format.format(openDate);
        values.put(Columns.OPEN_TIME, dateStr);
        values.put(Columns.REPORTED, 0);
        final SQLiteDatabase database = DatabaseHelper.getDatabase();

        if (database != null) {
            try {
                id = database.insert(TABLE_NAME, null, values);
            } catch (SQLiteException exception) {
                Log.e(TAG, "Inserting statistics for issue "+issueId+" into DB failed", exception);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }
        }

        return id;
    }

    /**
     * Deletes only this issue's rows that are already flagged as reported; unreported rows for the
     * same issue remain.
     */
    public static void deleteReported(String issueId) {
        final SQLiteDatabase database = DatabaseHelper.getDatabase();

        if (database != null) {
            try {
                database.delete(TABLE_NAME, Columns.ISSUE_ID + "=? AND " + Columns.REPORTED + "=1", new String[]{issueId});
            } catch (SQLiteException exception) {
                Log.e(TAG, "Deleting statistics for issue "+issueId+" from DB failed", exception);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }
        }
    }

    /**
     * Flags every row of the issue as reported. The result is true whenever update completes,
     * because it returns a row count, so an issue with no rows still yields true.
     */
    public static boolean markReported(String issueId) {
        boolean result = false;
        final ContentValues values = new ContentValues();
        values.put(Columns.REPORTED, 1);
        final SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database != null) { 
            try {
                result = database.update(TABLE_NAME, values, Columns.ISSUE_ID + "=?", new String[]{issueId}) != -1;
            } catch (SQLiteException exception) {
                Log.e(TAG, "Updating statistics for issue "+issueId+" in DB failed", exception);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }
        }

        return result;
    }
    
}
