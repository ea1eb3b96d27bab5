/*
 * Defines the bundles table and the reads and writes on it, scoped by service id. insertBundles
 * and deleteAll work on a database handle the caller supplies, leaving transactions and closing to
 * the caller. The read methods reuse AbstractDbAdapter's helpers, which open and close the shared
 * database themselves. Each inserted bundle also gets its newspaper links written through
 * NewspapersToBundlesDbAdapter, on the same handle and right after its own row. Rows are keyed by
 * the pair of service id and product id, so one product id can appear once per service.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Bundle;

import java.util.Collection;

public class BundleDbAdapter extends AbstractDbAdapter {
    /**
     * Public because other code builds SQL against this table name and the schema below.
     */
    public static final String TABLE_NAME = "bundles";
    
    /**
     * The composite primary key on (service_id, product_id) rejects a second row for the same
     * pair. Bundle start date, store product id, currency, price and order may be null; every
     * other column is NOT NULL.
     */
    public static final String CREATE_TABLE =         
        "CREATE TABLE " + TABLE_NAME + " (" +
            Columns.SERVICE_ID + " INTEGER NOT NULL," +
                Columns.ID + " TEXT NOT NULL," +
                    Columns.NAME + " TEXT NOT NULL," +
                        Columns.TYPE + " INTEGER NOT NULL," +
                            Columns.ISSUE_DATE_FROM + " TEXT NOT NULL," +
                                Columns.ISSUE_DATE_TO + " TEXT NOT NULL," +
                                    Columns.IS_FLEXIBLE + " INTEGER NOT NULL," +
                                        Columns.IS_RENEWABLE + " INTEGER NOT NULL," +
                                            Columns.IS_RENEWABLE_IN_APPSTORE + " INTEGER NOT NULL," +
                                                Columns.IS_SUBSCRIPTION + " INTEGER NOT NULL," +
                                                    Columns.BUNDLE_START_DATE + " TEXT," +
                                                        Columns.ISSUES_LIMIT + " INTEGER NOT NULL," +
                                                            Columns.PREPAID_ISSUES_EXPIRED_AFTER + " TEXT NOT NULL," +
                                                                Columns.ITUNES_PRODUCT_ID + " TEXT, " +
                                                                    Columns.CURRENCY + " TEXT, " +                                                                        
                                                                        Columns.BUNDLE_PRICE + " TEXT, " + 
                                                                            Columns.ORDER + " INTEGER, " + 
                                                                                "CONSTRAINT primary_key_constraint PRIMARY KEY (" + Columns.SERVICE_ID + "," + Columns.ID + ")" +         
            ");";
    
    /**
     * Column names shared by the schema, the inserts and the queries; the order column is named
     * order_num because ORDER is an SQL keyword.
     */
    public final static class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String ID = "product_id";
        public static final String NAME = "product_name";
        public static final String TYPE = "product_type";
        public static final String ISSUE_DATE_FROM = "issue_date_from";
        public static final String ISSUE_DATE_TO = "issue_date_to";
        public static final String IS_FLEXIBLE = "is_flexible";
        public static final String IS_RENEWABLE = "is_renewable";
        public static final String IS_RENEWABLE_IN_APPSTORE = "is_renewable_in_appstore";
        public static final String IS_SUBSCRIPTION = "is_subscription";
        public static final String BUNDLE_START_DATE = "bundle_start_date";
        public static final String ISSUES_LIMIT = "issues_limit";
        public static final String PREPAID_ISSUES_EXPIRED_AFTER = "prepaid_issues_expired_after";
        public static final String ITUNES_PRODUCT_ID = "itunes_product_id";
        public static final String CURRENCY = "currency";        
        public static final String BUNDLE_PRICE = "bundle_price";
        public static final String ORDER = "order_num";
    }
    
    /**
     * Adds one row per bundle plus its newspaper links. It does not begin a transaction or close
     * the database; the caller owns both. One ContentValues is reused and cleared on each pass, so
     * no value from a previous bundle carries over.
     */
    public static void insertBundles(final SQLiteDatabase db, final Collection<Bundle> bundleList) {
        final ContentValues values = new ContentValues();
        for (Bundle bundle : bundleList) {
            values.clear();
            values.put(Columns.SERVICE_ID, bundle.getServiceId());
            values.put(Columns.ID, bundle.getId());
            values.put(Columns.NAME, bundle.getName());
            values.put(Columns.TYPE, bundle.getBundleTypeInt());
            values.put(Columns.ISSUE_DATE_FROM, bundle.getIssueDateFrom());
            values.put(Columns.ISSUE_DATE_TO, bundle.getIssueDateTo());
            values.put(Columns.IS_FLEXIBLE, bundle.isFlexible());
            values.put(Columns.IS_RENEWABLE, bundle.isRenewable());
            values.put(Columns.IS_RENEWABLE_IN_APPSTORE, bundle.isRenewableInAppstore());
            values.put(Columns.IS_SUBSCRIPTION, bundle.isSubscription());
            // A null bundle start date is stored as null, which the column allows.
            values.put(Columns.BUNDLE_START_DATE, bundle.getBundleStartDate() == null ? null : bundle.getBundleStartDate().toString());
            values.put(Columns.ISSUES_LIMIT, bundle.getIssuesLimit());
            values.put(Columns.PREPAID_ISSUES_EXPIRED_AFTER, bundle.getPrepaidIssuesExpiredAfter());
            values.put(Columns.ITUNES_PRODUCT_ID, bundle.getItunesProductId());            
            values.put(Columns.CURRENCY, bundle.getCurrency());
            values.put(Columns.BUNDLE_PRICE, bundle.getBundlePrice());
            values.put(Columns.ORDER, Long.valueOf(bundle.getOrder()));
            
            // The insert result is not checked, so a duplicate key or a null in a NOT NULL column
            // skips that bundle's row, while the links below are still inserted.
            db.insert(TABLE_NAME, null, values);
            
            // Writes the bundle's newspaper relations on the same handle, so they share the
            // caller's transaction.
            NewspapersToBundlesDbAdapter.insert(db, bundle);
        }        
    }
    
    /**
     * Deletes every bundle of one service; only this table is touched here.
     */
    public static void deleteAll(final SQLiteDatabase db, final long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID+"="+serviceId, null);
    }
    
    /**
     * Count of bundles for one service via AbstractDbAdapter.getCount, which returns 0 on any
     * failure.
     */
    public static int getBundlesCount(final long serviceId){
        return getCount(TABLE_NAME, Columns.SERVICE_ID, serviceId);
    }
    
    /**
     * Returns the service's bundles sorted by the stored order_num; the caller must close the
     * cursor.
     */
    public static Cursor getBundles(final long serviceId) {
        return getEntities(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, Columns.ORDER);
    } 

    /**
     * The bundle id is bound as a parameter while the service id is inlined. Because of the
     * composite key, the cursor holds at most one row.
     */
    public static Cursor getBundle(long serviceId, String bundleId){        
        return getEntities(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId + " AND " + Columns.ID + "=?", bundleId, Columns.NAME);
    }
}
