/*
 * Hosts an HTML article reader with a toolbar and a search box, and swaps it in and out of a host
 * view group with fades. show() moves the controller's current mode to the end of a mode history,
 * resumes the controller, fades this view in and hides the host when the fade ends. hide() first
 * steps back to the previous mode if the history has one. Otherwise it pauses the controller,
 * waits 300 ms, notifies the listener and fades back to the host. Two flags make show and hide
 * ignore calls while a transition runs, and controller callbacks update the toolbar and the
 * history. init must run before show, which uses the host group and, in show(Article), the library
 * item.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.view.ArticleHtmlController.Mode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the controller's listener for mode, page, preview, content, share and listen events, and
 * as the search listener that runs searches typed into the search box.
 */
@TargetApi(11)
public class ArticleHtmlWebViewRoot extends LinearLayout implements ArticleHtmlController.Listener, SearchLayout.SearchListener {
    /**
     * Fade length in milliseconds for both show and hide; it is also the delay passed to
     * schedulePreviewLoaded after a fade out.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Set by the host to receive onHide and onPreviewLoaded; every use checks it for null, since
     * it is cleared on detach.
     */
    public Listener listener;
    private SearchLayout searchControll;
    /**
     * Host view that this one is swapped with: made visible when hiding and invisible once the
     * fade in ends; init substitutes a new LinearLayout when given null.
     */
    private ViewGroup viewGroup;

    /**
     * True from the start of show() until its fade in ends; while this or the hide flag is set,
     * show() and hide() return without doing anything.
     */
    private volatile boolean startedHandleShow;
    /**
     * Set when hide() starts its delayed task and cleared when the fade out ends, or inside the
     * task itself when no fade runs.
     */
    private volatile boolean startedHandleHide;
    private ArticleHtmlWebView mArticleHTMLWebView;
    private final Handler mHandler = new Handler();
    private TextView textview_title;
    private View mToolbar;
    private MyLibraryItem mItem;
    private View mActionButton;
    /**
     * Holds each mode at most once, most recent last, because show() and onModeChanged remove
     * every copy before appending; hide() steps back using the second to last entry.
     */
    private List<Mode> mModeHistoryList = new ArrayList<Mode>();
    /**
     * Passed as the finish argument of hide() by the my library button and the Escape key; when
     * true, no fade back to the host runs.
     */
    private boolean mMyLibraryClickFinish = true;


    /**
     * Delegates to the web view, so it only works after the layout has been inflated, which the
     * constructor does.
     */
    public ArticleHtmlController getArticleController() {
        return mArticleHTMLWebView.getArticleController();
    }

