/*
 * Represents one subscription row and moves subscriptions between the local database and the
 * server. Loading turns a cursor into objects and closes both the cursor and the database in a
 * finally block. A server refresh collects subscriptions from every service, replaces the local
 * table in one transaction, and then compares the old and new lists to switch auto-delivery.
 * manageSubscriptions runs on an AsyncTask: it deletes the stored subscription for a CID,
 * optionally creates a new one, and reports success or the server's error message to a listener on
 * the UI thread.
 */
package com.evsanor.pressreader.android.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.trx.SubscriptionDbAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Subscription {
    private long mId;
    private String mServiceName;
    private String mCid;
    private String mTitle;
    private String mCountry;
    private String mLanguage;

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    public void setCid(String cid) {
        this.mCid = cid;
    }

    public String getCid() {
        return mCid;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Returns the first matching row, or null when the query gives no cursor or no rows.
     */
    public static Subscription getByCid(String cid) {
        Cursor cursor = SubscriptionDbAdapter.getByCid(cid);

        List<Subscription> subs = loadCursor(cursor);
        if (subs != null && subs.size() > 0) 
        	return subs.get(0);
        return null;
    }

    public static List<Subscription> loadSubscriptionsFromDb() {
        Cursor cursor = SubscriptionDbAdapter.getSubscriptions();
        return loadCursor(cursor);
    }

    /**
     * A null cursor gives null instead of an empty list; syncAutoDelivery treats a null new list
     * as a reason to change nothing.
     */
    private static List<Subscription> loadCursor(Cursor cursor) {

        if (cursor == null) {
            return null;
        }
        try {
            // Column indexes are looked up once, by name, before the loop.
            int idId = cursor
                    .getColumnIndex("id");
            int idServiceName = cursor
                    .getColumnIndex("service_name");
            int idCid = cursor.getColumnIndex("cid");
            int idTitle = cursor.getColumnIndex("title");
            int idCountry = cursor.getColumnIndex("country");
            int idLangauge = cursor.getColumnIndex("language");

            List<Subscription> subscriptions = new ArrayList<Subscription>();
            while (cursor.moveToNext()) {
                Subscription subscription = new Subscription();
                subscription.setId(cursor.getLong(idId));
                subscription.setServiceName(cursor.getString(idServiceName));
                subscription.setCid(cursor.getString(idCid));
                subscription.setTitle(cursor.getString(idTitle));
                subscription.setCountry(cursor.getString(idCountry));
                subscription.setLanguage(cursor.getString(idLangauge));

                subscriptions.add(subscription);
            }
            return subscriptions;
        } 
        finally {
            // Every load, including the reads inside refresh and manage, closes the shared
            // database through DatabaseHelper as well as the cursor.
            cursor.close();
            DatabaseHelper.closeDatabase();
        }
    }

    public static List<Subscription> loadSubscriptionsFromServer() {
        List<Subscription> subscriptions = new ArrayList<Subscription>();

        // Snapshot taken before the refresh, so syncAutoDelivery can tell whether the list went
        // from empty to non-empty.
        List<Subscription> subscriptionOld = loadSubscriptionsFromDb();

        // Results from all services go into one list. Any exception returns null before the
        // database is touched, so a partial fetch never replaces the stored rows.
        try {
			for (Service service : Service.getServices()) {
				PRRequests.GetSubscriptions(service, subscriptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}


        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                // Delete and insert share one transaction. If either throws,
                // setTransactionSuccessful is skipped and endTransaction rolls both back, keeping
                // the old rows.
                db.beginTransaction();
                SubscriptionDbAdapter.deleteAll(db);
                SubscriptionDbAdapter.insert(db, subscriptions);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                DatabaseHelper.closeDatabase();
            }
        }

        // Compares against a fresh read of the table, not the fetched list, so the stored state
        // decides even when the write failed.
        syncAutoDelivery(subscriptionOld, loadSubscriptionsFromDb());

        return subscriptions;
    }

    public void deleteSubscription(boolean includeSupplements, boolean keepParent) {
    	delete(includeSupplements, keepParent);
    }
    
	/**
	 * Sends a delete-order request to this subscription's service and, only if that does not
	 * throw, removes the local row. With includeSupplements, the CID and supplement flag are
	 * added; keep-parent is sent only in that case. For example, id 7, CID X and both flags give
	 * "<item-id>7</item-id> <CID>X</CID> <include-supplements>1</include-supplements>
	 * <keep-parent>1</keep-parent>". Removing supplements can affect other rows, so the whole list
	 * is then reloaded from the server. Errors are printed and not rethrown.
	 */
	private void delete(boolean includeSupplements, boolean keepParent) {
		HttpRequestHelper helper = new HttpRequestHelper(
		        "delete-order");

		String postData = "<item-id>" + mId + "</item-id>";
		if (includeSupplements) {
			postData += " <CID>" + mCid + "</CID> <include-supplements>1</include-supplements>";
			if (keepParent) {
				postData += " <keep-parent>1</keep-parent>";
			}
		}
		helper.setRequestBody(postData);

		try {
			helper.sendRequest(Service.get(mServiceName));
			SubscriptionDbAdapter.delete(this);
			
			if (includeSupplements) {
				Subscription.loadSubscriptionsFromServer();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds a create-order2 body for the active service's activation id: subscribe-only, starting
     * today, ending one calendar year later (both MM/dd/yyyy), delivered on all seven weekdays,
     * with no print copies. A ResponseException is rethrown so its message can reach the listener;
     * other exceptions are printed and the method continues.
     */
    private static void create(String cid, boolean withSupplements) throws HttpRequestHelper.ResponseException {
        try {
            Calendar cal = Calendar.getInstance();

            String postData = "<activation-id>"
                    + Service.getActive().getActivationId()
                    + "</activation-id>";

            postData += "<CID>" + cid + "</CID>";

            postData += "<subscribe-only>1</subscribe-only>";

            postData += "<start-date>"
                    + DateFormat.format("MM/dd/yyyy", cal).toString()
                    + "</start-date>";

            // Moves the same Calendar forward by one year, so the end date is the start date in
            // the next year.
            cal.add(Calendar.YEAR, 1);
            postData += "<end-date>"
                    + DateFormat.format("MM/dd/yyyy", cal).toString()
                    + "</end-date>";

            postData += String.format(
                    "<include-supplements>%s</include-supplements>",
                    withSupplements ? "1" : "0");

            postData += "<print-copies>0</print-copies>";

            postData += "<schedule-Mon>1</schedule-Mon>" +
                    "<schedule-Tue>1</schedule-Tue>" +
                    "<schedule-Wed>1</schedule-Wed>" +
                    "<schedule-Thu>1</schedule-Thu>" +
                    "<schedule-Fri>1</schedule-Fri>" +
                    "<schedule-Sat>1</schedule-Sat>" +
                    "<schedule-Sun>1</schedule-Sun>";

            HttpRequestHelper helper = new HttpRequestHelper(
                    "create-order2");

            helper.setRequestBody(postData).sendRequest();

        } catch (HttpRequestHelper.ResponseException e) {
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs both after success and after a failure that was not a ResponseException, since only
        // that exception leaves the method early.
        loadSubscriptionsFromServer();
    }

	/**
	 * Looks up and deletes by CID, and skips the deletion when no local row has that CID. A
	 * ResponseException from create ends the task early with its message and skips the
	 * auto-delivery sync.
	 */
	public static void manageSubscriptions(final String cid, final boolean deleteOldSupplements,  final boolean keepParent, final boolean doCreate, final boolean withSupplements, final OnSubscriptionProcessedListener listener) {
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... arg0) {
				
				// Taken before any change, so the sync at the end compares the state before and
				// after the whole operation.
				List<Subscription> oldList = Subscription.loadSubscriptionsFromDb();
				
				Subscription subscription = Subscription
						.getByCid(cid);
				
				if (subscription != null) {
					subscription.delete(deleteOldSupplements, keepParent);
				}
				
				if (doCreate) {
					try {
						Subscription.create(cid, withSupplements);
					} catch (HttpRequestHelper.ResponseException e) {
						return e.getMessage();
					}
				}
				
				syncAutoDelivery(oldList, loadSubscriptionsFromDb());
				
				return null;
			}
			
			// Runs on the UI thread. A null result means success; any string is passed to onError.
			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					listener.onSubscriptionProcessed();
				}else{
					listener.onError(result);
				}
			};
			
		}.execute();
	}

	public interface OnSubscriptionProcessedListener{
		void onError(String errorMessage);
		void onSubscriptionProcessed();
	}

	/**
	 * A null new list, meaning the read failed, changes nothing. An empty new list turns
	 * auto-delivery off, and a change from an empty old list to a non-empty new one turns it on.
	 * All other transitions leave the setting as it was.
	 */
	private static void syncAutoDelivery(List<Subscription> oldList, List<Subscription> newList) {
		
		if (newList == null) {
			return;
		}
		if (newList.isEmpty()) {
			GApp.sInstance.getUserSettings().setAutoDelivery(false, false);
		}else if (oldList != null && oldList.isEmpty() && (!newList.isEmpty())){
			GApp.sInstance.getUserSettings().setAutoDelivery(true, false);
		}
			
		
	}

}
