/*
 * Serves the active service's catalog to other components as a read-only content provider. query
 * maps each URI to a helper that loads Newspaper or Country objects, or the catalog's Language
 * list, and copies them into an in-memory MatrixCursor whose columns follow fixed arrays. A query
 * returns null unless at least one service exists and the catalog is present, non-empty and not
 * updating. delete on the service URI deauthorizes the device and sends a broadcast, while insert
 * and update always throw. onCreate must run first because query, getType and delete all read the
 * matcher it builds.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.List;

public class CatalogContentProvider extends ContentProvider
{
    // MIME types returned by getType for each matched URI
    public static final String NEWSPAPERS_MIME_TYPE =
            "vnd.android.cursor.dir/" + "vnd.evsanor.newspapers";
    /**
     * The item type is for a single-newspaper URI and the dir types are for lists, and each pairs
     * with one matcher code in getType.
     */
    public static final String NEWSPAPER_MIME_TYPE =
            "vnd.android.cursor.item/" + "vnd.evsanor.newspapers";
    public static final String NEWSPAPER_COUNTRIES_MIME_TYPE =
            "vnd.android.cursor.dir/" + "vnd.evsanor.newspapers.countries";
    public static final String COUNTRIES_MIME_TYPE =
            "vnd.android.cursor.dir/" + "vnd.evsanor.countries";
    public static final String COUNTRY_MIME_TYPE =
            "vnd.android.cursor.item/" + "vnd.evsanor.countries";
    public static final String COUNTRY_NEWSPAPERS_MIME_TYPE =
            "vnd.android.cursor.dir/" + "vnd.evsanor.countries.newspapers";
    public static final String LANGUAGES_MIME_TYPE =
            "vnd.android.cursor.dir/" + "vnd.evsanor.languages";
    public static final String SERVICE_MIME_TYPE =
            "vnd.android.cursor.item/" + "vnd.evsanor.service";

    /**
     * Built once in onCreate and then only read, so it maps each URI path to one of the int codes
     * below.
     */
    private UriMatcher mUriMatcher;
    private static final int NEWSPAPERS = 0;
    private static final int NEWSPAPER_CID = 1;
    private static final int NEWSPAPER_COUNTRIES = 2;
    private static final int COUNTRIES = 3;
    private static final int COUNTRY_ISO = 4;
    private static final int COUNTRY_NEWSPAPERS = 5;
    private static final int LANGUAGES = 6;
    /**
     * SERVICE is accepted only by getType and delete; query sends it to its default branch and
     * throws.
     */
    private static final int SERVICE = 7;

    /**
     * Order matters: getNewspaperRow adds values in exactly this sequence, so adding, removing or
     * moving a column means changing both places.
     */
    private static final String[] newspaperColumns = new String[] {
            "cid",
            "title",
            "parent_name",
            "reading_allowed",
            "printing_allowed",
            "export_allowed",
            "enable_smart",
            "background_color",
            "media",
            "is_right_to_left",
            "rate",
            "supplement_name",
            "schedule",
            "subscribed",
            "country_iso_code",
            "title_is_free",
            "title_is_favorite",
            "language",
            "parent_cid",
            "language_iso"
    };
    /**
     * Must stay aligned with the two values getCountryRow adds, ISO code first and then name.
     */
    private static final String[] countryColumns = new String[] {
            "iso_code",
            "name"
    };

    @Override
    public boolean onCreate() {
        // The authority is the app's package name plus ".catalogprovider", so the same code serves
        // whichever package it is built into.
        mUriMatcher = buildUriMatcher(getContext().getPackageName() + ".catalogprovider");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Stays null when no service exists or the catalog is not ready, so callers must handle a
        // null cursor as well as an empty one.
        Cursor r = null;

        if (checkDeviceAuthorization()) {
            CatalogBase catalog = Catalog.getCatalog(Service.getActive());

            // An empty or updating catalog yields null rather than partial data, so readers see no
            // rows while a refresh is in progress.
            if (catalog != null && !catalog.isEmpty() && !catalog.isUpdating()) {

                int type = mUriMatcher.match(uri);
                // For "newspapers/1234" this is "1234" and for "country/newspapers/ca" it is "ca",
                // so the helpers receive the cid or ISO code directly.
                final String id = uri.getLastPathSegment();
                switch (type) {
                    case NEWSPAPERS: {
                        r = getNewspapers();
                    }
                    break;

                    case NEWSPAPER_CID: {
                        r = getNewspaper(id);
                    }
                    break;

                    case NEWSPAPER_COUNTRIES: {
                        r = getNewspaperCountries(id);
                    }
                    break;

                    case LANGUAGES: {
                        r = getLanguages();
                    }
                    break;

                    case COUNTRIES: {
                        r = getCountries();
                    }
                    break;

                    case COUNTRY_NEWSPAPERS: {
                        r = getCountryNewspapers(id);
                    }
                    break;

                    case COUNTRY_ISO: {
                        r = getCountry(id);
                    }
                    break;

                    // An unmatched URI and SERVICE both land here, but only once the catalog
                    // checks pass; when the catalog is not ready, the same URI returns null
                    // instead of throwing.
                    default: {
                        throw new IllegalStateException("Unknown URL: " + uri);
                    }
                }

                if (r != null) {
                    // Registers the cursor with the URI it was queried by, so observers are told
                    // when a change is notified on that URI.
                    r.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        }

        return r;
    }

    @Override
    public String getType(Uri uri) {
        String type;

        // Needs no service or catalog check, so it answers for every matched URI, including
        // SERVICE, which query rejects.
        switch (mUriMatcher.match(uri)) {
            case NEWSPAPERS:
                type = NEWSPAPERS_MIME_TYPE;
                break;

            case NEWSPAPER_CID:
                type = NEWSPAPER_MIME_TYPE;
                break;

            case NEWSPAPER_COUNTRIES:
                type = NEWSPAPER_COUNTRIES_MIME_TYPE;
                break;

            case LANGUAGES:
                type = LANGUAGES_MIME_TYPE;
                break;

            case COUNTRIES:
                type = COUNTRIES_MIME_TYPE;
                break;

            case COUNTRY_ISO:
                type = COUNTRY_MIME_TYPE;
                break;

            case COUNTRY_NEWSPAPERS:
                type = COUNTRY_NEWSPAPERS_MIME_TYPE;
                break;

            case SERVICE:
                type = SERVICE_MIME_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL: " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(
                "Invalid method: insert(Uri, ContentValues)");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(
                "Invalid method: update(Uri, ContentValues, String, String[])");
    }

    /**
     * Returns 1 when a deauthorization happened and 0 when the device was not authorized, and
     * every failure comes back as IllegalStateException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int r = 0;
        int type = mUriMatcher.match(uri);
        switch (type) {
            case SERVICE: {
                if (DeviceAuthorizationManager.isAuthorized()) {
                    try {
                        DeviceAuthorizationManager.deauthorize();
                        // Sent only after deauthorize returns normally, so when the call throws,
                        // listeners never hear of a deauthorization.
                        getContext().sendBroadcast(new Intent("com.evsanor.pressreader.android.USER_ACCOUNT_DEAUTHORIZED"));
                        r = 1;
                    } catch (HttpRequestHelper.ResponseException e) {
                        throw new IllegalStateException("ResponseException occurred while deauthorizing user account");
                    } catch (HttpRequestHelper.InvalidResponseException e) {
                        throw new IllegalStateException("InvalidResponseException occurred while deauthorizing user account");
                    } catch (Exception e) {
                        throw new IllegalStateException("IOException occurred while deauthorizing user account");
                    }
                }

                break;
            }
            default: {
                throw new IllegalStateException("Unknown Delete URL: " + uri);
            }
        }

        return r;
    }

    private UriMatcher buildUriMatcher(String authority) {
        // 1) The code passed into the constructor represents the code to return for
        // the root URI. It's common to use NO_MATCH as the code for this case.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // 2) Add a URI to the matcher which will match the given content
        // provider base URI and map it to a code
        matcher.addURI(authority, "newspapers", NEWSPAPERS);
        // "#" matches only a numeric segment, so a newspaper cid must be all digits, while the "*"
        // patterns below accept any text such as an ISO code.
        matcher.addURI(authority, "newspapers/#", NEWSPAPER_CID);
        // The singular "newspaper" and "country" prefixes keep these paths apart from the plural
        // list paths above.
        matcher.addURI(authority, "newspaper/countries/#", NEWSPAPER_COUNTRIES);
        matcher.addURI(authority, "countries", COUNTRIES);
        matcher.addURI(authority, "countries/*", COUNTRY_ISO);
        matcher.addURI(authority, "country/newspapers/*", COUNTRY_NEWSPAPERS);
        matcher.addURI(authority, "languages", LANGUAGES);
        matcher.addURI(authority, "service", SERVICE);

        return matcher;
    }

    /**
     * The only test made is that at least one service exists.
     */
    private boolean checkDeviceAuthorization() {
        return Service.getServicesCount() > 0;
    }

    private Cursor getNewspapers() {
        // Lists every newspaper of the active service, one cursor row each; an empty list gives an
        // empty cursor, not null.
        List<Newspaper> newspaperList = Newspaper.getNewspapers(Service.getActive().getId());
        MatrixCursor cursor = new MatrixCursor(newspaperColumns);
        for (Newspaper newspaper : newspaperList) {
            cursor.addRow(getNewspaperRow(newspaper));
        }
        return cursor;
    }

    private Cursor getNewspaper(String cid) {
        // Always adds exactly one row built from whatever newspaper the lookup returns.
        Newspaper newspaper = Newspaper.getNewspaper(Service.getActive().getId(), cid);
        MatrixCursor cursor = new MatrixCursor(newspaperColumns);
        cursor.addRow(getNewspaperRow(newspaper));
        return cursor;
    }

    private Cursor getCountryNewspapers(String iso) {
        // Finds newspapers through the newspapers-to-countries mapping for the active service and
        // the given ISO code.
        List<Newspaper> result = Newspaper.getNewspapers(GApp.sInstance.getNewspapersToCountriesDbAdapter()
                .getNewspapers(Service.getActive().getId(), iso));
        MatrixCursor cursor = new MatrixCursor(newspaperColumns);
        for (Newspaper newspaper : result) {
            cursor.addRow(getNewspaperRow(newspaper));
        }
        return cursor;
    }

    /**
     * Booleans become 1 or 0 so clients read them as integers, and the "language" column carries
     * the language's display name while "language_iso" carries its code.
     */
    private List<Object> getNewspaperRow(Newspaper paper) {
        List<Object> row = new ArrayList<Object>();
        row.add(paper.getCid());
        row.add(paper.getTitle());
        row.add(paper.getParentName());
        row.add(paper.getReadingAllowed() ? 1 : 0);
        row.add(paper.getPrintingAllowed() ? 1 : 0);
        row.add(paper.getExportAllowed() ? 1 : 0);
        row.add(paper.getEnableSmart() ? 1 : 0);
        row.add(paper.getBackgroundColor());
        row.add(paper.getMedia());
        row.add(paper.getIsRightToLeft() ? 1 : 0);
        row.add(paper.getRate());
        row.add(paper.getSupplementName());
        row.add(paper.getSchedule());
        row.add(paper.getSubscribed() ? 1 : 0);
        row.add(paper.getCountryISOCode());
        row.add(paper.isFree() ? 1 : 0);
        row.add(paper.isFavorite() ? 1 : 0);
        row.add(paper.getLanguage().getName());
        row.add(paper.getParentCid());
        row.add(paper.getLanguageIso());
        return row;
    }

    private Cursor getCountries() {
        // The list arrives sorted by display name, because Country.getCountries(Cursor) sorts
        // before returning.
        List<Country> countryList = Country.getCountries(Service.getActive().getId());
        MatrixCursor cursor = new MatrixCursor(countryColumns);
        for (Country country : countryList) {
            cursor.addRow(getCountryRow(country));
        }
        return cursor;
    }

    private Cursor getCountry(String iso) {
        // Like getNewspaper, this always produces one row.
        Country country = Country.getCountry(Service.getActive().getId(), iso);
        MatrixCursor cursor = new MatrixCursor(countryColumns);
        cursor.addRow(getCountryRow(country));
        return cursor;
    }

    private Cursor getNewspaperCountries(String cid) {
        // Goes from a newspaper cid to its countries through the same mapping adapter that
        // getCountryNewspapers uses in the other direction.
        List<Country> result = Country.getCountries(GApp.sInstance.getNewspapersToCountriesDbAdapter()
                .getCountries(Service.getActive().getId(), cid));
        MatrixCursor cursor = new MatrixCursor(countryColumns);
        for (Country country : result) {
            cursor.addRow(getCountryRow(country));
        }
        return cursor;
    }

    private List<Object> getCountryRow(Country country) {
        List<Object> row = new ArrayList<Object>();
        row.add(country.getISOCode());
        row.add(country.getName());
        return row;
    }

    /**
     * Unlike the other helpers, this one reads the catalog object instead of a table and defines
     * its own uppercase column names, "ISO" and "NAME".
     */
    private synchronized Cursor getLanguages() {
        List<Language> languages = Catalog.getCatalog(Service.getActive()).getLanguages();
        String[] columns = new String[] {
                "ISO",
                "NAME"
        };
        MatrixCursor cursor = new MatrixCursor(columns);

        for (Language language : languages) {
            List<Object> row = new ArrayList<Object>();
            row.add(language.getIsoName());
            row.add(language.getName());

            cursor.addRow(row);
        }

        return cursor;
    }
}
