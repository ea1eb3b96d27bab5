/*
 * Models one row of the recent-items table and loads every row into a list. loadItemsList takes
 * the cursor from RecentItemsDbAdapter.getItems() and finds each column index once by name. It
 * then copies each row into a new RecentItem, parsing the stored order-date text and mapping the
 * supplements integer to a Boolean. When done it closes both the cursor and the shared database.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every field is a nullable wrapper or reference and stays null until its setter runs; only
 * loadItemsList fills them all.
 */
public class RecentItem {
    private String mIssueId;
    private Long mId;
    private String mCid;
    private Date mOrderDate;
    private Boolean mOrderWithSupplements;
    private String mParentIssueId;

    public RecentItem() {
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getParentIssueId() {
        return mParentIssueId;
    }

    public void setParentIssueId(String parentIssueId) {
        this.mParentIssueId = parentIssueId;
    }

    public String getIssueId() {
        return mIssueId;
    }

    public void setIssueId(String issueId) {
        this.mIssueId = issueId;
    }

    public String getCID() {
        return mCid;
    }

    public void setCID(String CID) {
        this.mCid = CID;
    }

    public Date getOrderDate() {
        return mOrderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.mOrderDate = orderDate;
    }

    public Boolean getOrderWithSupplements() {
        return mOrderWithSupplements;
    }

    public void setOrderWithSupplements(Boolean orderWithSupplements) {
        this.mOrderWithSupplements = orderWithSupplements;
    }

    /**
     * Always returns a list, never null; it is empty when getItems() yields no cursor or the
     * cursor has no rows.
     */
    public static List<RecentItem> loadItemsList() {
        List<RecentItem> recentItemsList = new ArrayList<RecentItem>();

        Cursor cur = RecentItemsDbAdapter.getItems();
        if (cur != null) {
            try {
                // Indexes are resolved once before the loop, because column positions are the same
                // for every row of one cursor.
                final int idxIssueId = cur.getColumnIndex("issue_id");
                // "rowid" is SQLite's implicit row key, read here as the item's numeric id.
                final int idxId = cur.getColumnIndex("rowid");
                final int idxCID = cur.getColumnIndex("CID");
                final int idxOrderDate = cur.getColumnIndex("order_date");
                final int idxOrderWithSupplements = cur.getColumnIndex("order_with_supplements");
                final int idxParentIssueId = cur.getColumnIndex("parent_issue_id");
    
                while (cur.moveToNext()) {
                    final RecentItem item = new RecentItem();
                    item.setIssueId(cur.getString(idxIssueId));
                    item.setCID(cur.getString(idxCID));
                    item.setId(cur.getLong(idxId));
                    item.setParentIssueId(cur.getString(idxParentIssueId));
    
                    // unparseable order dates fall back to the current time
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date d = null;
                    try {
                        // The text must match the "yyyy-MM-dd HH:mm:ss" pattern set above; text
                        // that does not parse takes the catch branch below.
                        d = formatter.parse(cur.getString(idxOrderDate));
                        item.setOrderDate(d);
                    } catch (ParseException e) {
                        item.setOrderDate(new Date());
                        e.printStackTrace();
                    }
                    // Only a stored value of exactly 1 gives true; 0 or any other integer gives
                    // false.
                    item.setOrderWithSupplements(cur.getInt(idxOrderWithSupplements) == 1);
    
                    recentItemsList.add(item);
                }
            } finally {
                // The finally block runs even if a row fails to read, so the cursor and the shared
                // database are released on every path once a cursor was obtained.
                cur.close();
                DatabaseHelper.closeDatabase();
            }
        }
        return recentItemsList;
    }
}
