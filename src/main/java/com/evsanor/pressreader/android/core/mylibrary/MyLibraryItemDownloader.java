/*
 * Downloads the parts of one library issue (thumbnail, layout, word index, pages, and either a PDF
 * or zooms), each through its own DownloadTask, and records each finished part as a bit in the
 * item's shared state. start() parses an activation response from one of the item's license URLs,
 * whose elements fill the per-part URL lists, then launches whichever parts the state still lacks.
 * A part whose URL list is still empty polls on the thread pool, with a delay that grows on each
 * attempt. While a task is active it sits in an AtomicReference slot: compareAndSet keeps one task
 * per part, a failed or inconsistent download retries only while the slot still holds that task,
 * and stop() clears and cancels the slots. getProgress combines the per-part percentages into a
 * single 0 to 100 figure.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.LanguageTranslatedDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every completion flag goes into mItem.mState and is read back through getState(), so start() and
 * getProgress always decide from the item's flags rather than from anything held here.
 */
public class MyLibraryItemDownloader {
    private final MyLibraryItem mItem;
    /**
     * URL lists filled only by the SAX listeners in getDownloadUrls, one per part; mPagesUrls
     * takes the ThumbnailUrlsByWidth entries and mDownloadUrls the PDF's DownloadUrls entries.
     */
    private final List<String> mLayoutUrls = new ArrayList<String>();
    private final List<String> mPagesUrls = new ArrayList<String>();
    private final List<String> mZoomsUrls = new ArrayList<String>();
    private final List<String> mDownloadUrls = new ArrayList<String>();
    private final List<String> mIndexUrls = new ArrayList<String>();

    /**
     * One slot per part: null means no task is active, so a start method may install one. Success
     * and stop() reset the slot to null, and both retry callbacks and the URL-polling loops stop
     * acting once it is null.
     */
    private final AtomicReference<DownloadTask> mThumbnailDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mLayoutDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mPagesDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mZoomsDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mPdfDownloadTask = new AtomicReference<DownloadTask>();
    private final AtomicReference<DownloadTask> mIndexDownloadTask = new AtomicReference<DownloadTask>();

    /**
     * Last percentage reported by each task's progress listener, written on the download threads
     * and read by getProgress. The pages, zooms and index values are reset to 0 when their zip
     * fails the consistency check.
     */
    private volatile int mLayoutDownloadProgress;
    private volatile int mPagesDownloadProgress;
    private volatile int mZoomsDownloadProgress;
    private volatile int mPdfDownloadProgress;
    private volatile int mIndexDownloadProgress;


    private MyLibraryItem.OnSizeCalculatedListener mOnSizeCalculatedListener;

    /**
     * Retry delay in seconds, shared by every part's URL-polling loop; getDownloadRetryTimeout
     * adds 5 to it on each call, starting from 1.
     */
    private volatile int mDownloadRetryTimeout = 1;

    /**
     * The listener may be null; in that case calculateTotalSize still measures the sizes but
     * reports nothing.
     */
    public MyLibraryItemDownloader(MyLibraryItem item, MyLibraryItem.OnSizeCalculatedListener onSizeCalculatedListener) {
        mItem = item;
        mOnSizeCalculatedListener = onSizeCalculatedListener;
    }

    /**
     * Each slot is cleared with getAndSet before its task is cancelled, so a completion callback
     * that fires later finds null and does not retry, and a pending polling loop returns at its
     * null check. Zooms are cancelled only when PDF is not supported, which is the same condition
     * under which start() launches them.
     */
    public void stop() {
        if (!GApp.sInstance.isPDFSupported()) {
            DownloadTask zoomsDownloadTask = mZoomsDownloadTask.getAndSet(null);
            if (zoomsDownloadTask != null) {
                zoomsDownloadTask.cancel();
            }
        }
        DownloadTask layoutDownloadTask = mLayoutDownloadTask.getAndSet(null);
        if (layoutDownloadTask != null) {
            layoutDownloadTask.cancel();
        }
        DownloadTask pagesDownloadTask = mPagesDownloadTask.getAndSet(null);
        if (pagesDownloadTask != null) {
            pagesDownloadTask.cancel();
        }
        DownloadTask indexDownloadTask = mIndexDownloadTask.getAndSet(null);
        if (indexDownloadTask != null) {
            indexDownloadTask.cancel();
        }
        DownloadTask thumbnailDownloadTask = mThumbnailDownloadTask.getAndSet(null);
        if (thumbnailDownloadTask != null) {
            thumbnailDownloadTask.cancel();
        }
        DownloadTask pdfDownloadTask = mPdfDownloadTask.getAndSet(null);
        if (pdfDownloadTask != null) {
            pdfDownloadTask.cancel();
        }
    }

