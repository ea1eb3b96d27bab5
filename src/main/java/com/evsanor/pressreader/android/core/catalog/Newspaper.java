/*
 * Models one catalog title of a service and builds instances from two sources: database cursor
 * rows through getNewspapers(Cursor), and XML SAX attributes through create. The static lookups
 * other than getNewspapersCount get a cursor from the app's newspaper database adapter and pass it
 * to getNewspapers(Cursor). That method closes the cursor and the shared database and pre-fills
 * each title's supplement count. Supplement counts and lists are otherwise loaded on first access
 * and cached on the instance, while countries and categories are queried again on each call. The
 * type is only read from the data when the catalog-by-type configuration flag is on.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Newspaper extends AbstractEntity {

    public List<Country> Countries;

    public List<Category> categories;

    private String mParentName;
    private String mSupplementName;

    /**
     * Rights flags, read either from integer columns, where any non-zero value means true, or from
     * boolean XML attributes.
     */
    private boolean mReadingAllowed;
    private boolean mPrintingAllowed;

    private boolean mExportAllowed;
    private boolean mEnableSmart;

    /**
     * From XML this colour is parsed from a hexadecimal string.
     */
    private int mBackgroundColor;

    private String mMedia;

    private boolean mIsRightToLeft;

    private int mRate;
    private String mSchedule;

    private boolean mSubscribed;

    private String mCid;
    private String mTitle;

    private String mCountryISOCode;

    private Language mLanguage;

    private String mLanguageIso;

    /**
     * Equal to mCid for a main title; any other value marks this title as a supplement, as
     * isSupplement checks.
     */
    private String mParentCid;

    private boolean mIsFavorite;
    private boolean mIsFree;

    private long mOrder;

    private List<Newspaper> mSupplements;

    /**
     * -1 means not counted yet. getSupplementsCount then queries the database once and caches the
     * result, and getNewspapers(Cursor) fills it in bulk.
     */
    private int mSupplementsCount = -1;

    /**
     * Stays Newspaper unless the catalog-by-type configuration flag is on when the instance is
     * built.
     */
    private NewspaperType mType = NewspaperType.Newspaper;
    private boolean mIsLanguageSupported;

    public int layoutVersion = 0;
    public int soundDisabled = 0;

    private String mRegionalParentCid;
    private String mRegionalParentName;

    public void setOrder(long order) {
        mOrder = order;
    }

    public long getOrder() {
        return mOrder;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSupplementName() {
        return mSupplementName;
    }

    public void setSupplementName(String supplementName) {
        mSupplementName = supplementName;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public boolean getReadingAllowed() {
        return mReadingAllowed;
    }

    public boolean getPrintingAllowed() {
        return mPrintingAllowed;
    }

    public boolean getExportAllowed() {
        return mExportAllowed;
    }

    public boolean getEnableSmart() {
        return mEnableSmart;
    }

    public void setEnableSmart(boolean smartEnabled) {
        mEnableSmart = smartEnabled;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getMedia() {
        return mMedia;
    }

    public boolean getIsRightToLeft() {
        return mIsRightToLeft;

    }

    public int getRate() {
        return mRate;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public boolean getSubscribed() {
        return mSubscribed;
    }

    public String getParentCid() {
        return mParentCid;
    }

    public void setParentCid(String parentCid) {
        mParentCid = parentCid;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsFavorite(boolean isFaforite) {
        mIsFavorite = isFaforite;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public String getCountryISOCode() {
        return mCountryISOCode;
    }

    public void setCountryISOCode(String countryISOCode) {
        mCountryISOCode = countryISOCode;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public NewspaperType getType() {
        return this.mType;
    }

    public String getRegionalParentName() {
        return mRegionalParentName;
    }

    public String getRegionalParentCid() {
        return mRegionalParentCid;
    }

    /**
     * A main title is its own parent, so any differing parent cid means supplement.
     */
    public boolean isSupplement() {
        return !mCid.equals(mParentCid);
    }

    public boolean isLanguageSupported() {
        return mIsLanguageSupported;
    }

    public String getLanguageIso() {
        return this.mLanguageIso;
    }

    public static List<Newspaper> getNewspapers(long serviceId) {

        Cursor cursor = GApp.sInstance.getNewspaperDbAdapter().getNewspapers(serviceId);
        return getNewspapers(cursor);
    }

    /**
     * Returns the first mapped row, or null when the lookup yields none; getNewspapers(Cursor)
     * always returns a list, so the null check only adds a guard.
     */
    public static Newspaper getNewspaper(long serviceId, String cid) {

        Cursor cursor = GApp.sInstance.getNewspaperDbAdapter().getNewspaper(serviceId, cid);

        List<Newspaper> newspapers = getNewspapers(cursor);

        if (newspapers == null || newspapers.size() == 0) {
            return null;
        } else {
            return newspapers.get(0);
        }
    }

    /**
     * Maps each cursor row to a Newspaper and closes the cursor. It then fills supplement counts
     * from one count-per-cid table for the first row's service id, and closes the database through
     * DatabaseHelper. A null cursor yields an empty list and skips both closes.
     */
    public static List<Newspaper> getNewspapers(Cursor cursor) {

        List<Newspaper> newspapers = new ArrayList<>();

        if (cursor != null) {

            try {
                try {
                    // Column indexes are resolved once, before the loop, instead of on every row.
                    int nColumnServiceId = cursor.getColumnIndex("service_id");
                    int nColumnCid = cursor.getColumnIndex("cid");
                    int nColumnTitle = cursor.getColumnIndex("title");
                    int nColumnParentName = cursor.getColumnIndex("parent_name");
                    int nColumnReadingAllowed = cursor.getColumnIndex("reading_allowed");
                    int nColumnPrintingAllowed = cursor.getColumnIndex("printing_allowed");
                    int nColumnExportAllowed = cursor.getColumnIndex("export_allowed");
                    int nColumnSmartEnabled = cursor.getColumnIndex("enable_smart");
                    int nColumnBackgroundColor = cursor.getColumnIndex("background_color");
                    int nColumnMedia = cursor.getColumnIndex("media");
                    int nColumnIsRightToLeft = cursor.getColumnIndex("is_right_to_left");
                    int nColumnRate = cursor.getColumnIndex("rate");
                    int nColumnSupplementName = cursor.getColumnIndex("supplement_name");
                    int nColumnSchedule = cursor.getColumnIndex("schedule");
                    int nColumnSubscribed = cursor.getColumnIndex("subscribed");
                    int nColumnCountryISOCode = cursor.getColumnIndex("country_iso_code");
                    int nColumnIsFavorite = cursor.getColumnIndex("title_is_favorite");
                    int nColumnLanguage = cursor.getColumnIndex("language");
                    int nColumnParentCid = cursor.getColumnIndex("parent_cid");
                    int nColumnIsFree = cursor.getColumnIndex("title_is_free");
                    int nColumnType = cursor.getColumnIndex("type");
                    int nColumnIsLanguageSupported = cursor.getColumnIndex("is_language_supported");
                    int nColumnLanguageIso = cursor.getColumnIndex("language_iso");
                    int nColumnDateLatest = cursor.getColumnIndex("date_latest");
                    int nColumnDateActive = cursor.getColumnIndex("date_activated");
                    int nColumnRegionalParentCid = cursor.getColumnIndex("regional_parent_cid");
                    int nColumnRegionalParentName = cursor.getColumnIndex("regional_parent_name");

                    while (cursor.moveToNext()) {

                        Newspaper newspaper = new Newspaper();

                        newspaper.mServiceId = cursor.getLong(nColumnServiceId);
                        newspaper.mCid = cursor.getString(nColumnCid);
                        newspaper.mTitle = cursor.getString(nColumnTitle);
                        newspaper.mParentName = cursor.getString(nColumnParentName);
                        newspaper.mReadingAllowed = cursor.getInt(nColumnReadingAllowed) != 0;
                        newspaper.mPrintingAllowed = cursor.getInt(nColumnPrintingAllowed) != 0;
                        newspaper.mExportAllowed = cursor.getInt(nColumnExportAllowed) != 0;
                        newspaper.mEnableSmart = cursor.getInt(nColumnSmartEnabled) != 0;
                        newspaper.mBackgroundColor = cursor.getInt(nColumnBackgroundColor);
                        newspaper.mMedia = cursor.getString(nColumnMedia);
                        newspaper.mIsRightToLeft = cursor.getInt(nColumnIsRightToLeft) != 0;
                        newspaper.mRate = cursor.getInt(nColumnRate);
                        newspaper.mSupplementName = cursor.getString(nColumnSupplementName);
                        newspaper.mSchedule = cursor.getString(nColumnSchedule);
                        newspaper.mSubscribed = cursor.getInt(nColumnSubscribed) != 0;
                        newspaper.mCountryISOCode = cursor.getString(nColumnCountryISOCode);
                        newspaper.mIsFavorite = cursor.getInt(nColumnIsFavorite) != 0;
                        // The language ISO column feeds both the Language object and the separate
                        // mLanguageIso field.
                        newspaper.mLanguage = new Language(cursor.getString(nColumnLanguage), cursor.getString(nColumnLanguageIso));
                        newspaper.mParentCid = cursor.getString(nColumnParentCid);
                        newspaper.mIsFree = cursor.getInt(nColumnIsFree) != 0;
                        newspaper.mIsLanguageSupported = cursor.getInt(nColumnIsLanguageSupported) != 0;
                        newspaper.mLanguageIso = cursor.getString(nColumnLanguageIso);

                        // A zero date column means no date and leaves the field null; any other
                        // value becomes a Date of that many milliseconds since the epoch.
                        if (cursor.getLong(nColumnDateLatest) != 0) {
                            newspaper.latestIssueDate = new Date(cursor.getLong(nColumnDateLatest));
                        }
                        if (cursor.getLong(nColumnDateActive) != 0) {
                            newspaper.latestIssueActivationDate = new Date(cursor.getLong(nColumnDateActive));
                        }

                        // The type column holds an enum ordinal: a stored 1 gives Magazine. An
                        // out-of-range value such as 7 throws, and the catch turns it into
                        // Undefined.
                        try {
                            if (GApp.sInstance.getAppConfiguration().isDefineCatalogByTypeAttribute()) {
                                newspaper.mType = NewspaperType.values()[cursor.getInt(nColumnType)];
                            }
                        } catch (Exception e) {
                            newspaper.mType = NewspaperType.Undefined;
                        }

                        newspaper.mRegionalParentCid = cursor.getString(nColumnRegionalParentCid);
                        newspaper.mRegionalParentName = cursor.getString(nColumnRegionalParentName);

                        newspapers.add(newspaper);
                    }
                } finally {
                    // The finally block releases the cursor even when a column read throws; in
                    // that case the exception carries on and the rows mapped so far are lost.
                    cursor.close();
                }

                // One query returns counts for all cids of the service, so there is no separate
                // count query per title.
                if (!newspapers.isEmpty()) {
                    long serviceId = newspapers.get(0).mServiceId;
                    Hashtable<String, Integer> hash = GApp.sInstance.getNewspaperDbAdapter().getCountSupplementsHash(serviceId, null);

                    for (Newspaper np : newspapers) {
                        // Rows from another service keep the -1 sentinel, so their count is
                        // fetched later, on demand.
                        if (np.mServiceId != serviceId) {
                            Log.e(Newspaper.class.getName(), "Newspaper. Item contains incorrect service id. Expected " + serviceId + " but was " + np.mServiceId);
                            continue;
                        }

                        if (hash.containsKey(np.mCid)) {
                            Integer value = hash.get(np.mCid);
                            np.mSupplementsCount = value.intValue();
                        } else {
                            // Storing 0 rather than leaving -1 stops getSupplementsCount from
                            // querying again for titles with no supplements.
                            np.mSupplementsCount = 0;
                        }
                    }
                }
            } finally {
                // The database is closed only after the supplement-count query, so it stays open
                // for that query.
                DatabaseHelper.closeDatabase();
            }
        }

        return newspapers;
    }

    /**
     * Builds a title from catalog XML attributes. An absent attribute leaves a string field null,
     * and null is passed on to the bool and int helpers.
     */
    public static Newspaper create(long serviceId, Attributes attributes) {

        Newspaper newspaper = new Newspaper();

        newspaper.mServiceId = serviceId;

        newspaper.mCid = attributes.getValue("cid");
        newspaper.mTitle = attributes.getValue("title");
        newspaper.mParentName = attributes.getValue("parent-name");
        newspaper.mReadingAllowed = getBoolAttrValue(attributes.getValue("reading-allowed"));
        newspaper.mPrintingAllowed = getBoolAttrValue(attributes.getValue("printing-allowed"));
        newspaper.mExportAllowed = getBoolAttrValue(attributes.getValue("export-allowed"));
        newspaper.mEnableSmart = getBoolAttrValue(attributes.getValue("enable-smart"));

        // The colour attribute is parsed in base 16, with 0xffffffff passed as the default.
        newspaper.mBackgroundColor = getIntAttrValue(attributes.getValue("image-background-color"), 16, 0xffffffff);

        newspaper.mMedia = attributes.getValue("media");
        newspaper.mIsRightToLeft = getBoolAttrValue(attributes.getValue("is-right-to-left"));
        // Rate is parsed in base 10, with 0 passed as the default.
        newspaper.mRate = getIntAttrValue(attributes.getValue("rate"), 10, 0);
        newspaper.mSupplementName = attributes.getValue("supplement-name");
        newspaper.mSchedule = attributes.getValue("schedule");
        newspaper.mSubscribed = getBoolAttrValue(attributes.getValue("subscribed"));
        newspaper.mCountryISOCode = attributes.getValue("countryISOCode");
        newspaper.mLanguage = new Language(attributes.getValue("language"), attributes.getValue("languageISOCode"));
        newspaper.mLanguageIso = attributes.getValue("languageISOCode");
        newspaper.mIsFavorite = getBoolAttrValue(attributes.getValue("is-favorite"));
        newspaper.mIsFree = getBoolAttrValue(attributes.getValue("is-free"));
        newspaper.mParentCid = attributes.getValue("parent-cid");
        newspaper.mIsLanguageSupported = getBoolAttrValue(attributes.getValue("is-language-supported"));

        String newspaperType = attributes.getValue("type");

        // With the flag on, a missing type attribute gives Undefined, and parse also gives
        // Undefined for unknown strings; with the flag off, the default Newspaper stays.
        if (GApp.sInstance.getAppConfiguration().isDefineCatalogByTypeAttribute()) {
            newspaper.mType = (newspaperType != null) ? NewspaperType.parse(newspaperType) : NewspaperType.Undefined;
        }

        newspaper.mRegionalParentCid = attributes.getValue("regional-parent-cid");
        newspaper.mRegionalParentName = attributes.getValue("regional-parent-name");

        // Strip the parent name (and a following "-") from supplement titles
        if (GApp.sInstance.getAppConfiguration().isCutSupplementTitle() && !newspaper.mParentCid.equals(newspaper.mCid)) {
            // Example: parent name "Daily News " and title "Daily News - Sports" give pn "Daily
            // News" and the remainder "- Sports". Dropping everything up to the first hyphen then
            // leaves "Sports". A title that does not start with the parent name is kept unchanged.
            String pn = newspaper.mParentName.trim();

            if (newspaper.mTitle.startsWith(pn)) {
                String t = newspaper.mTitle.substring(pn.length()).trim();
                if (t.startsWith("-"))
                    t = t.substring(t.indexOf("-") + 1).trim();

                newspaper.mTitle = t;
            }
        }

        return newspaper;
    }

    /**
     * Returns the adapter's count directly, without building any Newspaper objects.
     */
    public static int getNewspapersCount(long serviceId) {
        return GApp.sInstance.getNewspaperDbAdapter().getNewspapersCount(serviceId);
    }

    public boolean hasSupplements() {
        return getSupplementsCount() > 0;
    }

    /**
     * The -1 sentinel triggers a single adapter query; the result, including 0, is cached for
     * later calls.
     */
    public int getSupplementsCount() {

        if (mSupplementsCount == -1) {
            mSupplementsCount = GApp.sInstance.getNewspaperDbAdapter().getCountSupplements(mServiceId, mCid);
        }

        return mSupplementsCount;
    }

    /**
     * Cached after the first call. With a zero count an empty list is stored and no supplements
     * cursor is opened. Supplements are mapped through getNewspapers(Cursor), so their own counts
     * are pre-filled.
     */
    public List<Newspaper> getSupplements() {

        if (mSupplements == null) {

            if (getSupplementsCount() > 0) {
                Cursor cursor = GApp.sInstance.getNewspaperDbAdapter().getSupplements(mServiceId, mCid);

                mSupplements = getNewspapers(cursor);
            } else {
                mSupplements = new ArrayList<>(0);
            }
        }

        return mSupplements;
    }

    /**
     * Returns the empty string when there are no supplements. Otherwise each supplement cid is
     * followed by this title's latestIssueDate in yyyyMMdd form and a "|", so the result ends with
     * a bar.
     */
    public String getSupplementsAsString() {

        List<Newspaper> nprs = getSupplements();

        if (nprs == null || nprs.size() == 0) {
            return "";
        }

        String filter = "yyyyMMdd";

        // A fixed US locale keeps the digits and the format the same whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(filter, Locale.US);

        StringBuilder builder = new StringBuilder();

        for (Newspaper npr : nprs) {
            builder.append(npr.getCid() + sdf.format(latestIssueDate)).append("|");
        }

        return builder.toString();
    }

    /**
     * Looked up on every call, not cached.
     */
    public Country getCountry() {
        return Country.getCountry(mServiceId, mCountryISOCode);
    }

    /**
     * Null when no country matches the stored ISO code.
     */
    public String getCountryName() {
        Country country = Country.getCountry(mServiceId, mCountryISOCode);
        return (country == null) ? null : country.getName();
    }

    /**
     * Queried again on every call from the title-to-country link table for this service and cid.
     */
    public List<Country> getCountries() {
        return Country.getCountries(GApp.sInstance.getNewspapersToCountriesDbAdapter().getCountries(mServiceId, mCid));
    }

    public List<Category> getCategories() {
        return Category.getCategories(NewspapersToCategoriesDbAdapter.getCategories(mServiceId, mCid));
    }

    public static List<Newspaper> getFavoriteNewspapers(long serviceId) {
        return getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getFavoriteNewspapers(serviceId));
    }

    public static List<Newspaper> getFilteredByTitle(long serviceId, String word) {
        return getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getFilteredByTitle(serviceId, word));
    }

    public Date latestIssueDate;
    public Date latestIssueActivationDate;

    /**
     * Database rows store the ordinal, so reordering or inserting constants changes how stored
     * types read back.
     */
    public enum NewspaperType {
        Newspaper,
        Magazine,
        Undefined,
        Childhood;

        /**
         * Matching is case-sensitive; null or any other string gives Undefined.
         */
        public static NewspaperType parse(String type) {

            if ("newspaper".equals(type)) {
                return Newspaper;
            } else if ("magazine".equals(type)) {
                return Magazine;
            } else if ("childhood".equals(type)) {
                return Childhood;
            } else {
                return Undefined;
            }
        }
    }

}
