package com.evsanor.pressreader.android.testing;

import android.content.ContentValues;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter.Columns;

/** A library holding one downloaded issue, as the reader tests start from. */
public final class LibraryRows {

    private LibraryRows() {
    }

    /** Stores the issue as the library's only row and returns it as the catalog loads it. */
    public static MyLibraryItem store(String issueId, String title, int pages, String country, String language,
            int state, String licenseUrl) {
        DatabaseHelper.getDatabase().delete(MyLibraryItemDbAdapter.TABLE_NAME, null, null);
        DatabaseHelper.closeDatabase();
        add(new ContentValues(), issueId, title, pages, country, language, state, licenseUrl);
        return GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
    }

    /** Adds a row as the catalog stores a delivered issue; v may hold further columns. */
    public static void add(ContentValues v, String issueId, String title, int pages, String country, String language,
            int state, String licenseUrl) {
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
        DatabaseHelper.getDatabase().insert(MyLibraryItemDbAdapter.TABLE_NAME, null, v);
        DatabaseHelper.closeDatabase();
    }
}
