/*
 * Loads, caches and composes cover, page, flag, gallery and RSS thumbnails on a background thread
 * pool, and passes finished bitmaps to the UI thread through a Handler. Callers use the load*
 * methods, which wrap each request in an ImageLoaderTask. execute keys tasks by getHashCode,
 * usually the hash of the target ImageView, so a new request for the same view drops an older
 * request that is still queued. Most tasks tag their ImageView in the constructor, do file or
 * network work in run, and post the bitmap only if the tag still matches, so reused views do not
 * show a stale image. The overlay bitmaps in ImageHolder, plus the manager's mask and paper-stack
 * bitmaps, are shared by all tasks.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.DownloadAdvertisementBagsTask;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.MediaContent;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.model.RssFeed;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.view.RssView;

import ep.odyssey.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * The manager is itself the executor, so every loader task runs on its workers and the task
 * bookkeeping lives in the beforeExecute and afterExecute overrides.
 */
public class ImageLoaderManager extends ThreadPoolExecutor {

    /**
     * Maximum pool size passed to ThreadPoolExecutor; the core size is a separate literal 4 in
     * both constructors.
     */
    private static final int MAX_ACTIVE_DOWNLOAD_TASKS = 8;
    /**
     * Keep-alive, in seconds, for threads above the core size.
     */
    private static final int CHECK_DOWNLOAD_QUEUE_PERIOD = 1;

    /**
     * Static overlay images shared by every thumbnail composition; the static block loads them the
     * first time the class is touched, so GApp.sInstance must already be set by then.
     */
    public static class ImageHolder {

        public static Bitmap sOverlayPacket;
        public static Bitmap sOverlaySampleIssue;
        public static Bitmap sOverlayFreeIssue;
        public static Drawable sOverlayMask;
        public static int sOverlayMaskHeight;
        /**
         * Paint with bitmap filtering switched on in the static block, giving smoother results
         * when an overlay is drawn scaled.
         */
        public static final Paint mOverlayPacketPaint = new Paint();

        static {
            ImageHolder.init();
            ImageHolder.mOverlayPacketPaint.setFilterBitmap(true);
        }

        /**
         * Reads the overlay resources again and replaces the cached references; which mask
         * drawable is used depends on GRID_VIEW_SUPPORT at the moment of the call.
         */
        public static void init() {
            Resources res = GApp.sInstance.getResources();
            sOverlayPacket = ((BitmapDrawable) res.getDrawable(R.drawable.plastic_bag)).getBitmap();
            sOverlaySampleIssue = ((BitmapDrawable) res.getDrawable(R.drawable.plastic_bag_sample)).getBitmap();
            sOverlayFreeIssue = ((BitmapDrawable) res.getDrawable(R.drawable.lbl_free)).getBitmap();
            sOverlayMask = GApp.sInstance.getResources().getDrawable(
                    GlobalConfiguration.GRID_VIEW_SUPPORT ? R.drawable.thumb_mask_white : R.drawable.thumb_mask_small);
            // Pixel height of the strip that sOverlayMask covers at the bottom of fixed-size
            // covers; getThumbnailBitmap subtracts it from the result height to place the mask.
            sOverlayMaskHeight = 33;
        }
    }

    /**
     * Mask bitmap, always thumb_mask_small, stretched across the bottom edge of grid and library
     * thumbnails; unlike ImageHolder.sOverlayMask it does not depend on grid support.
     */
    private Bitmap mOverlayMask;
    /**
     * Paper-stack image drawn to the right of a cover when the newspaper has supplements, widening
     * the thumbnail by its width.
     */
    private Bitmap mPaperStack;

    /**
     * Every task posts its view updates through this handler, because ImageViews may only be
     * changed on the thread that owns them.
     */
    final Handler mHandler;
    /**
     * Latest submitted task per key. execute reads it to find a still-queued predecessor, and
     * afterExecute removes the key once a task finishes.
     */
    private final ConcurrentMap<Integer, ImageLoaderTask> mTasks = new ConcurrentHashMap<Integer, ImageLoaderTask>();

    /**
     * getHashCode decides which requests replace one another: view-bound tasks return the
     * ImageView's hash, and the RSS task returns the URL's hash.
     */
    public static interface ImageLoaderTask extends Runnable {

        public int getHashCode();
    }

