/*
 * Stores and reads the newspaper-to-country link for each service without the shared base adapter:
 * the read methods open the database through DatabaseHelper themselves. insert and
 * deleteAll(SQLiteDatabase, long) work on a connection the caller passes in, while deleteAll(long)
 * and getNewspapersCount open and close the database on their own. getCountries and getNewspapers
 * hand back an open cursor and close the database only when the query throws. After a successful
 * call, the caller owns both the cursor and the open database.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

public class NewspapersToCountriesDbAdapter implements NewspapersToCountriesDbAdapterBase {
	public final static String TABLE_NAME = "newspapers_to_countries";
	public final static String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
					Columns.SERVICE_ID + " INTEGER NOT NULL," +
					Columns.CID + " TEXT NOT NULL," +
					Columns.COUNTRY_ISO_CODE + " TEXT NOT NULL);" +
			"CREATE INDEX idx_by_cid ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + "," +  Columns.CID + ");"+
			"CREATE INDEX idx_by_country_iso_code ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + "," +  Columns.COUNTRY_ISO_CODE + ");";
	
	public static final class Columns {
		public final static String SERVICE_ID = "service_id";
		public final static String CID = "cid";
		public final static String COUNTRY_ISO_CODE = "country_iso_code";
	}

	@Override
	public void insert(SQLiteDatabase dbConnection, Newspaper newspaper) {
		ContentValues values = new ContentValues();
		// When the newspaper carries no Countries list, or an empty one, a single row is written
		// from getCountryISOCode(). Because the column is NOT NULL, a null code makes
		// SQLiteDatabase.insert fail and return -1 instead of storing the row.
		if(newspaper.Countries != null && newspaper.Countries.size() != 0){
			for(Country country : newspaper.Countries) {
				values.clear();
				values.put(Columns.SERVICE_ID, newspaper.getServiceId());
				values.put(Columns.CID, newspaper.getCid());
				values.put(Columns.COUNTRY_ISO_CODE, country.getISOCode());
				
				dbConnection.insert(TABLE_NAME, null, values);
			}
		}else{
			values.put(Columns.SERVICE_ID, newspaper.getServiceId());
			values.put(Columns.CID, newspaper.getCid());
			values.put(Columns.COUNTRY_ISO_CODE, newspaper.getCountryISOCode());
			
			dbConnection.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * Any failure, including a null database from DatabaseHelper, is printed and swallowed, and
	 * the database is closed in every case.
	 */
	@Override
	public void deleteAll(long serviceId) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		try {
			deleteAll(db, serviceId);
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDatabase();
		}
		
	}
	
	@Override
	public void deleteAll(SQLiteDatabase dbConnection, long serviceId) {
		dbConnection.delete(TABLE_NAME, Columns.SERVICE_ID + '=' + serviceId, null);
	}

	/**
	 * Returns null if DatabaseHelper gives no database or the query throws; only in the throwing
	 * case is the database closed here.
	 */
	@Override
	public Cursor getCountries(long serviceId, String cid) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT c.*");
		sql.append(" FROM ").append(TABLE_NAME).append(" ntc");
		sql.append(" INNER JOIN countries c");		
		sql.append(" ON c.").append("service_id").append('=').append("ntc.").append(Columns.SERVICE_ID);
		sql.append(" AND c.").append("iso_code").append('=').append("ntc.").append(Columns.COUNTRY_ISO_CODE);
		sql.append(" WHERE ").append("ntc.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntc.").append(Columns.CID).append('=').append("?");
		sql.append(" ORDER BY ").append("c.").append("name");		
		
		Cursor c = null;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				c = db.rawQuery(sql.toString(), new String[]{cid});
			} catch (Exception e) {
				e.printStackTrace();
				DatabaseHelper.closeDatabase();
			}
		}

		return c;
	}

	/**
	 * Follows the same pattern as getCountries in the opposite direction, returning newspapers for
	 * the ISO code ordered by title.
	 */
	@Override
	public Cursor getNewspapers(long serviceId, String countryISOCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT n.*");		
		sql.append(" FROM ").append(TABLE_NAME).append(" ntc");
		sql.append(" INNER JOIN newspapers n");		
		sql.append(" ON n.").append("service_id").append('=').append("ntc.").append(Columns.SERVICE_ID);
		sql.append(" AND n.").append("cid").append('=').append("ntc.").append(Columns.CID);		
		sql.append(" WHERE ").append("ntc.").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append("ntc.").append(Columns.COUNTRY_ISO_CODE).append('=').append("?");
		sql.append(" ORDER BY ").append("n.").append("title");		
		Cursor c = null;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				c = db.rawQuery(sql.toString(), new String[]{countryISOCode});
			} catch (Exception e) {
				e.printStackTrace();
				DatabaseHelper.closeDatabase();
			}
		}

		return c;
	}

	/**
	 * Returns 0 when there is no database, the query throws, or no row comes back; the cursor and
	 * database are closed in finally whatever happens.
	 */
	@Override
	public int getNewspapersCount(long serviceId, String countryISOCode) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		Cursor c = null;
		
		
		int count = 0;
		if (db != null) {
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT COUNT(1)");
				sql.append(" FROM ").append(TABLE_NAME);
				sql.append(" WHERE ").append(Columns.SERVICE_ID).append('=').append(serviceId);
				sql.append(" AND ").append(Columns.COUNTRY_ISO_CODE).append('=').append("?");
				c = db.rawQuery(sql.toString(), new String[]{countryISOCode });
				// COUNT(1) always yields one row, so moveToFirst succeeds whenever the query
				// itself ran.
				if (c != null && c.moveToFirst()) {
					count = c.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (c != null) { c.close(); }	
				DatabaseHelper.closeDatabase();
			}
		}

		return count;
	}
}
