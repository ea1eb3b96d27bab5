/*
 * Stand-in (stubs/) for the app's native "search" library (libsearch.so), which can't be had: the JNI
 * functions of com.evsanor.pressreader.android.search.SearchDbAdapterNDK over Debian's SQLite (FTS4),
 * with the rank() and srank() SQL functions its queries call. One connection, shared by all callers
 * (the Java methods are static synchronized). Errors are thrown as android.database.sqlite.SQLiteException.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdlib.h>

static sqlite3 *db;

static void fail(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "android/database/sqlite/SQLiteException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/*
 * Scores a row from matchinfo(..., 'pcxnals'): for each phrase and column, the phrase's hits in this
 * row over its hits in all rows, times the column's weight (the arguments after the blob, one a column;
 * a missing weight counts 1). rank and srank differ only in the weights their callers pass.
 */
static void rank_func(sqlite3_context *ctx, int argc, sqlite3_value **argv)
{
    const unsigned int *info;
    unsigned int phrases, cols, p, c;
    double score = 0.0;

    if (argc < 1 || sqlite3_value_type(argv[0]) != SQLITE_BLOB) {
        sqlite3_result_error(ctx, "wrong arguments to rank()", -1);
        return;
    }
    info = (const unsigned int *) sqlite3_value_blob(argv[0]);
    phrases = info[0];
    cols = info[1];
    if ((size_t) sqlite3_value_bytes(argv[0]) < sizeof(unsigned int) * (2 + 3 * (size_t) phrases * cols)) {
        sqlite3_result_error(ctx, "matchinfo() too short for rank()", -1);
        return;
    }
    for (p = 0; p < phrases; p++) {
        for (c = 0; c < cols; c++) {
            const unsigned int *hits = &info[2 + 3 * (p * cols + c)];
            double weight = (int) c + 1 < argc ? sqlite3_value_double(argv[c + 1]) : 1.0;
            if (hits[0] > 0)
                score += weight * hits[0] / hits[1];
        }
    }
    sqlite3_result_double(ctx, score);
}

static void close_db(void)
{
    if (db != NULL) {
        sqlite3_close_v2(db);
        db = NULL;
    }
}

JNIEXPORT void JNICALL
Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_openDb(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int rc;

    close_db();
    rc = sqlite3_open(p, &db);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (rc != SQLITE_OK) {
        fail(env, db != NULL ? sqlite3_errmsg(db) : "unable to open the search database");
        close_db();
        return;
    }
    sqlite3_create_function(db, "rank", -1, SQLITE_UTF8, NULL, rank_func, NULL, NULL);
    sqlite3_create_function(db, "srank", -1, SQLITE_UTF8, NULL, rank_func, NULL, NULL);
}

JNIEXPORT void JNICALL
Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_close(JNIEnv *env, jclass cls)
{
    close_db();
}

/* Text crosses in UTF-16, as Java holds it, so that any character reaches SQLite intact. */
static sqlite3_stmt *prepare(JNIEnv *env, const jchar *sql, const jchar **tail)
{
    sqlite3_stmt *stmt = NULL;

    if (db == NULL)
        fail(env, "search database not open");
    else if (sqlite3_prepare16_v2(db, sql, -1, &stmt, (const void **) tail) != SQLITE_OK)
        fail(env, sqlite3_errmsg(db));
    return stmt;
}

static const jchar *chars(JNIEnv *env, jstring sql)
{
    jsize n = (*env)->GetStringLength(env, sql);
    jchar *s = malloc((n + 1) * sizeof(jchar));

    (*env)->GetStringRegion(env, sql, 0, n, s);
    s[n] = 0;
    return s;
}

/* Runs every statement of sql in turn. */
JNIEXPORT void JNICALL
Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_execute(JNIEnv *env, jclass cls, jstring sql)
{
    const jchar *s = chars(env, sql), *next = s;
    sqlite3_stmt *stmt;
    int rc;

    while (*next != 0 && (stmt = prepare(env, next, &next)) != NULL) {
        while ((rc = sqlite3_step(stmt)) == SQLITE_ROW)
            ;
        if (rc != SQLITE_DONE)
            fail(env, sqlite3_errmsg(db));
        sqlite3_finalize(stmt);
        if (rc != SQLITE_DONE)
            break;
    }
    free((void *) s);
}

JNIEXPORT jlong JNICALL
Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_prepareStmt(JNIEnv *env, jclass cls, jstring sql)
{
    const jchar *s = chars(env, sql);
    sqlite3_stmt *stmt = prepare(env, s, NULL);

    free((void *) s);
    return (jlong) (intptr_t) stmt;
}

/* The next row as text, one string a column (null for SQL NULL); null when there are no more rows. */
JNIEXPORT jobjectArray JNICALL
Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_step(JNIEnv *env, jclass cls, jlong handle)
{
    sqlite3_stmt *stmt = (sqlite3_stmt *) (intptr_t) handle;
    jobjectArray row;
    int rc, i, n;

    if (stmt == NULL)
        return NULL;
    rc = sqlite3_step(stmt);
    if (rc != SQLITE_ROW) {
        if (rc != SQLITE_DONE)
            fail(env, sqlite3_errmsg(sqlite3_db_handle(stmt)));
        return NULL;
    }
    n = sqlite3_column_count(stmt);
    row = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < n && row != NULL; i++) {
        const jchar *text = sqlite3_column_text16(stmt, i);
        if (text != NULL) {
            jstring value = (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, i) / sizeof(jchar));
            (*env)->SetObjectArrayElement(env, row, i, value);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    return row;
}

JNIEXPORT void JNICALL
Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_finalize(JNIEnv *env, jclass cls, jlong handle)
{
    sqlite3_finalize((sqlite3_stmt *) (intptr_t) handle);
}
