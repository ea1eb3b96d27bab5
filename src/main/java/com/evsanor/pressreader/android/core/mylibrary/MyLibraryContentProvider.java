/*
 * Serves the reading library to other components as a content provider. Queries for the issue list
 * or a single issue return in-memory MatrixCursors built from the app's library catalog,
 * activations come from the registered services, and issue thumbnails are opened as read-only
 * files. update asks the catalog to sync, and delete removes catalog items; both notify observers
 * of the list uri and the per-issue uris and broadcast a library-changed intent. onCreate must run
 * first because it builds the uris and the matcher that the other methods use. Queries return null
 * when no service is registered.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyLibraryContentProvider extends ContentProvider {
    /**
     * Broadcast after deletes and syncs so listeners outside the content resolver learn that the
     * library changed.
     */
    private static final String ACTION_MY_LIBRARY_CHANGED = "com.evsanor.pressreader.android.MY_LIBRARY_CHANGED";
    
    public static final String ISSUES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.issues";
    public static final String ISSUE_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.issues";
    public static final String ACTIVATIONS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.activations";
    
    private UriMatcher mUriMatcher;
    private Uri mIssuesUri;
    private Uri mIssueThumbnailUri;
    
    /**
     * Maps each public column name to a distinct single-bit code; getIssueRow switches on that
     * code to pick the value for the column.
     */
    private static final class Columns {
        private static final Map<String, Integer> map;
        static {
            map = new HashMap<String, Integer>();
            map.put("_ID", Columns.ID);
            map.put("TITLE", Columns.TITLE);
            map.put("PAGES_COUNT", Columns.PAGES_COUNT);
            map.put("ENABLE_SMART", Columns.ENABLE_SMART);
            map.put("PARENT_NAME", Columns.PARENT_NAME);
            map.put("COUNTRY", Columns.COUNTRY);
            map.put("LANGUAGE", Columns.LANGUAGE);
            map.put("STATE", Columns.STATE);
            map.put("CURRENT_PAGE_NUMBER", Columns.CURRENT_PAGE_NUMBER);
            map.put("THUMBNAIL", Columns.THUMBNAIL);
            map.put("ISSUE_DATE", Columns.ISSUE_DATE);
            map.put("CID", Columns.CID);
            map.put("ADVICE", Columns.ADVICE);
            map.put("IS_RIGHT_TO_LEFT", Columns.IS_RIGHT_TO_LEFT);
        }
        
        private static final int ID = 1;
        private static final int TITLE = 1 << 1;
        private static final int PAGES_COUNT = 1 << 2;
        private static final int ENABLE_SMART = 1 << 3;
        private static final int PARENT_NAME = 1 << 4;
        private static final int COUNTRY = 1 << 5;
        private static final int LANGUAGE = 1 << 6;
        private static final int STATE = 1 << 7;
        private static final int CURRENT_PAGE_NUMBER = 1 << 8;
        private static final int THUMBNAIL = 1 << 9;
        private static final int ISSUE_DATE = 1 << 10;
        private static final int CID = 1 << 11;
        private static final int ADVICE = 1 << 12;
        private static final int IS_RIGHT_TO_LEFT = 1 << 13;
        
        /**
         * Used when the caller passes a null projection. The names come from a HashMap key set, so
         * their order is not fixed, and callers should look columns up by name.
         */
        private static String[] getFullProjection(){
            Set<String> KEY_SET = map.keySet();
            return KEY_SET.toArray(new String[KEY_SET.size()]);
        }
        
    }
    
    /**
     * Codes returned by the UriMatcher that buildUriMatcher builds.
     */
    private static final int ISSUES = 0;
    private static final int ISSUE_ID = 1;
    private static final int PURCHASE_ADVICES = 2;
    private static final int ISSUE_THUMBNAIL =3;
    private static final int ACTIVATIONS = 4;

    @Override
    public boolean onCreate() {
        // The authority is built from the package name, so it follows whatever package the app is
        // built under.
        String authority = getContext().getPackageName() + ".mylibraryprovider";
        mIssuesUri = Uri.parse("content://" + authority + "/issues");
        mIssueThumbnailUri = Uri.parse("content://" + authority + "/issues/thumbnails");
        mUriMatcher = buildUriMatcher(authority);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        
        // With no registered service, every query returns null, including the activations list.
        if (!checkDeviceAuthorization()) {
            return cursor;
        }
        
        // Read before matching, but only the ISSUE_ID case uses it. The "#" pattern guarantees the
        // segment is numeric there, so parseLong succeeds.
        String issueId = uri.getLastPathSegment();
        
        int uriCode = mUriMatcher.match(uri);
        switch (uriCode) {
        case ISSUES:
            cursor = getIssues(projection);
            if (cursor != null) {
                // Only the list cursor is registered for change notifications; a single-issue
                // cursor gets no automatic refresh from this method.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            break;
        case ISSUE_ID:
            if (issueId == null) {
                throw new IllegalArgumentException("Invalid uri format: " + uri);
            }
            cursor = getIssue(projection, Long.parseLong(issueId));
            break;
        // Purchase advices are matched but produce no cursor, so the caller gets null.
        case PURCHASE_ADVICES:
            break;
        case ACTIVATIONS:
            cursor = getActivations();
            break;
        // Thumbnail uris match ISSUE_THUMBNAIL but have no case here, so they land in this branch.
        // Thumbnails are read through openFile instead.
        default:
            throw new IllegalStateException("Unknown URL: " + uri);
        }
        
        return cursor;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsCount = 0;
        int uriCode = mUriMatcher.match(uri);
        switch (uriCode) {
        case ISSUES:
            rowsCount = deleteIssues();
            break;
        case ISSUE_ID:
            String issueId = uri.getLastPathSegment();
            if (issueId == null) {
                throw new IllegalArgumentException("Invalid uri format: " + uri);
            }
            // Reports one row even when no item with that id exists, because deleteIssue does not
            // return whether anything was removed.
            deleteIssue(Long.parseLong(issueId));
            rowsCount = 1;
            break;
        default:
            throw new IllegalStateException("Unknown URL: " + uri);
        }
        // Sent in both cases, including a list delete that removed nothing.
        getContext().sendBroadcast(new Intent(ACTION_MY_LIBRARY_CHANGED));
        return rowsCount;
    }
    
    @Override
    public String getType(Uri uri) {
        // Only list and single-issue uris have a type; any other uri, including activations,
        // throws.
        switch (mUriMatcher.match(uri)) {
        case ISSUES:
            return ISSUES_MIME_TYPE;
        case ISSUE_ID:
            return ISSUE_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
    }
    
    private UriMatcher buildUriMatcher(String authority) {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // "issues/#" and "issues/thumbnails/#" differ in segment count, so they never match the
        // same uri. For example .../issues/42 gives ISSUE_ID and .../issues/thumbnails/42 gives
        // ISSUE_THUMBNAIL.
        uriMatcher.addURI(authority, "issues", ISSUES);
        uriMatcher.addURI(authority, "issues/#", ISSUE_ID);
        uriMatcher.addURI(authority, "purchaseadvices", PURCHASE_ADVICES);
        uriMatcher.addURI(authority, "issues/thumbnails/#", ISSUE_THUMBNAIL);
        uriMatcher.addURI(authority, "activations", ACTIVATIONS);
        
        return uriMatcher;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the list uri can be updated. The values, selection and arguments are ignored, and
        // an update means a catalog sync.
        if (mUriMatcher.match(uri) != ISSUES) {
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
        
        // Returns -1 without syncing when offline, which callers can tell apart from a sync that
        // changed nothing (0).
        if (!NetworkConnectionChecker.isNetworkAvailable()) {
            return -1;
        }
        
        // refresh issues
        List<MyLibraryItem> added = new ArrayList<MyLibraryItem>();
        List<MyLibraryItem> synced = new ArrayList<MyLibraryItem>();
        // The catalog fills both lists, and their combined size becomes the return value: 2 added
        // and 3 synced give 5.
        GApp.sInstance.getMyLibraryCatalog().syncItemsList(added, synced);
        
        getContext().getContentResolver().notifyChange(mIssuesUri, null);
        
        // Only synced items get a per-issue notification; added items are covered by the list
        // notification above.
        for (MyLibraryItem item : synced) {
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, item.getId()), null);
        }
        getContext().sendBroadcast(new Intent(ACTION_MY_LIBRARY_CHANGED));
        
        return added.size() + synced.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;

        String issueId = uri.getLastPathSegment();
        if (issueId != null) {
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(Long.parseLong(issueId));
            // findItemById returns null for an id that is not in the catalog.
            if (item == null) {
                throw new FileNotFoundException("Unknown issue: " + uri);
            }
            if (item.hasThumbnail()) {
                pfd = ParcelFileDescriptor.open(item.getThumbnailFile(), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            
        }
        
        return pfd;
    }

    
    private boolean checkDeviceAuthorization() {
        return Service.getServicesCount() > 0;
    }
    
    /**
     * Builds one row per catalog item, with the requested columns in the requested order.
     */
    private Cursor getIssues(String[] projection) {
        
        if (projection == null) {
            projection = Columns.getFullProjection();
        }
        
        List<MyLibraryItem> issues = GApp.sInstance.getMyLibraryCatalog().getItems();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (MyLibraryItem issue : issues) {
            cursor.addRow(getIssueRow(projection, issue));
        }
        
        return cursor;
    }
    
    /**
     * Yields an empty cursor rather than null when the id is not in the catalog.
     */
    private Cursor getIssue(String[] projection, long issueId) {
        if (projection == null) {
            projection = Columns.getFullProjection();
        }
        
        MatrixCursor cursor = new MatrixCursor(projection);
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(issueId);
        if (item != null) {
            cursor.addRow(getIssueRow(projection, item));
        }
        
        return cursor;
    }
    
    /**
     * Every projection name must be a key of Columns.map. For an unknown name, get returns null,
     * and unboxing that into an int throws NullPointerException.
     */
    private List<Object> getIssueRow(String[] projection,  MyLibraryItem issue) {
        List<Object> row = new ArrayList<Object>();
        
        for (String column : projection) {
            int code = Columns.map.get(column);
            switch (code) {
                case Columns.ID:
                    row.add(issue.getId());
                    break;
                case Columns.TITLE:
                    row.add(issue.getTitle());
                    break;
                case Columns.PAGES_COUNT:
                    row.add(issue.getPagesCount());
                    break;
                case Columns.ENABLE_SMART:
                    // Booleans are stored as 1 or 0 in each of the three flag columns.
                    row.add(issue.getEnableSmart() ? 1 : 0);
                    break;
                case Columns.PARENT_NAME:
                    row.add(issue.getParentName());
                    break;
                case Columns.COUNTRY:
                    row.add(issue.getCountry());
                    break;
                case Columns.LANGUAGE:
                    row.add(issue.getLanguage());
                    break;
                case Columns.STATE:
                    row.add(issue.getState());
                    break;
                case Columns.CURRENT_PAGE_NUMBER:
                    row.add(issue.getCurrentPageNumber());
                    break;
                case Columns.THUMBNAIL:
                    // The thumbnail column holds a content uri such as .../issues/thumbnails/42,
                    // which a client opens through openFile; it is not a file path.
                    Uri uri = ContentUris.withAppendedId(mIssueThumbnailUri, issue.getId());
                    row.add(uri.toString());
                    break;
                case Columns.ISSUE_DATE:
                    row.add(issue.getIssueDateString());
                    break;
                case Columns.CID:
                    row.add(issue.getCid());
                    break;
                case Columns.ADVICE:
                    row.add(issue.isAdvice() ? 1 : 0);
                    break;
                case Columns.IS_RIGHT_TO_LEFT:
                    row.add(issue.isRightToLeft() ? 1 : 0);
                    break;
            }
        }
        
        return row;
    }
    
    /**
     * Synchronized on the provider, as are deleteIssues and deleteIssue, so these calls run one at
     * a time per provider instance.
     */
    private synchronized Cursor getActivations() {
        String[] columns = new String[] {"_ID", "USER_NAME", "SERVICE_NAME"};
        MatrixCursor cursor = new MatrixCursor(columns);
        
        for (Service service : Service.getServices()) {
            List<Object> row = new ArrayList<Object>();
            row.add(service.getId());
            row.add(service.getUserName());
            row.add(service.getName());
            cursor.addRow(row);
        }

        return cursor;
    }
    
    private synchronized int deleteIssues() {
        List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
        // The size is taken before deleting, so the count reflects the items that were present.
        int size = items.size();
        
        // The list notification is skipped when the catalog is empty, though delete still returns
        // 0 and broadcasts.
        if (size > 0) {
            // notify observers that the issue list has changed
            getContext().getContentResolver().notifyChange(mIssuesUri, null);
        }
        
        for (MyLibraryItem item : items) {
            item.delete();
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, item.getId()), null);
        }

        return size;
    }
    
    private synchronized void deleteIssue(long id) {
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(id);
        if (item != null) {
            item.delete();
        }
        // Both notifications are sent even when the id was not found.
        getContext().getContentResolver().notifyChange(mIssuesUri, null);
        getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, id), null);
    }
}
