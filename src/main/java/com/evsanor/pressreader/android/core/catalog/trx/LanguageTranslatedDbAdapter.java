/*
 * Keeps a cache of language display names, each keyed by a language code and the device language
 * in use when it was recorded. insert records one name taken from a library item and an issue,
 * replacing any identical row. getDisplayLanguage prefers the platform's Locale display name and
 * consults this table only when Locale does not know the code. It tries the current device
 * language first, then any device language, then returns the input code. Every method here closes
 * the shared database when it finishes.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.CursorLoader;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Locale;

public class LanguageTranslatedDbAdapter {

    /**
     * Private, so all access to this table goes through this class.
     */
    private final static String TABLE_NAME = "language_translated";

    public static final class Columns {
        public static final String LANGUAGE = "language";
        public static final String LANGUAGE_CODE = "language_code";
        public static final String LANGUAGE_CURRENT = "language_current";
    }

    /**
     * IF NOT EXISTS lets the statement run again without failing; the table has no key, so the
     * delete in insert keeps duplicates out.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME + "\" (" +
                    Columns.LANGUAGE + " TEXT NOT NULL," +
                    Columns.LANGUAGE_CODE + " TEXT NOT NULL," +
                    Columns.LANGUAGE_CURRENT + " TEXT NOT NULL" +
                    ");";

    /**
     * Deletes any row with the same three values before inserting, so at most one copy of each
     * triple is kept. The database handle is not null-checked here.
     */
    public static void insert(MyLibraryItem item, Issue issue) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        String language = item.getLanguage();
        // The code and current language are stored lower-cased, matching the lower-cased arguments
        // used in getDisplayLanguage.
        String languageCode = issue.getLanguageCode().toLowerCase();
        String currentLanguage = Locale.getDefault().getLanguage().toLowerCase();
        values.put(Columns.LANGUAGE, language);
        values.put(Columns.LANGUAGE_CODE, languageCode);
        values.put(Columns.LANGUAGE_CURRENT, currentLanguage);
        try {
            db.delete(TABLE_NAME, Columns.LANGUAGE + "=? AND " +
                    Columns.LANGUAGE_CODE + "=? AND " + Columns.LANGUAGE_CURRENT + "=?",
                    new String[]{language, languageCode, currentLanguage});
            db.insert(TABLE_NAME, null, values);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase();
        }
    }

    /**
     * For "en" on an English device, Locale yields "English", which differs from the input, so it
     * is returned without touching the database.
     */
    public static String getDisplayLanguage(String language) {
        String languageOrig = language.trim();
        final String currentLanguage = Locale.getDefault().getLanguage();
        Locale l = new Locale(languageOrig);
        String fallback = l.getDisplayLanguage();

        // if language is not found in android locale db
        if (languageOrig.equalsIgnoreCase(fallback)) {
            // Reached when Locale returns the code itself as the display name, which Java does for
            // codes it does not know.
            final SQLiteDatabase db = DatabaseHelper.getDatabase();
            try {
                final Cursor cursor = db.query(TABLE_NAME, null,
                        Columns.LANGUAGE_CODE + "=? AND " + Columns.LANGUAGE_CURRENT + "=?",
                        new String[]{languageOrig.toLowerCase(), currentLanguage.toLowerCase()},
                        null, null, null);
                // First lookup: a name recorded for this code under the device's current language.
                final String language1 = read(cursor);
                fallback = language1;

                // When nothing was recorded for the current language, the second query accepts a
                // row recorded under any device language.
                if (language1 == null || language1.length() == 0) {
                    final Cursor cursor2 = db.query(TABLE_NAME, null,
                            Columns.LANGUAGE_CODE + "=?",
                            new String[] {languageOrig.toLowerCase()}, null, null, null);
                    fallback = read(cursor2);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeDatabase();
            }

            // if language not found - return the code provided
            if (fallback == null || fallback.length() == 0) {
                // With no cached name, the trimmed input code is returned as is.
                fallback = languageOrig;
            }
        }

        return fallback;
    }


    /**
     * Reads the language column of the first row through CursorLoader.loadFirst; an empty result
     * leads the caller to try its next fallback.
     */
    private static String read(Cursor cursor) {
        final CursorLoader<String> loader = new CursorLoader<String>(cursor){
            @Override
            protected String readCursor(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex(Columns.LANGUAGE));
            }
        };
        return loader.loadFirst();
    }

}
