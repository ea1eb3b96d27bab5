/*
 * Defines the full-text search store: SQL for FTS4 tables of article text, suggestions and query
 * history, an fts4aux view over the suggestions table, the column names shared with callers, and
 * the SearchResult and SearchParams value types. The base read methods return empty or zero
 * defaults, and the write and lifecycle methods do nothing. fillSearchInfo walks every issue in
 * the library on the app thread pool and passes each article to insert. It skips articles already
 * covered by an earlier linked article of the same issue.
 */
package com.evsanor.pressreader.android.search;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDbAdapter {

    protected final String TABLE_NAME = "full_text_search";
    protected final String SUGGESTIONS_TABLE_NAME = "suggestions";
    protected final String HISTORY_TABLE_NAME = "full_text_search_history";

    protected final String TAG = SearchDbAdapter.class.getSimpleName();

    /**
     * Locale.US keeps the yyyy-MM-dd output in ASCII digits whatever the device locale is.
     */
    protected final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    protected String lastKeyword = "";
    protected String lastHistoryKeyword = "";
    protected String lastIndexKeyword = "";

    /**
     * Returns one result row per call as a column-name-to-value map; SearchController reads until
     * null, then calls closeItems.
     */
    public HashMap<String, String> getItem(SearchParams params) {
        return new HashMap<String, String>();
    }

    public HashMap<String, String> getHistoryItem(SearchParams params) {
        return new HashMap<String, String>();
    }

    public HashMap<String, String> getSuggestion(SearchParams params) {
        return new HashMap<String, String>();
    }

    /**
     * Used to weight suggestions; a result of 0 keeps a suggestion out of the dropdown.
     */
    public int getArticlesCount(SearchParams params) {
        return 0;
    }

    public void closeItems() {
    }

    public void closeHistoryItems() {
    }

    public void closeIndexItems() {
    }

    public long insert(Article article) {
        return 0;
    }
    
    public long insertHistory(String word) {
        return 0;
    }

    public void delete(MyLibraryItem myLibraryItem) {
    }

    public void create(SQLiteDatabase db) {
    }

    public void clear(SQLiteDatabase db) {
    }

    public void openDb() {
    }

    public void closeDb() {
    }

    public void clearHistory() {
    }

    public List<String> getLanguages() {
        return new ArrayList<String>();
    }

    /**
     * The porter tokenizer stems English words, so a query for "running" also matches "run".
     */
    protected final String CREATE_TABLE = "CREATE VIRTUAL TABLE "
            + TABLE_NAME + " USING FTS4 (" +
            Columns.ISSUE_ID + " TEXT NOT NULL," +
            Columns.ISSUE_TITLE + " TEXT NOT NULL," +
            Columns.PUBLISH_DATE + " TEXT NOT NULL," +
            Columns.LANGUAGE_CODE + " TEXT," +
            Columns.ARTICLE_ID + " TEXT NOT NULL," +
            Columns.ARTICLE_TITLE + " TEXT," +
            Columns.ARTICLE_SUBTITLE + " TEXT," +
            Columns.ARTICLE_ANNOTATION + " TEXT," +
            Columns.ARTICLE_TEXT + " TEXT, tokenize=porter);";

    /**
     * The simple tokenizer keeps words unstemmed and lowercased, so terms read through the fts4aux
     * index are the words as written.
     */
    protected final String CREATE_SUGGESTIONS_TABLE = "CREATE VIRTUAL TABLE "
            + SUGGESTIONS_TABLE_NAME + " USING FTS4 (" +
            Columns.ARTICLE_TITLE + " TEXT," +
            Columns.ARTICLE_TEXT + " TEXT, tokenize=simple);";

    protected final String CREATE_HISTORY_TABLE = "CREATE VIRTUAL TABLE "
            + HISTORY_TABLE_NAME
            + " USING FTS4 (" +
            Columns.HISTORY_TEXT + " TEXT, " +
            Columns.HISTORY_TIME + " LONG);";

    /**
     * fts4aux exposes one row per term and column of the suggestions table, with document and
     * occurrence counts read through IndexColumns. INDEX_NAME is a compile-time constant, so using
     * it here before its declaration is allowed.
     */
    protected final String CREATE_INDEX = "CREATE VIRTUAL TABLE "
            + INDEX_NAME + " USING FTS4AUX (" + SUGGESTIONS_TABLE_NAME + ");";

    public static final String INDEX_NAME = "full_text_search_index";

    public static final class Columns {

        // Text columns, both source columns and virtual full-text search
        // columns
        public static final String HISTORY_TIME = "history_time";
        public static final String HISTORY_TEXT = "history_text";
        
        public static final String ISSUE_ID = "issue_id";
        public static final String ISSUE_TITLE = "issue_title";
        public static final String PUBLISH_DATE = "issue_publish_date";
        
        public static final String LANGUAGE_CODE = "language_code";
        
        public static final String ARTICLE_ID = "article_id";
        public static final String ARTICLE_TITLE = "article_title";
        public static final String ARTICLE_SUBTITLE = "article_subtitle";
        public static final String ARTICLE_ANNOTATION = "article_annotation";
        public static final String ARTICLE_TEXT = "article_text";
    }

    /**
     * Column names of the fts4aux table: the term, the column it appears in, the number of rows
     * containing it, and its total occurrences.
     */
    public static final class IndexColumns {
        public static final String TERM = "term";
        public static final String COL = "col";
        public static final String DOCUMENTS = "documents";
        public static final String OCCURRENCES = "occurrences";
    }
    
    /**
     * A row in the search dropdown: a title or suggestion text, its source id, an optional issue
     * date, an optional library item and a match count.
     */
    public static final class SearchResult {
        private String mTitle;
        private String mId;
        private Date mDate;

        private MyLibraryItem mLibraryItem;

        private int mCount;
        
        /**
         * Plain-text results have an empty id, so two suggestions are equal exactly when their
         * texts are.
         */
        public SearchResult(String text) {
            this("", text, null);
        }

        public SearchResult(String id, String title, Date date) {
            super();
            setId(id);
            setTitle(title);
            setDate(date);
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            // Null becomes "" so equals can compare ids without a null check.
            this.mId = id == null ? "" : id;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            // Null becomes "" so equals can compare titles without a null check.
            this.mTitle = title == null ? "" : title;
        }

        @Override
        public boolean equals(Object o) {
            if(o == null)
                return false;

            if(!(o instanceof SearchResult))
                return false;

            SearchResult obj = (SearchResult) o;

            if(obj.mId.equals(mId) && obj.mTitle.equals(mTitle)) {
                return true;
            }

            return false;
        }

        public void setDate(Date date) {
            mDate = date;
        }

        public Date getDate() {
            return mDate;
        }

        public void setCount(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }

        public void setMyLibraryItem(MyLibraryItem libraryItem) {
            this.mLibraryItem = libraryItem;
        }

        public MyLibraryItem getMyLibraryItem() {
            return mLibraryItem;
        }
    }

    /**
     * Query options held as a JSON object whose "query" key carries the search text. toString
     * yields the JSON, and other keys can be merged in with extend.
     */
    public static final class SearchParams {
        private Article mArticle;
        private JSONObject mData = new JSONObject();

        public SearchParams() {
        }

        public SearchParams(String query, String publicationId) {
            try {
                mData.put("query", query);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public SearchParams(String query) {
            try {
                mData.put("query", query);
            } catch (JSONException e) {
                e.printStackTrace();
            }            
        }

        /**
         * Copies every key of merge, overwriting existing values including "query". If a
         * JSONException occurs, keys copied before it are kept.
         */
        public void extend(JSONObject merge) {
            try {
                Iterator<String> it = merge.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    mData.put(key, merge.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return mData.toString();
        }

        public void setArticle(Article article) {
            mArticle = article;
        }

        public String getText() {
            // optString returns "" when no query was set.
            return mData.optString("query");
        }

        public Article getArticle() {
            return mArticle;
        }

        public void setText(String text) {
            try {
                mData.put("query", text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once. Indexing runs on the app thread pool, and any Throwable is printed instead
     * of escaping the task.
     */
    public void fillSearchInfo() {
        GApp.sInstance.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fillSearchInfoInternal();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Processes library items one at a time. A failure while loading or walking one issue is
     * printed, and the next item is still indexed.
     */
    private void fillSearchInfoInternal() {
    	List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems(); 
        for(MyLibraryItem myLibraryItem : items) {
            try {
                Issue issue = Issue.load(myLibraryItem);

                // Holds the ids seen within this issue only; it is recreated for each issue.
                List<String> articeIds = new ArrayList<String>();

                int pagecount = issue.getPages().size();

                for(int i = 0; i < pagecount; i++) {
                    Page page = issue.getPage(i);
                    if(page == null || page.getArticles() == null) {
                        continue;
                    }
                    int articleCount = page.getArticles().size();
                    for(int j = 0; j < articleCount; j++) {
                        final Article article = page.getArticles().get(j);
                        if(article == null) {
                            continue;
                        }
                        // Skips articles already recorded as part of an earlier linked chain, so a
                        // story continued on another page is inserted once. Example: if A on page
                        // 1 links to A2 on page 4, A2's id is recorded when A is processed, so A2
                        // is skipped on page 4.
                        if(articeIds.contains(article.getArticleId())) {
                            continue;
                        }

                        List<Article> articles = article.buildLinkedArticlesList(true);

                        for(Article a : articles) {
                            String aId = a.getArticleId();
                            if(!articeIds.contains(aId)) {
                                articeIds.add(aId);
                            }
                        }

                        article.getArticleId();

                        // Only the article reached first is inserted; its linked parts contribute
                        // ids but are not inserted separately here.
                        insert(article);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
