/*
 * Provides a search field that widens into an expanded state on click or focus and shows a popup
 * drop-down of grouped results below it. Text changes while expanded ask the SearchController for
 * results for the trimmed text, passing this layout as the SearchHintListener, and
 * onSearchComplete is where the popup list is built, sized and shown. The inner adapter splits the
 * rows that fit in the space below the field between sources, suggestions and history, using a
 * share table chosen by how much text is typed, and then appends link rows. The flags
 * mEnableDropDown, mIsExpended, isDisplaying and mIsDetached are shared by the listeners,
 * animations and delayed runnables and decide whether a popup may appear. Picking a row, pressing
 * enter or dismissing the popup usually hides the keyboard and briefly disables the field so that
 * a late result cannot reopen the popup.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchLayout extends RelativeLayout implements SearchController.SearchHintListener {

    private SearchEditText mSearchView;
    private View autoCompleteClose;
    /**
     * When false, text changes do not request a drop-down; setText lowers it only for the length
     * of one programmatic change.
     */
    private boolean mHandleTextChanged = true;
    private PopupWindow mPopup;
    private PopupAdapter mAdapter;
    private ListView mDropDownList;
    /**
     * Gate checked before any drop-down is requested or shown; disable() clears it and a delayed
     * runnable restores it.
     */
    private boolean mEnableDropDown = true;
    private SearchController mSearchController;
    /**
     * Set once the popup has been shown by onSearchComplete and cleared on dismissal;
     * isPopupShowing reports this flag rather than asking the PopupWindow.
     */
    private boolean isDisplaying;
    /**
     * Set in onDetachedFromWindow so that a result arriving after detachment dismisses the popup
     * instead of showing it over a dead window.
     */
    private boolean mIsDetached;
    /**
     * True while the field is in its wide state; expend() only animates when the requested state
     * differs from this.
     */
    private boolean mIsExpended;
    private SearchAdvanced searchAdvanced;

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.search_layout, this);

        if (!isInEditMode()) {
            mPopup = new PopupWindow(context, attrs);
            mAdapter = new PopupAdapter(this);
            mSearchView = (SearchEditText) findViewById(R.id.autoCompleteTextView);

            mSearchView.listener = new SearchEditText.SearchEditTextLister() {

                @Override
                public void setFrame(int l, int t, int r, int b) {
                    if (mPopup.isShowing()) {
                        // Keeps the popup as wide as the field whenever the field's frame changes;
                        // a height of -1 leaves the popup height unchanged.
                        mPopup.update(mSearchView, r - l, -1);
                    }
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    boolean handled = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter or D-pad centre ends editing: focus is dropped, then
                            // startSearch(true) hides the keyboard, closes the drop-down and runs
                            // the search.
                            mSearchView.clearFocus();
                            handled = true;
                            startSearch(true);
                            break;
                        default:
                            break;
                    }

                    return handled;
                }

                @Override
                public void onLoseFocus() {

                }

                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    if (isPopupShowing()) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Back while the popup is open is left to the IME (the method returns
                            // false); after 100 ms, if the popup is still marked as showing, it is
                            // rebuilt for the current results.
                            getHandler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (isPopupShowing()) {
                                        onSearchComplete();
                                    }
                                }
                            }, 100);
                        }
                    }
                    return false;
                }
            };
            int inputType = mSearchView.getInputType();
            // The auto-complete flag is added only for plain text input, so the IME will accept
            // the completions pushed in buildDropDown.
            if ((inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT) {
                inputType |= EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                mSearchView.setRawInputType(inputType);
            }

            mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    isDisplaying = false;

                    // Closing the popup with an empty field collapses it; with text left in it
                    // only the keyboard is hidden, so the field stays wide.
                    if (mSearchView.getText().toString().trim().length() == 0) {
                        expend(false);
                    } else {
                        hideKeyboard();
                    }

                    // Every dismissal blocks new drop-downs for one second, including dismissals
                    // caused by showDropDown(false).
                    disable(1000);
                }
            });

            mSearchController = new SearchController((Activity) context);

            autoCompleteClose = findViewById(R.id.autoCompleteClose);
            autoCompleteClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsExpended) {
                        expend(false);
                    }

                    // Clearing the text fires the text watcher, which hides this close button
                    // again.
                    mSearchView.setText("");
                }
            });
            autoCompleteClose.setVisibility(View.INVISIBLE);

            mSearchView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Static, so the last typed text is shared by all instances and outlives this
                    // view; restoreText reads it back.
                    LAST_TYPED_TEXT = s.toString();

                    int visibility = s.toString().trim().length() == 0 ? View.INVISIBLE : View.VISIBLE;
                    if (visibility != autoCompleteClose.getVisibility()) {
                        autoCompleteClose.setVisibility(visibility);
                    }

                    // Programmatic changes made through setText(text, false) and changes while
                    // collapsed do not request a drop-down.
                    if (mHandleTextChanged && mIsExpended) {
                        showDropDown(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mSearchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });

            mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    // The listener removes itself on its first call, so only the first focus gain
                    // opens the field; after that only clicks do.
                    mSearchView.setOnFocusChangeListener(null);

                    if (hasFocus) {
                        handleClick();
                    }
                }
            });
        }
    }

    /**
     * Rows are sections (history, issues, suggestions); the four columns are chosen by min(3, text
     * length) and each column sums to 1. With an empty field all the space goes to history; with
     * three or more characters history gets 0.2 and the other two 0.4 each.
     */
    private static final float[][] ITEMS_COUNT_LIMIT;
    private static final int INDEX_SUGGESTION = 2;
    private static final int INDEX_ISSUES = 1;
    private static final int INDEX_HISTORY = 0;
    /**
     * Updated on every text change, including programmatic ones.
     */
    private static String LAST_TYPED_TEXT = "";
    static {

        ITEMS_COUNT_LIMIT = new float[3][4];

        ITEMS_COUNT_LIMIT[INDEX_HISTORY] = new float[] { 1f, 0.5f, 0.25f, 0.2f };
        ITEMS_COUNT_LIMIT[INDEX_ISSUES] = new float[] { 0f, 0.25f, 0.25f, 0.4f };
        ITEMS_COUNT_LIMIT[INDEX_SUGGESTION] = new float[] { 0f, 0.25f, 0.5f, 0.4f };
    }

    /**
     * Puts the last typed text back into the field and matches the expanded state to it (expanded
     * for text, collapsed for empty) without opening the drop-down, then keeps the field disabled
     * for two seconds. Does nothing if the field already holds that text.
     */
    public void restoreText() {
        if (!mSearchView.getText().toString().equals(LAST_TYPED_TEXT)) {
            disable(2000);
            setText(LAST_TYPED_TEXT, false);

            if (TextUtils.isEmpty(LAST_TYPED_TEXT)) {
                if (mIsExpended) {
                    expend(false);
                }
            } else {
                if (!mIsExpended) {
                    expend(true);
                }
            }
        }
    }

    /**
     * The equality check avoids firing the text watcher for no change, and the finally block
     * restores mHandleTextChanged even if setText throws, so later typing still opens the
     * drop-down.
     */
    public void setText(String text, boolean showPopup) {
        mHandleTextChanged = showPopup;
        try {
            if (!mSearchView.getText().toString().equals(text)) {
                mSearchView.setText(text);
            }
        } finally {
            mHandleTextChanged = true;
        }

    }

    /**
     * Disables the field, this layout, long clicks and drop-down requests for the given
     * milliseconds. Each call posts its own re-enable, so with overlapping calls the first
     * runnable to fire turns everything back on.
     */
    public void disable(long time) {
        mEnableDropDown = false;

        mSearchView.setEnabled(false);
        setEnabled(false);

        setLongClickable(false);

        HandlerHolder.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setLongClickable(true);
                mEnableDropDown = true;
                setEnabled(true);
                mSearchView.setEnabled(true);
            }
        }, time);
    }

    /**
     * Ignored while disabled; a collapsed field expands, which shows the drop-down once its
     * animation ends, and an expanded one requests the drop-down directly.
     */
    private void handleClick() {
        if (mEnableDropDown) {
            if (!mIsExpended) {
                expend(true);
            } else {
                showDropDown(true);
            }
        }
    }

    public SearchController getController() {
        return mSearchController;
    }

    public EditText getSearchView() {
        return mSearchView;
    }

    public void expend(boolean expend) {
        expend(expend, true);
    }

    /**
     * Animates this layout's width over 500 ms from the field's current measured width to the
     * search_max_width or search_min_width dimension, and fillAfter keeps the final width.
     * Expanding shows the drop-down when the animation ends, but only if requested and the layout
     * is still enabled then; collapsing hides the keyboard when it ends.
     */
    public void expend(boolean expend, final boolean showDropDown) {
        if (mIsExpended != expend) {
            // The cursor shows only in the expanded state.
            mSearchView.setCursorVisible(expend);

            mIsExpended = expend;

            int maxWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.search_max_width);
            int minWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.search_min_width);

            if (expend) {
                SearchFieldAnimation animation = new SearchFieldAnimation(this, mSearchView.getMeasuredWidth(), maxWidth);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (showDropDown && mEnableDropDown && isEnabled()) {
                            showDropDown(true);
                        }
                        mSearchView.forceLayout();
                    }
                });
                animation.setDuration(500);
                animation.setFillAfter(true);
                startAnimation(animation);
            } else {
                SearchFieldAnimation animation = new SearchFieldAnimation(this, mSearchView.getMeasuredWidth(), minWidth);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideKeyboard();
                    }
                });

                animation.setDuration(500);
                animation.setFillAfter(true);

                startAnimation(animation);
            }
        }
    }

    /**
     * Showing lazily creates the SearchAdvanced used by the advanced search row, brings up the
     * keyboard and asks the controller for results for the trimmed text; the popup itself appears
     * only in onSearchComplete. Hiding collapses an empty field, dismisses the popup (which runs
     * its dismiss listener) and drops the list so that buildDropDown inflates a fresh one next
     * time.
     */
    public void showDropDown(boolean show) {
        if (show) {
            if (searchAdvanced == null) {
                searchAdvanced = new SearchAdvanced(mSearchController, getContext());
            }

            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);

            mSearchController.requestShowDropDown(this, mSearchView.getText().toString().trim());
        } else {
            if (mSearchView.getText().toString().trim().length() == 0 && mIsExpended) {
                expend(false);
            }

            mPopup.dismiss();
            mPopup.setContentView(null);

            mDropDownList = null;

            isDisplaying = false;
        }
    }

    /**
     * The keyboard is hidden both before and after the drop-down is dismissed, since dismissal can
     * shift focus and the keyboard state.
     */
    private void startSearch(boolean hide) {
        hideKeyboard();
        if (hide) {
            showDropDown(false);
            hideKeyboard();
        }

        startSearch();
    }

    /**
     * A blank field (after trimming) starts no search.
     */
    private void startSearch() {
        String word = mSearchView.getText().toString().trim();
        if (word.length() == 0) {
            return;
        }

        SearchDbAdapter.SearchParams searchParams = new SearchDbAdapter.SearchParams(word);

        if (mSearchController != null) {
            mSearchController.searchArticle(searchParams);
        }
    }

    public boolean isPopupShowing() {
        return isDisplaying;
    }

    public void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    /**
     * Builds and shows the popup only when this layout is enabled, drop-downs are allowed, the
     * view is attached and the activity is not finishing; otherwise any open popup is dismissed.
     * The popup height is the list's unconstrained measured height, and popup settings are applied
     * only when it is first shown.
     */
    @Override
    public void onSearchComplete() {
        if (isEnabled() && mEnableDropDown && !mIsDetached && !((Activity) getContext()).isFinishing()) {
            int height = buildDropDown();

            mAdapter.notifyDataSetChanged();

            if (!mPopup.isShowing()) {
                mPopup.setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopup.setHeight(height);
                mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                mPopup.setOutsideTouchable(true);
                mPopup.setTouchable(true);

                mPopup.showAsDropDown(mSearchView);
                // Focus moves to the list only when the popup first opens, not on later refreshes.
                mDropDownList.requestFocus();
            }

            isDisplaying = true;
        } else {
            mPopup.dismiss();
        }
    }

    /**
     * Creates the list the first time or after showDropDown(false) cleared it, and returns its
     * measured height for the popup.
     */
    private int buildDropDown() {
        if (mDropDownList == null) {
            mDropDownList = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.search_list, null);
            mDropDownList.setAdapter(mAdapter);
            mDropDownList.setVerticalFadingEdgeEnabled(true);
            mDropDownList.setDivider(null);
            mDropDownList.setDividerHeight(0);
            mPopup.setContentView(mDropDownList);
        }

        mDropDownList.setAdapter(mAdapter);

        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Set suggestions to the IME
        if (inputManager != null) {
            // At most 20 entries go to the IME; header rows are skipped because only
            // SearchListItem rows qualify, and each completion's id and position are the row's
            // adapter position.
            int count = Math.min(mAdapter.getCount(), 20);
            ArrayList<CompletionInfo> completions = new ArrayList<CompletionInfo>();
            for (int i = 0; i < count; i++) {
                if (completions.size() >= 20)
                    break;

                if (!mAdapter.isEnabled(i))
                    continue;

                Object item = mAdapter.getItem(i);
                long id = mAdapter.getItemId(i);
                if (item instanceof SearchListItem) {
                    TextView textView = ((SearchListItem) item).txtTitle;

                    completions.add(new CompletionInfo(id, i, textView.getText().toString()));
                }
            }

            inputManager.displayCompletions(mSearchView, completions.toArray(new CompletionInfo[completions.size()]));
        }

        // Measuring with unspecified specs gives the list's natural height with no upper bound.
        mDropDownList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return mDropDownList.getMeasuredHeight();
    }

    /**
     * Holds ready-made row views rather than data, so getView returns the stored view for each
     * position and ignores convertView.
     */
    private class PopupAdapter extends BaseAdapter {
        private final List<View> mViews = new ArrayList<View>();
        private final View mParentView;

        public PopupAdapter(View view) {
            mParentView = view;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object getItem(int position) {
            return mViews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mViews.get(position);
        }

        /**
         * Hands out itemsCount slots in rounds. In each pass section i is offered (int)(remaining
         * * limits[i]); it takes the offer if it has more items left in def, otherwise it takes
         * all it has left. Passes repeat until one changes nothing or no slots remain. The
         * caller's def is changed to the leftover counts. Example: 10 slots, def {2, 6, 8}, limits
         * {0.5, 0.25, 0.25}: pass one gives {2, 2, 1} and leaves 5, pass two gives {0, 1, 1} and
         * leaves 3, and pass three offers 0s and stops, so the result is {2, 3, 2}. Zero or fewer
         * slots give all zeros.
         */
        private int[] calculateItemsCount(float[] limits, int def[], int itemsCount) {
            int out[] = new int[limits.length];

            int tmp;
            do {
                tmp = itemsCount;
                for (int i = 0; i < out.length && itemsCount > 0; i++) {
                    int pass_value = (int) (itemsCount * limits[i]);

                    if (def[i] > pass_value) {
                        def[i] = def[i] - pass_value;
                        out[i] += pass_value;
                        itemsCount -= pass_value;
                    } else {
                        itemsCount -= def[i];
                        out[i] += def[i];
                        def[i] = 0;
                    }
                }
            } while (tmp != itemsCount && itemsCount > 0);

            return out;
        }

        @Override
        public void notifyDataSetChanged() {
            Rect displayRect = new Rect();
            mParentView.getWindowVisibleDisplayFrame(displayRect);
            // The space available is the distance from the layout's bottom to the bottom of the
            // visible window frame.
            int maxHeight = displayRect.bottom - mParentView.getBottom();
            // Uses the untrimmed length, capped at 3, as the column index into ITEMS_COUNT_LIMIT.
            int word_length = Math.min(3, mSearchView.getText().toString().length());
            int item_height = getResources().getDimensionPixelSize(R.dimen.search_list_item_height);
            SearchController.SearchResultItems searchResultItems = mSearchController.getSearchItems();

            if (searchResultItems == null)
                return;

            // Results for text other than the current trimmed text are ignored, and the rows built
            // for the previous results stay as they are.
            if (!mSearchView.getText().toString().trim().equals(searchResultItems.mSearchText))
                return;

            int[] def = new int[3];
            def[INDEX_HISTORY] = searchResultItems.getHistoryItems().size();
            def[INDEX_SUGGESTION] = searchResultItems.getSuggestionItems().size();
            def[INDEX_ISSUES] = searchResultItems.getIssueItems().size();

            float[] limit = new float[3];
            for (int j = 0; j < 3; j++) {
                limit[j] = ITEMS_COUNT_LIMIT[j][word_length];
            }
            // Four rows are subtracted from the rows that fit; for example 1200 px of space with
            // 100 px rows leaves 12 - 4 = 8 rows to share.
            def = calculateItemsCount(limit, def, (maxHeight / item_height) - 4);

            mViews.clear();

            // Sections are added as sources, suggestions, history, and the link rows come last.
            buildItemsSources(searchResultItems, mViews, def[INDEX_ISSUES]);
            buildItemsSuggestions(searchResultItems.getSuggestionItems(), mViews, def[INDEX_SUGGESTION]);
            buildItemsHistory(searchResultItems.getHistoryItems(), mViews, def[INDEX_HISTORY]);

            buildItemsAdvancedItems(mViews);

            super.notifyDataSetChanged();
        }
    }

    /**
     * Adds nothing, not even a header, when offline or when no source rows are allotted. The
     * allotment is capped at 5 rows in portrait and 2 in landscape, with portrait meaning the
     * display is taller than it is wide.
     */
    private void buildItemsSources(SearchController.SearchResultItems searchResultItems, List<View> views, int ItemsCount) {
        if (!NetworkConnectionChecker.isNetworkAvailable()) return;

        List<SearchDbAdapter.SearchResult> items = searchResultItems.getIssueItems();

        if (ItemsCount <= 0) {
            return;
        }

        Activity activity = (Activity) getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean isPortrait = display.getHeight() > display.getWidth() ? true : false;
        ItemsCount = Math.min(ItemsCount, isPortrait ? 5 : 2);
        int viewsCount = 0;

        SearchHeaderListItem headerListItem = new SearchHeaderListItem(getContext(), null);
        headerListItem.txtTitle.setText(getContext().getString(R.string.sources).toUpperCase());
        views.add(headerListItem);

        for (int i = 0; i < ItemsCount && i < items.size(); i++) {
            viewsCount++;
            SearchListItem listItem = new SearchListItem(getContext(), null);
            views.add(listItem);
            final SearchDbAdapter.SearchResult item = items.get(i);

            listItem.txtTitle.setText(item.getTitle());

            listItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSearchController.openSource(item);
                }
            });

            if (item.getDate() != null) {
                // Dates are formatted with the default locale; rows without a date keep their
                // layout's default description.
                listItem.txtDescription.setText(new SimpleDateFormat("d MMM yyyy").format(item.getDate()));
            }
        }

        // A trailing "more" row appears when more sources were found than shown, e.g. 12 found
        // with 5 shown passes 7; clicking it searches sources for the trimmed text.
        if (searchResultItems.getIssuesFounded() > viewsCount) {
            SearchListItem listItem = new SearchListItem(getContext(), null);
            listItem.txtTitle.setText(GApp.sInstance.getString(R.string.more_n_sources, searchResultItems.getIssuesFounded() - viewsCount));
            listItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSearchController.searchSource(mSearchView.getText().toString().trim());
                }
            });
            views.add(listItem);
            listItem.dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a header and up to ItemsCount suggestion rows; the description shows the count only
     * when it is positive.
     */
    private void buildItemsSuggestions(List<SearchDbAdapter.SearchResult> items, List<View> views, int ItemsCount) {
        if (ItemsCount <= 0) {
            return;
        }

        SearchHeaderListItem headerListItem = new SearchHeaderListItem(getContext(), null);
        headerListItem.txtTitle.setText(getContext().getString(R.string.suggestions).toUpperCase());
        views.add(headerListItem);

        for (int i = 0; i < ItemsCount && i < items.size(); i++) {
            SearchListItem listItem = new SearchListItem(getContext(), null);
            views.add(listItem);
            final SearchDbAdapter.SearchResult item = items.get(i);

            listItem.txtTitle.setText(item.getTitle());
            listItem.txtDescription.setText(item.getCount() > 0 ? item.getCount() + "" : "");
            listItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String text = item.getTitle();

                    // Setting the text fires the text watcher; disable(2000) then makes any
                    // onSearchComplete within two seconds, such as one prompted by that change,
                    // dismiss instead of showing.
                    mSearchView.setText(text);
                    hideKeyboard();
                    startSearch();
                    disable(2000);
                    showDropDown(false);
                }
            });
        }
    }

    /**
     * Same as the suggestions section but with no description, and a click performs the same text,
     * search, disable and dismiss steps.
     */
    private void buildItemsHistory(List<SearchDbAdapter.SearchResult> items, List<View> views, int ItemsCount) {
        if (ItemsCount <= 0) {
            return;
        }

        SearchHeaderListItem headerListItem = new SearchHeaderListItem(getContext(), null);
        headerListItem.txtTitle.setText(getContext().getString(R.string.history).toUpperCase());
        views.add(headerListItem);

        for (int i = 0; i < ItemsCount && i < items.size(); i++) {
            SearchListItem listItem = new SearchListItem(getContext(), null);
            views.add(listItem);
            final SearchDbAdapter.SearchResult item = items.get(i);

            listItem.txtTitle.setText(item.getTitle());

            listItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String text = item.getTitle();

                    mSearchView.setText(text);
                    hideKeyboard();
                    startSearch();
                    disable(2000);
                    showDropDown(false);
                }
            });
        }
    }

    /**
     * Always adds a clear-history row; the advanced search row, which opens SearchAdvanced with
     * the untrimmed text, is added only when a network is available.
     */
    private void buildItemsAdvancedItems(List<View> views) {
        SearchListItem listItem = new SearchListItem(getContext(), null);
        views.add(listItem);
        listItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSearchController != null)
                    mSearchController.clearHistory();

                showDropDown(false);
                hideKeyboard();
            }
        });

        listItem.txtTitle.setTextAppearance(getContext(), R.style.search_links);
        listItem.txtTitle.setText(getContext().getString(R.string.clear_history));

        if (NetworkConnectionChecker.isNetworkAvailable()) {
            listItem = new SearchListItem(getContext(), null);
            views.add(listItem);
            listItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDropDown(false);
                    hideKeyboard();

                    searchAdvanced.showSearch(mSearchView.getText().toString());
                }
            });

            listItem.txtTitle.setTextAppearance(getContext(), R.style.search_links);
            listItem.txtTitle.setText(getContext().getString(R.string.advanced_search));
        }
    }

    /**
     * Search callback that receives the parameters of a search; the shown code does not implement
     * or call it.
     */
    public interface SearchListener {
        boolean searchText(SearchDbAdapter.SearchParams searchParams);
    }

    /**
     * Marks the view detached before anything else so that a late onSearchComplete dismisses,
     * closes any open popup and clears the controller.
     */
    @Override
    protected void onDetachedFromWindow() {
        mIsDetached = true;

        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }

        mSearchController.clear();
        super.onDetachedFromWindow();
    }
};