    public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(LayoutInflater.from(context), this);
    }

    /**
     * Inflates article_view_html directly into this layout and wires the search box and toolbar
     * buttons to the controller or to hide().
     */
    private View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.article_view_html, viewGroup, true);
        searchControll = (SearchLayout) view.findViewById(R.id.search_keyword_html5);
        searchControll.setVisibility(GApp.sInstance.getAppConfiguration().isOfflineMode() ? INVISIBLE : VISIBLE);
        searchControll.getController().setListener(this);
        // Each text change is pushed to the controller as the highlight term, so matches update
        // while typing; nothing happens if the web view or its controller is missing.
        searchControll.getSearchView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null) {
                    if (s != null) {
                        mArticleHTMLWebView.getArticleController().setHighlight(s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The search box ends up visible only when smart search is enabled, whatever the offline
        // setting gave it above.
        searchControll.setVisibility(GApp.sInstance.getAppConfiguration().isSmartSearchEnabled() ? VISIBLE : INVISIBLE);
        mToolbar = view.findViewById(R.id.textview_toolbar);
        // The my library button hides using mMyLibraryClickFinish, so by default the listener is
        // told to finish and no fade back is started.
        view.findViewById(R.id.textview_tbbtn_page_my_library).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(mMyLibraryClickFinish, false);
            }
        });
        textview_title = (TextView) view.findViewById(R.id.textview_title);
        mArticleHTMLWebView = (ArticleHtmlWebView) view.findViewById(R.id.articleHtmlWebView);
        // The page button calls hide(false, false), which either steps back one mode or fades back
        // to the host.
        view.findViewById(R.id.textview_tbbtn_page).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                }
        );
        view.findViewById(R.id.textview_tbbtn_font).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mArticleHTMLWebView.getArticleController().showFontMenu();
                    }
                }
        );

        mActionButton = view.findViewById(R.id.textview_tbbtn_actions);
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionMenu(v);
            }
        });

        // The reload button is only shown in debug mode; its click handler below asks the
        // controller for a full reload.
        if(!GApp.sInstance.getUserSettings().isDebugMode()) {
            view.findViewById(R.id.textview_tbbtn_reload).setVisibility(GONE);
        }
        view.findViewById(R.id.textview_tbbtn_reload).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mArticleHTMLWebView.getArticleController().full_reload();
                    }
                }
        );
        setBackgrounds();
        view.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The page button starts hidden; onModeChanged makes it visible once the controller
        // reports a mode.
        setPageButtonVisibility(View.GONE);
        return view;
    }

    public void setMyLibraryClickFinish(boolean mMyLibratyClickFinish) {
        this.mMyLibraryClickFinish = mMyLibratyClickFinish;
    }

    public void setPageButtonVisibility(int visible) {
        findViewById(R.id.textview_tbbtn_page).setVisibility(visible);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both are dropped on detach so pending hide callbacks do not reach a gone listener or
        // host; those callbacks check listener for null, and the hide callback also checks viewGroup.
        listener = null;
        viewGroup = null;
        super.onDetachedFromWindow();
    }

    private ViewGroup getView() {
        return this;
    }

    /**
     * Opens in SmartFlow mode with empty text.
     */
    public void init(ViewGroup viewGroup, MyLibraryItem item, Issue layout) {
        init(viewGroup, item, layout, Mode.SmartFlow, "");
    }

    public void init(ViewGroup viewGroup, MyLibraryItem item, Issue layout, Mode mode, String text) {
        mItem = item;
        this.viewGroup = viewGroup;
        if (this.viewGroup == null) {
            this.viewGroup = new LinearLayout(getContext());
        }
        // Both views in the cross fade keep their animation drawing cache.
        this.viewGroup.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
        getView().setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);

        // The toolbar title is the item title in SmartFlow and the search results string in any
        // other mode.
        if(mode.equals(Mode.SmartFlow)) {
            textview_title.setText(item.getTitle());
        } else {
            textview_title.setText(R.string.search_results);
        }

        // In SmartFlow the action button is disabled when offline, or when the item's language has
        // no translation support and the item has no radio support.
        if(item != null && mode.equals(Mode.SmartFlow) && (!NetworkConnectionChecker.isNetworkAvailable() ||
                    (!TranslationLanguages.supportTranslation(item.getLayout().getLanguageCode()) && !mItem.isRadioSupported())) ) {
            mActionButton.setEnabled(false);
        }
        if(!mode.equals(Mode.SmartFlow)) {
            mActionButton.setVisibility(View.GONE);
        }

        // Passes this view as the controller listener, so mode, page and preview callbacks arrive
        // here.
        mArticleHTMLWebView.init(item, layout, this, mode);
    }

    public void hide() {
        hide(false, false);
    }

    /**
     * Returns at once if there is no controller, or if either transition flag is set.
     */
    public void hide(final boolean finish, final boolean zoomArticle) {
        if (mArticleHTMLWebView == null || mArticleHTMLWebView.getArticleController() == null) {
            return;
        }
        if (!startedHandleHide && !startedHandleShow) {
            // Go back to the previous mode instead of closing the view
            if(mModeHistoryList.size() > 1) {
                // Example: history [SmartFlow, Search] has size 2, so remove(0) returns SmartFlow
                // and the controller switches to it with empty params; the list is cleared and
                // this view stays visible.
                getArticleController().switchToMode(mModeHistoryList.remove(mModeHistoryList.size()-2), new SearchDbAdapter.SearchParams());
                mModeHistoryList.clear();
                return;
            } else {
                mModeHistoryList.clear();
            }

            // The controller is paused before the listener is told and the view fades.
            mArticleHTMLWebView.getArticleController().pause(true);
            startedHandleHide = true;
            // The article is read now, before the delay, so the listener gets the one shown when
            // hide was requested.
            final Article article = mArticleHTMLWebView.getArticleController().getArticle();

            searchControll.hideKeyboard();
            // Runs on the looper of the calling thread, 300 ms after the keyboard is hidden, and
            // then calls the listener before any fade.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHide(article, finish, zoomArticle);
                    }
                    // The host is made visible underneath first, so it shows through as this view
                    // fades from opaque to transparent.
                    if (!finish && viewGroup != null) {
                        viewGroup.setVisibility(VISIBLE);
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(ANIMATION_DURATION);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Once faded out, a preview load is scheduled, the flag is cleared
                                // and this view is set invisible so it does not reappear once the
                                // animation is gone.
                                mArticleHTMLWebView.getArticleController().schedulePreviewLoaded(ANIMATION_DURATION);
                                startedHandleHide = false;
                                getView().setVisibility(INVISIBLE);
                            }
                        });
                        getView().clearAnimation();
                        getView().startAnimation(anim);
                    } else {
                        // No fade when finishing or once the host is gone, so the flag is cleared here; without this, later
                        // show() and hide() calls would be ignored for good.
                        startedHandleHide = false;
                    }
                }
            }, 300);
        }
    }

    /**
     * Builds params that target the given article, restores the search text and title, shows the
     * action button and switches the controller to SmartFlow before fading in.
     */
    public void show(Article article) {
        SearchDbAdapter.SearchParams params = new SearchDbAdapter.SearchParams();
        params.setArticle(article);

        searchControll.restoreText();
        textview_title.setText(mItem.getTitle());
        mActionButton.setVisibility(View.VISIBLE);
        mArticleHTMLWebView.getArticleController().switchToMode(Mode.SmartFlow, params);
        show();
    }

    public void show() {
        // Ignored while a transition runs; show(Article) has already switched modes by the time
        // this check is reached.
        if (startedHandleShow || startedHandleHide)
            return;

        // remove(Object) drops only the first match, so the loop removes every copy before the
        // current mode is appended at the end.
        while(mModeHistoryList.contains(mArticleHTMLWebView.getArticleController().getMode())) {
            mModeHistoryList.remove(mArticleHTMLWebView.getArticleController().getMode());
        }
        mModeHistoryList.add(mArticleHTMLWebView.getArticleController().getMode());

        searchControll.disable(2000);
        searchControll.hideKeyboard();
        startedHandleShow = true;
        // Resumes the controller that hide() paused.
        mArticleHTMLWebView.getArticleController().pause(false);
        // Set visible before the fade starts, so the animation is drawn from alpha 0.
        getView().setVisibility(VISIBLE);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(ANIMATION_DURATION);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The host is hidden only after the fade in ends, so it stays behind this view
                // during the whole animation.
                startedHandleShow = false;
                viewGroup.setVisibility(INVISIBLE);
            }
        });
        getView().clearAnimation();
        getView().startAnimation(anim);

        // Re-applies the current search box text as the highlight term when smart search is
        // enabled.
        if (GApp.sInstance.getAppConfiguration().isSmartSearchEnabled()) {
            mArticleHTMLWebView.getArticleController().setHighlight(searchControll.getSearchView().getText().toString());
        }
    }

    /**
     * Forwards the reload flag to the controller, or does nothing if the web view or controller is
     * missing.
     */
    public void updatePage(boolean reload) {
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null) {
            mArticleHTMLWebView.getArticleController().updatePage(reload);
        }
    }

    /**
     * Stacks three layers, each with 4 px radii on the top left and top right corners and square
     * bottom corners. The first is a vertical gradient from light to darker grey. The second and
     * third are rings whose inset leaves a 1 px band at the top in light grey and at the bottom in
     * dark grey, with hairlines on the other sides.
     */
    private void setBackgrounds() {
        Drawable[] layers = new Drawable[3];
        float[] radius4direction = new float[]{4, 4, 4, 4, 0, 0, 0, 0};
        ShapeDrawable shape0 = new ShapeDrawable(new RoundRectShape(radius4direction, null, null));
        shape0.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height,
                        0xffd4d4d4, 0xffababab,
                        Shader.TileMode.CLAMP);
            }
        });
        layers[0] = shape0;
        ShapeDrawable shape1 = new ShapeDrawable(new RoundRectShape(radius4direction, new RectF(0.1f, 1, 0.1f, 0.1f), radius4direction));
        shape1.getPaint().setColor(0xfff2f2f2);
        layers[1] = shape1;
        ShapeDrawable shape2 = new ShapeDrawable(new RoundRectShape(radius4direction, new RectF(0.1f, 0.1f, 0.1f, 1), radius4direction));
        shape2.getPaint().setColor(0xff939393);
        layers[2] = shape2;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        mToolbar.setBackgroundDrawable(layerDrawable);
    }

    @Override
    public void onShareClick(Sharing.ShareService service, Article article) {
        // The context is cast to Activity, so this view must live in an Activity. A null service
        // opens the selector dialog, which is given the negated hide-sharing setting; otherwise
        // the named service is used directly.
        Sharing sh = new Sharing((Activity) getContext(), article);
        if (service == null)
            sh.showSelectorDialog(!GApp.sInstance.getAppConfiguration().isHideSharing());
        else
            sh.share(service);

    }

    @Override
    public void onContentClick(final boolean show) {
        // Posted to the handler created with this view, so the toolbar animations run on that
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        });
    }

    @Override
    public void onPageChanged() {
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null) {
            // A preview load is scheduled 1000 ms ahead only while this view is not visible.
            if (getView() != null && getView().getVisibility() != VISIBLE) {
                mArticleHTMLWebView.getArticleController().schedulePreviewLoaded(1000);
            }
        }
    }

    @Override
    public void onPreviewClick(final boolean zoomArticle) {
        // getHandler() is null unless the view is attached to a window, so this callback relies on
        // being attached.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                hide(false, zoomArticle);
            }
        });
    }

    /**
     * Does nothing when offline. It checks the catalog's current item, not mItem, and adds a
     * listen entry if radio is supported and a translate entry if a translation service exists,
     * the language is supported and translation is not disabled. With no entries no popup is
     * shown.
     */
    private void showActionMenu(View anchor) {
        if(NetworkConnectionChecker.isNetworkAvailable()) {

            final MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().getCurrent();
            final LinkedList<String> itemsList = new LinkedList<String>();

            /* decision radio-translate button to show */
            if (NetworkConnectionChecker.isNetworkAvailable() && item.isRadioSupported()) {
                /* Add listen button */
                itemsList.add(GApp.sInstance.getString(R.string.btn_listen));
            }
            if (Service.explicitServiceExists() &&
                            TranslationLanguages.supportTranslation(item.getLayout().getLanguageCode()) &&
                            !item.isTranslationDisabled()
                    ) {
                itemsList.add(GApp.sInstance.getString(R.string.translate));
            }
            if(itemsList.size() == 0)
                return;
            String items[] = itemsList.toArray(new String[itemsList.size()]);
            // Each entry's enabled state is checked again against the network and radio support
            // whenever the list asks, so it can differ from when the list was built.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_selectable_list_item, items) {
                @Override
                public boolean isEnabled(int position) {
                    if (GApp.sInstance.getString(R.string.btn_listen).equals(itemsList.get(position))) {
                        if (NetworkConnectionChecker.isNetworkAvailable() && item.isRadioSupported())
                            return true;
                        return false;
                    }
                    if (GApp.sInstance.getString(R.string.translate).equals(itemsList.get(position))) {
                        if (NetworkConnectionChecker.isNetworkAvailable())
                            return true;
                        else
                            return false;
                    }
                    return super.isEnabled(position);
                }
            };

            final ListPopupWindow select = new ListPopupWindow(getContext());
            select.setAnchorView(anchor);
            select.setAdapter(adapter);
            select.setModal(true);
            // 200 density-independent pixels converted to pixels; at density 2.0 that is 400 px.
            select.setWidth((int) (200 * GApp.sInstance.getResources().getDisplayMetrics().density));
            select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    select.dismiss();
                    // The radio intent gets the first article id of the current page only when the
                    // page number is above 1 and the page has articles. Example: page 3 with
                    // articles adds the extra, page 1 does not. Any exception is swallowed and the
                    // intent starts without the extra.
                    if (GApp.sInstance.getString(R.string.btn_listen).equals(itemsList.get(pos))) {
                        Intent radioIntent = GApp.sInstance.getPageController()
                                .getRadio(item.getTitle(), item.getCid(), item.getIssueDateString());
                        try {
                            List<Article> articles = mItem.getLayout().getPage(mItem.getCurrentPageNumber()).getArticles();
                            if (articles != null && articles.size() > 0 && mItem.getCurrentPageNumber() > 1)
                                radioIntent.putExtra("issue_article_id", articles.get(0).getArticleId());
                        }catch (Exception ex){}
                        getContext().startActivity(radioIntent);
                    } else if (GApp.sInstance.getString(R.string.translate).equals(itemsList.get(pos))) {
                        mArticleHTMLWebView.getArticleController().showTranslateMenu();

                    }
                }
            });
            // The controller's own menus are closed before the popup opens.
            this.mArticleHTMLWebView.getArticleController().hideAllMenus();
            select.show();
        }
    }

    @Override
    public void onListenClick(Article article) {
        // This local shadows the field and takes the item from the article's own issue, and the
        // article id is always added.
        MyLibraryItem mItem = article.getIssue().getMyLibraryItem();
        Intent radioIntent = GApp.sInstance.getPageController()
                .getRadio(mItem.getTitle(), mItem.getCid(), mItem.getIssueDateString());
        radioIntent.putExtra("issue_article_id", article.getArticleId());
        getContext().startActivity(radioIntent);
    }

    /**
     * Also hides the preview. Over 300 ms alpha goes from 1 to 0 while the toolbar slides up by
     * its height, for example alpha 0.5 and -24 px at the halfway point of a 48 px bar. It is set
     * GONE at the end and nothing runs if it is already gone.
     */
    private void hideToolbar() {
        mArticleHTMLWebView.article_html_preview.show(false);
        if (mToolbar.getVisibility() != View.GONE) {
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float time, Transformation trans) {
                    super.applyTransformation(time, trans);
                    trans.setAlpha(1 - time);
                    trans.getMatrix().setTranslate(0, -time * mToolbar.getHeight());
                }

            };
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mToolbar.setVisibility(View.GONE);
                }
            });
            anim.setDuration(300);
            mToolbar.startAnimation(anim);
        }
    }

    /**
     * Also shows the preview. The toolbar is made visible when the animation starts and slides
     * from minus its height to 0; at time 0.25 on a 48 px bar alpha is 0.25 and the offset is -36
     * px.
     */
    private void showToolbar() {
        mArticleHTMLWebView.article_html_preview.show(true);
        if (mToolbar.getVisibility() != View.VISIBLE) {
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float time, Transformation trans) {
                    super.applyTransformation(time, trans);
                    trans.setAlpha(time);
                    trans.getMatrix().setTranslate(0, mToolbar.getHeight() * (time - 1));
                }
            };
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mToolbar.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
            });
            anim.setDuration(300);
            mToolbar.startAnimation(anim);
        }
    }

    /**
     * onHide gets the article captured when hide began plus the finish and zoom flags;
     * onPreviewLoaded receives bitmaps forwarded from the controller.
     */
    public interface Listener {
        void onHide(Article article, boolean finish, boolean zoomArticle);

        void onPreviewLoaded(Bitmap bitmap);
    }

    @Override
    public void onPreviewLoaded(Bitmap bitmap) {
        if (listener != null) {
            listener.onPreviewLoaded(bitmap);
        }
    }

    @Override
    public void onModeChanged(ArticleHtmlController.Mode mode) {
        while(mModeHistoryList.contains(mode)) {
            mModeHistoryList.remove(mode);
        }
        mModeHistoryList.add(mode);
        TextView textView = ((TextView) mToolbar.findViewById(R.id.textview_tbbtn_page));
        textView.setVisibility(VISIBLE);
        TextView textView_my_library = (TextView) mToolbar.findViewById(R.id.textview_tbbtn_page_my_library);
        if (mode == ArticleHtmlController.Mode.Search) {
            textView.setText(R.string.btn_back);
            textView_my_library.setVisibility(View.GONE);
        } else if (mode == ArticleHtmlController.Mode.SmartFlow) {
            textView.setText(R.string.btn_page);
            textView_my_library.setText(R.string.main_my_library);
            textView_my_library.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateSearchText(String text) {
        // Mirrors text from the controller into the search box, passing false for its second
        // argument.
        searchControll.setText(text, false);
    }

    @Override
    public boolean searchText(SearchDbAdapter.SearchParams params) {
        try {
            textview_title.setText(GApp.sInstance.getString(R.string.search_results));
            mArticleHTMLWebView.getArticleController().switchToMode(ArticleHtmlController.Mode.Search, params);
            searchControll.setText(params.getText(), false);
            if (!TextUtils.isEmpty(params.getText())) {
                searchControll.expend(true, false);
            } else {
                searchControll.expend(false, false);
            }
            mActionButton.setVisibility(View.GONE);
        } finally {
            searchControll.hideKeyboard();
        }
        return true;
    }

    public void restoreText() {
        searchControll.restoreText();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch(keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                hide(mMyLibraryClickFinish, false);
                ret = true;
                break;
            default: {
                ret = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return ret;
    }


}
