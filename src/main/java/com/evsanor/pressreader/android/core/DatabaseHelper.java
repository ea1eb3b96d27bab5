/*
 * Builds, migrates and shares the app's local SQLite database, which holds services, library
 * issues and their pages, catalog data such as newspapers, bundles, countries and categories, and
 * reading statistics. A single static helper has to be set up with create() first; until then the
 * static getDatabase, closeDatabase and clearDatabase calls return null or do nothing. The open
 * connection is shared and reference counted under one lock, so every successful getDatabase call
 * must be matched by one closeDatabase call. Schema work happens in the SQLiteOpenHelper
 * callbacks. onCreate builds the whole version 50 schema directly, while onUpgrade runs stepwise
 * migrations from version 21 onward and rebuilds older files from scratch.
 */
package com.evsanor.pressreader.android.core;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Read from the app configuration when the class is first loaded, so GApp.sInstance and its
	 * configuration must already exist by then, or class initialization fails.
	 */
	private static final String DB_NAME = GApp.sInstance.getAppConfiguration().getDatabaseName();
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
	 * next open, so a matching case must go into onUpgrade and the new layout into onCreate.
	 */
	private static final int DB_VERSION = 50;

	/**
	 * Guards mDatabase and mDbOpensCounter together; the internal get and close both take it.
	 */
	private final Object mLocker = new Object();
	/**
	 * The shared handle; null before the first open and after the last holder closes it.
	 */
	private SQLiteDatabase mDatabase = null;
	/**
	 * Number of callers holding the shared handle: reset to 0 when a fresh handle is opened,
	 * raised by each get and lowered by each close.
	 */
	private int mDbOpensCounter = 0;
	
	/**
	 * Package-visible singleton set by create(); every static entry point checks it for null
	 * before delegating.
	 */
	static DatabaseHelper mHelper;
	
	public DatabaseHelper()	{
		super(GApp.sInstance, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Returns null when create() has not run or opening failed; a non-null result counts as one
	 * reference that closeDatabase() must release.
	 */
	public static SQLiteDatabase getDatabase() {
		return mHelper == null ? null : mHelper.internalGetDatabase();
	}

	public static void closeDatabase() {
		if (mHelper != null) {
			mHelper.internalCloseDatabase();
		}
	}
	
	/**
	 * Empties the data tables but keeps the schema; does nothing before create().
	 */
	public static void clearDatabase() {
		if (mHelper != null) {
			mHelper.internalClearDatabase();
		}
	}

	/**
	 * Takes no lock; repeated calls keep the first instance.
	 */
	public static void create() {
		if (mHelper == null) {
			mHelper = new DatabaseHelper();
		}
	}
	
	/**
	 * Runs only when no database file exists yet, and builds the current schema directly instead
	 * of replaying onUpgrade's steps. Any failing statement throws out of this method, and
	 * SQLiteOpenHelper runs it inside a transaction, so a failure leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) throws SQLiteException {
		// A fresh database has nothing to migrate from the old data directory, so the check flag
		// is switched off and the old directory is removed before any table is created.
		GApp.sInstance.getUserSettings().setCheckOldDataDir(false);
		DataStorageHelper.cleanupOldStorageDir();

		// services table
		db.execSQL("CREATE TABLE services ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TEXT not null,"
				+ "client_name TEXT not null,"
				+ "url TEXT not null,"
				+ "application_url TEXT not null,"
				+ "user_name TEXT not null,"
				+ "activation_number TEXT not null,"
				+ "activation_type INTEGER not null,"
				+ "activation_id TEXT"
				+ ");");
		// Unique on name, so inserting a second service with the same name fails with a constraint
		// error.
		db.execSQL("CREATE UNIQUE INDEX idx_by_name ON services(name);");
		
		// issues table
		String sql = "CREATE TABLE my_library_items ("
				+ "issue_id TEXT NOT NULL,"
				+ "title TEXT NOT NULL,"
				+ "pages_count INTEGER NOT NULL,"
				+ "enable_smart INTEGER NOT NULL,"
				+ "parent_name TEXT,"
				+ "country TEXT NOT NULL,"
				+ "language TEXT NOT NULL,"
				+ "state INTEGER NOT NULL,"
				+ "license_urls TEXT NOT NULL,"
				+ "current_page_number INTEGER NOT NULL,"
				+ "certificate TEXT,"
				+ "advice INTEGER,"
				+ "is_right_to_left INTEGER,"
				+ "message_id INTEGER NOT NULL,"
				+ "download_date TEXT,"
				+"expiration_date TEXT,"
				+"prevent_cleanup INTEGER,"
				+"service_name TEXT NOT NULL,"
				+"sound_disabled INTEGER,"
				+"layout_version INTEGER,"
				+"language_support INTEGER,"
				+"is_opened INTEGER,"
				+"is_smartflow_disabled INTEGER,"
				+"is_bookmarks_restricted INTEGER,"
				+"is_page_printing_disabled INTEGER,"
				+"is_article_printing_disabled INTEGER,"
				+"is_comments_disabled INTEGER,"
				+"is_article_email_sharing_disabled INTEGER,"
				+"is_diggit_disabled INTEGER,"
				+"is_delicious_disabled INTEGER,"
				+"is_facebook_disabled INTEGER,"
				+"is_twitter_disabled INTEGER,"
				+"is_livejournal_disabled INTEGER,"
				+"is_wordpress_disabled INTEGER,"
				+"is_evernote_disabled INTEGER,"
				+"is_instapaper_disabled INTEGER,"
				+"is_translation_disabled INTEGER,"
				+"is_copy_article_disabled INTEGER,"
				+"is_vote_disabled INTEGER,"
				+ "is_tracked INTEGER,"
				+"enc_type INTEGER NOT NULL);";
		
		db.execSQL(sql);

		sql = "CREATE TABLE pages ("
			+ "my_library_item_id INTEGER NOT NULL,"
			+ "page_number INTEGER NOT NULL,"
			+ "page_name TEXT NOT NULL,"
			+ "section_name TEXT NOT NULL,"
			+ "width INTEGER NOT NULL,"
			+ "height INTEGER NOT NULL,"
			+ "zoom_scales TEXT NOT NULL);"
			+ "CREATE INDEX idx_by_my_library_item_id ON pages(my_library_item_id);";
		// Splits the batch so each CREATE runs as its own statement; String.split drops the empty
		// piece after the final semicolon, so no blank statement is executed.
		for (String statement : sql.split(";")) db.execSQL(statement);

		sql = "CREATE TABLE subscriptions ("
			+ "id INTEGER PRIMARY KEY,"
			+ "service_name TEXT NOT NULL,"
			+ "cid TEXT NOT NULL,"
			+ "title TEXT NOT NULL,"
			+ "country TEXT NOT NULL,"
			+ "language TEXT NOT NULL"
			+ ");";
		db.execSQL(sql);

		sql = "CREATE TABLE newspapers ("
			+ "service_id INTEGER NOT NULL,"
			+ "cid TEXT NOT NULL,"
			+ "title TEXT NOT NULL,"
			+ "parent_name TEXT,"
			+ "reading_allowed INTEGER NOT NULL,"
			+ "printing_allowed INTEGER NOT NULL,"
			+ "export_allowed INTEGER NOT NULL,"
			+ "enable_smart INTEGER NOT NULL,"
			+ "background_color INTEGER NOT NULL,"
			+ "media TEXT NOT NULL,"
			+ "is_right_to_left INTEGER NOT NULL,"
			+ "rate INTEGER NOT NULL,"
			+ "supplement_name TEXT,"
			+ "schedule TEXT NOT NULL,"
			+ "subscribed INTEGER NOT NULL,"
			+ "country_iso_code TEXT NOT NULL,"
			+ "title_is_free INTEGER,"
			+ "title_is_favorite INTEGER,"
			+ "language TEXT NOT NULL,"
			+ "parent_cid TEXT,"
			+ "type INTEGER,"
			+ "order_num INTEGER,"
			+ "regional_parent_cid TEXT,"
			+ "regional_parent_name TEXT,"
			+ "is_language_supported INTEGER,"
			+ "language_iso TEXT NOT NULL,"
			+ "date_latest INTEGER,"
			+ "date_activated INTEGER,"
			+ "CONSTRAINT primary_key_constraint "
			+ "PRIMARY KEY (service_id,cid)"
			+ ");"
				+"CREATE INDEX idx_by_language_iso ON newspapers(language);"
				+"CREATE INDEX idx_by_parent_cid ON newspapers(parent_cid);"
				+"CREATE INDEX idx_by_country_iso_code_on_newspapers ON newspapers(country_iso_code);";

		// Same splitting as above: one table statement plus three index statements, four calls in
		// total.
		for (String statement : sql.split(";")) db.execSQL(statement);

		sql = "CREATE TABLE bundles ("
			+ "service_id INTEGER NOT NULL,"
			+ "product_id TEXT NOT NULL,"
			+ "product_name TEXT NOT NULL,"
			+ "product_type INTEGER NOT NULL,"
			+ "issue_date_from TEXT NOT NULL,"
			+ "issue_date_to TEXT NOT NULL,"
			+ "is_flexible INTEGER NOT NULL,"
			+ "is_renewable INTEGER NOT NULL,"
			+ "is_renewable_in_appstore INTEGER NOT NULL,"
			+ "is_subscription INTEGER NOT NULL,"
			+ "bundle_start_date TEXT,"
			+ "issues_limit INTEGER NOT NULL,"
			+ "prepaid_issues_expired_after TEXT NOT NULL,"
			+ "itunes_product_id TEXT, "
			+ "currency TEXT, "
			+ "bundle_price TEXT, "
			+ "order_num INTEGER, "
			+ "CONSTRAINT primary_key_constraint "
			+ "PRIMARY KEY (service_id,product_id)"
			+ ");";
		db.execSQL( sql);
		
		sql = "CREATE TABLE countries ("
			+ "service_id INTEGER NOT NULL,"
			+ "iso_code TEXT NOT NULL,"
			+ "name TEXT NOT NULL,"
			+ "CONSTRAINT primary_key_constraint "
			+ "PRIMARY KEY (service_id,iso_code)"
			+ ");";
		db.execSQL( sql);
		
		sql = "CREATE TABLE categories ("
			+ "service_id INTEGER NOT NULL,"
			+ "display_name TEXT NOT NULL,"
			+ "name TEXT NOT NULL,"
			+ "CONSTRAINT primary_key_constraint "
			+ "PRIMARY KEY (service_id,display_name)"
			+ ");";
		db.execSQL( sql);

		sql = "CREATE TABLE newspapers_to_countries ("
			+ "service_id INTEGER NOT NULL,"
			+ "cid TEXT NOT NULL,"
			+ "country_iso_code TEXT NOT NULL);"
			+ "CREATE INDEX idx_by_cid ON newspapers_to_countries(service_id,cid);"
			+ "CREATE INDEX idx_by_country_iso_code ON newspapers_to_countries(service_id,country_iso_code);";
		for (String statement : sql.split(";")) db.execSQL(statement);

		sql = "CREATE TABLE newspapers_to_categories ("
			+ "service_id INTEGER NOT NULL,"
			+ "cid TEXT NOT NULL,"
			+ "category_name TEXT NOT NULL);"
			+ "CREATE INDEX idx_catalog_by_cid ON newspapers_to_categories(service_id,cid);"
			+ "CREATE INDEX idx_by_category_name ON newspapers_to_categories(service_id,category_name);";
		for (String statement : sql.split(";")) db.execSQL(statement);

		sql = "CREATE TABLE newspapers_to_bundles ("
			+ "service_id INTEGER NOT NULL,"
			+ "cid TEXT NOT NULL,"
			+ "bundle_id TEXT NOT NULL,"
			+ "price INTEGER NOT NULL,"
			+ "apply_to_sections INTEGER NOT NULL,"
			+ "is_exclude INTEGER NOT NULL,"
			+ "issue_date TEXT,"
			+ "issue_weekdays TEXT NOT NULL);"
			+ "CREATE INDEX idx_bundle_by_cid ON newspapers_to_bundles(service_id,cid);"
			+ "CREATE INDEX idx_by_bundle_id ON newspapers_to_bundles(service_id,bundle_id);";
		for (String statement : sql.split(";")) db.execSQL(statement);

		sql = "CREATE TABLE my_library_stats ("
			+ "issue_id TEXT NOT NULL,"
			+ "open_time TEXT NOT NULL,"
			+ "reported INTEGER NOT NULL);"
			+ "CREATE INDEX idx_by_issue_id ON my_library_stats(issue_id);";
		for (String statement : sql.split(";")) db.execSQL(statement);

		sql = "CREATE TABLE my_library_recent_orders ("
			+ "issue_id TEXT NOT NULL,"
			+ "CID TEXT NOT NULL,"
			+ "order_date TEXT NOT NULL,"
			+ "order_with_supplements INTEGER,"
			+ "parent_issue_id TEXT);";
		db.execSQL( sql);

		sql = "CREATE TABLE newspaper_radio ("
		+ "service_id INT NOT NULL,"
		+ "issue_id TEXT NOT NULL,"
		+ "current_article TEXT NOT NULL,"
		+ "current_section TEXT NOT NULL,"
		+ "opened_articles TEXT);";
		db.execSQL( sql);
		
		sql = "CREATE TABLE IF NOT EXISTS \"language_translated\" ("
		+ "language TEXT NOT NULL,"
		+ "language_code TEXT NOT NULL,"
		+ "language_current TEXT NOT NULL"
		+ ");";
		db.execSQL(sql);
		
		// The search adapter creates its own tables on this same handle, so they are part of the
		// one creation step.
		GApp.sInstance.getSearchDbAdapter().create(db);
		
		sql = "CREATE TABLE reading_map_sta ("
			+ "type INTEGER NOT NULL,"
			+ "message TEXT NOT NULL"
			+ ");"
			+ "CREATE INDEX idx_by_type ON reading_map_sta(type);";
		for (String statement : sql.split(";")) db.execSQL(statement);
		
	}

	/**
	 * SQLiteOpenHelper calls this when the stored version is below DB_VERSION. A known version
	 * enters the switch at its own case, and every later case then runs in order, each adding what
	 * that version lacked. For example, from 48: case 48 adds currency and bundle_price to bundles
	 * and raises oldVersion to 49, then case 49 adds is_tracked to my_library_items, raises it to
	 * 50 and breaks. Versions below 21 match no case and go to the rebuild after the switch.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, final int newVersion ) throws SQLiteException {
		Log.w(DataStorageHelper.class.getName(), "Updating database from version " + oldVersion + " to " + newVersion);

		String sql;
		// each step falls through to the next one; oldVersion tracks the reached version
		switch( oldVersion )
		{
		// Version 21 databases lack my_library_stats, so the chain starts by adding it.
		case 21:
			sql = "CREATE TABLE my_library_stats ("
				+ "issue_id TEXT NOT NULL,"
				+ "open_time TEXT NOT NULL,"
				+ "reported INTEGER NOT NULL);"
				+ "CREATE INDEX idx_by_issue_id ON my_library_stats(issue_id);";
			db.execSQL( sql);
			// Each step raises oldVersion so that, once past the switch, it no longer meets the
			// condition for a full rebuild.
			oldVersion++;
		case 22:
			db.execSQL("ALTER TABLE my_library_items ADD COLUMN advice INTEGER");
			oldVersion++;
		case 23:
			db.execSQL("ALTER TABLE newspapers ADD COLUMN supplement_name TEXT");
			db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_free INTEGER");
			oldVersion++;
		case 24:
			db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_favorite INTEGER");
			oldVersion++;
		case 25:
			db.execSQL("ALTER TABLE newspapers ADD COLUMN parent_cid TEXT");
			oldVersion++;
		case 26:
			sql = "CREATE TABLE my_library_recent_orders ("
				+ "issue_id TEXT NOT NULL,"
				+ "CID TEXT NOT NULL,"
				+ "order_date TEXT NOT NULL,"
				+ "order_with_supplements INTEGER,"
				+ "parent_issue_id TEXT);";
			db.execSQL( sql);
			oldVersion++;
		// Version 27 needs no schema change; only the counter moves on.
		case 27:
			oldVersion++;
		case 28:
			db.execSQL("CREATE INDEX idx_by_parent_cid ON newspapers(parent_cid);"
					 + "CREATE INDEX idx_by_country_iso_code_on_newspapers ON newspapers(country_iso_code);");
			oldVersion++;
		case 29:
			db.execSQL("ALTER TABLE services ADD COLUMN activation_id TEXT;"
					+ "CREATE INDEX IF NOT EXISTS idx_by_country_iso_code_on_newspapers ON newspapers(country_iso_code);"
					 + "DROP INDEX IF EXISTS idx_by_country_iso_code;");
			oldVersion++;
		case 30:
			db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_right_to_left INTEGER");
			oldVersion++;
		case 31:
			// From here on most steps wrap their statements in try/catch and only print the error,
			// so a failed step, such as adding a column that already exists, does not stop later
			// steps. Where several statements share one try, the first failure skips the rest of
			// that block.
			try{
				db.execSQL("ALTER TABLE newspapers ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN order_num INTEGER");
			}catch(SQLiteException e){
				e.printStackTrace();
			}
			oldVersion++;
		case 32:
			try{
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_id INTEGER");
			}catch(SQLException e){
				e.printStackTrace();
			}
			oldVersion++;
		case 33:
			try{
				db.execSQL("CREATE TABLE newspaper_radio ("
						+ "service_id INT NOT NULL,"
						+ "issue_id TEXT NOT NULL,"
						+ "current_article TEXT NOT NULL,"
						+ "current_section TEXT NOT NULL,"
						+ "opened_articles TEXT);");
			}catch(SQLException e){e.printStackTrace();}
			oldVersion++;
		case 34:
			db.execSQL("ALTER TABLE my_library_items ADD COLUMN download_date TEXT");
			oldVersion++;
		case 35:
			try{
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN prevent_cleanup INTEGER");
			}catch(SQLException e){e.printStackTrace();}
			oldVersion++;
		case 36:
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN service_name TEXT");
			} catch (SQLException e) {e.printStackTrace();}
			// prevent_cleanup was already added in step 35 for databases that passed through it;
			// this repeat then fails, is caught, and the chain continues.
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN prevent_cleanup INTEGER");
			} catch (SQLException e) {e.printStackTrace();}
			oldVersion++;
		case 37:
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN is_language_supported INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN language_support INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN layout_version INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN sound_disabled INTEGER");
			} catch (SQLException e) {e.printStackTrace();}
			oldVersion++;
		case 38:
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_opened INTEGER");
			} catch (SQLException e) {e.printStackTrace();}
			oldVersion++;
		case 39:
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN expiration_date TEXT");
			} catch (SQLException e) {e.printStackTrace();}
			oldVersion++;
		// Replaces the newspapers table with the full current layout, so its existing rows are
		// discarded, and the columns that later steps add to newspapers already exist after this.
		case 40:
			  try{
				  db.execSQL("DROP TABLE IF EXISTS newspapers");
				  db.execSQL("CREATE TABLE newspapers ("
						+ "service_id INTEGER NOT NULL,"
						+ "cid TEXT NOT NULL,"
						+ "title TEXT NOT NULL,"
						+ "parent_name TEXT,"
						+ "reading_allowed INTEGER NOT NULL,"
						+ "printing_allowed INTEGER NOT NULL,"
						+ "export_allowed INTEGER NOT NULL,"
						+ "enable_smart INTEGER NOT NULL,"
						+ "background_color INTEGER NOT NULL,"
						+ "media TEXT NOT NULL,"
						+ "is_right_to_left INTEGER NOT NULL,"
						+ "rate INTEGER NOT NULL,"
						+ "supplement_name TEXT,"
						+ "schedule TEXT NOT NULL,"
						+ "subscribed INTEGER NOT NULL,"
						+ "country_iso_code TEXT NOT NULL,"
						+ "title_is_free INTEGER,"
						+ "title_is_favorite INTEGER,"
						+ "language TEXT NOT NULL,"
						+ "parent_cid TEXT,"
						+ "type INTEGER,"
						+ "order_num INTEGER,"
						+ "regional_parent_cid TEXT,"
						+ "regional_parent_name TEXT,"
						+ "is_language_supported INTEGER,"
						+ "language_iso TEXT NOT NULL,"
						+ "date_latest INTEGER,"
						+ "date_activated INTEGER,"
						+ "CONSTRAINT primary_key_constraint "
						+ "PRIMARY KEY (service_id,cid)"
						+ ");"
						+"CREATE INDEX idx_by_language_iso ON newspapers(language);"
						+"CREATE INDEX idx_by_parent_cid ON newspapers(parent_cid);"
						+"CREATE INDEX idx_by_country_iso_code_on_newspapers ON newspapers(country_iso_code);"
					 );
			}catch(SQLException e){e.printStackTrace();}
			oldVersion++;
		case 41:
			  try{
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_smartflow_disabled INTEGER");
			  }catch(SQLiteException e){e.printStackTrace();}
			oldVersion++;
		case 42:
			try{
				// One template, filled with the table and column names, adds sixteen INTEGER flag
				// columns to my_library_items.
				String templText = "ALTER TABLE %s ADD COLUMN %s INTEGER";
				String alter = "my_library_items";
				
				db.execSQL(String.format(templText, alter, "is_bookmarks_restricted"));
				db.execSQL(String.format(templText, alter, "is_page_printing_disabled"));
				db.execSQL(String.format(templText, alter, "is_article_printing_disabled"));
				db.execSQL(String.format(templText, alter, "is_comments_disabled"));
				db.execSQL(String.format(templText, alter, "is_article_email_sharing_disabled"));
				db.execSQL(String.format(templText, alter, "is_diggit_disabled"));
				db.execSQL(String.format(templText, alter, "is_delicious_disabled"));
				db.execSQL(String.format(templText, alter, "is_facebook_disabled"));
				db.execSQL(String.format(templText, alter, "is_twitter_disabled"));
				db.execSQL(String.format(templText, alter, "is_livejournal_disabled"));
				db.execSQL(String.format(templText, alter, "is_wordpress_disabled"));
				db.execSQL(String.format(templText, alter, "is_evernote_disabled"));
				db.execSQL(String.format(templText, alter, "is_instapaper_disabled"));
				db.execSQL(String.format(templText, alter, "is_translation_disabled"));
				db.execSQL(String.format(templText, alter, "is_copy_article_disabled"));
				db.execSQL(String.format(templText, alter, "is_vote_disabled"));
			}catch(SQLException e){e.printStackTrace();}
			oldVersion++;
		case 43:
			try{
				db.execSQL("CREATE TABLE IF NOT EXISTS \"language_translated\" ("
						+ "language TEXT NOT NULL,"
						+ "language_code TEXT NOT NULL,"
						+ "language_current TEXT NOT NULL"
						+ ");");
				
				// adding search tables
				GApp.sInstance.getSearchDbAdapter().create(db);
				// Called after create so the search tables exist before they are filled.
				GApp.sInstance.getSearchDbAdapter().fillSearchInfo();
			}catch(SQLException e){e.printStackTrace();}
			oldVersion++;
		case 44:
			try{
				
				sql = "CREATE TABLE reading_map_sta ("
					+ "type INTEGER NOT NULL,"
					+ "message TEXT NOT NULL"
					+ ");"
					+ "CREATE INDEX idx_by_type ON reading_map_sta(type);";
				db.execSQL(sql);
				
			}catch(SQLException e){e.printStackTrace();}
			oldVersion++;
		case 45:
			try{
				// Rows already present get 2 in enc_type because the column is added with that
				// default; new installs declare it NOT NULL in onCreate instead.
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN enc_type INTEGER DEFAULT 2");
			}catch(SQLiteException e){e.printStackTrace();}
			oldVersion++;
		case 46:
			try{
				db.execSQL("ALTER TABLE newspapers ADD COLUMN date_latest INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN date_activated INTEGER");
			}catch(SQLiteException e){e.printStackTrace();}
			oldVersion++;
		// Version 47 has no step of its own and shares the bundles column step with 48.
		case 47:
		case 48:
			try{
				db.execSQL("ALTER TABLE bundles ADD COLUMN currency TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE bundles ADD COLUMN bundle_price TEXT DEFAULT ''");
			}catch(SQLiteException e){e.printStackTrace();}
			oldVersion++;
		case 49:
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_tracked INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			oldVersion++;
			// Only the last step breaks; every earlier step relies on falling through.
			break;
		// Versions below 21 match no case and leave oldVersion unchanged.
		default:
			break;
		}

		// True only when no step ran, that is for versions below 21, because entering at 21 raises
		// the counter past it.
		if( oldVersion <= 21)
		{
			Log.w(DataStorageHelper.class.getName(),
					"Updating database from version " + oldVersion + " to "
			+ newVersion + " which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS services");
			db.execSQL("DROP TABLE IF EXISTS my_library_items");
			db.execSQL("DROP TABLE IF EXISTS pages");
			db.execSQL("DROP TABLE IF EXISTS subscriptions");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_bundles");
			db.execSQL("DROP TABLE IF EXISTS countries");
			db.execSQL("DROP TABLE IF EXISTS categories");
			db.execSQL("DROP TABLE IF EXISTS bundles");
			db.execSQL("DROP TABLE IF EXISTS newspapers");
			db.execSQL("DROP TABLE IF EXISTS newspaper_radio");
			db.execSQL("DROP TABLE IF EXISTS reading_map_sta");
			// Rebuilds the full schema once the listed tables are gone; onCreate also turns off
			// the old data directory check and removes that directory.
			onCreate(db);
		}
		
	}

	/**
	 * Overrides SQLiteOpenHelper's default, which throws when a lower version is requested; here
	 * the event is only logged and the existing schema is left as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
		Log.e("DataStorageHelper", String.format("onDowngrade invoked.  OldVersion=%s newVersion=%s", oldVersion, newVersion));
	}
	
	/**
	 * Opens a writable handle on first use and reuses it afterwards, adding one reference per
	 * successful call. If opening fails it prints the error and returns null without touching the
	 * counter, so the caller must not call close for that attempt.
	 */
	public SQLiteDatabase internalGetDatabase() {
		synchronized(mLocker) {
			if( mDatabase == null ) {
				try {
					// getWritableDatabase can run onCreate or onUpgrade here when the file is new
					// or at an older version.
					mDatabase = getWritableDatabase();
					mDatabase.setLockingEnabled( true );
					// A newly opened handle starts with no holders; the increment below makes this
					// caller the first.
					mDbOpensCounter = 0;
				} catch(SQLiteException exc) {
					exc.printStackTrace();
					return null;
				}
			}
			mDbOpensCounter++;
			return mDatabase;
		}
	}

	public void internalCloseDatabase() {
		synchronized(mLocker) {
			// Decrements first, then closes only when no holder remains. Example: two gets raise
			// the counter to 2; the first close drops it to 1 and keeps the handle open; the
			// second drops it to 0, closes it and clears mDatabase so the next get reopens. An
			// unmatched close while no handle is open only lowers the counter, which the next open
			// resets to 0.
			if( --mDbOpensCounter <= 0 && mDatabase != null) {
				if( mDatabase.isOpen() ) mDatabase.close();
				mDatabase = null;
			}
		}
	}
	
	/**
	 * Deletes all rows table by table through the shared handle, holding one reference while it
	 * works. my_library_stats, my_library_recent_orders and language_translated are not in the
	 * list and keep their rows.
	 */
	private void internalClearDatabase() {
		SQLiteDatabase db = internalGetDatabase();
		if( db != null) {
			try {
				db.delete( "services", null, null );
				db.delete( "my_library_items", null, null );
				db.delete( "pages", null, null );
				db.delete( "subscriptions", null, null );
				db.delete( "newspapers_to_countries", null, null );
				db.delete( "newspapers", null, null );
				db.delete( "newspapers_to_categories", null, null );
				db.delete( "newspapers_to_bundles", null, null );
				db.delete( "countries", null, null );
				db.delete( "categories", null, null );
				db.delete( "bundles", null, null );
				db.delete( "newspaper_radio", null, null );
				
				// The search adapter removes the search table rows on the same handle.
				GApp.sInstance.getSearchDbAdapter().clear(db);
				db.delete( "reading_map_sta", null, null );
				
			} catch( Exception exc ) {
				exc.printStackTrace();
			} finally {
				// Releases the reference taken at the start even when a delete throws, so the
				// counter stays balanced.
				internalCloseDatabase();
			}
		}
	}


}
