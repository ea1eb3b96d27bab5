/*
 * Stores catalog categories per service and reads them back as cursors. insertCategories has two
 * forms: one opens the shared database and wraps the bulk insert in a transaction, the other
 * inserts on a handle the caller supplies. The read methods return open cursors that the caller
 * must close, and they close the database only when the query fails.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Category;

import java.util.Collection;

public class CategoryDbAdapter {
    public static final String TABLE_NAME = "categories";
    
    /**
     * Rows are keyed by service and display name, so two categories of one service may share a
     * name but not a display name.
     */
    public static final String CREATE_TABLE =         
        "CREATE TABLE " + TABLE_NAME + " (" + 
            Columns.SERVICE_ID + " INTEGER NOT NULL," +        
            Columns.DISPLAY_NAME + " TEXT NOT NULL," +
            Columns.NAME + " TEXT NOT NULL," + 
            "CONSTRAINT primary_key_constraint PRIMARY KEY (" + Columns.SERVICE_ID + "," + Columns.DISPLAY_NAME + ")" +         
        ");";
    
    public final static class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String DISPLAY_NAME = "display_name";
        public static final String NAME = "name";

    }
    
    /**
     * Because setTransactionSuccessful runs only after every insert returns, an exception makes
     * endTransaction roll back the whole batch. The exception is printed, not rethrown.
     */
    public static void insertCategories(final Collection<Category> categoriesList) {
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                insertCategories(db, categoriesList);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                DatabaseHelper.closeDatabase();
            }
        }
    }
    
    /**
     * Inserts one row per category with no transaction of its own, leaving atomicity to the
     * caller.
     */
    public static void insertCategories(final SQLiteDatabase db, final Collection<Category> categoryList) {
        final ContentValues values = new ContentValues();
        for (Category category : categoryList) {
            values.clear();
            values.put(Columns.SERVICE_ID, category.getServiceId());
            values.put(Columns.DISPLAY_NAME, category.getDisplayName());
            values.put(Columns.NAME, category.getName());
            
            db.insert(TABLE_NAME, null, values);
        }         
    }
    
    public static void deleteAll(final SQLiteDatabase db, final long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID+"="+serviceId, null);
    }
    
    /**
     * Returns the service's categories sorted by name, or null when the database is unavailable or
     * the query fails.
     */
    public static Cursor getCategories(final long serviceId) {
        Cursor cursor = null;
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null)
            return cursor;
        
        try{
            cursor = db.query(TABLE_NAME, null,
                    Columns.SERVICE_ID + "=" + serviceId, null, null, null, Columns.NAME);
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        

        return cursor;
    }
    
    /**
     * Looks up by the name column, not the display-name key, so the cursor may hold more than one
     * row.
     */
    public static Cursor getCategory(long serviceId, String categoryName) {
        Cursor cursor = null;
        final SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null)
            return cursor;
        
        try{            
            String where = Columns.SERVICE_ID + "=" + serviceId + " AND "+Columns.NAME + "=?";
            cursor = db.query(TABLE_NAME, null, where, new String[]{categoryName}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        
        return cursor;
    }
    
    
}
