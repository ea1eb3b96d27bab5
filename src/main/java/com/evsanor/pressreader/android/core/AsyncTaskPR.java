/*
 * Extends AsyncTask so that one Listener is told when a task starts and how it ended. A subclass
 * records any failure from doInBackground with setException. onPostExecute then passes the result,
 * that exception and cancelled=false to the listener, while onCancelled passes null, null and
 * cancelled=true. The listener is set to null after either ending.
 */
package com.evsanor.pressreader.android.core;

import android.os.AsyncTask;

public abstract class AsyncTaskPR<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    public static interface Listener {
        public void onPostExecute(Object result, Throwable ex, boolean cancelled);
        public void onPreExecute(Object task);
    }
    
    private Throwable mException;
    /**
     * Cleared after a post-execute or cancel notification, so it must be set again before the task
     * could report a second time.
     */
    private Listener mListener;

    public Throwable getException() {
        return mException;
    }
    
    protected void setException(Throwable mException) {
        this.mException = mException;
    }
    
    public Listener getListener()
    {
        return mListener;
    }
    
    public void setListener(Listener mListener)
    {
        this.mListener = mListener;
    }
    
    @Override
    protected void onCancelled() {
        // A cancelled task reports neither a result nor the stored exception; it only signals
        // cancellation.
        if (mListener != null)
            mListener.onPostExecute(null, null, true);
        mListener = null;
        super.onCancelled();
    }
    
    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onPreExecute(this);
        }
    }
    
    @Override
    protected void onPostExecute(Result result) {
        if (mListener != null)
            mListener.onPostExecute(result, getException(), false);
        mListener = null;
    }
}
