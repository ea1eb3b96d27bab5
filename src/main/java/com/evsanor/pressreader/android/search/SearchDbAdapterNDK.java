/*
 * Keeps a full-text search store for articles, search history and typed-ahead suggestions, using
 * SQLite FTS4 tables reached only through a native library that takes SQL strings and hands back
 * statement handles as longs. Writes go through execute, and reads go through prepareStmt, then
 * step once per row, then finalize. getItem, getHistoryItem and getSuggestion act like cursors:
 * each keeps one open statement in a field, paired with an inherited last-keyword field, and
 * returns one row per call until the rows run out. openDb must run before any query, and create
 * rebuilds the file from nothing.
 */
package com.evsanor.pressreader.android.search;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchDbAdapterNDK extends SearchDbAdapter {

    private static final String DATABASE_NAME = "search.db";

    /**
     * Set once by the static block: true only when the native library loaded without throwing.
     * Callers can check it before building this adapter.
     */
    public static boolean IsSupported;

    /**
     * Native statement handles for the three cursor-style queries. 0 means no open statement, and
     * the close methods reset them to 0.
     */
    private long mItemsStmt;
    private long mHistoryItemsStmt;
    private long mSuggestionPhraseStmt;

    static {
        boolean loaded = true;
        // Throwable is caught because a missing library raises an Error rather than an Exception,
        // so the class still loads, with IsSupported set to false.
        try {
            System.loadLibrary("search");
        } catch (Throwable e) {
            e.printStackTrace();
            loaded = false;
        } finally {
            IsSupported = loaded;
        }
    }

    private static String getDatabasePath() {
        return GApp.sInstance.getDatabasePath(DATABASE_NAME).getAbsolutePath();
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSql(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * Opens the native connection at once, so a new adapter is ready for queries without a
     * separate openDb call.
     */
    public SearchDbAdapterNDK() {
        String path = getDatabasePath();
        openDb(path);
    }

    @Override
    public HashMap<String, String> getItem(SearchParams params) {
        String keyword = params.getText();
        try {
            // The values from step are matched to these names by position, so this order must
            // match the SELECT list below. The tenth column, rank, is only used for ordering and
            // is not copied into the map.
            String[] columns = new String[]{"issue_id", "issue_title", "issue_publish_date", "language_code", "article_id", "article_title", "article_subtitle", "article_annotation", "article_text"};

            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append("SELECT ");
            sbQuery.append("issue_id, ");
            sbQuery.append("issue_title, ");
            sbQuery.append("issue_publish_date, ");
            sbQuery.append("language_code, ");
            sbQuery.append("article_id, ");
            sbQuery.append("article_title, ");
            sbQuery.append("article_subtitle, ");
            sbQuery.append("article_annotation, ");
            sbQuery.append("article_text, ");
            sbQuery.append("rank(matchinfo(full_text_search, 'pcxnals'), 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 1.5, 0.0, 1.0)").append(" AS rank");
            sbQuery.append(" from full_text_search");
            // The keyword goes in as FTS MATCH syntax, so operators and prefix stars in it keep
            // their FTS meaning.
            sbQuery.append(" where full_text_search MATCH ").append("'").append(escapeSql(keyword)).append("'");
            sbQuery.append(" ORDER BY rank DESC");
            sbQuery.append(" LIMIT 1000");

            HashMap<String, String> map = new HashMap<String, String>();
            // The same keyword with an open statement returns the next row of the earlier query; a
            // new keyword prepares a fresh statement instead. The earlier handle is finalized
            // first.
            if (lastKeyword.equals(keyword) && mItemsStmt != 0) {
                String[] values = step(mItemsStmt);
                if (values != null && values.length > 0) {
                    for (int index = 0; index < columns.length; index++) {
                        map.put(columns[index], values[index]);
                    }
                } else {
                    // No further row gives null, which marks the end of the results. The statement
                    // stays open until a new keyword or closeItems finalizes it.
                    map = null;
                }
            } else {
                closeItems();
                mItemsStmt = prepareStmt(sbQuery.toString());
                lastKeyword = keyword;
                String[] values = step(mItemsStmt);
                if (values != null && values.length > 0) {
                    for (int index = 0; index < columns.length; index++) {
                        map.put(columns[index], values[index]);
                    }
                } else {
                    map = null;
                }
            }

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseHelper.closeDatabase();
        }

        return null;
    }

    @Override
    public HashMap<String, String> getHistoryItem(SearchParams params) {
        HashMap<String, String> map;
        String keyword = params.getText();
        String sql;
        try {
            map = new HashMap<String, String>();
            // Works the same way as getItem: the same keyword steps the open statement, and a new
            // keyword rebuilds it.
            if (lastHistoryKeyword.equals(keyword) && mHistoryItemsStmt != 0) {
                String[] values = step(mHistoryItemsStmt);
                if (values != null && values.length > 0) {
                    map.put("history_text", values[0]);
                } else {
                    map = null;
                }
            } else {
                // An empty keyword lists the whole history. Otherwise the trailing * makes it a
                // prefix match, so "new" also finds "news".
                if (keyword == null || keyword.length() == 0) {
                    sql = "SELECT history_text, history_time FROM full_text_search_history group by history_text order by history_time DESC";
                } else {
                    // The FTS history table lets the same text appear more than once, so GROUP BY
                    // keeps one row per text.
                    sql = "SELECT history_text, history_time FROM full_text_search_history where history_text MATCH '" + escapeSql(keyword) + "*' group by history_text order by history_time DESC";
                }
                closeHistoryItems();
                mHistoryItemsStmt = prepareStmt(sql);
                lastHistoryKeyword = keyword;
                String[] values = step(mHistoryItemsStmt);
                if (values != null && values.length > 0) {
                    map.put("history_text", values[0]);
                } else {
                    map = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return map;
    }

    @Override
    public HashMap<String, String> getSuggestion(SearchParams params) {
        boolean endsByBlank = false;

        String keyword = params.getText();

        if (keyword != null && keyword.length() > 0) {
            char lastChar = keyword.charAt(keyword.length() - 1);
            if (lastChar == ' ') {
                endsByBlank = true;
            }
        }

        // Removes every character other than word characters and whitespace, quotes included, then
        // collapses runs of spaces. This is why the keyword can be put between quotes below
        // without escapeSql.
        keyword = keyword.replaceAll("[^\\w\\d\\s]", "");
        keyword = keyword.replaceAll("\\s+", " ").trim();
        String[] parts = keyword.split("\\s");
        int size = parts.length;

        StringBuilder sbql = new StringBuilder();
        // Makes each word a prefix term: "new yo" becomes "new* yo*", with size 2.
        for (int i = 0; i < size; i++) {
            sbql.append(parts[i]);
            sbql.append("*");
            if (i < size - 1)
                sbql.append(" ");
        }
        keyword = sbql.toString();
        // A trailing space means the user has finished the last word, so the snippet is allowed
        // one more token. For "new york ", size becomes 3 and the suggestion can show the next
        // word.
        if (endsByBlank) {
            size++;
        }

        HashMap<String, String> map;
        try {

            // snippet is given empty markers, column -1 (any column) and size tokens, so the term
            // is the matched run of words in lower case. DISTINCT and LIMIT 20 cap the candidates.
            String wQuery = "SELECT DISTINCT lower(snippet(suggestions,'','','', -1, " + size + ")) AS term, srank(matchinfo(suggestions, 'pcxnals'), 2.0, 1.0) AS rank FROM suggestions WHERE suggestions MATCH " + "'" + keyword + "'" + " ORDER BY rank DESC LIMIT 20;";

            // Reuses the open statement for the same cleaned keyword, so each call returns the
            // next candidate.
            if (!lastIndexKeyword.equals(keyword) || mSuggestionPhraseStmt == 0) {
                closeIndexItems();
                mSuggestionPhraseStmt = prepareStmt(wQuery);
                lastIndexKeyword = keyword;
            }

            String[] values = step(mSuggestionPhraseStmt);
            map = createResult(values, keyword);

        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }

        return map;
    }

    /**
     * Cleans the first column the same way the keyword was cleaned. A null or empty row gives
     * null, which ends the suggestions.
     */
    private HashMap<String, String> createResult(String[] values, String keyword) {
        if (keyword == null || keyword.length() == 0) {
            return null;
        }

        HashMap<String, String> map = null;
        if (values != null) {
            try {
                if (values.length > 0) {
                    map = new HashMap<String, String>();

                    String value = values[0];
                    value = value.replaceAll("[^\\w\\d\\s]", "");
                    value = value.replaceAll("\\s+", " ").trim();
                    map.put("psuggestion", value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    @Override
    public int getArticlesCount(SearchParams params) {
        int result = -1;
        // count(*) always yields exactly one row, so ORDER BY and LIMIT have no effect. Returns -1
        // if no row comes back or the value can't be parsed.
        String sql = "SELECT count(*) AS total " + " from full_text_search" + " where full_text_search MATCH '" + escapeSql(params.getText()) + "'" + " ORDER BY total DESC" + " LIMIT 1";

        long stmt = prepareStmt(sql);
        String[] values = step(stmt);
        // The statement is finalized right after its single step, before parsing, so a parse
        // failure can't leave the handle open.
        finalize(stmt);

        if (values != null && values.length != 0) {
            try {

                result = Integer.parseInt(values[0]);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public long insert(Article article) {
        List<String> value = null;
        StringBuilder articleText = new StringBuilder();
        try {
            value = article.getTextLines();
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        if (value != null) {
            // Text lines are joined with no separator. A failure to read them is only logged, and
            // the article is stored with empty text.
            for (String textLine : value) {
                articleText.append(textLine);
            }
        }

        Issue issue = article.getIssue();
        long result;
        String sID = issue.getId();
        TextBlock at = article.getTitle();
        TextBlock ast = article.getSubtitle();
        TextBlock aa = article.getAnnotation();
        String sql;
        try {
            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append("REPLACE INTO full_text_search(");
            sbQuery.append("issue_id, ");
            sbQuery.append("issue_title, ");
            sbQuery.append("issue_publish_date, ");
            sbQuery.append("language_code, ");
            sbQuery.append("article_id, ");
            sbQuery.append("article_title, ");
            sbQuery.append("article_subtitle, ");
            sbQuery.append("article_annotation, ");
            sbQuery.append("article_text) ");
            sbQuery.append("VALUES(");
            sbQuery.append("'" + escapeSql(sID) + "'");
            sbQuery.append(", ");
            sbQuery.append("'" + escapeSql(issue.getTitle()) + "'");
            sbQuery.append(", ");
            sbQuery.append("'" + escapeSql(sFormat.format(issue.getDate())) + "'");
            sbQuery.append(", ");
            sbQuery.append("'" + escapeSql(issue.getLanguageCode()) + "'");
            sbQuery.append(", ");
            sbQuery.append("'" + escapeSql(article.getArticleId()) + "'");

            // A missing title, subtitle or annotation is stored as an empty string rather than
            // NULL.
            if (at == null) {
                sbQuery.append(", ");
                sbQuery.append("''");
            } else {
                sbQuery.append(", ");
                sbQuery.append("'" + escapeSql(at.getText()) + "'");
            }

            if (ast == null) {
                sbQuery.append(", ");
                sbQuery.append("''");
            } else {
                sbQuery.append(", ");
                sbQuery.append("'" + escapeSql(ast.getText()) + "'");
            }

            if (aa == null) {
                sbQuery.append(", ");
                sbQuery.append("''");
            } else {
                sbQuery.append(", ");
                sbQuery.append("'" + escapeSql(aa.getText()) + "'");
            }

            sbQuery.append(", ");
            sbQuery.append("'" + escapeSql(articleText.toString()) + "'");
            sbQuery.append(");");

            sql = sbQuery.toString();

            execute(sql);

            // last_insert_rowid() refers to the row written by the execute just above. Any other
            // write through this connection in between would give the suggestion a wrong docid.
            sql = "REPLACE INTO suggestions(docid, article_title, article_text) VALUES(last_insert_rowid(), ";
            if (at == null) {
                sql += "''";
            } else {
                String title = at.getText();
                sql += "'" + escapeSql(title) + "'";
            }

            sql += ", " + "'" + escapeSql(articleText.toString()) + "'" + ");";

            execute(sql);

            result = 0;

        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    @Override
    public long insertHistory(String searchText) {
        long result = -1;
        long millis = System.currentTimeMillis();
        // history_time is in epoch milliseconds, and getHistoryItem sorts by it to put recent
        // searches first.
        String sql = "REPLACE INTO full_text_search_history(history_text, history_time) VALUES('" + escapeSql(searchText) + "', " + millis + ");";

        try {
            execute(sql);

            result = 0;

        } catch (Throwable e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * The docids are read from full_text_search first and their suggestion rows deleted, before
     * the article rows are removed. Doing it the other way round would leave no way to find those
     * docids.
     */
    @Override
    public void delete(MyLibraryItem fItem) {
        try {
            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append("SELECT docid");
            sbQuery.append(" from full_text_search");
            sbQuery.append(" WHERE issue_id LIKE ");
            sbQuery.append("'" + escapeSql(fItem.getIssueId()) + "'");

            long stmt = prepareStmt(sbQuery.toString());
            String[] values;
            // step returns null once the rows run out, which ends the loop. The deletes run on the
            // same connection while this statement is still stepping.
            while ((values = step(stmt)) != null) {
                String docid = values[0];

                execute("DELETE FROM suggestions WHERE docid = " + docid);
            }

            finalize(stmt);

            execute("DELETE FROM full_text_search WHERE issue_id LIKE '" + escapeSql(fItem.getIssueId()) + "'");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void create(SQLiteDatabase db) {
        // create calls clear(null), so the file is removed without clear calling back into create.
        // The file is then reopened and the four tables built. Articles use the porter tokenizer,
        // so stems match. Suggestions use the simple tokenizer, which keeps the words as written.
        // full_text_search_index is an fts4aux view of the terms in suggestions.
        clear(null);
        openDb();
        execute("CREATE VIRTUAL TABLE full_text_search USING FTS4 (" + "issue_id TEXT NOT NULL," + "issue_title TEXT NOT NULL," + "issue_publish_date TEXT NOT NULL," + "language_code TEXT," + "article_id TEXT NOT NULL," + "article_title TEXT," + "article_subtitle TEXT," + "article_annotation TEXT," + "article_text TEXT, tokenize=porter" + ");");
        execute("CREATE VIRTUAL TABLE suggestions USING FTS4 (" + "article_title TEXT," + "article_text TEXT, tokenize=simple" + ");");
        execute("CREATE VIRTUAL TABLE full_text_search_history USING FTS4 (" + "history_text TEXT, " + "history_time LONG" + ");");
        execute("CREATE VIRTUAL TABLE full_text_search_index USING FTS4AUX (" + "suggestions" + ");");
    }

    @Override
    public void clear(SQLiteDatabase db) {
        // The connection is closed first, or it keeps writing to the deleted file. The database
        // helper's clear (with its db) then makes the tables again, empty; create's own (null) doesn't.
        close();
        String databasePath = getDatabasePath();
        File databaseFile = new File(databasePath);
        // The result of delete is ignored. If the file is not there, the open that follows starts
        // from an empty file.
        databaseFile.delete();
        if (db != null) {
            create(db);
        }
    }

    @Override
    public void closeDb() {
        close();
    }

    @Override
    public void closeItems() {
        // The handle goes back to 0 after finalize, so getItem's check prepares a new statement
        // instead of stepping a dead handle.
        finalize(mItemsStmt);
        mItemsStmt = 0;
    }

    @Override
    public void closeHistoryItems() {
        finalize(mHistoryItemsStmt);
        mHistoryItemsStmt = 0;
    }

    @Override
    public void closeIndexItems() {
        finalize(mSuggestionPhraseStmt);
        mSuggestionPhraseStmt = 0;
    }

    @Override
    public void openDb() {
        String path = getDatabasePath();
        openDb(path);
    }

    @Override
    public void clearHistory() {
        try {
            String sql = "DELETE FROM full_text_search_history";
            execute(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The native calls are static and synchronized, so they lock on the class. Calls from any
     * thread and any instance run one at a time over the single native connection.
     */
    public static synchronized native void openDb(String path);

    public static synchronized native void close();

    public static synchronized native void execute(String sql);

    public static synchronized native long prepareStmt(String sql);

    public static synchronized native String[] step(long stmt);

    public static synchronized native void finalize(long stmt);

    @Override
    public List<String> getLanguages() {
        // GROUP BY returns each language code once, and the statement is finalized once step
        // returns null.
        String query = "SELECT language_code from full_text_search GROUP BY language_code";

        List<String> result = new ArrayList<String>();
        long stmt = prepareStmt(query);
        String[] values;
        while ((values = step(stmt)) != null) {
            result.add(values[0]);
        }

        finalize(stmt);

        return result;
    }

}