    /**
     * Uses the shared handler from HandlerHolder for UI posts; the other constructor takes a
     * caller-supplied handler instead.
     */
    public ImageLoaderManager() {
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor creates threads beyond the
        // core size only when the queue refuses a task, so the four core workers drain the queue.
        super(4, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mHandler = HandlerHolder.getHandler();
        init();
    }

    public ImageLoaderManager(Handler handler) {
        super(4, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        mHandler = handler;
        init();
    }

    /**
     * Both constructors call this, so the instance mask and paper stack exist before any task can
     * run.
     */
    private void init() {
        mOverlayMask = ((BitmapDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.thumb_mask_small))
                .getBitmap();
        mPaperStack = ((BitmapDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.localstore_paperstack))
                .getBitmap();
    }

    /**
     * Requests after shutdown are silently dropped. Otherwise a queued task with the same key is
     * pulled from the queue before the new one is recorded and submitted, so scrolling past a view
     * many times leaves only the latest request waiting for it.
     */
    public void execute(ImageLoaderTask task) {
        if (!isShutdown() && !isTerminated() && !isTerminating()) {
            ImageLoaderTask prevTask = mTasks.get(task.getHashCode());
            if (prevTask != null) {
                // remove only affects tasks still in the queue; a task already running finishes,
                // and its result is discarded by the tag check in its run method.
                super.remove(prevTask);
            }

            mTasks.put(task.getHashCode(), task);
            super.execute(task);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Worker threads are reused, so the priority is lowered before every task, which keeps
        // decoding and downloading behind the UI thread.
        t.setPriority(Thread.MIN_PRIORITY);
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Every finished runnable is cast to ImageLoaderTask, so only ImageLoaderTask instances
        // may be submitted to this pool. The key is then freed so that a later request is not
        // treated as a duplicate.
        ImageLoaderTask task = (ImageLoaderTask) r;
        mTasks.remove(task.getHashCode());
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Cleared first so that no key still points at one of the discarded tasks that
        // super.shutdownNow returns.
        mTasks.clear();
        return super.shutdownNow();
    }

    /**
     * Chooses between the cropped list rendering and the composed grid rendering in
     * LoadItemThubmnailTask.
     */
    private enum ItemThubmnailType {
        List,
        Grid
    }

    public void loadFlag(final ImageView img, final Country country) {
        execute(new LoadCountryFlagTask(img, country));
    }

    public void loadSupplementThumbnail(final ImageView img, final Newspaper news) {
        // Uses the subclass whose adjustHeight returns false, so the grid height is a fixed
        // two-thirds of the thumbnail size; supplements, full page and fixed size are all off.
        execute(new LoadSupplementThubmnailTask(img, news, false, news.latestIssueDate,
                GlobalConfiguration.THUMBNAIL_WIDTH, false, false));
    }

    public void loadThumbnail(final ImageView img, final Newspaper news) {
        // Default request: latest issue, paper stack added when supplements exist, standard width,
        // cropped rather than full page.
        loadThumbnail(img, news, news.latestIssueDate, true, GlobalConfiguration.THUMBNAIL_WIDTH, false);
    }

    public void loadThumbnail(final ImageView img, final Newspaper news, final boolean addSupplement) {
        loadThumbnail(img, news, news.latestIssueDate, addSupplement, GlobalConfiguration.THUMBNAIL_WIDTH, false);
    }

    public void loadThumbnail(final ImageView img, final Newspaper news, final Date issueDate,
            final boolean addSupplement, final int thumbSize, final boolean isFullPage) {
        execute(new LoadIssueThubmnailTask(img, news, addSupplement, issueDate, thumbSize, isFullPage, false));
    }

    public void loadThumbnail(final ImageView img, final Newspaper news, final Date issueDate,
            final boolean addSupplement, final int thumbSize, final boolean isFullPage, boolean fixedSize) {
        execute(new LoadIssueThubmnailTask(img, news, addSupplement, issueDate, thumbSize, isFullPage, fixedSize));
    }

    public void loadGalleryItem(final ImageView img, final String resourceUrl) {
        execute(new LoadGalleryItemTask(img, resourceUrl));
    }

    public void loadRssItemThumbnail(final String resourceUrl) {
        // No view is involved; the task only fills the RSS image cache on disk, and duplicate URLs
        // coalesce because the key is the URL hash.
        execute(new RssItemThumbnail(resourceUrl));
    }

    public void loadThumbnailList(final ImageView img, final MyLibraryItem item) {
        // Fast path: a bitmap already cached on the item is shown synchronously, with no task
        // queued; a missing or recycled bitmap falls through to a List task.
        Bitmap b = item.getThumbnailBitmap();
        if (b != null && !b.isRecycled()) {
            // The tag is set on this path too, so a slower task still pending for another item on
            // this view fails its tag check and does not overwrite the image.
            img.setTag(item.getIssueId());
            img.setImageBitmap(b);
            img.setVisibility(View.VISIBLE);
            // ImageView.setAlpha takes 0 to 255, so items marked as advice are drawn at about half
            // opacity.
            if (item.isAdvice()) {
                img.setAlpha(128);
            } else {
                img.setAlpha(255);
            }
        } else {
            execute(new LoadItemThubmnailTask(img, item, ItemThubmnailType.List));
        }
    }

    public void loadThumbnailGrid(final ImageView img, final MyLibraryItem item) {
        execute(new LoadItemThubmnailTask(img, item, ItemThubmnailType.Grid));
    }

    /**
     * Downloads an RSS image into a per-date cache directory and posts nothing to the UI, since it
     * is bound to no view.
     */
    public class RssItemThumbnail implements ImageLoaderTask {

        private String mResourceUrl;
        private ImageView mImageView;

        public RssItemThumbnail(String resourceUrl) {
            mResourceUrl = resourceUrl;
        }

        @Override
        public int getHashCode() {
            return mResourceUrl.hashCode();
        }

        @Override
        public void run() {
            final String fileName = RssFeed.getThumbnailFileName(mResourceUrl);
            try {
                URL url;
                // The subdirectory name comes from the thumbnail date derived from the URL, so
                // images from the same date share one folder.
                File dir = new File(RssView.getRssImagesDir(), RssFeed.getRssThumbnailDate(mResourceUrl));
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, fileName);
                // An existing file counts as already downloaded, and no network request is made.
                if (!file.exists()) {
                    Log.d("ImageLoaderManager", "downloading : " + mResourceUrl);
                    url = new URL(mResourceUrl);
                    final InputStream istream = (InputStream) url.getContent();
                    OutputStream ostream = new FileOutputStream(file);
                    try {
                        // Copies in 8 KiB chunks until read returns -1 at end of stream.
                        byte[] b = new byte[8192];
                        for (int r; (r = istream.read(b)) >= 0;) {
                            ostream.write(b, 0, r);
                        }
                    } finally {
                        // The finally block closes both streams even when the copy fails part way.
                        ostream.close();
                        istream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders a thumbnail of one page of a library item, from the cache when possible and
     * otherwise from the PDF document or the zipped page images.
     */
    public class LoadPageThumbnailTask implements ImageLoaderTask {

        private final ImageView mImageView;
        private final MyLibraryItem mItem;
        private final int mPage;
        private final int mThumbnailWidth;
        private final PdfDocument mPdfDocument;

        public LoadPageThumbnailTask(PdfDocument pdfDocument, final ImageView img,
                final MyLibraryItem item, final int page, final int thumbnailWidth) {

            mImageView = img;
            mPage = page;
            mItem = item;
            mThumbnailWidth = thumbnailWidth;
            // The view is cleared at construction time, on the caller's thread, so the previous
            // page's image is not visible while this one loads.
            mImageView.setImageBitmap(null);
            mPdfDocument = pdfDocument;
        }

        private File getCacheFile() {
            // Tries the cache file variant selected by true first. Without a PdfDocument, if that
            // file is missing, it falls back to the variant selected by false.
            File result = mItem.getCacheThumbnailToc(true, mPage, 0, 0);
            if ((mPdfDocument == null) && !result.exists()) {
                result = mItem.getCacheThumbnailToc(false, mPage, 0, 0);
            }

            return result;
        }

        @Override
        public void run() {
            // Unlike the other view-bound tasks, this one has no tag check, so the result, or null
            // on failure, is always posted to its view.
            final Bitmap result = getThumbnailBitmap();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageBitmap(result);
                    ViewGroup viewGroup = (ViewGroup) mImageView.getParent();
                    // The parent is assumed to be a ViewGroup; the spinner is looked up only there
                    // and stopped if found.
                    View v = viewGroup.findViewById(R.id.localstore_thumbnail_spinner);
                    if (v != null) {
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        /**
         * Decodes the cache file when it exists; otherwise renders the page with PageBitmapLoader,
         * handing it the cache file along with the page sources.
         */
        private Bitmap getThumbnailBitmap() {
            Bitmap result = null;
            File src = getCacheFile();
            if (src.exists()) {
                result = BitmapFactory.decodeFile(src.getAbsolutePath());
            } else {

                LayoutRect rect = mItem.getLayout().getPage(mPage).getRect();
                // Height keeps the page's aspect ratio: for a width of 120 and a page rect of 600
                // by 800, the height is 120 * 800 / 600 = 160.
                int thumbnailHeight = mThumbnailWidth * rect.height / rect.width;
                PageBitmapLoader.ThumbnailParams thumbnailParams = new PageBitmapLoader.ThumbnailParams();
                thumbnailParams.load = true;
                thumbnailParams.pdfDocument = mPdfDocument;

                ZipFile pages = null;
                try {
                    // The pages archive is opened only when there is no PdfDocument to render
                    // from, and the finally block below closes it.
                    if (thumbnailParams.pdfDocument == null) {
                        pages = new ZipFile(mItem.getPagesFile());
                    }

                    result = PageBitmapLoader.loadThumbnailBitmap(src, mItem, mPage, pages, mThumbnailWidth, thumbnailHeight,
                            thumbnailParams);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    if (pages != null) {
                        try {
                            pages.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Loads a media image by URL into a gallery view; the URL itself serves as the view's tag.
     */
    public class LoadGalleryItemTask implements ImageLoaderTask {

        private String mResourceUrl;
        private ImageView mImageView;

        public LoadGalleryItemTask(ImageView imageView, String resourceUrl) {
            mImageView = imageView;
            mResourceUrl = resourceUrl;
            // Tagging and clearing happen at construction time, so a reused view blanks at once
            // and only the newest URL can win the tag check.
            mImageView.setTag(mResourceUrl);
            mImageView.setImageBitmap(null);
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            final Bitmap result = MediaContent.getImage(mResourceUrl);
            // If the view has since been bound to another URL, the decoded bitmap is simply
            // dropped.
            if (mImageView.getTag().equals(mResourceUrl)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(result);
                        ViewGroup viewGroup = (ViewGroup) mImageView.getParent();
                        ImageView v = (ImageView) viewGroup.findViewById(R.id.localstore_thumbnail_spinner);
                        if (v != null) {
                            v.clearAnimation();
                            v.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Produces a newspaper cover thumbnail for a given issue date: disk cache first, then download
     * from a thumbnail server, then composition with overlays according to the size flags.
     */
    public class LoadIssueThubmnailTask implements ImageLoaderTask {

        final ImageView mImageView;
        final Newspaper mNewspaper;
        private final boolean addSupplement;
        final Date mIssueDate;
        final int mThumbSize;
        private final boolean mFullPage;
        private final boolean mFixedSize;

        public LoadIssueThubmnailTask(final ImageView img, final Newspaper news, final boolean addSupp,
                final Date issueDate, final int thumbSize, boolean fullPage, boolean fixedSize) {

            mImageView = img;
            mNewspaper = news;
            addSupplement = addSupp;
            mIssueDate = issueDate;
            // The newspaper cid is the tag, checked again in run before posting.
            mImageView.setTag(mNewspaper.getCid());
            mImageView.setImageBitmap(null);
            mThumbSize = thumbSize;
            mFullPage = fullPage;
            mFixedSize = fixedSize;
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            final Bitmap result = getThumbnail();
            // Compares against the current tag so that a view reused for another newspaper keeps
            // its new content.
            if (mImageView.getTag().equals(mNewspaper.getCid())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(result);
                        // Fades the new image in from transparent to opaque over 500 ms; with
                        // setFillBefore the view starts fully transparent.
                        AlphaAnimation anim = new AlphaAnimation(0, 1);
                        anim.setDuration(500);
                        anim.setFillBefore(true);
                        anim.setInterpolator(new LinearInterpolator());
                        mImageView.startAnimation(anim);
                        ViewGroup viewGroup = (ViewGroup) mImageView.getParent();
                        View v = viewGroup.findViewById(R.id.localstore_thumbnail_spinner);
                        if (v == null) {// the spinner may sit in the grandparent
                            viewGroup = (ViewGroup) mImageView.getParent().getParent();
                            v = viewGroup.findViewById(R.id.localstore_thumbnail_spinner);
                        }
                        if (v != null) {
                            v.clearAnimation();
                            v.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        /**
         * Returns null when there is no issue date, and also when the download fails and no cache
         * file exists afterwards.
         */
        private Bitmap getThumbnail() {
            Bitmap thumbnail = null;
            if (mIssueDate != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("MMddyyyy", Locale.US);
                // The cache name joins cid, the date as MMddyyyy and the size, so each issue and
                // width pair gets its own file; the issue of 3 July 2014 at width 150 gives
                // lsthumb<cid>07032014150.
                String fileName = "lsthumb" + mNewspaper.getCid() + formatter.format(mIssueDate) + mThumbSize;
                File file = new File(DataStorageHelper.getCacheDir("store_thumbnail"), fileName);
                // This local shadows the field, so the paper stack is drawn only when it was
                // requested and the newspaper actually has supplements.
                boolean addSupplement = this.addSupplement && mNewspaper.getSupplementsCount() > 0;

                if (file.exists()) {
                    thumbnail = getThumbnailBitmap(file, addSupplement);
                } else {
                    URL url;
                    InputStream istream = null;
                    OutputStream ostream = null;
                    try {
                        // Thumbnail server base URLs for the active service; when the list is null
                        // or empty nothing is downloaded and the method returns null.
                        List<String> thumbNails = PRRequests.getThumbnailUrls(Service.getActive().getName());

                        if (thumbNails != null && thumbNails.size() != 0) {
                            SimpleDateFormat urlFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
                            // Picks a server at random on each download, spreading requests across
                            // the list.
                            String baseUrl = thumbNails.get(new Random().nextInt(thumbNails.size()));
                            String formattedDate = urlFormatter.format(mIssueDate);
                            // The query asks for page 1 at the requested width, with the date as
                            // yyyyMMdd, for example ?cid=<cid>&date=20140703&page=1&width=150.
                            url = new URL(baseUrl + "?cid=" + mNewspaper.getCid() + "&date=" + formattedDate + "&page=1" + "&width=" + mThumbSize);
                            istream = (InputStream) url.getContent();
                            ostream = new FileOutputStream(file);
                            byte[] b = new byte[8192];
                            for (int r; (r = istream.read(b)) >= 0;) {
                                ostream.write(b, 0, r);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (ostream != null) {
                            try {
                                ostream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (istream != null) {
                            try {
                                istream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Decodes only when the download actually produced the cache file.
                    if (file.exists()) {
                        thumbnail = getThumbnailBitmap(file, addSupplement);
                    }
                }
            }

            return thumbnail;
        }

        /**
         * Decodes the cached cover and, unless full page is requested, replaces it with a composed
         * bitmap. On an error it returns whatever composite was created so far, which may be null.
         */
        private Bitmap getThumbnailBitmap(File file, boolean addSupplement) {
            Bitmap result = null;
            Bitmap r = null;

            try {
                int w, h, adjustedWidth, adjustedHeight;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses half the memory of ARGB_8888 for opaque covers.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                r = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // Fixed size draws the cover unscaled onto an ORDER_THUMBNAIL_WIDTH by
                // ORDER_THUMBNAIL_HEIGHT canvas, with 80 extra pixels of height when no paper
                // stack is wanted.
                if (mFixedSize) {
                    adjustedWidth = GlobalConfiguration.ORDER_THUMBNAIL_WIDTH;
                    adjustedHeight = GlobalConfiguration.ORDER_THUMBNAIL_HEIGHT;
                    if (!addSupplement) {
                        adjustedHeight += 80;
                    }

                    result = Bitmap.createBitmap(adjustedWidth, adjustedHeight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(r, 0, 0, null);

                    // The mask drawable is static and shared by all workers, and setBounds changes
                    // its state, so bounds and draw are done under its lock.
                    synchronized (ImageHolder.sOverlayMask) {
                        ImageHolder.sOverlayMask.setBounds(new Rect(0, result.getHeight()
                                - ImageHolder.sOverlayMaskHeight, adjustedWidth, adjustedHeight));
                        ImageHolder.sOverlayMask.draw(canvas);
                    }

                    // The decoded source is freed as soon as it has been copied into the
                    // composite.
                    r.recycle();
                    r = result;
                } else if (!mFullPage) {
                    w = r.getWidth();
                    // Without grid support the cover is cropped to its top half-thumbnail-size
                    // rows; a bitmap shorter than that makes createBitmap throw, and the catch
                    // below returns null.
                    h = mThumbSize / 2;

                    if (!GlobalConfiguration.GRID_VIEW_SUPPORT) {
                        result = Bitmap.createBitmap(r, 0, 0, w, h);
                    } else {
                        if (addSupplement) {
                            w += mPaperStack.getWidth();
                        }

                        // Height is two-thirds of the thumbnail size for supplement tasks, and
                        // otherwise the smaller of the decoded height and the size: for a size of
                        // 150, that is 100 versus min(h, 150).
                        result = Bitmap.createBitmap(w,
                                (!adjustHeight() ? (int) (mThumbSize / 1.5) : Math.min(r.getHeight(), mThumbSize)),
                                addSupplement ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

                        Canvas canvas = new Canvas(result);
                        canvas.drawBitmap(r, 0, 0, null);

                        if (addSupplement) {
                            Rect rSrc = new Rect(0, 0, mPaperStack.getWidth(), mPaperStack.getHeight());
                            // The paper stack is stretched into the strip to the right of the
                            // cover, across the full result height.
                            Rect rDest = new Rect(r.getWidth(), 0, result.getWidth(), result.getHeight());
                            canvas.drawBitmap(mPaperStack, rSrc, rDest, null);
                        }

                        Rect rMask = new Rect(0, 0, mOverlayMask.getWidth(), mOverlayMask.getHeight());
                        // The mask spans only the cover's width, not the paper stack, at its
                        // natural height along the bottom edge.
                        Rect rDest = new Rect(0, result.getHeight() - rMask.height(), r.getWidth(), result.getHeight());
                        canvas.drawBitmap(mOverlayMask, rMask, rDest, null);

                        // The sample-issue badge takes precedence over the free label; it is drawn
                        // at -8,-8 so its edge lies outside the canvas.
                        if (GApp.sInstance.getAppConfiguration().getSampleIssues().contains(mNewspaper.getCid())) {
                            canvas.drawBitmap(ImageHolder.sOverlaySampleIssue, -8, -8, null);
                        } else if (mNewspaper.isFree()) {
                            canvas.drawBitmap(ImageHolder.sOverlayFreeIssue, 0, 0, null);
                        }
                    }

                    r.recycle();
                    r = result;
                }
            } catch (OutOfMemoryError e) {
                r = result;
            } catch (Exception e) {
                r = result;
            }

            return r;
        }

        /**
         * Grid height rule: true bounds the height by the decoded cover; the supplement subclass
         * returns false to force two-thirds of the size.
         */
        protected boolean adjustHeight() {
            return true;
        }
    }

    /**
     * Differs from its parent only in adjustHeight, giving supplement covers a uniform height
     * regardless of the image height.
     */
    public class LoadSupplementThubmnailTask extends LoadIssueThubmnailTask {

        public LoadSupplementThubmnailTask(final ImageView img, final Newspaper news, final boolean addSupp,
                final Date issueDate, final int thumbSize, boolean fullPage, boolean fixedSize) {
            super(img, news, addSupp, issueDate, thumbSize, fullPage, fixedSize);
        }

        @Override
        protected boolean adjustHeight() {
            return false;
        }
    }

    /**
     * Builds My Library item thumbnails from the item's stored thumbnail file, either cropped for
     * lists or composed with bags and badges for grids.
     */
    private class LoadItemThubmnailTask implements ImageLoaderTask {

        final ImageView mImageView;
        final MyLibraryItem mItem;
        final ItemThubmnailType mType;

        public LoadItemThubmnailTask(final ImageView img, final MyLibraryItem item, final ItemThubmnailType type) {

            mImageView = img;
            mItem = item;
            mType = type;

            // The view is blanked only when it showed a different issue, which avoids a flash when
            // the same item is requested again.
            if (!item.getIssueId().equals(mImageView.getTag())) {
                mImageView.setImageBitmap(null);
            }
            mImageView.setTag(item.getIssueId());
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            // Rendering runs on the worker; only the result handling is posted to the UI thread.
            final Bitmap bitmap = mType == ItemThubmnailType.List ? getThumbnailList() : getThumbnailGrid();
            if (mImageView.getTag().equals(mItem.getIssueId())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            mImageView.setImageBitmap(bitmap);
                            mImageView.setVisibility(View.VISIBLE);
                            if (mItem.isAdvice()) {
                                mImageView.setAlpha(128);
                            } else {
                                mImageView.setAlpha(255);
                            }
                        } else if (mType == ItemThubmnailType.List) {
                            mImageView.setVisibility(View.GONE);
                        } else {
                            mImageView.setImageResource(R.drawable.bg_mylibitem_thumb);
                        }
                    }
                });
            }
        }

        /**
         * Crops the top THUMBNAIL_WIDTH / 2 rows and stores the crop on the item, so that
         * loadThumbnailList can show it next time without a task. A missing or too-short file
         * leads to an exception, which is caught, and the method returns null.
         */
        private Bitmap getThumbnailList() {
            Bitmap result = null;

            if (mItem.hasThumbnail()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bm = BitmapFactory.decodeFile(mItem.getThumbnailFile().getAbsolutePath(), options);

                    int w = bm.getWidth();
                    int h = GlobalConfiguration.THUMBNAIL_WIDTH / 2;
                    mItem.setThumbnailBitmap(Bitmap.createBitmap(bm, 0, 0, w, h));
                    result = mItem.getThumbnailBitmap();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Composes the grid cover in one of three styles, depending on whether the item is opened,
         * not yet ready or advice, or ready but unopened, and then lays the mask along the bottom.
         */
        private Bitmap getThumbnailGrid() {
            Bitmap result = null;
            if (mItem.hasThumbnail()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    AdvertisementPlasticBag adBag = mItem.getAdvertisementPlasticBag();
                    boolean isCustomAdviceBag = adBag != null && adBag.isCustomAdviceBag();
                    boolean isUnreadBagAvailable = adBag != null && adBag.isCustomUnreadBag();
                    boolean isCustomBag = adBag != null && adBag.isCustomBag();

                    Bitmap bmt = BitmapFactory.decodeFile(mItem.getThumbnailFile().getAbsolutePath(), options);

                    // false when any configured custom bag has no file on disk yet; the download
                    // then starts asynchronously, and this rendering goes ahead without that bag.
                    boolean isAdvertisementLoad = !((isCustomAdviceBag && !mItem.getAdvertisementAdviceBag()
                            .exists()) || (isUnreadBagAvailable && !mItem
                            .getAdvertisementUnreadBag().exists())
                            || (isCustomBag && !mItem.getAdvertisementBag().exists()));
                    if (!isAdvertisementLoad) {
                        DownloadAdvertisementBagsTask bagsDownload = new DownloadAdvertisementBagsTask(mItem, mHandler);
                        DownloadAdvertisementBagsTask.downloadBagsAsynk(bagsDownload);
                    }

                    // Base height of 220 dp, adjusted by the cover's aspect ratio: at DPI 2 the
                    // base is 440, a 300x420 cover (ratio 1.4) gives 396, and a ratio above 1.6
                    // gives 484.
                    int whiteSpaceHeight = (int) (220 * GlobalConfiguration.DPI);
                    float imgAspectRatio = (float) bmt.getHeight() / bmt.getWidth();

                    if (imgAspectRatio < 1.5) {
                        whiteSpaceHeight = (int) (whiteSpaceHeight * .9f);
                    }
                    if (imgAspectRatio > 1.6) {
                        whiteSpaceHeight = (int) (whiteSpaceHeight * 1.1f);
                    }

                    // The result is never taller than the decoded cover, so a 380-pixel-high cover
                    // caps 396 at 380.
                    if (whiteSpaceHeight > bmt.getHeight()) {
                        whiteSpaceHeight = bmt.getHeight();
                    }

                    // Opened items show the cropped cover with the custom bag centered on top and
                    // no inset.
                    if (mItem.isOpened()) {
                        result = Bitmap.createBitmap(bmt.getWidth(), whiteSpaceHeight, bmt.getConfig());
                        Canvas canvas = new Canvas(result);
                        canvas.drawBitmap(bmt, 0, 0, null);

                        if (isCustomBag) {
                            Bitmap bag = BitmapFactory.decodeFile(mItem.getAdvertisementBag().getAbsolutePath(), options);
                            if (bag != null) {
                                Bitmap resultBag = adjustAdvertisementSize(result, bag);
                                int leftBagBitmap = getWidthPosition(result, bag);
                                canvas.drawBitmap(resultBag, leftBagBitmap, 0, null);
                            }
                        }

                        Rect rMask = new Rect(0, 0, mOverlayMask.getWidth(), mOverlayMask.getHeight());
                        Rect rDest = new Rect(0, result.getHeight() - rMask.height(), result.getWidth(),
                                result.getHeight());
                        canvas.drawBitmap(mOverlayMask, rMask, rDest, null);
                        // Returns here because the mask has just been drawn; falling through would
                        // draw it a second time.
                        return result;
                    } else if ((!mItem.isSemiReady() && !mItem.isReady()) || mItem.isAdvice()) {
                        if (mItem.isAdvice()
                                && GApp.sInstance.getAppConfiguration().getSampleIssues().contains(mItem.getCid())) {
                            // The cover is inset by 8 pixels inside a canvas 16 pixels wider,
                            // leaving room for the badge at the corner.
                            result = Bitmap.createBitmap(bmt.getWidth() + 16, whiteSpaceHeight, bmt.getConfig());
                            Canvas canvas = new Canvas(result);
                            canvas.drawBitmap(bmt, 8, 8, null);

                            canvas.drawBitmap(ImageHolder.sOverlaySampleIssue, 0, 0, null);
                        } else if (mItem.isAdvice() && mItem.isFree()) {
                            result = Bitmap.createBitmap(bmt.getWidth() + 16, whiteSpaceHeight, bmt.getConfig());
                            Canvas canvas = new Canvas(result);
                            canvas.drawBitmap(bmt, 8, 8, null);

                            canvas.drawBitmap(ImageHolder.sOverlayFreeIssue, 0, 0, null);
                        } else {
                            // The SCREEN filter lightens the cover to mark items that are not
                            // ready; for advice items the paint is dropped, so their cover is
                            // drawn unfiltered.
                            result = Bitmap.createBitmap(bmt.getWidth(), whiteSpaceHeight, bmt.getConfig());
                            Canvas canvas = new Canvas(result);
                            Paint p = new Paint();
                            ColorFilter cf = new PorterDuffColorFilter(0xCCFFFFFF, PorterDuff.Mode.SCREEN);
                            p.setColorFilter(cf);
                            if (mItem.isAdvice()) {
                                p = null;
                            }
                            canvas.drawBitmap(bmt, 0, 0, p);

                            Bitmap advertiseBmp = BitmapFactory.decodeFile(mItem.getAdvertisementAdviceBag()
                                    .getAbsolutePath(), options);
                            if (isCustomAdviceBag && advertiseBmp != null && mItem.isAdvice()) {
                                Bitmap resultBag = adjustAdvertisementSize(result, advertiseBmp);
                                int leftBagBitmap = getWidthPosition(result, advertiseBmp);
                                canvas.drawBitmap(resultBag, leftBagBitmap, 0, null);
                            } else if (mItem.isAdvice() && mItem.isFree()) {
                                canvas.drawBitmap(ImageHolder.sOverlayFreeIssue, 0, 0, null);
                            }
                        }
                    } else {
                        // Ready but unopened items get an inset of 8 dp and the unread bag, or
                        // else the default plastic bag scaled to the full width.
                        result = Bitmap.createBitmap((int) (bmt.getWidth() + 16 * GlobalConfiguration.DPI),
                                whiteSpaceHeight, bmt.getConfig());
                        Canvas canvas = new Canvas(result);
                        canvas.drawBitmap(bmt, 8 * GlobalConfiguration.DPI, 8 * GlobalConfiguration.DPI, null);
                        Rect rPacket = new Rect(0, 0, ImageHolder.sOverlayPacket.getWidth(),
                                ImageHolder.sOverlayPacket.getHeight());
                        // The destination height keeps the packet's aspect ratio: a 200x100 packet
                        // on a 300-pixel-wide result is drawn 300 by 150.
                        Rect rDestPacket = new Rect(0, 0, result.getWidth(), (int) (rPacket.height() * ((float) result
                                .getWidth() / rPacket.width())));

                        Bitmap advertiseBmp = BitmapFactory.decodeFile(mItem.getAdvertisementUnreadBag()
                                .getAbsolutePath(), options);
                        if (isUnreadBagAvailable && advertiseBmp != null) {
                            Bitmap resultBag = adjustAdvertisementSize(result, advertiseBmp);
                            int rightBagCoord = getWidthPosition(result, advertiseBmp);

                            canvas.drawBitmap(resultBag, rightBagCoord, 0, new Paint() {
                                {
                                    setFilterBitmap(true);
                                }
                            });
                        } else {
                            canvas.drawBitmap(ImageHolder.sOverlayPacket, null, rDestPacket, new Paint() {
                                {
                                    setFilterBitmap(true);
                                }
                            });
                        }
                    }
                    // Final mask pass for the two non-opened styles, stretched across the full
                    // width at its natural height.
                    Canvas canvas = new Canvas(result);
                    Rect rMask = new Rect(0, 0, mOverlayMask.getWidth(), mOverlayMask.getHeight());
                    Rect rDest = new Rect(0, result.getHeight() - rMask.height(), result.getWidth(),
                            result.getHeight());
                    canvas.drawBitmap(mOverlayMask, rMask, rDest, null);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    result = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
            }

            return result;
        }

        /**
         * Clamps each dimension separately to the background, without keeping the aspect ratio: a
         * 400x100 bag over a 300x396 cover becomes 300x100. A bag that already fits is returned as
         * the same instance.
         */
        private Bitmap adjustAdvertisementSize(Bitmap result, Bitmap resource) {
            Bitmap resultBmp = resource;
            boolean isWidthGreater = resource.getWidth() > result.getWidth();
            boolean isHeightGreater = resource.getHeight() > result.getHeight();

            if (isWidthGreater || isHeightGreater) {
                resultBmp = Bitmap.createScaledBitmap(resource, isWidthGreater ? result.getWidth() : resource.getWidth(),
                        isHeightGreater ? result.getHeight() : resource.getHeight(), true);
            }
            return resultBmp;
        }

        /**
         * Centers the foreground horizontally: a 200-pixel bag on a 300-pixel background starts at
         * 50, and a bag at least as wide as the background starts at 0.
         */
        private int getWidthPosition(Bitmap bitmapBackground, Bitmap bitmapForeground) {
            int wallWidth = bitmapBackground.getWidth();
            int advertisementBagWidth = bitmapForeground.getWidth();
            return advertisementBagWidth < wallWidth ? (wallWidth - advertisementBagWidth) / 2 : 0;
        }
    }

    /**
     * Loads a country flag for a view tagged with the country's ISO code, and posts it only while
     * the tag still matches.
     */
    public class LoadCountryFlagTask implements ImageLoaderTask {

        final ImageView mImageView;
        final Country mCountry;

        public LoadCountryFlagTask(final ImageView img, final Country country) {
            mImageView = img;
            mCountry = country;
            mImageView.setTag(mCountry.getISOCode());
            mImageView.setImageBitmap(null);
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            final Bitmap result = Country.getFlag(GApp.sInstance, mCountry);
            // Drops the flag if the view has been rebound to another country in the meantime.
            if (mImageView.getTag().equals(mCountry.getISOCode())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(result);
                    }
                });
            }
        }
    }
}