    /**
     * Returns without doing anything if a thumbnail task is already active or if the item's own
     * service has no thumbnail URLs.
     */
    private void startThumbnailDownloadTask() {
        if (mThumbnailDownloadTask.get() != null) {
            return;
        }
        List<String> urls = PRRequests.getThumbnailUrls(mItem.getServiceName());
        if (urls == null || urls.size() == 0) {
            return;
        }
        // The list is copied before the query is appended, so the list returned by PRRequests is
        // left unchanged. For cid X, date D and width W, each base URL gains the suffix
        // ?cid=X&date=D&page=1&width=W.
        List<String> updatedUrls = new ArrayList<String>(urls);
        String postfix = "?cid=" + mItem.getCid() + "&date=" + mItem.getIssueDateString() + "&page=1&width=" + GlobalConfiguration.THUMBNAIL_WIDTH;
        for (int i = 0; i < updatedUrls.size(); i++)
            updatedUrls.set(i, updatedUrls.get(i) + postfix);
        final DownloadTask task = new DownloadTask(10, updatedUrls, mItem.getThumbnailFile())
                .setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(boolean successfully) {
                        if (successfully) {
                            // Advertisement assets are fetched before the thumbnail flag is set,
                            // and this callback waits until get() returns. Any exception is only
                            // logged, and the thumbnail is still marked as present.
                            if (mItem.getAdvertisementPlasticBag() != null) {
                                try {
                                    mItem.startDownloadingAdBags().get();
                                } catch (Exception e) {
                                    Log.e("MyLibraryItemDownloader :: ", "error while downloading advertisement stuff");
                                }
                            }
                            // thumbnail downloaded
                            mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_THUMBNAIL);
                            // An item downloaded as advice stops after its thumbnail: downloading
                            // is paused and the flag cleared. This matches start(), which skips
                            // every other part for such items.
                            if (mItem.isDownloadAsAdvice()) {
                                mItem.pauseDownloading();
                                mItem.setDownloadAsAdvice(false);
                            }
                            mItem.updateState();
                            mItem.updateDownloadProgress(true);
                            mThumbnailDownloadTask.set(null);
                        } else {
                            // On failure the same task retries, but only while its slot still
                            // holds it; after stop() the slot is null and nothing is retried.
                            DownloadTask _task = mThumbnailDownloadTask.get();
                            if (_task != null) {
                                _task.retry();
                            }
                        }
                    }
                });
        // compareAndSet installs the task only if no other caller has filled the slot since the
        // check at the top. Two concurrent calls therefore never execute two tasks for the same
        // part, and the losing task is dropped without running.
        if (mThumbnailDownloadTask.compareAndSet(null, task)) {
            task.execute();
        }
    }

    /**
     * Downloads the layout zip. Once the zip passes the consistency check, the layout flag is set
     * at once, and article search indexing runs afterwards on the thread pool.
     */
    private void startLayoutDownloadTask() {
        if (mLayoutDownloadTask.get() != null) {
            return;
        }
        final File file = mItem.getLayoutFile();
        // The task is built over mLayoutUrls itself, which may still be empty; the polling loop
        // hands the list to the task again through setUrls before executing it.
        final DownloadTask task = new DownloadTask(10, mLayoutUrls, file)
                .setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        mLayoutDownloadProgress = percent;
                        mItem.updateDownloadProgress(false);
                    }
                })
                .setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(boolean successfully) {
                        if (successfully) {
                            // A download that completes but fails the zip check is deleted and
                            // fetched again instead of being marked present.
                            if (mItem.checkZipFileConsistency(file)) {
                                // Indexes the issue's articles for search in the background
                                Runnable searchRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        final Issue issue = Issue.load(mItem);
                                        try {
                                            LanguageTranslatedDbAdapter.insert(mItem, issue);
                                            // articlesIds collects the ids from each inserted
                                            // article's linked list. An article whose id was
                                            // already recorded through an earlier article's chain
                                            // is not inserted into the search database again. For
                                            // example, if A's linked list contains B, A is
                                            // inserted, B's id is recorded, and B is skipped when
                                            // its page is reached.
                                            List<String> articlesIds = new ArrayList<String>();
                                            for (Page page : issue.getPages()) {
                                                if (page != null && page.getArticles() != null && !page.getArticles().isEmpty()) {
                                                    for (Article article : page.getArticles()) {
                                                        if (article != null && !articlesIds.contains(article.getArticleId())) {
                                                            List<Article> linked = article.buildLinkedArticlesList(true);
                                                            for (Article _article : linked) {
                                                                if (!articlesIds.contains(_article.getArticleId())) {
                                                                    articlesIds.add(_article.getArticleId());
                                                                }
                                                            }
                                                            GApp.sInstance.getSearchDbAdapter().insert(article);
                                                        }
                                                    }
                                                }
                                            }
                                            // Text search is marked ready only after the whole
                                            // page loop finishes. Any exception leaves the flag
                                            // unset and is only printed.
                                            mItem.mState.set(getState() | MyLibraryItem.STATE_TEXT_SEARCH_READY);
                                            mItem.updateState();
                                            mItem.updateDownloadProgress(true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                // The flags are set and the slot cleared before indexing is
                                // queued, so the layout counts as downloaded while search is still
                                // being built.
                                mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_LAYOUT);
                                mItem.updateState();
                                mItem.updateDownloadProgress(true);
                                mLayoutDownloadTask.set(null);
                                GApp.sInstance.getThreadPool().execute(searchRunnable);
                            } else {
                                file.delete();
                                DownloadTask _task = mLayoutDownloadTask.get();
                                if (_task != null) {
                                    _task.retry();
                                }
                            }
                        } else {
                            DownloadTask _task = mLayoutDownloadTask.get();
                            if (_task != null) {
                                _task.retry();
                            }
                        }
                    }
                });
        // With no layout URLs yet, the installed task waits in its slot until the polling loop
        // finds some.
        if (mLayoutDownloadTask.compareAndSet(null, task)) {
            if (mLayoutUrls.size() > 0) {
                task.execute();
            } else {
                System.out.println("::::::::::::  getLayoutUrlsThenStartDownloading");
                getLayoutUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Returns if stop() has cleared the slot, which ends the chain. Otherwise it executes the task
     * once the list is non-empty, parsing the activation response first if needed. If the list is
     * still empty, it reschedules itself after getDownloadRetryTimeout milliseconds.
     */
    private void getLayoutUrlsThenStartDownloading() {
        DownloadTask task = mLayoutDownloadTask.get();
        if (task == null) {
            return;
        }
        if (mLayoutUrls.size() > 0) {
            task.setUrls(mLayoutUrls).execute();
        } else {
            getDownloadUrls();
            if (mLayoutUrls.size() > 0) {
                task.setUrls(mLayoutUrls).execute();
            } else {
                GApp.sInstance.getThreadPool().schedule(new Runnable() {
                    @Override
                    public void run() {
                        getLayoutUrlsThenStartDownloading();
                    }
                }, getDownloadRetryTimeout(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Same flow as the layout task, with the pages file, list and flag, and without search
     * indexing.
     */
    private void startPagesDownloadTask() {
        if (mPagesDownloadTask.get() != null) {
            return;
        }
        final File file = mItem.getPagesFile();
        final DownloadTask task = new DownloadTask(5, mPagesUrls, file)
                .setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        mPagesDownloadProgress = percent;
                        mItem.updateDownloadProgress(false);
                    }
                })
                .setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(boolean successfully) {
                        if (successfully) {
                            if (mItem.checkZipFileConsistency(file)) {
                                mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_PAGES);
                                mItem.updateState();
                                mPagesDownloadTask.set(null);
                            } else {
                                file.delete();
                                // Progress is reset so that getProgress stops counting the
                                // discarded download while the retry runs.
                                mPagesDownloadProgress = 0;
                                DownloadTask _task = mPagesDownloadTask.get();
                                if (_task != null) {
                                    _task.retry();
                                }
                            }
                            // Runs both for an accepted zip and for a rejected one, so progress
                            // listeners see either the new flag or the reset percentage.
                            mItem.updateDownloadProgress(true);
                        } else {
                            DownloadTask _task = mPagesDownloadTask.get();
                            if (_task != null) {
                                _task.retry();
                            }
                        }
                    }
                });
        if (mPagesDownloadTask.compareAndSet(null, task)) {
            if (mPagesUrls.size() > 0) {
                task.execute();
            } else {
                getPagesUrlsThenStartDownloading();
            }
        }

    }

    /**
     * Same polling loop as getLayoutUrlsThenStartDownloading, working on the pages slot and list.
     */
    private void getPagesUrlsThenStartDownloading() {
        DownloadTask task = mPagesDownloadTask.get();
        if (task == null) {
            return;
        }
        if (mPagesUrls.size() > 0) {
            task.setUrls(mPagesUrls).execute();
        } else {
            getDownloadUrls();
            if (mPagesUrls.size() > 0) {
                task.setUrls(mPagesUrls).execute();
            } else {
                GApp.sInstance.getThreadPool().schedule(new Runnable() {
                    @Override
                    public void run() {
                        getPagesUrlsThenStartDownloading();
                    }
                }, getDownloadRetryTimeout(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Same flow as the pages task, with the zooms file, list and flag; start() uses it only when
     * PDF is not supported.
     */
    private void startZoomsDownloadTask() {
        if (mZoomsDownloadTask.get() != null) {
            return;
        }
        final File file = mItem.getZoomsFile();
        final DownloadTask task = new DownloadTask(1, mZoomsUrls, file)
                .setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        mZoomsDownloadProgress = percent;
                        mItem.updateDownloadProgress(false);
                    }
                })
                .setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(boolean successfully) {
                        if (successfully) {
                            if (mItem.checkZipFileConsistency(file)) {
                                mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_ZOOMS);
                                mItem.updateState();
                                mZoomsDownloadTask.set(null);
                            } else {
                                file.delete();
                                // As with pages, the percentage is reset so the discarded zip no
                                // longer counts toward getProgress.
                                mZoomsDownloadProgress = 0;
                                DownloadTask _task = mZoomsDownloadTask.get();
                                if (_task != null) {
                                    _task.retry();
                                }
                            }
                            mItem.updateDownloadProgress(true);
                        } else {
                            DownloadTask _task = mZoomsDownloadTask.get();
                            if (_task != null) {
                                _task.retry();
                            }
                        }
                    }
                });
        if (mZoomsDownloadTask.compareAndSet(null, task)) {
            if (mZoomsUrls.size() > 0) {
                task.execute();
            } else {
                getZoomsUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Same polling loop as for the layout, working on the zooms slot and list.
     */
    private void getZoomsUrlsThenStartDownloading() {
        DownloadTask task = mZoomsDownloadTask.get();
        if (task == null) {
            return;
        }
        if (mZoomsUrls.size() > 0) {
            task.setUrls(mZoomsUrls).execute();
        } else {
            getDownloadUrls();
            if (mZoomsUrls.size() > 0) {
                task.setUrls(mZoomsUrls).execute();
            } else {
                GApp.sInstance.getThreadPool().schedule(new Runnable() {
                    @Override
                    public void run() {
                        getZoomsUrlsThenStartDownloading();
                    }
                }, getDownloadRetryTimeout(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Same flow as the pages task, with the index file, list and flag, plus an acceptance path for
     * ignored tasks.
     */
    private void startIndexDownloadTask() {
        if (mIndexDownloadTask.get() != null) {
            return;
        }
        final File file = mItem.getIndexFile();
        final DownloadTask task = new DownloadTask(3, mIndexUrls, file)
                .setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        mIndexDownloadProgress = percent;
                        mItem.updateDownloadProgress(false);
                    }
                })
                .setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(boolean successfully) {
                        if (successfully) {
                            // The task is read before the check because an ignored task counts as
                            // success even when the zip check fails. A plain inconsistency deletes
                            // the file, resets progress and retries.
                            DownloadTask _task = mIndexDownloadTask.get();
                            if (mItem.checkZipFileConsistency(file) || (_task != null && _task.isIgnored())) {
                                mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_INDEX);
                                mItem.updateState();
                                mIndexDownloadTask.set(null);
                            } else {
                                file.delete();
                                mIndexDownloadProgress = 0;
                                if (_task != null) {
                                    _task.retry();
                                }
                            }
                            mItem.updateDownloadProgress(true);
                        } else {
                            DownloadTask _task = mIndexDownloadTask.get();
                            if (_task != null) {
                                _task.retry();
                            }
                        }
                    }
                });
        if (mIndexDownloadTask.compareAndSet(null, task)) {
            if (mIndexUrls.size() > 0) {
                task.execute();
            } else {
                getIndexUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Unlike the other loops, this one fetches only when the list is empty and then tests the list
     * once for both cases; the outcome is the same as theirs.
     */
    private void getIndexUrlsThenStartDownloading() {
        DownloadTask task = mIndexDownloadTask.get();
        if (task == null) {
            return;
        }
        if (mIndexUrls.size() == 0) {
            getDownloadUrls();
        }
        if (mIndexUrls.size() > 0) {
            task.setUrls(mIndexUrls).execute();
        } else {
            GApp.sInstance.getThreadPool().schedule(new Runnable() {
                @Override
                public void run() {
                    getIndexUrlsThenStartDownloading();
                }
            }, getDownloadRetryTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The PDF is accepted as soon as its task reports success. Unlike the zip parts, it has no
     * consistency check, no delete and no progress reset.
     */
    private void startPdfDownloadTask() {
        if (mPdfDownloadTask.get() != null) {
            return;
        }
        final File file = mItem.getPdfFile();
        final DownloadTask task = new DownloadTask(1, mDownloadUrls, file)
                .setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        mPdfDownloadProgress = percent;
                        mItem.updateDownloadProgress(false);
                    }
                })
                .setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
                    @Override
                    public void onDownloadComplete(boolean successfully) {
                        if (successfully) {
                            mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_PDF);
                            mItem.updateState();
                            mItem.updateDownloadProgress(true);
                            mPdfDownloadTask.set(null);
                        } else {
                            DownloadTask _task = mPdfDownloadTask.get();
                            if (_task != null) {
                                _task.retry();
                            }
                        }
                    }
                });
        if (mPdfDownloadTask.compareAndSet(null, task)) {
            if (mDownloadUrls.size() > 0) {
                task.execute();
            } else {
                getDownloadUrlsThenStartDownloading();
            }
        }
    }

    /**
     * Same polling loop as for the layout, working on the PDF slot and mDownloadUrls.
     */
    private void getDownloadUrlsThenStartDownloading() {
        DownloadTask task = mPdfDownloadTask.get();
        if (task == null) {
            return;
        }
        if (mDownloadUrls.size() > 0) {
            task.setUrls(mDownloadUrls).execute();
        } else {
            getDownloadUrls();
            if (mDownloadUrls.size() > 0) {
                task.setUrls(mDownloadUrls).execute();
            } else {
                GApp.sInstance.getThreadPool().schedule(new Runnable() {
                    @Override
                    public void run() {
                        getDownloadUrlsThenStartDownloading();
                    }
                }, getDownloadRetryTimeout(), TimeUnit.MILLISECONDS);
            }
        }
    }

    // Loads the activation response from a random license URL and collects the download URLs from it
    private void getDownloadUrls() {
        // Without a network nothing is fetched or parsed, and the URL lists stay as they are.
        // Callers then see empty lists and either poll or, in start(), fall back to a fake layout.
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            // A license URL is picked at random from the item's list on each call.
            final int index = new Random().nextInt(mItem.mLicenseUrls.size());
            String xml = mItem.mLicenseUrls.get(index);
            // android.sax calls these end-of-text listeners while the response is parsed through
            // root's ContentHandler, so each field is set, and each Url child appended, as its
            // element closes.
            final String NS = "http://tempuri.org/";
            RootElement root = new RootElement(NS, "ActivationResponse");
            root.getChild(NS, "Certificate").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mItem.mCertificateString = body;
                }
            });
            root.getChild(NS, "EncryptionType").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mItem.EncryptionType = Integer.valueOf(body);
                }
            });
            root.getChild(NS, "ExpirationDate").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    try {
                        // Text that does not match yyyy-MM-dd is printed and leaves the previous
                        // expiration date in place.
                        mItem.mExpirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Each Url child is appended in document order. The lists are not cleared before
            // parsing, so a second parse adds its URLs after those of the first.
            root.getChild(NS, "SmartLayoutUrls").getChild(NS, "Url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mLayoutUrls.add(body);
                }
            });
            // ThumbnailUrlsByWidth entries become the pages URLs, not thumbnail URLs.
            root.getChild(NS, "ThumbnailUrlsByWidth").getChild(NS, "Url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mPagesUrls.add(body);
                }
            });
            root.getChild(NS, "ZoomUrls").getChild(NS, "Url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mZoomsUrls.add(body);
                }
            });
            root.getChild(NS, "LayoutVersion").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // The item is written to the database here only when the version increases and
                    // the item has a positive id. For example, old 3, new 4 and id 12 trigger an
                    // update, while new 3 or id 0 do not.
                    int old = mItem.mLayoutVersion;
                    mItem.mLayoutVersion = Integer.parseInt(body);
                    if (old < mItem.mLayoutVersion && mItem.mId > 0)
                        MyLibraryItemDbAdapter.update(mItem);
                }
            });
            root.getChild(NS, "DownloadUrls").getChild(NS, "Url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mDownloadUrls.add(body);
                }
            });
            root.getChild(NS, "WordIndexUrls").getChild(NS, "Url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mIndexUrls.add(body);
                }
            });
            root.getChild(NS, "DocumentInfo").getChild(NS, "IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Only the exact text true sets right-to-left; any other value, including
                    // True, clears it.
                    mItem.mIsRightToLeft = "true".equals(body);
                }
            });
            Page.LoaderFromLicenseXml pagesInfoXml = null;
            // The pages loader is hooked into the parse only while pages info is missing, so once
            // a parse yields pages it is not built again.
            if ((mItem.getState() & MyLibraryItem.STATE_HAS_PAGES_INFO) == 0) {
                pagesInfoXml = Issue.getPagesLoaderFromLicenseXml(mItem, NS, root.getChild(NS, "DocumentInfo").getChild(NS, "Pages"));
            }
            try {
                // Any error, AssertionError included, returns here without setting the pages flag
                // and without the database update below.
                HttpRequestHelper.getContent(xml, root.getContentHandler());
            } catch (AssertionError ae) {
                ae.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Pages info counts as present only if the loader collected at least one page.
            if (pagesInfoXml != null && pagesInfoXml.getCount() > 0) {
                mItem.mState.set(mItem.getState() | MyLibraryItem.STATE_HAS_PAGES_INFO);
                mItem.updateState();
            }

            // Runs after every parse that gets this far, whether or not the layout version
            // changed.
            MyLibraryItemDbAdapter.update(mItem);
        }
    }

    /**
     * Adds 5 seconds per call while the value is at most 3600, and returns milliseconds. The first
     * call gives 6000, the second 11000, and growth stops at 3601 seconds, that is 3601000.
     * Nothing in this class lowers the value, so delays keep their length across parts.
     */
    private int getDownloadRetryTimeout() {
        if (mDownloadRetryTimeout < 3600 + 1) {
            mDownloadRetryTimeout += 5;
        }
        return mDownloadRetryTimeout * 1000;
    }

    /**
     * Weights the parts as 1 for the layout, 3 for the index, 36 for the pages and 60 for zooms or
     * PDF, which sum to 100. A part whose flag is set counts in full; otherwise its last
     * percentage is scaled by its weight. For example, layout done, index at 50% and the rest at 0
     * give 1 + 1.5 = 2.5, which rounds up to 3. The thumbnail is not counted.
     */
    public int getProgress() {
        int progress;
        if (!GApp.sInstance.isPDFSupported()) {
            double layout = (mItem.getState() & MyLibraryItem.STATE_HAS_LAYOUT) == 0 ? ((double) mLayoutDownloadProgress) / 100 : 1;
            double index = (mItem.getState() & MyLibraryItem.STATE_HAS_INDEX) == 0 ? ((double) mIndexDownloadProgress) * 3 / 100 : 3;
            double pages = ((mItem.getState() & MyLibraryItem.STATE_HAS_PAGES) == 0) ? ((double) mPagesDownloadProgress) * 36 / 100 : 36;
            double zooms = ((mItem.getState() & MyLibraryItem.STATE_HAS_ZOOMS) == 0) ? ((double) mZoomsDownloadProgress) * 60 / 100 : 60;
            progress = (int) Math.ceil(layout + index + pages + zooms);
        } else {
            double layout = (mItem.getState() & MyLibraryItem.STATE_HAS_LAYOUT) == 0 ? ((double) mLayoutDownloadProgress) / 100 : 1;
            double index = (mItem.getState() & MyLibraryItem.STATE_HAS_INDEX) == 0 ? ((double) mIndexDownloadProgress) * 3 / 100 : 3;
            double pages = ((mItem.getState() & MyLibraryItem.STATE_HAS_PAGES) == 0) ? ((double) mPagesDownloadProgress) * 36 / 100 : 36;
            double pdf = ((mItem.getState() & MyLibraryItem.STATE_HAS_PDF) == 0) ? ((double) mPdfDownloadProgress) * 60 / 100 : 60;
            progress = (int) Math.ceil(layout + index + pages + pdf);
        }
        // With every flag set the sum is exactly 100; the cap only takes effect if a listener
        // reported more than 100 percent.
        if (progress > 100) {
            progress = 100;
        }
        return progress;
    }

    /**
     * Launches every part the item's flags still lack: the thumbnail for every item, the rest only
     * for items that are neither advice nor downloaded as advice.
     */
    public void start() {
        boolean isShouldShowWarning = GApp.sInstance.getAppConfiguration().isShowContentSizeWarningMessage();

        // The size estimate runs only when the warning is configured, for non-advice items with no
        // progress yet, so a resumed download is not measured again.
        if (isShouldShowWarning && !mItem.isAdvice()) {
            if (getProgress() == 0) {
                calculateTotalSize();
            }
        }

        if ((getState() & MyLibraryItem.STATE_HAS_THUMBNAIL) == 0) {
            startThumbnailDownloadTask();
        }

        if (!(mItem.isAdvice() || mItem.isDownloadAsAdvice())) {
            // Fetched synchronously on the calling thread, so the emptiness checks below see the
            // freshly parsed lists.
            getDownloadUrls();

            // With smart layouts enabled but no layout URLs, a fake layout is created and the
            // layout counted as present, so no polling loop starts for it.
            if ((getState() & MyLibraryItem.STATE_HAS_LAYOUT) == 0 && mItem.mEnableSmart) {
                if (mLayoutUrls.size() > 0) {
                    startLayoutDownloadTask();
                } else {
                    mItem.createFakeLayout();
                    mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_LAYOUT);
                    mItem.updateState();
                }
            } else {
                // When the layout is already present or smart layouts are off, this call runs no
                // indexing and marks search ready directly.
                mItem.mState.set(getState() | MyLibraryItem.STATE_TEXT_SEARCH_READY);
                mItem.updateState();
                mItem.updateDownloadProgress(true);
            }

            // With no index URLs, the index is marked present so that its 3 points count as done
            // in getProgress. With smart layouts off, neither the task nor the flag is set here.
            if ((getState() & MyLibraryItem.STATE_HAS_INDEX) == 0 && mItem.mEnableSmart) {
                if (mIndexUrls.size() > 0) {
                    startIndexDownloadTask();
                } else {
                    mItem.mState.set(getState() | MyLibraryItem.STATE_HAS_INDEX);
                    mItem.updateState();
                }
            }

            // Pages download whatever the smart setting.
            if ((getState() & MyLibraryItem.STATE_HAS_PAGES) == 0) {
                startPagesDownloadTask();
            }

            // Exactly one of PDF or zooms is downloaded, chosen by platform PDF support, the same
            // choice getProgress and stop() make.
            if (GApp.sInstance.isPDFSupported()) {
                if ((getState() & MyLibraryItem.STATE_HAS_PDF) == 0) {
                    startPdfDownloadTask();
                }
            } else {
                if ((getState() & MyLibraryItem.STATE_HAS_ZOOMS) == 0) {
                    startZoomsDownloadTask();
                }
            }
        }
    }

    /**
     * Estimates the download size by summing the declared length of the first URL of each part. It
     * reports the total to the size listener from a new background thread.
     */
    private void calculateTotalSize()

    {
        final LinkedList<URL> newspaperPartsUrls = new LinkedList<URL>();
        // This uses the active service's thumbnail URLs, not the item's own service as in
        // startThumbnailDownloadTask. A null or empty list leaves the thumbnail out of the estimate.
        List<String> urls = PRRequests.getThumbnailUrls(Service.getActive().getName());

        // Parses the activation response on the calling thread so that the lists read below are
        // filled.
        getDownloadUrls();
        String postfix = "?cid=" + mItem.getCid() + "&date=" + mItem.getIssueDateString() + "&page=1&width=" + GlobalConfiguration.THUMBNAIL_WIDTH;

        if (urls != null && urls.size() > 0) {
            try {
                newspaperPartsUrls.add(new URL(urls.get(0) + postfix));
            } catch (MalformedURLException e) {
            }
        }

        // Only the first URL of each list is measured, so each part counts once however many URLs
        // the response lists. The index is not included, and the third part follows PDF support as
        // in start().
        addUrlToGeneralList(newspaperPartsUrls, mLayoutUrls);
        addUrlToGeneralList(newspaperPartsUrls, mPagesUrls);
        addUrlToGeneralList(newspaperPartsUrls, GApp.sInstance.isPDFSupported() ? mDownloadUrls : mZoomsUrls);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each URL is opened, its Content-Length is added, and its input stream is closed
                // at once. A URL that throws IOException is printed and skipped, and the remaining
                // total still reaches the listener.
                int totalSize = 0;
                for (URL url : newspaperPartsUrls) {
                    try {
                        URLConnection connection = url.openConnection();
                        totalSize += connection.getContentLength();
                        connection.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The listener is called on this background thread, not on the thread that called
                // start().
                if (mOnSizeCalculatedListener != null) {
                    mOnSizeCalculatedListener.onSizeCalculated(totalSize);
                }
            }
        }).

                start();
    }

    /**
     * Adds the first entry of allUrls as a URL; a null or empty list, or a malformed first entry,
     * adds nothing.
     */
    private void addUrlToGeneralList(LinkedList<URL> generalList, List<String> allUrls)

    {
        if (allUrls != null && allUrls.size() > 0) {
            try

            {
                generalList.add(new URL(allUrls.get(0)));
            } catch (MalformedURLException e) {
            }
        }
    }

    /**
     * Delegates to the item, so every flag check in this class reads the item's shared state bits.
     */
    public int getState() {
        return mItem.getState();
    }
}
