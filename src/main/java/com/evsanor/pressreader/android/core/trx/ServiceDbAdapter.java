/*
 * Stores the configured services, each with its name, client name, URLs, user name, activation
 * number, activation flag and activation id. getServices returns a cursor over all rows. insert
 * replaces any row with the same name inside one transaction and returns the new row id, while
 * update and delete address a row by its SQLite ROWID taken from the service's id. The write
 * methods close the database through DatabaseHelper in a finally block, while the read method
 * closes it only when the query throws.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;

public final class ServiceDbAdapter {

	public static final String TABLE_NAME = "services";

	public static final class Columns {
		public static final String ID = "id"; // INTEGER PRIMARY KEY AUTOINCREMENT;
		public static final String NAME = "name"; // TEXT not null;
		public static final String CLIENT_NAME = "client_name"; // TEXT not null;
		public static final String URL = "url"; // TEXT not null;
		public static final String APPLICATION_URL = "application_url"; // TEXT not null;
		public static final String USER_NAME = "user_name"; // TEXT not null;
		public static final String ACTIVATION_NUMBER = "activation_number"; // TEXT not null;
		public static final String ACTIVATION_TYPE = "activation_type"; // INTEGER not null;
		public static final String ACTIVATION_ID = "activation_id"; // TEXT;

	}

	/**
	 * Besides the table, the string carries a unique-index statement on name, which matches
	 * insert's delete-by-name step.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + Columns.ID
		+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Columns.NAME + " TEXT not null," + Columns.CLIENT_NAME
		+ " TEXT not null," + Columns.URL + " TEXT not null," + Columns.APPLICATION_URL + " TEXT not null,"
		+ Columns.USER_NAME + " TEXT not null," + Columns.ACTIVATION_NUMBER + " TEXT not null," + Columns.ACTIVATION_TYPE
		+ " INTEGER not null," + Columns.ACTIVATION_ID + " TEXT);" + "CREATE UNIQUE INDEX idx_by_name ON "
		+ TABLE_NAME + "(" + Columns.NAME + ");";

	public static Cursor getServices() {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database == null) {
			return null;
		}
		try {
			return database.query(TABLE_NAME, null, null, null, null, null, null);
		} catch (final Exception e) {
			e.printStackTrace();
			DatabaseHelper.closeDatabase();
			return null;
		}
	}

	/**
	 * Returns the new row id, or -1 when no database is available, when the insert fails or when
	 * an exception is caught.
	 */
	public static long insert(final Service service) {
		final ContentValues cv = new ContentValues();
		cv.put(Columns.NAME, service.getName());
		cv.put(Columns.CLIENT_NAME, service.getClientName());
		cv.put(Columns.URL, service.getUrl());
		cv.put(Columns.APPLICATION_URL, service.getApplicationUrl());
		cv.put(Columns.USER_NAME, service.getUserName());
		cv.put(Columns.ACTIVATION_NUMBER, service.getActivationNumber());
		// The boolean explicit-activation flag is stored as 1 or 0 in the INTEGER column.
		cv.put(Columns.ACTIVATION_TYPE, (service.isExplicitlyActivated() ? 1 : 0));
		cv.put(Columns.ACTIVATION_ID, service.getActivationId());

		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				database.beginTransaction();
				try {
					// Deleting the row with the same name first makes insert act as a replace.
					// Both steps share the transaction, so a failed insert (id -1) leaves it
					// unmarked, and endTransaction then rolls the delete back and keeps the old
					// row.
					database.delete(TABLE_NAME, Columns.NAME + "=?", new String[] { service.getName() } );
					final long id = database.insert(TABLE_NAME, null, cv);
					if (id != -1) {
						database.setTransactionSuccessful();
					}
					// The inner finally ends the transaction before this value is returned, and
					// the outer finally then closes the database.
					return id;
				} finally {
					database.endTransaction();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
		return -1;
	}

	public static void delete(final Service service) {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				// The id is concatenated into the where clause. ROWID matches the id column
				// because an INTEGER PRIMARY KEY column aliases SQLite's rowid.
				database.delete(TABLE_NAME, "ROWID" + "=" + service.getId(), null);
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
	}

	public static boolean update(final Service service) {
		final ContentValues cv = new ContentValues();
		cv.put(Columns.NAME, service.getName());
		cv.put(Columns.CLIENT_NAME, service.getClientName());
		cv.put(Columns.URL, service.getUrl());
		cv.put(Columns.APPLICATION_URL, service.getApplicationUrl());
		cv.put(Columns.USER_NAME, service.getUserName());
		cv.put(Columns.ACTIVATION_NUMBER, service.getActivationNumber());
		cv.put(Columns.ACTIVATION_TYPE, (service.isExplicitlyActivated() ? 1 : 0));
		cv.put(Columns.ACTIVATION_ID, service.getActivationId());

		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				// update returns the number of changed rows, so this gives true whenever the call
				// completes, even when no row matches. false comes from a missing database or a
				// caught exception.
				return database.update(TABLE_NAME, cv, "ROWID" + " = " + service.getId(), null) != -1;
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
		return false;
	}

	/**
	 * The private constructor leaves only the static methods in use.
	 */
	private ServiceDbAdapter() {
	}

}
