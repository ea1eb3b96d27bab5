/*
 * Keeps the link between newspapers (by cid) and category names, scoped per service id. insert
 * writes one row per category of a newspaper on a caller-held connection, and deleteAll clears a
 * service. The lookups join to the categories or newspapers table and run through the inherited
 * getEntitiesCursor and getNewspaperCount helpers, with the string key bound to "?".
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

public class NewspapersToCategoriesDbAdapter extends AbstractNewspaperRelationDbAdapter {
	public final static String TABLE_NAME = "newspapers_to_categories";
	/**
	 * Categories are linked by name rather than by an id, so a category whose name changes no
	 * longer joins to its old link rows. The two indexes cover lookups by cid and by category name
	 * within a service.
	 */
	public final static String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
					Columns.SERVICE_ID + " INTEGER NOT NULL," +
					Columns.CID + " TEXT NOT NULL," +
					Columns.CATEGORY_NAME + " TEXT NOT NULL);" +
			"CREATE INDEX idx_catalog_by_cid ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + "," +  Columns.CID + ");"+
			"CREATE INDEX idx_by_category_name ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + "," +  Columns.CATEGORY_NAME + ");";
	
	public static final class Columns {
		public final static String SERVICE_ID = "service_id";
		public final static String CID = "cid";
		public final static String CATEGORY_NAME = "category_name";
	}
	
	public static void insert(SQLiteDatabase dbConnection, Newspaper newspaper) {
		ContentValues values = new ContentValues();
		// A null category list writes no rows, as does an empty one, so such a newspaper gets no
		// category links at all.
		if(newspaper.categories!=null)
		for(Category category : newspaper.categories) {
			values.clear();
			values.put(Columns.SERVICE_ID, newspaper.getServiceId());
			values.put(Columns.CID, newspaper.getCid());
			values.put(Columns.CATEGORY_NAME, category.getName());
			
			dbConnection.insert(TABLE_NAME, null, values);
		}
	}
	
	public static void deleteAll(SQLiteDatabase dbConnection, long serviceId) {
		dbConnection.delete(TABLE_NAME, Columns.SERVICE_ID + '=' + serviceId, null);
	}
	
	/**
	 * Joins categories on both service id and name, returning all category columns for the cid
	 * sorted by name.
	 */
	public static Cursor getCategories(long serviceId, String cid) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT c.*");		
		sql.append(" FROM ").append(TABLE_NAME).append(" ntc");
		sql.append(" INNER JOIN categories c");		
		sql.append(" ON c.").append("service_id").append('=').append("ntc.").append(Columns.SERVICE_ID);
		sql.append(" AND c.").append("name").append('=').append("ntc.").append(Columns.CATEGORY_NAME);		
		sql.append(" WHERE ").append("ntc.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntc.").append(Columns.CID).append('=').append("?");
		sql.append(" ORDER BY ").append("c.").append("name");		
		
		return getEntitiesCursor(sql.toString(), cid);
	}

	/**
	 * Reverse lookup: newspapers in the named category, sorted by title; names are compared with
	 * SQLite's default case-sensitive equality.
	 */
	public static Cursor getNewspapers(long serviceId, String categoryName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT n.*");		
		sql.append(" FROM ").append(TABLE_NAME).append(" ntc");
		sql.append(" INNER JOIN newspapers n");		
		sql.append(" ON n.").append("service_id").append('=').append("ntc.").append(Columns.SERVICE_ID);
		sql.append(" AND n.").append("cid").append('=').append("ntc.").append(Columns.CID);		
		sql.append(" WHERE ").append("ntc.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntc.").append(Columns.CATEGORY_NAME).append('=').append("?");
		sql.append(" ORDER BY ").append("n.").append("title");		
		
		return getEntitiesCursor(sql.toString(), categoryName);
	}
	
	/**
	 * Counts link rows for the category without joining newspapers, so the result can exceed what
	 * getNewspapers returns when a cid has no newspapers row.
	 */
	public static int getNewspapersCount(long serviceId, String categoryName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(1)");
		sql.append(" FROM ").append(TABLE_NAME);
		sql.append(" WHERE ").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append(Columns.CATEGORY_NAME).append('=').append("?");
		
		return getNewspaperCount(sql.toString(), categoryName);
	}
}
