/*
 * Stores page layout rows (number, name, section, size and zoom scales) in a SQLite table keyed by
 * library item id, and reads, replaces or removes the rows of one item. Each method gets the
 * shared database from DatabaseHelper and returns null or does nothing when it is null. insert and
 * delete close the database when they finish. getPages leaves it open on success, so the cursor it
 * returns can still read from it.
 */
package com.evsanor.pressreader.android.core.layout.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public class PageDbAdapter {
    
    public static final class Columns {
        public static final String MY_LIBRARY_ITEM_ID = "my_library_item_id";
        public static final String PAGE_NUMBER = "page_number";
        public static final String PAGE_NAME = "page_name";
        public static final String SECTION_NAME = "section_name";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String ZOOM_SCALES = "zoom_scales";
    }
    
    public static final String TABLE_NAME = "pages";
    
    /**
     * Schema text for the table plus an index on the item id column, which every query and delete
     * here filters by.
     */
    public static final String CREATE_TABLE =
        "CREATE TABLE pages (" +        
            "my_library_item_id INTEGER NOT NULL," +
            "page_number INTEGER NOT NULL," +
            "page_name TEXT NOT NULL," +
            "section_name TEXT NOT NULL," +
            "width INTEGER NOT NULL," +
            "height INTEGER NOT NULL," +
            "zoom_scales TEXT NOT NULL" +
        ");" + 
        "CREATE INDEX idx_by_my_library_item_id ON pages(my_library_item_id);";
    
    /**
     * Returns the rows of one item ordered by page number. Returns null when the database is
     * unavailable or the query throws; in the error case it also closes the database.
     */
    public static Cursor getPages(MyLibraryItem issue) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
        
        Cursor cursor = null;
        try {
            String[] columns = {"DISTINCT " + Columns.PAGE_NUMBER, "*"};
            // The numeric id is concatenated into the where clause, so no selection arguments are
            // passed.
            String selection = Columns.MY_LIBRARY_ITEM_ID + " = " + issue.getId();
            cursor = db.query(TABLE_NAME, columns, selection, null, null, null, Columns.PAGE_NUMBER);
        } catch (SQLiteException e) {
            e.printStackTrace();
            DatabaseHelper.closeDatabase();
        }
        
        return cursor;
    }
    
    /**
     * Replaces all stored pages of one item inside one transaction. Old rows are deleted using the
     * item of the first page, so every page in the list is expected to belong to that same item.
     * An empty list deletes and inserts nothing.
     */
    public static void insert(List<Page> pages) {
        ContentValues values = new ContentValues();
        
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return ;
        }
        
        try {
            db.beginTransaction();
            
            if (!pages.isEmpty()) {
                String id = pages.get(0).getIssue().getMyLibraryItem().getId() + "";
                db.delete(TABLE_NAME, Columns.MY_LIBRARY_ITEM_ID+"=?", new String[] {id} );
            }
            
            for (Page page : pages) {
                // One ContentValues instance is reused for every row, so it must be cleared before
                // it is filled again.
                values.clear();
                values.put(Columns.MY_LIBRARY_ITEM_ID , page.getIssue().getMyLibraryItem().getId());
                values.put(Columns.PAGE_NUMBER , page.getNumber());
                values.put(Columns.PAGE_NAME , page.getName());
                values.put(Columns.SECTION_NAME , page.getSection());
                values.put(Columns.WIDTH, page.getRect().width );
                values.put(Columns.HEIGHT, page.getRect().height );
                values.put(Columns.ZOOM_SCALES , page.getZoomScalesString() );
                
                db.insert(TABLE_NAME, null, values);
            }
            
            // Reached only when every step succeeded. If an exception skips it, endTransaction
            // rolls back both the delete and the inserts, and the old pages stay in place.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeDatabase();
        }
    }
    
    /**
     * Removes every page row of the item. Errors are printed, and the database is closed either
     * way.
     */
    public static void delete(MyLibraryItem item) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return ;
        }
        
        try {
            String where = Columns.MY_LIBRARY_ITEM_ID + " = " + item.getId();
            db.delete(TABLE_NAME, where, null);
            
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally  {
            DatabaseHelper.closeDatabase();
        }
    }
}
