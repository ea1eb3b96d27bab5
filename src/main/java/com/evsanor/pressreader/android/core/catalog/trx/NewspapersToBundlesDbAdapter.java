/*
 * Keeps the many-to-many link between newspapers, keyed by cid, and bundles, keyed by bundle id,
 * with every row scoped to a service id. insert writes one row per NewspaperBundleInfo of a
 * bundle, and deleteAll wipes a whole service; both use a connection the caller already holds and
 * neither closes it. The lookup methods build SQL that joins this table to the bundles or
 * newspapers table. They pass it, with the string key bound to the single "?", to the inherited
 * getEntitiesCursor or getNewspaperCount helpers. getNewspaperIds and getNewspaperIdTitlePairs
 * read their cursor to the end, then close both the cursor and the shared database through
 * DatabaseHelper.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.NewspaperBundleInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NewspapersToBundlesDbAdapter extends AbstractNewspaperRelationDbAdapter {
	public final static String TABLE_NAME = "newspapers_to_bundles";
	/**
	 * Holds the table plus two indexes: one on (service_id, cid) for the bundles-of-a-newspaper
	 * lookups and one on (service_id, bundle_id) for the newspapers-of-a-bundle lookups. Neither
	 * index enforces uniqueness, so the same pair can be stored twice.
	 */
	public final static String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
					Columns.SERVICE_ID + " INTEGER NOT NULL," +
					Columns.CID + " TEXT NOT NULL," +
					Columns.BUNDLE_ID + " TEXT NOT NULL," +
					Columns.PRICE + " INTEGER NOT NULL," +
					Columns.APPLY_TO_SECTIONS  + " INTEGER NOT NULL," +
					Columns.IS_EXCLUDE + " INTEGER NOT NULL," +
					Columns.ISSUE_DATE + " TEXT," +
					Columns.ISSUE_WEEKDAYS + " TEXT NOT NULL);" +
			"CREATE INDEX idx_bundle_by_cid ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + "," +  Columns.CID + ");" +
			"CREATE INDEX idx_by_bundle_id ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + "," +  Columns.BUNDLE_ID + ");";
	
	public static final class Columns {
		public final static String SERVICE_ID = "service_id";
		public final static String CID = "cid";
		public final static String BUNDLE_ID = "bundle_id";
		public final static String PRICE = "price";
		public final static String APPLY_TO_SECTIONS = "apply_to_sections";
		public final static String IS_EXCLUDE = "is_exclude";
		public final static String ISSUE_DATE = "issue_date";
		public final static String ISSUE_WEEKDAYS = "issue_weekdays";
	}

	/**
	 * Each row repeats the bundle's service id and id, so a bundle with three NewspaperBundleInfo
	 * entries yields three rows, and a bundle with none writes nothing.
	 */
	public static void insert(SQLiteDatabase dbConnection, Bundle bundle) {
		ContentValues values = new ContentValues();
		long serviceId = bundle.getServiceId();
		String bundleId = bundle.getId();
		
		for(NewspaperBundleInfo ni : bundle.getNewspapersBundleInfo()) {
			// The same ContentValues is reused for every row, so clearing it makes each row start
			// from an empty set.
			values.clear();
			values.put(Columns.SERVICE_ID, serviceId);
			values.put(Columns.BUNDLE_ID, bundleId);
			values.put(Columns.CID, ni.getCid());
			values.put(Columns.PRICE, ni.getPrice());
			// The booleans go into INTEGER columns and are stored by SQLite as 1 or 0.
			values.put(Columns.APPLY_TO_SECTIONS, ni.isApplyToSections());
			values.put(Columns.IS_EXCLUDE, ni.isExclude());
			// A null issue date is stored as null, which the issue_date column allows.
			values.put(Columns.ISSUE_DATE, ni.getIssueDate() == null ? null : ni.getIssueDate().toString());
			// Weekdays are stored as the enum ordinal, so reordering or inserting constants in
			// that enum changes the meaning of rows already stored.
			values.put(Columns.ISSUE_WEEKDAYS, ni.getIssueWeekDays().ordinal());		
			
			dbConnection.insert(TABLE_NAME, null, values);
		}
	}
	
	/**
	 * serviceId is a long, so writing it straight into the where clause yields a plain number such
	 * as service_id=7 and needs no binding.
	 */
	public static void deleteAll(SQLiteDatabase dbConnection, long serviceId) {
		dbConnection.delete(TABLE_NAME, Columns.SERVICE_ID + '=' + serviceId, null);
	}
	
	/**
	 * Returns every bundles column for the bundles linked to the cid, matching bundles.product_id
	 * against the link's bundle_id and sorting by product_name; only cid is bound as a parameter.
	 */
	public static Cursor getBundles(long serviceId, String cid) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT b.*");		
		sql.append(" FROM ").append(TABLE_NAME).append(" ntb");
		sql.append(" INNER JOIN bundles b");		
		sql.append(" ON b.").append("service_id").append('=').append("ntb.").append(Columns.SERVICE_ID);
		sql.append(" AND b.").append("product_id").append('=').append("ntb.").append(Columns.BUNDLE_ID);		
		sql.append(" WHERE ").append("ntb.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntb.").append(Columns.CID).append('=').append("?");
		sql.append(" ORDER BY ").append("b.").append("product_name");		
		
		return getEntitiesCursor(sql.toString(), cid);
	}

	/**
	 * Mirror of getBundles: newspapers linked to the bundle id, joined on cid and sorted by title.
	 */
	public static Cursor getNewspapers(long serviceId, String bundleId) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT n.*");		
		sql.append(" FROM ").append(TABLE_NAME).append(" ntb");
		sql.append(" INNER JOIN newspapers n");		
		sql.append(" ON n.").append("service_id").append('=').append("ntb.").append(Columns.SERVICE_ID);
		sql.append(" AND n.").append("cid").append('=').append("ntb.").append(Columns.CID);		
		sql.append(" WHERE ").append("ntb.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntb.").append(Columns.BUNDLE_ID).append('=').append("?");
		sql.append(" ORDER BY ").append("n.").append("title");		
		
		return getEntitiesCursor(sql.toString(), bundleId);
	}
	
	/**
	 * Returns null when the helper yields no cursor, otherwise the cids in storage order (there is
	 * no ORDER BY), or an empty list when the bundle has no rows. The finally block closes the
	 * cursor and the database even if reading throws.
	 */
	public static ArrayList<String> getNewspaperIds(long serviceId, String bundleId) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(Columns.CID);
		sql.append(" FROM ").append(TABLE_NAME);
		sql.append(" WHERE ").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append(Columns.BUNDLE_ID).append('=').append("?");
		
		Cursor c = getEntitiesCursor(sql.toString(), bundleId);
		if (c == null) {
			return null;
		}
		
		ArrayList<String> newspaperIds;
		
		try {
			newspaperIds = new ArrayList<String>();
			
			int cidFieldIndex = c.getColumnIndex(Columns.CID);				
			
			while(c.moveToNext()) {
				newspaperIds.add(c.getString(cidFieldIndex));
			}
		}
		finally {
			c.close();
			DatabaseHelper.closeDatabase();
		}

		return newspaperIds;		
	}

	/**
	 * Orders titles case-insensitively through LOWER, and the LinkedHashMap keeps that order. If a
	 * cid is linked to the bundle twice, the later put replaces the title but the key keeps its
	 * first position, so two rows give one entry. Links whose cid has no newspapers row are
	 * dropped by the inner join.
	 */
	public static LinkedHashMap<String, String> getNewspaperIdTitlePairs(long serviceId, String bundleId) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT n.").append(Columns.CID).append(", ").append("n.").append("title");
		sql.append(" FROM ").append(TABLE_NAME).append(" ntb");
		sql.append(" INNER JOIN newspapers n");		
		sql.append(" ON n.").append("service_id").append('=').append("ntb.").append(Columns.SERVICE_ID);
		sql.append(" AND n.").append("cid").append('=').append("ntb.").append(Columns.CID);		
		sql.append(" WHERE ").append("ntb.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntb.").append(Columns.BUNDLE_ID).append('=').append("?");
		sql.append(" ORDER BY LOWER (n.").append("title").append(") ASC");		
		
		Cursor c = getEntitiesCursor(sql.toString(), bundleId);
		if (c == null) {
			return null;
		}
		
		LinkedHashMap<String, String> newspaperIds;
		
		try {
			newspaperIds = new LinkedHashMap<String, String>();
			
			int cidFieldIndex = c.getColumnIndex(Columns.CID);	
			int titleFieldIndex = c.getColumnIndex("title");	
			
			while(c.moveToNext()) {
				newspaperIds.put(c.getString(cidFieldIndex), c.getString(titleFieldIndex));
			}
		}
		finally {
			c.close();
			DatabaseHelper.closeDatabase();
		}

		return newspaperIds;		
	}	

	/**
	 * Shortcut that resolves the service id from Service.getActive().
	 */
	public static ArrayList<String> getNewspaperIds(String bundleId) {
		return getNewspaperIds(Service.getActive().getId(), bundleId);
	}
	
	public static LinkedHashMap<String, String> getNewspaperIdTitlePair(String bundleId) {
		return getNewspaperIdTitlePairs(Service.getActive().getId(), bundleId);
	}
	
	/**
	 * Counts link rows rather than joined newspapers, so a cid with no newspapers row is still
	 * counted and a duplicated pair counts twice.
	 */
	public static int getNewspapersCount(long serviceId, String bundleId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(1)");
		sql.append(" FROM ").append(TABLE_NAME);
		sql.append(" WHERE ").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append(Columns.BUNDLE_ID).append('=').append("?");
		
		return getNewspaperCount(sql.toString(), bundleId);
	}
	
	/**
	 * Uses the same counting helper keyed on cid, giving the number of link rows that tie this
	 * newspaper to bundles.
	 */
	public static int getBundlesCount(long serviceId, String cid) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(1)");
		sql.append(" FROM ").append(TABLE_NAME);
		sql.append(" WHERE ").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append(Columns.CID).append('=').append("?");
		
		return getNewspaperCount(sql.toString(), cid);
	}
}
