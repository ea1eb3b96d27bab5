/*
 * Turns the rows of one database cursor into a list of items, with subclasses supplying the
 * per-row conversion in readCursor and optionally overriding the list type, the insertion step and
 * a hook that runs before the first row. The cursor is used only once, because each load closes
 * and releases it.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorLoader<E> {
    private Cursor cursor;

    /**
     * Read after each row, so setting it stops the loop before the next row, while the items
     * already read are still returned.
     */
    protected boolean canceled;

    public CursorLoader(Cursor cursor) {
        this.cursor = cursor;
    }

    protected void beforeStartRead(Cursor cursor) {

    }

    public List<E> load() {
        return load(null);
    }

    /**
     *
     * @return Returns first matching row or null otherwise.
     */
    public E loadFirst() {
        List<E> res = load(1);
        return res.isEmpty() ? null : res.get(0);
    }

    protected List<E> createList() {
        return new ArrayList<E>();
    }

    public List<E> load(Integer maxcount) {

        // Null means no limit. Zero or a negative number is rejected before the cursor is touched,
        // so the cursor stays open in that case.
        if (maxcount != null && maxcount <=0) {
            throw new RuntimeException("Maxcount is incorrect. Expected null or >0");
        }

        List<E> list = createList();

        if (cursor == null) {
            return list;
        }

        try {
            if (cursor.moveToFirst()) {
                // Runs only when the cursor has at least one row.
                beforeStartRead(cursor);
                do {
                    E item = readCursor(cursor);
                    // Rows that readCursor maps to null are skipped and do not count toward
                    // maxcount. For example, with maxcount 2 and rows mapping to A, null, B, C,
                    // the result is A, B.
                    if (item != null) {
                        addItem(list, item);
                        if (maxcount != null && list.size() >= maxcount) {
                            break;
                        }
                    }
                } while (!canceled && cursor.moveToNext());
            }
        } finally {
            // Closes the cursor even if readCursor throws. Nulling the field makes any later load
            // return an empty list.
            cursor.close();
            cursor = null;
        }
        return list;
    }

    protected void addItem(List<E> list, E item) {
        list.add(item);
    }

    protected abstract E readCursor(Cursor cursor);
}
