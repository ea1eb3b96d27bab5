/*
 * Opens the current library issue in one of two render views held by a view switcher, and turns
 * the render views' callbacks into navigation: page turns, the smart-flow or separate article
 * reader, the article pop-up, links and media. onCreate only picks the item and asks for its
 * layout; openLayout, run when the layout listener fires, wires both render views, the toolbar and
 * the search box and sets the first page. Until then mRenderView stays null, which is why the
 * lifecycle and result methods check it. Switching between single and double page mode swaps the
 * shown render view and carries its state across. Reading-map frames are rotated by initNewFrame
 * whenever the shown view is first laid out, scrolls or changes page.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.CrossArticleLink;
import com.evsanor.pressreader.android.core.layout.CrossPageLink;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.MediaContent;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.ArticlePopupWindow;

import java.util.List;

/**
 * The page reader: shows the current library issue page by page from its downloaded page images,
 * in single or double page mode, and opens the contents, article text and media of the page. With
 * the new article view set, articles open in the smart-flow reader over the pages, which also
 * lists the articles that hold the word typed in the toolbar's search box. A long tap on an
 * article, or its comment bubble, opens the article pop-up.
 * Started by PageController.getNewspaperView(); the extra "issue_id" makes that issue current
 * first, and "article_id" opens that article.
 */
