/*
 * Keeps a local copy of subscriptions, one row per subscription keyed by its own id, with its
 * service name, cid, title, country and language. Reads return cursors over all rows or over the
 * rows with a given cid. Writes insert one row, insert a list inside a transaction, or delete one
 * or all rows. Methods without a database parameter get the database from DatabaseHelper and call
 * closeDatabase when done. The overloads that take a SQLiteDatabase leave the transaction and the
 * closing to the caller, so they can run inside a larger unit of work.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.settings.Subscription;

import java.util.List;

public class SubscriptionDbAdapter {

	public static final String TABLE_NAME = "subscriptions";

	public static final class Columns {
		public static final String ID = "id"; // INTEGER PRIMARY KEY;
		public static final String SERVICE_NAME = "service_name"; // TEXT NOT NULL;
		public static final String CID = "cid"; // TEXT NOT NULL;
		public static final String TITLE = "title"; // TEXT NOT NULL;
		public static final String COUNTRY = "country"; // TEXT NOT NULL;
		public static final String LANGUAGE = "language"; // TEXT NOT NULL
	}

	/**
	 * id is an INTEGER PRIMARY KEY, so it aliases the rowid and the subscription's own id becomes
	 * the row key. Inserting an id that is already present is rejected.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
		+ " (" + Columns.ID + " INTEGER PRIMARY KEY," + Columns.SERVICE_NAME + " TEXT NOT NULL,"
		+ Columns.CID + " TEXT NOT NULL," + Columns.TITLE + " TEXT NOT NULL,"
		+ Columns.COUNTRY + " TEXT NOT NULL," + Columns.LANGUAGE + " TEXT NOT NULL);";

	public static Cursor getSubscriptions() {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database == null) {
			return null;
		}
		try {
			return database.query(TABLE_NAME, null, null, null, null, null, null);
		} catch (final SQLiteException e) {
			e.printStackTrace();
			DatabaseHelper.closeDatabase();
			return null;
		}
	}

	public static boolean insert(final Subscription subscription) {
		final ContentValues cv = new ContentValues();
		cv.put(Columns.ID, subscription.getId());
		cv.put(Columns.SERVICE_NAME, subscription.getServiceName());
		cv.put(Columns.CID, subscription.getCid());
		cv.put(Columns.TITLE, subscription.getTitle());
		cv.put(Columns.COUNTRY, subscription.getCountry());
		cv.put(Columns.LANGUAGE, subscription.getLanguage());

		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				// A duplicate id makes insert return -1, so this method reports false instead of
				// throwing.
				return database.insert(TABLE_NAME, null, cv) != -1;
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
		return false;
	}

	public static void insert(final List<Subscription> subscriptions) {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				// All rows go in one transaction. If any insert throws, setTransactionSuccessful
				// is skipped and endTransaction in the finally block rolls back every row of the
				// list.
				database.beginTransaction();
				insert(database, subscriptions);
				database.setTransactionSuccessful();
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
				DatabaseHelper.closeDatabase();
			}
		}
	}

	/**
	 * One ContentValues is reused and cleared on each pass, so no value from the previous
	 * subscription carries over. The result of each insert is not checked, so a row rejected for a
	 * duplicate id is skipped while the rest still go in. The method runs in whatever transaction
	 * the caller holds and does not close the database.
	 */
	public static void insert(final SQLiteDatabase database, final List<Subscription> subscriptions) {
		final ContentValues cv = new ContentValues();
		for (final Subscription subscription : subscriptions) {
			cv.clear();
			cv.put(Columns.ID, subscription.getId());
			cv.put(Columns.SERVICE_NAME, subscription.getServiceName());
			cv.put(Columns.CID, subscription.getCid());
			cv.put(Columns.TITLE, subscription.getTitle());
			cv.put(Columns.COUNTRY, subscription.getCountry());
			cv.put(Columns.LANGUAGE, subscription.getLanguage());

			database.insert(TABLE_NAME, null, cv);
		}
	}

	public static void delete(final Subscription subscription) {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		try {
			// The id is concatenated into the where clause and matches at most one row, since id
			// is the primary key.
			database.delete(TABLE_NAME, Columns.ID + " = " + subscription.getId(), null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDatabase();
		}
	}

	public static void deleteAll() {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		try {
			// A null where clause deletes every row.
			database.delete(TABLE_NAME, null, null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDatabase();
		}
	}

	/**
	 * Clears the table on the given database without closing it, leaving the transaction and the
	 * closing to the caller.
	 */
	public static void deleteAll(final SQLiteDatabase dbl) {
		dbl.delete(TABLE_NAME, null, null);
	}

	public static Cursor getByCid(final String cid) {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database == null) {
			return null;
		}
		try {
			// The cid is passed as a bound argument. As in getSubscriptions, the database is
			// closed only when the query throws, so null comes back only for a missing database or
			// a failed query.
			return database.query(TABLE_NAME, null, Columns.CID + "=?", new String[] { cid }, null, null, null);
		} catch (final SQLiteException e) {
			e.printStackTrace();
			DatabaseHelper.closeDatabase();
			return null;
		}
	}
}
