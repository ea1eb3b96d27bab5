/*
 * Fetches up to three advertisement bag images for one library item into the item's local files,
 * skipping any file that already exists. A task either runs synchronously through call, which
 * returns whether bag data was present, or runs as a Runnable on a shared static pool. In the pool
 * case an optional Handler then receives PLASTIC_BAG_LOADED. The pool keys tasks by the item's
 * hash code, so a newly submitted task for the same item replaces one still waiting in the queue.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.os.Handler;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPlasticBag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadAdvertisementBagsTask
        implements Callable<Boolean>, Runnable {
    public static final int PLASTIC_BAG_LOADED = 100;
    private MyLibraryItem mItem;
    private Handler mHandler;
    /**
     * One pool shared by all tasks, created when the class loads.
     */
    private static PlasticBagLoaderManager sLoaderManager = new PlasticBagLoaderManager();

    public DownloadAdvertisementBagsTask(MyLibraryItem item) {
        this.mItem = item;
    }

    public DownloadAdvertisementBagsTask(MyLibraryItem item, Handler handler) {
        this.mItem = item;
        this.mHandler = handler;
    }

    public Boolean call() throws Exception {
        return downloadAdvertisementBag();
    }

    public void run() {
        downloadAdvertisementBag();
        if (mHandler != null)
            mHandler.sendEmptyMessage(PLASTIC_BAG_LOADED);
    }

    /**
     * Returns true whenever the item has bag data, regardless of whether any download happened or
     * succeeded. Each of the three URLs is skipped if null or blank, and passing false for force
     * keeps images already on disk.
     */
    private boolean downloadAdvertisementBag() {
        AdvertisementPlasticBag advertisementPlasticBag = this.mItem.getAdvertisementPlasticBag();
        if (advertisementPlasticBag != null) {
            String adUrl = advertisementPlasticBag.getUrl();
            if ((adUrl != null) && (!adUrl.trim().equals("")))
                downloadIcon(this.mItem.getAdvertisementBag(), adUrl, false);
            String adAdviceUrl = advertisementPlasticBag.getAdviceUrl();
            if ((adAdviceUrl != null) && (!adAdviceUrl.trim().equals("")))
                downloadIcon(this.mItem.getAdvertisementAdviceBag(), adAdviceUrl, false);
            String adUnreadUrl = advertisementPlasticBag.getUnreadUrl();
            if ((adUnreadUrl != null) && (!adUnreadUrl.trim().equals("")))
                downloadIcon(this.mItem.getAdvertisementUnreadBag(), adUnreadUrl, false);
            return true;
        }
        return false;
    }

    /**
     * Downloads only when the file is missing or force is set. It returns true once a request is
     * attempted, even if the IO then fails, so true does not mean the file is complete. A failed
     * copy removes the partial file, so a later call fetches it again.
     */
    public static boolean downloadIcon(File bitmapFile, String url, boolean force) {
        boolean attempted = false;
        if ((!bitmapFile.exists()) || (force)) {
            URL myFileUrl = null;
            try {
                myFileUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return attempted;
            }
            attempted = true;
            InputStream stream = null;
            FileOutputStream fos = null;
            try {
                stream = myFileUrl.openStream();
                ReadableByteChannel readableByteChannel = Channels.newChannel(stream);
                fos = new FileOutputStream(bitmapFile);
                FileChannel fileChannel = fos.getChannel();
                ByteBuffer buffer = ByteBuffer.allocate(16384);
                // read fills the buffer, flip exposes the bytes just read for writing, and clear
                // readies it for the next read; read returns -1 at end of stream.
                while (readableByteChannel.read(buffer) != -1) {
                    buffer.flip();
                    fileChannel.write(buffer);
                    buffer.clear();
                }
                buffer.flip();
            } catch (IOException e) {
                e.printStackTrace();
                // fos is non-null only once the output file was opened, so a failure while opening
                // the URL stream leaves any existing file untouched.
                if (fos != null)
                    bitmapFile.delete();
            } finally {
                // Each close has its own try, so a failure closing the file still lets the input
                // stream close.
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (stream != null)
                        stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return attempted;
    }

    /**
     * Used as the pool key; items with equal hash codes share one slot.
     */
    public int getHashCode() {
        return this.mItem.hashCode();
    }

    public static void downloadBagsAsynk(DownloadAdvertisementBagsTask task) {
        sLoaderManager.execute(task);
    }

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core size
     * only when the queue refuses a task. As a result at most two workers run and the maximum of
     * four is not reached; threads above the core count would time out after one idle second.
     */
    private static class PlasticBagLoaderManager extends ThreadPoolExecutor {
        /**
         * Maps an item's hash code to the task most recently submitted for that item.
         */
        private ConcurrentMap<Integer, DownloadAdvertisementBagsTask> mTasks = new ConcurrentHashMap();
        private static final int CHECK_DOWNLOAD_QUEUE_PERIOD = 1;
        private static final int MAX_ACTIVE_DOWNLOAD_TASKS = 4;

        public PlasticBagLoaderManager() {
            super(2, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD, TimeUnit.SECONDS, new LinkedBlockingQueue());
        }

        public void execute(DownloadAdvertisementBagsTask task) {
            // Submissions after shutdown are dropped silently instead of being rejected.
            if ((isShutdown()) || (isTerminated()) || (isTerminating()))
                return;
            DownloadAdvertisementBagsTask runnable = this.mTasks.get(Integer.valueOf(task.getHashCode()));
            // remove only takes the earlier task out of the queue; one already running keeps
            // running.
            if (runnable != null)
                super.remove(runnable);
            this.mTasks.put(Integer.valueOf(task.getHashCode()), task);
            super.execute(task);
        }

        protected void beforeExecute(Thread t, Runnable r) {
            // Lowest priority so image downloads yield to other threads.
            t.setPriority(Thread.MIN_PRIORITY);
            super.beforeExecute(t, r);
        }

        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            DownloadAdvertisementBagsTask task = (DownloadAdvertisementBagsTask) r;
            // Removes by key, whichever task is stored under it at that moment.
            this.mTasks.remove(Integer.valueOf(task.getHashCode()));
        }

        public List<Runnable> shutdownNow() {
            // Clears the key map before stopping so no entries outlive the pool.
            this.mTasks.clear();
            return super.shutdownNow();
        }
    }
}
