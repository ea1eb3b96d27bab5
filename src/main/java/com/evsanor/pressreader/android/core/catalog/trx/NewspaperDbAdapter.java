/*
 * Stores newspaper catalogue rows in one SQLite table, keyed by service id and cid, and reads them
 * back as open cursors, counts, lists or maps. Each public method fetches the database from
 * DatabaseHelper, returns early with null, 0, false or an empty result when none is available, and
 * prints exceptions instead of rethrowing them. Methods that read everything into memory close
 * their cursor and call closeDatabase in finally. Methods that return a Cursor call closeDatabase
 * only when the query throws. Overloads taking a SQLiteDatabase run on the caller's database and
 * do not close it. Inserting a newspaper also writes its country and category link rows through
 * two other adapters.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class NewspaperDbAdapter {

	/**
	 * Runs the whole batch in one transaction. If any row throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back every row, including the country and category link
	 * rows. Either way the method returns normally. closeDatabase runs after endTransaction on
	 * both paths, but not when getDatabase returned null.
	 */
	public void insertNewspapers(List<Newspaper> newspapers) {

		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return;
        }

		try {
			db.beginTransaction();
			insertNewspapers(db, newspapers);
            db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            db.endTransaction();
        }
		
		DatabaseHelper.closeDatabase();
	}
	
	/**
	 * Writes one row per newspaper, plus its link rows, into the caller's database without
	 * starting a transaction of its own, so a caller that wraps it in one gets all-or-nothing
	 * behaviour.
	 */
	public void insertNewspapers(SQLiteDatabase db, List<Newspaper> newspapers) {
		ContentValues values = new ContentValues();
		
		for (Newspaper n : newspapers) {
			// One ContentValues is reused for every row, so clearing it stops keys from the
			// previous newspaper from carrying over.
			values.clear();
			
			values.put(Columns.SERVICE_ID, n.getServiceId());
			values.put(Columns.CID, n.getCid());
			values.put(Columns.TITLE, n.getTitle());
			values.put(Columns.PARENT_NAME, n.getParentName());
			values.put(Columns.READING_ALLOWED, n.getReadingAllowed());
			values.put(Columns.PRINTING_ALLOWED, n.getPrintingAllowed());
			values.put(Columns.EXPORT_ALLOWED, n.getExportAllowed());
			values.put(Columns.ENABLE_SMART, n.getEnableSmart());
			values.put(Columns.BACKGROUND_COLOR, n.getBackgroundColor());
			values.put(Columns.MEDIA, n.getMedia());
			values.put(Columns.IS_RIGHT_TO_LEFT, n.getIsRightToLeft());
			values.put(Columns.RATE, n.getRate());
			values.put(Columns.SUPPLEMENT_NAME, n.getSupplementName());
			values.put(Columns.SCHEDULE, n.getSchedule());
			values.put(Columns.SUBSCRIBED, n.getSubscribed());
			values.put(Columns.COUNTRY_ISO_CODE, n.getCountryISOCode());
			values.put(Columns.TITLE_IS_FREE, n.isFree());
			values.put(Columns.TITLE_IS_FAVORITE, n.isFavorite());
			// getLanguage() must be non-null here. A NullPointerException propagates out, and
			// through the list-only overload it rolls back the whole batch.
			values.put(Columns.LANGUAGE, n.getLanguage().getName());
			values.put(Columns.PARENT_CID, n.getParentCid());
			// The type is stored by enum ordinal, so reordering or inserting constants in that
			// enum changes how existing rows read back.
			values.put(Columns.TYPE, n.getType().ordinal());
			values.put(Columns.ORDER, n.getOrder());
			values.put(Columns.REGIONAL_PARENT_CID, n.getRegionalParentCid());
			values.put(Columns.REGIONAL_PARENT_NAME, n.getRegionalParentName());
			values.put(Columns.IS_LANGUAGE_SUPPORTED, n.isLanguageSupported());
			values.put(Columns.LANGUAGE_ISO, n.getLanguageIso());

			// SQLiteDatabase.insert returns -1 rather than throwing when a row is rejected, such
			// as a duplicate (service_id, cid) key. The result is ignored, so the link inserts
			// below still run for that newspaper.
			db.insert(NewspaperDbAdapter.TABLE_NAME, null, values);
			
			GApp.sInstance.getNewspapersToCountriesDbAdapter().insert(db, n);
			NewspapersToCategoriesDbAdapter.insert(db, n);
		}
	}
	
	/**
	 * Deletes every row of one service, then calls closeDatabase whether or not the delete threw.
	 * Only this table is touched; link rows stay.
	 */
	public void deleteAll(long serviceId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return;
        }

		try {
			deleteAll(db, serviceId);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            DatabaseHelper.closeDatabase();
        }
	}
	
	public void deleteAll(SQLiteDatabase db, long serviceId) {
		// serviceId is a long, so concatenating it yields a plain numeric literal such as
		// service_id=42.
		db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
	}

	/**
	 * On success the cursor is returned unread and the database is not closed here, so the caller
	 * owns the cursor. The same holds for the other Cursor-returning methods below. Null means
	 * there was no database or the query threw.
	 */
	public Cursor getNewspapers(long serviceId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
        Cursor c = null;
		try {
			c = db.query(TABLE_NAME, null, Columns.SERVICE_ID + "=" + serviceId, null, null, null, null);
			return c;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

	/**
	 * Returns at most one row, because (service_id, cid) is the primary key. The cid is bound as
	 * an argument rather than concatenated.
	 */
	public Cursor getNewspaper(long serviceId, String cid) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
		try {
			Cursor c = db.query(TABLE_NAME, null, Columns.SERVICE_ID + "=" + serviceId
					+ " AND " + Columns.CID + "=?", new String[] { cid }, null, null, null);

			return c;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

	/**
	 * COUNT(1) yields exactly one row even when no newspaper matches, so the result is 0 for an
	 * unknown service. It is also 0 when there is no database or the query throws.
	 */
	public int getNewspapersCount(long serviceId) {

		SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor c = null;
        int count = 0;

        if (db == null) {
            return count;
        }

		try {
			c = db.rawQuery("SELECT COUNT(1) FROM " + TABLE_NAME + " WHERE " + Columns.SERVICE_ID + "="
					+ serviceId, null);

            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (c != null) {
                c.close();
            }
            DatabaseHelper.closeDatabase();
        }

		return count;
	}
	

	/**
	 * Despite the parameter name, matching is on LANGUAGE_ISO, so the value compared is an ISO
	 * code. Rows come back sorted by title.
	 */
	public Cursor getNewspapersByLanguage(long serviceId, String language) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }

		try {
			Cursor c = db.query(TABLE_NAME, null, Columns.SERVICE_ID + "=" + serviceId
					+ " AND " + Columns.LANGUAGE_ISO + "=?", new String[] { language }, null, null, Columns.TITLE);

			
			return c;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

	/**
	 * Groups the service's rows by language name and ISO code, with each group's row count aliased
	 * as news_count. For example, three English/en rows and one French/fr row give two rows with
	 * counts 3 and 1. serviceId is bound as its decimal string.
	 */
	public Cursor getLanguages(long serviceId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
		try {
			Cursor c = db.query(TABLE_NAME, 
					new String[]{Columns.LANGUAGE, Columns.LANGUAGE_ISO, "count(*) " + Columns.COMPUTED_NEWS_COUNT},
					Columns.SERVICE_ID + "=?", new String[] {String.format("%s", serviceId)},
					Columns.LANGUAGE + "," + Columns.LANGUAGE_ISO, null, null);
			
			return c;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

	/**
	 * Same single-row count as getNewspapersCount, narrowed by a bound LANGUAGE_ISO argument.
	 */
	public int getNewspapersCountByLanguage(long serviceId, String language) {

		SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor c = null;
        int count = 0;

        if (db == null) {
            return count;
        }
		
		try {
			String query = "SELECT COUNT(1) FROM " + TABLE_NAME + " WHERE " + Columns.SERVICE_ID + "="
                    + serviceId + " AND " + Columns.LANGUAGE_ISO + "=?";
			c = db.rawQuery(query, new String[] { language });
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (c != null) {
                c.close();
            }
            DatabaseHelper.closeDatabase();
        }

        return count;
	}
	
	/**
	 * Returns the distinct titles of the given cids within one service. Two cids sharing a title
	 * give one entry, and cids with no row add nothing.
	 */
	public ArrayList<String> getNewspaperTitles(long serviceId, List<String> newspaperIds) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        ArrayList<String> result = new ArrayList<>();
        Cursor c = null;

        // The empty check also keeps the SQL valid, since with no ids the clause would end in "AND
        // ()".
        if (db == null || newspaperIds == null || newspaperIds.size() == 0) {
            return result;
        }

		try {
            String query = "SELECT DISTINCT " + Columns.TITLE + " from " + TABLE_NAME + 
					" WHERE " + Columns.SERVICE_ID + "=" + serviceId + " AND (";

            ArrayList<String> args = new ArrayList<>();
            // For ids [a, b], the WHERE clause ends in "(cid=? OR cid=?)" with args [a, b].
            boolean hasPreviousTerm = false;
            for (String nid : newspaperIds) {
                if (hasPreviousTerm) {
                    query += " OR ";
                } else {
                    hasPreviousTerm = true;
                }
                query += Columns.CID + "=?";
                args.add(String.valueOf(nid));
            }
            query += ")";

			c = db.rawQuery(query, args.toArray(new String[0]));

            if (c == null) {
                return result;
            }

			int titleIdx = c.getColumnIndex(Columns.TITLE);
			while (c.moveToNext()) {
                result.add(c.getString(titleIdx));
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (c != null) {
                c.close();
            }
            DatabaseHelper.closeDatabase();
        }

		return result;
	}

    public ArrayList<String> getAllNewspaperCids(long serviceId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ArrayList<String> result = new ArrayList<>();
        Cursor c = null;

        if (db == null) {
            return result;
        }

        try {
            String query = "SELECT DISTINCT " + Columns.CID + " from " + TABLE_NAME +
                    " WHERE " + Columns.SERVICE_ID + "=" + serviceId;

            c = db.rawQuery(query, null);

            if (c == null) {
                return result;
            }

            int cidIdx = c.getColumnIndex(Columns.CID);
            while (c.moveToNext()) {
                result.add(c.getString(cidIdx));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            DatabaseHelper.closeDatabase();
        }

        return result;
    }



    /**
     * Matches on cid alone, so the flag changes on that cid's rows under every service. Returns
     * true only if at least one row changed. A missing cid, no database or any exception gives
     * false.
     */
    public boolean updateFavorite(String cid, boolean isFav) {
        ContentValues values = new ContentValues();
        values.put(Columns.TITLE_IS_FAVORITE, ((isFav) ? 1 : 0));
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return false;
        }
        try {
            int result = db.update(TABLE_NAME, values, Columns.CID + "=?", new String[]{cid});
            return (result > 0);
        } catch (SQLiteException ex) {
            // SQLite errors are ignored and reported as a failed update
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase();
        }
        return false;
    }
	
	/**
	 * A supplement is a row whose parent_cid equals the given cid while its own cid differs. This
	 * leaves out the parent's own row when that row names itself as parent.
	 */
	public Cursor getSupplements(long serviceId, String cid) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
		try {
			Cursor c = db.query(TABLE_NAME, null, Columns.SERVICE_ID + "=?" 
					+ " AND " + Columns.CID + "!=" + Columns.PARENT_CID + " AND " 
					+ Columns.PARENT_CID + "=?", new String[] {String.format("%d", serviceId), cid}, 
					null, null, null);

			return c;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

	/**
	 * Passes the same cid to the map builder, so the map holds at most that one key. A missing key
	 * means no supplements and yields 0.
	 */
	public int getCountSupplements(long serviceId, String cid) {
		Hashtable<String, Integer> hash = getCountSupplementsHash(serviceId, cid);
		if (hash.containsKey(cid)) {
			return hash.get(cid).intValue();
		}
		return 0;
	}

	/**
	 * Maps each parent cid to its number of supplements. A null or empty cid counts every parent
	 * in the service; otherwise only that parent is counted. Example: rows P (parent P), S1
	 * (parent P) and S2 (parent P) give {P=2}, because P's own row fails cid != parent_cid.
	 */
	public Hashtable<String, Integer> getCountSupplementsHash(long serviceId, String cid) {
		Hashtable<String, Integer> hash = new Hashtable<String, Integer>();
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return hash;
        }

		Cursor c = null;
		
		try {
			String selection =  Columns.SERVICE_ID + "=? AND " +
					Columns.CID + "!=" + Columns.PARENT_CID;
			Collection<String> args = new ArrayList<String>();
			args.add("" + serviceId);
			
			if (cid != null && cid.length() != 0) {
				selection += " AND " + Columns.PARENT_CID + "=?";
				args.add(cid);
			}

			// Grouping by parent_cid gives one row per parent. Below, column 0 (the parent cid)
			// and column 1 (its count) are read by position.
			c = db.query(TABLE_NAME, 
					new String[]{Columns.PARENT_CID, "COUNT(1) AS SUPPLEMENT_COUNT"},
					selection,
					args.toArray(new String[]{}),					
					Columns.PARENT_CID,
					"SUPPLEMENT_COUNT > 0",
					null);
			
			if (c != null) {
				while(c.moveToNext()) {
					hash.put(c.getString(0), c.getInt(1));
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (c != null) {
                c.close();
            }
            DatabaseHelper.closeDatabase();
        }

		return hash;
	}

	/**
	 * Selects the service's rows whose favorite column equals 1, the value updateFavorite writes
	 * for true.
	 */
	public Cursor getFavoriteNewspapers(long serviceId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
		try {
			Cursor c = db.query(TABLE_NAME, null, Columns.SERVICE_ID + "=" + serviceId
					+ " AND " + Columns.TITLE_IS_FAVORITE + "=1", null, null, null, null, null);
			return c;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

	/**
	 * Substring search: the key is wrapped in % wildcards and bound, so "times" matches any title
	 * containing it. A % or _ inside the key also acts as a wildcard, and SQLite's LIKE ignores
	 * case for ASCII letters by default.
	 */
	public Cursor getFilteredByTitle(long serviceId, String key) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
		try {
            Cursor res = db.query(TABLE_NAME, null,
                    Columns.SERVICE_ID + "=" + serviceId
                    + " AND " + Columns.TITLE + " Like ?"
                    ,new String[] { "%" + key + "%" }, null, null, null, null);

			return res;
		} catch (Exception ex) {
			ex.printStackTrace();
			DatabaseHelper.closeDatabase();
		}
		return null;
	}

    /**
     * Same title search with no service filter, so rows from every service can match.
     */
    public static Cursor getFilteredByTitle(String key) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
        try {
            Cursor res = db.query(TABLE_NAME, null,
                     Columns.TITLE + " Like ?"
                    ,new String[] { "%" + key + "%" }, null, null, null, null);
            return res;
        } catch (Exception ex) {
            ex.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        return null;
    }

    /**
     * Like getLanguages but narrowed to one ISO code, giving a row per language name carrying that
     * code, each with its count as news_count.
     */
    public Cursor getLanguage(long serviceId, String iso) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
        try {
            Cursor c = db.query(TABLE_NAME,
                    new String[]{Columns.LANGUAGE, Columns.LANGUAGE_ISO, "count(*) " + Columns.COMPUTED_NEWS_COUNT},
                    Columns.SERVICE_ID + "=? and " + Columns.LANGUAGE_ISO + "=?",
                    new String[] {String.format("%s", serviceId), String.format("%s", iso)},
                    Columns.LANGUAGE + "," + Columns.LANGUAGE_ISO, null, null);

            return c;
        } catch (Exception ex) {
            ex.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        return null;
    }

    /**
     * Stores the getTime() values of the latest issue and activation dates for each newspaper that
     * has both; a newspaper with either date null is skipped. Updates match on cid across all
     * services, inside one transaction that rolls back entirely if any update throws.
     */
    public static void updateLatestIssueDates(Collection<Newspaper> newspapers) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (Newspaper n : newspapers) {
                ContentValues values = new ContentValues();
                if (n.latestIssueDate != null && n.latestIssueActivationDate != null) {
                    values.put(Columns.DATE_LATEST, n.latestIssueDate.getTime());
                    values.put(Columns.DATE_ACTIVATED, n.latestIssueActivationDate.getTime());
                    db.update(TABLE_NAME, values, Columns.CID + "=?", new String[]{n.getCid()});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeDatabase();
        }
    }

    /**
     * Returns the distinct cids of the service whose free flag equals 1. The list is empty when
     * there is no database or the query fails.
     */
    public ArrayList<String> getFreeNewspaperCids(long serviceId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ArrayList<String> result = new ArrayList<>();
        Cursor c = null;

        if (db == null) {
            return result;
        }

        try {
            String query = "SELECT DISTINCT " + Columns.CID + " from " + TABLE_NAME +
                    " WHERE " + Columns.SERVICE_ID + "=" + serviceId + " AND " +
                    Columns.TITLE_IS_FREE + " = 1";

            c = db.rawQuery(query, null);

            if (c == null) {
                return result;
            }

            int cidIdx = c.getColumnIndex(Columns.CID);
            while (c.moveToNext()) {
                result.add(c.getString(cidIdx));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            DatabaseHelper.closeDatabase();
        }

        return result;
    }

	/**
	 * COMPUTED_NEWS_COUNT is not a stored column but the alias given to count(*) in the language
	 * queries.
	 */
	public static final class Columns {
		
		public static final String COMPUTED_NEWS_COUNT = "news_count";
		
		public static final String SERVICE_ID = "service_id";
		public static final String CID = "cid";
		public static final String TITLE = "title";
		public static final String PARENT_NAME = "parent_name";
		public static final String READING_ALLOWED = "reading_allowed";
		public static final String PRINTING_ALLOWED = "printing_allowed";
		public static final String EXPORT_ALLOWED = "export_allowed";
		public static final String ENABLE_SMART = "enable_smart";
		public static final String BACKGROUND_COLOR = "background_color";
		public static final String MEDIA = "media";
		public static final String IS_RIGHT_TO_LEFT = "is_right_to_left";
		public static final String RATE = "rate";
		public static final String SUPPLEMENT_NAME = "supplement_name";
		public static final String SCHEDULE = "schedule";
		public static final String SUBSCRIBED = "subscribed";
		public static final String COUNTRY_ISO_CODE = "country_iso_code";
		public static final String TITLE_IS_FREE = "title_is_free";
		public static final String TITLE_IS_FAVORITE = "title_is_favorite";
		public static final String LANGUAGE = "language";
		public static final String PARENT_CID = "parent_cid";
		public static final String TYPE = "type";
		/**
		 * ORDER maps to order_num because ORDER is a reserved SQL keyword and cannot name a column
		 * unquoted.
		 */
		public static final String ORDER = "order_num";
		public static final String REGIONAL_PARENT_CID = "regional_parent_cid";
		public static final String REGIONAL_PARENT_NAME = "regional_parent_name";
		public static final String IS_LANGUAGE_SUPPORTED = "is_language_supported";
		public static final String LANGUAGE_ISO = "language_iso";
        public static final String DATE_LATEST = "date_latest";
        public static final String DATE_ACTIVATED = "date_activated";

	}

	public static final String TABLE_NAME = "newspapers";
	
	/**
	 * Holds the table definition and three CREATE INDEX statements in one semicolon-separated
	 * string. The composite primary key lets the same cid exist once per service, which is why
	 * most queries also filter on service_id. A null passed for a NOT NULL column, such as title,
	 * media or schedule, makes that row's insert fail.
	 */
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
        + Columns.SERVICE_ID + " INTEGER NOT NULL,"
        + Columns.CID + " TEXT NOT NULL,"
		+ Columns.TITLE + " TEXT NOT NULL,"
        + Columns.PARENT_NAME + " TEXT,"
        + Columns.READING_ALLOWED + " INTEGER NOT NULL,"
        + Columns.PRINTING_ALLOWED + " INTEGER NOT NULL,"
        + Columns.EXPORT_ALLOWED + " INTEGER NOT NULL,"
        + Columns.ENABLE_SMART + " INTEGER NOT NULL,"
		+ Columns.BACKGROUND_COLOR + " INTEGER NOT NULL,"
        + Columns.MEDIA + " TEXT NOT NULL,"
        + Columns.IS_RIGHT_TO_LEFT + " INTEGER NOT NULL,"
        + Columns.RATE + " INTEGER NOT NULL,"
        + Columns.SUPPLEMENT_NAME + " TEXT,"
        + Columns.SCHEDULE + " TEXT NOT NULL,"
        + Columns.SUBSCRIBED + " INTEGER NOT NULL,"
        + Columns.COUNTRY_ISO_CODE + " TEXT NOT NULL,"
		+ Columns.TITLE_IS_FREE + " INTEGER,"
		+ Columns.TITLE_IS_FAVORITE + " INTEGER,"
		+ Columns.LANGUAGE + " TEXT NOT NULL,"
		+ Columns.PARENT_CID + " TEXT,"
		+ Columns.TYPE + " INTEGER,"
		+ Columns.ORDER + " INTEGER,"
		+ Columns.REGIONAL_PARENT_CID + " TEXT,"
		+ Columns.REGIONAL_PARENT_NAME + " TEXT,"
		+ Columns.IS_LANGUAGE_SUPPORTED + " INTEGER,"
		+ Columns.LANGUAGE_ISO + " TEXT NOT NULL,"
        + Columns.DATE_LATEST + " INTEGER,"
        + Columns.DATE_ACTIVATED + " INTEGER,"
		+ "CONSTRAINT primary_key_constraint PRIMARY KEY ("
        + Columns.SERVICE_ID + "," + Columns.CID + ")"
		+ ");"		
		+ "CREATE INDEX idx_by_language_iso ON " + TABLE_NAME + "(" + Columns.LANGUAGE + ");"
		+ "CREATE INDEX idx_by_parent_cid ON " + TABLE_NAME + "(" + Columns.PARENT_CID + ");"
		+ "CREATE INDEX idx_by_country_iso_code_on_newspapers ON " + TABLE_NAME + "(" + Columns.COUNTRY_ISO_CODE + ");"
	;
}
