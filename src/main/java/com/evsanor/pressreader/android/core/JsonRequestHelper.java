/*
 * Sends one request to the online services endpoint and returns the reply as a JSONObject. The URL
 * is built from an online token and the request type; a body makes it a POST, and no body makes it
 * a GET. On failure the result is null and the exception is kept for getError. sendRequestAsync
 * runs the same call off the main thread and passes the result to a callback.
 */
package com.evsanor.pressreader.android.core;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestHelper {

    private String mRequestString;
    private JSONObject mRequestObject;
    private String mRequestType;

    /**
     * Set on token, charset, I/O and JSON failures. A non-200 status returns null without setting
     * it, and it is never cleared, so it may hold an error from an earlier call.
     */
    private Exception mException;

    public interface Callback{
        public void run(JSONObject result);
    }

    public JsonRequestHelper(String requestType) {

        mRequestType = requestType;
    }

    public JsonRequestHelper setRequestBody(String request) {

        mRequestString = request;

        return this;
    }
    public JsonRequestHelper setRequestBody(JSONObject request) {

        mRequestObject = request;

        return this;
    }

    public Exception getError() {
        return mException;
    }

    public JSONObject sendRequest(){
        HttpUriRequest request = null;
        String token = PRRequests.getOnlineToken();

        // No request is made without a token.
        if (TextUtils.isEmpty(token)) {
            mException = new NullPointerException("Online token is null");
            return null;
        }

        String url = ResourceUrl.ONLINE_SERVICES.getServiceUrl(token, mRequestType);

        try {
            // A JSONObject body wins over a string body when both are set, and its text replaces
            // mRequestString.
            if (mRequestObject != null || mRequestString != null) {
                request = new HttpPost(url);
                if (mRequestObject != null)
                    mRequestString = mRequestObject.toString();
                ((HttpPost)request).setEntity(new StringEntity(mRequestString, "UTF-8"));
            }
            else {
                request = new HttpGet(url);
            }
        } catch (UnsupportedCharsetException e) {
            mException = e;
            return null;
        }

        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse resp = client.execute(request);

            // Only status 200 is parsed; any other status falls through to the null return.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String response = EntityUtils.toString(resp.getEntity());

                if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
                    Log.d("JSON REQUEST - " + mRequestType, url + "\n" + mRequestString);
                    Log.d("JSON RESPONSE - " + mRequestType, response);
                }

                // A top-level array is wrapped under a data field; for example, [1,2] becomes
                // {"data":[1,2]}.
                if(response.startsWith("[")) {
                    return new JSONObject().putOpt("data", new JSONArray(response));
                } else {
                    return new JSONObject(response);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            mException = e;
        } catch (JSONException e) {
            e.printStackTrace();
            mException = e;
        }

        return null;
    }

    /**
     * onPostExecute runs on the main thread. The callback receives null on any failure, with the
     * details available from getError.
     */
    public void sendRequestAsync(final Callback callback){
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return sendRequest();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                callback.run(result);
            }
        }.execute();
    }
}
