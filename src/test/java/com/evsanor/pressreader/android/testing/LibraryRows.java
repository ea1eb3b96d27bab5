package com.evsanor.pressreader.android.testing;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter.Columns;

/** A library holding one downloaded issue, as the reader tests start from. */
public final class LibraryRows {

    private LibraryRows() {
    }

    /** The database helper outlives a test, so rows of an earlier test are dropped first. */
    public static MyLibraryItem store(String issueId, String title, int pages, String country, String language,
            int state, String licenseUrl) {
        ContentValues v = new ContentValues();
        v.put(Columns.ISSUE_ID, issueId);
        v.put(Columns.TITLE, title);
        v.put(Columns.PAGES_COUNT, pages);
        v.put(Columns.ENABLE_SMART, 0);
        v.put(Columns.COUNTRY, country);
        v.put(Columns.LANGUAGE, language);
        v.put(Columns.STATE, state);
        v.put(Columns.LICENSE_URLS, licenseUrl);
        v.put(Columns.CURRENT_PAGE_NUMBER, 1);
        v.put(Columns.MESSAGE_ID, 1);
        v.put(Columns.SERVICE_NAME, "test");
        v.put(Columns.ENCRYPTION_TYPE, 0);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.delete(MyLibraryItemDbAdapter.TABLE_NAME, null, null);
        db.insert(MyLibraryItemDbAdapter.TABLE_NAME, null, v);
        DatabaseHelper.closeDatabase();
        return GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
    }
}
