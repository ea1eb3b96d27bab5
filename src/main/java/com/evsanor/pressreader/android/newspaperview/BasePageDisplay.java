/*
 * Base for the view that shows one newspaper page. setPage starts an AsyncTask that loads a
 * preview bitmap, first from a cache of pre-rendered images sized near the target width and
 * otherwise through PageBitmapLoader; when done it sets the preview scale and calls the subclass's
 * postInvalidate. addHighlights and addCommentBubbles build the tappable regions and comment
 * markers. Because setPage calls recycle, which clears them, they have to be rebuilt after each
 * page change. Subclasses draw those regions through drawHighlights and drawCommentBubbles, and
 * selectNextActiveRegion moves a keyboard or D-pad selection among the highlights.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.MediaContent;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.KeyCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BasePageDisplay {

    public Page mPage;
    /**
     * Loader results arrive as a two-slot array of background and foreground. A bitmap from the
     * cache fills only the background, so mPreviewFg can stay null.
     */
    protected Bitmap mPreviewBg;
    protected Bitmap mPreviewFg;
    public List<HighlightItem> mHighlightItems;
    public ConcurrentLinkedQueue<CommentsBubble> mCommentsBubbles;
    /**
     * Kept so that recycle can cancel a load still running for a page being replaced.
     */
    private AsyncTask<Void, Void, Bitmap[]> mPageLoaderTask;
    private PageDisplayActiveRegion mSelectedActiveRegion;
    /**
     * Page-layout width per preview pixel. For example, a page 2000 units wide with a 1000-pixel
     * bitmap gives 2.0.
     */
    protected float mPreviewScale = 1f;

    abstract void draw(Canvas canvas, float scale, float offsetX, float offsetY, boolean useScreenTitles);

    public PageDisplayActiveRegion getSelectedActiveRegion() {
        return mSelectedActiveRegion;
    }

    public void setSelectedActiveRegion(PageDisplayActiveRegion selectedActiveRegion) {
        mSelectedActiveRegion = selectedActiveRegion;
    }

    /**
     * Builds the list only once per page: a non-null list means it is already built. The empty
     * list is assigned before the no-content return, so a page with no articles or links is not
     * scanned again.
     */
    public void addHighlights() {
        if (mHighlightItems != null || mPage == null) {
            return;
        }
        // Offline means no active Service, a Service reporting offline, or offline mode in the app
        // configuration. This decides which external links get a highlight below.
        PackageManager pm = GApp.sInstance.getPackageManager();
        Service service = Service.getActive();
        boolean isOffline = service == null || service.isOffline() || GApp.sInstance.getAppConfiguration().isOfflineMode();
        mHighlightItems = new ArrayList<HighlightItem>();
        if ((mPage.getArticles() == null || mPage.getArticles().size() <= 0) && (mPage.getLinks() == null || mPage.getLinks().size() <= 0)) {
            return;
        }
        List<Article> articles = mPage.getArticles();
        if (articles != null) {
            for (Article a : articles) {
                TextBlock block = a.getTitle();
                if (block != null) {
                    List<LayoutRect> rects = block.getRects();
                    if (rects != null && rects.size() > 0) {
                        for (LayoutRect r: rects) {
                            // Each title rect becomes its own highlight, all pointing at the same
                            // article, so a title split over several rects can be tapped anywhere.
                            mHighlightItems.add(new HighlightItem(new RectF(r.getRect()), HighlightItem.TYPE_ARTICLE, a));
                        }
                    }
                }
                if (a.getPageLinkTo() != null && a.getPageLinkTo().getRect() != null) {
                    mHighlightItems.add(new HighlightItem(a.getPageLinkTo().getRect().getRectF(1), HighlightItem.TYPE_LINK, a.getPageLinkTo()));
                }
                if (a.getArticleLinkFrom() != null && a.getArticleLinkFrom().getRect() != null) {
                    mHighlightItems.add(new HighlightItem(a.getArticleLinkFrom().getRect().getRectF(1), HighlightItem.TYPE_LINK, a.getArticleLinkFrom()));
                }
                if (a.getArticleLinkTo() != null && a.getArticleLinkTo().getRect() != null) {
                    mHighlightItems.add(new HighlightItem(a.getArticleLinkTo().getRect().getRectF(1), HighlightItem.TYPE_LINK, a.getArticleLinkTo()));
                }
            }
        }

        List<Link> links = mPage.getLinks();
        if (links != null && links.size() > 0) {
            for (Link l: links) {
                // Phone, Email and Url links are dropped while offline. Phone links are also
                // dropped on devices without telephony. All other link types are kept in every
                // case.
                if ((!isOffline || (!l.getType().equalsIgnoreCase("Phone") && !l.getType().equalsIgnoreCase("Email") && !l.getType().equalsIgnoreCase("Url"))) &&
                        !(l.getType().equalsIgnoreCase("Phone") && !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))) {
                    List<LayoutRect> rects = l.getRects();
                    if (rects != null && rects.size() > 0) {
                        for (LayoutRect r: rects) {
                            mHighlightItems.add(new HighlightItem(new RectF(r.getRect()), HighlightItem.TYPE_LINK, l));
                        }
                    }
                }
            }
        }
        // Media content is checked against the live network state rather than the offline flag
        // above, so it can be left out even when links are shown.
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            List<MediaContent> mediaLinks = mPage.getMediaContent();
            if (mediaLinks != null) {
                for (MediaContent ml: mediaLinks) {
                    mHighlightItems.add(new HighlightItem(new RectF(ml.getLayout().getRect()), HighlightItem.TYPE_MEDIA_CONTENT, ml));
                }
            }
        }
    }

    /**
     * Always replaces the queue, even when comments are disabled or there is no page. Callers then
     * get an empty queue and draw nothing.
     */
    public void addCommentBubbles() {
        mCommentsBubbles = new ConcurrentLinkedQueue<CommentsBubble>();
        if (mPage == null || !GApp.sInstance.getAppConfiguration().isCommentsEnabled()) {
            return;
        }

        List<Article> articles = mPage.getArticles();
        if (articles == null || articles.size() <= 0) {
            return;
        }
        for (Article a : articles) {
            // A missing title, or a title with no rects, gives a bubble nothing to anchor to.
            if (a.getCommentsCount() > 0 && a.getTitle() != null && a.getTitle().getRects() != null
                    && !a.getTitle().getRects().isEmpty()) {
                mCommentsBubbles.add(new CommentsBubble(a));
            }
        }
    }

    protected boolean setPage(final Page page, final boolean isDoublePageView, final int maxPageWidth) {
        // Returns false without reloading when this page already has a preview, so repeated calls
        // for the same page do not start another task.
        if (mPage == page && (mPreviewBg != null || mPreviewFg != null)) {
            return false;
        }

        // recycle also nulls mPage, so the page must be assigned after it, not before.
        recycle();
        mPage = page;

        final MyLibraryItem current = GApp.sInstance.getMyLibraryCatalog().getCurrent();
        if (mPage == null || current == null || current.getLayout() == null) {
            return false;
        }

        // The task captures page, current and the view settings. Its result is applied only if
        // mPage still equals that page when it finishes.
        mPageLoaderTask = new AsyncTask<Void, Void, Bitmap[]>() {

            @Override
            protected Bitmap[] doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                Bitmap[] bitmap = null;
                try {
                    // Cached renders of this page sit in a folder named after the page number.
                    // Each file name, minus its first character and its extension, gives the
                    // render width.
                    File dir = new File(current.getLayout().getCacheDir(), "/pdfcache/" + page.getNumber());
                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        if (files != null && files.length > 0) {
                            int founded = 0;
                            File chosen = null;
                            // A file is accepted within ±1/3 of maxPageWidth in single-page view
                            // and ±1/2 in double-page view. For example, with 1200 single-page the
                            // range is 800 to 1600, and with double-page it is 600 to 1800.
                            int k = isDoublePageView ? 2 : 3;
                            int min = maxPageWidth - maxPageWidth / k;
                            int max = maxPageWidth + maxPageWidth / k;
                            for (File f : files) {
                                if (isCancelled()) {
                                    return null;
                                }
                                if (f.isFile() && f.length() != 0) {
                                    try {
                                        int dif = Integer.parseInt(f.getName().substring(1, f.getName().lastIndexOf(".")));
                                        // Among the files in range, the one closest to
                                        // maxPageWidth wins. On an equal distance the later file
                                        // replaces the earlier one, since only a strictly larger
                                        // distance is skipped.
                                        if (dif < min || dif > max || (founded != 0 && Math.abs(maxPageWidth - dif) > Math.abs(maxPageWidth - founded))) {
                                            continue;
                                        }
                                        founded = dif;
                                        chosen = f;
                                    } catch (Throwable thw) {
                                        thw.printStackTrace();
                                        // A file whose name does not yield a width is deleted, so
                                        // it is not parsed again on the next load.
                                        f.delete();
                                    }
                                }
                            }
                            if (isCancelled()) {
                                return null;
                            }
                            if (chosen != null) {
                                Bitmap bg = BitmapFactory.decodeFile(chosen.getAbsolutePath());
                                if (bg != null) {
                                    bitmap = new Bitmap[] {bg, null};
                                }
                            }
                        }
                    }
                } catch (Throwable thw) {
                    thw.printStackTrace();
                }

                if (isCancelled()) {
                    return null;
                }

                // Falls back to PageBitmapLoader when there is no cache folder, no file in range,
                // decoding fails or the cache lookup throws.
                if (bitmap == null) {
                    bitmap = PageBitmapLoader.loadPurgeableBitmaps(current.getPagesFile(), page);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap[] result) {
                if (isCancelled()) {
                    return;
                }

                // Discards the result when the display has since moved to another page or been
                // recycled, in which case mPage is null.
                if (!page.equals(mPage)) {
                    return;
                }

                if (result == null) {
                    return;
                }

                mPreviewBg = result[0];
                mPreviewFg = result[1];

                if (mPreviewBg != null) {
                    mPreviewScale = (float)mPage.getRect().width / mPreviewBg.getWidth();
                } else if (mPreviewFg != null) {
                    mPreviewScale = (float)mPage.getRect().width / mPreviewFg.getWidth();
                } else {
                    mPreviewScale = 1f;
                }

                postInvalidate();
            }
        }.execute((Void) null);
        return true;
    }

    protected abstract void postInvalidate();

    /**
     * Cancels any pending load and recycles both bitmaps. It also drops the selection, highlights,
     * bubbles and page, leaving the display empty until setPage runs again.
     */
    public void recycle() {
        if (mPageLoaderTask != null) {
            mPageLoaderTask.cancel(true);
            mPageLoaderTask = null;
        }
        mSelectedActiveRegion = null;
        if (mPreviewBg != null) {
            mPreviewBg.recycle();
            mPreviewBg = null;
        }
        if (mPreviewFg != null) {
            mPreviewFg.recycle();
            mPreviewFg = null;
        }
        if (mHighlightItems != null) {
            mHighlightItems.clear();
            mHighlightItems = null;
        }
        if (mCommentsBubbles != null) {
            mCommentsBubbles.clear();
            mCommentsBubbles = null;
        }
        mPage = null;
    }

    /**
     * Moves the canvas bounds into page-relative coordinates so each region can test visibility
     * against its own rect. For example, translate 10, page x 100 and scale 2 give mPageX 210, and
     * a 1080-wide canvas then spans -210 to 870. Only regions that intersect are drawn, with the
     * selected one marked as selected.
     */
    private void drawPageDisplayActiveRegion(Collection<? extends PageDisplayActiveRegion> pageDisplayActiveRegions, Canvas canvas, float mTranslateX, float mTranslateY, float scale, boolean isDoublePageView) {
        if (pageDisplayActiveRegions == null || pageDisplayActiveRegions.isEmpty() || mPage == null) {
            return;
        }

        float mPageX = mTranslateX + mPage.getRect().x * scale;
        float mPageY = mTranslateY + mPage.getRect().y * scale;
        RectF checkRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        checkRect.offset(-mPageX, -mPageY);


        for (PageDisplayActiveRegion a : pageDisplayActiveRegions) {
            if (a.intersects(checkRect, scale)) {
                a.draw(canvas, mPageX, mPageY, scale, a.equals(mSelectedActiveRegion));
            }
        }
    }

    protected void drawHighlights(Canvas canvas, float mTranslateX, float mTranslateY, float scale, boolean isDoublePageView) {
        drawPageDisplayActiveRegion(mHighlightItems, canvas, mTranslateX, mTranslateY, scale, isDoublePageView);
    }

    protected void drawCommentBubbles(Canvas canvas, float mTranslateX, float mTranslateY, float scale, boolean isDoublePageView) {
        drawPageDisplayActiveRegion(mCommentsBubbles, canvas, mTranslateX, mTranslateY, scale, isDoublePageView);
    }

    /**
     * Returns true when the key changed or cleared the selection. Enter or D-pad center selects a
     * highlight, or clears an existing selection. Escape clears. Arrows move the selection only
     * when one exists.
     */
    public boolean selectNextActiveRegion(View processor, KeyEvent event, PointF location, float scale) {
        if (mPage == null || mHighlightItems == null || mHighlightItems.isEmpty()) {
            return false;
        }

        PageDisplayActiveRegion nextRegion = null;
        switch (KeyCodes.getKeyCode(event)) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                HighlightNavigator highlightNavigator = new HighlightNavigator(mHighlightItems);
                if (mSelectedActiveRegion == null) {
                    List<LayoutRect> activeRegionRegionLayouts = new ArrayList<LayoutRect>();
                    for (PageDisplayActiveRegion r : mHighlightItems) {
                        activeRegionRegionLayouts.add(new LayoutRect(r.getRect()));
                    }
                    LayoutRect r;
                    // A location of (0,0) is read as no pointer position, so the navigator's first
                    // highlight is chosen. Otherwise Page.getNearLayout picks the rect nearest the
                    // point.
                    if (location.x == 0f && location.y == 0f) {
                        r = new LayoutRect(highlightNavigator.getFirstHighlight().getRect());
                    } else {
                        r = mPage.getNearLayout(processor, activeRegionRegionLayouts, scale, location.x, location.y);
                    }

                    if (r != null) {
                        for (PageDisplayActiveRegion pdar : mHighlightItems) {
                            Rect r1 = r.getRect();
                            RectF r2 = pdar.getRect();
                            // Matching compares the float rect truncated to ints with the int
                            // layout rect. When no highlight matches, the first highlight is
                            // selected instead.
                            if (r1.left == (int)r2.left && r1.top == (int)r2.top && r1.right == (int)r2.right && r1.bottom == (int)r2.bottom) {
                                mSelectedActiveRegion = pdar;
                                break;
                            }
                        }
                        if (mSelectedActiveRegion == null) {
                            mSelectedActiveRegion = highlightNavigator.getFirstHighlight();
                        }
                        setSelectedActiveRegion(mSelectedActiveRegion);
                        return true;
                    }
                } else {
                    mSelectedActiveRegion = null;
                    return true;
                }
            // Reached from Enter when getNearLayout returns null. The selection is still null
            // there, so the break leads to returning false.
            case KeyEvent.KEYCODE_ESCAPE:
                if (mSelectedActiveRegion != null) {
                    mSelectedActiveRegion = null;
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mSelectedActiveRegion == null) {
                    break;
                }

                if (mSelectedActiveRegion != null) {
                    switch (KeyCodes.getKeyCode(event)) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // The four booleans give the search direction in the order left,
                            // right, up, down, and exactly one is set for each arrow key.
                            nextRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, true, false, false, false);
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            nextRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, false, true, false, false);
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            nextRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, false, false, true, false);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            nextRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, false, false, false, true);
                            break;
                        default:
                            return false;
                    }
                    break;
                } else {
                    return false;
                }
            default:
                return false;

        }

        // A null result from searchNext keeps the current selection and returns false, so the
        // caller can handle the key itself.
        if (nextRegion != null) {
            setSelectedActiveRegion(nextRegion);
            return true;
        }

        return false;
    }
}
