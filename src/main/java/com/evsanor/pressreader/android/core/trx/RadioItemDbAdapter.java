/*
 * Stores the reading position for each radio issue, one row per service id and issue id pair,
 * holding the current article, the current section and the opened-articles text. getData reads the
 * rows for a pair, insert adds a row and update rewrites the three progress columns of matching
 * rows. Each method takes the database from DatabaseHelper and does nothing, or returns null, when
 * none is available.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;

public class RadioItemDbAdapter {

	public static final String TABLE_NAME = "newspaper_radio";

	public static final class Columns {
		public static final String SERVICE_ID = "service_id"; // INT NOT NULL;
		public static final String ISSUE_ID = "issue_id"; // TEXT NOT NULL;
		public static final String CURRENT_ARTICLE = "current_article"; // TEXT NOT NULL;
		public static final String CURRENT_SECTION = "current_section"; // TEXT NOT NULL;
		public static final String OPENED_ARTICLES = "opened_articles"; // TEXT
	}

	/**
	 * The service id and issue id pair is the lookup key used by getData and update, but the
	 * schema puts no uniqueness on it, so insert alone does not stop a second row for the same
	 * pair.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
		+ " (" + Columns.SERVICE_ID + " INT NOT NULL," + Columns.ISSUE_ID + " TEXT NOT NULL,"
		+ Columns.CURRENT_ARTICLE + " TEXT NOT NULL," + Columns.CURRENT_SECTION + " TEXT NOT NULL,"
		+ Columns.OPENED_ARTICLES + " TEXT);";

	public static Cursor getData(final Service service, final RadioItem issue) {
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				// The numeric service id is turned into text for the selection arguments, e.g. id
				// 7 becomes "7". closeDatabase is called only on failure, so on success the cursor
				// is returned without the database being closed here.
				return database.query(TABLE_NAME, null, Columns.SERVICE_ID + "=? AND " + Columns.ISSUE_ID + "=?",
					new String[] { String.format("%s", service.getId()), issue.getIssueId() }, null, null, null
				);
			} catch (final Exception e) {
				e.printStackTrace();
				DatabaseHelper.closeDatabase();
			}
		}
		return null;
	}

	public static void insert(final Service service, final RadioItem issue) {
		final ContentValues cv = new ContentValues();
		cv.put(Columns.SERVICE_ID, service.getId());
		cv.put(Columns.ISSUE_ID, issue.getIssueId());
		cv.put(Columns.CURRENT_ARTICLE, issue.mCurrentArticle);
		cv.put(Columns.CURRENT_SECTION, issue.mCurrentSection);
		// The opened-articles value is saved as whatever its toString() returns.
		cv.put(Columns.OPENED_ARTICLES, issue.mLicenseOpenedArticles.toString());

		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				database.insert(TABLE_NAME, null, cv);
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
	}

	/**
	 * Only the three progress columns are written and the key columns stay as inserted; a pair
	 * with no row changes nothing and raises no error.
	 */
	public static void update(final Service service, final RadioItem issue) {
		final ContentValues cv = new ContentValues();
		cv.put(Columns.CURRENT_ARTICLE, issue.mCurrentArticle);
		cv.put(Columns.CURRENT_SECTION, issue.mCurrentSection);
		cv.put(Columns.OPENED_ARTICLES, issue.mLicenseOpenedArticles.toString());

		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) {
			try {
				database.update(TABLE_NAME, cv, Columns.SERVICE_ID + "=? AND " + Columns.ISSUE_ID + "=?",
					new String[] { String.format("%s", service.getId()), issue.getIssueId() }
				);
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseHelper.closeDatabase();
			}
		}
	}
}
