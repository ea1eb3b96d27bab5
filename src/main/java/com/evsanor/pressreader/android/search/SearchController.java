/*
 * Drives the search screen. Typed text schedules a background SearchRunnable, which gathers
 * suggestions, history entries and matching newspaper titles into a SearchResultItems snapshot and
 * then notifies a SearchHintListener on the UI thread. A submitted query is recorded in history
 * and passed to a SearchLayout listener. The static searchStatistics and searchArticles read the
 * adapter's result rows to count hits or to resolve them to loaded Article objects. Every read
 * loop pulls rows from the shared adapter until it returns null, then closes the matching cursor
 * in a finally block. Choosing a result opens the local store or a new-order screen through
 * SearchControllerHandler.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.search.SearchDbAdapter.SearchParams;
import com.evsanor.pressreader.android.search.SearchDbAdapter.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class SearchController {

    /**
     * Request code for every activity started from SearchControllerHandler, so the caller can
     * match the result in onActivityResult.
     */
    public static final int CODE_SEARCH_NEWSPAPER = 511;

    /**
     * Shared by all controllers; each keystroke-driven search runs here so the UI thread never
     * waits on the database.
     */
    private static ThreadPool mThreadPool = new ThreadPool();
    /**
     * Static lock held by SearchRunnable while it iterates the adapter's suggestion and history
     * cursors, so runnables from different controllers never interleave rows from those cursors.
     */
    private static final Object LOCK = new Object();
    private final Activity mActivity;
    /**
     * Starts empty and is replaced by a new snapshot at the end of each search that was not
     * stopped.
     */
    private SearchResultItems mSearchItems = new SearchResultItems();
    private SearchControllerHandler mSearchControllerHandler = new SearchControllerHandler();
    /**
     * The latest scheduled search; an older one is stopped before a new one is created.
     */
    private SearchRunnable mSeachRunnable;
    private SearchLayout.SearchListener listener;

    public SearchController(Activity context) {
        this.mActivity = context;
    }

    public SearchResultItems getSearchItems() {
        return mSearchItems;
    }

    public void setListener(SearchLayout.SearchListener listener) {
        this.listener = listener;
    }

    public void searchArticle(SearchParams params) {
        // History is written before the listener runs, so the query is stored even when no
        // listener is set.
        GApp.sInstance.getSearchDbAdapter().insertHistory(params.getText());
        if(listener != null) {
            listener.searchText(params);
        }
    }

    /**
     * Counts rows matching params. total counts each row, issue counts rows from the currently
     * open library item's issue, and cid counts those whose issue id also starts with the current
     * item's cid. With no current item only total grows. Example: if the current issue id is
     * "ABCD0001" and the cid is "ABCD", a row with that issue id raises all three counters.
     */
    public static SearchStatistics searchStatistics(SearchParams params) {
        SearchStatistics result = new SearchStatistics();

        MyLibraryItem current = GApp.sInstance.getMyLibraryCatalog().getCurrent();

        try {
            while(true) {
                HashMap<String, String> articles = GApp.sInstance.getSearchDbAdapter().getItem(params);
                if(articles == null) {
                    break;
                }
                result.total++;
                
                if(current != null) {
                    final String issueId = articles.get(SearchDbAdapter.Columns.ISSUE_ID);
                    if(current.getIssueId().equals(issueId)) {
                        result.issue++;
                    
                        // issueId equals the current issue id here, so it is non-null; substring
                        // needs it to be at least four characters long.
                        if(current.getCid().equals(issueId.substring(0, 4))) {
                            result.cid++;
                        }
                    }
                }
                
            }
        } finally {
            // Runs even when the loop throws, so the cursor opened by getItem is always released.
            GApp.sInstance.getSearchDbAdapter().closeItems();
        }

        return result;
    }

    /**
     * Resolves each matching row to an Article through the library item of its issue, in adapter
     * row order. A row is skipped when its issue is not in the library, its layout cannot be
     * loaded, or its article id is not in the layout.
     */
    public static List<Article> searchArticles(SearchParams params) {
        List<Article> articleItems = new ArrayList<Article>();
        try {
            while(true) {
                HashMap<String, String> result = GApp.sInstance.getSearchDbAdapter()
                        .getItem(params);
                if(result == null) {
                    break;
                }

                String articleId = result.get(SearchDbAdapter.Columns.ARTICLE_ID);
                String issueId = result.get(SearchDbAdapter.Columns.ISSUE_ID);

                MyLibraryItem myLibraryItem = GApp.sInstance
                        .getMyLibraryCatalog()
                        .findItem(issueId);
                if(myLibraryItem != null) {
                    // The layout is loaded once and stored on the library item, so later rows from
                    // the same issue reuse it.
                    if(myLibraryItem.getLayout() == null) {
                        myLibraryItem.setLayout(Issue.load(myLibraryItem));
                    }
                    // Rechecked so that a load yielding null just skips the row.
                    if(myLibraryItem.getLayout() != null) {
                        Article article = myLibraryItem.getLayout().getArticleById(articleId);
                        if(article != null) {
                            articleItems.add(article);
                        }
                    }
                }
            }
        } finally {
            GApp.sInstance.getSearchDbAdapter().closeItems();
        }
        return articleItems;
    }

    /**
     * Keeps the list in descending count order. The item goes before the first entry with a
     * smaller count, so ties keep arrival order. Example: with counts 9,5,5,2 a new 5 is placed at
     * index 3, ahead of the 2; a new 1 is appended.
     */
    private void insertSuggestionItem(List<SearchResult> suggestionItems, SearchResult item) {
        int size = suggestionItems.size();

        for(int i = 0; i < size; i++) {
            if(suggestionItems.get(i).getCount() < item.getCount()) {
                suggestionItems.add(i, item);

                return;
            }
        }

        suggestionItems.add(item);
    }

    public void clearHistory() {
        GApp.sInstance.getSearchDbAdapter().clearHistory();
    }

    /**
     * Stops the running search without removing it from the pool; a stopped runnable returns at
     * its next check and never publishes results.
     */
    public synchronized void clear() {
        if(mSeachRunnable != null) {
            mSeachRunnable.stop();
        }
        mSeachRunnable = null;
    }

    /**
     * Cancels the previous search by setting its stop flag and removing it from the pool if it has
     * not started, then queues a new one for text. Synchronized so two callers cannot both leave a
     * live runnable behind.
     */
    public synchronized void requestShowDropDown(SearchHintListener listener, String text) {
        if(mSeachRunnable != null) {
            mSeachRunnable.stop();
            mThreadPool.remove(mSeachRunnable);
        }

        mSeachRunnable = new SearchRunnable(listener, text);
        mThreadPool.execute(mSeachRunnable);
    }

    /**
     * Adds text as a suggestion weighted by its article count. Null, empty, already present (same
     * text, empty id) or zero-count text is dropped.
     */
    private void insertSuggestion(List<SearchResult> suggestionItems, String text) {
        if(text == null)
            return;

        if(text.length() == 0)
            return;

        SearchResult searchResult = new SearchResult(text);
        if(suggestionItems.contains(searchResult)) {
            return;
        }

        // One count query per new suggestion, issued while the suggestion cursor is still being
        // read.
        searchResult.setCount(GApp.sInstance.getSearchDbAdapter().getArticlesCount(
                new SearchParams(text)));

        if(searchResult.getCount() > 0) {
            insertSuggestionItem(suggestionItems, searchResult);
        }
    }

    /**
     * A non-supplement title always matches. A supplement matches only if some word of text, with
     * hyphens treated as spaces, is a case-insensitive prefix of its supplement name. Example:
     * "sunday-mag" splits into "sunday" and "mag", and "mag" is a prefix of "Magazine", so it
     * matches.
     */
    private boolean isNewspaperMatched(String text, Newspaper item) {
        String[] strings = text.replace("-", " ").split(" ");
        boolean supplementsMatch = false;

        for(String str : strings) {
            str = str.trim();
            if(str.length() == 0)
                continue;

            if(item.isSupplement()
                    && item.getSupplementName().toLowerCase().startsWith(str.toLowerCase())) {
                supplementsMatch = true;

                break;
            }
        }

        if(item.isSupplement() && !supplementsMatch) {
            return false;
        }
        
        return true;
    }

    /**
     * Looks the source up by id in the active service; an unknown id does nothing. Titles with
     * supplements go to the local store so a supplement can be chosen; other titles go straight to
     * ordering.
     */
    public void openSource(SearchResult item) {
        Newspaper newspaper = Newspaper.getNewspaper(Service.getActive().getId(), item.getId());

        if(newspaper != null) {
            if(newspaper.getSupplementsCount() > 0) {
                mSearchControllerHandler.openLocalStoreItemWithSupplements(mActivity, item,
                        newspaper);
            } else {
                mSearchControllerHandler.openNewOrder(mActivity, item, newspaper);
            }
        }
    }

    /**
     * Opens the local store filtered by text and finishes the current activity.
     */
    public void searchSource(String text) {
        mSearchControllerHandler.openLocalStore(mActivity, text);
    }

    /**
     * Orders newspapers for the dropdown by their library items. Each item is looked up once in
     * the constructor and cached, since getMyLibrary scans the whole library.
     */
    private static class NewspaperViewComparator implements Comparator<Newspaper> {
        private final List<MyLibraryItem> mMyLibraryItems = GApp.sInstance.getMyLibraryCatalog()
                .getItems();

        private final Hashtable<Newspaper, MyLibraryItem> mHash = new Hashtable<Newspaper, MyLibraryItem>();

        public NewspaperViewComparator(List<Newspaper> items) {
            for(Newspaper item : items) {
                final MyLibraryItem myLibraryItem = getMyLibrary(item);
                if(myLibraryItem != null) {
                    mHash.put(item, myLibraryItem);
                }
            }
        }

        public MyLibraryItem findMyLibrary(Newspaper item) {
            return mHash.get(item);
        }

        @Override
        public int compare(Newspaper rhs, Newspaper lhs) {
            // The default 1 also covers a second argument that has a library item but a missing
            // date, which places the first argument after it.
            int order = 1;

            MyLibraryItem lMyLibrary = findMyLibrary(lhs);
            MyLibraryItem rMyLibrary = findMyLibrary(rhs);

            if(lMyLibrary != null && rMyLibrary != null && lMyLibrary.getDownloadDate() != null
                    && rMyLibrary.getDownloadDate() != null) {
                order = lMyLibrary.getDownloadDate().compareTo(rMyLibrary.getDownloadDate());
            } else {
                if(lMyLibrary == null) {
                    if(rMyLibrary == null)
                    {
                        if(lhs.isFavorite() != rhs.isFavorite()) {
                            if(!lhs.isFavorite()) {
                                order = -1;
                            }
                        } else {
                            if(lhs.getRate() != rhs.getRate()) {
                                if(lhs.getRate() <= rhs.getRate()) {
                                    order = -1;
                                }
                            } else {
                                order = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                            }
                        }

                    } else {
                        order = -1;
                    }
                }
            }

            return order;
        }

        /**
         * Returns the library item with this cid that has the latest download date, or the first
         * one with that cid if none has a date; returns null when the cid is not in the library.
         */
        private MyLibraryItem getMyLibrary(Newspaper item) {
            MyLibraryItem foundedItem = null;

            for(MyLibraryItem myLibraryItem : mMyLibraryItems) {
                if(myLibraryItem.getCid().equals(item.getCid())) {
                    if(foundedItem == null)
                        foundedItem = myLibraryItem;

                    if(myLibraryItem.getDownloadDate() != null) {
                        if(foundedItem.getDownloadDate() == null
                                || foundedItem.getDownloadDate().before(
                                        myLibraryItem.getDownloadDate())) {
                            foundedItem = myLibraryItem;
                        }
                    }
                }
            }

            return foundedItem;
        }
    }

    /**
     * Called on the UI thread once a search has published new results to getSearchItems().
     */
    public interface SearchHintListener {
        void onSearchComplete();
    }

    /**
     * One search pass for a given text. It checks mStopped between rows and before publishing, so
     * a newer request makes it return silently.
     */
    private class SearchRunnable implements Runnable {
        /**
         * volatile because stop() is called from the requesting thread while run() reads the flag
         * on a pool thread.
         */
        private volatile boolean mStopped = false;

        private final String mSearchText;

        private final SearchHintListener searchHintListener;

        public SearchRunnable(SearchHintListener listener, final String text) {
            super();
            this.mSearchText = text;
            this.searchHintListener = listener;
        }

        public void stop() {
            this.mStopped = true;
        }

        @Override
        public void run() {
            List<SearchResult> suggestionItems = new ArrayList<SearchResult>();
            List<SearchResult> historyItems = new ArrayList<SearchResult>();
            List<SearchResult> issueItems = new ArrayList<SearchResult>();

            // Both cursor loops run under LOCK; returning early from inside still runs the finally
            // blocks that close the cursors.
            synchronized(LOCK) {
                try {
                    while(true) {
                        if(mStopped) {
                            return;
                        }
                        HashMap<String, String> result = GApp.sInstance.getSearchDbAdapter()
                                .getSuggestion(new SearchParams(mSearchText));
                        if(result == null) {
                            break;
                        }
                        // Each suggestion row can carry two candidates, under "psuggestion" and
                        // "suggestion", and each is ranked separately.
                        insertSuggestion(suggestionItems, result
                                .get("psuggestion"));
                        insertSuggestion(suggestionItems, result
                                .get("suggestion"));
                    }
                } finally {
                    GApp.sInstance.getSearchDbAdapter().closeIndexItems();
                }

                try {
                    while(true) {
                        if(mStopped) {
                            return;
                        }
                        HashMap<String, String> result = GApp.sInstance.getSearchDbAdapter()
                                .getHistoryItem(new SearchParams(mSearchText));
                        if(result == null) {
                            break;
                        }
                        historyItems.add(new SearchResult(result.get(SearchDbAdapter.Columns.HISTORY_TEXT)));
                    }
                } finally {
                    GApp.sInstance.getSearchDbAdapter().closeHistoryItems();
                }
            }

            Service activeService = Service.getActive();
            List<Newspaper> newspapersFounded = null;

            // Newspaper titles are searched only for text longer than two characters and only when
            // a service is active; otherwise issueItems stays empty and the found count is 0.
            if(mSearchText.length() > 2 && activeService != null) {
                newspapersFounded = Newspaper.getFilteredByTitle(activeService.getId(),
                        mSearchText.toLowerCase());

                List<Newspaper> items = new LinkedList<Newspaper>();
                for(Newspaper item : newspapersFounded) {
                    if(!mStopped) {
                        if(isNewspaperMatched(mSearchText, item))
                            items.add(item);
                    } else {
                        return;
                    }
                }
                // Built after filtering, so it caches library items only for newspapers that will
                // be shown.
                NewspaperViewComparator comparator = new NewspaperViewComparator(items);

                Collections.sort(items, comparator);

                for(Newspaper item : items) {
                    final MyLibraryItem myLibraryItem = comparator.findMyLibrary(item);

                    // The date shown is the issue date of the chosen library item, or null for
                    // titles not in the library.
                    SearchResult result = new SearchResult(item.getCid(), item.getTitle(),
                            myLibraryItem == null ? null : myLibraryItem.getIssueDate());

                    issueItems.add(result);
                }
            }

            if(!mStopped) {

                // The found count is the size before the supplement filter, so it can exceed
                // issueItems.size().
                mSearchItems = new SearchResultItems(mSearchText,
                        newspapersFounded == null ? 0 : newspapersFounded.size(),
                        issueItems,
                        historyItems, suggestionItems);

                // The listener is UI code, so the call is posted to the activity's UI thread
                // instead of being made from the pool thread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        searchHintListener.onSearchComplete();
                    }
                });
            }
        }
    };

    /**
     * Snapshot of one finished search: the text searched, how many titles matched before
     * filtering, and the three lists shown in the dropdown.
     */
    public static class SearchResultItems {
        public String mSearchText;
        private int mIssuesFounded;
        private List<SearchResult> mIssueItems = new ArrayList<SearchResult>();
        private List<SearchResult> mHistoryItems = new ArrayList<SearchResult>();
        private List<SearchResult> mSuggestionItems = new ArrayList<SearchResult>();

        public SearchResultItems() {
        }

        public SearchResultItems(String searchText, int issuesFounded,
                List<SearchResult> issues, List<SearchResult> history,
                List<SearchResult> suggestions) {
            this.mSearchText = searchText;
            this.mIssuesFounded = issuesFounded;
            this.mIssueItems = issues;
            this.mHistoryItems = history;
            this.mSuggestionItems = suggestions;
        }

        public int getIssuesFounded() {
            return mIssuesFounded;
        }

        public void setIssuesFounded(int value) {
            this.mIssuesFounded = value;
        }

        public List<SearchResult> getIssueItems() {
            return mIssueItems;
        }

        public void setIssueItems(List<SearchResult> items) {
            this.mIssueItems = items;
        }

        public List<SearchResult> getHistoryItems() {
            return mHistoryItems;
        }

        public void setHistoryItems(List<SearchResult> items) {
            this.mHistoryItems = items;
        }

        public void setSuggestionItems(List<SearchResult> items) {
            this.mSuggestionItems = items;
        }

        public List<SearchResult> getSuggestionItems() {
            return mSuggestionItems;
        }
    }

    /**
     * Counters filled by searchStatistics; issue never exceeds total and cid never exceeds issue.
     */
    public static class SearchStatistics {

        public int total;
        public int issue;
        public int cid;
        
    }

    /**
     * Builds and starts the navigation intents; each one uses CODE_SEARCH_NEWSPAPER as its request
     * code.
     */
    public static class SearchControllerHandler {
        public void openLocalStoreItemWithSupplements(Activity activity,
                SearchResult item, Newspaper newspaper) {
            Intent intent = GApp.sInstance.getPageController()
                    .getLocalStore();
            // SINGLE_TOP reuses the target activity if it is already on top of the stack instead
            // of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("search_text", item.getTitle());
            intent.putExtra("issue_cid", item.getId());
            intent.putExtra("back_title",
                    GApp.sInstance.getString(R.string.all_titles));

            activity.startActivityForResult(intent, CODE_SEARCH_NEWSPAPER);
            activity.finish();
        }

        public void openNewOrder(Activity activity, SearchResult item,
                Newspaper newspaper) {
            Intent intent;

            // A library item attached to the result takes precedence as the source of the cid.
            // This path does not finish the calling activity.
            if(item.getMyLibraryItem() != null) {
                intent = GApp.sInstance.getPageController()
                        .getNewOrder(
                                item.getMyLibraryItem().getCid());
            } else {
                intent = GApp.sInstance.getPageController()
                        .getNewOrder(
                                newspaper.getCid());
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            activity.startActivityForResult(intent, CODE_SEARCH_NEWSPAPER);
        }

        public void openLocalStore(Activity activity, final String text) {
            Intent intent = GApp.sInstance.getPageController()
                    .getLocalStore();

            intent.putExtra("search_text", text);

            activity.startActivityForResult(intent, CODE_SEARCH_NEWSPAPER);
            activity.finish();
        }

    }
}
