/*
 * Runs DownloadTask runnables on a fixed pool of four threads fed by a priority queue, and holds
 * each worker at the start of a task while downloads are paused. The pausing method recomputes the
 * paused state from connectivity and storage. A timer polls connectivity every 30 seconds and a
 * storage listener reacts to external storage changes; both recompute only when their observed
 * state flips. While a task runs its key sits in mTasks, which executeTask and remove consult, and
 * a task that ends paused but not stopped is started again.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadManager extends ThreadPoolExecutor implements DataStorageHelper.OnExternalStorageStateChangedListener {

    private static final int MAX_ACTIVE_DOWNLOAD_TASKS = 4;
    private static final int CHECK_DOWNLOAD_QUEUE_PERIOD = 1;
    private static final int WIFI_POLLING_INTERVAL = 30000;
    private final Timer mTimer = new Timer();
    private volatile boolean mPaused = false;
    private volatile boolean mWifiAvailable = true;
    private volatile boolean mExternalStorageAvailable = true;
    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mMonitor = mPauseLock.newCondition();
    /**
     * Holds tasks from beforeExecute until afterExecute, keyed by task key.
     */
    private final ConcurrentMap<String, Runnable> mTasks;

    public DownloadManager() {
        super(MAX_ACTIVE_DOWNLOAD_TASKS, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        this.mTasks = new ConcurrentHashMap<String, Runnable>();

        setUpTimer();
        DataStorageHelper.addOnExternalStorageStateChangedListener(this, this);
    }

    public void executeTask(Runnable r) {
        // Only tasks that reached beforeExecute are in the map, so a duplicate still waiting in
        // the queue is not detected here; matching uses the runnable's equals.
        if (!mTasks.containsValue(r)) {
            execute(r);
        }
    }

    @Override
    public boolean remove(Runnable r) {
        // Every runnable given to this pool must be a DownloadTask, since the cast throws
        // otherwise.
        boolean retcode = false;
        DownloadTask task = (DownloadTask) r;
        // A paused or started task is left in place and false is returned.
        if (!task.isPaused() && !task.isStarted()) {
            mTasks.remove(task.getKey());
            retcode = super.remove(r);
        }
        return retcode;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        DownloadTask task = (DownloadTask) r;

        // remember running threads, same tasks are prohibited
        mTasks.put(task.getKey(), r);

        boolean storageAvailable = GApp.sInstance.getUserSettings().isInternalStorageAvailable() || DataStorageHelper.isExternalStorageAvailable() && DataStorageHelper.isExternalStorageWriteable();
        // Calls notifyNoSdCard on the task before the worker blocks, but only while paused with no
        // usable storage.
        if (mPaused && !storageAvailable) {
            task.notifyNoSdCard();
        }

        mPauseLock.lock();
        try {
            // Looped so the worker waits again if woken while mPaused is still true;
            // awaitUninterruptibly keeps waiting through thread interrupts.
            while (mPaused) {
                mMonitor.awaitUninterruptibly();
            }
        } finally {
            mPauseLock.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        DownloadTask task = (DownloadTask) r;
        mTasks.remove(task.getKey());
        // Only a task that is paused, not stopped and ended without an exception is handed back
        // through its own execute.
        if (task.isPaused() && !task.isStopped() && t == null) {
            task.execute();
        }
    }

    @Override
    protected void terminated() {
        super.terminated();
        mTasks.clear();
        // The polling timer thread is stopped only when the pool terminates.
        mTimer.cancel();
    }

    private void pause() {
        mPauseLock.lock();
        try {
            // Written under the same lock the waiting loop holds, so the flag and the condition
            // change together.
            mPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    private void resume() {
        mPauseLock.lock();
        try {
            mPaused = false;
            // Wakes every worker blocked in beforeExecute; signalAll on a Condition requires
            // holding its lock.
            mMonitor.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }

    private void setUpTimer() {
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkWiFiConnectionState();
            }
        }, 0L, WIFI_POLLING_INTERVAL);
    }

    private void checkWiFiConnectionState() {
        boolean wifiAvailable = NetworkConnectionChecker.canConnect();
        // The two clauses together mean the new reading differs from the stored one. The stored
        // state is updated only while at least one worker is active, so a change seen while the
        // pool is idle is acted on at a later poll that finds active work. Example: stored true,
        // canConnect false, one active thread, so the stored value becomes false, pausing runs and
        // notification 3 is posted.
        if ((!mWifiAvailable || !wifiAvailable) && (mWifiAvailable || wifiAvailable) && getActiveCount() > 0) {
            mWifiAvailable = wifiAvailable;
            pausing();
            Context context = GApp.sInstance;
            Intent intent = GApp.sInstance.getPageController().getSettings();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mWifiAvailable) {
                // The same id 3 is used, so regaining connection clears the earlier notification.
                manager.cancel(3);
            } else {
                Notification notification = new Notification(android.R.drawable.stat_notify_error, context.getString(R.string.dlg_no_connectivity), System.currentTimeMillis());
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.downloading_no_wifi), pendingIntent);
                manager.notify(3, notification);
            }
        }
    }

    @Override
    public void onExternalStorageStateChanged(boolean isAvailable, boolean isWriteable) {
        boolean externalStorageAvailable = isAvailable && isWriteable;
        // The same flip test as the connectivity check, applied to availability combined with
        // writeability.
        if ((!mExternalStorageAvailable || !externalStorageAvailable) && (mExternalStorageAvailable || externalStorageAvailable)) {
            mExternalStorageAvailable = externalStorageAvailable;
            pausing();
        }
    }

    public boolean pausing() {
        // && binds tighter than ||, so storage counts as available if the internal-memory setting
        // is on, or if external storage is both available and writeable.
        boolean storageAvailable = GApp.sInstance.getUserSettings().isInternalStorageAvailable() || DataStorageHelper.isExternalStorageAvailable() && DataStorageHelper.isExternalStorageWriteable();
        boolean pauseRequested = !NetworkConnectionChecker.canConnect() || !storageAvailable;
        if (pauseRequested != mPaused) {
            if (pauseRequested) {
                pause();
            } else {
                resume();
            }
        }
        // Returns the requested state even when it already matched and nothing changed.
        return pauseRequested;
    }
}
