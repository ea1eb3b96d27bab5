/*
 * Keeps the list of recently ordered issues in a table with no primary key, so rows are told apart
 * by SQLite's implicit rowid, which getItems returns as its first column. insert, delete and
 * trimHitory each open the database, run one statement and close it in finally, logging and
 * swallowing failures. getItems instead returns the open cursor and leaves the database open for
 * the caller.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RecentItemsDbAdapter {

	public final static String TABLE_NAME = "my_library_recent_orders";
	public final static String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " (" +
					Columns.ISSUE_ID	+ " TEXT NOT NULL," +
					Columns.CID			+ " TEXT NOT NULL," +
					Columns.ORDER_DATE	+ " TEXT NOT NULL," +
					Columns.ORDER_WITH_SUPPLEMENTS + " INTEGER," +
					Columns.PARENT_ISSUE_ID + " TEXT);";

	public static final class Columns {
		public final static String ISSUE_ID = "issue_id";
		public final static String CID = "CID";
		public final static String ORDER_DATE = "order_date";
		public final static String ORDER_WITH_SUPPLEMENTS = "order_with_supplements";
		public final static String PARENT_ISSUE_ID = "parent_issue_id";
	}

	private static final String TAG = "RecentItemsDbAdapter";

	private RecentItemsDbAdapter() {
	}

	public static Cursor getItems() {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db == null) {
			return null;
		}

		Cursor c = null;

		try {
			String[] columns = new String[] {
					"ROWID",
					Columns.ISSUE_ID,
					Columns.CID,
					Columns.ORDER_DATE,
					Columns.ORDER_WITH_SUPPLEMENTS,
					Columns.PARENT_ISSUE_ID
			};

			// No selection or ordering is given, so all rows come back in SQLite's storage order;
			// null is returned when the query throws.
			c = db.query(TABLE_NAME, columns, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();

		}

		return c;
	}

	public static long insert(RecentItem item) {
		final long INSERT_FAILED_RESULT 	= -1;


		ContentValues values = new ContentValues();
		values.put(Columns.ISSUE_ID, item.getIssueId());
		values.put(Columns.CID, item.getCID());

		// This text layout is one that SQLite's datetime() can parse, which trimHitory relies on
		// to order rows, and Locale.US keeps the digits ASCII.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		values.put(Columns.ORDER_DATE, formatter.format(item.getOrderDate()));
		values.put(Columns.ORDER_WITH_SUPPLEMENTS, (item.getOrderWithSupplements()) ? 1 : 0);
		values.put(Columns.PARENT_ISSUE_ID, item.getParentIssueId());

		// Stays -1 if there is no database or the insert throws; otherwise it is the new rowid, or
		// -1 when SQLiteDatabase.insert reports failure.
		long result = INSERT_FAILED_RESULT;

		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				result = db.insert(TABLE_NAME, null, values);
			} catch (SQLiteException e) {
				Log.e(TAG, "Inserting my library item into DB failed", e);
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}

		return result;
	}

	public static void delete(RecentItem item) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				// Matches on issue id alone, so every row for that issue is removed, including
				// duplicates.
				db.delete(TABLE_NAME, Columns.ISSUE_ID + " = ?", new String[]{String.valueOf(item.getIssueId())});
			} catch (SQLiteException e) {
				Log.e(TAG, "Deleting recent item with id = " + item.getIssueId() + " from DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
	}

	//	Leave last items
	public static void trimHitory(int leavingItems) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				// Keeps the leavingItems newest rows by order date and deletes the rest: with 25
				// rows and leavingItems 20, the subquery picks 20 rowids and 5 rows are deleted. A
				// value of 0 deletes every row, and a negative value means no limit in SQLite, so
				// nothing is deleted.
				String deleteQuery = String.format("delete from %1$s where rowid not in (select rowid from %1$s order by datetime(%2$s) desc limit %3$d);", TABLE_NAME, Columns.ORDER_DATE, leavingItems);
				db.execSQL(deleteQuery);
			} catch (SQLiteException e) {
				Log.e(TAG, "Triming recent items from from DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
	}
}