public class NewspaperView extends BaseReadingMapActivity implements BaseRenderView.Listener, BaseRenderView.ReadingMapListener,
        View.OnLayoutChangeListener {

    /**
     * Key that onActivityResult reads from any returned intent; when present, the reader turns to
     * that page number.
     */
    private static final String EXTRA_PAGE_NUMBER = "com.evsanor.pressreader.android.PageNumber";
    /**
     * Shared by the contents and article-view launches; onActivityResult does not compare request
     * codes, so any result that carries the page extra moves the page.
     */
    private static final int REQUEST_PAGE = 1;

    /**
     * Set once in onCreate and never null afterwards, because onCreate finishes the activity
     * before anything else can use it.
     */
    private MyLibraryItem mItem;
    /**
     * Child 0 is the single-page render view and child 1 the double-page one, as showRenderView
     * picks them.
     */
    private ViewSwitcher mSwitcher;
    /**
     * The switcher's shown child, set only by showRenderView; it is null until the layout has
     * loaded.
     */
    private BaseRenderView mRenderView;
    private View mToolbar;
    /**
     * Null until the smart flow is first needed; onBackPressed treats null as "never shown".
     */
    private ArticleHtmlWebViewRoot mSmartFlow;
    private ArticlePopupWindow mPopup;
    /**
     * Replaced on every getPopup call, so the pop-up's share, copy, listen and text actions always
     * read the article it was last opened for.
     */
    private Article mPopupArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An issue id in the intent becomes the current item first; an unknown id is ignored, and
        // whichever item was already current is read.
        String issueId = getIntent().getStringExtra("issue_id");
        MyLibraryItem item = issueId == null ? null : GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
        if (item != null) {
            item.setAsCurrent();
        }
        mItem = GApp.sInstance.getMyLibraryCatalog().getCurrent();
        // With no current item the activity finishes before the layout is inflated, and the return
        // keeps the rest of onCreate from using a null item.
        if (mItem == null) {
            finish();
            return;
        }

        setContentView(R.layout.newspaper_view);
        mSwitcher = (ViewSwitcher) findViewById(R.id.newspaper_view_switcher);
        mToolbar = findViewById(R.id.paperview_toolbar);
        ((TextView) findViewById(R.id.paperview_title)).setText(mItem.getTitle());

        // The actions button only appears for radio-capable issues, and its click calls
        // listen(null).
        findViewById(R.id.paperview_tbbtn_actions).setVisibility(mItem.isRadioSupported() ? View.VISIBLE : View.GONE);

        // openLayout runs from this listener, so the views, toolbar and first page are only set up
        // once the item's layout is there.
        mItem.setIsOpened(true);
        mItem.loadLayout(new MyLibraryItem.OnLayoutLoadedListener() {
            @Override
            public void onLayoutLoaded() {
                openLayout();
            }
        });
    }

    private void openLayout() {
        Issue layout = mItem.getLayout();
        // A finished activity, a missing layout or an issue with no pages closes the reader,
        // because later steps fall back to page 0 of the list.
        if (isFinishing() || layout == null || layout.getPages() == null || layout.getPages().isEmpty()) {
            finish();
            return;
        }
        // Both render views are wired, not only the shown one, so a later mode switch needs no new
        // listeners. The layout-change listener lets the first layout start a reading-map frame.
        for (int i = 0; i < mSwitcher.getChildCount(); i++) {
            BaseRenderView view = (BaseRenderView) mSwitcher.getChildAt(i);
            view.setListener(this);
            view.setReadingMapListener(this);
            view.addOnLayoutChangeListener(this);
            view.setRightToLeftOrientation(layout.isRightToLeft());
            view.initPageDisplay();
        }
        // The toolbar acts once the pages are there.
        View.OnClickListener toolbarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.paperview_tbbtn_close:
                        close();
                        break;
                    case R.id.paperview_tbbtn_prev:
                        mRenderView.showPrev();
                        break;
                    case R.id.paperview_tbbtn_next:
                        mRenderView.showNext();
                        break;
                    case R.id.paperview_tbbtn_toc:
                        startActivityForResult(GApp.sInstance.getPageController().getTOCView(), REQUEST_PAGE);
                        break;
                    case R.id.paperview_tbbtn_single:
                    case R.id.paperview_tbbtn_double:
                        // Both mode buttons share one case and the button's id picks the mode;
                        // setSinglePageMode ignores a click for the mode already shown.
                        setSinglePageMode(v.getId() == R.id.paperview_tbbtn_single);
                        break;
                    case R.id.paperview_tbbtn_actions:
                        // A null article lets listen choose the first article of the current page
                        // itself.
                        listen(null);
                        break;
                }
            }
        };
        for (int id : new int[] {R.id.paperview_tbbtn_close, R.id.paperview_tbbtn_prev, R.id.paperview_tbbtn_next, R.id.paperview_tbbtn_toc,
                R.id.paperview_tbbtn_single, R.id.paperview_tbbtn_double, R.id.paperview_tbbtn_actions}) {
            findViewById(id).setOnClickListener(toolbarListener);
        }
        // The search box only exists with the smart flow: each search first shows the reader, then
        // runs the search there and returns its answer.
        if (hasSmartFlow()) {
            ((SearchLayout) findViewById(R.id.search_keyword)).getController().setListener(new SearchLayout.SearchListener() {
                @Override
                public boolean searchText(SearchDbAdapter.SearchParams params) {
                    getSmartFlow().show();
                    return getSmartFlow().searchText(params);
                }
            });
        } else {
            findViewById(R.id.search_keyword).setVisibility(View.GONE);
        }
        // This has to run before setCurrentPage, because it is what assigns mRenderView from the
        // saved page-mode setting.
        showRenderView(GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode());
        // The item's saved page number is looked up in the layout; if that page is not in the
        // issue, the first page is used, which the empty check above guarantees exists.
        Page page = layout.getPage(mItem.getCurrentPageNumber());
        mRenderView.setCurrentPage(page != null ? page : layout.getPages().get(0));

        // An article id in the intent turns to that article's page and opens it; an id the layout
        // does not know leaves the saved page as it is.
        String articleId = getIntent().getStringExtra("article_id");
        Article article = articleId == null ? null : layout.getArticleById(articleId);
        if (article != null) {
            mRenderView.setCurrentPage(article.getPage());
            openArticle(article);
        }
    }

    private void showRenderView(boolean singlePage) {
        // For example, singlePage true shows child 0, the single-page view; false shows child 1.
        mSwitcher.setDisplayedChild(singlePage ? 0 : 1);
        mRenderView = (BaseRenderView) mSwitcher.getCurrentView();
        // Only the button for the other mode is visible: in single mode the double button shows,
        // and the other way round.
        findViewById(R.id.paperview_tbbtn_single).setVisibility(singlePage ? View.GONE : View.VISIBLE);
        findViewById(R.id.paperview_tbbtn_double).setVisibility(singlePage ? View.VISIBLE : View.GONE);
    }

    private void setSinglePageMode(boolean singlePage) {
        // Switching to the mode already shown would recycle the view that stays on screen, so the
        // call returns early.
        if (mRenderView.isSinglePageMode() == singlePage) {
            return;
        }
        // The order matters: store the choice, take the state from the old view, free its bitmaps,
        // switch views, then restore that state into the newly shown view.
        GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(singlePage);
        BaseRenderView.RenderViewState state = mRenderView.getRenderViewState();
        mRenderView.recycle();
        showRenderView(singlePage);
        mRenderView.restoreRenderViewState(state);
    }

    private void close() {
        // With FORCE_MYLIBRARY set, the library screen is started before finishing, so closing
        // leads there rather than to whatever was below.
        if (getIntent().getBooleanExtra("FORCE_MYLIBRARY", false)) {
            startActivity(GApp.sInstance.getPageController().getMyLibrary());
        }
        finish();
    }

    /** Used by the render view: the activity sees keys first and leaves them to the view. */
    public boolean handleOnKeyDown(BaseRenderView.KeyDownParams params) {
        return false;
    }

    private void openArticle(Article article) {
        // onLinkClicked and the pop-up may pass an article the layout could not find, so null is
        // ignored here.
        if (article == null) {
            return;
        }
        // Without the smart flow, the article opens in its own activity, launched with
        // REQUEST_PAGE so that a page number it returns can move this reader.
        if (hasSmartFlow()) {
            getSmartFlow().show(article);
        } else {
            startActivityForResult(GApp.sInstance.getPageController().getArticleView(article.getArticleId()), REQUEST_PAGE);
        }
    }

    private boolean hasSmartFlow() {
        // The smart flow needs both the user's new-article-view setting and an item that does not
        // disable it.
        return GApp.sInstance.getUserSettings().isNewArticleView() && !mItem.isSmartFlowDisabled();
    }

    /** The smart-flow reader, inflated on first use; hiding it shows the page of its last article. */
    private ArticleHtmlWebViewRoot getSmartFlow() {
        if (mSmartFlow == null) {
            // A ViewStub can be inflated only once, after which it leaves the hierarchy, so the
            // null check guards that single inflation.
            mSmartFlow = (ArticleHtmlWebViewRoot) ((ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot)).inflate();
            mSmartFlow.init((ViewGroup) findViewById(R.id.newspaperview_window_content), mItem, mItem.getLayout());
            mSmartFlow.listener = new ArticleHtmlWebViewRoot.Listener() {
                @Override
                public void onHide(Article article, boolean finish, boolean zoomArticle) {
                    if (finish) {
                        close();
                    } else if (article != null && zoomArticle) {
                        mRenderView.zoomArticle(article);
                    } else if (article != null) {
                        mRenderView.setCurrentPage(article.getPage());
                    }
                }

                @Override
                public void onPreviewLoaded(Bitmap bitmap) {
                }
            };
        }
        return mSmartFlow;
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible smart flow, whose listener then moves the pages, and only
        // closes the reader when nothing covers the pages.
        if (mSmartFlow != null && mSmartFlow.getVisibility() == View.VISIBLE) {
            mSmartFlow.hide();
        } else {
            close();
        }
    }

    /** Starts the radio for the issue at the article, or else past page 1 at the page's first article. */
    private void listen(Article article) {
        // Without a network the call returns quietly and no radio is started.
        if (!NetworkConnectionChecker.isNetworkAvailable()) {
            return;
        }
        Intent radio = GApp.sInstance.getPageController().getRadio(mItem.getTitle(), mItem.getCid(), mItem.getIssueDateString());
        // For example, on page 3 with articles and no article given, the radio starts at that
        // page's first article; on page 1, or on a page without articles, the intent gets no
        // article extra.
        Page page = mItem.getLayout() == null ? null : mItem.getLayout().getPage(mItem.getCurrentPageNumber());
        List<Article> articles = page == null ? null : page.getArticles();
        if (article == null && articles != null && !articles.isEmpty() && page.getNumber() > 1) {
            article = articles.get(0);
        }
        if (article != null) {
            radio.putExtra(PageController.RadioParams.EXTRA_ISSUE_ARTICLE, article.getArticleId());
        }
        startActivity(radio);
    }

    /** The article pop-up, made on first use; its actions apply to the article that it was last shown for. */
    private ArticlePopupWindow getPopup(Article article) {
        // The article is stored before the single pop-up is made or reused, because its listener
        // reads mPopupArticle only when an action is taken.
        mPopupArticle = article;
        if (mPopup == null) {
            mPopup = new ArticlePopupWindow(this, mItem);
            mPopup.setArticlePopupListener(new ArticlePopupWindow.ArticlePopupListener() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onShareClicked(Sharing.ShareService shareService) {
                    Sharing sharing = new Sharing(NewspaperView.this, mPopupArticle);
                    // A null service opens the service selector; its flag is true unless the app
                    // configuration hides sharing.
                    if (shareService == null) {
                        sharing.showSelectorDialog(!GApp.sInstance.getAppConfiguration().isHideSharing());
                    } else {
                        sharing.share(shareService);
                    }
                }

                @Override
                public void onCopyClicked() {
                    ArticleUtils.copyClipDataArticle(mPopupArticle);
                }

                @Override
                public void onListenClicked() {
                    listen(mPopupArticle);
                }

                @Override
                public void onTextViewClicked() {
                    openArticle(mPopupArticle);
                }
            });
        }
        return mPopup;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page only moves if the result carries the page extra, the render view exists and the
        // layout is loaded; an unknown page number is ignored.
        if (data != null && data.hasExtra(EXTRA_PAGE_NUMBER) && mRenderView != null && mItem.getLayout() != null) {
            Page page = mItem.getLayout().getPage(data.getIntExtra(EXTRA_PAGE_NUMBER, 1));
            if (page != null) {
                mRenderView.setCurrentPage(page);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause: the reading-map pausing time started there is stopped here.
        stopReadingMapPausingTime();
    }

    @Override
    protected void onPause() {
        startReadingMapPausingTime();
        super.onPause();
    }

    /** The pages' bitmaps are freed while the reader is hidden. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mRenderView != null) {
            mRenderView.restore();
        }
    }

    @Override
    protected void onStop() {
        // The render view is null if the layout never loaded; otherwise its bitmaps are released
        // before the activity stops.
        if (mRenderView != null) {
            mRenderView.recycle();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mPopup != null) {
            // The pop-up is dismissed before it is destroyed, so no window is left attached to the
            // finishing activity.
            mPopup.dismiss();
            mPopup.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected ReadingMapEntity initReadingMapEntity() {
        return ReadingMapEntity.createNewspaperEntity();
    }

    /**
     * Puts the shown view's reading-map data into the current frame; the cast relies on
     * initNewFrame having made that frame a NewspaperFrame.
     */
    @Override
    protected void addFrames() {
        ((NewspaperFrame) mCurrentArticleFrame).addPage(mRenderView.getRenderViewReadingMapData());
    }

    /**
     * Sends the frame of what was shown so far and starts one for what is shown now. The shown
     * pages are known once the render view is laid out, and its first layout starts a frame.
     */
    private void initNewFrame() {
        // A width of 0 means the view has not been laid out and shows no pages yet; onLayoutChange
        // calls this again after the first layout.
        if (mRenderView.getWidth() == 0) {
            return;
        }
        // The old frame is sent before being replaced, so each frame covers only what was shown up
        // to this point.
        sendCurrentFrame();
        mCurrentArticleFrame = new NewspaperFrame(mItem.getIssueId());
        addFrames();
        startReadingMapPlayingTime();
    }

    @Override
    public void onScroll() {
        initNewFrame();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // oldRight equal to oldLeft means the previous width was zero, so only the shown view's
        // first layout, or a layout from zero width, starts a frame; later resizes do not.
        if (v == mRenderView && oldRight == oldLeft) {
            initNewFrame();
        }
    }

    /**
     * The subtitle is the paperview_page string, a space and the page number, followed by the page
     * name in brackets when the page has one; every page change also starts a new frame.
     */
    @Override
    public void onPageChanged(Page page) {
        ((TextView) findViewById(R.id.paperview_subtitle)).setText(getString(R.string.paperview_page) + " " + page.getNumber()
                + (page.getName() == null ? "" : " (" + page.getName() + ")"));
        initNewFrame();
    }

    @Override
    public void onPageClicked(Page page) {
        // A tap on a page toggles the toolbar between visible and gone.
        mToolbar.setVisibility(mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onArticleClicked(Article article) {
        openArticle(article);
    }

    @Override
    public void onArticleLongTap(Article article, PointF tapPoint, float scale) {
        // The tap is in the render view; the pop-up takes screen pixels.
        int[] location = new int[2];
        mRenderView.getLocationOnScreen(location);
        // For example, a view whose top-left corner is at (0, 120) on screen and a tap at (50, 80)
        // inside it put the pop-up at (50, 200).
        getPopup(article).showAtLocation(article, location[0] + (int) tapPoint.x, location[1] + (int) tapPoint.y);
    }

    @Override
    public void onCommentClicked(Article article) {
        // The comment bubble uses the same pop-up as a long tap, which also makes this article the
        // one its actions act on.
        getPopup(article).showComments(article);
    }

    @Override
    public void onArticleChangeFocus(BasePageDisplay pageDisplay, boolean onlyVisibleFocus, boolean flingEdge, boolean up, boolean down) {
        // Only an upward focus change shows the toolbar and gives it focus; the other directions
        // leave it alone.
        if (up) {
            mToolbar.setVisibility(View.VISIBLE);
            mToolbar.requestFocus();
        }
    }

    /** Highlights: article titles, cross links, web, mail and phone links, and media regions. */
    @Override
    public void onLinkClicked(Object activeObject) {
        PageController pc = GApp.sInstance.getPageController();
        if (activeObject instanceof Article) {
            openArticle((Article) activeObject);
        } else if (activeObject instanceof CrossPageLink) {
            // A cross-page link turns to that page number within this same issue.
            mRenderView.setCurrentPage(mItem.getLayout().getPage(((CrossPageLink) activeObject).getPageNumber()));
        } else if (activeObject instanceof CrossArticleLink) {
            // The uid is looked up in the layout, and a uid it does not know gives null, which
            // openArticle ignores.
            openArticle(mItem.getLayout().getArticle(((CrossArticleLink) activeObject).getArticleUid()));
        } else if (activeObject instanceof Link) {
            Link link = (Link) activeObject;
            // The type is compared without regard to case, and on the constant, so a null type
            // falls through to the web viewer like any other unknown type.
            if ("Email".equalsIgnoreCase(link.getType())) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + link.getTarget())));
            } else if ("Phone".equalsIgnoreCase(link.getType())) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link.getTarget())));
            } else {
                startActivity(pc.getWebViewer(link.getTarget()));
            }
        } else if (activeObject instanceof MediaContent) {
            MediaContent media = (MediaContent) activeObject;
            // Only galleries, videos and web-view media open something; any other media type does
            // nothing.
            switch (media.getType()) {
                case imageGallery:
                    startActivity(pc.getArticleImageGallery().putStringArrayListExtra(PageController.ArticleMediaParams.EXTRA_RESOURCE_IDS, media.getGalleyLinks()));
                    break;
                case video:
                    startActivity(pc.getArticleVideo().putExtra(PageController.ArticleMediaParams.EXTRA_VIDEO_URL, media.getVideoUrl()));
                    break;
                case webView:
                    // The extra set to true tells the web viewer that the URL comes from a media
                    // region.
                    startActivity(pc.getWebViewer(media.getWebViewUrl()).putExtra(WebViewer.EXTRA_MEDIA_WEB_URL, true));
                    break;
            }
        }
    }
}
