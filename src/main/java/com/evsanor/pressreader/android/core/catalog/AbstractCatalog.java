/*
 * Drives background loading and deletion of a catalog kept in the local database, and leaves the
 * actual load, the record removal and the keys to subclasses. When the network is up, update runs
 * load on an AsyncTask; otherwise it retries after a minute through a Handler. A successful load
 * stores a per-service timestamp in user settings and notifies the listener. mIsUpdating keeps
 * loads from overlapping, and a delete requested during a load is deferred through
 * mIsDeletePending until the load finishes.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;

import java.util.Date;

public abstract class AbstractCatalog implements CatalogBase {
    /**
     * These are 86,400,000 and 3,600,000; the int products fit before they are widened to long.
     */
    public static final long MILLISECONDS_IN_DAY  = 1000 * 60 * 60 * 24;
    public static final long MILLISECONDS_IN_HOUR = 1000 * 60 * 60;
    // check network connection again after CHECK_NETWORK_CONNECTION_INTERVAL
    private static final int CHECK_NETWORK_CONNECTION_INTERVAL = 60000;
    protected CatalogBase.OnCatalogLoadedListener mOnCatalogLoadedListener;
    protected Service mService;
    /**
     * Three states: null means unknown, and true is set after a successful delete. A successful
     * load resets it to null.
     */
    protected Boolean mIsEmpty;
    protected volatile boolean mIsUpdating;
    protected volatile boolean mIsDeletePending;
    protected Handler mHandler;

    @Override
    public void setOnCatalogLoadedListener(CatalogBase.OnCatalogLoadedListener listener) {
        mOnCatalogLoadedListener = listener;
    }

    @Override
    public void removeOnCatalogLoadedListener() {
        mOnCatalogLoadedListener = null;
    }

    protected abstract boolean load();

    @Override
    public void update() {
        // A load already in flight absorbs this call; that load's completion handles the retry or
        // the notification.
        if (mIsUpdating) {
            return;
        }
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            mIsUpdating = true;
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void ... params) {
                    return load();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // onPostExecute runs on the main thread. The flag is cleared here before the
                    // deferred delete, because delete would otherwise only set mIsDeletePending
                    // again.
                    mIsUpdating = false;
                    // A pending delete takes precedence over the load result: the records just
                    // loaded are removed, and the listener is not notified.
                    if (mIsDeletePending) {
                        delete();
                        return;
                    }
                    if (!result) {
                        updateLater();
                        return;
                    }
                    // The key is getCatalogUpdateKey, then an underscore, then the service id; for
                    // example key x with service 7 gives x_7. putUpdateRecord writes the same
                    // entry.
                    GApp.sInstance.getUserSettings().getCustom().edit()
                            .putLong(getCatalogUpdateKey() + "_" + getServiceId(), new Date().getTime())
                            .commit();
                    mIsEmpty = null;
                    if (mOnCatalogLoadedListener != null) {
                        mOnCatalogLoadedListener.onCatalogLoaded();
                    }
                }
            };
            task.execute((Void) null);
        } else {
            updateLater();
        }
    }

    private void updateLater() {
        // Handler() binds to the looper of the thread that first reaches this point, and the
        // retried update runs on that thread.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        Runnable task = new Runnable() {

            @Override
            public void run() {
                update();
            }
        };
        mHandler.postDelayed(task, CHECK_NETWORK_CONNECTION_INTERVAL);
    }

    public void putUpdateRecord() {
        GApp.sInstance.getUserSettings().getCustom().edit()
                .putLong(getCatalogUpdateKey() + "_" + getServiceId(), new Date().getTime())
                .commit();
    }


    @Override
    public boolean isUpdating() {
        return mIsUpdating;
    }

    @Override
    public void delete() {
        // Deletion must not race the background load, so here it is only flagged, and
        // onPostExecute calls delete again.
        if (mIsUpdating) {
            mIsDeletePending = true;
        } else {
            mIsDeletePending = false;
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db != null) {
                try {
                    db.beginTransaction();
                    deleteDatabaseRecords(db);
                    db.setTransactionSuccessful();
                    // This is set only when deleteDatabaseRecords returns without an exception. On
                    // failure, endTransaction rolls the transaction back.
                    mIsEmpty = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    DatabaseHelper.closeDatabase();
                }
            }
            // postDelete runs even when the database was unavailable or the deletion failed.
            postDelete();
        }
    }

    protected abstract void deleteDatabaseRecords(SQLiteDatabase db);

    protected abstract void postDelete();

    public abstract String getCatalogUpdateKey();

    public abstract long getCatalogUpdateInterval();

    public abstract long getServiceId();

    @Override
    public abstract boolean isCatalogNeedToBeUpdated();
}
