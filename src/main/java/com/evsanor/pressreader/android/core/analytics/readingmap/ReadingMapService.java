/*
 * Sends reading statistics to the online ReadArticles/Add service. When no network is available it
 * caches them in a local database, so a later checkProcessStatisticsAsync call can upload them in
 * one batch. Public methods choose between pushing and storing on the caller's thread, then hand
 * the work to a five-thread pool. Every database read, insert and delete takes the static sDbLock,
 * which serializes them across threads and instances. A batch upload holds that lock for the whole
 * request, so rows stored in the meantime are not deleted unsent.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap;

import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadingMapService {

    private static final String TAG = "ReadingMapService";
    /**
     * HTTP 204 No Content; it is the only response the upload treats as success.
     */
    private static final int RESPONSE_CODE_NO_CONTENT = 204;
    private static final Object sDbLock = new Object();

    private final ExecutorService mService;

    public ReadingMapService() {
        // Up to five tasks run at once, so push and store tasks may finish in a different order
        // than they were submitted.
        mService = Executors.newFixedThreadPool(5);
    }

    /**
     * Process the statistics.
     *
     * @param type       the statistics type.
     * @param statistics the data for statistics.
     */
    public void processStatisticsAsync(final int type, final String statistics) {
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            // When online, the single string is wrapped in a new entity of this type, stamped with
            // the push date and serialized as a one-element list; the push then runs in the
            // background.
            ReadingMapEntity entity = ReadingMapEntity.createEntity(type);
            entity.updateDateBeforePush();
            String data = entity.serialize(new ArrayList<String>() {{
                add(statistics);
            }});
            pushStatisticsAsync(data);
        } else {
            // When offline, the raw string is stored under its type, the same form that
            // checkProcessStatisticsAsync later reads back and wraps.
            storeStatisticsAsync(type, statistics);
        }
    }

    /**
     * Process the statistics.
     *
     * @param entity {@link ReadingMapEntity}.
     */
    public void processStatisticsAsync(final ReadingMapEntity entity) {
        // An invalid entity is dropped; it is logged only in debug mode.
        if (entity.isValid()) {
            if (NetworkConnectionChecker.isNetworkAvailable()) {
                pushStatisticsAsync(entity);
            } else {
                // Stored as its serialized frames rather than the whole entity, so the batch
                // upload wraps them in a fresh entity of the same type.
                storeStatisticsAsync(entity);
            }
        } else {
            if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
                Log.w(TAG, "Not valid " + entity.serialize());
            }
        }
    }

    /**
     * Check the data which was cached before.
     */
    public void checkProcessStatisticsAsync(final int type) {
        // Nothing is scheduled when offline; the caller must invoke this again once the network
        // returns.
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            Runnable loadDataTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (sDbLock) {
                        ArrayList<String> data = ReadingMapDbAdapter.getData(type);
                        // All cached rows of this type are sent as one payload; for example, three
                        // stored strings become a single serialized entity with a three-element
                        // list.
                        if (data.size() != 0) {
                            ReadingMapEntity readingMapEntity = ReadingMapEntity.createEntity(type);
                            readingMapEntity.updateDateBeforePush();
                            String finalStats = readingMapEntity.serialize(data);
                            // Deletes only when the push succeeded, so a failed upload keeps the
                            // cached rows.
                            if (pushStatistics(finalStats)) {
                                ReadingMapDbAdapter.delete(type);
                            }
                        }
                    }
                }
            };
            mService.execute(loadDataTask);
        }
    }

    private boolean pushStatistics(ReadingMapEntity entity) {
        boolean result = false;
        if (!entity.isValid()) {
            return result;
        }

        // The push date is set just before serializing, so it reflects send time rather than
        // creation time.
        entity.updateDateBeforePush();
        String data = entity.serialize();
        result = pushStatistics(data);
        return result;
    }

    private void pushStatisticsAsync(ReadingMapEntity entity) {
        mService.execute(pushStatisticsTask(entity));
    }

    private Runnable pushStatisticsTask(final ReadingMapEntity entity) {
        return new Runnable() {
            public void run() {
                pushStatistics(entity);
            }
        };
    }

    private void pushStatisticsAsync(String statistics) {
        mService.execute(pushStatisticsTask(statistics));
    }

    private Runnable pushStatisticsTask(final String statistics) {
        return new Runnable() {
            public void run() {
                pushStatistics(statistics);
            }
        };
    }

    private boolean pushStatistics(String statistics) {
        boolean result = false;

        // Returns false without making any request when the data is null or empty, or when no
        // online token is available.
        if (TextUtils.isEmpty(statistics)) {
            return result;
        }

        String token = PRRequests.getOnlineToken();
        if (token == null) {
            return result;
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStreamWriter out = null;
        try {
            // The token is passed to the service URL builder along with the ReadArticles/Add path.
            String urlReq = ResourceUrl.ONLINE_SERVICES.getServiceUrl(token, "ReadArticles/Add/");
            conn = NetworkUtils.createConnectionInstance(urlReq, "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
                Log.d(TAG, urlReq + " \n " + statistics);
            }
            out.write(statistics);
            out.close();

            is = conn.getInputStream();
            // The getInputStream call on the line above has already sent the request, and it
            // throws IOException for an error status. Once execution gets here, only 204 counts as
            // success, so a 200 still returns false.
            int responseCode = conn.getResponseCode();
            result = responseCode == RESPONSE_CODE_NO_CONTENT;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on every path; closing the writer again after the normal close has no
            // effect, and close failures are ignored.
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    private void storeStatisticsAsync(ReadingMapEntity entity) {
        mService.execute(storeStatisticsTask(entity));
    }

    private Runnable storeStatisticsTask(final ReadingMapEntity entity) {
        return new Runnable() {
            public void run() {
                storeStatistics(entity);
            }
        };
    }

    private void storeStatistics(ReadingMapEntity entity) {
        synchronized (sDbLock) {
            ReadingMapDbAdapter.insert(entity.getType(), entity.serializeFrames());
        }
    }

    private void storeStatisticsAsync(final int type, final String statistics) {
        mService.execute(storeStatisticsTask(type, statistics));
    }

    private Runnable storeStatisticsTask(final int type, final String statistics) {
        return new Runnable() {
            public void run() {
                storeStatistics(type, statistics);
            }
        };
    }

    private void storeStatistics(int type, String statistics) {
        synchronized (sDbLock) {
            ReadingMapDbAdapter.insert(type, statistics);
        }
    }
}
