/*
 * Chooses where to send the user after a bundle purchase by posting message 18 to the caller's
 * Handler, with a destination taken from the page controller. Single-copy bundles first request
 * each purchased issue on a background task, which then sends the library as the destination.
 * Other bundles go straight to the local store, either the whole store or the store opened to
 * order one newspaper.
 */
package com.evsanor.pressreader.android.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Bundle;

import java.util.Date;
import java.util.List;

public class RedirectCommand {

	public boolean postBundlePurchaseRedirect(final int bundleId, List<Pair<String, Date>> cids, boolean differentLogin, final Handler handler) {
		// Looks up the bundle under the active service's id and the bundle id as a string; an
		// unknown bundle returns false and sends nothing.
		final Bundle bundle = Bundle.getBundle(Service.getActive().getId(), String.valueOf(bundleId));
        if (bundle!=null) {
        	return postBundlePurchaseRedirect(bundle, cids, differentLogin, handler);
        }
        return false;
        
	}
	
	public boolean postBundlePurchaseRedirect(final Bundle bundle, List<Pair<String, Date>> cids, boolean differentLogin, final Handler handler) {
		// Returns true only for non-single-copy bundles; the single-copy path returns false,
		// although its task still sends message 18 later.
		boolean result = false;
		
		if (bundle.isSingleCopy()) {
            new GetIssuesTask(handler).execute(cids);
        }
        else {
            if (bundle.isFlexible()) {
                // Flexible bundles decide from the purchased cids, so cids must hold at least one
                // entry; a single entry opens the store to order that cid.
                if (cids.size() > 1) {
                    Message msg = handler.obtainMessage(18, GApp.sInstance.getPageController().getLocalStore());
                    handler.sendMessage(msg);
                } else {
                	Message msg = handler.obtainMessage(18,
                			GApp.sInstance.getPageController().getLocalStoreToOrder(cids.get(0).first));
                    handler.sendMessage(msg);
                }
            } else {
                // Non-flexible bundles decide from their own newspaper ids and ignore cids.
                if (bundle.getNewspaperIds().size() > 1) {
                    Message msg = handler.obtainMessage(18, GApp.sInstance.getPageController().getLocalStore());
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage(18,
                            GApp.sInstance.getPageController().getLocalStoreToOrder(bundle.getNewspaperIds().get(0)));
                    handler.sendMessage(msg);
                }
            }
            result = true;
        }
		return result;
	}
		
	
	public class GetIssuesTask extends AsyncTask<List<Pair<String, Date>>, Void, Void> {
        private Handler mHandler;

        public GetIssuesTask(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mHandler.sendEmptyMessage(0);
        }

        @Override
        protected Void doInBackground(List<Pair<String, Date>>... lists) {
            // Only the first list is used; a failed issue request is logged and the loop moves on
            // to the next cid.
            for (Pair<String, Date> cid : lists[0]) {
                try {
                    PRRequests.requestIssue(cid.first, cid.second, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Message 1 is sent before the library redirect and pairs with message 0 from
            // onPreExecute.
            mHandler.sendEmptyMessage(1);
            Message msg = mHandler.obtainMessage(18, GApp.sInstance.getPageController().getMyLibrary());
            mHandler.sendMessage(msg);
        }
    }

}
