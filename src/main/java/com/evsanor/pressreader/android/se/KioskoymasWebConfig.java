/*
 * Keeps a locally cached XML app configuration up to date and parses it into publications, store
 * catalogues, ad sections, settings and a toolbar label. load first asks the server for a version
 * number, downloads the full file when that number is higher than the stored one or no cached file
 * exists, then parses the file into the instance fields. The lookup methods only read those
 * fields, so load must have succeeded before they are used; until then the publication list and ad
 * data are null. The shared sInstance is the one normally loaded and queried.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.model.Extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class KioskoymasWebConfig {

    /**
     * The first URL serves the full XML config; the second serves a plain integer version that
     * initConfig compares with the stored one.
     */
    private static final String CONFIG_URL = "https://resources.config-host.example/resources/cfg/android/android_app_config10.xml";
    private static final String CONFIG_URL_VERSION = "https://resources.config-host.example/resources/cfg/android/android_app_config10-w.xml";
    /**
     * SharedPref constant with key for saving config version
     */
    private static String CURRENT_KY_M_VERSION = "CURRENT_KY_M_VERSION";
    public static KioskoymasWebConfig sInstance = new KioskoymasWebConfig();
    public static final String FAVORITES = "favorites";
    public static final String LIBRARY = "library";
    public static final String ORDER = "order";


    public KioskoymasWebConfig() {
        mStoreCatalogues = new ArrayList<StoreCatalogue>();
        mConfigLoaded = false;
    }

    // Configuration
    private boolean mConfigLoaded;
    /**
     * Rebuilt from scratch on each successful parse; searched in order by get and
     * getCidsForCategory.
     */
    private List<Publication> mPublications;
    /**
     * Publication whose cid list contains DEFAULT_CID; get uses it both as the fallback result and
     * as the source for empty ad, zone, header and supplement fields.
     */
    private Publication mDefaultPublication;
    /**
     * The same list object is kept for the life of the instance and refilled in place, so
     * references handed out by getCatalogues stay current.
     */
    private List<StoreCatalogue> mStoreCatalogues;

    private DfpAdvertisement mDfpAdvertisement;
    private ToolbarButton mMyLibraryButton;

    public Settings getSettings() {
        return mSettings;
    }

    private Settings mSettings;


    public void loadAsync() {
        loadAsync(null);
    }

    /**
     * The latch, when given, is counted down once load returns on the pool thread, letting a
     * caller block until the config has been checked and parsed.
     */
    public void loadAsync(final CountDownLatch latch) {
        GApp.sInstance.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                load();
                if (latch != null) latch.countDown();
            }
        });
    }

    public void load() {
        // Runs first so a newer file is on disk before parsing; it also runs when the config is
        // already loaded, so every call costs at least one network request.
        boolean needUpdate = initConfig();
        // An exception during parsing leaves mConfigLoaded false, so the next call parses again
        // even when no new version arrives; fields set before the failure keep their new values.
        if (!mConfigLoaded || needUpdate) {
            try {
                XmlNode root = new XmlNode(getConfigFile());

                initDfpAdvertisement(root);
                initPublications(root);
                initStoreCatalogues(root);

                // Must exist before initSettings, which writes into it rather than creating it.
                mSettings = new Settings();
                initSettings(root);

                // Only the title and phone title are read; url and color of the button stay null.
                XmlNode button = root.getChild("store").getChild("toolbar").getChild("button");
                mMyLibraryButton = new ToolbarButton();
                mMyLibraryButton.title = button.getChildValue("title");
                mMyLibraryButton.phoneTitle = button.getChildValue("phone_title");

                mConfigLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method checks for new config file version and updated it if received.
     *
     * @return If received.
     */
    private boolean initConfig() {
        HttpURLConnection con = null;
        InputStream is = null;
        int kyMVersion = 0;
        // Defaults to 0 when no version has been stored yet, e.g. on first launch.
        int currentVersion = GApp.sInstance.getUserSettings().getCustom().getInt(CURRENT_KY_M_VERSION, 0);
        try {
            URL url = new URL(CONFIG_URL_VERSION);
            con = (HttpURLConnection) url.openConnection();
            is = con.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String rawVersion = sb.toString();
            // If the request or parse fails, kyMVersion stays 0, so a download is then triggered
            // only when the cached file is missing.
            kyMVersion = Integer.parseInt(rawVersion);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (con != null)
                con.disconnect();
        }

        // Example: stored 7, server 8 gives true; server 7 with the file present gives false; any
        // version with no file gives true.
        boolean updateNeeded = kyMVersion > currentVersion || !getConfigFile().exists();
        Log.d("Web Config", "need to update config : " + updateNeeded);

        if (updateNeeded) {
            try {
                URL url = new URL(CONFIG_URL);
                con = (HttpURLConnection) url.openConnection();
                is = con.getInputStream();
                // Writing to a side file keeps the old config intact if the download breaks part
                // way.
                File tmp = new File(getConfigFile().getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                int n = 0, buffer_size = 2 * 1024;
                byte[] buffer = new byte[buffer_size];
                while ((n = is.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.close();
                // A failed rename is thrown into the catch below, so the version is not saved and
                // the method falls through to return false.
                if (!tmp.renameTo(getConfigFile())) {
                    throw new IOException("Cannot replace " + getConfigFile());
                }
                // The version is saved only once the new file has replaced the cached one.
                GApp.sInstance.getUserSettings().getCustom().edit().putInt(CURRENT_KY_M_VERSION, kyMVersion).commit();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                    }

                if (con != null)
                    con.disconnect();
            }
        }

        // Reached when no update was needed or the download or replacement failed.
        return false;
    }

    /**
     * Returns string of web config information.
     *
     * @return Version of config, Date of config start
     */
    public String getConfigFileInfo() {
        // Stays null when no cached file exists; otherwise the result looks like "8
        // (android_app_config10.xml/…)", with the stored version, the last segment of CONFIG_URL
        // and the file's last-modified time.
        String info = null;
        if (getConfigFile().exists()) {
            String[] separatedURL = CONFIG_URL.split("/");
            int version = GApp.sInstance.getUserSettings().getCustom().getInt(CURRENT_KY_M_VERSION, 0);
            String fileName = separatedURL[separatedURL.length - 1];
            Date createTime = new Date(getConfigFile().lastModified());
            info = version + " (" + fileName + "/" + createTime + ")";
        }
        return info;
    }

    private void initSettings(XmlNode root) {
        XmlNode settingsNode = root.getChild("settings");
        XmlNode secondaryTrackingUrl = settingsNode.getChild("SECONDARY_TRACKING_URL");
        mSettings.secondaryTrackingUrl = secondaryTrackingUrl.getValue();
        XmlNode secondaryTrackingUrlToken = settingsNode.getChild("SECONDARY_TRACKING_URL_TOKEN");
        mSettings.secondaryTrackingUrlToken = secondaryTrackingUrlToken.getValue();
    }

    /**
     * Each child of the resources node becomes one Publication; comma-separated values are split
     * and emptied of blank entries by createStringList.
     */
    private void initPublications(XmlNode root) {
        mPublications = new LinkedList<Publication>();

        XmlNode resources = root.getChild("resources");

        for (XmlNode m : resources.getChildren()) {
            Publication current = new Publication();
            current.tag = m.getChildValue("tag");
            current.cids = createStringList(m.getChildValue("cid").split(","));
            current.categories = createStringList(m.getChildValue("categories").split(","));
            current.supplements = createStringList(m.getChildValue("supplements").split(","));
            current.editions = createStringList(m.getChildValue("editions").split(","));
            // The hide flags are set only when the element is present but yields no entries, e.g.
            // a value of "," splits into an empty array, so an empty element is told apart from an
            // absent one.
            if (m.hasChild("supplements") && current.supplements.size() == 0) {
                current.hideSupplements = true;
            }
            if (m.hasChild("editions") && current.editions.size() == 0) {
                current.hideEditions = true;
            }
            XmlNode rawAdZones = m.getChild("adzones");
            XmlNode rawFreeZones = m.getChild("freezone");
            XmlNode rawHeaders = m.getChild("headers");
            XmlNode readingViewNode = m.getChild("xxreading_view");
            XmlNode nightEditionNode = m.getChild("NIGHT_EDITION");
            PublicationConfig config = new PublicationConfig();
            config.tag = m.getChildValue("tag");
            config.supplementReplacement = m.getChildValue("supplement_replacement");
            config.largeHistory = m.getChildValue("LARGE_HISTORY");

            // Optional sections are read only when present, leaving the matching fields null
            // otherwise; get later fills some of these from the default publication.
            if (!rawAdZones.isNullNode()) {
                config.adZone1 = rawAdZones.getChildValue("ad1");
                config.adZone2 = rawAdZones.getChildValue("ad2");
                config.adZone3 = rawAdZones.getChildValue("ad3");
            }

            if (!rawFreeZones.isNullNode()) {
                config.freeZoneHorizontal = rawFreeZones.getChildValue("horizontal");
                config.freeZoneVertical = rawFreeZones.getChildValue("vertical");
            }

            if (!rawHeaders.isNullNode()) {
                config.headerHorizontal = rawHeaders.getChildValue("horizontal");
                config.headerVertical = rawHeaders.getChildValue("vertical");
            }

            if (!nightEditionNode.isNullNode()) {
                config.nightEditionCid = nightEditionNode.getChildValue("CID");
                config.nightEditionStartTime = nightEditionNode.getChildValue("STARTTIME");
                config.nightEditionEndTime = nightEditionNode.getChildValue("ENDTIME");
            }

            if (!readingViewNode.isNullNode()) {
                config.startAd = readingViewNode.getChildValue("start_ad");
                config.endAd = readingViewNode.getChildValue("end_ad");
            }

            current.config = config;
            mPublications.add(current);

            // If several entries list the default cid, the last one parsed wins.
            if (current.cids.contains(Publication.DEFAULT_CID)) {
                mDefaultPublication = current;
            }
        }
    }

    /**
     * Falls back to the bundled string when the config has not produced a button yet.
     */
    public String getMyLibraryLabel() {

        String label = null;
        if (mMyLibraryButton == null) {
            label = GApp.sInstance.getString(R.string.main_my_library);
        } else {
            WindowManager wm = (WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            float scaleFactor = metrics.density;
            float widthDpi = metrics.widthPixels / scaleFactor;
            float heightDpi = metrics.heightPixels / scaleFactor;
            float minDp = Math.min(widthDpi, heightDpi);

            // Example: a 1080x1920 screen at density 3 is 360x640 dp, minimum 360, so the phone
            // title is used; a 1600x2560 screen at density 2 gives 800 dp and the full title.
            label = minDp <= 400 ? mMyLibraryButton.phoneTitle : mMyLibraryButton.title;
        }
        return label;
    }

    /**
     * Catalogues are collected into a local list first, so a parsing exception leaves the existing
     * list untouched.
     */
    private void initStoreCatalogues(XmlNode root) {
        LinkedList<StoreCatalogue> catalogues = new LinkedList<StoreCatalogue>();

        XmlNode storeCatalogues = root.getChild("store").getChild("catalogues");

        for (XmlNode x : storeCatalogues.getChildren()) {
            // The key is passed twice: once as the key and once as the type string that
            // StoreCatalogue parses into a NewspaperType.
            catalogues.add(new StoreCatalogue(x.getChildValue("key"), x.getChildValue("title"), x.getChildValue("phone_title"),
                    createStringList(x.getChildValue("categories").split(",")),
                    createStringList(x.getChildValue("cids").split(",")),
                    x.getChildValue("key")));
        }

        // Refilled in place rather than replaced, keeping list references already handed out
        // valid.
        mStoreCatalogues.clear();
        mStoreCatalogues.addAll(catalogues);
    }

    private void initDfpAdvertisement(XmlNode root) {
        mDfpAdvertisement = new DfpAdvertisement();

        XmlNode dfp = root.getChild("dfp_advertising");
        // Enabled only for the exact value "1"; anything else, including "true", disables it.
        mDfpAdvertisement.enabled = "1".equals(dfp.getChildValue("enabled"));
        // The device placeholder is expanded, e.g. "site/[device]home" becomes
        // "site/android/home".
        mDfpAdvertisement.adKey = dfp.getChildValue("adkey").replace("[device]", "android/");

        XmlNode sections = dfp.getChild("sections");
        mDfpAdvertisement.libraryId = sections.getChildValue("library");
        mDfpAdvertisement.favoritesId = sections.getChildValue("favorites_store");
        mDfpAdvertisement.newspapeprsId = sections.getChildValue("newspapers_store");
        mDfpAdvertisement.magazinesId = sections.getChildValue("magazines_store");
        mDfpAdvertisement.childrenId = sections.getChildValue("childrens_store");
        mDfpAdvertisement.orderId = sections.getChildValue("order_view");
    }

    public List<StoreCatalogue> getCatalogues() {
        return mStoreCatalogues;
    }

    /**
     * Returns the first publication whose cid list contains the given cid, or the default
     * publication when none matches.
     */
    public Publication get(String cid) {
        Publication configToReturn = null;

        for (Publication current : mPublications) {
            if (current.getCids().contains(cid)) {
                // Empty fields are filled by writing the default values into the stored config, so
                // the change persists and later calls see the filled values; night edition,
                // reading view ads, tag and large history are not filled.
                if (Extensions.isNullOrEmpty(current.getAdZone1())) {
                    current.config.adZone1 = mDefaultPublication.config.adZone1;
                }

                if (Extensions.isNullOrEmpty(current.getAdZone2())) {
                    current.config.adZone2 = mDefaultPublication.config.adZone2;
                }

                if (Extensions.isNullOrEmpty(current.getAdZone3())) {
                    current.config.adZone3 = mDefaultPublication.config.adZone3;
                }

                if (Extensions.isNullOrEmpty(current.getFreeZoneHorizontal())) {
                    current.config.freeZoneHorizontal = mDefaultPublication.config.freeZoneHorizontal;
                }

                if (Extensions.isNullOrEmpty(current.getFreeZoneVertical())) {
                    current.config.freeZoneVertical = mDefaultPublication.config.freeZoneVertical;
                }

                if (Extensions.isNullOrEmpty(current.getHeaderVertical())) {
                    current.config.headerVertical = mDefaultPublication.config.headerVertical;
                }

                if (Extensions.isNullOrEmpty(current.getHeaderHorizontal())) {
                    current.config.headerHorizontal = mDefaultPublication.config.headerHorizontal;
                }

                if (Extensions.isNullOrEmpty(current.getSupplementReplacement())) {
                    current.config.supplementReplacement = mDefaultPublication.config.supplementReplacement;
                }

                configToReturn = current;
                break;
            }
        }

        if (configToReturn == null) {
            configToReturn = mDefaultPublication;
        }

        return configToReturn;
    }

    /**
     * Returns the catalogue's own list, not a copy, so changes made by the caller alter the loaded
     * config; an unknown key gives a new empty list.
     */
    public List<String> getCategoriesForCatalogue(String key) {
        for (StoreCatalogue catalogue : mStoreCatalogues) {
            if (catalogue.key.equals(key)) {
                return catalogue.categories;
            }
        }

        return new LinkedList<String>();
    }

    /**
     * Same lookup as getCategoriesForCatalogue, returning the catalogue's own cid list or a new
     * empty list.
     */
    public List<String> getCidsForCatalogue(String key) {
        for (StoreCatalogue catalogue : mStoreCatalogues) {
            if (catalogue.key.equals(key)) {
                return catalogue.cids;
            }
        }

        return new LinkedList<String>();
    }

    /**
     * Collects the cids of every publication tagged with the category, in publication order.
     */
    public List<String> getCidsForCategory(String category) {
        List<Publication> titles = new LinkedList<Publication>();

        for (Publication title : mPublications) {
            if (title.categories.contains(category)) {
                titles.add(title);
            }
        }

        // The set removes duplicates while keeping first-seen order, e.g. publications with [a, b]
        // and [b, c] give [a, b, c].
        LinkedHashSet<String> cids = new LinkedHashSet<String>();

        for (Publication title : titles) {
            cids.addAll(title.getCids());
        }

        return new LinkedList<String>(cids);
    }

    /**
     * Returns the title of the first catalogue with a matching type, or an empty string when none
     * matches.
     */
    public String getTitleByType(Newspaper.NewspaperType type) {
        for (StoreCatalogue catalogue : mStoreCatalogues) {
            if (catalogue.type.equals(type)) {
                return catalogue.title;
            }
        }

        return "";
    }

    public boolean isDfpEnabled() {
        return mDfpAdvertisement.enabled;
    }

    public DfpAdvertisement getDfpAdvertisement() {
        return mDfpAdvertisement;
    }

    /**
     * The three store kinds match by prefix, e.g. "newspapers" maps to the newspaper id, while
     * favorites, library and order must match exactly; any other value gives null.
     */
    public String getDfpAdvertisementId(String type) {
        if (type.startsWith("newspaper")) {
            return mDfpAdvertisement.newspapeprsId;
        } else if (type.startsWith("magazine")) {
            return mDfpAdvertisement.magazinesId;
        } else if (type.startsWith("children")) {
            return mDfpAdvertisement.childrenId;
        } else if (type.equals(FAVORITES)) {
            return mDfpAdvertisement.favoritesId;
        } else if (type.equals(LIBRARY)) {
            return mDfpAdvertisement.libraryId;
        } else if (type.equals(ORDER)) {
            return mDfpAdvertisement.orderId;
        }

        return null;
    }

    /**
     * A new File is built on each call; initConfig uses the same path plus ".tmp" for downloads.
     */
    public static File getConfigFile() {
        return new File(DataStorageHelper.getDataDir(true), "web_config.xml");
    }

    /**
     * Blank entries are skipped and the rest trimmed, so "a, b,,c" becomes [a, b, c].
     */
    private LinkedList<String> createStringList(String[] strings) {
        LinkedList<String> titles = new LinkedList<String>();
        for (String curStr : strings) {
            if (!Extensions.isNullOrEmpty(curStr)) {
                titles.add(curStr.trim());
            }
        }

        return titles;
    }

    /**
     * One store tab from the config; its type is derived from its key, which getTitleByType
     * matches on.
     */
    public static class StoreCatalogue {
        public String key;
        public String title;
        public String phoneTitle;
        public List<String> categories;
        public List<String> cids;
        public Newspaper.NewspaperType type;

        public StoreCatalogue(String key, String title, String phoneTitle, List<String> categories, List<String> cids, String type) {
            this.key = key;
            this.title = title;
            this.phoneTitle = phoneTitle;
            this.categories = categories;
            this.cids = cids;
            this.type = Newspaper.NewspaperType.parse(type);
        }

        /**
         * Uses the same 400 dp smallest-width rule as getMyLibraryLabel to choose between phone
         * and full titles.
         */
        public String getButtonTitle() {
            WindowManager wm = (WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            float scaleFactor = metrics.density;
            float widthDpi = metrics.widthPixels / scaleFactor;
            float heightDpi = metrics.heightPixels / scaleFactor;

            float minDp = Math.min(widthDpi, heightDpi);

            return minDp <= 400 ? phoneTitle : title;
        }
    }

    /**
     * List fields come from comma-separated config values; the getters other than the list ones
     * read through to config, so config must be set before they are called.
     */
    public class Publication {
        public static final String DEFAULT_CID = "default";

        public Publication() {
        }

        public List<String> categories;
        public List<String> cids;
        public PublicationConfig config;
        public List<String> supplements;
        public List<String> editions;
        public boolean hideSupplements;
        public boolean hideEditions;
        public String tag;

        public List<String> getCategories() {
            return categories;
        }

        public List<String> getCids() {
            return cids;
        }

        public boolean isHideSupplements() {
            return hideSupplements;
        }

        public boolean isHideEditions() {
            return hideEditions;
        }

        public List<String> getSupplements() {
            return supplements;
        }

        public List<String> getEditions() {
            return editions;
        }

        public PublicationConfig getConfig() {
            return config;
        }

        public String getTag() {
            return config.tag;
        }

        public String getAdZone1() {
            return config.adZone1;
        }

        public String getAdZone2() {
            return config.adZone2;
        }

        public String getAdZone3() {
            return config.adZone3;
        }

        public String getFreeZoneVertical() {
            return config.freeZoneVertical;
        }

        public String getFreeZoneHorizontal() {
            return config.freeZoneHorizontal;
        }

        public String getHeaderVertical() {
            return config.headerVertical;
        }

        public String getHeaderHorizontal() {
            return config.headerHorizontal;
        }

        public String getSupplementReplacement() {
            return config.supplementReplacement;
        }

        public String getNightEditionCid() {
            return config.nightEditionCid;
        }

        public String getNightEditionStartTime() {
            return config.nightEditionStartTime;
        }

        public String getNightEditionEndTime() {
            return config.nightEditionEndTime;
        }

        public String getStartAd() {
            return config.startAd;
        }

        public String getEndAd() {
            return config.endAd;
        }

        public String getLargeHistory() {
            return config.largeHistory;
        }
    }

    public class PublicationConfig {
        public String tag;
        public String adZone1;
        public String adZone2;
        public String adZone3;
        public String freeZoneHorizontal;
        public String freeZoneVertical;
        public String headerHorizontal;
        public String headerVertical;
        public String supplementReplacement;
        public String largeHistory;
        public String nightEditionCid;
        public String nightEditionStartTime;
        public String nightEditionEndTime;
        public String startAd;
        public String endAd;
    }

    public class DfpAdvertisement {
        public boolean enabled;
        public String adKey;
        public String libraryId;
        public String favoritesId;
        public String magazinesId;
        public String newspapeprsId;
        public String childrenId;
        public String orderId;

        /**
         * Matches exact keys only, and "childhood" here differs from the "children" prefix used by
         * getDfpAdvertisementId; any unmatched key, including null-free unknown values, falls to
         * the favorites section.
         */
        public String getAdvertisementSectionForStore(String key) {
            return key.equals("newspaper")
                    ? newspapeprsId
                    : key.equals("magazine")
                    ? magazinesId
                    : key.equals("childhood")
                    ? childrenId
                    : favoritesId;
        }
    }

    public class Settings {
        public String secondaryTrackingUrl;
        public String secondaryTrackingUrlToken;
    }

    public static class ToolbarButton {
        public String title;
        public String phoneTitle;
        public String url;
        public String color;
    }

    public static class StoreBanner {
        public boolean enabled;
        public String landscape;
        public String portrait;
        public int delayToShowButtons;
        public int delayToHideBanner;
    }
}
