/*
 * Persists library items in one SQLite table. CREATE_TABLE defines the schema, and
 * createInsertUpdateValues flattens a MyLibraryItem into column values for both insert and full
 * update. Narrower methods rewrite only the state, current page or download date of one row,
 * addressed by its implicit ROWID. Every method fetches the database from DatabaseHelper and
 * returns a neutral value (null, -1 or false) when that yields null; exceptions are logged or
 * printed instead of thrown. Write methods close the database in a finally block after each call,
 * while getItems leaves it open on success because the returned cursor still reads from it.
 */
package com.evsanor.pressreader.android.core.mylibrary.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public class MyLibraryItemDbAdapter
{
	public static final String TABLE_NAME = "my_library_items";
	/**
	 * No primary key is declared, so rows are identified by SQLite's implicit ROWID, which
	 * getItems selects and which delete and the update methods match against. The NOT NULL columns
	 * must get non-null values from createInsertUpdateValues, or the insert fails and reports -1.
	 * Boolean flags are stored as INTEGER 1 or 0, and dates as TEXT.
	 */
	public static final String CREATE_TABLE =	"CREATE TABLE " +
                                                    TABLE_NAME + " (" +
                                                    Columns.ISSUE_ID + " TEXT NOT NULL," +
                                                    Columns.TITLE + " TEXT NOT NULL," +
                                                    Columns.PAGES_COUNT + " INTEGER NOT NULL," +
                                                    Columns.ENABLE_SMART  + " INTEGER NOT NULL," +
                                                    Columns.PARENT_NAME + " TEXT," +
                                                    Columns.COUNTRY + " TEXT NOT NULL," +
                                                    Columns.LANGUAGE + " TEXT NOT NULL," +
                                                    Columns.STATE + " INTEGER NOT NULL," +
                                                    Columns.LICENSE_URLS + " TEXT NOT NULL," +
                                                    Columns.CURRENT_PAGE_NUMBER + " INTEGER NOT NULL," +
                                                    Columns.CERTIFICATE + " TEXT," +                                
                                                    Columns.ADVICE + " INTEGER," +
                                                    Columns.IS_RIGHT_TO_LEFT + " INTEGER," +
                                                    Columns.MESSAGE_ID + " INTEGER NOT NULL," +
                                                    Columns.DOWNLOAD_DATE + " TEXT," +
                                                    Columns.EXPIRATION_DATE + " TEXT," +
                                                    Columns.PREVENT_CLEANUP + " INTEGER," +
                                                    Columns.SERVICE_NAME + " TEXT NOT NULL," +
                                                    Columns.SOUND_DISABLED + " INTEGER," +
                                                    Columns.LAYOUT_VERSION + " INTEGER," +
                                                    Columns.IS_LANGUAGE_SUPPORTED + " INTEGER," +
                                                    Columns.IS_OPENED + " INTEGER," +
                                                    Columns.IS_SMARTFLOW_DISABLED + " INTEGER," +
                                                    Columns.IS_BOOKMARKS_RESTRICTED + " INTEGER," +
                                                    Columns.IS_PAGE_PRINTING_DISABLED + " INTEGER," +
                                                    Columns.IS_ARTICLE_PRINTING_DISABLED + " INTEGER," +
                                                    Columns.IS_COMMENTS_DISABLED + " INTEGER," +
                                                    Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED + " INTEGER," +
                                                    Columns.IS_DIGGIT_DISABLED + " INTEGER," +
                                                    Columns.IS_DELICIOUS_DISABLED + " INTEGER," +
                                                    Columns.IS_FACEBOOK_DISABLED + " INTEGER," +
                                                    Columns.IS_TWITTER_DISABLED + " INTEGER," +
                                                    Columns.IS_LIVEJOURNAL_DISABLED + " INTEGER," +
                                                    Columns.IS_WORDPRESS_DISABLED + " INTEGER," +
                                                    Columns.IS_EVERNOTE_DISABLED + " INTEGER," +
                                                    Columns.IS_INSTAPAPER_DISABLED + " INTEGER," +
                                                    Columns.IS_TRANSLATION_DISABLED + " INTEGER," +
                                                    Columns.IS_COPY_ARTICLE_DISABLED + " INTEGER," +
                                                    Columns.IS_VOTE_DISABLED + " INTEGER," +
                                                    Columns.IS_TRACKED + " INTEGER," +
                                                    Columns.ENCRYPTION_TYPE + " INTEGER NOT NULL" +
                                               ");";

	/**
	 * Column names shared by CREATE_TABLE, the getItems projection and the ContentValues keys, so
	 * renaming a constant changes all three together.
	 */
	public static final class Columns
    {
		public static final String ISSUE_ID = "issue_id";
		public static final String TITLE = "title";
		public static final String PAGES_COUNT = "pages_count";
		public static final String ENABLE_SMART = "enable_smart";
		public static final String PARENT_NAME = "parent_name";
		public static final String COUNTRY = "country";
		public static final String LANGUAGE = "language";
		public static final String STATE = "state";
		public static final String LICENSE_URLS = "license_urls";
		public static final String CURRENT_PAGE_NUMBER = "current_page_number";
		public static final String CERTIFICATE = "certificate";
		public static final String ADVICE = "advice";
		public static final String IS_RIGHT_TO_LEFT = "is_right_to_left";
		public static final String MESSAGE_ID = "message_id";
		public static final String DOWNLOAD_DATE = "download_date";
		public static final String EXPIRATION_DATE = "expiration_date";
		public static final String PREVENT_CLEANUP = "prevent_cleanup";
		public static final String SERVICE_NAME = "service_name";
		public static final String SOUND_DISABLED = "sound_disabled";
		public static final String LAYOUT_VERSION = "layout_version";
		/**
		 * The stored column name is language_support rather than a form of the constant's name, so
		 * raw SQL must use the string value.
		 */
		public static final String IS_LANGUAGE_SUPPORTED = "language_support";
	    public static final String IS_OPENED = "is_opened";
	    public static final String IS_SMARTFLOW_DISABLED = "is_smartflow_disabled";
	    public static final String IS_BOOKMARKS_RESTRICTED = "is_bookmarks_restricted";
	    public static final String IS_PAGE_PRINTING_DISABLED = "is_page_printing_disabled";
	    public static final String IS_ARTICLE_PRINTING_DISABLED = "is_article_printing_disabled";
	    public static final String IS_COMMENTS_DISABLED = "is_comments_disabled";
	    public static final String IS_ARTICLE_EMAIL_SHARING_DISABLED = "is_article_email_sharing_disabled";
	    public static final String IS_DIGGIT_DISABLED = "is_diggit_disabled";
	    public static final String IS_DELICIOUS_DISABLED = "is_delicious_disabled";
	    public static final String IS_FACEBOOK_DISABLED = "is_facebook_disabled";
	    public static final String IS_TWITTER_DISABLED = "is_twitter_disabled";
	    public static final String IS_LIVEJOURNAL_DISABLED = "is_livejournal_disabled";
	    public static final String IS_WORDPRESS_DISABLED = "is_wordpress_disabled";
	    public static final String IS_EVERNOTE_DISABLED = "is_evernote_disabled";
	    public static final String IS_INSTAPAPER_DISABLED = "is_instapaper_disabled";
	    public static final String IS_TRANSLATION_DISABLED = "is_translation_disabled";
	    public static final String IS_COPY_ARTICLE_DISABLED = "is_copy_article_disabled";
	    public static final String IS_VOTE_DISABLED = "is_vote_disabled";
	    
	    public static final String IS_TRACKED = "is_tracked";
	    
	    public static final String ENCRYPTION_TYPE = "enc_type";
    }

	/**
	 * Log tag for SQLite failures caught by the write methods.
	 */
	private static final String TAG = "MyLibraryItemDbAdapter";
	/**
	 * Shared by every write of a date column. It keeps only year, month and day, so a stored
	 * download or expiration date loses its time of day. Locale.US keeps the digits ASCII whatever
	 * the device locale.
	 */
	public static final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private MyLibraryItemDbAdapter() { }

	/**
	 * Returns a cursor over every row with ROWID at index 0, so each table column sits one
	 * position later than in CREATE_TABLE. ENCRYPTION_TYPE comes before IS_TRACKED here, the
	 * reverse of the schema order. The result is null when no database is available or when the
	 * query throws, so callers must handle null.
	 */
	public static Cursor getItems()
	{
		final SQLiteDatabase database = DatabaseHelper.getDatabase();

		if (database == null)
		{
			return null;
		}
		
		Cursor cursor = null;

		try
		{
			// No selection, grouping or ordering is passed, so all rows come back in whatever
			// order SQLite yields.
			cursor = database.query(
                                        TABLE_NAME,
			                            new String[] {"ROWID",
                                                      Columns.ISSUE_ID,
                                                      Columns.TITLE,
                                                      Columns.PAGES_COUNT,
                                                      Columns.ENABLE_SMART,
                                                      Columns.PARENT_NAME,
                                                      Columns.COUNTRY,
                                                      Columns.LANGUAGE,
                                                      Columns.STATE,
                                                      Columns.LICENSE_URLS,
                                                      Columns.CURRENT_PAGE_NUMBER,
                                                      Columns.CERTIFICATE,
                                                      Columns.ADVICE,
                                                      Columns.IS_RIGHT_TO_LEFT,
                                                      Columns.MESSAGE_ID,
                                                      Columns.DOWNLOAD_DATE,
                                                      Columns.EXPIRATION_DATE,
                                                      Columns.PREVENT_CLEANUP,
                                                      Columns.SERVICE_NAME,
                                                      Columns.SOUND_DISABLED,
                                                      Columns.LAYOUT_VERSION,
                                                      Columns.IS_LANGUAGE_SUPPORTED,
                                                      Columns.IS_OPENED,
                                                      Columns.IS_SMARTFLOW_DISABLED,
                                                      Columns.IS_BOOKMARKS_RESTRICTED,
                                                      Columns.IS_PAGE_PRINTING_DISABLED,
                                                      Columns.IS_ARTICLE_PRINTING_DISABLED,
                                                      Columns.IS_COMMENTS_DISABLED,
                                                      Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED,
                                                      Columns.IS_DIGGIT_DISABLED,
                                                      Columns.IS_DELICIOUS_DISABLED,
                                                      Columns.IS_FACEBOOK_DISABLED,
                                                      Columns.IS_TWITTER_DISABLED,
                                                      Columns.IS_LIVEJOURNAL_DISABLED,
                                                      Columns.IS_WORDPRESS_DISABLED,
                                                      Columns.IS_EVERNOTE_DISABLED,
                                                      Columns.IS_INSTAPAPER_DISABLED,
                                                      Columns.IS_TRANSLATION_DISABLED,
                                                      Columns.IS_COPY_ARTICLE_DISABLED,
                                                      Columns.IS_VOTE_DISABLED,
                                                      Columns.ENCRYPTION_TYPE,
                                                      Columns.IS_TRACKED
                                                     },
				                             null,
				                             null,
				                             null,
				                             null,
				                             null
			                                );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The database is closed only on failure; on success the open connection backs the
			// cursor handed to the caller.
			DatabaseHelper.closeDatabase();
		}
		return cursor;
	}

	/**
	 * Returns the new ROWID, or -1 when the database is unavailable, an exception is caught, or
	 * SQLiteDatabase.insert reports failure itself, for example when a NOT NULL column receives
	 * null.
	 */
	public static long insert(MyLibraryItem libraryItem)
	{
		// Values are built before the database is fetched and outside the try block, so an
		// exception from an item getter propagates before anything is opened.
		final ContentValues values = createInsertUpdateValues(libraryItem);
		final SQLiteDatabase database = DatabaseHelper.getDatabase();

		long id = -1L;

		if (database != null)
		{
			try
			{
				id = database.insert(TABLE_NAME, null, values);
			}
			catch (SQLiteException exception)
			{
				Log.e(TAG, "Inserting my library item into DB failed", exception);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs after every attempt, including failed ones, so each insert opens and closes
				// the database once.
				DatabaseHelper.closeDatabase();
			}
			
		}

		return id;
	}
	
	/**
	 * Maps every column except ROWID from the item, with booleans written as 1 or 0; for example,
	 * isOpened() returning true stores 1. Shared by insert and update, so both write the same
	 * column set with the same defaults.
	 */
	private static ContentValues createInsertUpdateValues(MyLibraryItem libraryItem)
	{
		ContentValues values = new ContentValues();

		values.put(Columns.ISSUE_ID, libraryItem.getIssueId());
		values.put(Columns.TITLE, libraryItem.getTitle());
		values.put(Columns.PAGES_COUNT, libraryItem.getPagesCount());
		values.put(Columns.ENABLE_SMART, libraryItem.getEnableSmart());
		values.put(Columns.PARENT_NAME, libraryItem.getParentName());
		values.put(Columns.COUNTRY, libraryItem.getCountry());
		values.put(Columns.LANGUAGE, libraryItem.getLanguage());
		values.put(Columns.STATE, libraryItem.getState());
		values.put(Columns.LICENSE_URLS, libraryItem.getLicenseUrlsString());
		values.put(Columns.CURRENT_PAGE_NUMBER, libraryItem.getCurrentPageNumber());
		values.put(Columns.CERTIFICATE, libraryItem.getCertificateString());
		// ADVICE and IS_RIGHT_TO_LEFT are nullable in the schema, but this method always writes 0
		// or 1 to them.
		values.put(Columns.ADVICE, libraryItem.isAdvice() ? 1 : 0);
		values.put(Columns.IS_RIGHT_TO_LEFT, libraryItem.isRightToLeft() ? 1 : 0);
		values.put(Columns.MESSAGE_ID, libraryItem.getMessageId());
		// A null download date is replaced with the current day, so a write through this method
		// never leaves the column empty.
		values.put(Columns.DOWNLOAD_DATE, sFormat.format(libraryItem.getDownloadDate() == null ? (new Date()) : libraryItem.getDownloadDate()));
		// A null expiration date is replaced with a fixed default Date, so this column is also
		// always filled.
		values.put(Columns.EXPIRATION_DATE, sFormat.format(libraryItem.getExpirationDate() == null ? (new Date(2100, 1, 1)) : libraryItem.getExpirationDate()));
		values.put(Columns.PREVENT_CLEANUP, libraryItem.isPreventCleanup() ? 1 : 0);
		values.put(Columns.SERVICE_NAME, libraryItem.getServiceName());
		// These three values are put exactly as their getters return them, without conversion to 1
		// or 0.
		values.put(Columns.SOUND_DISABLED, libraryItem.getSoundDisabled());
		values.put(Columns.LAYOUT_VERSION, libraryItem.getLayoutVersion());
		values.put(Columns.IS_LANGUAGE_SUPPORTED, libraryItem.getIsLanguageSupported());
		values.put(Columns.IS_OPENED, libraryItem.isOpened() ? 1 : 0 );
		values.put(Columns.IS_SMARTFLOW_DISABLED, libraryItem.isSmartFlowDisabled() ? 1 : 0 );
		values.put(Columns.IS_BOOKMARKS_RESTRICTED, libraryItem.isBookmarksRestricted() ? 1 : 0 );
		values.put(Columns.IS_PAGE_PRINTING_DISABLED, libraryItem.isPagePrintingDisabled() ? 1 : 0 );
		values.put(Columns.IS_ARTICLE_PRINTING_DISABLED, libraryItem.isArticlePrintingDisabled() ? 1 : 0 );
		values.put(Columns.IS_COMMENTS_DISABLED, libraryItem.isCommentsDisabled() ? 1 : 0 );
		values.put(Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED, libraryItem.isArticleEmailSharingDisabled() ? 1 : 0 );
		values.put(Columns.IS_DIGGIT_DISABLED, libraryItem.isDiggitDisabled() ? 1 : 0 );
		values.put(Columns.IS_DELICIOUS_DISABLED, libraryItem.isDeliciousDisabled() ? 1 : 0 );
		values.put(Columns.IS_FACEBOOK_DISABLED, libraryItem.isFacebookDisabled() ? 1 : 0 );
		values.put(Columns.IS_TWITTER_DISABLED, libraryItem.isTwitterDisabled() ? 1 : 0 );
		values.put(Columns.IS_LIVEJOURNAL_DISABLED, libraryItem.isLivejournalDisabled() ? 1 : 0 );
		values.put(Columns.IS_WORDPRESS_DISABLED, libraryItem.isWordpressDisabled() ? 1 : 0 );
		values.put(Columns.IS_EVERNOTE_DISABLED, libraryItem.isEvernoteDisabled() ? 1 : 0 );
		values.put(Columns.IS_INSTAPAPER_DISABLED, libraryItem.isInstapaperDisabled() ? 1 : 0 );
		values.put(Columns.IS_TRANSLATION_DISABLED, libraryItem.isTranslationDisabled() ? 1 : 0 );
		values.put(Columns.IS_COPY_ARTICLE_DISABLED, libraryItem.isCopyArticleDisabled() ? 1 : 0 );
		values.put(Columns.IS_VOTE_DISABLED, libraryItem.isVoteDisabled() ? 1 : 0 );
		// Read directly from a field of the item instead of a getter; it fills the NOT NULL
		// enc_type column.
		values.put(Columns.ENCRYPTION_TYPE, libraryItem.EncryptionType );
		values.put(Columns.IS_TRACKED, libraryItem.isTracked() ? 1 : 0 );
		
		return values;
	}

	/**
	 * Removes the row whose ROWID equals the item's id, which is concatenated into the WHERE
	 * clause. Nothing is reported back: a missing row or unavailable database passes silently, and
	 * exceptions are only logged.
	 */
	public static void delete(MyLibraryItem libraryItem)
	{
		final SQLiteDatabase database = DatabaseHelper.getDatabase();

		if (database != null)
		{
			try
			{
				database.delete(TABLE_NAME, "ROWID = " + libraryItem.getId(), null);
			}
			catch (SQLiteException exception)
			{
				Log.e(TAG, "Deleting my library item with id = " + libraryItem.getId() + " from DB failed", exception);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DatabaseHelper.closeDatabase();
			}
		}
	}

	/**
	 * Changes only the state column of the row with the given ROWID. SQLiteDatabase.update returns
	 * the number of rows changed, so the comparison with -1 makes the result true whenever the
	 * call completes, even when no row matched. False means there was no database or an exception
	 * was caught.
	 */
	public static boolean updateState(long rowId, int newState)
	{
		boolean result = false;
		final ContentValues values = new ContentValues();
		values.put(Columns.STATE, newState);
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null)
		{ 
			try
			{
				result = database.update(TABLE_NAME, values, "ROWID = " + rowId, null) != -1;
			}
			catch (SQLiteException exception)
			{
				Log.e(TAG, "Updating my library item with id = " + rowId + " in DB failed", exception);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DatabaseHelper.closeDatabase();
			}
			
		}

		return result;
	}
	
	/**
	 * Follows the same pattern as updateState for the current page column, and its result has the
	 * same meaning.
	 */
	public static boolean updateCurrentPage(long rowId, int newCurrentPage)
	{
		boolean result = false;
		final ContentValues values = new ContentValues();
		values.put(Columns.CURRENT_PAGE_NUMBER, newCurrentPage);
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null)
		{ 
			try
			{
				result = database.update(TABLE_NAME, values, "ROWID = " + rowId, null) != -1;
			}
			catch (SQLiteException exception)
			{
				Log.e(TAG, "Updating my library item with id = " + rowId + " in DB failed", exception);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DatabaseHelper.closeDatabase();
			}
			
		}

		return result;
	}

    /**
     * Writes only the download date, reduced to a day by sFormat, to the item's row. No result is
     * returned, so failures show up only in the log or a printed stack trace.
     */
    public static void updateDownloadDate(MyLibraryItem libraryItem)
    {
        final ContentValues values = new ContentValues();
        values.put(Columns.DOWNLOAD_DATE, sFormat.format(libraryItem.getDownloadDate()));
        final SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database != null)
        { 
            try
            {
                database.update(TABLE_NAME, values, "ROWID = " + libraryItem.getId(), null);
            }
            catch (SQLiteException exception)
            {
                Log.e(TAG, "Updating my library item with id = " + libraryItem.getId() + " in DB failed", exception);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                DatabaseHelper.closeDatabase();
            }
        }
    }

	/**
	 * Rewrites every column of the item's row through createInsertUpdateValues, so null dates get
	 * the same defaults as on insert. Returns true whenever the update call completes without an
	 * exception.
	 */
	public static boolean update(MyLibraryItem item) {
		boolean result = false;
		final ContentValues values = createInsertUpdateValues(item);
		final SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database != null) { 
			try
			{
				result = database.update(TABLE_NAME, values, "ROWID = " + item.getId(), null) != -1;
			}
			catch (SQLiteException exception)
			{
				Log.e(TAG, "Updating my library item with id = " + item.getId() + " in DB failed", exception);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DatabaseHelper.closeDatabase();
			}
			
		}

		return result;
	}
}
