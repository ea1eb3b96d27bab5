/*
 * Contract shared by both country link adapters so callers can use either one; deleteAll comes in
 * a self-opening form and in a form that uses the caller's connection.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Newspaper;

public interface NewspapersToCountriesDbAdapterBase {

	void insert(SQLiteDatabase dbConnection, Newspaper newspaper);

	void deleteAll(long serviceId);

	void deleteAll(SQLiteDatabase dbConnection, long serviceId);

	Cursor getCountries(long serviceId, String cid);

	Cursor getNewspapers(long serviceId, String countryISOCode);

	int getNewspapersCount(long serviceId, String countryISOCode);

}
