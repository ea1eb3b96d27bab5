/*
 * Shows the articles of the current library item as swipeable web-view pages, one per article,
 * with a toolbar for returning to the page, changing font size, sharing and listening to an audio
 * version. onCreate finds the item and article, starts a local server that serves article images
 * from the issue (through a PDF controller guarded by a shared lock), builds the pager, and may
 * fetch an ad on a pool thread. Audio runs from the radio button to a fetch of the audio URL on a
 * background thread, then to an asynchronous prepare of the shared MediaPlayer and a start once it
 * is prepared. mMediaPlayerState tracks playback beside the player. Stopping swaps in a fresh
 * player and releases the old one off the UI thread. Each page change sends the reading-map frame
 * of the page being left and opens a new one, and pause and resume time the gaps.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.sax.EndTextElementListener;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.AudioServiceUtils;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ArticleFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.view.ArticleTextWebView;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Passes itself to AudioServiceUtils.requestAudioFocus as the audio listener, but its state-change
 * callback does nothing.
 */
public class ArticleViewWeb extends BaseReadingMapActivity implements AudioServiceUtils.AudioServiceListener {

    /**
     * Kept beside MediaPlayer.isPlaying(). PAUSED is what lets onListenMenuItemChosen resume with
     * start() rather than fetch the audio URL again.
     */
    private enum MediaPlayerSate {
        STARTED, PAUSED, STOPPED
    }

    /**
     * Sentinel compared with both ad URLs. If either URL equals it, neither ad slot is loaded.
     */
    public static final String NO_URL = "no url";

    private MediaPlayer mMediaPlayer;
    /**
     * Starts as STOPPED, so the first tap on the radio button fetches the audio URL.
     */
    private MediaPlayerSate mMediaPlayerState = MediaPlayerSate.STOPPED;

    /**
     * Pager holding one ArticleTextWebView per live page. The font and configuration handlers walk
     * its children, so every child must be an ArticleTextWebView.
     */
    private ViewPager mViewSwitcher;
    /**
     * Copy of the layout's flat article list. Pager positions and mArticlePosition index into it.
     */
    private List<Article> mArticles;
    private MyLibraryItem mItem;
    private Article mArticle;
    private View mProgressButton;
    private ImageView mRadioButton;
    /**
     * Index in mArticles of the shown article, kept in step by onPageSelected and by the prev/next
     * methods.
     */
    private int mArticlePosition;
    /**
     * Thread fetching the audio URL. It is interrupted by a new fetch, by onStop and by a
     * call-state change.
     */
    private Thread mAudioThread;
    private HttpLocalWebServerImages mHttpLocalWebServerImages;
    /**
     * Written on a pool thread in onCreate and read on the UI thread by
     * setupAdvertisementVisibility. It stays false until an ad arrives whose two URLs are both
     * real.
     */
    private boolean mIsAdvertisementEnabled;
    /**
     * Set only when PDF is supported and the item has a PDF; otherwise it stays null. It is
     * cleared under sPdfControllerLock in onDestroy.
     */
    private PdfDocumentController mPdfController;
    /**
     * Static so every instance serialises PDF image loads against the release in onDestroy; loadImage
     * and release must hold the same lock, or an image could be read from a released controller.
     */
    private static final Object sPdfControllerLock = new Object();

