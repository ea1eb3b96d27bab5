/*
 * Handles the same newspaper-to-country link as NewspapersToCountriesDbAdapter, with identical
 * schema and insert logic, but its read methods go through the inherited getEntitiesCursor and
 * getNewspaperCount helpers instead of calling DatabaseHelper directly. insert writes one row per
 * country on a caller-held connection, and deleteAll(long) opens and closes the database around
 * the connection-based deleteAll. The lookups bind the string key to "?", while the service id is
 * written into the SQL as a number.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

public class NewspapersToCountriesDbAdapterSE extends AbstractNewspaperRelationDbAdapter implements NewspapersToCountriesDbAdapterBase {
	public final static String TABLE_NAME = "newspapers_to_countries";
	/**
	 * Table and index names equal those of NewspapersToCountriesDbAdapter, so only one of the two
	 * CREATE_TABLE strings can be run against a database; the second would fail because the table
	 * and indexes already exist.
	 */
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
		// Falls back to one row from getCountryISOCode() when the Countries list is null or empty,
		// so each newspaper gets at least one insert attempt; a newspaper with two countries gives
		// two rows.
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
	 * Exceptions are printed and not rethrown, so the caller gets no signal that a delete failed;
	 * closeDatabase runs either way.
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
	 * Joins countries on service id and iso_code and sorts by country name; the cursor is returned
	 * exactly as the helper gives it.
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
		
		return getEntitiesCursor(sql.toString(), cid);
	}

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
		
		return getEntitiesCursor(sql.toString(), countryISOCode);
	}

	/**
	 * Counts link rows only, without checking that the cid exists in the newspapers table.
	 */
	@Override
	public int getNewspapersCount(long serviceId, String countryISOCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(1)");
		sql.append(" FROM ").append(TABLE_NAME);
		sql.append(" WHERE ").append(Columns.SERVICE_ID).append('=').append(serviceId);
		sql.append(" AND ").append(Columns.COUNTRY_ISO_CODE).append('=').append("?");
		
		return getNewspaperCount(sql.toString(), countryISOCode);
	}
}