    /**
     * Any call-state change, whether ringing or hanging up, stops playback and marks it STOPPED,
     * and cancels a pending audio-URL fetch so it cannot start audio during the call.
     */
    private final AudioServiceUtils.IncomingCallsListener mIncomingCallsListener = new AudioServiceUtils.IncomingCallsListener() {
        @Override
        public void onCallStateChanged(boolean bCalling) {
            AudioServiceUtils.abandonAudioFocus(ArticleViewWeb.this);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayerState = MediaPlayerSate.STOPPED;
                mRadioButton.setImageResource(getRadioIconRes());
                mRadioButton.setVisibility(View.VISIBLE);
                mProgressButton.setVisibility(View.GONE);
            }
            // interrupt only sets a flag. The fetch's end callback tests that flag, so a URL that
            // arrives later is dropped instead of being played.
            if (null != mAudioThread && mAudioThread.isAlive()) {
                mAudioThread.interrupt();
            }
        }
    };

    /**
     * Leaves with RESULT_FIRST_USER when neither the current item nor a saved one can be found, or
     * when the article cannot be resolved. Otherwise it sets up the image server, the optional PDF
     * controller, the views and the ad fetch, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItem = GApp.sInstance.getMyLibraryCatalog().getCurrent();
        if (mItem == null) {
            // When the catalogue has no current item, an issue id stored in the saved state under
            // "current_issue_id" is looked up and made current again.
            String str = savedInstanceState != null ? savedInstanceState.getString("current_issue_id") : null;
            if (str != null) {
                mItem = GApp.sInstance.getMyLibraryCatalog().findItem(str);
            }
            if (mItem == null) {
                // The return stops onCreate before any view or server is created.
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            } else {
                mItem.setAsCurrent();
            }
        }

        Issue layout = mItem.getLayout();

        if (layout != null) {
            // The intent must carry the article id extra as a UUID string; UUID.fromString throws
            // on any other format.
            UUID articleId = UUID.fromString(getIntent().getExtras().getString("com.evsanor.pressreader.android.ArticleId"));
            mArticle = layout.getArticle(articleId);
        }

        // Uses the same failure result as a missing item, but with no return; the else branch
        // keeps the rest from running.
        if (layout == null || null == mArticle) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            // Image requests from the article web views reach getFile by file name. Each one is
            // resolved through ArticleUtils.loadImage with the issue, the current controller and
            // the shared lock. The field is read on every request, so a controller set below is
            // picked up.
            mHttpLocalWebServerImages = new HttpLocalWebServerImages() {
                @Override
                protected File getFile(String fileName) {
                    return ArticleUtils.loadImage(mPdfController, sPdfControllerLock, mArticle.getIssue(), fileName);
                }
            };
            mHttpLocalWebServerImages.start();

            // The controller opens the item's PDF with the client number, the device id and the
            // item's activation password.
            if (GApp.sInstance.isPDFSupported() && layout != null && layout.getMyLibraryItem().hasPdf()) {
                PdfDocument pdf = new PdfDocument(mItem, GeneralInfo.getClientNumber(), GeneralInfo.getDeviceId(),
                        mItem.ActivationPassword);
                mPdfController = new PdfDocumentController();
                mPdfController.setDocument(pdf);
            }

            // indexOf finds the opened article by equals in a copy of the flat list. That index
            // becomes the starting pager position.
            mArticles = new ArrayList<Article>(mItem.getLayout().getFlatArticles());
            mArticlePosition = mArticles.indexOf(mArticle);

            // Takes mArticle again from the copied list, so it is the same instance the pager
            // shows.
            mArticle = mArticles.get(mArticlePosition);

            initView();

            // The ad request runs on the thread pool because it needs the network. Any exception
            // is printed and leaves the empty list, so no ad is shown.
            if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
                GApp.sInstance.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<AdvertisementPopupItem> listAdd = new ArrayList<AdvertisementPopupItem>();
                        try {
                            listAdd = PRRequests.getTextViewAd(mItem, mArticle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only the first returned item is used.
                        if (listAdd.size() > 0) {

                            // Orientation is read on the pool thread before posting. A rotation
                            // after this point is handled by onConfigurationChanged through
                            // setupAdvertisementVisibility.
                            final boolean portraitOrientation = UIUtils.getOrientation() == UIUtils.ORIENTATION_PORTRAIT;

                            final WebView bottomAdvertisement = (WebView) findViewById(R.id.advertisement_bottom);
                            final WebView rightAdvertisement = (WebView) findViewById(R.id.advertisement_right);

                            final AdvertisementPopupItem item = listAdd.get(0);
                            // For example, a landscape URL of "no url" makes this false, so
                            // neither slot loads anything and later rotations leave both slots
                            // untouched.
                            mIsAdvertisementEnabled = !item.getLandscapeUrl().equals(NO_URL)
                                    && !item.getPortraitUrl().equals(NO_URL);

                            if (mIsAdvertisementEnabled) {

                                if (null != bottomAdvertisement && null != rightAdvertisement) {
                                    // WebView clients, visibility changes and loadUrl must run on
                                    // the UI thread. Both slots load their URL now so an
                                    // orientation change only needs to swap visibility.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Returning false lets each ad slot load link targets
                                            // itself rather than passing them to another app.
                                            bottomAdvertisement.setWebViewClient(new WebViewClient() {
                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                    return false;
                                                }
                                            });
                                            rightAdvertisement.setWebViewClient(new WebViewClient() {
                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                    return false;
                                                }
                                            });

                                            bottomAdvertisement.setVisibility(portraitOrientation ? View.VISIBLE : View.GONE);
                                            rightAdvertisement.setVisibility(!portraitOrientation ? View.VISIBLE : View.GONE);

                                            bottomAdvertisement.loadUrl(item.getPortraitUrl());
                                            rightAdvertisement.loadUrl(item.getLandscapeUrl());
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the bottom slot in portrait and the right slot otherwise. It does nothing until an ad
     * has been accepted, and it skips layouts that lack either slot.
     */
    private void setupAdvertisementVisibility(boolean portraitOrientation) {
        if (mIsAdvertisementEnabled) {
            WebView bottomAdvertisement = (WebView) findViewById(R.id.advertisement_bottom);
            WebView rightAdvertisement = (WebView) findViewById(R.id.advertisement_right);

            if (null != bottomAdvertisement && null != rightAdvertisement) {
                bottomAdvertisement.setVisibility(portraitOrientation ? View.VISIBLE : View.GONE);
                rightAdvertisement.setVisibility(!portraitOrientation ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Builds the whole screen. It needs mArticles, mArticlePosition, mHttpLocalWebServerImages and
     * mItem set first, because the adapter, the nav buttons and the title read them.
     */
    private void initView() {
        setContentView(R.layout.article_text_webview);

        // Toolbar background made of three layers drawn in order: a gradient fill, a light strip
        // along the top edge and a dark strip along the bottom.
        Drawable[] layers = new Drawable[3];
        // Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left, so the
        // top corners round by 4 px and the bottom corners stay square.
        float[] topCorners = new float[] { 4.0f, 4.0f, 4.0f, 4.0f, 0.0f, 0.0f, 0.0f, 0.0f };
        ShapeDrawable topCap = new ShapeDrawable(new RoundRectShape(topCorners, null, null));
        topCap.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Rebuilt on each resize, so the gradient always spans the full height of the
                // shape, from light grey at the top to darker grey at the bottom.
                return new LinearGradient(0, 0, 0, height, 0xFFD4D4D4, 0xFFABABAB, Shader.TileMode.CLAMP);
            }
        });

        layers[0] = topCap;

        // The inset rect is 1.0 at the top and 0.1 at the other sides, so only a 1 px ring at the
        // top edge is painted in this colour.
        ShapeDrawable highlightLine = new ShapeDrawable(new RoundRectShape(topCorners, new RectF(0.1f, 1.0f, 0.1f, 0.1f),
                topCorners));
        Paint p = highlightLine.getPaint();
        p.setColor(0xFFF2F2F2);
        layers[1] = highlightLine;

        // Mirrors the highlight, with a 1 px inset at the bottom, so the dark line runs along the
        // lower edge.
        ShapeDrawable shadeLine = new ShapeDrawable(new RoundRectShape(topCorners, new RectF(0.1f, 0.1f, 0.1f, 1.0f),
                topCorners));
        p = shadeLine.getPaint();
        p.setColor(0xFF939393);
        layers[2] = shadeLine;

        LayerDrawable combined = new LayerDrawable(layers);

        View topFrame = findViewById(R.id.textview_toolbar);
        topFrame.setBackgroundDrawable(combined);

        mProgressButton = findViewById(R.id.control_listen_progress);
        mRadioButton = (ImageView) findViewById(R.id.control_listen);

        // Stops audio and returns the current article's page number with RESULT_CANCELED; the back
        // key does the same.
        findViewById(R.id.textview_tbbtn_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();

                setResult(RESULT_CANCELED, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber",
                        mArticle.getPage().getNumber()));
                finish();
            }
        });

        // The click handler is attached only if the network is up and the item supports radio when
        // the view is built; otherwise the icon shows disabled and taps do nothing.
        if (NetworkConnectionChecker.isNetworkAvailable() && mItem.isRadioSupported()) {
            mRadioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    onListenMenuItemChosen();
                }
            });
        } else {
            mRadioButton.setImageResource(R.drawable.radio_dis);
        }

        // Inside this branch isHideSharing is false, so showSelectorDialog is always called with
        // true.
        if (NetworkConnectionChecker.isNetworkAvailable() && !GApp.sInstance.getAppConfiguration().isHideSharing()) {
            findViewById(R.id.control_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing sharing = new Sharing(ArticleViewWeb.this, mArticle);
                    sharing.showSelectorDialog(!GApp.sInstance.getAppConfiguration().isHideSharing());
                }
            });
        } else {
            ((ImageView) findViewById(R.id.control_share)).setImageResource(R.drawable.share_dis);
        }

        findViewById(R.id.control_font_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size change goes through child 0, which is the page instantiated most
                // recently, since instantiateItem inserts at index 0. When it reports a change,
                // every live page, child 0 included, calls updateFontSize.
                if (((ArticleTextWebView) mViewSwitcher.getChildAt(0)).decreaseFontSize()) {
                    for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
                        ((ArticleTextWebView) mViewSwitcher.getChildAt(i)).updateFontSize();
                    }
                }
            }
        });

        findViewById(R.id.control_font_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ArticleTextWebView) mViewSwitcher.getChildAt(0)).increaseFontSize()) {
                    for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
                        ((ArticleTextWebView) mViewSwitcher.getChildAt(i)).updateFontSize();
                    }
                }
            }
        });

        mViewSwitcher = (ViewPager) findViewById(R.id.web_view_switcher);

        // On a page change the new article is made current, then the reading-map frame of the
        // page being left is sent and a new one is filled for the new article, and any playback
        // is stopped.
        mViewSwitcher.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // prev/next have already set mArticlePosition before calling setCurrentItem; here it
            // is set again from position. mArticle must change before initNewFrame, because
            // addFrames reads it.
            public void onPageSelected(int position) {
                mArticlePosition = position;
                mArticle = mArticles.get(mArticlePosition);
                initNewFrame();
                updateSubtitle();
                syncNavButtons();
                stopPlaying();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int arg0) {}

        });

        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup collection, final int position) {

                // Each page is a new web view rendering its article, with image URLs resolved
                // against the local server's base URL.
                ArticleTextWebView webView = new ArticleTextWebView(ArticleViewWeb.this);
                webView.showArticle(mArticles.get(position), mHttpLocalWebServerImages.getBaseUrl());
                // Inserted at index 0, so the newest page is child 0 of the pager.
                collection.addView(webView, 0);

                return webView;

            }

            @Override
            public int getCount() {
                return mArticles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page view itself is the key returned by instantiateItem, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removed pages are not kept; swiping back to a page builds it again.
                container.removeView((View) object);
            }
        };

        mViewSwitcher.setAdapter(adapter);
        // Set after setAdapter, because the pager has no pages to move to before that.
        mViewSwitcher.setCurrentItem(mArticlePosition);
        syncNavButtons();

        // Creates the first player. stopPlaying and onStop later replace it rather than leaving
        // the field null.
        initMediaPlayer();

        ((TextView) this.findViewById(R.id.textview_title)).setText(mItem.getTitle());
        updateSubtitle();
    }

    /**
     * Creates a player and wires its listeners, then assigns it to mMediaPlayer. Callers that
     * replace a player must release the old one themselves through stopMediaPlayer.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();

        // Holds a partial wake lock while playing, so audio keeps going with the screen off; this
        // needs the WAKE_LOCK permission.
        mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                // reset returns the player to idle so the next fetch can call setDataSource.
                // STOPPED makes the next tap fetch the URL again.
                player.reset();
                mMediaPlayerState = MediaPlayerSate.STOPPED;
                mRadioButton.setImageResource(getRadioIconRes());
                mRadioButton.setVisibility(View.VISIBLE);
                mProgressButton.setVisibility(View.GONE);
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, int what, int extra) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is skipped once the activity is finishing or while a call is
                        // active.
                        if (!isFinishing() && AudioServiceUtils.isTelephoneIdle()) {
                            Toast.makeText(ArticleViewWeb.this, getString(R.string.dlg_article_playback_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Returning false makes MediaPlayer also call the completion listener, which
                // resets the player and the button.
                return false;
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Prepared playback is not started once finishing or during a call. start itself
                // is dispatched to the pool, and the UI is updated right away.
                if (!isFinishing() && AudioServiceUtils.isTelephoneIdle()) {
                    GApp.sInstance.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the activity may finish between posting and
                            // running.
                            if (!isFinishing() && null != mMediaPlayer) {
                                mMediaPlayer.start();
                            }
                        }
                    });

                    mRadioButton.setImageResource(R.drawable.radio_pause);
                    mRadioButton.setVisibility(View.VISIBLE);
                    mProgressButton.setVisibility(View.GONE);
                    mMediaPlayerState = MediaPlayerSate.STARTED;
                }
            }
        });

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {}
        });
    }

    /**
     * The subtitle shows the section of the current article's page and is refreshed on each page
     * change.
     */
    private void updateSubtitle() {
        String section = mArticle.getPage().getSection();
        TextView tv_subtitle = (TextView) findViewById(R.id.textview_subtitle);
        tv_subtitle.setText(section);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ends the reading-map pause interval that onPause started.
        stopReadingMapPausingTime();

        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/read/text");

        // Registered on each resume and unregistered in onStop, so calls stop playback only while
        // the screen is visible.
        AudioServiceUtils.listenForIncomingCalls(mIncomingCallsListener);
    }

    @Override
    protected void onPause() {
        // Pausing time starts before super.onPause.
        startReadingMapPausingTime();

        super.onPause();
    }

    /**
     * Swaps the ad slots for the new orientation, then re-lays out every page 125 ms later, so
     * updateView runs after this callback returns rather than inside it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupAdvertisementVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        HandlerHolder.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
                    ((ArticleTextWebView) mViewSwitcher.getChildAt(i)).updateView();
                }

            }
        }, 125);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same exit as the page button: playback stops and the current page number goes back with
        // RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlaying();
            setResult(RESULT_CANCELED, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber",
                    mArticle.getPage().getNumber()));
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Drops audio focus and the call listener, and interrupts any URL fetch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioServiceUtils.abandonAudioFocus(this);
        AudioServiceUtils.stopListeningForCalls();

        // Only a playing player is replaced; a paused player is kept, and the state stays PAUSED.
        if (mMediaPlayer.isPlaying()) {

            final MediaPlayer oldMediaPlayer = mMediaPlayer;

            initMediaPlayer();
            stopMediaPlayer(oldMediaPlayer);

            mMediaPlayerState = MediaPlayerSate.STOPPED;
        }

        if (null != mAudioThread && mAudioThread.isAlive()) {
            mAudioThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The image server and PDF controller are released on destroy, so returning from the
        // background finds them still open.
        if (mHttpLocalWebServerImages != null) {
            mHttpLocalWebServerImages.close();
        }
        // Waits for any loadImage that holds the lock, so the controller is not released while an
        // image is being read.
        synchronized (sPdfControllerLock) {
            if (mPdfController != null) {
                mPdfController.release();
                // Cleared after release, so a later getFile passes null instead of a released
                // controller.
                mPdfController = null;
            }
        }
    }

    /**
     * Static, so the queued task keeps no reference to the activity. Callers must not touch the
     * player after handing it over.
     */
    private static void stopMediaPlayer(final MediaPlayer mediaPlayer) {
        if (null != mediaPlayer) {
            // Removing the error listener first keeps errors raised while stopping from showing
            // the playback-error toast.
            mediaPlayer.setOnErrorListener(null);

            // stop, reset and release run on the pool, off the UI thread.
            GApp.sInstance.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }
    }

    /**
     * Resets the state and the button first, then drops focus and swaps the player. Any exception
     * is swallowed, so the navigation and exit paths that call this always carry on.
     */
    private void stopPlaying() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayerState = MediaPlayerSate.STOPPED;
                mRadioButton.setImageResource(getRadioIconRes());
                mRadioButton.setVisibility(View.VISIBLE);
                mProgressButton.setVisibility(View.GONE);

                AudioServiceUtils.abandonAudioFocus(this);

                // The new player is built before the old one is released, so mMediaPlayer is never
                // left pointing at a released player.
                final MediaPlayer oldMediaPlayer = mMediaPlayer;
                initMediaPlayer();
                stopMediaPlayer(oldMediaPlayer);

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Moves one article forward; it does nothing on the last article.
     */
    public void onShowNextBtnClicked(View view) {
        showNextArticle();
    }

    public void onShowPrevBtnClicked(View view) {
        showPrevArticle();
    }

    /**
     * Moves back one article with an animated scroll; it does nothing at position 0. For example,
     * from position 3 it stops audio, sets 2, updates the buttons and scrolls.
     */
    private void showPrevArticle() {
        if (mArticlePosition > 0) {
            stopPlaying();

            mArticlePosition--;
            syncNavButtons();

            mViewSwitcher.setCurrentItem(mArticlePosition, true);
        }
    }

    /**
     * For example, with 5 articles, position 4 disables next and enables prev; with a single
     * article both are disabled.
     */
    private void syncNavButtons() {
        if (mArticlePosition < mArticles.size() - 1) {
            findViewById(R.id.textview_tbbtn_next).setEnabled(true);
        } else {
            findViewById(R.id.textview_tbbtn_next).setEnabled(false);
        }

        if (mArticlePosition > 0) {
            findViewById(R.id.textview_tbbtn_prev).setEnabled(true);
        } else {
            findViewById(R.id.textview_tbbtn_prev).setEnabled(false);
        }
    }

    private void showNextArticle() {
        if (mArticlePosition < mArticles.size() - 1) {
            stopPlaying();

            mArticlePosition++;
            syncNavButtons();

            mViewSwitcher.setCurrentItem(mArticlePosition, true);
        }
    }

    /**
     * Picks the disabled icon when the item lacks radio, so resetting the icon after a stop keeps
     * the disabled look.
     */
    private int getRadioIconRes() {
        return mItem.isRadioSupported() ? R.drawable.radio : R.drawable.radio_dis;
    }

    /**
     * Three-way toggle. A playing player pauses. STOPPED checks the network and then fetches the
     * URL. Any other state, PAUSED included, resumes with start().
     */
    public void onListenMenuItemChosen() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mMediaPlayerState = MediaPlayerSate.PAUSED;
            mRadioButton.setImageResource(getRadioIconRes());
            mRadioButton.setVisibility(View.VISIBLE);
            mProgressButton.setVisibility(View.GONE);
        } else if (mMediaPlayerState == MediaPlayerSate.STOPPED) {
            // listenToArticle runs only when the checker reports a positive result.
            new NetworkConnectionChecker(this).setPositiveResult(new BaseChecker.OnPositiveResult() {
                @Override
                public void onPositiveResult() {
                    listenToArticle();
                }
            }).check();
        } else {
            mMediaPlayer.start();
            mMediaPlayerState = MediaPlayerSate.STARTED;
            mRadioButton.setImageResource(R.drawable.radio_pause);
            mRadioButton.setVisibility(View.VISIBLE);
            mProgressButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while finishing or during a call. Otherwise it builds the fetch thread, stops
     * any playback, shows the progress indicator and starts the thread.
     */
    private void listenToArticle() {
        if (!isFinishing() && AudioServiceUtils.isTelephoneIdle()) {

            // Only one fetch runs at a time. The old thread is interrupted, and its callback
            // checks the isInterrupted flag of its own thread.
            if (null != mAudioThread && mAudioThread.isAlive()) {
                mAudioThread.interrupt();
            }

            mAudioThread = new Thread() {
                public void run() {
                    // Runs the fetch at audio thread priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                    // Request named "get-article-audio-url", whose body carries the issue id and
                    // the article id as two XML elements.
                    HttpRequestHelper request = new HttpRequestHelper("get-article-audio-url");
                    request.setRequestBody(String.format("<issueid>%s</issueid><articleid>%s</articleid>", mItem.getIssueId(),
                            mArticle.getArticleId()));

                    // The URL is the text of the article-audio-url child. The listener runs on
                    // this fetch thread while the response is parsed in sendRequest.
                    request.getResponseElement().getChild("article-audio-url")
                            .setEndTextElementListener(new EndTextElementListener() {
                                public void end(String body) {
                                    if (!isInterrupted() && !isFinishing()) {
                                        // An empty URL means no stream is available: a tip dialog
                                        // is shown and the radio button comes back.
                                        if (TextUtils.isEmpty(body)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isFinishing()) {
                                                        // The flag makes the OK handler dismiss the dialog
                                                        // at most once; NDWrapper gives the inner class a
                                                        // mutable boolean.
                                                        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                                                        new AlertDialog.Builder(ArticleViewWeb.this)
                                                                .setTitle(R.string.dlg_title_tip)
                                                                .setMessage(R.string.dlg_article_no_streaming)
                                                                .setPositiveButton(R.string.btn_ok,
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(
                                                                                    DialogInterface dialog,
                                                                                    int which) {
                                                                                if (!flag.value) {
                                                                                    flag.value = true;
                                                                                    if (!isFinishing()) {
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                }
                                                                            }
                                                                        }).show();

                                                        mRadioButton.setVisibility(View.VISIBLE);
                                                        mProgressButton.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        } else {
                                            try {
                                                // Audio focus is requested before preparing, and the
                                                // failure path abandons it again.
                                                AudioServiceUtils.requestAudioFocus(ArticleViewWeb.this, mMediaPlayer,
                                                        ArticleViewWeb.this);
                                                // reset puts the shared player back to idle, which
                                                // setDataSource needs.
                                                mMediaPlayer.reset();
                                                mMediaPlayer.setDataSource(GApp.sInstance, Uri.parse(body));
                                                // Returns at once; the prepared listener starts
                                                // playback later.
                                                mMediaPlayer.prepareAsync();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mRadioButton.setVisibility(View.GONE);
                                                        mProgressButton.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Any failure from focus, the data source or the
                                                // prepare resets the player and restores the button.
                                                // The toast appears only when not finishing and no
                                                // call is active.
                                                AudioServiceUtils.abandonAudioFocus(ArticleViewWeb.this);
                                                mMediaPlayer.reset();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isFinishing() && AudioServiceUtils.isTelephoneIdle()) {
                                                            Toast.makeText(ArticleViewWeb.this,
                                                                    getString(R.string.dlg_article_playback_error),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }

                                                        mRadioButton.setImageResource(getRadioIconRes());
                                                        mRadioButton.setVisibility(View.VISIBLE);
                                                        mProgressButton.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });

                    try {
                        request.sendRequest();
                    } catch (SocketTimeoutException e) {

                        // A timeout shows a retry-later dialog. Any other failure is only printed,
                        // and the button is restored without a message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                                    new AlertDialog.Builder(ArticleViewWeb.this)
                                            .setTitle(R.string.error_dialog_title)
                                            .setMessage(R.string.error_contacting_server_retry)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (!flag.value) {
                                                        flag.value = true;
                                                        if (!isFinishing()) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }
                                            }).show();

                                    mRadioButton.setVisibility(View.VISIBLE);
                                    mProgressButton.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Restores the radio button so the user can try again.
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRadioButton.setVisibility(View.VISIBLE);
                                mProgressButton.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };

            // Playback is stopped at once on the UI thread, before the new fetch thread starts.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayerState = MediaPlayerSate.STOPPED;
                mRadioButton.setVisibility(View.VISIBLE);
                mProgressButton.setVisibility(View.GONE);
            }

            // The progress indicator replaces the button until the fetch ends, either in prepare,
            // a dialog, a toast or an error.
            mRadioButton.setVisibility(View.GONE);
            mProgressButton.setVisibility(View.VISIBLE);

            // Started last, after the UI changes, so its UI callbacks run after the progress
            // indicator is shown.
            mAudioThread.start();
        }
    }

    /**
     * Audio-service player state changes are ignored here.
     */
    @Override
    public void audioServiceMediaPlayerStateChanged(MediaPlayer mp) {}

    /**
     * Fills the current frame with one item built from the article's base region id and the fixed
     * values 0, 1, 1.
     */
    @Override
    protected void addFrames() {
        ArticleFrame frame = (ArticleFrame) mCurrentArticleFrame;

        frame.addItem(mArticle.getBaseRegionId(), 0, 1, 1);
    }

    /**
     * Reading-map entity for article reading.
     */
    @Override
    protected ReadingMapEntity initReadingMapEntity() {
        return ReadingMapEntity.createArticleEntity();
    }

    /**
     * Order matters: the frame of the page being left is sent first, then replaced with a fresh
     * frame filled for the new mArticle, and then the playing time restarts.
     */
    private void initNewFrame() {
        sendCurrentFrame();
        mCurrentArticleFrame = new ArticleFrame();

        addFrames();
        startReadingMapPlayingTime();
    }
}
